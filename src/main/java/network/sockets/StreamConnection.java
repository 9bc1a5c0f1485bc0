package network.sockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One stream connection (TCP or SSL) of the engine, under its system reference. It connects and
 * writes on its own writer thread (writes queue up behind the connect, in order) and reads on a
 * reader thread started once connected. The first end (remote close, failure, close or
 * disconnect) wins: only that one is reported.
 */
abstract class StreamConnection {

    static final int CONNECT_TIMEOUT_MS = 30000;

    final int systemReference;
    final String host;
    final int port;

    /**
     * A single thread runs the connect and then every write in submit order, so writes sent during
     * the connect wait for it.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;
    /**
     * Guarded by this. Once it is true it never goes back to false, and later sends are dropped.
     */
    private boolean finished = false;

    StreamConnection(int systemReference, String host, int port) {
        this.systemReference = systemReference;
        this.host = host;
        this.port = port;
    }

    /** Opens the connected socket (TCP connect, for SSL also the handshake). */
    abstract Socket open() throws IOException;

    abstract void reportConnected(String remoteIpAddress, int remotePort);

    abstract void reportData(byte[] data, int length);

    /** The remote side closed the connection (or disconnect() dropped it). */
    abstract void reportClosed();

    /** A failure; connected tells whether it came after the connection was up. */
    abstract void reportFailure(IOException e, boolean connected);

    /**
     * Keeps the socket being opened, so that an end while it connects or shakes hands closes it.
     */
    synchronized void opening(Socket opening) throws IOException {
        // An end that came before the socket was registered would have nothing to close, so the
        // connect is refused here instead.
        if (finished) {
            throw new IOException("Connection cancelled");
        }
        socket = opening;
    }

    synchronized void start() {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    synchronized void send(final byte[] data) {
        if (finished) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                write(data);
            }
        });
    }

    /** Closes without a report (the engine cancelled it). */
    void close() {
        finish();
    }

    /** Closes and reports the connection as closed. */
    void disconnect() {
        if (finish()) {
            reportClosed();
        }
    }

    /**
     * Marks the connection ended and closes the socket. Returns true for the first end only.
     */
    private boolean finish() {
        Socket toClose;
        synchronized (this) {
            if (finished) {
                return false;
            }
            finished = true;
            toClose = socket;
            // Queued writes are dropped and the running task is interrupted.
            writer.shutdownNow();
        }
        // The socket is closed outside the lock. The close makes a blocked connect, handshake or
        // read throw, and the finish() of that thread then returns false, so the end is reported
        // once.
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        return true;
    }

    private void connect() {
        Socket opened;
        try {
            opened = open();
        } catch (IOException e) {
            if (finish()) {
                reportFailure(e, false);
            }
            return;
        }
        synchronized (this) {
            // The connection ended while it was opening. The new socket is closed, and that end
            // has already been handled.
            if (finished) {
                try {
                    opened.close();
                } catch (IOException e) {
                    // not wanted any more
                }
                return;
            }
            socket = opened;
        }
        // Reported before the reader starts, so data is never reported before the connection is.
        reportConnected(opened.getInetAddress().getHostAddress(), opened.getPort());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, getClass().getSimpleName() + "-read-" + systemReference);
        reader.start();
    }

    private void write(byte[] data) {
        Socket current;
        synchronized (this) {
            current = socket;
        }
        if (current == null) {
            return;
        }
        try {
            OutputStream out = current.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            if (finish()) {
                reportFailure(e, true);
            }
        }
    }

    private void read() {
        byte[] buffer = new byte[16384];
        try {
            // The reader is started only after socket is set, so Thread.start makes the assignment
            // visible without the lock.
            InputStream in = socket.getInputStream();
            int length;
            while ((length = in.read(buffer)) != -1) {
                if (length > 0) {
                    // Copied because the buffer is reused by the next read.
                    reportData(Arrays.copyOf(buffer, length), length);
                }
            }
            // read returns -1 when the remote side closes the stream.
            if (finish()) {
                reportClosed();
            }
        } catch (IOException e) {
            if (finish()) {
                reportFailure(e, true);
            }
        }
    }
}
