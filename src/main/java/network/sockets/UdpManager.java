package network.sockets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's UDP connections (media), one per system reference: a datagram socket connected to
 * the target address and port. It is set up and sent on on its own sender thread (sends queue up
 * behind the set-up, in order) and received on a receiver thread; what happens is reported to the
 * Listener.
 */
public class UdpManager {

    /**
     * What a UDP connection reports: connected (socket set up for the target), data received, each
     * datagram sent, errors (set-up failed: address null when the name did not resolve; or a send
     * failed or was answered "port unreachable": the socket stays open), closed (receiving failed:
     * the socket is gone) and cancelled (closed through close()).
     */
    public interface Listener {
        void onAsyncUdpConnectionConnected(int systemReference, InetAddress aoIrAddress, int aiNrPort);

        void onAsyncUdpConnectionData(int iSystemReference, byte[] abDataBlock, int iReveivedDataLength,
                                      InetAddress aoIrAddress, int aiNrPort);

        void onAsyncUdpDataSent(int iSystemReference, int iDataLength, InetAddress aoIrAddress, int aiNrPort);

        void onAsyncUdpConnectionError(int systemReference, InetAddress aoIrAddress, int port, String aiMessage);

        void onAsyncUdpConnectionClosed(int systemReference, InetAddress aoIrAddress, int aiNrPort, String aiMessage);

        void onAsyncUdpConnectionCancelled(int systemReference, InetAddress aoIrAddress, int aiNrPort);
    }

    private static UdpManager instance;

    private final Map<Integer, Connection> connections = new ConcurrentHashMap<Integer, Connection>();

    public static synchronized UdpManager getInstance() {
        if (instance == null) {
            instance = new UdpManager();
        }
        return instance;
    }

    /**
     * Sets up a socket for host:port on a thread of its own; the result comes through the
     * listener.
     */
    public void connect(int systemReference, String host, int port, Listener listener) {
        Connection connection = new Connection(systemReference, host, port, listener);
        connections.put(systemReference, connection);
        connection.start();
    }

    /**
     * Sends the first length bytes of data as one datagram, in order after earlier sends.
     */
    public void send(int systemReference, byte[] data, int length) {
        Connection connection = connections.get(systemReference);
        if (connection != null) {
            connection.send(Arrays.copyOf(data, length));
        }
    }

    /**
     * Closes the socket; an open connection is reported as cancelled.
     */
    public void close(int systemReference) {
        Connection connection = connections.remove(systemReference);
        // finish() is true only for the first end. A close after a failed set-up or a lost receive
        // therefore reports nothing more.
        if (connection != null && connection.finish()) {
            connection.reportCancelled();
        }
    }

    private class Connection {
        private final int systemReference;
        private final String host;
        private final int port;
        private final Listener listener;
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        private InetAddress address;
        private DatagramSocket socket;
        private boolean finished = false;

        Connection(int systemReference, String host, int port, Listener listener) {
            this.systemReference = systemReference;
            this.host = host;
            this.port = port;
            this.listener = listener;
        }

        synchronized void start() {
            // The set-up runs on the sender thread, so sends made in the meantime wait for it.
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    open();
                }
            });
        }

        synchronized void send(final byte[] data) {
            if (finished) {
                return;
            }
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    write(data);
                }
            });
        }

        /**
         * Marks the connection ended and closes the socket. Returns true for the first end only.
         */
        boolean finish() {
            DatagramSocket toClose;
            synchronized (this) {
                if (finished) {
                    return false;
                }
                finished = true;
                toClose = socket;
                // Queued sends are dropped and the running task is interrupted.
                sender.shutdownNow();
            }
            if (toClose != null) {
                // Closing makes a blocked receive throw. The finish() of the receiver then returns
                // false, so no closed report follows the cancel.
                toClose.close();
            }
            return true;
        }

        /**
         * Only a connection whose socket was set up is reported as cancelled.
         */
        void reportCancelled() {
            DatagramSocket current;
            synchronized (this) {
                // socket is still null when close() came before open() finished, and then no
                // cancel is reported.
                current = socket;
            }
            if (current != null) {
                listener.onAsyncUdpConnectionCancelled(systemReference, address, port);
            }
        }

        private void open() {
            DatagramSocket opened;
            try {
                // If the name does not resolve, address stays null, and the error below carries
                // null.
                address = InetAddress.getByName(host);
                opened = new DatagramSocket();
                // Once connected, the socket only sends to and receives from this address and
                // port. Datagrams from elsewhere are not delivered.
                opened.connect(address, port);
            } catch (IOException e) {
                if (finish()) {
                    // The two-argument remove leaves in place a newer connection that took the
                    // same reference.
                    connections.remove(systemReference, this);
                    listener.onAsyncUdpConnectionError(systemReference, address, port, e.toString());
                }
                return;
            }
            synchronized (this) {
                if (finished) {
                    // The connection was closed during the set-up. The new socket is closed and
                    // nothing is reported.
                    opened.close();
                    return;
                }
                socket = opened;
            }
            listener.onAsyncUdpConnectionConnected(systemReference, address, port);
            Thread receiver = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive();
                }
            }, "UdpManager-receive-" + systemReference);
            receiver.start();
        }

        private void write(byte[] data) {
            DatagramSocket current;
            synchronized (this) {
                current = socket;
            }
            if (current == null) {
                return;
            }
            try {
                // The packet has no address, so it goes to the address the socket is connected to.
                current.send(new DatagramPacket(data, data.length));
                listener.onAsyncUdpDataSent(systemReference, data.length, address, port);
            } catch (IOException e) {
                // A send that fails because finish() closed the socket is not reported. Any other
                // failure is reported and the socket stays open.
                synchronized (this) {
                    if (finished) {
                        return;
                    }
                }
                listener.onAsyncUdpConnectionError(systemReference, address, port, e.toString());
            }
        }

        private void receive() {
            // 65535 bytes is above any UDP payload, so a datagram is never cut short.
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                while (true) {
                    // receive shrinks the packet length to the last datagram. Without this reset,
                    // a longer next datagram would be truncated.
                    packet.setLength(buffer.length);
                    try {
                        // socket is set before the receiver starts, so it is visible here without
                        // the lock.
                        socket.receive(packet);
                    } catch (PortUnreachableException e) {
                        // the target answered a sent datagram with "port unreachable": the socket stays
                        listener.onAsyncUdpConnectionError(systemReference, address, port, e.toString());
                        continue;
                    }
                    // Copied because the buffer is reused for the next datagram.
                    listener.onAsyncUdpConnectionData(systemReference, Arrays.copyOf(buffer, packet.getLength()),
                            packet.getLength(), packet.getAddress(), packet.getPort());
                }
            } catch (IOException e) {
                // After close() the receive fails too, but then finish() returns false and only
                // the cancel is reported.
                if (finish()) {
                    connections.remove(systemReference, this);
                    listener.onAsyncUdpConnectionClosed(systemReference, address, port, e.toString());
                }
            }
        }
    }
}
