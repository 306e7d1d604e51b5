package net.garnetix.listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a MultiPartQuery, delivered on the main thread: the whole answer on success, or the
 * server's (or a local) message with its code on failure.
 */
public interface HttpResponseListener {
    /**
     * May throw JSONException while reading the answer instead of catching it.
     */
    void onAnswerReceived(JSONObject answer) throws JSONException;

    void onError(String message, int code);
}
