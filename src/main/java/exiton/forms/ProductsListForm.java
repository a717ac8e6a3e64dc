/*
 * Modal window listing the ProductManager's products, with add, edit and delete done through
 * ProductEditorForm. The ListView holds its own copy of the manager's list, so every add and
 * delete is applied to both. Edits are saved by firing a ListView edit-commit event whose handler
 * tells the manager to save. Edit and Delete are enabled only while a product is selected.
 */
package exiton.forms;

import exiton.AppContext;
import exiton.EMeasureUnit;
import exiton.Product;
import exiton.utils.StringUtils;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ProductsListForm extends Stage
{
    @FXML
    ListView<Product> mList;

    @FXML
    Button mEditButton;

    @FXML
    Button mAddButton;

    @FXML
    Button mDeleteButton;

    @FXML
    Button mCloseButton;

    public ProductsListForm(Window ownerWindow)
    {
        initOwner(ownerWindow);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("ProductsListForm.fxml"));
        loader.setController(this);

        try
        {
            setScene(new Scene(loader.<Parent>load()));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

        setTitle("Products");

        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.UTILITY);

        mList.setCellFactory(listView -> new ListCell<Product>()
        {
            @Override
            protected void updateItem(Product product, boolean empty)
            {
                super.updateItem(product, empty);

                // Cells are reused, so an empty cell must clear its text or it would keep a former
                // product's label.
                if (product != null)
                {
                    setText(product.getName() + " " +
                            StringUtils.formatSize(product.getWidth(), product.getHeight(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                }
                else
                {
                    setText(null);
                }
            }
        });

        // observableArrayList copies the manager's products, so changes to this list do not reach
        // the manager on their own.
        mList.setItems(FXCollections.observableArrayList(AppContext.getInstance().getProductManager().getProducts()));
        // Every edit commit, including those fired by editCurrentItem, saves the manager's
        // products.
        mList.addEventHandler(ListView.<Product>editCommitEvent(), ev -> AppContext.getInstance().getProductManager().save());

        mList.setOnMouseClicked(ev ->
        {
            if (ev.getClickCount() == 2)
            {
                editCurrentItem();
            }
        });

        mCloseButton.setOnAction(ev -> { close(); });

        mEditButton.disableProperty().bind(mList.getSelectionModel().selectedItemProperty().isNull());
        mEditButton.setOnAction(ev -> { editCurrentItem(); });

        mAddButton.setOnAction(ev ->
        {
            Product product = new Product();
            ProductEditorForm form = new ProductEditorForm(this);
            // The product enters the manager and the list only if the editor returns true; a
            // cancelled new product is dropped.
            if (form.edit(product, true))
            {
                AppContext.getInstance().getProductManager().addNewProduct(product);
                mList.getItems().add(product);
            }
        });

        mDeleteButton.disableProperty().bind(mList.getSelectionModel().selectedItemProperty().isNull());
        mDeleteButton.setOnAction(ev ->
        {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Do you really want to delete the product ?", ButtonType.YES, ButtonType.NO);
            alert.initStyle(StageStyle.UTILITY);
            alert.initOwner(this);
            alert.setHeaderText(null);
            alert.setTitle("Delete Product");
            // Closing the dialog without pressing a button counts as No.
            if (alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES)
            {
                Product product = mList.getSelectionModel().getSelectedItem();
                // Clearing the selection before removal also disables Edit and Delete through
                // their bindings.
                mList.getSelectionModel().select(null);
                mList.getItems().remove(product);
                AppContext.getInstance().getProductManager().deleteProduct(product);
            }
        });
    }

    private void editCurrentItem()
    {
        // A double-click on an empty row arrives here with no selection.
        if (mList.getSelectionModel().getSelectedItem() == null)
        {
            return;
        }
        ProductEditorForm form = new ProductEditorForm(this);
        int idx = mList.getSelectionModel().getSelectedIndex();
        Product product = mList.getSelectionModel().getSelectedItem();
        // On success the commit event runs ListView's default commit handler, which sets the same
        // product back at idx so its cell redraws with the new name and size. The handler added in
        // the constructor then saves the manager.
        if (form.edit(product, false))
        {
            // Product data modified, raise the onEditCommit event
            mList.fireEvent(new ListView.EditEvent<Product>(mList, ListView.editCommitEvent(), product, idx));
        }
    }
}
