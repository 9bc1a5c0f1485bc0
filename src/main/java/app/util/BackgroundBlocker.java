package app.util;

/**
 * Holds back background work while a call is set up and runs: the call control blocks it when a
 * call starts dialing and unblocks it when the call ends. A block lapses by itself after the given
 * number of minutes, so a call end that is never reported cannot hold the work back for good.
 */
public class BackgroundBlocker {
    private static BackgroundBlocker instance = null;

    private long blockedUntil = 0;

    public static synchronized BackgroundBlocker getInstance() {
        if (instance == null) {
            instance = new BackgroundBlocker();
        }
        return instance;
    }

    public synchronized void block(int minutes) {
        // 60L keeps the product a long; in int, minutes * 60 * 1000 overflows past 35791 minutes.
        // For example, 5 minutes gives now + 300000 ms.
        blockedUntil = System.currentTimeMillis() + minutes * 60L * 1000L;
    }

    public synchronized void unblock() {
        // 0 lies in the past, so the block has lapsed at once.
        blockedUntil = 0;
    }
}
