/*
 * Runs automatic cloud sync for the app's main activity. A lazily created singleton holds the
 * current MainActivity through a weak reference. While that activity is in the foreground, it
 * listens for edits to sync keys in the viewing preferences and polls on a heartbeat. Lifecycle
 * hooks and settings or status notices record work in an Agenda, and schedule() posts one delayed
 * run at the Agenda's due time. run() hands the work to KadrCloud.runAutomatic, and its callback
 * feeds the result back into the retry timing before scheduling again.
 */
package app.prinero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

final class KadrAutoSync {
    /**
     * Heartbeat period in milliseconds of elapsedRealtime; each heartbeat requests a pull.
     */
    private static final long POLL_INTERVAL = 65_000L;
    /**
     * Minimum gap after a run's start before the next run when only local changes are pending.
     */
    private static final long WRITE_INTERVAL = 22_000L;
    private static final long PAUSE_INTERVAL = 2_500L;
    /**
     * Created by the first resumed() call; every other static entry point does nothing while this
     * is null.
     */
    private static KadrAutoSync INSTANCE;

    private final Context appContext;
    private final Handler handler;
    private final Agenda agenda = new Agenda();
    private final SharedPreferences.OnSharedPreferenceChangeListener changes;
    /**
     * Both runnables are kept as fields so removeCallbacks always matches the instance that was
     * posted.
     */
    private final Runnable scheduled = this::run;
    private final Runnable heartbeat = this::tick;
    /**
     * Static entry points compare against this to ignore calls from an activity that is no longer
     * current.
     */
    private WeakReference<MainActivity> current = new WeakReference<>(null);
    private SharedPreferences history;
    private boolean listening;
    private boolean foreground;
    private boolean running;
    /**
     * Lets a run go ahead while not in the foreground; schedule() and run() refuse otherwise.
     */
    private boolean flushPending;
    /**
     * True between remoteApply(true) and remoteApply(false), so preference writes made while
     * applying remote data are not marked as local changes.
     */
    private boolean applying;

    private KadrAutoSync(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        history = KadrCloud.viewing(appContext);
        changes = (sharedPreferences, key) -> {
            if (!applying && KadrCloud.isSyncKey(key) && KadrCloud.autoEnabled(appContext)) {
                agenda.changed();
                schedule();
            }
        };
    }

    /**
     * rebind() runs before registration, so the listener attaches to the viewing preferences that
     * are current now.
     */
    static void resumed(MainActivity activity) {
        if (INSTANCE == null) {
            INSTANCE = new KadrAutoSync(activity);
        }
        KadrAutoSync sync = INSTANCE;
        sync.current = new WeakReference<>(activity);
        sync.foreground = true;
        sync.rebind();
        if (!sync.listening) {
            sync.history.registerOnSharedPreferenceChangeListener(sync.changes);
            sync.listening = true;
        }
        if (KadrCloud.autoEnabled(sync.appContext)) {
            sync.agenda.pull();
        }
        sync.configure();
    }

    /**
     * Stops polling but asks for a flush, so unsent changes can still go out after the activity
     * leaves the foreground.
     */
    static void paused(MainActivity activity) {
        KadrAutoSync sync = INSTANCE;
        if (sync == null || sync.current.get() != activity) {
            return;
        }
        sync.foreground = false;
        sync.handler.removeCallbacks(sync.heartbeat);
        flushFromPlayer(activity);
    }

    static void flushFromPlayer(MainActivity activity) {
        KadrAutoSync sync = INSTANCE;
        if (sync == null || sync.current.get() != activity || !KadrCloud.autoEnabled(sync.appContext)) {
            return;
        }
        // A flush is also queued while a run is in progress; the run's callback re-flushes if
        // changes arrived during it.
        if (sync.agenda.dirty || sync.running) {
            sync.flushPending = true;
            sync.agenda.flush();
            sync.schedule();
        }
    }

    static void destroyed(MainActivity activity) {
        KadrAutoSync sync = INSTANCE;
        if (sync == null || sync.current.get() != activity) {
            return;
        }
        sync.foreground = false;
        sync.current.clear();
        sync.handler.removeCallbacks(sync.heartbeat);
        if (sync.listening) {
            sync.history.unregisterOnSharedPreferenceChangeListener(sync.changes);
            sync.listening = false;
        }
        // Called even with no activity, so a queued flush can still be posted.
        sync.schedule();
    }

    static void settingsChanged() {
        KadrAutoSync sync = INSTANCE;
        if (sync == null) {
            return;
        }
        // Drops pending work and retry backoff before switching to possibly different viewing
        // preferences.
        sync.agenda.stop();
        sync.flushPending = false;
        sync.rebind();
        if (KadrCloud.autoEnabled(sync.appContext)) {
            sync.agenda.pull();
        }
        sync.configure();
    }

