/*
 * Shows and edits the settings of one chat dialog: its icon, name, participant label, a
 * notification switch, a link to the company screen and an exit action. The arguments bundle
 * supplies the company id and title, the dialog and its users; onActivityCreated reads them and
 * setupView fills the layout that onCreateView inflated, so the view must exist first. Switch
 * toggles and the exit request go to the server, and their replies are passed up to the parent
 * ChatWrapper through getWrapper. Incoming results are routed by request code: 777 starts the exit
 * request and 2313112 replaces the shown dialog.
 */
package net.garnetix.fragment.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.User;
import net.garnetix.util.ColorUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so the fragment itself is registered on the buttons and on
 * the switch.
 */
public class DialogSettingsFragment extends ChildFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Dialog dialog;

    /**
     * Read from the "bsID" argument and used both to open the company screen and to build the exit
     * query.
     */
    private int companyID;

    private String companyName;

    /**
     * Only its size is read, to choose the participant label.
     */
    private ArrayList<User> users;

    private SwitchCompat notification;

    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        // The drawer is disabled only when the host is a GarnetixActivity, but setCurrentTitle is
        // still called on the context without that check.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.dialog_info));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_dialog_settings, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be present and contain "dialog", because setupView dereferences it
        // right away; a missing "bsID" reads as 0.
        companyID = getArguments().getInt("bsID");
        companyName = getArguments().getString("title");
        dialog = getArguments().getParcelable("dialog");
        users = getArguments().getParcelableArrayList("users");
        setupView();
    }

    private void setupView() {

        ImageView icon = (ImageView) fragmentView.findViewById(R.id.user_icon);
        // Without an icon URL the background is built from the dialog id instead of loading an
        // image.
        if (dialog.getIcon() == null) {
            icon.setBackground(ColorUtils.createFixedBackground(dialog.getId()));
        } else {
            ImageLoader.getInstance().displayImage(dialog.getIcon(), icon, Garnetix.getRoundOptions());
        }

        TextView name = (TextView) fragmentView.findViewById(R.id.chat_name);
        TextView count = (TextView) fragmentView.findViewById(R.id.participants_count);
        // With exactly one user the label is chat_with_freelancer; with 0, 2 or more users it is
        // chat_with_beauty_shop.
        count.setText(Garnetix.getStr(users.size() == 1 ? R.string.chat_with_freelancer : R.string.chat_with_beauty_shop));

        fragmentView.findViewById(R.id.beauty_shop_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.exit).setOnClickListener(this);

        name.setText(dialog.getDialogName());

        setupSwitch();
    }

    private void setupSwitch() {
        notification = (SwitchCompat) fragmentView.findViewById(R.id.notification_switch);
        // setChecked runs before the listener is attached, so on first setup the stored state does
        // not send a changeNotify request.
        notification.setChecked(dialog.isNotifyEnabled());
        notification.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isChecked is ignored; the new state is taken from the server reply instead.
        changeNotificationState();
    }

    private void changeNotificationState() {
        // Every toggle made while the listener is attached sends a request, so the checked state
        // shown depends on the server's reply.
        MultiPartQuery query = new MultiPartQuery(Queries.changeNotify(dialog.getId()), createListener());
        query.execute();
    }

    private HttpResponseListener createListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON json = new JSON(answer);
                // The confirmed state is read from data.is_notify in the reply.
                boolean enabled = json.getJSONObject("data").getBoolean("is_notify");
                // The listener is detached while the switch is set here, so showing the server
                // value does not send another changeNotify request.
                notification.setOnCheckedChangeListener(null);
                notification.setChecked(enabled);
                notification.setOnCheckedChangeListener(DialogSettingsFragment.this);

                Intent intent = new Intent();
                intent.putExtra("notification", enabled);
                // Passes the confirmed state to the wrapper under "notification" with the
                // NOTIFICATION request code.
                getWrapper().onActivityResult(DialogsWrapper.NOTIFICATION, Activity.RESULT_OK, intent);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {

            }
        };
    }

    @Override
    public void onClick(View v) {
        // The two checks are separate ifs, but a view id can match at most one of them.
        if (v.getId() == R.id.beauty_shop_button) {
            Bundle bundle = new Bundle();
            bundle.putInt("bsID", companyID);
            bundle.putString("title", companyName);
            // Uses the same "bsID" and "title" keys that this fragment reads, so the company
            // screen gets the same company.
            getContext().setFragment(new CompanyWrapper(), bundle, true);
        }

        if (v.getId() == R.id.exit) {
            DeleteDialog deleteDialog = new DeleteDialog();
            deleteDialog.setHeader(Garnetix.getStr(R.string.attention));
            deleteDialog.setMessage(Garnetix.getStr(R.string.sure_exit_dialog));
            // Shown through the child fragment manager, so it is attached to this fragment.
            deleteDialog.show(getChildFragmentManager(), DeleteDialog.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 777) { // exit
            // Unlike the notification query, this constructor also receives the context and the
            // exit_from_dialog text.
            MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.exitDialog(companyID, dialog.getId()),
                    getContext(), createExitListener(), null, Garnetix.getStr(R.string.exit_from_dialog));
            multiPartQuery.execute();
        }

        if (requestCode == 2313112) {
            // data must carry a "dialog" extra, which replaces the current one.
            onUpdateDialog(data);
        }
    }

    private void onUpdateDialog(Intent data) {
        dialog = data.getParcelableExtra("dialog");
        // Written back to the arguments so that a later onActivityCreated reads the updated dialog
        // rather than the old one.
        getArguments().putParcelable("dialog", dialog);
        // Re-running setupView refreshes the icon, name, label and switch from the new dialog.
        setupView();
    }

    /**
     * Builds a dialog from the "dialog" object and a one-element message list from "msg", then
     * hands them with an empty user list to the wrapper under request code 2313112.
     */
    private void parseData(JSON json) {
        Dialog dialog = new Dialog(json.getJSONObject("dialog"));
        ArrayList<User> users = new ArrayList<>();
        Message message = new Message(json.getJSONObject("msg"));
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);

        Intent intent = new Intent();
        intent.putExtra("dialog", dialog);
        intent.putParcelableArrayListExtra("users", users);
        intent.putParcelableArrayListExtra("messages", messages);

        getWrapper().onActivityResult(2313112, Activity.RESULT_OK, intent);
    }

    private HttpResponseListener createExitListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                Intent intent = new Intent();
                intent.putExtra("mode", 56);
                // The dialog id tells the dialogs list which entry the result is about.
                intent.putExtra("dialog_id", dialog.getId());
                getWrapper().sendResultToDialogs(999, intent);

                // Pops the back stack of the wrapper's parent, which closes the chat screen
                // hosting this fragment.
                getWrapper().getParentFragment().getChildFragmentManager().popBackStack();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // A failed exit only shows the server message; the fragment stays open.
                Garnetix.showToast(errorMessage);
            }
        };
    }

    @Override
    public ChatWrapper getWrapper() {
        // The parent fragment must be a ChatWrapper; any other parent makes this cast throw
        // ClassCastException.
        return (ChatWrapper) getParentFragment();
    }

}
