/*
 * Holds one key and its text value as an immutable Parcelable; VtpProxies.SetClientSettings passes
 * arrays of these to the engine.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One client setting as a key and its text value.
 */
public class Setting implements Parcelable
{
  private final String sKey;
  private final String sValue;

  public Setting(String sKey, String sValue)
  {
    this.sKey = sKey;
    this.sValue = sValue;
  }

  public String getKey()
  {
    return sKey;
  }

  public String getValue()
  {
    return sValue;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int iFlags)
  {
    parcel.writeString(sKey);
    parcel.writeString(sValue);
  }

  public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>()
  {
    @Override
    public Setting createFromParcel(Parcel parcel)
    {
      // Both fields are strings, so only the order tells them apart: the first readString is the
      // key because writeToParcel writes the key first.
      return new Setting(parcel.readString(), parcel.readString());
    }

    @Override
    public Setting[] newArray(int iSize)
    {
      return new Setting[iSize];
    }
  };
}
