package net.garnetix.listener;

/**
 * Callback fired when a step of the entry progress bar is clicked, passing its position and the
 * id of the fragment that step shows.
 */
public interface StepClickListener {
    /**
     * fragmentID is a Step constant such as Step.SCHEDULE, not a position.
     */
    void onStepClickListener(int stepPosition, int fragmentID);
}
