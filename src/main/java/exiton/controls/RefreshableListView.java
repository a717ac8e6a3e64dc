package exiton.controls;

import javafx.scene.control.ListCell;
import javafx.util.Callback;

// The jfxtras ListView of jfxtras-controls 17-r1 casts its skin to a class that is not a Skin in refresh(),
// so refresh() always throws; this one redraws its cells by setting the cell factory anew.
public class RefreshableListView<T> extends jfxtras.scene.control.ListView<T>
{
	@Override
	public void refresh()
	{
		Callback<javafx.scene.control.ListView<T>, ListCell<T>> factory = getCellFactory();
		setCellFactory(null);
		setCellFactory(factory);
	}
}
