/*
 * Watches a message field and tells the server, through a "writing" request for the bound dialog,
 * that the user is typing. A notice is sent only once the text is at least 4 characters long.
 * After the first notice, another is sent only when the 5000 ms task started by the server's
 * answer has completed. send() cancels that task and resets the state, so the next edit notifies
 * at once.
 */
package net.garnetix.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, реализующий контроль типинга пользователя
 **/
public class TypingToManager implements HttpResponseListener {
    // Completes 5 seconds after the last typing notification was accepted
    private TypingTask task = new TypingTask();
    private int dialogID;
    /**
     * False until the first notice after bindView or send(); while false, any qualifying edit
     * sends a notice regardless of the task.
     */
    private boolean started;

    public void bindView(View view, int dialogID) {
        this.dialogID = dialogID;
        EditText editText = (EditText) view;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Texts shorter than 4 characters never send a notice.
                if (s.length() < 4) {
                    return;
                }
                // The first task is never scheduled and so never completes. Further notices
                // therefore wait for a server answer, and after an error none is sent until send()
                // resets started.
                if (!started || (s.length() != 0 && task.isComplete())) {
                    started = true;
                    executeQuery();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void send() {
        // Cancelling the task keeps its complete flag false, but started=false alone lets the next
        // edit notify.
        task.cancel();
        started = false;
    }

    private void executeQuery() {
        new MultiPartQuery(Queries.writing(dialogID), this).execute();
    }

    @Override
    public void onAnswerReceived(JSONObject result) throws JSONException {
        // Each successful answer replaces the task, so the 5000 ms gap is counted from the last
        // accepted notice.
        task = new TypingTask();
        new Timer().schedule(task, 5000);
    }

    @Override
    public void onError(String error, int code) {

    }

    private class TypingTask extends TimerTask {

        private boolean complete = false;

        @Override
        public void run() {
            complete = true;
        }

        boolean isComplete() {
            return complete;
        }
    }
}
