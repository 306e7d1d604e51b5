package net.garnetix.model.sequence;

/**
 * Create mode 0 with one service and no worker: the worker for that service, then the time.
 */
public class OneServiceSequence extends StepSequence {

    public OneServiceSequence() {
        // true: the entry already holds its one service.
        super(true, Step.serviceWorker(), Step.timeType());
    }
}
