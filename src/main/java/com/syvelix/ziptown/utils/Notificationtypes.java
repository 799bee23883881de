/*
 * Turns a request-status alert text into a short notification code. The driver and payment_status
 * arguments matter only for splitting up the Cancelled case.
 */
package com.syvelix.ziptown.utils;

import android.util.Log;

public class Notificationtypes {

    public static String getsetPushNotificationType(String jsonAlert, String driver, String payment_status) {
        // Starting from the input means a status that matches no branch, such as Accepted, comes
        // back unchanged rather than as a code. Matching ignores case, so pending gives RN.
        // jsonAlert must be non-null.
        String Notify = jsonAlert;
        Log.e("NOTIFI:" + jsonAlert,driver+"->"+payment_status);
        if (jsonAlert.equalsIgnoreCase("Pending")) {
            Notify = "RN";
        }
        else if (jsonAlert.equalsIgnoreCase("Fulfilment")) {
            Notify = "RIN";
        }
        else if (jsonAlert.equalsIgnoreCase("Reached Destination")) {
            Notify = "DRD";
        }
        else if (jsonAlert.equalsIgnoreCase("Parcel Delivered")) {
            Notify = "PD";
        }
        else if (jsonAlert.equalsIgnoreCase("Return Parcel Picked Up")) {
            Notify = "RPPU";
        }
        else if (jsonAlert.equalsIgnoreCase("Reached Return Destination")) {
            Notify = "RRD";
        }
        else if (jsonAlert.equalsIgnoreCase("Completed")) {
            Notify = "RCACTU";
        }
        else if (jsonAlert.equalsIgnoreCase("Cancelled")) {
            // payment_status is dereferenced first, so it must be non-null here. Cancelled,
            // Cancelled, Paid gives RPSCBA and Cancelled, Cancelled, Unpaid gives RC. Testing for
            // paid first keeps such a case from dropping to RC.
            if(payment_status.equalsIgnoreCase(Constants.PAYMENT_STATUS_PAID) && driver.equalsIgnoreCase(Constants.REQUEST_STATUS_CANCELLED)){
                Notify = "RPSCBA";

            }
            else if(driver.equalsIgnoreCase(Constants.REQUEST_STATUS_CANCELLED)){
                Notify = "RC";

            }
            else{
                Notify ="RCA";
            }
        }
        else if (jsonAlert.equalsIgnoreCase("No Show")) {
            Notify = "RNS";
        }
        else if (jsonAlert.equalsIgnoreCase("Denial")) {
            Notify = "RD";
        }
        else if (jsonAlert.equalsIgnoreCase("Drop Parcel")) {
            Notify = "DP";
        }
        Log.e("GetSETNOTI:" + jsonAlert, Notify);

        return Notify;
    }



}
