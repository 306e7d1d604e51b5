/*
 * Shows details of one message: its bubble, a list with its sent time, and the users who have read
 * it. The message and a private-chat flag come from the fragment arguments in onActivityCreated,
 * which wires both lists, renders the bubble and then requests the reader list from the server.
 * The response appends to readers, and setupContent then fills both adapters and shows the layout.
 * Private chats hide the reader count and seen label.
 */
package net.garnetix.fragment.chat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.chat.MessageInfoAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Message;
import net.garnetix.model.MessageAction;
import net.garnetix.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfoFragment extends ChildFragment {

    private View fragmentView;
    private Message message;
    private long messageID;
    /**
     * actionsAdapter lists the message's own events and readersAdapter lists the users returned by
     * the server. Both are created in onCreate, before the views they are bound to exist.
     */
    private MessageInfoAdapter actionsAdapter;
    private ArrayList<MessageAction> messageActions = new ArrayList<>();
    /**
     * Filled only by the server response; its size becomes the seen count shown in setupContent.
     */
    private ArrayList<MessageAction> readers = new ArrayList<>();

    private boolean isPrivate;
    private MessageInfoAdapter readersAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // The host may be an activity other than GarnetixActivity, so the drawer is disabled only
        // when it is one.
        if (getContext() instanceof GarnetixActivity) ((GarnetixActivity) getContext()).disableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.info_about_message));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        actionsAdapter = new MessageInfoAdapter();
        readersAdapter = new MessageInfoAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_message_data, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must contain a "message"; its id is copied to messageID for the request
        // and for retries.
        message = getArguments().getParcelable("message");
        isPrivate = getArguments().getBoolean("is_private");
        messageID = message.getId();
        setupActionsRecyclerView();
        setupReaderRecyclerView();
        setupRetryButton();
        // Resets both lists before loadData, so the response appends to an empty readers list on
        // first load.
        createActionsList();
        setupContactMessage();
        loadData();
    }

    private void createActionsList() {
        messageActions = new ArrayList<>();
        readers = new ArrayList<>();
        // The actions list holds a single "sent" entry built from the message's added time.
        messageActions.add(new MessageAction(message.getAdded(), R.string.sent));

    }

    private void setupReaderRecyclerView() {
        RecyclerView list = (RecyclerView) fragmentView.findViewById(R.id.readers_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(readersAdapter);
    }

    private void setupActionsRecyclerView() {
        RecyclerView list = (RecyclerView) fragmentView.findViewById(R.id.message_info);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(actionsAdapter);
    }

    private void setupContactMessage() {
        RelativeLayout layout = ((RelativeLayout) fragmentView.findViewById(R.id.my_message));
        ((TextView) layout.findViewById(R.id.myMessage)).setText(Html.fromHtml(message.getText()));
        ((TextView) layout.findViewById(R.id.timeText)).setText(DateUtil.createTime(message.getAdded()));
        // The check mark shows only while the message has not been seen.
        layout.findViewById(R.id.checked_msg).setVisibility(message.isSeen() ? View.GONE : View.VISIBLE);
    }

    private void setupRetryButton() {
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the same request, and the response appends its readers to the existing
                // list.
                loadData();
            }
        });
    }

    private void loadData() {
        new MultiPartQuery(Queries.getMessageInfo(messageID), createMessageInfoListener(), fragmentView).execute();
    }

    private HttpResponseListener createMessageInfoListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON messageInfo = new JSON(response.getJSONObject("data"));
                JSONArray actionsR = messageInfo.getArray("list");
                // Each item of data.list becomes one reader entry. The content is built only after
                // the loop, so the adapters receive the full list at once.
                for (int i=0;i<actionsR.size();i++) readers.add(new MessageAction(actionsR.getJSONObject(i)));
                setupContent();
            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
            }
        };
    }


    private void setupContent() {
        TextView seenLabel = (TextView) fragmentView.findViewById(R.id.seen_label);
        TextView readCount = (TextView) fragmentView.findViewById(R.id.readers);
        setupReadEye(readCount);
        // A positive read count hides the check mark even if the bubble was drawn with it visible.
        if (message.getReadCount() > 0)
            fragmentView.findViewById(R.id.checked_msg).setVisibility(View.GONE);
        if (isPrivate) seenLabel.setVisibility(View.GONE);
        // The label is hidden in private chats but its text is still set. For example, 3 reader
        // entries give the seen_with_colon string formatted with "3".
        seenLabel.setText(Garnetix.getStr(R.string.seen_with_colon, String.valueOf(readers.size())));
        fragmentView.findViewById(R.id.message_data_layout).setVisibility(View.VISIBLE);
        readersAdapter.setActions(readers);
        readersAdapter.setPrivate(isPrivate);
        actionsAdapter.setActions(messageActions);
    }

    private void setupReadEye(TextView readersView) {
        // The count is shown only in non-private chats with at least one read. For example, a read
        // count of 4 shows "4", and 0 hides the view.
        if (isPrivate) readersView.setVisibility(View.GONE);
        else if (message.getReadCount() == 0) readersView.setVisibility(View.GONE);
        else {
            readersView.setVisibility(View.VISIBLE);
            readersView.setText(String.valueOf(message.getReadCount()));
        }
    }

}
