package net.garnetix.model.sequence;

/**
 * Create mode 0 with a worker and no services (from a worker, or a company of one worker): the
 * worker's services for the entry, then the time.
 */
public class WorkerSequence extends StepSequence {

    public WorkerSequence() {
        // true: its services step edits the first entry's services for that worker.
        super(true, Step.services(), Step.timeType());
    }
}
