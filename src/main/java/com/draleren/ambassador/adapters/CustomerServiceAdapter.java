/*
 * Shows the stops of a task as a vertical timeline, each row with a status circle, connecting bars
 * and a call button. Calling is gated by a flag and a delay set through setCallAllowedData. While
 * calls are not allowed, tagged rows show a grey icon, and a shared Handler later turns the icon
 * black and sets the flag, which every row reads. An undone stop flagged for the map stores its
 * coordinates in SessionManager and gets a blinking navigation circle that opens Google Maps
 * navigation when tapped. Allowed call taps go to the CallListener with the row's position, and
 * for an inactive task the call button and navigation layout are hidden.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draleren.ambassador.R;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.Locations;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

public class CustomerServiceAdapter extends RecyclerView.Adapter {

    private final ArrayList<Locations> mLocationsList;
    private final boolean mActiveTask;
    private Activity mActivity;
    /**
     * Shared by every row rather than held per stop: once true, any row's call tap goes to the
     * listener. It stays false until setCallAllowedData or a delayed runnable sets it.
     */
    private boolean mAllowedToCallCustomer;
    /**
     * Delay in milliseconds before tagged rows switch to the enabled call icon; it is 0 until
     * setCallAllowedData is called. For example, 30000 keeps the grey icon for 30 s after a bind.
     */
    private int mTimeDiffInMilliSecs;
    private CallListener mListener;

    public CustomerServiceAdapter(Activity activity, ArrayList<Locations> locationsArrayList, boolean activeTask,CallListener listener){
        mActivity=activity;
        mLocationsList=locationsArrayList;
        mActiveTask=activeTask;
        mListener=listener;
    }

    /**
     * One Handler, created with the adapter, posts every delayed enable. Each bind of a tagged row
     * while calls are not allowed posts another runnable, and each one sets the same shared flag.
     */
    private Handler mHandler = new Handler();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.customer_svc_info_item_layout, parent, false);
        return new CustomerSvcInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final CustomerSvcInfoViewHolder customerSvcInfoViewHolder = (CustomerSvcInfoViewHolder) holder;
        Locations locationItem = mLocationsList.get(customerSvcInfoViewHolder.getAdapterPosition());

        customerSvcInfoViewHolder.nameTv.setText(locationItem.getName());
        customerSvcInfoViewHolder.typeTv.setText(locationItem.getTag());
        customerSvcInfoViewHolder.addressTv.setText(locationItem.getAddress());

        // A fresh 80×80 pixel params object is made on each bind, so the ALIGN_PARENT_TOP or
        // CENTER_VERTICAL rule added below never carries over to a recycled row.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(80, 80);
        if (mActiveTask) {
            // Rows whose tag fails checkNotNull keep their current call icon; the greying and the
            // delayed enable apply only to tagged rows.
            if (!mAllowedToCallCustomer && UtilityMethods.checkNotNull(locationItem.getTag())) {

                customerSvcInfoViewHolder.contactNoIv.setBackgroundResource(R.drawable.ic_call_grey_24dp);

                // Enable calling once the waiting time has passed
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        customerSvcInfoViewHolder.contactNoIv.setBackgroundResource(R.drawable.ic_call_black_24dp);
                        mAllowedToCallCustomer = true;
                    }
                }, mTimeDiffInMilliSecs);
            }

            // A recycled row must not keep the navigate tap and blink of an earlier stop.
            customerSvcInfoViewHolder.circleIv.setOnClickListener(null);
            customerSvcInfoViewHolder.circleIv.clearAnimation();
            if (!locationItem.isDone() && locationItem.getShowMap()) {

                // Each row bound through this branch overwrites the session destination, so the
                // last such row bound is the one held.
                SessionManager.INSTANCE.setDestinationLat(locationItem.getLatitude().toString());
                SessionManager.INSTANCE.setDestinationLong(locationItem.getLongitude().toString());

                customerSvcInfoViewHolder.circleIv.setBackgroundResource(R.drawable.ic_navigation);
                Animation blinkAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.blink);
                customerSvcInfoViewHolder.circleIv.setAnimation(blinkAnimation);

                customerSvcInfoViewHolder.circleIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewLocation(locationItem.getLatitude(),locationItem.getLongitude());
                    }
                });
            } else if (locationItem.isDone()) {
                customerSvcInfoViewHolder.circleIv.setBackgroundResource(R.drawable.ic_tick);
            } else {
                customerSvcInfoViewHolder.circleIv.setBackgroundResource(R.drawable.ic_circle_24px);
            }

            // Row 0 is the starting point: it has no call button, no address and no bar above, but
            // has a bar below. Its circle is always a tick pinned to the top, replacing any status
            // icon set above.
            if (customerSvcInfoViewHolder.getAdapterPosition() == 0) {

                customerSvcInfoViewHolder.contactNoIv.setVisibility(View.GONE);
                customerSvcInfoViewHolder.typeTv.setVisibility(View.VISIBLE);
                customerSvcInfoViewHolder.addressTv.setVisibility(View.GONE);
                customerSvcInfoViewHolder.bar1Iv.setVisibility(View.GONE);
                customerSvcInfoViewHolder.bar2Iv.setVisibility(View.VISIBLE);

                customerSvcInfoViewHolder.circleIv.setBackgroundResource(R.drawable.ic_tick);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                customerSvcInfoViewHolder.circleIv.setLayoutParams(layoutParams);

            } else {
                customerSvcInfoViewHolder.typeTv.setVisibility(View.VISIBLE);
                customerSvcInfoViewHolder.addressTv.setVisibility(View.VISIBLE);
                customerSvcInfoViewHolder.contactNoIv.setVisibility(View.VISIBLE);


                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                customerSvcInfoViewHolder.circleIv.setLayoutParams(layoutParams);

                // The listener gets the holder's adapter position at tap time. Before calls are
                // allowed, a tap shows the call-customer dialog instead.
                customerSvcInfoViewHolder.contactNoIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAllowedToCallCustomer) {
                            mListener.onCallButtonClicked(customerSvcInfoViewHolder.getAdapterPosition());
                        } else {
                            UtilityMethods.callCustomerDialog(mActivity);
                        }
                    }
                });



                customerSvcInfoViewHolder.bar1Iv.setVisibility(View.VISIBLE);
                // The last row has no bar below it, which closes the timeline. For example, with 4
                // stops, position 3 hides bar2.
                if (mLocationsList.size() - 1 == position) {
                    customerSvcInfoViewHolder.bar2Iv.setVisibility(View.GONE);
                } else {
                    customerSvcInfoViewHolder.bar2Iv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // For an inactive task, the call button and navigation layout are hidden, and no
            // status icon, bar or call listener is set.
            customerSvcInfoViewHolder.contactNoIv.setVisibility(View.GONE);
            customerSvcInfoViewHolder.customerSvcRl.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mLocationsList !=null ? mLocationsList.size() : 0;
    }

    public static class CustomerSvcInfoViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv,typeTv,addressTv;
        Button contactNoIv;
        ImageView bar1Iv,bar2Iv,circleIv;
        RelativeLayout customerSvcRl;
        CustomerSvcInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.customer_svc_name_tv);
            typeTv = itemView.findViewById(R.id.customer_svc_type_tv);
            contactNoIv = itemView.findViewById(R.id.customer_svc_contact_no_iv);
            addressTv = itemView.findViewById(R.id.customer_svc_address_tv);
            bar1Iv = itemView.findViewById(R.id.customer_svc_bar_1_iv);
            bar2Iv = itemView.findViewById(R.id.customer_svc_bar_2_iv);
            circleIv = itemView.findViewById(R.id.customer_svc_circle_iv);
            customerSvcRl = itemView.findViewById(R.id.customer_svc_navigate_rl);
        }
    }

    /**
     * Binds read the flag and delay when they run, so this must be called before rows are bound
     * for it to affect them. For example, (false, 60000) greys tagged rows and enables calls 60 s
     * after each bind.
     */
    public void setCallAllowedData(boolean isCallAllowed, int timeDiff){
        mAllowedToCallCustomer = isCallAllowed;
        mTimeDiffInMilliSecs = timeDiff;
    }

    private void viewLocation(Double latitude,Double longitude) {
        // Joins the two Double values into a navigation URI, for example
        // google.navigation:q=12.97,77.59.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricts the intent to the Google Maps app; if nothing can handle it, the tap does
        // nothing.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(mapIntent);
        }
    }

    public interface CallListener{
        void onCallButtonClicked(int position);
    }
}
