package net.garnetix.model.sequence;

/**
 * Create mode 0 with a worker and the services already chosen: only the time.
 */
public class WorkerServicesSequence extends StepSequence {

    public WorkerServicesSequence() {
        // A single step, so the entry needs only its time.
        super(true, Step.timeType());
    }
}
