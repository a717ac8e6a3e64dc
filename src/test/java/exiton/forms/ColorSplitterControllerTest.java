/*
 * Loads the real main window from FXML and drives it through TestApp.onFx, calling handlers and
 * setting fields on the FX thread as the view would. Loading, applying and saving complete later,
 * so the test polls the status text. The main test follows one session in order: an empty
 * clipboard, opening from the clipboard, page, zoom, size and key edits, taking a found frame,
 * apply, a resize, saving, then apply again. Other tests check that closing the colour dialog by
 * its window returns no colour, that the product editor refuses a duplicate name and stays open,
 * and that exiting removes the temp folder.
 */
package exiton.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import exiton.AppContext;
import exiton.Main;
import exiton.Product;
import exiton.SampleFiles;
import exiton.SpotColorInfo;
import exiton.TestApp;
import exiton.controls.ColorControl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

// The main window's jobs, driven through the controller as the view wires them.
public class ColorSplitterControllerTest
{
	private ColorSplitterController mController;

	private <T> T fx(Callable<T> action) throws Exception
	{
		// Runs the action on the FX thread and waits up to 60 seconds for its result.
		return TestApp.onFx(action);
	}

	private void run(Runnable action) throws Exception
	{
		TestApp.onFx(() ->
		{
			action.run();
			return null;
		});
	}

	private void waitForStatus(String prefix) throws Exception
	{
		// Polls every 100 ms up to 600 times, about a minute, reading the status on the FX thread;
		// the assertion afterwards shows the actual text if the prefix never appears.
		for (int i = 0; i < 600 && !fx(() -> mController.mStatusMessage.getText()).startsWith(prefix); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(fx(() -> mController.mStatusMessage.getText()).startsWith(prefix), fx(() -> mController.mStatusMessage.getText()));
	}

	@Test
	void opensAppliesAndSavesAsTheMainWindowDoes() throws Exception
	{
		TestApp.init();
		File folder = TestApp.folder("window");
		File design = SampleFiles.designPdf(folder);
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		mController = fx(() ->
		{
			// Exceptions thrown on the FX thread are collected here rather than lost, so the check
			// after the first layout can fail on them.
			Thread.currentThread().setUncaughtExceptionHandler((thread, ex) -> uncaught.add(ex));
			Stage stage = new Stage();
			FXMLLoader loader = new FXMLLoader(ColorSplitterController.class.getResource("ColorSplitter.fxml"));
			stage.setScene(new Scene(loader.<Parent>load(), 1200, 800));
			ColorSplitterController controller = loader.getController();
			controller.init();
			controller.setStage(stage);
			stage.show();
			// The clipboard is emptied so the first open from the clipboard finds no file.
			Clipboard.getSystemClipboard().clear();
			return controller;
		});
		// Before any design is open, Apply and the right panel must be disabled.
		assertTrue(fx(() -> mController.mApplyButton.isDisabled() && mController.mRightPanel.isDisabled()));
		// the window's first layout ends in the resize redraw, with no design yet
		Thread.sleep(1000);
		assertEquals(List.of(), uncaught);

		run(() -> mController.handleOpenFromClipboardAction(null));
		assertEquals("There is no file copied !", fx(() -> mController.mStatusMessage.getText()));

		run(() ->
		{
			ClipboardContent content = new ClipboardContent();
			content.putFiles(List.of(design));
			Clipboard.getSystemClipboard().setContent(content);
			mController.handleOpenFromClipboardAction(null);
		});
		waitForStatus("File has been successfully loaded");
		// Opening picks a product for the page and lists the found rectangles; the sample has two
		// pages.
		assertEquals("Postcard 4x6", fx(() -> mController.mProductSelector.getValue().getName()));
		assertEquals(3, fx(() -> mController.mRectanglesList.getItems().size()));
		assertEquals(2, fx(() -> mController.mPaginator.getPageCount()));

		// pages, zoom, typed sizes, Ctrl+arrow
		Image first = fx(() -> mController.mPageView.getImage());
		run(() -> mController.mPaginator.setCurrentPageIndex(1));
		// Switching pages must replace the preview image, not redraw into the same one.
		assertNotSame(first, fx(() -> mController.mPageView.getImage()));
		run(() -> mController.mPaginator.setCurrentPageIndex(0));
		double width = fx(() -> mController.mPageView.getFitWidth());
		run(() -> mController.mZoomSelector.getSelectionModel().select(2));
		// Zoom choice 2 is expected to show the page at about twice the previous width, within 10
		// percent.
		assertEquals(2 * width, fx(() -> mController.mPageView.getFitWidth()), width * 0.1);
		run(() ->
		{
			// The size fields are in inches: 3.5 x 2 in is 252 x 144 pt, which selects the
			// business card.
			mController.mProductWidth.setValue(new BigDecimal("3.5"));
			mController.mProductHeight.setValue(new BigDecimal("2"));
		});
		assertEquals("Business Card", fx(() -> mController.mProductSelector.getValue().getName()));
		double x = fx(() -> mController.mProductOffsetX.getValue().doubleValue());
		// The fourth flag is controlDown, so this is Ctrl+Right, which moves the product one
		// point, 1/72 in, to the right.
		run(() -> mController.mPageScrollPanel.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, true, false, false)));
		assertEquals(x + 1 / 72.0, fx(() -> mController.mProductOffsetX.getValue().doubleValue()), 0.0001);

