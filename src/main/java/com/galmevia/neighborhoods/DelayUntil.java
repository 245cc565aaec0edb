package com.galmevia.neighborhoods;

import android.os.Handler;

/**
 * This is a utility class used to delay the execution of a Runnable until
 * a condition is met. Retries are posted to a Handler on the calling thread's looper,
 * so they do not block that thread.
 * If the condition can not be met inside of the given number of attempts, then nothing will
 * happen and the runnable will not be run.
 * <p/>
 * The condition method should only return true when the infrastructure for the Runnable is met
 * For example, if you are verifying your activity fragment is still hanging around,
 * you should write:
 * fragment!=null && fragment.getActivity()!=null
 */
public class DelayUntil {
    private Condition condition;
    private Runnable runAfter;
    private int attempts;
    private long pauseDuration;
    private int maxAttempts;

    public interface Condition {
        public boolean test();
    }

    /**
     * Constructor. Defaults to 20 attempts with a 50ms delay between attempts.
     */
    public DelayUntil(Condition c, Runnable r) {
        // 20 retries at 50 ms wait roughly one second before giving up.
        initialize(c, r, 20, 50);
    }

    public DelayUntil(Condition c, Runnable r, int maxAttempts, int delay) {
        initialize(c, r, maxAttempts, delay);
    }

    private void initialize(Condition cond, Runnable r, int maxAttempts, int delay) {
        this.maxAttempts = maxAttempts;
        this.attempts = 0;
        this.pauseDuration = delay;
        this.condition = cond;
        this.runAfter = r;
    }

    /**
     * Run the deferred runnable after first checking the condition
     * If the condition is not met, then re-schedule the test on this thread's looper.
     */
    public void run() {
        // The first test is immediate; it does not count toward maxAttempts.
        if (condition.test()) {
            runAfter.run();
            done();
        } else {
            scheduleDelayTest();
        }
    }

    private void scheduleDelayTest() {
        if (attempts < maxAttempts) {
            attempts++;
            // A Handler made with no looper binds to the current thread's looper, so the first
            // scheduling must come from a looper thread.
            Handler pauseHandler = new Handler();
            //Test again after the pause duration
            pauseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (condition.test()) {
                        runAfter.run();
                        done();
                    } else {
                        scheduleDelayTest();
                    }
                }
            }, pauseDuration);
        } else {
            // Gives up silently: the runnable is dropped and never run.
            done();
        }
    }

    private void done() {
        // Drops references to the condition and runnable so they can be collected; run() must not
        // be called again after this.
        condition = null;
        runAfter = null;
    }
}