    /**
     * Moves the listener only if it is attached, then hands the activity the preferences that are
     * current now.
     */
    private void rebind() {
        SharedPreferences next = KadrCloud.viewing(appContext);
        if (history != next) {
            if (listening) {
                history.unregisterOnSharedPreferenceChangeListener(changes);
            }
            history = next;
            if (listening) {
                history.registerOnSharedPreferenceChangeListener(changes);
            }
        }
        MainActivity activity = current.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.cloudBindViewing(next);
        }
    }

    static void statusChanged() {
        KadrAutoSync sync = INSTANCE;
        if (sync != null && KadrCloud.autoEnabled(sync.appContext)) {
            sync.agenda.changed();
            sync.schedule();
        }
    }

    static void remoteApply(boolean active) {
        KadrAutoSync sync = INSTANCE;
        if (sync != null) {
            sync.applying = active;
        }
    }

    static void refreshScreen() {
        KadrAutoSync sync = INSTANCE;
        MainActivity activity = sync == null ? null : sync.current.get();
        if (activity != null && sync.foreground && !activity.isDestroyed() && !activity.isFinishing()) {
            activity.cloudRefreshUi();
        }
    }

    private void configure() {
        // Cleared first so repeated calls never stack heartbeats.
        handler.removeCallbacks(heartbeat);
        if (foreground && KadrCloud.autoEnabled(appContext)) {
            handler.postDelayed(heartbeat, POLL_INTERVAL);
        }
        if (!KadrCloud.autoEnabled(appContext)) {
            agenda.stop();
            flushPending = false;
        }
        schedule();
    }

    private void tick() {
        if (!foreground || !KadrCloud.autoEnabled(appContext)) {
            return;
        }
        agenda.pull();
        schedule();
        handler.postDelayed(heartbeat, POLL_INTERVAL);
    }

    private void schedule() {
        // At most one run is ever posted. Example: lastStart 10000, dirty only and no retry gives
        // due 32000; at now 20000 the run is posted 12000 ms later.
        handler.removeCallbacks(scheduled);
        if (running || !agenda.pending() || !KadrCloud.autoEnabled(appContext)) {
            return;
        }
        if (!foreground && !flushPending) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        handler.postDelayed(scheduled, Math.max(0L, agenda.due() - now));
    }

    private void run() {
        // The conditions are checked again because they may have changed since the run was posted.
        if (running || !agenda.pending() || !KadrCloud.autoEnabled(appContext)
                || (!foreground && !flushPending)) {
            return;
        }
        if (KadrCloud.manualBusy()) {
            // While a manual sync is busy, this retries in 1.5 s without touching the Agenda.
            handler.postDelayed(scheduled, 1_500L);
            return;
        }
        // Captured before agenda.start() clears the flags.
        boolean writeNeeded = agenda.dirty;
        boolean queuedFlush = flushPending;
        running = true;
        flushPending = false;
        long started = SystemClock.elapsedRealtime();
        agenda.start(started);
        KadrCloud.runAutomatic(appContext, success -> {
            running = false;
            if (!KadrCloud.autoEnabled(appContext)) {
                agenda.stop();
                flushPending = false;
            } else {
                agenda.finish(SystemClock.elapsedRealtime(), success, writeNeeded);
                // A flush was asked for before this run, and new changes arrived while it ran, so
                // the flush is kept going.
                if (success && queuedFlush && agenda.dirty) {
                    flushPending = true;
                    agenda.flush();
                }
                if (success && flushPending && agenda.dirty) {
                    agenda.flush();
                }
                if (!agenda.dirty) {
                    flushPending = false;
                }
            }
            schedule();
        });
    }

    static final class Agenda {
        boolean dirty;
        boolean pull;
        boolean fast;
        /**
         * Starts one write interval in the past, so the first due() is at most 0 and the first run
         * is posted at once.
         */
        long lastStart = -WRITE_INTERVAL;
        /**
         * Absolute elapsedRealtime before which no run may start after a failure.
         */
        long nextRetry;
        private int tries;

        void changed() {
            dirty = true;
        }

        void pull() {
            pull = true;
        }

        void flush() {
            if (dirty) {
                fast = true;
            }
        }

        void start(long now) {
            lastStart = now;
            dirty = false;
            pull = false;
            fast = false;
        }

        void stop() {
            dirty = false;
            pull = false;
            fast = false;
            tries = 0;
            nextRetry = 0L;
        }

        boolean pending() {
            return pull || dirty;
        }

        long due() {
            // Example: lastStart 50000, pull set and nextRetry 80000 gives max(80000, 52500) =
            // 80000.
            long desired = lastStart + (fast || pull ? PAUSE_INTERVAL : WRITE_INTERVAL);
            return Math.max(nextRetry, desired);
        }

        /**
         * On failure, the dirty flag that start() cleared is restored, and a pull is always
         * forced.
         */
        void finish(long now, boolean success, boolean hadChanges) {
            if (success) {
                tries = 0;
                nextRetry = 0L;
                return;
            }
            if (hadChanges) {
                changed();
            }
            // Failures 1 to 5 wait 6, 12, 24, 48 and 96 s; from the sixth failure on, the wait is
            // held at 120 s.
            pull = true;
            // Exponential backoff from 6 s, capped at two minutes.
            nextRetry = now + Math.min(120_000L, 6_000L << Math.min(tries++, 5));
        }
    }
}
