/*
 * Shows the user's chat dialogs as a paged list with sticky headers and keeps it current. The
 * first page loads when the view is created, later pages load as the user scrolls near the end,
 * and swipe-to-refresh or a return from the background reloads page one and replaces the list.
 * Results passed back through onActivityResult, and single-dialog or single-message fetches, edit
 * the shared dialogs list, re-sort it with favorites first, then push it to the adapter. Item
 * clicks use the index into dialogs, so the adapter must always hold the same items in the same
 * order.
 */
package net.garnetix.fragment.chat;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.chat.DialogsAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogsFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Request codes and dialog modes matched in onActivityResult and onDialogsCodeReceived;
     * CREATE_DIALOG also tells chatDataCallback to append rather than replace.
     */
    public static final int REQUEST_BADGES = 112,
                            EXIT_DIALOG = 56,
                            CHANGE_DIALOG = 32,
                            UPDATE_LAST_MESSAGE = 333,
                            UPDATE_DIALOG = 2313112,
                            ADD_DIALOG = 31123,
                            CREATE_DIALOG = 45;

    private DialogsAdapter dialogsAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Model list that adapter positions index into. It is replaced, not cleared, by refresh and
     * sort, so changes reach the adapter only through refreshList or addQuantumToAdapter.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Set by the scroll listener before a page request and cleared by each list listener, so at
     * most one paging request runs at a time.
     */
    private boolean isLoading = false;
    /**
     * Becomes true once the server reports no more pages, which stops the scroll listener from
     * asking again.
     */
    private boolean isLoadingFinished;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View fragmentView;

    @Override
    public void onStart() {
        super.onStart();
        // Reloads page one when the app returns from the background, using the listener that
        // replaces the whole list.
        if (((Garnetix) getContext().getApplication()).fromBackground()) loadDialogsBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_list_dialogs, container, false);
        return fragmentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        dialogsAdapter = new DialogsAdapter(createDialogClick());
    }

    private SimpleItemClickListener createDialogClick() {
        // The click position indexes dialogs directly, which works because refreshList and
        // addQuantumToAdapter keep the adapter in the same order.
        return (simpleView, position) -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("dialog_id", dialogs.get(position).getId());
                    startChat(bundle);
        };
    }

    private void startChat(Bundle bundle) {
        getWrapper().setFragmentWithoutTransition(new ChatWrapper(), bundle, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().enableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.dialogs_title));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRetryButton();
        setupRecycleView();
        initSwipe();
        fragmentView.findViewById(R.id.empty_button).setOnClickListener(this);
        // When the fragment instance was kept but its view rebuilt, the existing list is handed
        // back to the new adapter instead of being refetched.
        if (dialogs.isEmpty()) loadDialogs(0);
        else refreshList();
    }

    private void initSwipe() {
        swipeRefreshLayout = ((SwipeRefreshLayout) fragmentView.findViewById(R.id.refresh_dialogs));
        // A pull reloads from the first page and replaces the list, so rows edited locally are
        // overwritten by server data.
        swipeRefreshLayout.setOnRefreshListener(this::loadDialogsBackground);
    }

    private void setupRetryButton() {
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(view -> {
            // Hides the error panel before retrying the first page; a failed page load shows it
            // again from the dialogs() listener.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            loadDialogs(0);
        });
    }

    public void setupRecycleView() {
        fragmentView.findViewById(R.id.dialogs_layout).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = ((RecyclerView) fragmentView.findViewById(R.id.dialogs));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The layout manager is kept in a field because the scroll listener reads the last visible
        // position from it.
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(loadListener());
        recyclerView.setAdapter(dialogsAdapter);
        StickyRecyclerHeadersDecoration headersDecor =
                                    new StickyRecyclerHeadersDecoration(dialogsAdapter);
        recyclerView.addItemDecoration(headersDecor);
        // Sticky headers are cached by the decoration, so they are rebuilt on every full data
        // change such as notifyDataSetChanged.
        dialogsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    private RecyclerView.OnScrollListener loadListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (dialogs.isEmpty()) return;
                // The next page is keyed by the seconds value of the last loaded dialog. For
                // example, if the last row has 1500, the request asks for dialogs after that
                // cursor.
                Dialog lastDialog = dialogs.get(dialogs.size() - 1);
                int last = layoutManager.findLastVisibleItemPosition();
                // A load fires once the last visible row is within six of the end. The isLoading
                // flag keeps this from stacking requests.
                if (last >= dialogs.size() - 6) {
                    if (!isLoading && !isLoadingFinished) {
                        isLoading = true;
                        loadDialogs(lastDialog.getSeconds());
                    }
                }
            }
        };
    }

    public void requestDialogBadge() {
        // Fetches unread counters for every dialog; counterListener applies them to the current
        // list.
        new MultiPartQuery(Queries.messageCounter(), getContext(),
                counterListener(), POST.messageCount()).execute();
    }

    public HttpResponseListener counterListener() {
        return new HttpResponseListener() {
            @Override public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON json = new JSON(response);
                int badges = 0;
                // Counts dialogs with any unread messages, not the messages themselves. For
                // example, with counters {"5":3, "7":0} and dialogs 5 and 7, dialog 5 gets badge
                // 3, dialog 7 gets 0, and the total is 1.
                for (Dialog dialog : dialogs) {
                    JSON counters = json.getJSONObject("counters");
                    int count = counters == null ? 0 : counters.getInt(String.valueOf(dialog.getId()));
                    if (count != 0) badges += 1;
                    dialog.setBadges(count);
                }
                // The model is updated even if the fragment has detached; only the activity and
                // adapter calls are skipped when getActivity returns null.
                if (getContext() == null) return;
                getContext().updateBadges(badges, 8);
                dialogsAdapter.notifyDataSetChanged();
            }
            @Override public void onError(String text, int code) {}
        };
    }

    private void loadDialogs(long seconds) {
        // A seconds value of 0 means the first page, and only then is the fragment view handed to
        // the query; later pages pass null.
        new MultiPartQuery(Queries.getDialogs(seconds, false), dialogs(),
                seconds == 0 ? fragmentView : null).execute();
    }

    private HttpResponseListener updateDialog() {
        return new HttpResponseListener() {
            @Override public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON dialogRoot = new JSON(response.getJSONObject("data"));
                JSONArray items = dialogRoot.getArray("list");
                JSONArray favorites = dialogRoot.getArray("favorites");
                // Builds a fresh list of favorites followed by regular dialogs in server order,
                // without calling sortDialogs.
                dialogs = new ArrayList<>();
                for (int i = 0; i < favorites.size(); i++) {
                    Dialog dialog = new Dialog(favorites.getJSONObject(i));
                    dialog.setFavorite(true);
                    dialogs.add(dialog);
                }
                for (int i = 0; i < items.size(); i++) dialogs.add(new Dialog(items.getJSONObject(i)));
                // Reset from "more" on every refresh, so paging resumes when more pages exist.
                isLoadingFinished = !dialogRoot.getBoolean("more");
                isLoading = false;
                refreshList();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override public void onError(String text, int code) {
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
                Garnetix.showToast(text);
            }
        };
    }

    private void loadDialogsBackground() {
        new MultiPartQuery(Queries.getDialogs(0L, false),
                getContext(),
                updateDialog()).execute();
    }

    private HttpResponseListener dialogs() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON dialogRoot = new JSON(response.getJSONObject("data"));
                JSONArray items = dialogRoot.getArray("list");
                JSONArray favorites = dialogRoot.getArray("favorites");
                // Collects only this page, so the adapter can append these rows instead of
                // rebuilding the whole list.
                ArrayList<Dialog> addList = new ArrayList<>();
                for (int i = 0; i < favorites.size(); i++) {
                    Dialog dialog = new Dialog(favorites.getJSONObject(i));
                    dialog.setFavorite(true);
                    addList.add(dialog);
                }
                for (int i = 0; i < items.size(); i++) addList.add(new Dialog(items.getJSONObject(i)));
                dialogs.addAll(addList);
                // This only sets the flag; it never clears it, so after the last page only a full
                // refresh re-enables paging.
                if (!dialogRoot.getBoolean("more")) isLoadingFinished = true;
                isLoading = false;
                addQuantumToAdapter(addList);
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String text, int code) {
                isLoading = false;
                // Any page failure, including a scroll-triggered one, shows the full error panel
                // with its retry button, and the retry reloads from page one.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                Garnetix.showToast(text);
            }
        };
    }

    private void sortDialogs() {
        // Splits dialogs into favorites and the rest so favorites always come first, each group
        // newest first by updated time.
        ArrayList<Dialog> dialogsF = new ArrayList<>();
        ArrayList<Dialog> dialogsO = new ArrayList<>();
        for (Dialog dialog : dialogs) {
            if (dialog.isFavorite()) {
                dialogsF.add(dialog);

            } else dialogsO.add(dialog);
        }
        // The adapter is told whether a favorites group exists, since the grouping depends on it.
        dialogsAdapter.setHasFavorites(!dialogsF.isEmpty());
        sortByDateFavorites(dialogsF);
        sortByDateOther(dialogsO);
        // Rebinds the field to a new list, so callers must call refreshList afterwards for the
        // adapter to see the new order.
        dialogs = new ArrayList<>();
        dialogs.addAll(dialogsF);
        dialogs.addAll(dialogsO);
    }

    private void sortByDateOther(ArrayList<Dialog> dialogsO) {
        Collections.sort(dialogsO, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog left, Dialog right) {
                Long leftId = left.getUpdated();
                Long rightId = right.getUpdated();
                // Compares the updated times (milliseconds) as numbers and then reverses, giving
                // newest first. A null value would throw here.
                return leftId.compareTo(rightId);
            }
        });
        Collections.reverse(dialogsO);
    }

    private void sortByDateFavorites(ArrayList<Dialog> dialogsF) {
        Collections.sort(dialogsF, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog left, Dialog right) {
                Long leftId = left.getUpdated();
                Long rightId = right.getUpdated();
                // Same ordering as sortByDateOther: ascending updated time, then reversed to
                // newest first.
                return leftId.compareTo(rightId);
            }
        });
        Collections.reverse(dialogsF);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each code is tested separately rather than with else-if, so a request code that matches
        // more than one branch runs each of them.
        if (requestCode == 888) onMessageReceived(data);
        if (requestCode == 999) onDialogsCodeReceived(data);
        if (requestCode == UPDATE_LAST_MESSAGE) onUpdateDialogReceived(data);
        if (requestCode == DialogsWrapper.READ_MESSAGE_CODE) onReadMessageReceived(data);
        if (requestCode == ADD_DIALOG) onAddDialogReceived(data);
        if (requestCode == UPDATE_DIALOG) onUpdateDialog(data);
        if (requestCode == REQUEST_BADGES) requestDialogBadge();
        if (requestCode == DialogsWrapper.WRITING) {
            // Marks the dialog as showing a typing state; getSingleMessage calls stopWrite when
            // that dialog's next message arrives.
            int dialogID = data.getIntExtra("dialog_id", 0);
            dialogsAdapter.postWriting(dialogID);
        }
    }

    private void onUpdateDialog(Intent data) {
        Dialog dialog = data.getParcelableExtra("dialog");
        ArrayList<Message> messages = data.getParcelableArrayListExtra("messages");
        // The first message in the list is taken as the dialog's latest message, so the list must
        // not be empty.
        dialog.setMessage(messages.get(0));
        boolean state = false;
        for (int i = 0; i < dialogs.size(); i++) {
            // Replaces the dialog that has the same id, or appends it when none matches. Either
            // way the list is re-sorted and pushed to the adapter.
            if (dialogs.get(i).getId() == dialog.getId()) {
                dialogs.set(i, dialog);
                sortDialogs();
                refreshList();
                state = true;
                break;
            }
        }
        if (!state) {
            dialogs.add(dialog);
            sortDialogs();
            refreshList();
        }
    }

    private void onAddDialogReceived(Intent data) {
        Dialog dialog = data.getParcelableExtra("dialog");
        // Appends without checking for an existing dialog with that id, so sending one twice adds
        // it twice.
        dialogs.add(dialog);
        sortDialogs();
        refreshList();
    }

    private void onReadMessageReceived(Intent data) {
        // Reloads unread counters first, because messages read elsewhere change them.
        requestDialogBadge();
        ArrayList<Integer> ids = data.getIntegerArrayListExtra("messages_id");
        int dialogId = data.getIntExtra("dialog_id", 0);
        for (Dialog dialog : dialogs) {
            if (dialog.getId() == dialogId) {
                Message message = dialog.getMessage();
                // This return leaves the whole method as soon as the matching dialog has no
                // message.
                if (message == null) return;
                // Only the dialog's latest message, when it was sent by the user, is not yet
                // marked read and its id is among the reported ids, gets its readers count
                // updated.
                if (message.isFromMe() && !message.isMyReaded() && ids.contains(message.getId())) {
                    message.updateReadersCount();
                    dialogsAdapter.notifyDataSetChanged();
                }
            }
        }
    }



    private void onUpdateDialogReceived(Intent data) {
        Message message = data.getParcelableExtra("message");
        Dialog dialog = data.getParcelableExtra("dialog");
        updateMessage(message, dialog.getId());
        refreshList();
    }

    private void updateMessage(Message message, int dialogID) {
        // A known dialog gets the message's added time as its updated time and is re-sorted to its
        // new place. An unknown id starts a fetch in CREATE_DIALOG mode so the dialog is appended
        // once it arrives.
        for (Dialog current : dialogs)
            if (current.getId() == dialogID) {
                current.setUpdated(message.getAdded());
                current.setMessage(message);
                sortDialogs();
                return;
            }
        loadData(dialogID, CREATE_DIALOG);
    }

    private void onDialogsCodeReceived(Intent data) {
        int mode = data.getIntExtra("mode", 0);
        int dialog_id = data.getIntExtra("dialog_id", 0);
        if (mode == CREATE_DIALOG) loadData(dialog_id, mode);
        // Removes the dialog from both the model and the adapter at the same index so click
        // positions stay aligned, then refreshes the list.
        if (mode == EXIT_DIALOG)
            for (int i = 0; i < dialogs.size(); i++)
                if (dialogs.get(i).getId() == dialog_id) {
                    dialogs.remove(i);
                    dialogsAdapter.remove(i);
                    refreshList();
                    break;
                }
        if (mode == CHANGE_DIALOG) loadData(dialog_id, mode);
    }

    private void loadData(int dialogID, int mode) {
        new MultiPartQuery(Queries
                        .getDialogData(0, dialogID, 0, false, false, true),
                    chatDataCallback(mode), fragmentView).execute();
    }

    private void refreshList() {
        // Replaces the adapter's contents with the whole model list. Used after any change that
        // reorders or replaces dialogs.
        dialogsAdapter.setAll(dialogs);
        setupLayouts();
    }

    private void addQuantumToAdapter(ArrayList<Dialog> addList) {
        // Appends only the new page, matching the addAll done on dialogs, so existing rows are not
        // rebound.
        dialogsAdapter.addAll(addList);
        setupLayouts();
    }

    private void setupLayouts() {
        // The view is null before onCreateView has run, and layout toggling is then skipped.
        if (fragmentView == null) return;
        if (dialogs.isEmpty()) {
            fragmentView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.dialogs_layout).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.dialogs_layout).setVisibility(View.VISIBLE);
        }
    }

    private HttpResponseListener chatDataCallback(int mode) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The answer may arrive after the fragment has left its activity, in which case it
                // is dropped.
                if (!isAdded()) return;
                JSON dialogR = new JSON(response.getString("data"));
                Dialog dialog = new Dialog(dialogR.getJSONObject("dialog"));
                // In CREATE_DIALOG mode the dialog is appended even if one with that id is already
                // present; any other mode replaces the copy with the same id.
                if (mode == CREATE_DIALOG) dialogs.add(dialog);
                else updateDialog(dialog);
                sortDialogs();
                refreshList();
            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void updateDialog(Dialog bigDialog) {
        // Replaces the first dialog with a matching id and leaves the list unchanged when none
        // matches.
        for (int i = 0; i < dialogs.size(); i++)
            if (dialogs.get(i).getId() == bigDialog.getId()) {
                dialogs.set(i, bigDialog);
                return;
            }
    }

    @Override
    public GarnetixActivity getContext() {
        // Narrows the host to GarnetixActivity for drawer, title, badge and menu calls. It is null
        // while the fragment is detached.
        return (GarnetixActivity) getActivity();
    }

    private void onMessageReceived(Intent data) {
        int messageId = data.getIntExtra("message", 0);
        int dialogID = data.getIntExtra("dialog_id", 0);
        // A new message is fetched only while the list is visible.
        if (isVisible()) loadSingleMessage(messageId, dialogID);
    }

    private void loadSingleMessage(int messageID, int dialogID) {
        new MultiPartQuery(Queries.getSingleMessage(messageID), getContext(),
                        getSingleMessage(dialogID)).execute();
    }

    private HttpResponseListener getSingleMessage(int dialogID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Dropped if the fragment has detached. Otherwise a notification sound plays,
                // counters refresh for incoming messages, and the dialog's latest message and
                // place in the list are updated.
                if (!isAdded()) return;
                MediaPlayer.create(getContext(), R.raw.hangouts_message).start();
                JSON messageR = new JSON(response.getString("data"));
                Message message = new Message(messageR);
                if (!message.isFromMe()) requestDialogBadge();
                updateMessage(message, dialogID);
                refreshList();
                // Once the message has arrived, the typing state set from DialogsWrapper.WRITING
                // is cleared for that dialog.
                dialogsAdapter.stopWrite(dialogID);
            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.empty_button) getContext().selectMenuItem(3);
    }

}
