package net.garnetix.model.sequence;

/**
 * Create mode 32: a new day and time for an existing record, with any worker of its services
 * (MoveDialog confirms it).
 */
public class MoveSequence extends StepSequence {

    public MoveSequence() {
        // true: the record already fills the entry, so only the schedule remains.
        super(true, Step.schedule());
    }
}
