package network.sockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The engine's SSL connections, one per system reference: a TCP connection to host:port, then a
 * TLS handshake for the SSL service name (server name sent and checked against the certificate,
 * trusted through the default SSLContext). Connected, written and read on their own threads (see
 * StreamConnection); what happens is reported to the Listener.
 */
public class SslManager extends StreamConnections {

    /**
     * What an SSL connection reports: connected (remote address and port), data received, closed
     * (bExceptionOccured when the connection was lost through a failure) and errors (connect or
     * handshake failed).
     */
    public interface Listener {
        void onAsyncSslConnectionConnected(int systemReference, String sIrRemoteIpAddress, int iUsedPort);

        void onSslConnectionData(int systemReference, byte[] abDataBlock, int aiReceivedLength);

        void onAsyncSslConnectionClosed(int systemReference, boolean bExceptionOccured);

        void onAsyncSslConnectionError(int systemReference, String sError, boolean bExceptionOccured);
    }

    private static SslManager instance;

    public static synchronized SslManager getInstance() {
        if (instance == null) {
            instance = new SslManager();
        }
        return instance;
    }

    /**
     * Connects to host:port and shakes hands for sslServiceName (host when none is given), on a
     * thread of its own; the result comes through the listener.
     */
    public void connect(final int systemReference, final String host, final int port, String sslServiceName,
                        final Listener listener) {
        // A null or empty service name falls back to host. TCP always goes to host, while the
        // server name and the certificate check use serviceName.
        final String serviceName = (sslServiceName != null && !sslServiceName.isEmpty()) ? sslServiceName : host;
        StreamConnection connection = new StreamConnection(systemReference, host, port) {
            @Override
            Socket open() throws IOException {
                Socket plain = new Socket();
                try {
                    // Registered before connecting, so that a close during the connect or the
                    // handshake closes this socket. If the connection has already ended, this
                    // throws and nothing is opened.
                    opening(plain);
                    plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    // The TLS socket is layered over the connected plain socket, and autoClose
                    // true makes closing it close the plain socket as well.
                    SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory()
                            .createSocket(plain, serviceName, port, true);
                    SSLParameters parameters = socket.getSSLParameters();
                    // With "HTTPS" identification the handshake fails unless the certificate
                    // matches serviceName. Without it, any certificate the default trust accepts
                    // would pass.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(parameters);
                    // The handshake runs inside open(), so a failed handshake is reported through
                    // onAsyncSslConnectionError, before anything is reported as connected.
                    socket.startHandshake();
                    return socket;
                } catch (GeneralSecurityException e) {
                    plain.close();
                    throw new IOException(e);
                } catch (IOException e) {
                    plain.close();
                    throw e;
                }
            }

            @Override
            void reportConnected(String remoteIpAddress, int remotePort) {
                listener.onAsyncSslConnectionConnected(systemReference, remoteIpAddress, remotePort);
            }

            @Override
            void reportData(byte[] data, int length) {
                listener.onSslConnectionData(systemReference, data, length);
            }

            @Override
            void reportClosed() {
                // The two-argument remove leaves in place a newer connection that took the same
                // reference.
                connections.remove(systemReference, this);
                listener.onAsyncSslConnectionClosed(systemReference, false);
            }

            @Override
            void reportFailure(IOException e, boolean connected) {
                connections.remove(systemReference, this);
                // After connecting, a failure is reported as a close with bExceptionOccured true.
                // Before that, it is reported as an error.
                if (connected) {
                    listener.onAsyncSslConnectionClosed(systemReference, true);
                } else {
                    listener.onAsyncSslConnectionError(systemReference, e.toString(), true);
                }
            }
        };
        connections.put(systemReference, connection);
        connection.start();
    }
}
