/*
 * Singleton gateway through which the app hands back to native code the outcome of network work it
 * did for the engine. This covers web responses, TCP/SSL connection events, UDP data, DNS answers
 * and mail outcomes. Each result is tied to the system reference from the original IConnections
 * request. The class also reads and sets the engine's test server overrides. The nested classes
 * carry those settings, and the getters return them filled.
 */
package GarleLin.Connections;

/**
 * Results of the network work the engine handed to the IConnections delegate, reported back
 * under the same system reference, and the engine's test server settings.
 */
public class Connections
{
  /**
   * Created on the first getInstance call and kept afterwards.
   */
  private static Connections instance = null;

  private Connections()
  {
  }

  public static Connections getInstance()
  {
    if (instance == null)
    {
      instance = new Connections();
    }

    return instance;
  }

  /**
   * The response length is passed alongside the byte array, and sBaseUrl goes with it.
   */
  native public void ConnectionResultWebResponseData(int iSystemReference,
    int iHttpErrorCode,
    byte[] barrResponseData,
    int iResponseLength,
    String sBaseUrl);
  /**
   * The connected, data, error and closed reports all concern the connection started under the
   * same system reference.
   */
  native public void ConnectionResultTcpSslConnectionConnected(int iSystemReference, String sRemoteIpAddress, int iPortNr);
  native public void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] barrData, int iDataLength);
  /**
   * Carries two numeric codes, a connection error and a general error, plus a text.
   */
  native public void ConnectionResultTcpSslConnectionError(int iSystemReference, int iConnectionError, int iError, String sError);
  native public void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iReason, String sReason);
  native public void ConnectionResultUdpConnectionData(int iSystemReference, byte[] barrData, int iDataLength);
  /**
   * The address count is passed alongside the array of addresses.
   */
  native public void DnsQueryResultOk(int iSystemReference, String sTargetName, String[] arrIpAddress, int iIpAddressCount);
  native public void DnsQueryResultError(int iSystemReference, String sTargetName, String sError);
  native public void ConnectionMailResultOk(int iSystemReference);
  native public void ConnectionMailResultError(int iSystemReference, String sError);
  /**
   * The network changed: the engine should connect again.
   */
  native public void ReconnectRequest();
  native public void SetFastReconnect();
  native public TestConnectionServer GetTestConnectionServer();
  /**
   * Each overrule_ flag follows the value it governs, and overrule_ssl_vtp follows both ssl and
   * vtp. The argument order matches the field order of TestConnectionServer.
   */
  native public void SetTestConnectionServer(boolean use_custom_settings,
    String address,
    boolean overrule_address,
    int port,
    boolean overrule_port,
    String vtpProxy,
    boolean overrule_vtpProxy,
    boolean ssl,
    boolean vtp,
    boolean overrule_ssl_vtp);
  native public TestServiceProcessor GetTestServiceProcessor();
  /**
   * Takes use_custom_settings, a field TestServiceProcessor does not have; the same holds for the
   * VoIP gateway setter and TestVoipGateway.
   */
  native public void SetTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address);
  native public TestVoipGateway GetTestVoipGateway();
  native public void SetTestVoipGateway(boolean use_custom_settings, String address, boolean overrule_address);

  /**
   * The connection server the engine uses for testing, and which of its parts override the normal
   * ones.
   */
  public static class TestConnectionServer
  {
    public boolean use_custom_settings;
    public String address;
    public boolean overrule_address;
    public int port;
    public boolean overrule_port;
    public String vtpProxy;
    public boolean overrule_vtpProxy;
    public boolean ssl;
    public boolean vtp;
    public boolean overrule_ssl_vtp;
  }

  public static class TestServiceProcessor
  {
    public String address;
    public boolean overrule_address;
  }

  public static class TestVoipGateway
  {
    public String address;
    public boolean overrule_address;
  }
}
