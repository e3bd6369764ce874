package de.beltatix.phonerset.sqlclient;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Überwachung der Verbindung in einem separaten Thread.
 */
public class SqlConnectionMonitor {
    private static final CopyOnWriteArrayList<SqlConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private static boolean running = false;
    // Counts the starts; a monitor thread runs only while its start is the latest.
    private static volatile int generation = 0;

    /**
     * Startet das Monitoring mit Intervall in Millisekunden.
     */
    public static void startMonitoring(long intervalMs) {
        // A second start while running is ignored, and the first interval stays in effect.
        if (running) return;
        running = true;
        int started = ++generation;

        new Thread(() -> {
            // The state at start is only the baseline, so listeners get no callback for it.
            boolean lastState = SqlConnectionManager.isConnected();
            while (running && started == generation) {
                // Each poll can block up to 2 seconds, so the real period is the interval plus
                // that wait.
                boolean current = SqlConnectionManager.isConnected();
                if (current != lastState) {
                    // Listeners run on this thread; the copy-on-write list lets them add or remove
                    // listeners while it is being iterated.
                    for (SqlConnectionListener listener : listeners) {
                        if (current) listener.onConnected();
                        else listener.onDisconnected();
                    }
                    lastState = current;
                }
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ignored) {}
            }
        }, "SqlConnectionMonitor").start();
    }

    /**
     * Stoppt das Monitoring.
     */
    public static void stopMonitoring() {
        // No interrupt is sent, so the loop ends only after the current sleep and poll finish.
        running = false;
    }

    /**
     * Listener hinzufügen.
     */
    public static void addListener(SqlConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Listener entfernen.
     */
    public static void removeListener(SqlConnectionListener listener) {
        listeners.remove(listener);
    }
}
