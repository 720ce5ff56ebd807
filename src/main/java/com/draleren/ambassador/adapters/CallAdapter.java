/*
 * Lists call options as buttons and, when one is tapped, posts a call request for the signed-in
 * ambassador, then checks whether a further call is allowed. A tap builds a JSON body from the
 * session's ambassador id and the row's phone value, sends it through the app's HTTP helper and
 * shows progress. Both result callbacks hide the progress again. After a success reply that
 * parses, a toast may appear, and one second later canMakeCallConfirm queries the confirmation
 * endpoint and reports to the CallConfirmedListener on the UI thread. The activity, the list and
 * both listeners are supplied once in the constructor and shared by every row.
 */
package com.draleren.ambassador.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.gson.Gson;
import com.draleren.ambassador.R;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.controllers.AmbassadorApp;
import com.draleren.ambassador.controllers.SessionManager;
import com.draleren.ambassador.datamodels.BaseModel;
import com.draleren.ambassador.datamodels.CallList;
import com.draleren.ambassador.listeners.CallConfirmedListener;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.ProgressListener;
import com.draleren.ambassador.utils.UtilityMethods;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CallAdapter extends RecyclerView.Adapter {

    /**
     * Backing rows, kept by reference from the constructor; a null list gives zero items.
     */
    private ArrayList<CallList> mCallList;
    private Activity mActivity;
    private CallConfirmedListener mCallConfirmedListener;
    private ProgressListener mProgressListener;

    public CallAdapter(Activity activity, ArrayList<CallList> callList, CallConfirmedListener callConfirmedListener, ProgressListener progressListener){
        mCallList=callList;
        mActivity=activity;
        mProgressListener=progressListener;
        mCallConfirmedListener=callConfirmedListener;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_item_layout, parent, false);

        return new CallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CallViewHolder callViewHolder = (CallViewHolder) holder;

        CallList callInfo = mCallList.get(callViewHolder.getAdapterPosition());
        callViewHolder.callBtn.setText(callInfo.getName());

        callViewHolder.callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONObject jsonObject=new JSONObject();
                try {
                    // The ambassador id goes under amb_id and the row's phone value under the
                    // call-type key. A JSONException only prints a stack trace, so the request is
                    // still sent with whatever keys were already added.
                    jsonObject.put("amb_id",SessionManager.INSTANCE.getAmbassadorId());
                    jsonObject.put("exotel_call_type",mCallList.get(position).getPhone());
                } catch (JSONException e){
                    e.printStackTrace();
                }

                AmbassadorApp.getInstance().httpJsonRequest(mActivity, Urls.REQUEST_EXOTEL_CALL, jsonObject.toString(),new OnHttpRequestCompleted() {
                    @Override
                    public void onFailure(String failureMsg, String url) {
                        // On failure, progress is hidden with a null response and nothing else
                        // follows: no toast and no confirmation check.
                        mProgressListener.onHideProgress(null,url);
                    }

                    @Override
                    public void onSuccess(String response, String url) {
                        mProgressListener.onHideProgress(response,url);

                        // Only a response that passes checkNotNull is parsed. Any exception while
                        // parsing or reading the model lands in the catch block, which also skips
                        // the delayed check.
                        if (UtilityMethods.checkNotNull(response)){
                            try {
                                BaseModel dataModel=new Gson().fromJson(response,BaseModel.class);
                                // The toast shows only when success is true, but the delayed
                                // confirmation check below runs for any reply that parses.
                                if (dataModel.getSuccess()){
                                    UtilityMethods.showToast(mActivity,dataModel.getMsg());
                                }
                                // Waits 1000 ms, so the can-call check runs one second after the
                                // call request's reply was handled.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        canMakeCallConfirm(mCallConfirmedListener,mActivity);
                                    }
                                }, 1000);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }, AmbassadorApp.METHOD_POST);

                // Progress is shown after the request is handed to httpJsonRequest; the two
                // callbacks above are the only places that hide it.
                mProgressListener.onShowProgress();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCallList!=null ? mCallList.size() : 0;
    }

    /**
     * Caches the call_button text view, which bind labels with the row's name.
     */
    private class CallViewHolder extends RecyclerView.ViewHolder {

        TextView callBtn;

        CallViewHolder(@NonNull View itemView) {
            super(itemView);
            callBtn=itemView.findViewById(R.id.call_button);
        }
    }

    /**
     * Asks the confirmation endpoint whether the ambassador may call; nothing is sent when no
     * network is available. The URL is CAN_CALL_CONFIRMATION_URL with the ambassador id filled in
     * by String.format, and the request body is null.
     */
    private void canMakeCallConfirm(CallConfirmedListener callConfirmedListener,Activity context){
        if (UtilityMethods.isNetworkAvailable(context)) {

            String canMakeCallConfirmationUrl = String.format(Urls.CAN_CALL_CONFIRMATION_URL, SessionManager.INSTANCE.getAmbassadorId());

            AmbassadorApp.getInstance().httpJsonRequest(canMakeCallConfirmationUrl, null, new OnHttpRequestCompleted() {
                @Override
                public void onSuccess(String responseMsg, String url) {
                    // Parsing, the toast and the listener callback are moved onto the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject canMakeCallConfirmationJson = new JSONObject(responseMsg);
                                if (canMakeCallConfirmationJson.getBoolean("success")) {
                                    // On a success reply, onCallConfirmed fires only when
                                    // can_make_call is false; when it is true nothing happens. A
                                    // missing data or can_make_call key throws a JSONException,
                                    // which is only printed, and the listener is skipped.
                                    if (!canMakeCallConfirmationJson.getJSONObject("data").getBoolean("can_make_call")) {
                                        double  timeDiff = canMakeCallConfirmationJson.getJSONObject("data").getDouble("time_diff");

                                        callConfirmedListener.onCallConfirmed();
                                    }
                                } else {
                                    // On a false success flag, the reply's msg text is shown as a
                                    // toast.
                                    String msg = canMakeCallConfirmationJson.getString("msg");
                                    UtilityMethods.showToast(context, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String failureMsg, String url) {

                }
            });
        }
    }
}
