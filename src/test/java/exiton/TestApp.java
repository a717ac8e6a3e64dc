package exiton;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

// Starts the program's context as Main.init does (working folder: target/app, home: target/test-home).
public class TestApp
{
	/**
	 * Synchronized, and sets up once per JVM: every test class calls it, and the first call builds
	 * the shared context.
	 */
	public static synchronized AppContext init() throws Exception
	{
		if (AppContext.getInstance() == null)
		{
			AppContext context = new AppContext();
			context.Init("ColorSplitter", new String[0]);
			// Deleting the data-folder copy makes the shipped product list load.
			new File(context.getDataFolder() + "products.xml").delete();
			ProductManager productManager = new ProductManager();
			productManager.initialize();
			context.setProductManager(productManager);
			context.setDesignManager(new DesignManager());
		}
		return AppContext.getInstance();
	}

	public static <T> T onFx(Callable<T> action) throws Exception
	{
		try
		{
			// Platform.startup throws IllegalStateException once the toolkit is running, which the
			// catch treats as already started.
			Platform.startup(() -> {});
			// a test's last window closing does not end the toolkit for the tests after it
			Platform.setImplicitExit(false);
		}
		catch (IllegalStateException alreadyStarted)
		{
		}
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		// Waits at most 60 s, then throws TimeoutException. Exceptions from the action come back
		// wrapped in ExecutionException.
		return task.get(60, TimeUnit.SECONDS);
	}

	public static File folder(String name)
	{
		// Relative to the working folder, and wiped on each call.
		File folder = new File("../test-work/" + name);
		exiton.utils.FileUtils.removeDirectory(folder.getPath());
		folder.mkdirs();
		return folder;
	}
}
