/*
 * Calls CGarleLin's Connections* entry points as the engine does, then checks what reaches
 * EngineStandIn.getConnectionResults. Each result is a space-separated string of a result name,
 * the request's reference number and its details. Every server runs on the loopback address and is
 * opened through listen(), so stop() closes all of them after each test. start() records the
 * default SSLContext that the TLS tests replace, and stop() restores it. Because the app answers
 * from its own threads, results are awaited through awaitResult, and resultsOf shows that no
 * further result came for a reference. Reference numbers differ in every test.
 */
package app.callcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import GarleLin.CGarleLin;
import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;

/**
 * The network work the engine hands to the app (AppConnectivityControl), asked for through
 * CGarleLin's Connections* methods as the engine asks, against servers of this machine; the
 * results are what the engine receives through Connections (EngineStandIn.getConnectionResults).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectivityJobsTest
{
    /**
     * Servers bind only to loopback, and every connection the app opens stays on this machine.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * The object the engine calls; every request below goes through it except the direct handler
     * call in the domain-front test.
     */
    private final CGarleLin engine = CGarleLin.getInstance();
    /**
     * Sockets, server sockets and the web server's stop action; stop() closes them in the order
     * they were added.
     */
    private final List<Closeable> servers = new ArrayList<>();
    /**
     * SSLContext.setDefault is process-wide, so the default replaced by TLS tests is kept here and
     * put back in stop().
     */
    private SSLContext defaultTls;

    @Before
    public void start() throws Exception
    {
        defaultTls = SSLContext.getDefault();
        // The network type is set before the main screen starts, so it is the type the app reads
        // at its start, as networkFactsAreAnsweredFromTheDevice checks.
        shadowOf(AppRun.app().getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        AppRun.startMain();
    }

    @After
    public void stop() throws IOException
    {
        // Runs even after a failed test, so a TLS test's context does not reach the next test.
        SSLContext.setDefault(defaultTls);
        for (Closeable server : servers) server.close();
    }

    @Test
    public void tcpConnectionCarriesDataBothWaysUntilTheServerCloses() throws Exception
    {
        // Port 0 lets the system pick a free port; the backlog is 5.
        ServerSocket server = listen(new ServerSocket(0, 5, LOOPBACK));
        // true only means the request was taken; the Connected result comes later from the app's
        // thread.
        assertTrue(engine.ConnectionsStartTcpConnection(11, "127.0.0.1", server.getLocalPort()));
        // Waits up to 5 s for the app's socket, which then also reads with a 5 s timeout.
        Socket peer = accept(server);
        // Connected carries the reference, host and port.
        assertEquals("TcpSslConnectionConnected 11 127.0.0.1 " + server.getLocalPort(), awaitResult("TcpSslConnectionConnected 11"));

        peer.getOutputStream().write("hello engine".getBytes(StandardCharsets.US_ASCII));
        // Data carries the received bytes as text after the reference.
        assertEquals("TcpSslConnectionData 11 hello engine", awaitResult("TcpSslConnectionData 11"));

        // Only the given length is sent: "hello server" is 12 bytes, so ", not this" never leaves,
        // and read() takes exactly 12.
        engine.ConnectionsSendData(11, "hello server, not this".getBytes(StandardCharsets.US_ASCII), 12);
        assertEquals("hello server", read(peer, 12));

        peer.close();
        // A close by the server gives Closed with 0 and an empty last field.
        assertEquals("TcpSslConnectionClosed 11 0 ", awaitResult("TcpSslConnectionClosed 11"));
    }

    @Test
    public void tcpFailuresReachTheEngineAsErrorsAndACancelledConnectionIsDroppedSilently() throws Exception
    {
        // closedPort() returns a port whose probe socket is already closed, so the connect is
        // refused.
        engine.ConnectionsStartTcpConnection(12, "127.0.0.1", closedPort());
        // The error carries the reference, 0, 3029 and the exception's text.
        assertEquals("TcpSslConnectionError 12 0 3029 java.net.ConnectException: Connection refused",
                awaitResult("TcpSslConnectionError 12"));

        // Names under .invalid are reserved never to resolve, so the lookup fails.
        engine.ConnectionsStartTcpConnection(13, "no-such-host.invalid", 80);
        assertEquals("TcpSslConnectionError 13 0 3029 java.net.UnknownHostException: no-such-host.invalid",
                awaitResult("TcpSslConnectionError 13"));

        ServerSocket server = listen(new ServerSocket(0, 5, LOOPBACK));
        engine.ConnectionsStartTcpConnection(14, "127.0.0.1", server.getLocalPort());
        Socket peer = accept(server);
        awaitResult("TcpSslConnectionConnected 14");
        // Cancelling a live connection returns true and closes the socket, so the server reads end
        // of stream (-1).
        assertTrue(engine.ConnectionsCancelConnection(14));
        assertEquals(-1, peer.getInputStream().read());
        // Sending after the cancel adds nothing: reference 14 keeps only its Connected result.
        engine.ConnectionsSendData(14, new byte[] {1}, 1);
        assertEquals(1, resultsOf(14).size());
    }

    @Test
    public void sslConnectionShakesHandsForTheServiceNameAndCarriesData() throws Exception
    {
        // A context whose certificate is for voip.test, set as the process default before the app
        // connects.
        SSLContext tls = localTls();
        SSLContext.setDefault(tls);
        SSLServerSocket server = listen((SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK));

        // The service name matches the certificate's name.
        assertTrue(engine.ConnectionsStartSslConnection(21, "127.0.0.1", server.getLocalPort(), "voip.test"));
        Socket peer = accept(server);
        // An accepted TLS socket does its side of the handshake only on its first I/O, so this
        // write lets the handshake finish; Connected is awaited only afterwards.
        peer.getOutputStream().write("hello over tls".getBytes(StandardCharsets.US_ASCII));
        assertEquals("TcpSslConnectionConnected 21 127.0.0.1 " + server.getLocalPort(), awaitResult("TcpSslConnectionConnected 21"));
        assertEquals("TcpSslConnectionData 21 hello over tls", awaitResult("TcpSslConnectionData 21"));
        engine.ConnectionsSendData(21, "tls reply".getBytes(StandardCharsets.US_ASCII), 9);
        assertEquals("tls reply", read(peer, 9));
        // Like TCP, a server close gives Closed with 0.
        peer.close();
        assertEquals("TcpSslConnectionClosed 21 0 ", awaitResult("TcpSslConnectionClosed 21"));
    }

    @Test
    public void sslFailuresReachTheEngineAsClosedWithConnectionLost() throws Exception
    {
        SSLContext tls = localTls();
        SSLContext.setDefault(tls);
        SSLServerSocket server = listen((SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, LOOPBACK));

        // the certificate is for voip.test: another service name fails the handshake
        engine.ConnectionsStartSslConnection(22, "127.0.0.1", server.getLocalPort(), "other.test");
        // The server's read runs its side of the handshake, which the app's side breaks off
        // because the name does not match.
        Socket peer = accept(server);
        try
        {
            peer.getInputStream().read();
        }
        catch (IOException refusedByTheApp)
        {
            // the app's side ended the handshake
        }
        // TLS failures arrive as Closed carrying 3029 and the handshake exception, not as Error.
        assertTrue(awaitResult("TcpSslConnectionClosed 22").startsWith("TcpSslConnectionClosed 22 3029 javax.net.ssl.SSLHandshakeException"));

        // Even a refused connect ends as Closed for TLS.
        engine.ConnectionsStartSslConnection(23, "127.0.0.1", closedPort(), "voip.test");
        assertEquals("TcpSslConnectionClosed 23 3029 java.net.ConnectException: Connection refused",
                awaitResult("TcpSslConnectionClosed 23"));

        // a server that never answers the handshake: the engine's own timeout gives the connection up
        ServerSocket silent = listen(new ServerSocket(0, 5, LOOPBACK));
        // A plain socket never answers the ClientHello, so the handshake waits until cancelled.
        engine.ConnectionsStartSslConnection(24, "127.0.0.1", silent.getLocalPort(), "voip.test");
        Socket waiting = accept(silent);
        assertTrue(engine.ConnectionsCancelConnection(24));
        // Returns once the app closes the socket; the 5 s read timeout set by accept() fails the
        // test if it never does.
        waiting.getInputStream().readAllBytes(); // ends: the app dropped the connection
        // A cancelled TLS connection reports nothing to the engine.
        assertTrue(resultsOf(24).isEmpty());
    }

    @Test
    public void udpDatagramsGoOutAndTheAnswersComeBackToTheEngine() throws Exception
    {
        DatagramSocket server = listen(new DatagramSocket(0, LOOPBACK));
        // Without a timeout, a datagram that never arrives would hang the test.
        server.setSoTimeout(5000);
        assertTrue(engine.ConnectionsStartUdpConnection(31, "127.0.0.1", server.getLocalPort()));
        // The length 4 sends just "ping".
        engine.ConnectionsSendData(31, "ping media".getBytes(StandardCharsets.US_ASCII), 4);

        DatagramPacket received = new DatagramPacket(new byte[100], 100);
        server.receive(received);
        assertEquals("ping", new String(received.getData(), 0, received.getLength(), StandardCharsets.US_ASCII));
        // The reply goes back to the address the datagram came from, which is the app's socket.
        server.send(new DatagramPacket("pong".getBytes(StandardCharsets.US_ASCII), 4, received.getSocketAddress()));
        assertEquals("UdpConnectionData 31 pong", awaitResult("UdpConnectionData 31"));

        assertTrue(engine.ConnectionsCancelConnection(31));
        // After the cancel, reference 31 keeps only its one data result.
        assertEquals(1, resultsOf(31).size());
    }

    @Test
    public void dnsQueriesAnswerWithTheAddressesOrTheErrorAndTheSystemServersAreListed() throws Exception
    {
        // The Ok result holds the name and then the addresses in brackets, here including
        // 127.0.0.1.
        assertTrue(engine.ConnectionsDnsQuery(41, "localhost"));
        String found = awaitResult("DnsQueryResultOk 41");
        assertTrue(found, found.startsWith("DnsQueryResultOk 41 localhost [") && found.contains("127.0.0.1"));

        engine.ConnectionsDnsQuery(42, "no-such-host.invalid");
        // The error result holds the name and the exception's text.
        assertTrue(awaitResult("DnsQueryResultError 42").startsWith(
                "DnsQueryResultError 42 no-such-host.invalid java.net.UnknownHostException: no-such-host.invalid"));

        // The system's DNS servers come from the active network's LinkProperties, joined with
        // commas in their given order.
        ConnectivityManager connectivity = AppRun.app().getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(Arrays.asList(InetAddress.getByName("127.0.0.53"), InetAddress.getByName("127.0.0.54")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        assertEquals("127.0.0.53,127.0.0.54", engine.ConnectionsDnsSystemGetDnsServerIpAddresses());
    }

    @Test
    public void webGetFollowsRedirectsAndPostSendsThePayload() throws Exception
    {
        String base = webServer();
        // The GET to /old follows the 302 to /page; the result holds the status, the final URL and
        // the body.
        assertTrue(engine.ConnectionsStartWebRequest(51, base + "/old"));
        assertEquals("WebResponseData 51 200 " + base + "/page hello web", awaitResult("WebResponseData 51"));

        // The POST body reaches /echo, which answers 201 with the method and the body.
        assertTrue(engine.ConnectionsStartWebRequestPost(52, base + "/echo", "a=1&b=2".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("WebResponseData 52 201 " + base + "/echo POST a=1&b=2", awaitResult("WebResponseData 52"));
    }

    @Test
    public void webErrorsReachTheEngineAndAnAbandonedRequestIsNotAnswered() throws Exception
    {
        String base = webServer();
        engine.ConnectionsStartWebRequest(53, base + "/missing");
        // An error status still reports its body.
        assertEquals("WebResponseData 53 404 " + base + "/missing no such page", awaitResult("WebResponseData 53"));

        String refused = "http://127.0.0.1:" + closedPort() + "/page";
        engine.ConnectionsStartWebRequest(54, refused);
        // A failed connection gives status -1, the URL and an empty body.
        assertEquals("WebResponseData 54 -1 " + refused + " ", awaitResult("WebResponseData 54"));

        engine.ConnectionsStartWebRequestPost(55, "http://no-such-host.invalid/api", new byte[] {1});
        // An unknown host gives the same shape as a refused connection.
        assertEquals("WebResponseData 55 -1 http://no-such-host.invalid/api ", awaitResult("WebResponseData 55"));

        // a server that never answers: the engine's own timeout gives the request up
        ServerSocket silent = listen(new ServerSocket(0, 5, LOOPBACK));
        engine.ConnectionsStartWebRequest(56, "http://127.0.0.1:" + silent.getLocalPort() + "/slow");
        Socket peer = accept(silent);
        // Reading one byte shows the request has arrived and its thread is at work.
        peer.getInputStream().read(); // the request has come, so its connection is set up
        // The request's worker is found by its name while it is still alive; it must be looked up
        // before the cancel.
        Thread request = thread("WebRequest-56");
        // The cancel must end that thread within 5 s, close the connection, and leave reference 56
        // without a result.
        engine.ConnectionsCancelWebRequest(56);
        request.join(5000);
        assertFalse(request.isAlive());
        peer.getInputStream().readAllBytes(); // ends: the app dropped the connection
        assertTrue(resultsOf(56).isEmpty());
    }

    @Test
    public void domainFrontPostGoesToTheFirstFrontThatAnswersWithTheHostUrlsPath() throws Exception
    {
        String base = webServer();
        // A front is host and port without the scheme.
        String front = base.substring("http://".length());
        // The closed front is listed first, so the request has to move on to the next front.
        String closedFront = "127.0.0.1:" + closedPort();

        // CGarleLin hands the engine's request on only when domain fronting is enabled (it is not):
        assertTrue(engine.ConnectionsStartWebRequestDomainFrontPost(61, false, new String[] {front}, "http://voip.test/echo",
                new byte[] {1}));
        // the app's handler as CGarleLin calls it then
        assertTrue(AppRun.app().connectionHandler.IConnectionsStartWebRequestDomainFrontPost(62, false,
                Arrays.asList(closedFront, front), "http://voip.test/echo?id=7", "fronted".getBytes(StandardCharsets.US_ASCII)));
        // The request reaches the second front with the host URL's path and query, /echo?id=7, and
        // the POST body "fronted".
        assertEquals("WebResponseData 62 201 " + base + "/echo?id=7 POST fronted", awaitResult("WebResponseData 62"));
        // Reference 61 was not handed on, so nothing came back for it.
        assertTrue(resultsOf(61).isEmpty());
    }

    @Test
    public void mailOpensAChooserForTheEnginesMessageOrTellsThereIsNoMailApp()
    {
        // MailResultOk comes even when no app can take the chooser; the app then shows its
        // no-mail-client toast.
        assertTrue(engine.ConnectionsStartMail(71, "support@example.org", "Call quality", "The call broke up"));
        assertEquals("MailResultOk 71", awaitResult("MailResultOk 71"));
        AppRun.idle();
        assertEquals(Arrays.asList(AppRun.app().getString(solredor.SmartVoip.R.string.FeedbackActivity_NoMailClient)), AppRun.toastTexts());

        // Installing a chooser component lets the second request start ACTION_CHOOSER.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AppRun.installApp(chooser, filter);
        engine.ConnectionsStartMail(72, "support@example.org", "Call quality", "The call broke up");
        assertEquals("MailResultOk 72", awaitResult("MailResultOk 72"));
        Intent started = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser wraps an ACTION_SEND of plain text carrying the address, subject and text
        // that were given.
        Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[] {"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Call quality", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The call broke up", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void networkFactsAreAnsweredFromTheDevice()
    {
        TelephonyManager telephony = AppRun.app().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("nl");
        shadowOf(telephony).setNetworkOperator("20408");
        shadowOf(telephony).setSimCountryIso("de");
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setIsNetworkRoaming(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("02:00:00:aa:bb:cc");
        // The Wi-Fi connection info is set on the WifiManager before the SSID and BSSID are asked
        // for.
        shadowOf(AppRun.app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        assertEquals("nl", engine.ConnectionsGetCurrentNetworkCountryIso());
        assertEquals("20408", engine.ConnectionsGetCurrentNetworkCountryOperator());
        assertEquals("de", engine.ConnectionsGetCurrentSimCountryIso());
        assertEquals("26201", engine.ConnectionsGetCurrentSimCountryOperator());
        assertTrue(engine.ConnectionsIsRoaming());
        // The SSID comes back in double quotes, the way WifiInfo reports it.
        assertEquals("\"HomeNet\"", engine.ConnectionsGetCurrentWifiSsid());
        assertEquals("02:00:00:aa:bb:cc", engine.ConnectionsGetCurrentWifiBssid());
        // The main screen started in start() keeps the app out of the background.
        assertFalse(engine.ConnectionsIsAppInBackground());

        // Active Wi-Fi gives 3, active mobile gives 2, and no active network gives 1 and no data
        // connection.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(3, engine.ConnectionsGetCurrentInternetConnectionType());
        assertTrue(engine.ConnectionsIsDataConnectionAvailable());
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(2, engine.ConnectionsGetCurrentInternetConnectionType());
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(1, engine.ConnectionsGetCurrentInternetConnectionType());
        assertFalse(engine.ConnectionsIsDataConnectionAvailable());

        // the cellular type read at the start, then as the data connection reports it
        assertEquals(Integer.toString(TelephonyManager.NETWORK_TYPE_LTE), engine.ConnectionsGetCurrentNativeCellularNetworkType());
        // -85 is the GSM RSSI in dBm; getGsmSignalStrength reports it on another, positive scale,
        // which is what the engine receives.
        SignalStrength signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-85, 0, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
        shadowOf(telephony).setSignalStrength(signal);
        // The shadow's listeners for data-connection state, reached through reflection; the app's
        // registered listener is among them.
        Iterable<PhoneStateListener> dataListeners = ReflectionHelpers.callInstanceMethod(shadowOf(telephony), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE));
        for (PhoneStateListener listener : dataListeners)
        {
            // Each listener is told data is connected on HSPAP, so the cellular type read
            // afterwards changes from LTE.
            listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_HSPAP);
        }
        assertEquals(signal.getGsmSignalStrength(), engine.ConnectionsGetSignalStrength());
        assertTrue(signal.getGsmSignalStrength() > 0);
        assertEquals(Integer.toString(TelephonyManager.NETWORK_TYPE_HSPAP), engine.ConnectionsGetCurrentNativeCellularNetworkType());
    }

    @Test
    public void aNetworkComingBackAfterTheStartAsksTheEngineToReconnect()
    {
        // The first CONNECTED after the start asks for no reconnect.
        networkChanged(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        assertFalse(EngineStandIn.getConnectionResults().contains("ReconnectRequest"));

        networkChanged(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
        networkChanged(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        // After a disconnect, CONNECTED again asks exactly once.
        assertEquals(Arrays.asList("ReconnectRequest"), EngineStandIn.getConnectionResults());
    }

    @Test
    public void engineWithoutInternetIsToldToReconnectFastOnlyWhileADataConnectionIsUp()
    {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Logon result 16 with a network up gives one SetFastReconnect.
        engine.UserAccountUserLogonResult(0, 16, 0, "");
        AppRun.idle();
        assertEquals(Arrays.asList("SetFastReconnect"), EngineStandIn.getConnectionResults());

        setActiveNetwork(ConnectivityManager.TYPE_WIFI, false);
        // With no network, the results 1 and then 16 add no second SetFastReconnect.
        engine.UserAccountUserLogonResult(0, 1, 0, "");
        engine.UserAccountUserLogonResult(0, 16, 0, "");
        AppRun.idle();
        assertEquals(Arrays.asList("SetFastReconnect"), EngineStandIn.getConnectionResults());
    }

    // ---------------------------------------------------------------------------------------------

    private <T extends Closeable> T listen(T server)
    {
        // Registers anything closable for stop() and returns it unchanged, so calls can wrap a
        // constructor.
        servers.add(server);
        return server;
    }

    private Socket accept(ServerSocket server) throws IOException
    {
        // Both timeouts turn a missing connection or missing data into a failure after 5 s instead
        // of a hang; the accepted socket is registered too.
        server.setSoTimeout(5000);
        Socket peer = listen(server.accept());
        peer.setSoTimeout(5000);
        return peer;
    }

    private static int closedPort() throws IOException
    {
        // The probe socket is closed when the method returns, so the returned port has no
        // listener.
        try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK))
        {
            return probe.getLocalPort();
        }
    }

    private static String read(Socket peer, int length) throws IOException
    {
        byte[] data = new byte[length];
        // readFully waits for exactly length bytes and throws EOFException if the peer closes
        // sooner.
        new DataInputStream(peer.getInputStream()).readFully(data);
        return new String(data, StandardCharsets.US_ASCII);
    }

    /** Waits until the engine received a result starting with prefix (the app answers from its own threads). */
    private static String awaitResult(String prefix)
    {
        // A one-element array lets the lambda store the match.
        String[] found = new String[1];
        boolean arrived = AppRun.idleUntil(() ->
        {
            for (String result : EngineStandIn.getConnectionResults())
            {
                // Every match overwrites the last one, so the latest matching result is returned.
                if (result.startsWith(prefix)) found[0] = result;
            }
            return found[0] != null;
        });
        // The failure message lists every result received so far.
        assertTrue("no " + prefix + " in " + EngineStandIn.getConnectionResults(), arrived);
        return found[0];
    }

    private static List<String> resultsOf(int ref)
    {
        List<String> of = new ArrayList<>();
        for (String result : EngineStandIn.getConnectionResults())
        {
            // The second space-separated field is the reference number.
            if (result.split(" ")[1].equals(Integer.toString(ref))) of.add(result);
        }
        return of;
    }

    private static Thread thread(String name)
    {
        // Searches the live threads by name; an AssertionError means no such thread is running.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals(name)) return thread;
        }
        throw new AssertionError("no thread " + name);
    }

    /** A web server: /old redirects to /page, /echo answers 201 with the method and body, /missing 404. */
    private String webServer() throws IOException
    {
        HttpServer web = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 5);
        web.createContext("/old", exchange ->
        {
            exchange.getResponseHeaders().add("Location", "/page");
            // A 302 with an empty body; the Location header gives the target.
            answer(exchange, 302, "");
        });
        web.createContext("/page", exchange -> answer(exchange, 200, "hello web"));
        web.createContext("/echo", exchange -> answer(exchange, 201,
                exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
        web.createContext("/missing", exchange -> answer(exchange, 404, "no such page"));
        web.start();
        // Registered through listen() so stop() stops the server with no delay.
        listen(() -> web.stop(0));
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        // For HttpServer, -1 means no body, while 0 would mean a body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response.
        exchange.close();
    }

    /** A TLS context whose key and only trusted certificate are one made now for voip.test. */
    private static SSLContext localTls() throws Exception
    {
        File store = File.createTempFile("voip-test", ".p12");
        // Only the free name is kept; keytool creates the file itself, and it is removed when the
        // JVM exits.
        store.delete();
        store.deleteOnExit();
        char[] password = "changeit".toCharArray();
        // Runs the JDK's keytool to make an EC key pair whose name and SAN are voip.test, valid
        // for 2 days.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "voip", "-keyalg", "EC", "-dname", "CN=voip.test", "-ext", "SAN=dns:voip.test", "-validity", "2")
                .redirectErrorStream(true).start();
        // Draining the merged output keeps keytool from blocking on a full pipe; an exit code
        // other than 0 fails the test.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so this certificate is the only one trusted.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom makes init use the default source.
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /** The device's active network: connected of that type, or none (every network disconnected). */
    private static void setActiveNetwork(int type, boolean connected)
    {
        ConnectivityManager connectivity = AppRun.app().getSystemService(ConnectivityManager.class);
        // A null active info means no active network.
        NetworkInfo active = connected ? networkInfo(type, NetworkInfo.DetailedState.CONNECTED) : null;
        shadowOf(connectivity).setActiveNetworkInfo(active);
        // Both types are set, so per-type lookups agree with the active network; the other type
        // shows as disconnected.
        for (int each : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
        {
            shadowOf(connectivity).setNetworkInfo(each, each == type && connected ? active
                    : networkInfo(each, NetworkInfo.DetailedState.DISCONNECTED));
        }
    }

    private static NetworkInfo networkInfo(int type, NetworkInfo.DetailedState state)
    {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The type name is set through reflection, so getTypeName gives WIFI or MOBILE.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        return info;
    }

    /** The system's broadcast of a network's new state. */
    private static void networkChanged(int type, NetworkInfo.DetailedState state)
    {
        NetworkInfo info = networkInfo(type, state);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        AppRun.app().sendBroadcast(intent);
        // Runs the looper so the app's receiver handles the broadcast before the caller checks
        // results.
        AppRun.idle();
    }
}
