/*
 * Loads the main view and builds each form and control on the FX thread, requiring every @FXML
 * field to have been injected by its view, with only the named exceptions allowed to stay null.
 */
package exiton.forms;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import exiton.SpotColorInfo;
import exiton.TestApp;
import exiton.controls.ColorControl;
import exiton.controls.SeparationControl;

import java.lang.reflect.Field;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.Test;

public class ViewsTest
{
	// every @FXML field but those the code never uses is set by its view
	static void assertFieldsSet(Object controller, Set<String> unused) throws Exception
	{
		// Only the class's own declared fields are checked, not inherited ones.
		for (Field field : controller.getClass().getDeclaredFields())
		{
			if (field.isAnnotationPresent(FXML.class) && !unused.contains(field.getName()))
			{
				// Needed to read private injected fields.
				field.setAccessible(true);
				assertNotNull(field.get(controller), controller.getClass().getSimpleName() + "." + field.getName());
			}
		}
	}

	@Test
	void everyViewLoadsWithItsControllerAndFields() throws Exception
	{
		TestApp.init();
		TestApp.onFx(() ->
		{
			FXMLLoader loader = new FXMLLoader(ColorSplitterController.class.getResource("ColorSplitter.fxml"));
			loader.load();
			ColorSplitterController controller = loader.getController();
			// These two fields are exempt from the check and may be left unset.
			assertFieldsSet(controller, Set.of("mPageCanvas", "mBoundingBox"));

			SpotColorInfo color = new SpotColorInfo();
			color.setName("Gold");
			color.setRgbHex("d2ab67");
			assertFieldsSet(new ChangeColorForm(null, color), Set.of());
			assertFieldsSet(new ProductEditorForm(null), Set.of());
			assertFieldsSet(new ProductsListForm(null), Set.of());
			assertFieldsSet(new ColorControl(controller), Set.of());
			assertFieldsSet(new SeparationControl(controller), Set.of());
			return null;
		});
	}
}
