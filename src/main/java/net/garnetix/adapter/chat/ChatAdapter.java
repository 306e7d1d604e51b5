/*
 * Turns a list of chat messages into RecyclerView rows of three kinds: system, own and contact
 * messages. The view type is the layout resource id itself, so onCreateViewHolder can inflate
 * straight from it and pick the matching holder. Binding first runs a setup for the row's kind.
 * Own and contact rows are both MessageHolders, so a shared setup then fills their text, time and
 * an attachment grid backed by a nested FilesAdapter per holder. Contact rows look up the sender
 * in a map that setUsers fills, so a non-null list must have been passed before any contact row is
 * bound. Sticky headers group messages by header id and label each group as now, yesterday or a
 * date.
 */
package net.garnetix.adapter.chat;

import android.annotation.SuppressLint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.fragment.chat.ChatFragment;
import net.garnetix.model.Message;
import net.garnetix.model.ServerImage;
import net.garnetix.model.User;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;

public class ChatAdapter extends RecyclerArrayAdapter<Message, RecyclerView.ViewHolder> {

    /**
     * Handed to every message holder and to each nested FilesAdapter, so one object receives both
     * row clicks and attachment image clicks.
     */
    private final ChatFragment.OnMessageClick listener;
    /**
     * Half the screen width in pixels, used to cap the width of message text; for a screen 1080 px
     * wide this is 540.
     */
    private int maxPixels;
    /**
     * Sender lookup keyed by user id; it stays null until setUsers receives a non-null list.
     */
    private HashMap<Integer, User> users;

    public ChatAdapter(ChatFragment.OnMessageClick listener) {
        double maxImageWidth = Garnetix.getWidth() * 0.5;
        this.maxPixels = (int) maxImageWidth;
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because getItemViewType returns a layout id, viewType can be inflated directly without a
        // mapping table.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // The three ids checked here are exactly the ones getItemViewType can return.
        if (viewType == R.layout.list_item_system_message) return new SystemMessageHolder(inflate);
        if (viewType == R.layout.list_item_my_message) return new MyMessageHolder(inflate);
        if (viewType == R.layout.list_item_contact_message)
            return new ContactMessageHolder(inflate);
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The order matters: the kind-specific setup runs first, and the shared setup below then
        // sets message text and time again for own and contact rows.
        if (holder instanceof MyMessageHolder) setupMyMessageHolder((MyMessageHolder) holder, position);
        else if (holder instanceof ContactMessageHolder)
            setupContactMessage((ContactMessageHolder) holder, position);
        else if (holder instanceof SystemMessageHolder)
            setupSystemMessageHolder((SystemMessageHolder) holder, position);

        // SystemMessageHolder does not extend MessageHolder, so system rows get only their own
        // text and no time or attachments.
        if (holder instanceof MessageHolder)
            setupMessageHolder((MessageHolder) holder, position);
    }

    private void setupMessageHolder(MessageHolder holder, int position) {
        final Message item = getItem(position);

        holder.messageText.setText(item.getText());
        holder.timeText.setText(createTime(position));
        // Attachment-only messages have empty text, and hiding the view keeps an empty bubble from
        // showing.
        holder.messageText.setVisibility(item.getText().isEmpty() ? View.GONE : View.VISIBLE);

        if (item.hasAttachments()) {
            holder.files.setVisibility(View.VISIBLE);
            final ArrayList<ServerImage> images = item.getImages();
            // Grid column count depends on the number of attachments
            int colons = 1;
            // Column count by image count: 1 image gives 1 column, 2–4 give 2, 5–9 give 3, and 0
            // or 10 or more keep the starting value of 1.
            if (images.size() >= 2 && images.size() <= 4) {
                colons = 2;
            }
            if (images.size() >= 5 && images.size() < 10) {
                colons = 3;
            }

            // When the message contains files, the image-count table is bypassed and the column
            // count is the attachment count capped at 3. For example, 2 attachments give 2 columns
            // and 7 give 3.
            setupFileView(holder, item, item.containsFiles() ? images.size() < 3 ? images.size() : 3 : colons);
        } else {
            holder.files.setVisibility(View.GONE);
        }
    }

