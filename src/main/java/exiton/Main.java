/*
 * Starts the JavaFX application in three steps. init builds the application context and the
 * product and design managers before any window exists. start then loads the main form and fits
 * the stage to the screen, and stop clears the temporary folder. Since init takes no parameters,
 * main stores the arguments in a static field for it.
 */
package exiton;

import com.exiton.Application.OperationWaiter.TFXOperationWaiter;
import com.exiton.Application.TApplicationContext;
import com.exiton.Application.TFXApplicationContext;
import com.exiton.Application.TGlobalApplicationPreloader;
import com.exiton.Application.TGlobalOperationWaiter;
import com.exiton.Utils.TAlertHelper;

import exiton.forms.ColorSplitterController;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

public class Main extends Application
{
    public Main()
    {
    }
    
    @Override
    public void init() throws Exception
    {
        try
        {
            TApplicationContext appContext = new AppContext();
            appContext.Init("ColorSplitter", _args);
            
            TGlobalOperationWaiter.SetMessage("Intitializing");
            
            // The product list is loaded before the manager is published, so it is never seen
            // uninitialised; a load failure throws and aborts init.
            ProductManager productManager = new ProductManager();
            productManager.initialize();
            AppContext.getInstance().setProductManager(productManager);
            
            DesignManager designManager = new DesignManager();
            AppContext.getInstance().setDesignManager(designManager);
           
            TGlobalApplicationPreloader.SetTitle(appContext.GetAppTitle());
            
            TFXApplicationContext.Init();
        }
        catch (Throwable ex)
        {
            // Logged and rethrown so JavaFX aborts the launch instead of calling start.
            LogManager.getLogger(Main.class.getName()).error("init() failed", ex);
            throw ex;
        }
    }
    
    @Override
    public void start(Stage primaryStage)
    {
        try
        {
            TFXApplicationContext.GetInstance().SetMainStage(primaryStage);
            TFXApplicationContext.VisualInit(primaryStage, TFXOperationWaiter.class);
            
            FXMLLoader loader = new FXMLLoader(getClass().getResource("forms/ColorSplitter.fxml"));
            Parent root = loader.load();
            
            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();
            
            // The scene starts at 1200 by 800, which is also the minimum window size. The stage is
            // then moved and stretched to fill the primary screen's visual bounds.
            Scene scene = new Scene(root, 1200, 800);
            primaryStage.setX(bounds.getMinX());
            primaryStage.setY(bounds.getMinY());
            primaryStage.setMinWidth(1200);
            primaryStage.setMinHeight(800);
            primaryStage.setWidth(bounds.getWidth());
            primaryStage.setHeight(bounds.getHeight());
            
            LogManager.getLogger(Main.class.getName()).info("Started");
            
            TFXApplicationContext.GetInstance().SetSceneStyles(scene, new String[]{});
            primaryStage.getIcons().add(TFXApplicationContext.GetInstance().GetAppIconImage());
            primaryStage.setScene(scene);
            
            // The loader creates the controller, so it exists only after load; it is initialised
            // before it receives the stage.
            ColorSplitterController rootController = loader.getController();
            rootController.init();
            rootController.setStage(primaryStage);
            
            primaryStage.show();
        }
        catch(Exception e)
        {
            // Failures here are logged and shown in an error dialog rather than rethrown.
            LogManager.getLogger(Main.class.getName()).error("start() failed.", e);
            TAlertHelper.ShowError("Internal Application Error");
        }
        
        // Runs whether or not start succeeded, so a failed start does not leave the preloader
        // showing.
        TGlobalApplicationPreloader.Hide();
    }
    
    @Override
    public void stop() throws Exception
    {
        super.stop();
        
        // Temporary files are removed only after the JavaFX shutdown step has finished.
        AppContext.getInstance().clearTempFolder();
    }
  
    public static void main(String[] args)
    {    
        // Must be set before launch, which calls init.
        _args = args;
        launch(args);
    }
    
    private static String[] _args = null;
}
