/*
 * Singleton application context that works out the app's folder layout from the base resource and
 * log folders. It saves the last-used folders and output types in the settings store and holds the
 * product and design managers. executeScript writes script parameters to a JSON file in a per-run
 * temp folder, launches ProcEx.exe with environment variables naming the app, log and temp
 * folders, and logs its error output. It retries up to five times while the process exits with the
 * load-failure code.
 */
package exiton;

import com.exiton.Application.TApplicationContext;
import com.exiton.Utils.TPathUtils;

import exiton.utils.FileUtils;
import exiton.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;

public class AppContext extends TApplicationContext
{
  /**
   * Casts the base class's shared instance, so the context must have been created as an AppContext
   * or the cast throws ClassCastException.
   */
  public static AppContext getInstance()
  {
    return (AppContext)mInstance;
  }

  /**
   * Only deletes the per-run folder once getTempFolder has created it.
   */
  public void clearTempFolder()
  throws Exception
  {
    if (mAppTempFolder != null)
    {
      FileUtils.removeDirectory(mAppTempFolder);
    }
  }

  /**
   * On the first call this creates a uniquely named folder under the base temp folder and caches
   * its Unix-style, slash-terminated path for later calls. A false result from mkdirs, which
   * includes the folder already existing, throws.
   */
  public String getTempFolder()
  throws Exception
  {
    if (mAppTempFolder == null)
    {
      mAppTempFolder = FileUtils.pathToUnix(GetTempFolder() + UUID.randomUUID().toString() + "/");
      File tempFolder = new File(mAppTempFolder);
      if (!tempFolder.mkdirs())
      {
        throw new Exception("Can't create app temp folder");
      }
    }

    return mAppTempFolder;
  }

  public String getDataFolder()
  throws Exception
  {
    return FileUtils.pathToUnix(TPathUtils.CheckPathEnd(new File(GetLogFolder() + "../").getAbsolutePath()));
  }

  /**
   * Goes two levels up from the resource folder; getUtilFolder and executeScript build on this
   * path.
   */
  public String getAppFolder()
  throws Exception
  {
    return FileUtils.pathToUnix(TPathUtils.CheckPathEnd(new File(GetResourceFolder() + "../..").getAbsolutePath()));
  }

  public String getUtilFolder()
  throws Exception
  {
    return getAppFolder() + "util/exiton/";
  }

  /**
   * Reads the saved value with an empty default and passes it through CheckPathEnd, as the setter
   * does, so stored and returned forms match.
   */
  public String getLastOutputFolder()
    throws Exception
  {
    return TPathUtils.CheckPathEnd(getSettingsValue("lastOutputFolder", ""));
  }

  public void setLastOutputFolder(String value)
    throws Exception
  {
    setSettingsValue("lastOutputFolder", TPathUtils.CheckPathEnd(value));
  }

  public String getLastNormalizedFileFolder()
    throws Exception
  {
    return TPathUtils.CheckPathEnd(getSettingsValue("lastNormalizedFileFolder", ""));
  }

  public void setLastNormalizedFileFolder(String value)
    throws Exception
  {
    setSettingsValue("lastNormalizedFileFolder", TPathUtils.CheckPathEnd(value));
  }

  public String getLastSeparationOutputFolder()
    throws Exception
  {
    return TPathUtils.CheckPathEnd(getSettingsValue("lastSeparationOutputFolder", ""));
  }

  public void setLastSeparationOutputFolder(String value)
    throws Exception
  {
    setSettingsValue("lastSeparationOutputFolder", TPathUtils.CheckPathEnd(value));
  }

  public EMeasureUnit getViewMeasureUnit()
  {
    return EMeasureUnit.In;
  }

  public String getLastOpenFolder()
    throws Exception
  {
    return TPathUtils.CheckPathEnd(getSettingsValue("lastOpenFolder"));
  }

  public void setLastOpenFolder(String value)
    throws Exception
  {
    setSettingsValue("lastOpenFolder", value);
  }

  /**
   * Any failure while reading or parsing the setting, such as a non-numeric value like "abc",
   * yields 0.
   */
  public int getLastSelectedOutputType()
    throws Exception
  {
    try {
      return Integer.parseInt(getSettingsValue("lastSelectedOutputType"));
    } catch (Exception ignored) {
      return 0;
    }
  }

