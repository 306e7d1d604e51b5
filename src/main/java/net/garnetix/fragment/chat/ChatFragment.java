/*
 * Shows one chat conversation, loads its messages and members from the server, sends new messages
 * with uploaded attachments, and reports changes back to the enclosing dialogs list through the
 * parent ChatWrapper. Data comes either from fragment arguments or from a full dialog request. It
 * is held in the messages list, whose indices the code treats as adapter positions, and is pushed
 * into ChatAdapter for display. Scrolling drives paging of older messages and read receipts.
 * onActivityResult receives results routed by request code, such as pushed updates, confirmation
 * dialogs and the file picker. A dialogId of 0 means the conversation does not yet exist on the
 * server, so the first send creates it.
 */
package net.garnetix.fragment.chat;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.chat.ChatAdapter;
import net.garnetix.adapter.chat.MessageGalleryAdapter;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.http.FileLoader;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.PhotoClickListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.ServerImage;
import net.garnetix.model.User;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.PermissionUtils;
import net.garnetix.util.TypingFromManager;
import net.garnetix.util.TypingToManager;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold both the loaded conversation and UI state. onPause wipes the conversation only
 * when the fragment is hidden without having opened a nested screen, so returning from the album,
 * message info or settings keeps everything in place.
 */
public class ChatFragment extends ChildFragment implements View.OnClickListener {
    /**
     * Request code given to the exit confirmation dialog through setCustomCode; onActivityResult
     * treats it as confirmation and runs the exit-dialog query.
     */
    public final static int EXIT_DIALOG = 5860;
    /**
     * Request code for the system file picker started in startPicker; onActivityResult handles it
     * only when the result code is -1.
     */
    private final static int REQUEST_CODE_CHOOSE = 1023;
    /**
     * Local copy of the conversation. readMessages, messageClick and onDeleteCodeReceived use
     * adapter positions directly as indices into this list, so every insert or removal is applied
     * to both this list and the adapter at the same index.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    /**
     * 0 means no server-side dialog exists yet. In that case loadData, loadDataBackground and
     * sendMessageToDialogs do nothing, and sendMessage(String) creates the dialog instead of
     * posting into it.
     */
    private int dialogId = 0;
    private ChatAdapter adapter;
    private EditText messageText;
    private LinearLayoutManager manager;
    /**
     * Set once the server reports no more history: the more flag is false, or a page total is
     * below 30. It stops loadListener from requesting further pages until clearState or onPause
     * resets it.
     */
    private boolean isLoadingFinished = false;
    /**
     * True while a history request is in flight, so repeated scroll events near the top do not
     * start a second request.
     */
    private boolean isLoading = false;
    private View fragmentView;
    private ArrayList<User> users;
    private int companyID;
    private String companyName;
    private View customToolbar;
    private Dialog dialog;
    /**
     * Position of the last tapped message. It is kept because the delete confirmation is handled
     * later in onDeleteCodeReceived, which gets no message reference.
     */
    private int lastClickedPosition;
    private TypingFromManager typingManager = new TypingFromManager();
    private TypingToManager typingToManager = new TypingToManager();
    /**
     * Files already uploaded through FileLoader and waiting to go out with the next sent message;
     * the horizontal attachments strip shows them.
     */
    private ArrayList<ServerImage> attachments = new ArrayList<>();
    private MessageGalleryAdapter attachmentsAdapter;
    /**
     * True when this fragment has pushed a nested screen. onPause then keeps the conversation
     * instead of clearing it, and onActivityCreated resets the flag to false when the view is
     * rebuilt.
     */
    private boolean isDeep;

