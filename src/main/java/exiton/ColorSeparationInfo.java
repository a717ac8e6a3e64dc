/*
 * Holds one color separation: its spot color, processing flags, output naming, and the temp and
 * preview files produced for it. load keeps two copies of each file value. The working copy is
 * overwritten on every load, while the baseline comes from the first load only, and reset copies
 * the baselines back into the working fields.
 */
package exiton;

import java.util.Map;

public class ColorSeparationInfo
{
  public SpotColorInfo getColor()
  {
    return mColor;
  }

  public void setColor(SpotColorInfo value)
  {
    mColor = value;
  }

  public boolean getTreatAsProcess()
  {
    return mTreatAsProcess;
  }

  public void setTreatAsProcess(boolean value)
  {
    mTreatAsProcess = value;
  }

  /**
   * These accessors delegate to the color and fall back to false or null while no color has been
   * loaded.
   */
  public boolean isProcessColor()
  {
    return (mColor != null) ? mColor.isProcessColor() : false;
  }

  public String getName()
  {
    return (mColor != null) ? mColor.getName() : null;
  }

  public String getRgbHex()
  {
    return (mColor != null) ? mColor.getRgbHex() : null;
  }

  public boolean isProcessed()
  {
    return mIsProcessed;
  }

  public void setProcessed(boolean value)
  {
    mIsProcessed = value;
  }

  public String getOutputFileName()
  {
    return mOutputFileName;
  }

  public void setOutputFileName(String value)
  {
    mOutputFileName = value;
  }

  public String getOutputFileNameSuffix()
  {
    return mOutputFileNameSuffix;
  }

  public void setOutputFileNameSuffix(String value)
  {
    mOutputFileNameSuffix = value;
  }

  public String getTempFileName()
  {
    return mWorkingTempFileName;
  }

  public String getPreviewFileName()
  {
    return mWorkingPreviewFileName;
  }

  public double getPreviewFileDpi()
  {
    return mWorkingPreviewFileDpi;
  }

  public void reset()
  {
    mWorkingTempFileName = mTempFileName;
    mWorkingPreviewFileName = mPreviewFileName;
    mWorkingPreviewFileDpi = mPreviewFileDpi;
  }

  void load(Map<String, Object> data)
  {
    // The whole map, not a sub-map, is handed to the color, so the color's keys sit at this same
    // level.
    if (data.containsKey("name"))
    {
      mColor = new SpotColorInfo();
      mColor.load(data);
    }

    if (data.containsKey("output_file_name"))
    {
      mWorkingTempFileName = (String)data.get("output_file_name");

      // Example: loading "a" then "b" leaves the working name "b" and the baseline "a"; reset then
      // restores "a".
      if (mTempFileName == null)
        mTempFileName = mWorkingTempFileName;
    }

    if (data.containsKey("preview_file_name"))
    {
      mWorkingPreviewFileName = (String)data.get("preview_file_name");

      if (mPreviewFileName == null)
        mPreviewFileName = mWorkingPreviewFileName;
    }

    if (data.containsKey("preview_file_dpi"))
    {
      mWorkingPreviewFileDpi = Double.parseDouble(data.get("preview_file_dpi").toString());

      // Zero doubles as the not-yet-set marker, so if the first load gives 0 dpi, a later load can
      // still set the baseline.
      if (mPreviewFileDpi == 0.0)
        mPreviewFileDpi = mWorkingPreviewFileDpi;
    }
  }

  private boolean mIsProcessed = true;
  private boolean mTreatAsProcess = false;

  private SpotColorInfo mColor = null;

  private String mOutputFileNameSuffix = null;
  private String mOutputFileName = null;
  private String mPreviewFileName = null;
  private String mTempFileName = null;
  private String mWorkingPreviewFileName = null;
  private String mWorkingTempFileName = null;

  private double mPreviewFileDpi = 0.0;
  private double mWorkingPreviewFileDpi = 0.0;
}
