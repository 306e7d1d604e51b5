package net.garnetix.model.sequence;

/**
 * Create mode 33 (by services) with several services chosen, each an entry of its own: services, a
 * worker for each entry, one or different times.
 */
public class EmptySeveralServiceSequence extends StepSequence {

    public EmptySeveralServiceSequence() {
        // Same first step as EmptyServiceSequence, so the swap keeps the user on services.
        super(false, Step.services(), Step.entryWorkers(), Step.timeType());
    }
}
