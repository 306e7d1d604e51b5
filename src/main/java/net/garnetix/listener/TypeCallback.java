package net.garnetix.listener;

/**
 * Callback fired when the typing indicator of a dialog ends.
 */
public interface TypeCallback {
    /**
     * Boxed Integer, so callers may pass null; unboxing null throws.
     */
    void onTypeEnd(Integer dialogId);
}
