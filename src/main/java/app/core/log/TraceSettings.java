package app.core.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shared.MobileVoip.MobileApplication;

/**
 * Applies the trace settings that the debug screen stores in the application preferences: trace
 * lines go to LogCat ("LogCatTraces_enabled", on by default), to the file traces.txt in the app's
 * files folder ("FileTraces_enabled") and as one UDP datagram per line to the address and port the
 * user typed ("NetworkTraces_enabled", "NetworkTraces_IP", "NetworkTraces_port"). The stored
 * settings are applied when the instance is first created.
 */
public class TraceSettings
{
    private static final String TAG = "Trace";
    private static final String TRACE_FILE = "traces.txt";

    private static TraceSettings instance = null;

    private boolean logCatEnabled = true;
    private PrintWriter traceFile = null;
    private NetworkTrace networkTrace = null;

    /**
     * Needs MobileApplication.instance and its preferences to be set before the first call.
     */
    public static synchronized TraceSettings getInstance()
    {
        if (instance == null)
        {
            instance = new TraceSettings();
            instance.updateLogCatTraces();
            instance.updateFileTraces();
            instance.updateNetworkTraces();
        }
        return instance;
    }

    private TraceSettings()
    {
    }

    public synchronized void updateLogCatTraces()
    {
        // LogCat output is on unless the preference turns it off.
        logCatEnabled = MobileApplication.instance.preferences.getGeneralBool("LogCatTraces_enabled", true);
    }

    /**
     * Opens the trace file for appending when file traces are on, and closes it when they are off.
     */
    public synchronized void updateFileTraces()
    {
        boolean enabled = MobileApplication.instance.preferences.getGeneralBool("FileTraces_enabled", false);
        // A file already open stays open; calling this again with file traces on changes nothing.
        if (enabled && traceFile == null)
        {
            try
            {
                File file = new File(MobileApplication.instance.getFilesDir(), TRACE_FILE);
                // Opened in append mode, so earlier traces survive restarts. If opening fails,
                // traceFile stays null and the next call tries again.
                traceFile = new PrintWriter(new FileWriter(file, true));
            }
            catch (IOException ex)
            {
                Log.e(TAG, "Cannot open the trace file", ex);
            }
        }
        else if (!enabled && traceFile != null)
        {
            traceFile.close();
            traceFile = null;
        }
    }

    /**
     * Takes the stored address and port when network traces are on. Every change starts a new
     * target, and the previous one is closed after the lines it still holds are sent.
     */
    public synchronized void updateNetworkTraces()
    {
        boolean enabled = MobileApplication.instance.preferences.getGeneralBool("NetworkTraces_enabled", false);
        String address = MobileApplication.instance.preferences.getGeneralString("NetworkTraces_IP", "");
        // Port 7600 applies when no port is stored.
        int port = MobileApplication.instance.preferences.getGeneralInt("NetworkTraces_port", 7600);
        // Always closed, even when nothing changed, so every call starts a fresh socket.
        if (networkTrace != null)
        {
            networkTrace.close();
            networkTrace = null;
        }
        // An empty address keeps network traces off, even when they are enabled.
        if (enabled && address != null && !address.isEmpty())
        {
            networkTrace = new NetworkTrace(address, port);
        }
    }

    /**
     * Writes one trace line to every output that is switched on.
     */
    public synchronized void write(String text)
    {
        // Holding the lock keeps lines from different threads whole and in one order across all
        // outputs.
        if (logCatEnabled)
        {
            Log.d(TAG, text);
        }
        if (traceFile != null)
        {
            traceFile.println(text);
            // Flushed per line, so at most the line being written can be lost if the process dies.
            traceFile.flush();
        }
        if (networkTrace != null)
        {
            // send only queues the line, so the lock is never held while the network is used.
            networkTrace.send(text);
        }
    }

    /**
     * One UDP target. Lines are sent one datagram each from its own background thread, which also
     * resolves the address; a failed send is logged and the line is dropped.
     */
    private static class NetworkTrace
    {
        private final String address;
        private final int port;
        /**
         * A single thread keeps datagrams in write order and lets the socket be used without
         * locking.
         */
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        private DatagramSocket socket = null;

        NetworkTrace(String address, int port)
        {
            this.address = address;
            this.port = port;
        }

        void send(String text)
        {
            final byte[] data = text.getBytes(StandardCharsets.UTF_8);
            sender.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (socket == null)
                        {
                            socket = new DatagramSocket();
                        }
                        // The address is resolved again for every line, on the sender thread.
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
                    }
                    catch (IOException ex)
                    {
                        Log.w(TAG, "Network trace not sent: " + ex.getMessage());
                    }
                }
            });
        }

        void close()
        {
            // The close is queued behind pending sends, so those go out first. No send follows,
            // because updateNetworkTraces drops this target under the same lock.
            sender.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
            });
            sender.shutdown();
        }
    }
}
