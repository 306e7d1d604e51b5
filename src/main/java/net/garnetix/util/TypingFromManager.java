/*
 * Shows and hides a "user is typing" label for one dialog. addTypingUser stores users by id and
 * starts a blink animation for each new user. Every call schedules a 4100 ms timer task that
 * removes the user again unless a newer signal from the same user has disabled it. updateTextLabel
 * lists the remaining names and hides the label once none are left, which also clears the
 * animation and notifies the callback. bindView must run first, since every other method uses the
 * bound view.
 */
package net.garnetix.util;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.TypeCallback;
import net.garnetix.model.User;

/**
 * Утилита для работы с отображением "Пользователь печатает..."
 **/
public class TypingFromManager {

    private TextView typingView;
    private TypeCallback callback;
    /**
     * Holds the scheduled tasks so that a repeated signal can find and disable the earlier tasks
     * for the same user.
     */
    private final ArrayList<TypingTask> tasksQueue = new ArrayList<>();
    /**
     * Keyed by user id, so a user who keeps typing is listed only once.
     */
    private final SparseArray<User> typingUser = new SparseArray<>();
    private Animation animation;
    private int dialogID;
    /**
     * When set, the label shows the typing text with no names.
     */
    private boolean emptyWriter;


    public void bindView(View view, int dialogID) {
        typingView = (TextView) view;
        this.dialogID = dialogID;
        animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.blink);
    }

    public void makeEmpty() {
        this.emptyWriter = true;
    }

    public void addTypingUser(User user) {
        // A known user only gets a fresh timer; a new user is stored and starts the blink
        // animation.
        if (typingUser.indexOfKey(user.getId()) >= 0) {
            updateTime(user);
        } else {
            typingUser.put(user.getId(), user);
            write(user);
        }
        updateTextLabel();
    }

    private void write(User user) {
        typingView.startAnimation(animation);
        updateTime(user);
    }

    public void setCallback(TypeCallback callback) {
        this.callback = callback;
    }

    public void updateTextLabel() {
        if (emptyWriter) {
            // The format argument is empty, so trim removes the space left where the names would
            // go.
            typingView.setText(Garnetix.getStr(R.string.typing_message, "").trim());
        } else {
            String users = "";
            for (int i = 0; i < typingUser.size(); i++) {
                User user = typingUser.valueAt(i);
                users += user.getName() + ", ";
            }
            if (!users.isEmpty()) {
                // Drops the trailing ", ": "A, B, " becomes "A, B".
                users = users.substring(0, users.length() - 2);
                typingView.setText(Garnetix.getStr(R.string.typing_message, users));
            }
        }
        // INVISIBLE keeps the label's layout space. Clearing the animation also reports the end of
        // typing through the callback.
        if (typingUser.size() == 0) {
            typingView.setVisibility(View.INVISIBLE);
            clearAnimation();
        } else {
            typingView.setVisibility(View.VISIBLE);
        }
    }


    private void updateTime(User user) {
        // Disabling the older tasks stops them from removing the user before the new 4100 ms
        // period ends.
        for (TypingTask task : tasksQueue) {
            if (task.getUser().getId() == user.getId())
                task.disable();
        }
        // Each call starts a new Timer, so the task runs on that timer's own thread.
        Timer timer = new Timer();
        TypingTask task = new TypingTask(user);
        tasksQueue.add(task);
        timer.schedule(task, 4100);
    }


    public void clearAnimation() {
        typingView.clearAnimation();
        if (callback != null)
            callback.onTypeEnd(dialogID);
    }

    /**
     * Stops the blink without calling the callback, unlike clearAnimation.
     */
    public void disableAnim() {
        if (typingView.getAnimation() != null)
            typingView.clearAnimation();
    }

    private class TypingTask extends TimerTask {

        private final User user;
        /**
         * Becomes false once a newer task for the same user is scheduled, which turns run into a
         * no-op.
         */
        private boolean enableAction = true;

        public TypingTask(User user) {
            this.user = user;
        }

        public void disable() {
            enableAction = false;
        }

        @Override
        public void run() {
            // The user is removed on the timer thread, and the label update is posted to the main
            // looper because views must be changed on the UI thread.
            if (enableAction) {
                typingUser.remove(user.getId());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateTextLabel();
                    }
                });
            }
        }

        public User getUser() {
            return user;
        }
    }
}
