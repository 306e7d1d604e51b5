package net.garnetix.model.sequence;

/**
 * Create mode 22 (by workers) and any other mode without a sequence of its own: workers (each an
 * entry of its own), the services of each worker, one or different times.
 */
public class EmptyWorkerSequence extends StepSequence {

    public EmptyWorkerSequence() {
        // false, standard: each worker chosen on the first step starts an entry.
        super(false, Step.workers(), Step.entryServices(), Step.timeType());
    }
}
