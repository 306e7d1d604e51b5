package net.garnetix.util.rx;

import io.reactivex.Scheduler;

/**
 * Schedulers the presenters subscribe and observe on; a test can hand in immediate ones.
 */
public interface SchedulerProvider {

    /**
     * Where network and disk work runs.
     */
    Scheduler io();

    /**
     * Where results reach the view: the main thread.
     */
    Scheduler ui();
}