    @Override
    public void onStart() {
        super.onStart();

        // When the application's fromBackground() is true, the conversation is reloaded through
        // loadDataBackground. Its success handler clears and rebuilds the list, so messages that
        // arrived meanwhile appear.
        if (((Garnetix) getContext().getApplication()).fromBackground()) {
            loadDataBackground();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is added again on every resume because onPause always removes it;
        // initToolbar itself skips the work when chat_toolbar is already present.
        initToolbar();

        // The drawer is enabled only when the activity reports isSingle, the wrapper has no parent
        // fragment and the show_back argument is false or absent. Every other combination disables
        // it.
        boolean isSingle = getArguments().getBoolean("show_back", false);

        if (getContext() instanceof GarnetixActivity) {
            GarnetixActivity activity = (GarnetixActivity) getContext();

            if (activity.isSingle() && getWrapper().getParentFragment() == null && !isSingle) {
                activity.enableDrawer();
            } else {
                activity.disableDrawer();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Adapters are created once per fragment instance, not per view. This lets
        // setupRecycleView attach the same ChatAdapter, with its contents, after the view is
        // recreated.
        adapter = new ChatAdapter(createItemClick());
        attachmentsAdapter = new MessageGalleryAdapter(createPhotoClick());
    }

    private PhotoClickListener createPhotoClick() {
        return new PhotoClickListener() {
            @Override
            public void onPhotoClick(View photoView, int position) {

            }

            @Override
            public void onDeleteClick(int position) {
                // Removing by strip position keeps attachments and the strip in step.
                // setupAttachments then rebinds the strip and hides it once the last file is gone.
                attachments.remove(position);

                setupAttachments();
            }
        };
    }

    private OnMessageClick createItemClick() {
        return new OnMessageClick() {
            @Override
            public void onMessageClick(View view, int position) {
                messageClick(view, position);
            }

            @Override
            public void onImageClick(ArrayList<ServerImage> images, int clicked) {
                imageClick(images, clicked);
            }
        };
    }

    private void messageClick(View view, int clickedPosition) {
        // The position is used directly as an index into messages. It is saved before the
        // ownership check so onDeleteCodeReceived can find the same message later.
        Message message = messages.get(clickedPosition);
        lastClickedPosition = clickedPosition;

        // Only the user's own messages get the popup menu; taps on other people's messages do
        // nothing.
        if (!message.isFromMe()) {
            return;
        }

        showPopup(view, message);
    }

    private void imageClick(ArrayList<ServerImage> images, int clickedPosition) {
        // Marks navigation as nested so onPause does not discard the loaded conversation while the
        // album is on top; the album receives the images and the tapped index.
        isDeep = true;

        Bundle bundle = new Bundle();
        bundle.putInt("clicked_pos", clickedPosition);
        bundle.putSerializable("images_server", images);

        getWrapper().setFragment(new AlbumFragment(), bundle, true);
    }

    private void showPopup(View view, Message message) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.menu_my_message, popup.getMenu());

        // Only one of the first two menu items is made visible: item 0 for a message that failed
        // to send, item 1 otherwise.
        if (message.isError()) {
            popup.getMenu().getItem(0).setVisible(true);
        } else {
            popup.getMenu().getItem(1).setVisible(true);
        }

        popup.setOnMenuItemClickListener(createPopupClick(message));
        popup.show();
    }

    private void checkStoragePermission() {
        // Without the read permission the picker is not started here. onRequestPermissionsResult
        // starts it once request 55 is granted.
        if (PermissionUtils.isNotGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(getContext(), 55, Manifest.permission.READ_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external));
            return;
        }

        startPicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request from checkStoragePermission uses code 55, so other results are
        // ignored. A denial leaves the picker closed.
        if (requestCode != 55) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startPicker();
        }
    }

    private PopupMenu.OnMenuItemClickListener createPopupClick(final Message message) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Each handled item returns true to mark the click consumed; an unknown id returns
                // false.
                if (menuItem.getItemId() == R.id.message_info) {
                    startMessageInfo(message);
                    return true;
                }

                if (menuItem.getItemId() == R.id.delete) {
                    delete(message);
                    return true;
                }

                if (menuItem.getItemId() == R.id.retry_send) {
                    // Retry resends the same Message object, so sendMessageCallback updates the
                    // row that is already showing the error.
                    sendMessage(message);
                    return true;
                }

                return false;
            }
        };
    }

    private void startPicker() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // setType takes a single MIME string, so the five families are also passed as
        // EXTRA_MIME_TYPES for pickers that read that extra.
        intent.setType("application/*,image/*,text/*,video/*,audio/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/*", "image/*", "text/*", "video/*", "audio/*"});

        startActivityForResult(intent, REQUEST_CODE_CHOOSE);
    }

    private void startMessageInfo(Message message) {
        isDeep = true;

        Bundle bundle = new Bundle();
        // is_private carries whether the dialog is a client dialog; that flag and the message are
        // all MessageInfoFragment receives.
        bundle.putBoolean("is_private", dialog.isClient());
        bundle.putParcelable("message", message);

        getWrapper().setFragment(new MessageInfoFragment(), bundle, true);
    }

    private void delete(Message message) {
        // A message that failed to send has no server copy, so it is marked removed locally
        // without a request or confirmation.
        if (message.isError()) {
            removeMessage(message);
            return;
        }

        // The confirmation dialog does not receive the message. onDeleteCodeReceived later reads
        // it from lastClickedPosition and performs the server call.
        final DeleteDialog dialog = new DeleteDialog();
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.sure_delete_message));
        dialog.show(getChildFragmentManager(), DeleteDialog.class.getSimpleName());
    }

    private HttpResponseListener createRemoveMessageListener(final Message message) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // On success the row stays in the list; removeMessage rewrites it as removed
                // instead of dropping it.
                removeMessage(message);
            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_chat, container, false);
        // The incoming typing indicator is bound to the freshly inflated view, using the dialogId
        // the fragment holds at that moment.
        typingManager.bindView(fragmentView.findViewById(R.id.typing_indicator), dialogId);

        return fragmentView;
    }

    private Drawable createBackground() {
        // The factory runs whenever the drawable is resized. It decodes the background bitmap and
        // tiles it in both directions, so the pattern repeats instead of stretching.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                Bitmap copy = BitmapFactory.decodeResource(getResources(), R.drawable.chat_background);
                return new BitmapShader(copy, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new RectShape());
        paint.setShaderFactory(sf);

        return paint;
    }

    // эмуляция установки кастомного тулбара для диалога
    private void initToolbar() {
        // A chat_toolbar that is already present was inflated earlier and not yet removed by
        // onPause. Inflating again would stack a second copy in the activity toolbar.
        if (getContext().getToolbar().findViewById(R.id.chat_toolbar) != null) {
            return;
        }

        // Without dialog data there is nothing to show; setupContent and createDialogListener
        // refresh the toolbar once the dialog is known.
        if (dialog == null) {
            return;
        }

        // inflate with a non-null root attaches the layout and returns the root. customToolbar is
        // therefore the activity toolbar itself, and later findViewById calls search inside it.
        customToolbar = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_chat, getContext().getToolbar());
        customToolbar.findViewById(R.id.chat_toolbar).setOnClickListener(this);

        setupToolbar();
    }

    private void setupToolbar() {
        setupDialogIcon();
        setupToolbarTitle();
    }

    private void setupDialogIcon() {
        TextView shortName = customToolbar.findViewById(R.id.short_name);
        ImageView chatIcon = customToolbar.findViewById(R.id.chat_icon);

        // Without an icon URL the short-name badge is shown on a colour derived from the dialog
        // id, so a dialog keeps the same colour. Client dialogs show the chat icon over an empty
        // badge instead of letters. With an icon the badge is INVISIBLE, keeping its space under
        // the loaded image.
        if (dialog.getIcon() == null) {
            shortName.setVisibility(View.VISIBLE);

            if (dialog.isClient()) {
                chatIcon.setVisibility(View.VISIBLE);
                shortName.setText("");
            } else {
                chatIcon.setVisibility(View.GONE);
                shortName.setText(dialog.getShortName());
            }

            shortName.setBackground(ColorUtils.createFixedBackground(dialog.getId()));
        } else {
            shortName.setVisibility(View.INVISIBLE);
        }

        ImageView dialogIcon = customToolbar.findViewById(R.id.dialog_icon);
        ImageLoader.getInstance().displayImage(dialog.getIcon(), dialogIcon, Garnetix.getRoundOptions());
    }

    private void setupToolbarTitle() {
        TextView titleView = customToolbar.findViewById(R.id.title_action);
        TextView subtitle = customToolbar.findViewById(R.id.count_members);

        // The dialog name is parsed as HTML, so entities and markup in the name are rendered
        // rather than shown literally.
        titleView.setText(Html.fromHtml(dialog.getDialogName()));

        // Group dialogs show a member count; other dialogs show online or offline status instead.
        if (dialog.isGroup()) {
            subtitle.setText(Garnetix.getStr(R.string.chat_count_members, String.valueOf(dialog.getUserCount())));
        } else {
            subtitle.setText(dialog.isOnline() ? Garnetix.getStr(R.string.online_status) : Garnetix.getStr(R.string.offline_status));
        }

        ImageView exit = customToolbar.findViewById(R.id.exit_dialog);
        // The exit button appears only for a client dialog that already exists on the server, that
        // is, when dialogId is not 0.
        exit.setVisibility(dialog.isClient() && dialogId != 0 ? View.VISIBLE : View.GONE);
        exit.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A rebuilt view means no nested screen is on top any more, so the flag is reset.
        isDeep = false;

        // первичная инициализация из аргументов
        if (dialogId == 0) {
            // dialogId is 0 both on first creation and after onPause wiped the state. A nonzero
            // value means the fields still hold the conversation from before a nested screen
            // opened, so the arguments are not read again.
            dialogId = getArguments().getInt("dialog_id");

            if (dialog == null) {
                dialog = getArguments().getParcelable("dialog");
            }

            companyName = getArguments().getString("title");
            companyID = getArguments().getInt("bsID");

            users = parseUsers();
            messages = parseMessages();
        }

        setupRecycleView();
        setupRetryButton();

        messageText = fragmentView.findViewById(R.id.messageText);
        ImageView sendButton = fragmentView.findViewById(R.id.sendButton);

        messageText.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        fragmentView.findViewById(R.id.attach_button).setOnClickListener(this);

        if (messages.isEmpty() && dialogId != 0) {
            // сообщений нет, но диалог есть - грузим с сервера
            loadData();
        } else {
            // сообщения уже переданы или диалог еще не создан
            setupContent();
        }
    }

    // если сообщения уже есть - оставляем их, иначе берем из аргументов
    private ArrayList<Message> parseMessages() {
        if (!messages.isEmpty()) {
            return messages;
        }

        ArrayList<Message> messages = getArguments().getParcelableArrayList("messages");

        if (messages == null) {
            messages = new ArrayList<>();
        }

        // Collections.reverse reorders the given list in place. It is the same reversal
        // chatDataCallback applies to server data, so both sources end up in the same order.
        Collections.reverse(messages);
        return messages;
    }

    private ArrayList<User> parseUsers() {
        ArrayList<User> list = getArguments().getParcelableArrayList("users");

        // Without users in the arguments the current users field is kept; for a fresh fragment
        // that field is still null.
        if (list == null) {
            return users;
        }

        return list;
    }

    private void setupRetryButton() {
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the error panel shown by chatDataCallback's onError and repeats the
                // full load.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
                loadData();
            }
        });
    }

    private void setupContent() {
        // setupContent runs from onActivityCreated and again from setupAdapter after a load.
        // initToolbar and the adapter reset both tolerate repeated calls.
        initToolbar();

        fragmentView.findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);
        fragmentView.setBackground(createBackground());

        // Outgoing typing notifications are bound to the input with the current dialogId;
        // chatDataCallback binds them again after a load.
        typingToManager.bindView(messageText, dialogId);
        setupAdapterParams();
    }

    private void setupAdapterParams() {
        // setAll replaces the adapter contents with the messages list, so the adapter follows
        // whatever order messages currently has.
        adapter.setAll(messages);
        adapter.setUsers(users);
    }

    private void loadData() {
        if (dialogId == 0) {
            return;
        }

        // Both initial loads send the same dialog-data query. This one hands the fragment view to
        // MultiPartQuery, while loadDataBackground passes the context instead.
        MultiPartQuery mpq = new MultiPartQuery(Queries.getDialogData(companyID, dialogId, 0, true, true, false), chatDataCallback(), fragmentView);
        mpq.execute();
    }

    private void loadDataBackground() {
        if (dialogId == 0) {
            return;
        }

        MultiPartQuery mpq = new MultiPartQuery(Queries.getDialogData(companyID, dialogId, 0, true, true, false), getContext(), chatDataCallback());
        mpq.execute();
    }

    private void loadHistory() {
        // The id of the first message in the list anchors the request for earlier history.
        // loadListener calls this only when messages is not empty, so get(0) exists.
        MultiPartQuery mpq = new MultiPartQuery(Queries.getPastMessages(dialogId, messages.get(0).getId()), getContext(), createPastMessagesListener());
        mpq.execute();
    }

    private HttpResponseListener createPastMessagesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The page total is read from data, while the messages come from the top-level
                // list array.
                JSONObject data = response.getJSONObject("data");
                JSONArray list = new JSONArray(response.getJSONArray("list"));

                int count = data.getInt("total");

                isLoading = false;
                ArrayList<Message> messagesList = new ArrayList<>();

                for (int i = 0; i < list.size(); i++) {
                    Message message = new Message(list.getJSONObject(i));
                    messagesList.add(message);
                }

                // The adapter receives the page in server order, while messages gets a reversed
                // copy inserted at index 0. For a page C, B, A, the list becomes A, B, C followed
                // by its earlier contents.
                adapter.addTop(messagesList);

                Collections.reverse(messagesList);
                messages.addAll(0, messagesList);

                // A page with fewer than 30 messages is treated as the last one, so no further
                // history requests follow.
                if (count < 30) {
                    isLoadingFinished = true;
                }
            }

            @Override
            public void onError(String error, int code) {
                // Clearing isLoading on error lets the next scroll near the top try again.
                isLoading = false;
                Garnetix.showToast(error);
            }
        };
    }

    private HttpResponseListener chatDataCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Clearing first makes a repeated load, such as a retry or a background reload,
                // replace the conversation instead of appending duplicates. It also resets both
                // paging flags.
                clearState();

                JSON responseData = new JSON(response.getString("data"));
                JSON messagesData = responseData.getJSONObject("messages");
                JSON dialogData = responseData.getJSONObject("dialog");

                // When the response names a company, its id and name override the argument values
                // and are later passed to DialogSettingsFragment.
                JSON companyData = dialogData.getJSONObject("company");
                if (companyData != null) {
                    companyID = companyData.getInt("id");
                    companyName = companyData.getString("name");
                }

                // more false means this first page already holds the whole history, so paging
                // never starts.
                if (!messagesData.getBoolean("more")) {
                    isLoadingFinished = true;
                }

                JSONArray list = messagesData.getArray("list");

                for (int i = 0; i < list.size(); i++) {
                    Message message = new Message(list.getJSONObject(i));
                    messages.add(message);
                }

                dialog = new Dialog(responseData.getJSONObject("dialog"));

                // Messages are appended in response order and the whole list is then reversed,
                // giving the same order parseMessages produces for argument data.
                Collections.reverse(messages);
                setupAdapter(responseData);
                typingToManager.bindView(messageText, dialogId);

                // Read receipts are then sent for the messages visible after the list is laid out.
                readWithDelay();
            }

            @Override
            public void onError(String error, int code) {
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                Garnetix.showToast(error);
            }
        };
    }

    /**
     * setupContent runs only while the fragment is visible, but setupAdapterParams is called
     * regardless. The adapter therefore holds the new messages and users even when the view is
     * hidden.
     */
    private void setupAdapter(JSON responseData) {
        users = readUsers(responseData);

        if (isVisible()) {
            setupContent();
        }

        setupAdapterParams();
    }

    private void clearState() {
        messages.clear();
        adapter.clear();

        isLoading = false;
        isLoadingFinished = false;
    }

    private ArrayList<User> readUsers(JSON responseData) {
        ArrayList<User> list = new ArrayList<>();
        // Users come from an object keyed by strings under users.list. Only the values are parsed,
        // in the order keys() returns them.
        JSON usersData = responseData.getJSONObject("users").getJSONObject("list");

        for (String key : usersData.keys()) {
            JSON user = usersData.getJSONObject(key);
            list.add(new User(user));
        }

        return list;
    }

    private void setupRecycleView() {
        RecyclerView view = fragmentView.findViewById(R.id.messageList);
        // With no item animator, inserts and changes are redrawn without animation.
        view.setItemAnimator(null);

        view.addOnScrollListener(messageScrollListener());
        view.addOnScrollListener(loadListener());

        manager = new LinearLayoutManager(getContext());
        // stackFromEnd fills the list from the bottom, so a short conversation sits next to the
        // input.
        manager.setStackFromEnd(true);

        view.setLayoutManager(manager);
        view.setAdapter(adapter);

        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        view.addItemDecoration(headersDecor);

        // Sticky headers are recomputed only on full-change notifications such as
        // notifyDataSetChanged; item-range notifications do not invalidate them.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    private RecyclerView.OnScrollListener loadListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                if (messages.isEmpty()) {
                    return;
                }

                int position = manager.findFirstVisibleItemPosition();

                // Paging starts when fewer than six rows lie above the first visible one. For
                // example, a first visible position of 5 triggers a load and 6 does not, and the
                // flags block it while loading or once history is exhausted.
                if (position < 6) {
                    if (isLoading || isLoadingFinished) {
                        return;
                    }

                    isLoading = true;
                    loadHistory();
                }
            }
        };
    }

    private RecyclerView.OnScrollListener messageScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                // Every scroll state change also hides the soft keyboard; readMessages only acts
                // when the state is idle.
                readMessages(state);
                Garnetix.hideKeyboard(getContext());
            }
        };
    }

    private void readMessages(int state) {
        int firstVisibleNumber = manager.findFirstVisibleItemPosition();
        int lastVisibleNumber = manager.findLastVisibleItemPosition();

        // -1 is LinearLayoutManager's NO_POSITION, returned when nothing is laid out yet.
        if (firstVisibleNumber == -1 || lastVisibleNumber == -1) {
            return;
        }

        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            ArrayList<Message> readedMessages = new ArrayList<>();

            if (messages.isEmpty()) {
                return;
            }

            for (int i = firstVisibleNumber; i <= lastVisibleNumber; i++) {
                // Visible positions past the end of messages are skipped rather than read.
                if (i >= messages.size()) {
                    continue;
                }

                Message message = messages.get(i);

                // Only incoming, non-system messages not yet seen are collected. makeSeen is
                // applied immediately, so a later idle scroll does not report them again while the
                // request is pending.
                if (!message.isSeen() && !message.isFromMe() && !message.isSystem()) {
                    message.makeSeen();
                    readedMessages.add(message);
                }
            }

            if (!readedMessages.isEmpty()) {
                sendReadMessage(readedMessages);
            }
        }
    }

    // вызов прочитки сообщений с небольшой задержкой
    private void readWithDelay() {
        // Posting with a 50 ms delay runs readMessages after the current layout pass, so the
        // visible range includes rows just added to the adapter.
        fragmentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                readMessages(RecyclerView.SCROLL_STATE_IDLE);
            }
        }, 50);
    }

    private void sendReadMessage(final ArrayList<Message> messagesForReading) {
        MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.readMessages(), getContext(),
                new HttpResponseListener() {
                    @Override
                    public void onAnswerReceived(JSONObject response) throws JSONException {
                        // A successful request marks the messages seen again and tells the dialogs
                        // list through code 112. A failed request is ignored, and because
                        // readMessages already marked the messages seen, they are not retried.
                        for (Message message : messagesForReading) {
                            message.makeSeen();
                        }

                        getWrapper().sendResultToDialogs(112, null);
                    }

                    @Override
                    public void onError(String error, int code) {

                    }
                }, createMessageReadParams(messagesForReading));

        multiPartQuery.execute();
    }

    /**
     * Builds the read-receipt body from the token, the dialog id and one msg[] field per message.
     * For example, ids 4 and 9 give msg[]=4 and msg[]=9.
     */
    public HttpEntity createMessageReadParams(ArrayList<Message> mess) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("token", Preferences.getInstance().getToken());
        builder.addTextBody("dialog", String.valueOf(dialog.getId()));

        for (int i = 0; i < mess.size(); i++) {
            builder.addTextBody("msg[]", String.valueOf(mess.get(i).getId()));
        }

        return builder.build();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Results are dropped until the view, the adapter and the dialog all exist, so events that
        // arrive before the first load have no effect. Each request code below is checked
        // independently.
        if (adapter == null || fragmentView == null || dialog == null) {
            return;
        }

        if (reqCode == 888) {
            int messageId = data.getIntExtra("message", 0);
            int currentDialog = data.getIntExtra("dialog_id", 0);

            // A pushed message is fetched only if it has a nonzero id, is not already in the
            // adapter and belongs to this dialog.
            if (messageId != 0 && !adapter.containsMessage(messageId) && currentDialog == dialogId) {
                loadSingleMessage(messageId);
            }
        }

        if (reqCode == DialogsWrapper.READ_MESSAGE_CODE) {
            onReadMessageReceived(data);
        }

        if (reqCode == DialogsWrapper.MESSAGE_REMOVE_CODE) {
            onRemoveMessageReceived(data);
        }

        if (reqCode == 999) {
            onUpdateDialogReceived(data);
        }

        if (reqCode == 777) {
            onDeleteCodeReceived();
        }

        if (reqCode == 2313112) {
            onUpdateDialog(data);
        }

        if (reqCode == EXIT_DIALOG) {
            // Confirmation of the exit dialog sends the exit query with a progress title;
            // createExitListener closes the screen on success.
            MultiPartQuery mpq = new MultiPartQuery(Queries.exitDialog(companyID, dialogId), getContext(), createExitListener(), null, Garnetix.getStr(R.string.exit_from_dialog));
            mpq.execute();
        }

        if (reqCode == DialogsWrapper.WRITING) {
            int did = data.getIntExtra("dialog_id", 0);
            int uid = data.getIntExtra("user", 0);

            // Typing events for other dialogs are ignored. The typing user is looked up among the
            // loaded members.
            if (dialogId == did) {
                User user = findUserById(uid);
                typingManager.addTypingUser(user);
            }
        }

        // -1 is Activity.RESULT_OK; a cancelled picker leaves the attachments unchanged.
        if (reqCode == REQUEST_CODE_CHOOSE && resCode == -1) {
            onOnPickCodeReceived(data);
        }
    }

    private void onOnPickCodeReceived(Intent data) {
        // The content Uri is turned into a file path for FileLoader. FileLoader uploads to the
        // current user's server while ProgressDialogLoader shows progress.
        Uri uri = data.getData();
        String path = GarnetixUtils.getPath(getContext(), uri);

        FileLoader fl = new FileLoader(path, serverImageListener());
        fl.setLoadingWrapper(new ProgressDialogLoader());
        fl.upload(Preferences.getInstance().getUser().getServer());
    }

    private FileLoader.FilesLoadingListener serverImageListener() {
        // Uploaded files are appended to the pending attachments and the strip is rebuilt; they go
        // out with the next sent message.
        return list -> {
            attachments.addAll(list);
            setupAttachments();
        };
    }

    private void setupAttachments() {
        // The layout manager and adapter are set on every call, so the same method serves first
        // display and later updates. The strip stays hidden while no attachments are pending.
        RecyclerView view = fragmentView.findViewById(R.id.attachments);
        view.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        view.setAdapter(attachmentsAdapter);
        view.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);

        attachmentsAdapter.setImages(attachments);
    }

    private User findUserById(int idUser) {
        // Linear search over the loaded members; it returns null when the id is not among them.
        for (User user : users) {
            if (user.getId() == idUser) {
                return user;
            }
        }

        return null;
    }

    private HttpResponseListener createExitListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                Intent intent = new Intent();
                // The dialogs list is told through code 999, with mode 56, which dialog was left.
                // This chat is then popped from the activity back stack, or from the parent's
                // child back stack when the wrapper is nested.
                intent.putExtra("mode", 56);
                intent.putExtra("dialog_id", dialogId);

                getWrapper().sendResultToDialogs(999, intent);

                if (getWrapper().getParentFragment() == null) {
                    getContext().getSupportFragmentManager().popBackStack();
                } else {
                    getWrapper().getParentFragment().getChildFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    private void onUpdateDialog(Intent data) {
        // The result carries new members, the updated dialog and messages. Members are appended to
        // the current list, and only the first message is inserted.
        ArrayList<Message> list = data.getParcelableArrayListExtra("messages");
        ArrayList<User> users = data.getParcelableArrayListExtra("users");

        this.users.addAll(users);
        dialog = data.getParcelableExtra("dialog");

        insertMessage(list.get(0));
    }

    private void onDeleteCodeReceived() {
        // The message is read again from lastClickedPosition, set when its popup was opened;
        // removeMessage runs only once the server confirms.
        Message message = messages.get(lastClickedPosition);

        MultiPartQuery mpq = new MultiPartQuery(Queries.removeMessage(message.getId()), getContext(), createRemoveMessageListener(message));
        mpq.execute();
    }

    private void onUpdateDialogReceived(Intent data) {
        int did = data.getIntExtra("dialog_id", 0);
        int mid = data.getIntExtra("message", 0);

        // For the current dialog, the new message is fetched and the dialog data is refreshed by a
        // separate request that does not touch messages.
        if (did == dialogId) {
            loadSingleMessage(mid);
            updateDialogBackground();
        }
    }

    private void updateDialogBackground() {
        // The query matches loadData's except that one flag is false. Its listener replaces only
        // the dialog and users.
        MultiPartQuery mpq = new MultiPartQuery(Queries.getDialogData(companyID, dialogId, 0, true, false, false), getContext(), updateDialogListener());
        mpq.execute();
    }

    private HttpResponseListener updateDialogListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                JSON dialogData = new JSON(response.getString("data"));

                dialog = new Dialog(dialogData.getJSONObject("dialog"));
                users = readUsers(dialogData);
                adapter.setUsers(users);

                // The toolbar is refreshed only while the fragment is visible; otherwise
                // initToolbar builds it from the new dialog on the next resume.
                if (isVisible()) {
                    setupToolbar();
                }
            }

            @Override
            public void onError(String error, int code) {
            }
        };
    }

    private void onRemoveMessageReceived(Intent data) {
        int mid = data.getIntExtra("message", 0);
        int did = data.getIntExtra("dialog_id", 0);

        if (did != dialogId) {
            return;
        }

        if (messages.isEmpty()) {
            return;
        }

        // The loop stops at the first message with a matching id. Unknown ids, an empty list or
        // another dialog change nothing.
        for (Message message : messages) {
            if (message.getId() == mid) {
                removeMessage(message);
                return;
            }
        }
    }

    private void removeMessage(Message message) {
        // Removed messages stay in the list: text, status and files are overwritten in place and
        // the row is redrawn at its index.
        int index = messages.indexOf(message);

        message.setText("Сообщение удалено");
        message.setStatusRemoved();
        message.setFiles(new ArrayList<ServerImage>());

        // Only the last message is forwarded to the dialogs list through sendMessageToDialogs;
        // earlier rows are just redrawn.
        if (index == messages.size() - 1) {
            sendMessageToDialogs(message);
        }

        adapter.notifyItemChanged(index);
    }

    private void onReadMessageReceived(Intent data) {
        ArrayList<Integer> readedMessages = data.getIntegerArrayListExtra("messages_id");
        int did = data.getIntExtra("dialog_id", 0);

        // Each message whose id appears in the result gets its readers count updated. The adapter
        // is refreshed even when the event belongs to another dialog.
        if (did == dialogId) {
            for (Message message : messages) {
                if (readedMessages.contains(message.getId())) {
                    message.updateReadersCount();
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void loadSingleMessage(int messageId) {
        MultiPartQuery mpq = new MultiPartQuery(Queries.getSingleMessage(messageId), getContext(), singleMessagesListener());
        mpq.execute();
    }

    private HttpResponseListener singleMessagesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Responses that arrive after the fragment is detached are dropped before the
                // sound or the insert use the context.
                if (!isAdded()) {
                    return;
                }

                MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.hangouts_message);
                mp.start();

                JSON responseData = new JSON(response.getString("data"));

                Message message = new Message(responseData);
                insertMessage(message);
            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    /**
     * Finds an insertion point by added time, scanning from index 1 for the first message added
     * later and inserting before it, or appending otherwise. With added times 10, 20, 30, a new 25
     * stops at i=1, since 30 > 25, and goes to index 2, giving 10, 20, 25, 30. A new 40 reaches
     * the last index and is appended, as is any message into an empty or one-element list.
     */
    private void insertMessage(Message message) {
        if (messages.isEmpty()) {
            messages.add(message);
            adapter.add(message);
        } else {
            for (int i = 0; i < messages.size(); i++) {
                if (i + 1 == messages.size()) {
                    messages.add(message);
                    adapter.add(message);
                    break;
                }

                Message msg = messages.get(i + 1);

                if (msg.getAdded() > message.getAdded()) {
                    messages.add(i + 1, message);
                    adapter.add(i + 1, message);
                    break;
                }
            }
        }

        // After any insert the list scrolls to its last row, the dialogs list is notified and
        // visible messages are marked read.
        manager.scrollToPosition(adapter.getItemCount() - 1);
        sendMessageToDialogs(message);
        readWithDelay();
    }

    private void sendMessageToDialogs(Message message) {
        // With no dialog on the server yet, there is no dialogs-list entry to update.
        if (dialogId == 0) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("message", message);
        intent.putExtra("dialog", dialog);

        getWrapper().sendResultToDialogs(333, intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendButton) {
            sendMessageClick();
        }

        if (view.getId() == R.id.chat_toolbar) {
            chatDataClick();
        }

        if (view.getId() == R.id.exit_dialog) {
            exitDialogClick();
        }

        if (view.getId() == R.id.attach_button) {
            checkStoragePermission();
        }
    }

    private void exitDialogClick() {
        final DeleteDialog dialog = new DeleteDialog();
        dialog.setCustomCode(EXIT_DIALOG);
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.sure_exit_dialog));
        dialog.show(getChildFragmentManager(), DeleteDialog.class.getSimpleName());
    }

    private void sendMessageClick() {
        // A message is sent if it has text or at least one pending attachment; an empty input with
        // no files does nothing.
        if (messageText.getText().length() > 0 || !attachments.isEmpty()) {
            sendMessage(messageText.getText().toString());
            typingToManager.send();
            messageText.getText().clear();
        }
    }

    private void chatDataClick() {
        // The settings screen opens only for a dialog that exists on the server.
        if (dialog.getId() == 0) {
            return;
        }

        isDeep = true;

        Bundle bundle = new Bundle();
        bundle.putParcelable("dialog", dialog);
        bundle.putParcelableArrayList("users", users);
        bundle.putString("title", companyName);
        bundle.putInt("bsID", companyID);

        getWrapper().setFragment(new DialogSettingsFragment(), bundle, true);
    }

    private void sendMessage(String message) {
        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.facebook_pop);
        mp.start();

        // A local message with a random id is shown at once. The attachment list is copied because
        // attachments is cleared at the end of this method.
        Message msg = new Message(ColorUtils.createRandomID(), message);
        msg.setFiles(new ArrayList<>(attachments));

        insertMessage(msg);

        // With no dialog yet, the first message creates one; otherwise the message is posted into
        // the existing dialog.
        if (dialogId == 0) {
            createDialog(msg);
        } else {
            sendMessage(msg);
        }

        attachments.clear();
        setupAttachments();
    }

    private void createDialog(final Message message) {
        MultiPartQuery mpq = new MultiPartQuery(Queries.createDialog(), getContext(), createDialogListener(message), createDialogParams(message.getText(), companyID));
        mpq.execute();
    }

    private HttpResponseListener createDialogListener(final Message message) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // On success the optimistic local message is discarded: clearState empties the
                // list, and only the server's copy of the message is added.
                message.setError(false);
                clearState();

                JSON responseData = new JSON(response.getString("data"));

                messages.add(new Message(responseData.getJSONObject("msg")));

                dialog = new Dialog(responseData.getJSONObject("dialog"));

                setupDialogIcon();
                setupToolbarTitle();

                sendDialogsToFragment(dialog);

                // dialogId is updated after the dialogs list has received the new dialog. It is
                // also written back into the arguments, so a later re-read in onActivityCreated
                // opens this dialog rather than a blank one.
                dialogId = dialog.getId();
                getArguments().putInt("dialog_id", dialogId);

                setupAdapter(responseData);
            }

            @Override
            public void onError(String error, int code) {
                // On failure the optimistic message stays in the list flagged as error, so
                // showPopup shows item 0 instead of item 1 for it.
                message.setError(true);

                Bundle bundle = new Bundle();
                bundle.putString("error_message", error);

                ErrorDialog dialog = new ErrorDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), ErrorDialog.class.getSimpleName());

                adapter.notifyDataSetChanged();
            }
        };
    }

    private void sendDialogsToFragment(Dialog dialog) {
        Intent intent = new Intent();
        intent.putExtra("dialog", dialog);

        getWrapper().sendResultToDialogs(31123, intent);
    }

    private HttpEntity createDialogParams(String message, int companyID) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The text is sent as a binary part using the platform default charset, and the other
        // values as text fields; project, access and concept are fixed strings.
        builder.addTextBody("project", "beauty");
        builder.addTextBody("token", Preferences.getInstance().getToken());
        builder.addTextBody("lang", Locale.getDefault().getLanguage());
        builder.addBinaryBody("text", message.getBytes());
        builder.addTextBody("access", "user");
        builder.addTextBody("company", String.valueOf(companyID));
        builder.addTextBody("concept", "support");

        // если диалог не клиентский - передаем его участников
        if (!dialog.isClient()) {
            // Each member becomes its own field keyed by id; for example, user 17 gives
            // users[17]=user.
            for (User user : users) {
                builder.addTextBody("users[" + user.getId() + "]", "user");
            }
        }

        return builder.build();
    }

    private void sendMessage(Message message) {
        MultiPartQuery mpq = new MultiPartQuery(Queries.sendMessage(), getContext(), sendMessageCallback(message), createSendMessageParams(message));
        mpq.execute();
    }

    public HttpEntity createSendMessageParams(Message message) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("token", Preferences.getInstance().getToken());
        builder.addTextBody("dialog", String.valueOf(dialog.getId()));

        // Empty text is omitted, so an attachment-only message sends just its files[] ids.
        if (!message.getText().isEmpty()) {
            builder.addBinaryBody("text", message.getText().getBytes());
        }

        for (ServerImage file : message.getFiles()) {
            builder.addTextBody("files[]", String.valueOf(file.getId()));
        }

        return builder.build();
    }

    private HttpResponseListener sendMessageCallback(final Message myMessage) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The server copy supplies the real id and added time. These replace the random id
                // and local time on the message already shown, so the row itself is not replaced.
                JSON data = new JSON(response.getJSONObject("data"));
                Message message = new Message(data);

                myMessage.setId(message.getId());
                myMessage.setError(false);
                myMessage.setAdded(message.getAdded());

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error, int code) {
                myMessage.setError(true);

                Bundle bundle = new Bundle();
                bundle.putString("error_message", error);

                ErrorDialog dialog = new ErrorDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), ErrorDialog.class.getSimpleName());

                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        // A hidden fragment that did not open a nested screen loses its conversation. Because
        // dialogId becomes 0, the next onActivityCreated starts again from the arguments.
        if (!isDeep && !isVisible()) {
            messages.clear();

            if (adapter != null) {
                adapter.clear();
            }

            dialogId = 0;
            users = null;
            dialog = null;

            isLoading = false;
            isLoadingFinished = false;
        }

        // The custom toolbar is removed on every pause, including nested navigation, and onResume
        // adds it back.
        removeCustomToolbar();
        Garnetix.hideKeyboard(getContext());
    }

    @Override
    public ChatWrapper getWrapper() {
        // The parent fragment is cast to ChatWrapper, so any other parent type makes this cast
        // fail.
        return (ChatWrapper) getParentFragment();
    }

    private void removeCustomToolbar() {
        if (getContext().getToolbar().findViewById(R.id.chat_toolbar) != null) {
            getContext().getToolbar().removeView(getContext().getToolbar().findViewById(R.id.chat_toolbar));
        }
    }

    /**
     * Connects ChatAdapter rows to the fragment: message taps may open the popup, and image taps
     * open the album at the tapped index.
     */
    public interface OnMessageClick {
        void onMessageClick(View view, int position);

        void onImageClick(ArrayList<ServerImage> images, int index);
    }

    /**
     * Shows upload progress as done of total. onCreate must run before onProgress and onDestroy,
     * because only onCreate creates the dialog.
     */
    class ProgressDialogLoader implements FileLoader.LoadingCallback {
        private ProgressDialog dialog;

        @Override
        public void onCreate(int progressMax) {
            dialog = new ProgressDialog(getContext());
            // Starts at 0 of progressMax and is rewritten by each onProgress call.
            dialog.setMessage(Garnetix.getStr(R.string.loading_count, "0", String.valueOf(progressMax)));
            dialog.show();
        }

        @Override
        public void onProgress(int progress, int progressMax) {
            dialog.setMessage(Garnetix.getStr(R.string.loading_count, String.valueOf(progress), String.valueOf(progressMax)));
        }

        @Override
        public void onDestroy() {
            dialog.dismiss();
        }
    }
}
