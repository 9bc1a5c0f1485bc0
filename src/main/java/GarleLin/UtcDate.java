package GarleLin;

import java.util.Locale;

/**
 * A UTC point in time as the engine hands it over, in separate parts. The month runs from 1 to 12.
 */
public class UtcDate
{
  public int iYear;
  public int iMonth;
  public int iDay;
  public int iHour;
  public int iMinute;
  public int iSecond;

  public UtcDate(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
  {
    this.iYear = iYear;
    this.iMonth = iMonth;
    this.iDay = iDay;
    this.iHour = iHour;
    this.iMinute = iMinute;
    this.iSecond = iSecond;
  }

  @Override
  public String toString()
  {
    // %02d pads each part to two digits, so 3 becomes 03; Locale.US keeps the digits ASCII
    // whatever the device locale.
    return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", iYear, iMonth, iDay, iHour, iMinute, iSecond);
  }
}
