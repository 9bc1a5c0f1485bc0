/*
 * Holds a proxy's IP address, SSL service name and port as an immutable Parcelable;
 * VtpProxies.AddProxies passes arrays of these to the engine.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A proxy address with the SSL service name it serves. Parcelable, so it can travel in an Intent.
 */
public class Proxy implements Parcelable
{
  private final String sIpAddress;
  private final String sServiceName;
  private final int iPort;

  public Proxy(String sIpAddress, String sServiceName, int iPort)
  {
    this.sIpAddress = sIpAddress;
    this.sServiceName = sServiceName;
    this.iPort = iPort;
  }

  public String getIPAddress()
  {
    return sIpAddress;
  }

  public String getServiceName()
  {
    return sServiceName;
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
    // The write order is address, service name, port; createFromParcel reads in that same order.
    parcel.writeString(sIpAddress);
    parcel.writeString(sServiceName);
    parcel.writeInt(iPort);
  }

  public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>()
  {
    @Override
    public Proxy createFromParcel(Parcel parcel)
    {
      // Java evaluates arguments left to right, so the first readString yields sIpAddress and the
      // second sServiceName; reordering the constructor's parameters would swap them silently.
      return new Proxy(parcel.readString(), parcel.readString(), parcel.readInt());
    }

    @Override
    public Proxy[] newArray(int iSize)
    {
      return new Proxy[iSize];
    }
  };
}
