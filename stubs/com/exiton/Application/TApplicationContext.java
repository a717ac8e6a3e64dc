// Stand-in for the maker's framework class com.exiton.Application.TApplicationContext
// (not available): application name, folders and the per-user settings file.
package com.exiton.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TApplicationContext
{
    protected static TApplicationContext mInstance = null;

    public TApplicationContext()
    {
        mInstance = this;
    }

    public void Init(String appName, String[] args) throws Exception
    {
        mAppName = appName;
        File settingsFile = getSettingsFile();
        if (settingsFile.exists())
        {
            try (InputStream is = new FileInputStream(settingsFile))
            {
                mSettings.load(is);
            }
        }
    }

    public String GetAppTitle()
    {
        return mAppName;
    }

    public String GetResourceFolder()
    {
        return new File("resources").getAbsolutePath().replace('\\', '/') + "/";
    }

    public String GetLogFolder()
    {
        File folder = new File(getUserFolder(), "logs");
        folder.mkdirs();
        return folder.getAbsolutePath().replace('\\', '/') + "/";
    }

    public String GetTempFolder()
    {
        String path = System.getProperty("java.io.tmpdir").replace('\\', '/');
        return path.endsWith("/") ? path : path + "/";
    }

    public String getSettingsValue(String key)
    {
        return mSettings.getProperty(key);
    }

    public String getSettingsValue(String key, String defaultValue)
    {
        return mSettings.getProperty(key, defaultValue);
    }

    public void setSettingsValue(String key, String value)
    {
        if (value == null)
        {
            mSettings.remove(key);
        }
        else
        {
            mSettings.setProperty(key, value);
        }
    }

    public void saveSettings() throws Exception
    {
        getUserFolder().mkdirs();
        try (OutputStream os = new FileOutputStream(getSettingsFile()))
        {
            mSettings.store(os, mAppName);
        }
    }

    private File getUserFolder()
    {
        return new File(System.getProperty("user.home"), ".exiton/" + mAppName);
    }

    private File getSettingsFile()
    {
        return new File(getUserFolder(), "settings.properties");
    }

    private String mAppName = null;
    private Properties mSettings = new Properties();
}
