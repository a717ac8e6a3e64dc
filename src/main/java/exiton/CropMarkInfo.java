/*
 * Models a straight crop mark, either horizontal or vertical, read from a parsed map, with hit
 * testing, distance, line position and a selection flag.
 */
package exiton;

import java.util.Map;

public class CropMarkInfo
{
	public ECropMarkDirection getDirection()
	{
		return mDirection;
	}

	public double getX()
	{
		return mX;
	}

	public double getY()
	{
		return mY;
	}

	public double getLength()
	{
		return mLength;
	}

	/**
	 * A horizontal mark runs from mX to mX+mLength at height mY, and a vertical one runs the same
	 * way along y; tolerance widens both axes. Example: mX=10, mY=5, length 20 and tolerance 1
	 * accept (31, 5.5), since 21 <= 21.
	 */
	public boolean containsPoint(double x, double y, double tolerance)
	{
		if (mDirection == ECropMarkDirection.Horizontal)
			return (Math.abs(y-mY) <= tolerance) && (x-mX >= -tolerance) && (x-mX <= mLength+tolerance);
		else if (mDirection == ECropMarkDirection.Vertical)
			return (Math.abs(x-mX) <= tolerance) && (y-mY >= -tolerance) && (y-mY <= mLength+tolerance);
		else
			return false;
	}

  /**
   * Measures only the perpendicular offset to the infinite line and ignores the length; an Empty
   * direction gives Double.MAX_VALUE, so it never wins a nearest-mark comparison.
   */
  public double getDistance(double x, double y)
  {
    if (mDirection == ECropMarkDirection.Horizontal)
      return Math.abs(y-mY);
    else if (mDirection == ECropMarkDirection.Vertical)
      return Math.abs(x-mX);
    else
      return Double.MAX_VALUE;
  }

  /**
   * Returns the mark's fixed coordinate: y for horizontal, x for vertical.
   */
  public double getLinePosition()
  {
  	if (mDirection == ECropMarkDirection.Horizontal)
      return mY;
    else if (mDirection == ECropMarkDirection.Vertical)
  	  return mX;
  	else
  	  return 0;
	}

  public boolean isSelected()
  {
  	return mIsSelected;
	}

	public void setSelected(boolean value)
  {
    mIsSelected = value;
  }

  void load(Map<String, Object> data)
	{
		if (data.containsKey("dir"))
			mDirection = ECropMarkDirection.fromId(Integer.parseInt(data.get("dir").toString()));

		if (data.containsKey("x"))
			mX = Double.parseDouble(data.get("x").toString());

		if (data.containsKey("y"))
			mY = Double.parseDouble(data.get("y").toString());

		if (data.containsKey("length"))
			mLength = Double.parseDouble(data.get("length").toString());
	}

	private ECropMarkDirection mDirection = ECropMarkDirection.Empty;
  private double mX = 0;
  private double mY = 0;
  private double mLength = 0;

  private boolean mIsSelected = false;
}
