// Stands in for libGarleLin's part of CGarleLin (the maker's native build is not to be had): its
// own natives (Init, Exit, TestFunction) and the set...Result natives through which the app's
// answers to the engine's questions (ConfigurationStorageGet*/Load*) come back.
package GarleLin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = CGarleLin.class, isInAndroidSdk = false)
public class ShadowCGarleLin
{
  @Implementation
  protected int Init()
  {
    return EngineStandIn.start();
  }

  @Implementation
  protected int Exit()
  {
    return EngineStandIn.stop();
  }

  @Implementation
  protected void TestFunction()
  {
    EngineStandIn.testAudio();
  }

  @Implementation
  protected void setConfigurationStorageGetApplicationInfoResult(int iApplicationType, int iPlatform, int iMajor, int iMinor,
    int iBuild, String sApplicationName)
  {
    EngineStandIn.handBack("setConfigurationStorageGetApplicationInfoResult", iApplicationType, iPlatform, iMajor, iMinor, iBuild,
      sApplicationName);
    EngineStandIn.State st = EngineStandIn.s();
    st.applicationType = iApplicationType;
    st.applicationName = sApplicationName == null ? "" : sApplicationName;
  }

  @Implementation
  protected void setConfigurationStorageGetUniqueNrResult(String sNumber)
  {
    EngineStandIn.handBack("setConfigurationStorageGetUniqueNrResult", sNumber);
  }

  @Implementation
  protected void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword)
  {
    EngineStandIn.handBack("setConfigurationStorageGetUserAccountResult", sUserName, sPassword);
    EngineStandIn.State st = EngineStandIn.s();
    st.pulledUser = sUserName;
    st.pulledPassword = sPassword;
  }

  @Implementation
  protected void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] sSslServiceName, String[] sIpAddress,
    int[] iPortNr, int iProxyAddressCount)
  {
    EngineStandIn.handBack("setConfigurationStorageLoadProxyIpAddressArrayResult", sSslServiceName, sIpAddress, iPortNr,
      iProxyAddressCount);
  }

  @Implementation
  protected void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] sIpAddress, int[] iPortNr,
    int iProxyAddressCount)
  {
    EngineStandIn.handBack("setConfigurationStorageLoadWellKnownIpAddressArrayResult", sIpAddress, iPortNr, iProxyAddressCount);
  }

  @Implementation
  protected void setConfigurationStorageSettingGetResult(String sValue)
  {
    EngineStandIn.handBack("setConfigurationStorageSettingGetResult", sValue);
    EngineStandIn.s().pulledSetting = sValue;
  }

  @Implementation
  protected void setUserAccountGetLocationSyncResult(int error, double latitude, double longitude)
  {
    EngineStandIn.handBack("setUserAccountGetLocationSyncResult", error, latitude, longitude);
  }
}
