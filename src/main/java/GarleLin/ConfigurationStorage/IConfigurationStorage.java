/*
 * Lets the engine read and persist configuration through the app and query facts about the app and
 * the device. The configuration covers account credentials, key/value settings, proxy and
 * well-known addresses, and client settings, and most of these calls take an encryption key as
 * bytes. Several getters take a holder object, such as CAccount, CSetting, CUniqueNr or
 * CApplicationInfo, and fill its public fields in place. The two address loaders fill a
 * caller-supplied List, while their store counterparts take plain arrays. Brand and platform enums
 * carry the integer ids handed to the engine through getId.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

/**
 * Storage and device information the engine asks for: the account, settings, proxy and
 * well-known addresses, and facts about the application and the device.
 */
public interface IConfigurationStorage
{
  String IConfigurationStorageGetAppLanguage();

  /**
   * Returns nothing; the answer is written into the passed CApplicationInfo.
   */
  void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo);

  String IConfigurationStorageGetDeviceInfoProximitySensorName();

  String IConfigurationStorageGetImeiNumber();

  int IConfigurationStorageGetMsTimestamp();

  String IConfigurationStorageGetOsLanguage();

  /**
   * The account comes back in cAccount's fields, and the boolean gives the outcome.
   */
  boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount);

  String IConfigurationStorageGetProjectId();

  boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr);

  /**
   * Results go into the passed list rather than a return value; the boolean gives the outcome.
   */
  boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> arrCProxyAddresses);

  /**
   * Same pattern as the proxy loader, with addresses selected by service name.
   */
  boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServiceName,
    List<CWellKnownAddress> arrCWellKnownAddresses);

  boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting);

  void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting);

  void IConfigurationStorageStoreClientSettings(String[] sClientSettingName, int[] iClientSettingMajor,
    String[] sClientSettingText);

  /**
   * Stores from an array, while the matching loader fills a List.
   */
  void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] carrCProxyAddresses);

  boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount);

  void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServiceName,
    CWellKnownAddress[] carrCWellKnownAddresses);

  /**
   * The brand the application is built as. The id is what the engine receives.
   */
  enum ApplicationType
  {
    /**
     * Ids run from 0 to 7 in declaration order, so ordinal() currently equals getId(). getId() is
     * still the value to pass, because inserting a constant would shift the ordinals but not the
     * ids.
     */
    MobileVoip(0),
    Scydo(1),
    ScydoTest(2),
    SipGo(3),
    YourDialer(4),
    SoftDialer(5),
    MobiCalls(6),
    Callmi(7);

    private final int iId;

    ApplicationType(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }
  }

  /**
   * Android, with id 1, is the only platform defined; no constant has id 0.
   */
  enum Platform
  {
    platformAndroid(1);

    private final int iId;

    Platform(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }
  }

  /**
   * Holder passed both to the account getter, to be filled, and to the account store.
   */
  class CAccount
  {
    public String sUserName;
    public String sPassword;
  }

  class CApplicationInfo
  {
    public ApplicationType eApplicationType;
    public Platform ePlatform;
    public int iMajor;
    public int iMinor;
    public int iBuild;
    public String sApplicationName;

    @Override
    public String toString()
    {
      // Major 5, minor 2 and build 17 print as version=5.2.17. The enum fields print their
      // constant names, or null when unset.
      return "type=" + eApplicationType + " platform=" + ePlatform + " version=" + iMajor + "." + iMinor + "." + iBuild
        + " name=" + sApplicationName;
    }
  }

  /**
   * Unlike CWellKnownAddress, each proxy entry carries an SSL service name alongside its address
   * and port.
   */
  class CProxyAddress
  {
    public String sSslServiceName;
    public String sIpAddress;
    public int iPortNr;
  }

  class CWellKnownAddress
  {
    public String sIpAddress;
    public int iPortNr;
  }

  class CSetting
  {
    public String sKey;
    public String sValue;
  }

  class CUniqueNr
  {
    public String sNumber;
  }
}
