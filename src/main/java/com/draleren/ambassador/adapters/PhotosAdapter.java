/*
 * Shows a task's vehicle photos with their titles. Each photo is drawn from a local image path
 * when one is set, and otherwise its URL is loaded with Picasso. A list of exactly one photo uses
 * a separate single-photo layout, chosen through getItemViewType. Local and remote photos get
 * different title colours and backgrounds, a watermark appears when the non-skippable value is 0,
 * and a tap reports the file name and position to the PhotoItemClickListener.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.datamodels.ActiveTask;
import com.draleren.ambassador.utils.UtilityMethods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {

    private final ArrayList<ActiveTask.StageData.VehicleImage> mPhotoList;
    /**
     * View type for the one-photo layout; every other case returns the default type 0 from super.
     */
    private final int SINGLE_VIEW = 1;
    private final Activity mActivity;
    private final PhotoItemClickListener mListener;

    public PhotosAdapter(Activity activity,PhotoItemClickListener listener,ArrayList<ActiveTask.StageData.VehicleImage> photoList) {
        mPhotoList = photoList;
        mActivity = activity;
        mListener=listener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == SINGLE_VIEW) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_photo_item_layout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_item_layout, parent, false);
        }
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // A bind at RecyclerView.NO_POSITION is skipped.
        if (position!=RecyclerView.NO_POSITION){
            ActiveTask.StageData.VehicleImage vehicleImage=mPhotoList.get(position);

            // A local path is used only when the image-path flag is set and the path passes
            // checkNotNull; otherwise the photo loads from its URL.
            if (vehicleImage.isImagePath() && UtilityMethods.checkNotNull(vehicleImage.getImagePath())) {

                // Cancels any Picasso load still aimed at this recycled view, so a late remote
                // image cannot replace the local one set next.
                Picasso.get().cancelRequest(holder.vehicleImageView);
                holder.vehicleImageView.setImageURI(Uri.parse(vehicleImage.getImagePath()));
                holder.titleTv.setTextColor(ContextCompat.getColor(mActivity, R.color.colorAccent));
                holder.titleTv.setBackgroundResource(R.drawable.white_round_black_border);

            } else {
                String url=vehicleImage.getUrl();
                Picasso.get().load(url).into(holder.vehicleImageView);
                holder.titleTv.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                holder.titleTv.setBackgroundResource(R.drawable.black_round_button);
            }

            // The watermark shows only when the non-skippable value is exactly 0; any other value
            // hides it.
            if (vehicleImage.getNonSkippablePhoto() == 0){
                holder.watermarkTv.setVisibility(View.VISIBLE);
            } else {
                holder.watermarkTv.setVisibility(View.GONE);
            }
            holder.titleTv.setText(vehicleImage.getImageTitle());

            // The click reports the bound position captured here, together with the photo's file
            // name.
            holder.itemView.setOnClickListener(view -> {
                mListener.onItemClicked(vehicleImage.getFileName(),position);
            });
        }
    }

    protected static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView vehicleImageView;
        private final TextView titleTv;
        private final TextView watermarkTv;

        PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            vehicleImageView = itemView.findViewById(R.id.layout_item_photo_image_view);
            titleTv = itemView.findViewById(R.id.layout_item_photo_title_tv);
            watermarkTv = itemView.findViewById(R.id.layout_item_water_mark_tv);
        }
    }

    @Override
    public int getItemCount() {
        return mPhotoList != null ? mPhotoList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a list of one photo gives SINGLE_VIEW for position 0, while a list of three
        // gives type 0 for every row.
        if (position == 0 && mPhotoList.size() == 1) {
            return SINGLE_VIEW;
        }
        return super.getItemViewType(position);
    }

    public interface PhotoItemClickListener{
        void onItemClicked(String fileName,int position);
    }
}
