/*
 * Lists the actions of a message. A row whose id is 0 uses the info layout with date and label;
 * every other row uses the read layout with icon or initial, date, and a name or label.
 * getItemViewType returns the layout resource itself, so onCreateViewHolder inflates it directly
 * and picks the holder by comparing it. isPrivate cuts the list to its first row, shows the label
 * instead of the actor's name and hides the avatar area. setPrivate does not notify, so it must be
 * called before setActions for the change to show.
 */
package net.garnetix.adapter.chat;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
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
import net.garnetix.model.MessageAction;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;

public class MessageInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list itself after setActions, so changes the caller makes later show on
     * the next refresh.
     */
    private ArrayList<MessageAction> actions = new ArrayList<>();
    private boolean isPrivate;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @LayoutRes int viewType) {
        // viewType is a layout id from getItemViewType, so it can be inflated without a lookup.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        if (viewType == R.layout.list_item_message_info) {
            return new ViewHolderMessageInfo(view);
        } else {
            return new ViewHolderRead(view);
        }
    }

    @LayoutRes
    @Override
    public int getItemViewType(int position) {
        // Id 0 marks the info row; any other id, including a negative one, gives a read row.
        if (actions.get(position).getId() == 0) {
            return R.layout.list_item_message_info;
        } else {
            return R.layout.list_item_action_read;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageAction action = actions.get(position);
        // This check matches getItemViewType, because the holder was chosen from the same layout
        // id.
        if (holder instanceof ViewHolderRead) {
            ViewHolderRead holderRead = (ViewHolderRead) holder;
            setupDialogIcon(action, holderRead);
            // Private chats hide the avatar and show the action label; others show who acted.
            holderRead.avatar.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
            holderRead.actionDate.setText(DateUtil.createUiDate(action.getDate()));
            holderRead.actionLabel.setText(isPrivate ? action.getLabel() : action.getWho());
        } else {
            ViewHolderMessageInfo holderMessageInfo = (ViewHolderMessageInfo) holder;
            holderMessageInfo.actionDate.setText(DateUtil.createUiDate(action.getDate()));
            holderMessageInfo.actionLabel.setText(action.getLabel());
        }
    }

    private void setupDialogIcon(MessageAction action, ViewHolderRead holderRead) {
        // Without an icon, the first character of who is shown as an initial on a colour chosen
        // from the action id, so who must be non-empty here.
        if(action.getIcon() == null) {
            holderRead.shortName.setVisibility(View.VISIBLE);
            holderRead.shortName.setText(String.valueOf(action.getWho().charAt(0)));
            holderRead.shortName.setBackground(ColorUtils.createFixedBackground(action.getId()));
        } else {
            // INVISIBLE keeps the initial's space in the layout and hides text left by a recycled
            // row.
            holderRead.shortName.setVisibility(View.INVISIBLE);
        }
        // Runs in both branches, so a recycled row's icon view is always handed to the loader
        // again.
        ImageLoader.getInstance().displayImage(action.getIcon(), holderRead.dialogIcon, Garnetix.getRoundOptions());
    }

    @Override
    public int getItemCount() {
        // Checked first, so a private adapter with no actions has 0 rows rather than 1, and get(0)
        // is never reached on an empty list.
        if(actions.isEmpty()) {
            return 0;
        } else if(isPrivate) {
            // With 5 actions in a private chat, only the first one is shown.
            return 1;
        } else {
            return actions.size();
        }
    }

    public void setActions(ArrayList<MessageAction> actions) {
        this.actions = actions;
        notifyDataSetChanged();
    }

    class ViewHolderRead extends RecyclerView.ViewHolder {

        private final TextView actionDate;
        private final TextView actionLabel;
        private ImageView dialogIcon;
        private TextView shortName;
        private final RelativeLayout avatar;

        ViewHolderRead(View itemView) {
            super(itemView);
            shortName = itemView.findViewById(R.id.user_short_name);
            dialogIcon = itemView.findViewById(R.id.dialog_icon);
            avatar = itemView.findViewById(R.id.icon_area);
            actionDate = itemView.findViewById(R.id.action_date);
            actionLabel = itemView.findViewById(R.id.action_label);
        }
    }

    class ViewHolderMessageInfo extends RecyclerView.ViewHolder {

        private final TextView actionDate;
        private final TextView actionLabel;

        ViewHolderMessageInfo(View itemView) {
            super(itemView);
            actionDate = itemView.findViewById(R.id.action_date);
            actionLabel = itemView.findViewById(R.id.action_label);

        }
    }

    /**
     * Only stores the flag; the rows update on the next setActions or redraw.
     */
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
