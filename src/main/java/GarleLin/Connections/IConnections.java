/*
 * Contract the app implements so the engine can run network I/O and ask about the device's network
 * state. Start methods take the engine's system reference and return a boolean. The same reference
 * then identifies the later send or cancel calls for that work. Query methods return strings, ints
 * or booleans directly and take no reference.
 */
package GarleLin.Connections;

import java.util.List;

/**
 * Network work the engine hands to the app: TCP, SSL and UDP connections, DNS queries, web
 * requests and mail, plus facts about the current network. Results go back through the
 * Connections wrapper (ConnectionResult..., DnsQueryResult..., ConnectionMailResult...).
 */
public interface IConnections
{
  /**
   * Only connection cancellation reports a boolean outcome; the DNS, mail and web cancels return
   * nothing.
   */
  boolean IConnectionsCancelConnection(int iSystemReference);

  void IConnectionsCancelDnsQuery(int iSystemReference);

  void IConnectionsCancelMail(int iSystemReference);

  void IConnectionsCancelWebRequest(int iSystemReference);

  boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);

  String IConnectionsDnsSystemGetDnsServerIpAddresses();

  int IConnectionsGetCurrentInternetConnectionType();

  String IConnectionsGetCurrentNativeCellularNetworkType();

  String IConnectionsGetCurrentNetworkCountryIso();

  String IConnectionsGetCurrentNetworkCountryOperator();

  String IConnectionsGetCurrentSimCountryIso();

  String IConnectionsGetCurrentSimCountryOperator();

  String IConnectionsGetCurrentWifiBssid();

  String IConnectionsGetCurrentWifiSsid();

  int IConnectionsGetSignalStrength();

  boolean IConnectionsIsAppInBackground();

  boolean IConnectionsIsDataConnectionAvailable();

  boolean IConnectionsIsRoaming();

  /**
   * Sending is keyed by the reference the start call used and returns nothing.
   */
  void IConnectionsSendData(int iSystemReference, byte[] barrData, int iDataLength);

  boolean IConnectionsStartMail(int iSystemReference, String sToAddress, String sTitle, String sBody);

  /**
   * Only the SSL start takes a service name in addition to address and port.
   */
  boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName);

  boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

  boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr);

  boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);

  /**
   * Unlike the other web starts, this one takes an ssl flag, a list of front domain URLs and a
   * separate host URL alongside the payload bytes.
   */
  boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean ssl, List<String> lstFrontDomainUrls,
    String sHostUrl, byte[] sPayload);

  boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] barrPayload);
}
