/*
 * Shows a list of Friend entries as cards, each with the name, an initials avatar or a check mark,
 * and an optional more button. The caller owns the list and the selection map; each bind reads
 * them afresh, so changes appear only after a notify call. Listeners and the status and group
 * flags are fields set through setters and read at click or bind time, so they may be set after
 * construction but visible rows change only on rebind.
 */
package com.app.lgt.friends;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;

import java.util.ArrayList;

public class FriendManageAdapter extends RecyclerView.Adapter<FriendManageAdapter.ModelViewHolder> {

    private ArrayList<Friend> friendArrayList;
    private Activity context;
    private OnItemClickListener onItemClickListener;
    private OnMoreButtonClickListener onMoreButtonClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private View v;
    private SparseBooleanArray selectedFriends;
    private boolean isGroup = false;
    private ArrayList<String> groups = new ArrayList<>();
    private int friendStatus = 0;

    public FriendManageAdapter(Activity context, ArrayList<Friend> friendArrayList, SparseBooleanArray selectedFriends) {
        this.friendArrayList = friendArrayList;
        this.context = context;
        this.selectedFriends = selectedFriends;
    }

    public interface OnItemLongClickListener {
        void onLongClick(View view, int position);
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnMoreButtonClickListener {
        void onClick(View view, int position);
    }

    public class ModelViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView icon;
        private ImageView moreButton;
        private CardView cardView;

        public ModelViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text);
            cardView = itemView.findViewById(R.id.friend_card);
            icon = itemView.findViewById(R.id.icon);
            moreButton = itemView.findViewById(R.id.more_button);
            // Long clicks report getAdapterPosition() at click time, and returning true consumes
            // the event so no ordinary click follows.
            cardView.setOnLongClickListener(view -> {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onLongClick(view, getAdapterPosition());
                }
                return true;
            });
        }
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.friend_manage_item, viewGroup, false);
        return new ModelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ModelViewHolder holder, final int position) {

        holder.nameText.setText(friendArrayList.get(position).getName());
        // This listener and the more button's capture the position at bind time, unlike the long
        // click in the holder.
        holder.cardView.setOnClickListener(view -> {
            if (onItemClickListener != null) onItemClickListener.onClick(view, position);
        });

        // Selection is keyed by list position, not by friend; a null map means nothing is
        // selected, and a selected row shows the check icon in place of the avatar.
        if (selectedFriends != null && selectedFriends.get(position)) {
            holder.icon.setImageResource(R.drawable.ic_checked);
        } else {
            // A new drawable is built on each bind, so its colour and initials follow the current
            // name.
            holder.icon.setImageDrawable(new AvatarDefaultDrawable(context.getResources(), friendArrayList.get(position).getName()));
        }

        // Status 0, the default, shows the more button; any other value hides it with GONE so it
        // takes no space.
        if (friendStatus == 0) {
            holder.moreButton.setOnClickListener(view -> {
                if (onMoreButtonClickListener != null) onMoreButtonClickListener.onClick(view, position);
            });
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
            holder.cardView.setClickable(true);
        }

        // Header rows get the main card colour, white text and no icon, while others get the
        // sub-card colour, the theme text colour and a visible icon; outside group mode none of
        // this is set, so rows keep the layout's styling.
        if (isGroup) {
            // The "my friends" and "new friends" entries are headers, styled differently
            if (!friendArrayList.get(position).getName().equals(context.getString(R.string.my_friends)) &&
                    !friendArrayList.get(position).getName().equals(context.getString(R.string.new_friends))) {
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(com.lgt.updater.R.color.colorScreenSubCard));
                holder.nameText.setTextColor(context.getResources().getColor(R.color.color_text));
                holder.icon.setVisibility(View.VISIBLE);

            } else {
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorScreenCard));
                holder.nameText.setTextColor(Color.WHITE);
                holder.icon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return friendArrayList.size();
    }

    public void setFriendStatus(int friendStatus) {
        // Takes effect only on later binds; no notify is issued here.
        this.friendStatus = friendStatus;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnMoreButtonClickListener(OnMoreButtonClickListener onMoreButtonClickListener) {
        this.onMoreButtonClickListener = onMoreButtonClickListener;
    }
}
