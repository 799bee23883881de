/*
 * Shows the details of one delivery request, taken from a list that another screen holds in a
 * static field. onCreate uses NewRequestFragment.mArrayList at index 0 when the intent carries a
 * "data" extra, and otherwise RequestHistoryFragment.mArrayList at the "position" extra. It fills
 * the address, fare, distance, time and status fields from that entry, then shows or hides the
 * completed, cancelled and denied sections according to the status text. setReason formats the
 * reason and comment text for the cancelled, no-show and denial sections.
 */
package com.syvelix.ziptown;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.syvelix.ziptown.infosets.RequestHistoryInfosets;
import com.syvelix.ziptown.utils.HeaderTitle;
import com.syvelix.ziptown.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class RequestHistory_Detail extends AppCompatActivity{

    TextView denied_comment;
    TextView denied_reason;
    private JSONObject history_obj;
    ArrayList<RequestHistoryInfosets> history_detail;
    /**
     * Logged on every onStart, so returning to this screen from the background counts again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.logEvent("Request Detail Screen");

    }
    /**
     * Stays 0 on the "data" path, which always shows the first entry of the new-request list.
     */
    Integer position  = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = HeaderTitle.setHeader(getResources().getString(R.string.request_detail), RequestHistory_Detail.this);
        setContentView(R.layout.request_history_detail);
        ImageButton info = (ImageButton)view.findViewById(R.id.info);
        info.setVisibility(View.GONE);
        Utils.setStatusBarColor(RequestHistory_Detail.this);

        TextView pickup_address = (TextView) findViewById(R.id.address_pickup_txt);
        TextView drop_address = (TextView) findViewById(R.id.address_delivery_txt);
        TextView request_time = (TextView) findViewById(R.id.request_time);

        TextView ride_distance = (TextView) findViewById(R.id.ride_distance);
        TextView ride_time = (TextView) findViewById(R.id.ride_time);
        TextView req_no = (TextView) findViewById(R.id.req_no);
        TextView req_status = (TextView) findViewById(R.id.req_status);
        TextView total_fare = (TextView) findViewById(R.id.total_fare);
         denied_comment =(TextView) findViewById(R.id.denied_comment);
         denied_reason = (TextView) findViewById(R.id.denied_reason);
        TextView denied_heading = (TextView) findViewById(R.id.denied_txt_heading);
        CheckBox chkReturnDelivery = (CheckBox) findViewById(R.id.return_delivery);
        LinearLayout request_complete_lay = (LinearLayout)findViewById(R.id.request_complete_lay);
        RelativeLayout request_cancel_lay = (RelativeLayout)findViewById(R.id.request_cancelled_lay);
        RelativeLayout request_noshow_lay = (RelativeLayout) findViewById(R.id.request_denied_lay);
        RelativeLayout request_denied_line = (RelativeLayout) findViewById(R.id.denied_reason_line);
        RelativeLayout cancellation_reason_line = (RelativeLayout) findViewById(R.id.cancellation_reason_line);
        RelativeLayout cancellay = (RelativeLayout) findViewById(R.id.request_cancel_lay);


        DisplayMetrics metrics;

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;

        int width = metrics.widthPixels;
        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();
        if(intent.hasExtra("data")){
            history_detail = NewRequestFragment.mArrayList;

        }
        else {
            history_detail = RequestHistoryFragment.mArrayList;
            position = intent.getIntExtra("position", 0);
        }

        // Any exception, such as an index past the end of the chosen list, stops filling at that
        // point; views set before it keep their text and the rest keep their layout defaults.
        try {
            String strReturnDelivery = history_detail.get(position).getReturnFlag();

            // Only "yes", in any letter case, checks the box; any other value, including an empty
            // one, leaves it unchecked.
            if(strReturnDelivery.equalsIgnoreCase("yes"))
            {
                chkReturnDelivery.setChecked(true);
            }
                else{

                chkReturnDelivery.setChecked(false);
            }
            Log.e("Address: "+history_detail.get(position).getDeliveryContactName(),history_detail.get(position).getPickupContactName());
            req_no.setText("Request No.:"+history_detail.get(position).getReq_id());
            req_status.setText(history_detail.get(position).getReq_status());
            // A non-blank contact name is joined to the address with a comma; a blank or
            // whitespace-only name shows the address alone.
            if(history_detail.get(position).getPickupContactName().trim().length()!=0) {
                pickup_address.setText(history_detail.get(position).getPickupContactName() + "," + history_detail.get(position).getPickup_address());
            }
            else{
                pickup_address.setText(history_detail.get(position).getPickup_address());
            }

            if(history_detail.get(position).getDeliveryContactName().trim().length() != 0){

                drop_address.setText(history_detail.get(position).getDeliveryContactName() + "," +history_detail.get(position).getDelivery_address());
            }
            else{

                drop_address.setText(history_detail.get(position).getDelivery_address());
            }
            total_fare.setText(history_detail.get(position).getRequestPrice());
            ride_distance.setText(history_detail.get(position).getDistance());
            ride_time.setText(history_detail.get(position).getTime());
            String request_date = history_detail.get(position).getRequestTime();
            String mapview = history_detail.get(position).getMapPic();
            String status = history_detail.get(position).getReq_status();


            Log.e("Status:"+history_detail.get(position).getReq_status(),"L"+ history_detail.get(position).getReasonbyAdmin().trim().length());

            // The four status tests are separate, case-insensitive ifs; a status matching none of
            // them leaves every section at its layout default.
            if (status.equalsIgnoreCase("Completed")){
                request_complete_lay.setVisibility(View.VISIBLE);
                request_denied_line.setVisibility(View.GONE);
                request_noshow_lay.setVisibility(View.GONE);
                request_cancel_lay.setVisibility(View.GONE);


            }

            if(status.equalsIgnoreCase("Cancelled")){
                request_complete_lay.setVisibility(View.GONE);
                TextView cancellation_charges = (TextView) findViewById(R.id.cancellation_charges);
                TextView cancel_comment = (TextView) findViewById(R.id.cancel_comment);
                cancellation_charges.setText(history_detail.get(position).getCancellation_charge());

                // With no admin reason, the reason rows are hidden and only the charge shows;
                // otherwise setReason fills cancel_comment and is given no comment view.
                if(history_detail.get(position).getReasonbyAdmin().trim().equalsIgnoreCase("")){


                    request_noshow_lay.setVisibility(View.GONE);
                    request_denied_line.setVisibility(View.GONE);
                    cancellay.setVisibility(View.GONE);
                    cancellation_reason_line.setVisibility(View.GONE);




                }
                else {
                    request_noshow_lay.setVisibility(View.GONE);
                    request_denied_line.setVisibility(View.GONE);
                    setReason(cancel_comment,null);
                    cancellay.setVisibility(View.VISIBLE);
                    cancellation_reason_line.setVisibility(View.VISIBLE);
                }

                // The cancelled section is shown in both branches.
                request_cancel_lay.setVisibility(View.VISIBLE);
            }
            // No Show and Denial share the denied section and differ only in the heading text.
            if (status.equalsIgnoreCase("No Show")){


                setReason(denied_reason, denied_comment);


                request_complete_lay.setVisibility(View.GONE);
                request_cancel_lay.setVisibility(View.GONE);
                request_noshow_lay.setVisibility(View.VISIBLE);
                denied_heading.setText(getResources().getString(R.string.noshow_reason));
                request_denied_line.setVisibility(View.VISIBLE);


            }
            if(status.equalsIgnoreCase("Denial")){


                request_complete_lay.setVisibility(View.GONE);
                setReason(denied_reason, denied_comment);
                denied_heading.setText(getResources().getString(R.string.denial_service));
                request_noshow_lay.setVisibility(View.VISIBLE);
                request_cancel_lay.setVisibility(View.GONE);
                request_denied_line.setVisibility(View.VISIBLE);



            }

            request_time.setText(request_date);



        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Splits the trimmed admin reason at commas and joins the parts with newlines, trimming only
     * the text built so far; e.g. "Late,Rude,Lost" becomes three lines, and "A,,B" becomes two,
     * because the trim drops the newline that the empty part added. An empty admin reason splits
     * into one empty part, so reason stays empty and the driver's reason is shown with each comma
     * turned into a blank line. When comment is not null, it gets the driver comment.
     */
    private void setReason(TextView reasonText, TextView comment) {
          String[] reason_arr = history_detail.get(position).getReasonbyAdmin().trim().split(",");
        Log.e("Reason", "#" + history_detail.get(position).getReasonbyAdmin() + "#");
        String reason = "";
        for(int i=0;i<reason_arr.length;i++){

            if(reason.equalsIgnoreCase("")){
                reason = reason_arr[i];
            }
            else{
                reason = reason.trim()+"\n"+reason_arr[i];
            }
        }

        if(reason.equalsIgnoreCase("")) {
            reasonText.setText(history_detail.get(position).getReason().replaceAll(",", "\n\n"));
        }
        else{
            reasonText.setText(reason);
        }
         if(comment!=null) {
             comment.setText(history_detail.get(position).getComment());
         }
    }
}