  public void setLastSelectedOutputType(int value)
    throws Exception
  {
    setSettingsValue("lastSelectedOutputType", String.valueOf(value));
  }

  public int getLastSelectedSeparationOutputType()
    throws Exception
  {
    try {
      return Integer.parseInt(getSettingsValue("lastSelectedSeparationOutputType"));
    } catch (Exception ignored) {
      return 0;
    }
  }

  public void setLastSelectedSeparationOutputType(int value)
    throws Exception
  {
    setSettingsValue("lastSelectedSeparationOutputType", String.valueOf(value));
  }

  public void setProductManager(ProductManager value)
  {
    mProductManager = value;
  }

  public ProductManager getProductManager()
  {
    return mProductManager;
  }

  public void setDesignManager(DesignManager value)
  {
    mDesignManager = value;
  }

  public DesignManager getDesignManager()
  {
    return mDesignManager;
  }

  public void executeScript(String scriptName, Map<String, Object> params)
  throws Exception
  {
    final int MAX_RETRY_CNT = 5;

    try {
      // A null map is replaced so the script path can be added; a caller's own map is modified by
      // the put below.
      if (params == null)
        params = new HashMap<>();

      params.put("lua_file", GetResourceFolder()+"scripts/"+scriptName);

      // The child process reads the parameters from this uniquely named JSON file via --input.
      String paramsFileName = getTempFolder() + UUID.randomUUID().toString() + ".json";
      try (FileOutputStream os = new FileOutputStream(paramsFileName))
      {
        JsonUtils.writeDataTo(params, os);
      }

      LogManager.getLogger(AppContext.class.getName()).info("EXITON_APP_FOLDER="+getAppFolder());
      LogManager.getLogger(AppContext.class.getName()).info("EXITON_LOG_FOLDER="+FileUtils.pathToUnix(GetLogFolder()));
      LogManager.getLogger(AppContext.class.getName()).info("EXITON_TMP_FOLDER="+getTempFolder());

      int retCode = 0;
      for (int i=0; i<MAX_RETRY_CNT; i++)
      {
        // The relative config path resolves against the child's working directory, which
        // ProcessBuilder inherits from this JVM.
        String[] cmd = {getUtilFolder()+"ProcEx.exe", "--input", paramsFileName, "--config", "./resources/scripts/config.lua"};

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("EXITON_APP_FOLDER", getAppFolder());
        pb.environment().put("EXITON_LOG_FOLDER", FileUtils.pathToUnix(GetLogFolder()));
        pb.environment().put("EXITON_TMP_FOLDER", getTempFolder());

        Process p = pb.start();
        // Standard error is read to end of stream before waitFor, so the child cannot stall on a
        // full error pipe and every line is logged.
        try (BufferedReader bre = new BufferedReader(new InputStreamReader(p.getErrorStream())))
        {
          String line;
          while ((line = bre.readLine()) != null)
          {
            LogManager.getLogger(AppContext.class.getName()).info("ProcEx: "+line);
          }
        }

        retCode = p.waitFor();

        // Only the load-failure exit code is retried, after a 200 ms pause; any other code,
        // including 0, ends the loop at once.
        if (retCode == CANT_LOAD_APP_ERROR)
        {
          LogManager.getLogger(AppContext.class.getName()).warn("Can't initialize processor. Retrying.");
          Thread.sleep(200);
        }
        else
        {
          break;
        }
      }

      // After five load failures in a row, retCode still holds CANT_LOAD_APP_ERROR and surfaces as
      // CantLoadProcessorException; other nonzero codes become a generic exception.
      if (retCode != 0)
      {
        if (retCode == CANT_LOAD_APP_ERROR)
          throw new CantLoadProcessorException();

        throw new Exception("BctUtils execution failed. retCode="+retCode);
      }
    } catch (Exception ex) {
      // Every failure, including those thrown just above, is logged with the script name and
      // rethrown unchanged.
      LogManager.getLogger(AppContext.class.getName()).error("executeScript("+scriptName+") failed.", ex);
      throw ex;
    }
  }

  // Windows exit status 0xC0000135: a required DLL could not be loaded
  private static final int CANT_LOAD_APP_ERROR = -1073741515;

  private String mAppTempFolder = null;
  private ProductManager mProductManager = null;
  private DesignManager mDesignManager = null;
}
