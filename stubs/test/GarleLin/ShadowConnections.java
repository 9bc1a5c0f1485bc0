// Stands in for libGarleLin's side of the connection work behind GarleLin.Connections.Connections
// (the maker's native build is not to be had): it records what the app reports back for the
// engine's connections and keeps the test server settings of the debug screen.
package GarleLin;

import GarleLin.Connections.Connections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

@DoNotInstrument
@Implements(value = Connections.class, isInAndroidSdk = false)
public class ShadowConnections
{
  private static void record(String format, Object... args)
  {
    EngineStandIn.s().connectionResults.add(String.format(Locale.US, format, args));
  }

  private static String text(byte[] data, int length)
  {
    return data == null ? "" : new String(data, 0, Math.min(Math.max(length, 0), data.length), StandardCharsets.ISO_8859_1);
  }

  @Implementation
  protected void ConnectionResultWebResponseData(int iSystemReference, int iHttpErrorCode, byte[] barrResponseData,
    int iResponseLength, String sBaseUrl)
  {
    record("WebResponseData %d %d %s %s", iSystemReference, iHttpErrorCode, sBaseUrl, text(barrResponseData, iResponseLength));
  }

  @Implementation
  protected void ConnectionResultTcpSslConnectionConnected(int iSystemReference, String sRemoteIpAddress, int iPortNr)
  {
    record("TcpSslConnectionConnected %d %s %d", iSystemReference, sRemoteIpAddress, iPortNr);
  }

  @Implementation
  protected void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] barrData, int iDataLength)
  {
    record("TcpSslConnectionData %d %s", iSystemReference, text(barrData, iDataLength));
  }

  @Implementation
  protected void ConnectionResultTcpSslConnectionError(int iSystemReference, int iConnectionError, int iError, String sError)
  {
    record("TcpSslConnectionError %d %d %d %s", iSystemReference, iConnectionError, iError, sError);
  }

  @Implementation
  protected void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iReason, String sReason)
  {
    record("TcpSslConnectionClosed %d %d %s", iSystemReference, iReason, sReason);
  }

  @Implementation
  protected void ConnectionResultUdpConnectionData(int iSystemReference, byte[] barrData, int iDataLength)
  {
    record("UdpConnectionData %d %s", iSystemReference, text(barrData, iDataLength));
  }

  @Implementation
  protected void DnsQueryResultOk(int iSystemReference, String sTargetName, String[] arrIpAddress, int iIpAddressCount)
  {
    record("DnsQueryResultOk %d %s %s", iSystemReference, sTargetName,
      Arrays.toString(Arrays.copyOf(arrIpAddress, Math.min(iIpAddressCount, arrIpAddress.length))));
  }

  @Implementation
  protected void DnsQueryResultError(int iSystemReference, String sTargetName, String sError)
  {
    record("DnsQueryResultError %d %s %s", iSystemReference, sTargetName, sError);
  }

  @Implementation
  protected void ConnectionMailResultOk(int iSystemReference)
  {
    record("MailResultOk %d", iSystemReference);
  }

  @Implementation
  protected void ConnectionMailResultError(int iSystemReference, String sError)
  {
    record("MailResultError %d %s", iSystemReference, sError);
  }

  @Implementation
  protected void ReconnectRequest()
  {
    record("ReconnectRequest");
  }

  @Implementation
  protected void SetFastReconnect()
  {
    record("SetFastReconnect");
  }

  @Implementation
  protected Connections.TestConnectionServer GetTestConnectionServer()
  {
    return EngineStandIn.s().testConnectionServer;
  }

  @Implementation
  protected void SetTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port,
    boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp)
  {
    Connections.TestConnectionServer server = new Connections.TestConnectionServer();
    server.use_custom_settings = use_custom_settings;
    server.address = address;
    server.overrule_address = overrule_address;
    server.port = port;
    server.overrule_port = overrule_port;
    server.vtpProxy = vtpProxy;
    server.overrule_vtpProxy = overrule_vtpProxy;
    server.ssl = ssl;
    server.vtp = vtp;
    server.overrule_ssl_vtp = overrule_ssl_vtp;
    EngineStandIn.s().testConnectionServer = server;
  }

  @Implementation
  protected Connections.TestServiceProcessor GetTestServiceProcessor()
  {
    return EngineStandIn.s().testServiceProcessor;
  }

  @Implementation
  protected void SetTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address)
  {
    Connections.TestServiceProcessor processor = new Connections.TestServiceProcessor();
    processor.address = address;
    processor.overrule_address = overrule_address;
    EngineStandIn.s().testServiceProcessor = processor;
  }

  @Implementation
  protected Connections.TestVoipGateway GetTestVoipGateway()
  {
    return EngineStandIn.s().testVoipGateway;
  }

  @Implementation
  protected void SetTestVoipGateway(boolean use_custom_settings, String address, boolean overrule_address)
  {
    Connections.TestVoipGateway gateway = new Connections.TestVoipGateway();
    gateway.address = address;
    gateway.overrule_address = overrule_address;
    EngineStandIn.s().testVoipGateway = gateway;
  }
}
