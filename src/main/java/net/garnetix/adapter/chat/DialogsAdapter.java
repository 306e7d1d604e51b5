/*
 * Shows the dialog list: each row has a name, a last-message preview with a sender prefix, an
 * unread-count badge, a read marker, a relative date, an icon or initials, and a typing indicator.
 * writingDialogs holds the ids of dialogs in which someone is typing. postWriting adds an id, and
 * onTypeEnd, also reached through stopWrite, removes every copy of it; each of these redraws the
 * whole list. Each row holder owns a TypingFromManager whose callback is this adapter, so the
 * manager can report the end of typing back here. When hasFavorites is set, sticky header ids
 * split the list into a favourites group and an all group.
 */
package net.garnetix.adapter.chat;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.TypeCallback;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.User;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.TypingFromManager;

public class DialogsAdapter extends RecyclerArrayAdapter<Dialog, RecyclerView.ViewHolder> implements TypeCallback {

    /**
     * May hold the same id more than once, since postWriting adds without checking for an existing
     * entry.
     */
    private ArrayList<Integer> writingDialogs = new ArrayList<>();
    private SimpleItemClickListener listener;
    /**
     * Switches header grouping in getHeaderId. Setting it does not redraw the list by itself.
     */
    private boolean hasFavorites;

    public DialogsAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dialog, parent, false);
        return new ViewHolderDialogs(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolderDialogs holderDialog = (ViewHolderDialogs) holder;
        final Dialog item = getItem(position);

        holderDialog.name.setText(item.getDialogName());
        setupItem(holderDialog, item);
        setupBadges(holderDialog, item);
        setupItemDate(holderDialog, item);
        setupDialogIcon(item, holderDialog);
        // The manager is bound to this row's indicator and dialog id before it is told whether to
        // animate, because holders are recycled across dialogs.
        holderDialog.manager.bindView(holderDialog.indicator, item.getId());


        if (writingDialogs.contains(item.getId())) {
            // While typing is active, an empty User is passed to the manager and the last-message
            // preview is hidden; otherwise the animation is stopped and the preview shown again.
            holderDialog.manager.addTypingUser(new User());
            holderDialog.lastMessage.setVisibility(View.INVISIBLE);
        } else {
            holderDialog.manager.disableAnim();
            holderDialog.lastMessage.setVisibility(View.VISIBLE);
        }
    }

    private void setupItemDate(ViewHolderDialogs holderDialog, Dialog dialog) {

        // Today shows only the time, yesterday shows the yesterday label joined with the time
        // through FormatUtils, and older dates show the date without the time.
        int d1 = DateUtil.getDayNumber(dialog.getUpdated());
        int d2 = DateUtil.getDayNumber(System.currentTimeMillis());

        if (d1 == d2) {
            holderDialog.time.setText(DateUtil.createTime(dialog.getUpdated()));
        } else if (d1 == (d2 - 1)) {
            holderDialog.time.setText(FormatUtils.dialogDate(Garnetix.getStr(R.string.yesterday), DateUtil.createTime(dialog.getUpdated())));
        } else {
            holderDialog.time.setText(DateUtil.createUiDateWithoutTime(dialog.getUpdated()));
        }
    }


    private void setupItem(ViewHolderDialogs holderDialog, Dialog item) {
        final Message message = item.getMessage();

        if (message == null) {
            // The text is cleared explicitly so a recycled row does not keep another dialog's
            // preview.
            holderDialog.lastMessage.setText("");
            return;
        }

        String user = getLastUser(message);
        if (user == null) user = "unknown";

        String lastMessage = message.getText();
        // An empty text with at least one file is replaced by a fixed label, so file-only messages
        // still show a preview.
        if (lastMessage.equals("") && message.getFiles().size() > 0) {
            lastMessage = "Файл(ы)";
        }

        holderDialog.lastMessage.setText(createLastMessage(user, lastMessage));
    }

    private void setupBadges(ViewHolderDialogs holderDialog, Dialog item) {
        // The count badge appears only for a positive count. INVISIBLE keeps its space, so the
        // layout does not shift when it hides.
        if (item.getMsg() > 0) {
            holderDialog.badgeMessage.setVisibility(View.VISIBLE);
            holderDialog.badgeMessage.setBackground(createBadgeBackground(R.color.theme_accent_2));
            holderDialog.badgeMessage.setText(String.valueOf(item.getMsg()));
        } else {
            holderDialog.badgeMessage.setVisibility(View.INVISIBLE);
        }

        final Message message = item.getMessage();
        if (message == null) {
            holderDialog.readBadge.setVisibility(View.INVISIBLE);
        } else {
            // The read marker shows only for the user's own last message while isMyReaded is
            // false.
            if (!message.isMyReaded() && message.isFromMe())
                holderDialog.readBadge.setVisibility(View.VISIBLE);
            else holderDialog.readBadge.setVisibility(View.INVISIBLE);
        }
    }

    private Drawable createBadgeBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        // A radius of 360 dp is far larger than half the badge height, so the ends are fully
        // rounded whatever the number width. At density 2 it is 720 px.
        drawable.setCornerRadius(360f * Garnetix.getDensity());
        drawable.setColor(Garnetix.getClr(color));
        return drawable;
    }


    private String getLastUser(Message message) {
        // Own messages use a string resource as the prefix; others use the sender's name followed
        // by ": ", giving for example "Name: ".
        return message.isFromMe() ? Garnetix.getStr(R.string.you_with_colon)
                : message.getUserName() + ": ";
    }

    private Spannable createLastMessage(String user, String lastMessage) {
        final Spannable wordtoSpan = new SpannableString(user + lastMessage);
        // Only the sender prefix is coloured black: for a 6-character prefix "Name: ", the span
        // covers characters 0–6 and the message text after it keeps the default colour.
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, user.length(), 0);

        return wordtoSpan;
    }

    private void setupDialogIcon(Dialog dialog, ViewHolderDialogs holder) {
        // Without an icon, coloured initials are shown and chatIcon is hidden. With an icon, the
        // initials are made invisible and chatIcon is not touched. The image loader runs in both
        // cases.
        if (dialog.getIcon() == null) {
            holder.shortName.setVisibility(View.VISIBLE);
            holder.chatIcon.setVisibility(View.GONE);
            holder.shortName.setText(dialog.getShortName());
            holder.shortName.setBackground(ColorUtils.createFixedBackground(dialog.getId()));
        } else {
            holder.shortName.setVisibility(View.INVISIBLE);
        }

        holder.onlineStatus.setVisibility(dialog.isOnline() ? View.VISIBLE : View.GONE);
        ImageLoader.getInstance().displayImage(dialog.getIcon(), holder.dialogIcon, Garnetix.getRoundOptions());
    }

    /**
     * Records the id only if a loaded dialog has it, and at most once per call. The list is
     * redrawn even when no dialog matched.
     */
    public void postWriting(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                writingDialogs.add(items.get(i).getId());
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        if (getItem(position) == null) {
            return 0;
        }

        if (hasFavorites) {
            // Two distinct ids put favourites and other dialogs under separate headers. Without
            // favourites, every row returns -1 and all rows share one group.
            return getItem(position).isFavorite() ? 222 : 333;
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dialog_category, parent, false);
        return new ViewHolderCategory(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Dialog item = getItem(position);
        if (item == null) {
            return;
        }

        ViewHolderCategory header = (ViewHolderCategory) holder;
        // A header shows the favourite label or the all label, according to the first item of its
        // group.
        header.category.setText(Garnetix.getStr(item.isFavorite() ? R.string.text_favourite : R.string.text_all));
    }

    public void stopWrite(Integer id) {
        onTypeEnd(id);
    }

    public void setHasFavorites(boolean hasFavorites) {
        this.hasFavorites = hasFavorites;
    }

    @Override
    public void onTypeEnd(Integer dialogId) {
        // dialogId is an Integer, so remove(Object) is the overload chosen here, not remove(int
        // index). Each call removes one occurrence, and the loop repeats until every duplicate
        // added by postWriting is gone.
        while (writingDialogs.contains(dialogId)) {
            writingDialogs.remove(dialogId);
        }

        notifyDataSetChanged();
    }


    class ViewHolderCategory extends RecyclerView.ViewHolder {

        private final TextView category;

        ViewHolderCategory(View itemView) {
            super(itemView);
            category = (TextView) itemView.findViewById(R.id.category);
        }
    }

    class ViewHolderDialogs extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;
        private ImageView chatIcon;
        private TextView time;
        private TextView shortName;
        private ImageView dialogIcon;
        private RelativeLayout readBadge;
        private TextView badgeMessage;
        private ImageView onlineStatus;
        private TextView lastMessage;
        /**
         * Each row gets its own manager; the constructor wires its callback to this adapter and
         * resets it with makeEmpty before first use.
         */
        private TypingFromManager manager = new TypingFromManager();
        private TextView indicator;

        ViewHolderDialogs(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.dialogName);
            chatIcon = (ImageView) itemView.findViewById(R.id.chat_icon);
            time = (TextView) itemView.findViewById(R.id.time_text);
            shortName = (TextView) itemView.findViewById(R.id.user_short_name);
            dialogIcon = (ImageView) itemView.findViewById(R.id.dialog_icon);
            readBadge = (RelativeLayout) itemView.findViewById(R.id.read_badge);
            badgeMessage = (TextView) itemView.findViewById(R.id.badge_id);
            onlineStatus = (ImageView) itemView.findViewById(R.id.online_status);
            lastMessage = (TextView) itemView.findViewById(R.id.last_message);
            indicator = (TextView) itemView.findViewById(R.id.indicator);

            manager.setCallback(DialogsAdapter.this);
            manager.makeEmpty();

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

}