    private void setupFileView(MessageHolder holder, Message item, int colons) {
        // A new GridLayoutManager is built on every bind because the span count changes from
        // message to message, and a holder may be recycled for a message with a different count.
        holder.layoutManager = new GridLayoutManager(holder.itemView.getContext(), colons);
        holder.files.setLayoutManager(holder.layoutManager);
        // The nested adapter divides the width by this value. With files it always receives 3,
        // even when the grid has fewer spans, so 2 files use a 2-span grid but cells sized as for
        // 3 columns.
        holder.filesAdapter.setColons(item.containsFiles() ? 3 : colons);
        holder.filesAdapter.setFiles(item.getImages());
    }

    private void setupMyMessageHolder(MyMessageHolder holder, int position) {
        final Message item = getItem(position);

        holder.myMessage.setText(item.getText());

        holder.timeText.setText(createTime(position));

        // The check mark shows while isMyReaded is false and hides once it becomes true; the
        // readers label is always hidden here.
        holder.checkedMessage.setVisibility(item.isMyReaded() ? View.GONE : View.VISIBLE);
        holder.errorView.setVisibility(item.isError() ? View.VISIBLE : View.GONE);
        holder.readers.setVisibility(View.GONE);

    }

    private void setupContactMessage(ContactMessageHolder holder, int position) {
        final Message item = getItem(position);

        // This throws if setUsers has not yet been called with a non-null list, because users is
        // still null.
        final User user = users.get(item.getUserId());
        // With no known user or name, the name is set and the avatar, initials and online
        // indicator are cleared; the shared setup still sets text and time afterwards.
        if (user == null || user.getName() == null) {
            holder.nameContact.setText(R.string.unknown);
            holder.onlineStatus.setVisibility(View.GONE);
            holder.shortName.setVisibility(View.INVISIBLE);
            ImageLoader.getInstance().displayImage(null, holder.userIcon, Garnetix.getRoundOptions());
        } else {
            holder.onlineStatus.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
            // Looks the same user up again by id; the result equals the user already checked for
            // null above.
            holder.nameContact.setText(users.get(item.getUserId()).getName());

            holder.messageText.setText(Html.fromHtml(item.getText()));
            holder.timeText.setText(createTime(position));

            // setupAvatar also sets the online indicator, repeating what was set a few lines up.
            setupAvatar(users.get(item.getUserId()), holder.shortName, holder.userIcon, holder.onlineStatus);
        }

    }


    /**
     * Shows either coloured initials or the loaded icon: without an icon, the initials view is
     * shown with a background chosen by user id. With an icon, initials are hidden but keep their
     * space. The image loader is called in both cases, with a null URI when there is no icon.
     */
    private void setupAvatar(User user, TextView tShortName, ImageView userIcon, View onlineStatus) {
        if (user.getIcon() == null) {
            tShortName.setVisibility(View.VISIBLE);
            tShortName.setText(user.getShortName());
            // The background depends only on the id, so a given user gets the same colour on every
            // row and every bind.
            tShortName.setBackground(ColorUtils.createFixedBackground(user.getId()));
        } else {
            tShortName.setVisibility(View.INVISIBLE);
        }

        onlineStatus.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);

