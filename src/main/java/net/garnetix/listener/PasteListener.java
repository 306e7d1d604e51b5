package net.garnetix.listener;

/**
 * Callback fired when text is pasted into a field, passing the clipboard content.
 */
public interface PasteListener {
    /**
     * Receives the clipboard content, not the field's text after pasting.
     */
    void onPaste(String value);
}
