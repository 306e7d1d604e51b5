/*
 * Turns push payloads into Push objects through PushFactory, using the type string under key "t".
 * performOpenAction moves the activity to a menu section based on that type. postPush can first
 * show a snackbar and then sends the push. The snackbar's button clears the back stack and then
 * opens the entry or bonus section. A missing payload type stops every path before a Push is
 * built.
 */
package net.garnetix.util;

import android.support.design.widget.Snackbar;
import android.view.View;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.firebase.Push;
import net.garnetix.firebase.PushFactory;
import net.garnetix.http.json.JSON;

/**
 * Класс для работы с пушами
 **/
public class PushManager {

    private final GarnetixActivity context;
    private PushFactory factory;

    public PushManager(GarnetixActivity context) {
        this.context = context;
        factory = new PushFactory();
    }

    /**
     * A null payload, a missing type or a type the factory cannot build into a push all leave the
     * screen unchanged.
     */
    public void performOpenAction(JSON pushPayload) {
        if (pushPayload == null)
            return;

        String type = pushPayload.getString("t");
        if (type == null)
            return;

        Push push = factory.createPush(pushPayload);
        if (push == null)
            return;


        // Messages and dialogs share menu item 8, entries open 13 and bonuses 20; any other type
        // is ignored.
        if (PushFactory.isMessage(type) || PushFactory.isDialog(type)) {
            context.selectMenuItem(8, push.getArguments());
        } else if (PushFactory.isEntry(type)) {
            context.selectMenuItem(13, push.getArguments());
        } else if (PushFactory.isBonuse(type)) {
            context.selectMenuItem(20, push.getArguments());
        }
    }

    public void postPush(JSON pushPayload, String message) {
        String type = pushPayload.getString("t");
        // The snackbar is shown only for types PushFactory marks as needing one, and it appears
        // before the push itself is sent.
        if (message != null && type != null && PushFactory.isNeedSnack(type))
            showSnackBar(pushPayload, message);

        if (type == null)
            return;

        Push push = factory.createPush(pushPayload);
        if (push != null)
            push.send(context);
    }

    private void showSnackBar(final JSON pushData, final String message) {
        if (message == null)
            return;
        // The activity must contain a view with id main_parent_view for the snackbar to attach to.
        final Snackbar snackbar = Snackbar.make(context.findViewById(R.id.main_parent_view), message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.go_to_entry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackAction(pushData);
            }
        });

        snackbar.show();
    }

    private void snackAction(JSON pushData) {
        String type = pushData.getString("t");
        if (type == null)
            return;
        Push push = factory.createPush(pushData);
        // The back stack is cleared first so that the chosen section opens on an empty stack;
        // unlike performOpenAction, only entry and bonus types navigate here.
        context.clearBackStack();
        if (PushFactory.isEntry(type)) {
            context.selectMenuItem(13, push.getArguments());
        } else if (PushFactory.isBonuse(type)) {
            context.selectMenuItem(20, push.getArguments());
        }
    }
}