        ImageLoader.getInstance().displayImage(user.getIcon(), userIcon, Garnetix.getRoundOptions());
    }

    /**
     * Linear scan over all loaded messages comparing ids, so the cost grows with list length.
     */
    public boolean containsMessage(int id) {
        for (Message message : items) {
            if (message.getId() == id) return true;
        }

        return false;
    }

    private void setupSystemMessageHolder(SystemMessageHolder holder, int position) {
        holder.systemMessage.setText(getItem(position).getText());
    }

    @Override
    public int getItemViewType(int position) {
        // Removed messages are shown with the system layout rather than as own or contact bubbles.
        if (getItem(position).isSystem() || getItem(position).isRemoved()) {
            return R.layout.list_item_system_message;
        }
        if (getItem(position).isFromMe()) return R.layout.list_item_my_message;
        else return R.layout.list_item_contact_message;
    }


    private String createTime(int position) {
        return DateUtil.createTime(getItem(position).getAdded());
    }


    @SuppressLint("UseSparseArrays")
    public void setUsers(ArrayList<User> users) {
        if (users == null) return;

        this.users = new HashMap<>();
        for (User user : users) {
            this.users.put(user.getId(), user);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // A missing item falls back to header id 0.
        if (getItem(position) == null) {
            return 0;
        }
        // The header id is also fed to getDayNumber and to the date formatter in
        // onBindHeaderViewHolder, so it is used as a timestamp. Messages with equal ids share one
        // header.
        return getItem(position).getHeaderID();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder headerHolder, int position) {
        HeaderHolder holder = (HeaderHolder) headerHolder;

        Message message = getItem(position);

        // Days are compared as day numbers: if today is day 100, a header on day 100 reads now,
        // one on day 99 reads yesterday, and anything else shows a date.
        int d1 = DateUtil.getDayNumber(message.getHeaderID());
        int d2 = DateUtil.getDayNumber(System.currentTimeMillis());
        if (d1 == d2) {
            holder.date.setText(Garnetix.getStr(R.string.now));
        } else if (d1 == (d2 - 1)) {
            holder.date.setText(Garnetix.getStr(R.string.yesterday));
        } else {
            holder.date.setText(DateUtil.createUiDateWithoutTime(message.getHeaderID()));
        }
    }


    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView date;

        HeaderHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.header_date);
        }
    }

    /**
     * These messageText and timeText fields look up the same view ids as the ones in
     * MessageHolder, so both point at the same views.
     */
    private class ContactMessageHolder extends MessageHolder {

        private TextView messageText;

        private TextView timeText;

        private TextView nameContact;
        private ImageView userIcon;
        private TextView shortName;
        private View onlineStatus;

        ContactMessageHolder(View itemView) {
            super(itemView);

            this.messageText = (TextView) itemView.findViewById(R.id.myMessage);
            this.timeText = (TextView) itemView.findViewById(R.id.timeText);
            this.nameContact = (TextView) itemView.findViewById(R.id.nameContact);
            this.userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
            this.shortName = (TextView) itemView.findViewById(R.id.user_short_name);
            this.onlineStatus = itemView.findViewById(R.id.online_status);
        }

    }

    private class MyMessageHolder extends MessageHolder {

        private ImageView errorView;
        private TextView readers;
        private TextView myMessage;
        private TextView timeText;
        private ImageView checkedMessage;

        MyMessageHolder(View itemView) {
            super(itemView);
            this.errorView = (ImageView) itemView.findViewById(R.id.error_view);
            this.readers = (TextView) itemView.findViewById(R.id.readers);
            this.myMessage = (TextView) itemView.findViewById(R.id.myMessage);
            this.timeText = (TextView) itemView.findViewById(R.id.timeText);
            this.checkedMessage = (ImageView) itemView.findViewById(R.id.checked_msg);
        }

    }

    /**
     * Base for own and contact rows. Each instance owns its own FilesAdapter, attached to the
     * nested files list once at construction and refilled on every bind.
     */
    private abstract class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView messageText;
        private RecyclerView files;
        private TextView timeText;
        private FilesAdapter filesAdapter = new FilesAdapter(listener);
        private RecyclerView.LayoutManager layoutManager;

        MessageHolder(View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.myMessage);
            // Text width is capped at half the screen width, the same maxPixels the nested
            // FilesAdapter uses for image cells.
            messageText.setMaxWidth(maxPixels);

            timeText = (TextView) itemView.findViewById(R.id.timeText);

            this.files = (RecyclerView) itemView.findViewById(R.id.files);
            files.setAdapter(filesAdapter);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position rather than the position it was bound
            // at, so the index tracks inserts and removals made since binding.
            listener.onMessageClick(view, getAdapterPosition());
        }
    }


    private class SystemMessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView systemMessage;

        SystemMessageHolder(View itemView) {
            super(itemView);
            // The layout root is cast to TextView, so list_item_system_message must have a
            // TextView as its root view.
            systemMessage = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onMessageClick(view, getAdapterPosition());
        }
    }
}
