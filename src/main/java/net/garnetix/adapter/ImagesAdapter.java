/*
 * Shows a fixed strip of five image slots: slots with a matching file path display that local
 * image, the rest show an add-photo placeholder. Every slot, placeholders included, reports taps
 * to the SimpleItemClickListener with its position.
 */
package net.garnetix.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;

public class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SimpleItemClickListener listener;
    private ArrayList<String> files = new ArrayList<>();

    public ImagesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image, parent, false);
        return new ViewHolderImage(view);
    }

    public void setModel(ArrayList<String> picturePath) {
        // Keeps the caller's list without copying it.
        this.files = picturePath;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderImage viewHolderImage = (ViewHolderImage) holder;
        // Example: with two paths, positions 0 and 1 load files and positions 2 to 4 show the
        // placeholder; paths past the fifth are never shown.
        if (files.size() > position) {
            // The path is turned into a file URI string, the form the image loader takes for local
            // files.
            ImageLoader.getInstance().displayImage(Uri.fromFile(new File(files.get(position))).toString(), viewHolderImage.content);
        } else viewHolderImage.content.setImageResource(R.drawable.ic_add_photo);
    }

    @Override
    public int getItemCount() {
        // Slot count is fixed at five whatever number of paths is held.
        return 5;
    }


    class ViewHolderImage extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView content;

        ViewHolderImage(View itemView) {
            super(itemView);
            this.content = (ImageView) itemView.findViewById(R.id.content);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

}
