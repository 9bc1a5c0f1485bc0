/*
 * Pairs a server name with its Destination addresses as an immutable Parcelable;
 * VtpProxies.AddWellKnownHosts hands arrays of these to the engine.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A well-known host: its server name and the addresses it is reached at.
 */
public class Dns implements Parcelable
{
  private final String sServerName;
  private final Destination[] arrDestinations;

  public Dns(String sServerName, Destination[] arrDestinations)
  {
    this.sServerName = sServerName;
    this.arrDestinations = arrDestinations;
  }

  public String getServerName()
  {
    return sServerName;
  }

  public Destination[] getDestinations()
  {
    return arrDestinations;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int iFlags)
  {
    parcel.writeString(sServerName);
    // writeTypedArray writes the length and then each Destination without its class name, so the
    // reader must name Destination.CREATOR itself.
    parcel.writeTypedArray(arrDestinations, iFlags);
  }

  public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>()
  {
    @Override
    public Dns createFromParcel(Parcel parcel)
    {
      // createTypedArray reads the length back and builds each element with Destination.CREATOR; a
      // null array, written as length -1, comes back null.
      return new Dns(parcel.readString(), parcel.createTypedArray(Destination.CREATOR));
    }

    @Override
    public Dns[] newArray(int iSize)
    {
      return new Dns[iSize];
    }
  };
}
