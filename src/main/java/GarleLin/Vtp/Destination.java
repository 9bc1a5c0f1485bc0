/*
 * Holds one IP address and port of a well-known host as an immutable Parcelable, so it can be
 * written into a Parcel and rebuilt; Dns carries an array of these.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One address of a well-known host.
 */
public class Destination implements Parcelable
{
  private final String sIpAddress;
  private final int iPort;

  public Destination(String sIpAddress, int iPort)
  {
    this.sIpAddress = sIpAddress;
    this.iPort = iPort;
  }

  public String getIPAddress()
  {
    return sIpAddress;
  }

  public int getPort()
  {
    return iPort;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int iFlags)
  {
    parcel.writeString(sIpAddress);
    parcel.writeInt(iPort);
  }

  public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>()
  {
    @Override
    public Destination createFromParcel(Parcel parcel)
    {
      // Reads the string then the int, the order writeToParcel wrote them in; changing the order
      // on either side would misread the parcel.
      return new Destination(parcel.readString(), parcel.readInt());
    }

    @Override
    public Destination[] newArray(int iSize)
    {
      return new Destination[iSize];
    }
  };
}
