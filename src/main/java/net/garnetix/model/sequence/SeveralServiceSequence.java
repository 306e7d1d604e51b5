package net.garnetix.model.sequence;

/**
 * Create mode 0 with several services and no worker, each service an entry of its own: a worker for
 * each entry, then one or different times.
 */
public class SeveralServiceSequence extends StepSequence {

    public SeveralServiceSequence() {
        // true: the entries already exist, one per chosen service.
        super(true, Step.entryWorkers(), Step.timeType());
    }
}
