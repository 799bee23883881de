/*
 * Binds a list of RequestHistoryInfosets to request_history_item rows. A new row's views are
 * looked up once and kept in a ViewHolder set as the row's tag, so a recycled row skips
 * findViewById. Every field is rebound on each call, and the driver photo is loaded asynchronously
 * by Picasso.
 */
package com.syvelix.ziptown.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvelix.ziptown.R;
import com.syvelix.ziptown.infosets.RequestHistoryInfosets;

import java.util.ArrayList;

/**
 * One row per past request: date, status, price, pickup and delivery address, driver name and
 * photo.
 */
public class RequestHistoryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<RequestHistoryInfosets> mArrayList;

    public RequestHistoryAdapter(Context context, ArrayList<RequestHistoryInfosets> mArrayList) {
        this.context = context;
        this.mArrayList = mArrayList;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.request_history_item, parent, false);
            holder = new ViewHolder();
            holder.driverPic = (ImageView) convertView.findViewById(R.id.history_driver_pic);
            holder.driverName = (TextView) convertView.findViewById(R.id.history_driver_name);
            holder.requestTime = (TextView) convertView.findViewById(R.id.history_request_time);
            holder.status = (TextView) convertView.findViewById(R.id.history_status);
            holder.price = (TextView) convertView.findViewById(R.id.history_price);
            holder.pickupAddress = (TextView) convertView.findViewById(R.id.history_pickup_address);
            holder.deliveryAddress = (TextView) convertView.findViewById(R.id.history_delivery_address);
            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder its first inflation stored, so the tag is always a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        RequestHistoryInfosets item = mArrayList.get(position);
        // The driver's name is taken from getUserName.
        holder.driverName.setText(item.getUserName());
        holder.requestTime.setText(item.getRequestTime());
        holder.status.setText(item.getStatus());
        // The list sends "" when the request has no amount paid; no currency is shown then.
        if (item.getRequestPrice().length() != 0) {
            // Example: a price of "250" shows as the rs string followed by 250; the empty branch
            // must still set "" because a recycled row may show another request's price.
            holder.price.setText(context.getResources().getString(R.string.rs) + item.getRequestPrice());
        } else {
            holder.price.setText("");
        }
        holder.pickupAddress.setText(item.getPickup_address());
        holder.deliveryAddress.setText(item.getDelivery_address());

        // A recycled row must not keep the previous driver's photo.
        Picasso.with(context).cancelRequest(holder.driverPic);
        // Clearing before loading means a row waiting on a slow download shows nothing rather than
        // an earlier image.
        holder.driverPic.setImageDrawable(null);
        // A blank or whitespace-only URL leaves the view empty; trim is used only for the test,
        // and the untrimmed value is loaded.
        if (item.getDriverPic().trim().length() != 0) {
            Picasso.with(context).load(item.getDriverPic()).into(holder.driverPic);
        }
        return convertView;
    }

    /**
     * Caches one row's child views; static, so it holds no reference to the adapter.
     */
    static class ViewHolder {
        ImageView driverPic;
        TextView driverName, requestTime, status, price, pickupAddress, deliveryAddress;
    }
}
