package net.garnetix.model.sequence;

/**
 * Create mode 12: a day and time for the same worker and services as an earlier record.
 */
public class RetrySequence extends StepSequence {

    public RetrySequence() {
        // true: worker and services come from the earlier record.
        super(true, Step.schedule());
    }
}
