package net.garnetix.model.sequence;

/**
 * Create mode 33 (by services) while at most one service is chosen: services, the worker, the time.
 * CreateEntryWrapper swaps it with EmptySeveralServiceSequence as services are chosen on the first
 * step.
 */
public class EmptyServiceSequence extends StepSequence {

    public EmptyServiceSequence() {
        // false, standard: each service chosen on the first step starts an entry of its own.
        super(false, Step.services(), Step.serviceWorker(), Step.timeType());
    }
}
