package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.Ticket;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tickets an ambassador can raise on a task. A tap raises the ticket with the backend. The
 * task's open ticket is shown highlighted, and while one is open no other can be raised.
 */
public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    private final Activity mActivity;
    private final ArrayList<Ticket> mTicketList;
    private final int mQueueId;
    private final int mQueueState;
    private final TicketGeneratedListener mListener;
    private final ProgressListener mProgressListener;
    // Id of the task's open ticket, 0 when none is open.
    private int mTicketId;
    // Set while a raise request is in flight, so a second tap cannot send another one.
    private boolean mRequestPending;

    public TicketAdapter(Activity activity, ArrayList<Ticket> tickets, int queueId, int queueState,
                         TicketGeneratedListener listener, int ticketId, ProgressListener progressListener) {
        mActivity = activity;
        mTicketList = tickets;
        mQueueId = queueId;
        mQueueState = queueState;
        mListener = listener;
        mTicketId = ticketId;
        mProgressListener = progressListener;
    }

    @NonNull
    @Override
    public TicketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ticket_item_layout, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TicketViewHolder holder, int position) {
        Ticket ticket = mTicketList.get(position);
        holder.nameTv.setText(ticket.getTicketName());
        holder.photoTv.setVisibility(ticket.getImageRequired() ? View.VISIBLE : View.GONE);

        // The open ticket is drawn in its selected state; while a ticket is open the others are
        // dimmed, since taps on them are refused.
        boolean raised = mTicketId != 0 && ticket.getTicketId() == mTicketId;
        holder.itemView.setSelected(raised);
        holder.nameTv.setSelected(raised);
        holder.photoTv.setSelected(raised);
        holder.itemView.setAlpha(mTicketId != 0 && !raised ? 0.5f : 1f);

        holder.itemView.setOnClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (mTicketId != 0) {
                UtilityMethods.showToast(mActivity, mActivity.getString(R.string.ticket_adapter_ticket_open_msg));
                return;
            }
            if (!mRequestPending) {
                raiseTicket(mTicketList.get(adapterPosition));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mTicketList != null ? mTicketList.size() : 0;
    }

    /**
     * Sends the ticket to the backend. On success the screen is told the new open ticket and, for
     * a ticket that needs a photo, the file name the photo is to be taken into.
     */
    private void raiseTicket(final Ticket ticket) {
        final int ticketId = ticket.getTicketId();
        final boolean imageRequired = ticket.getImageRequired();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("amb_id", SessionManager.INSTANCE.getAmbassadorId());
            jsonObject.put("queue_id", mQueueId);
            jsonObject.put("queue_state", mQueueState);
            jsonObject.put("ticket_id", ticketId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mRequestPending = true;
        mProgressListener.onShowProgress();

        AmbassadorApp.getInstance().httpJsonRequest(mActivity, Urls.REQUEST_RAISE_TICKET, jsonObject.toString(), new OnHttpRequestCompleted() {
            @Override
            public void onSuccess(String response, String url) {
                mRequestPending = false;
                // Progress is hidden before parsing, so a malformed response still clears it.
                mProgressListener.onHideProgress(response, url);

                if (!UtilityMethods.checkNotNull(response)) {
                    return;
                }
                try {
                    BaseModel baseModel = new Gson().fromJson(response, BaseModel.class);
                    if (baseModel == null) {
                        return;
                    }
                    if (UtilityMethods.checkNotNull(baseModel.getMsg())) {
                        UtilityMethods.showToast(mActivity, baseModel.getMsg());
                    }
                    if (baseModel.getSuccess()) {
                        mTicketId = ticketId;
                        notifyDataSetChanged();
                        mListener.onTicketAdded(ticketId);
                        if (imageRequired) {
                            // Named like the task photos (queue id first), so the upload service sends it too.
                            mListener.onImageUpload(mQueueId + "_ticket_" + ticketId + ".jpg");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg, String url) {
                mRequestPending = false;
                if (UtilityMethods.checkNotNull(errorMsg)) {
                    UtilityMethods.showToast(mActivity, errorMsg);
                }
                // A null response is passed so the progress indicator is hidden on failure too.
                mProgressListener.onHideProgress(null, url);
            }
        }, AmbassadorApp.METHOD_POST);
    }

    protected static class TicketViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameTv;
        private final TextView photoTv;

        TicketViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.ticket_item_name_tv);
            photoTv = itemView.findViewById(R.id.ticket_item_photo_tv);
        }
    }

    /**
     * Implemented by the task screens that show tickets.
     */
    public interface TicketGeneratedListener {
        /** A raised ticket needs a photo, to be taken into the upload directory under fileName. */
        void onImageUpload(String fileName);

        /** The ticket was raised and is now the task's open ticket. */
        void onTicketAdded(int ticketId);
    }
}
