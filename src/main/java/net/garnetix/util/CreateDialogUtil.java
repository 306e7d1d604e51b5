package net.garnetix.util;

import android.os.Bundle;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Company;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the support chat of the user with a company. The dialog is looked up by company; when the
 * server has none yet, a local dialog with id 0 is handed over, and the chat creates it on the
 * server with the first message. The listener receives the arguments for a ChatWrapper:
 * dialog_id, dialog, title, bsID and, for an existing dialog, users and messages.
 */
public class CreateDialogUtil {

    public interface DialogListener {
        void onDialogReady(Bundle chatArgs);
    }

    private final Company company;
    private DialogListener listener;
    /**
     * Arguments that arrived before a listener was set; they go to the listener once it is set.
     */
    private Bundle pendingArgs;

    public CreateDialogUtil(Company company) {
        this.company = company;
    }

    public void createDialog() {
        // The answer goes through createDialogListener and may arrive before or after
        // setDialogListener is called.
        new MultiPartQuery(Queries.getDialogData(company.getId(), 0, 0, true, true, false),
                createDialogListener()).execute();
    }

    /**
     * The callers set the listener after createDialog, so an answer that is already in is
     * delivered here.
     */
    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
        if (listener != null && pendingArgs != null) {
            // Cleared before the call, so the answer is delivered once, even if the listener sets
            // itself again.
            Bundle args = pendingArgs;
            pendingArgs = null;
            listener.onDialogReady(args);
        }
    }

    private void deliver(Bundle args) {
        if (listener != null) {
            listener.onDialogReady(args);
        } else {
            // Only the latest undelivered answer is kept; a later one replaces it.
            pendingArgs = args;
        }
    }

    private HttpResponseListener createDialogListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // "data" holds JSON as a string and is parsed a second time; a response without it
                // throws JSONException.
                JSON data = new JSON(response.getString("data"));
                // An answer without a dialog is taken like "not found".
                deliver(data.getJSONObject("dialog") == null ? createNewArgs() : createExistingArgs(data));
            }

            @Override
            public void onError(String message, int code) {
                // No dialog with this company yet: the chat opens empty and creates it on send.
                if (code == MultiPartQuery.DIALOG_NOT_FOUND) {
                    deliver(createNewArgs());
                } else {
                    // On any other error the listener is never called, so no chat opens.
                    Garnetix.showToast(message);
                }
            }
        };
    }

    private Bundle createNewArgs() {
        Bundle args = new Bundle();
        // Id 0 marks a dialog that does not exist on the server yet.
        args.putInt("dialog_id", 0);
        args.putParcelable("dialog", new Dialog(company.getName(), false));
        args.putString("title", company.getName());
        args.putInt("bsID", company.getId());
        return args;
    }

    private Bundle createExistingArgs(JSON data) {
        JSON dialogData = data.getJSONObject("dialog");
        Dialog dialog = new Dialog(dialogData);

        // The company name is the title unless the dialog carries a company with a name.
        String title = company.getName();
        JSON companyData = dialogData.getJSONObject("company");
        if (companyData != null && companyData.getString("name") != null) {
            title = companyData.getString("name");
        }

        // Messages stay in the server's order; the chat reverses them into oldest-first itself.
        ArrayList<Message> messages = new ArrayList<>();
        JSON messagesData = data.getJSONObject("messages");
        JSONArray list = messagesData == null ? null : messagesData.getArray("list");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                messages.add(new Message(list.getJSONObject(i)));
            }
        }

        // Users come as an object keyed by user id.
        ArrayList<User> users = new ArrayList<>();
        JSON usersData = data.getJSONObject("users");
        JSON usersList = usersData == null ? null : usersData.getJSONObject("list");
        if (usersList != null) {
            // Users are listed in the order keys() yields; the ids used as keys are not kept.
            for (String key : usersList.keys()) {
                users.add(new User(usersList.getJSONObject(key)));
            }
        }

        Bundle args = new Bundle();
        // The id comes from the parsed dialog, not from the company.
        args.putInt("dialog_id", dialog.getId());
        args.putParcelable("dialog", dialog);
        args.putString("title", title);
        args.putInt("bsID", company.getId());
        args.putParcelableArrayList("messages", messages);
        args.putParcelableArrayList("users", users);
        return args;
    }
}