		// the frame found on the page gives the product and its place
		run(() ->
		{
			mController.mRectanglesList.getSelectionModel().select(1);
			// Taking the found frame sets the offset to its left edge, 54 pt = 0.75 in.
			mController.handleRectButtonAction(new ActionEvent(mController.mRectButton1, null));
		});
		assertEquals(0.75, fx(() -> mController.mProductOffsetX.getValue().doubleValue()), 0.001);

		run(() -> mController.handleApplyAction(null));
		waitForStatus("Product has been successfully applied");
		assertFalse(fx(() -> mController.mColorsTab.isDisable() || mController.mSaveOutputBox.isDisable()));
		// One colour control per separation, three for Process, Spot Red and Gold.
		assertEquals(3, fx(() -> mController.mColorsBox.getChildren().stream().filter(n -> n instanceof ColorControl).count()));

		// a resize redraws the colours: the controls it drops are let go
		WeakReference<Node> dropped = new WeakReference<>(fx(() -> mController.mColorsBox.getChildren().get(0)));
		run(() -> mController.getStage().setWidth(1150));
		for (int i = 0; i < 50 && dropped.get() != null; i++)
		{
			Thread.sleep(100);
			System.gc();
		}
		assertNull(dropped.get());

		run(() ->
		{
			mController.mOutputFolder.setText(folder.getAbsolutePath());
			mController.mOutputType.getSelectionModel().select(0);
			mController.handleSaveOutputAction();
		});
		waitForStatus("Page has been successfully saved.");
		// The saved file, named as the output name field shows, must exist in the chosen output
		// folder.
		assertTrue(new File(folder, fx(() -> new File(mController.mOutputFileName.getText()).getName())).exists());

		run(() -> mController.handleApplyAction(null));
		// Calling apply on an applied page leaves the button reading Apply again.
		assertEquals("Apply", fx(() -> mController.mApplyButton.getText()));
	}

	@Test
	void changeColorDialogClosedByItsWindowChangesNothing() throws Exception
	{
		TestApp.init();
		assertNull(fx(() ->
		{
			SpotColorInfo gold = new SpotColorInfo();
			gold.setName("Gold");
			gold.setRgbHex("d2ab67");
			ChangeColorForm form = new ChangeColorForm(null, gold);
			form.mM.setValue(BigDecimal.valueOf(50));
			// Closing by a window close request, with no OK, must discard the edited magenta and
			// give no colour.
			form.fireEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSE_REQUEST));
			return form.getColor();
		}));
	}

	@Test
	void productEditorRefusesTheNameOfAnotherProduct() throws Exception
	{
		TestApp.init();
		// The nearest product to 792 x 1224 with 9 pt bleed is the poster checked by name below.
		Product poster = fx(() -> AppContext.getInstance().getProductManager().selectNearestProductBySize(792, 1224, 9));
		ProductEditorForm form = fx(() -> new ProductEditorForm(null));
		// Queued without waiting, so the test thread stays free to look for the refusal dialog and
		// press its OK.
		Platform.runLater(() -> form.edit(poster, false));
		Platform.runLater(() ->
		{
			form.mName.setText("Letter");
			form.mSave.fire();
		});
		// the refusal is shown: press its OK
		Button ok = null;
		for (int i = 0; i < 100 && ok == null; i++)
		{
			Thread.sleep(100);
			// Takes the first open window whose root is a dialog pane and looks up that pane's OK
			// button.
			ok = fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(r -> r instanceof DialogPane).map(r -> (Button) ((DialogPane) r).lookupButton(ButtonType.OK))
					.findFirst().orElse(null));
		}
		assertNotNull(ok, "no refusal shown");
		Button okButton = ok;
		run(() -> okButton.fire());
		// After the refusal the editor is still open and the product keeps its name.
		assertTrue(fx(() -> form.isShowing()));
		assertEquals("Poster 11x17", poster.getName());
		run(() -> form.mCancel.fire());
	}

	@Test
	void exitRemovesTheTemporaryFolder() throws Exception
	{
		File temp = new File(TestApp.init().getTempFolder());
		assertTrue(temp.isDirectory());
		// Stopping the program removes the shared temp folder; it is recreated so later tests
		// using the same context still have one.
		new Main().stop();
		assertFalse(temp.exists());
		temp.mkdirs();
	}
}
