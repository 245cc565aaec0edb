/*
 * Delays a callback until calls stop arriving: each call() cancels the pending Timer and schedules
 * a new one, so only the last call of a burst fires, after delay milliseconds, on the Timer's own
 * thread.
 */
package com.galmevia.neighborhoods;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Debouncer {
    Timer timer;
    private WeakReference<Callback> callback;
    private int delay;

    public Debouncer(Callback c, int timeout) {
        this.callback = new WeakReference<Callback>(c);
        this.delay = timeout;
    }

    public void call() {
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The callback is held weakly, so if it has been garbage collected the task does
                // nothing.
                if(callback != null && callback.get() != null) {
                    callback.get().call();
                }
            }
        }, delay);
    }

    public interface Callback {
        public void call();
    }
}
