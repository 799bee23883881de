/*
 * Holds one past delivery request as plain strings for display in a history list: route, price,
 * timing, status, contact names, return and cancellation details, and reasons. A single positional
 * constructor fills nearly all fields at once, after which getters and setters read or replace
 * single values. Being Serializable with only String fields, an instance can be written whole, for
 * example into an Intent extra or a Bundle, and read back without custom code.
 */
package com.syvelix.ziptown.infosets;

import java.io.Serializable;

public class RequestHistoryInfosets implements Serializable {



    /**
     * Every value, including price, distance and time, is stored as text exactly as supplied.
     * Nothing here parses or validates it, so formatting and number handling are up to callers,
     * and a null argument simply comes back as null from its getter.
     */
    private String userName,requestTime, requestPrice, driverPic, status, mapPic, req_id, req_status, delivery_address, pickup_address, distance, time;






    public String getReasonbyAdmin() {
        return reasonbyAdmin;
    }

    public void setReasonbyAdmin(String reasonbyAdmin) {
        this.reasonbyAdmin = reasonbyAdmin;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDriver_status() {
        return driver_status;
    }

    public void setDriver_status(String driver_status) {
        this.driver_status = driver_status;
    }

    public String getCancellation_charge() {
        return cancellation_charge;
    }

    public void setCancellation_charge(String cancellation_charge) {
        this.cancellation_charge = cancellation_charge;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * cancellation_charge and the reason fields hold whatever text the caller passes, with no
     * check that the charge is a number or that a reason is present.
     */
    private String return_flag, comment, cancellation_charge,reason,driver_status,reasonbyAdmin;



    public String getReturn_flag() {
        return return_flag;
    }

    public void setReturn_flag(String return_flag) {
        this.return_flag = return_flag;
    }

    public String getPickupContactName() {
        return pickupContactName;
    }

    public void setPickupContactName(String pickupContactName) {
        this.pickupContactName = pickupContactName;
    }

    public String getDeliveryContactName() {
        return deliveryContactName;
    }

    public void setDeliveryContactName(String deliveryContactName) {
        this.deliveryContactName = deliveryContactName;
    }

    /**
     * The contact names are set last in the constructor, from its final two arguments.
     */
    private String  pickupContactName,deliveryContactName;
    /**
     * Every argument is a String taken by position, so swapping two of them still compiles and
     * silently stores values in the wrong fields. Keep the order userName, requestTime,
     * requestPrice, driverPic, status, req_id, req_status, delivery_address, pickup_address,
     * distance, time, return_flag, comment, cancellation_charge, reason, driver_status,
     * reason_by_admin, pickupContactName, deliveryCOntactName in step with every call that builds
     * one.
     */
    public RequestHistoryInfosets(String userName, String requestTime, String requestPrice,String driverPic,String status, String req_id,String req_status, String delivery_address, String pickup_address,String distance, String time,String return_flag,String comment, String cancellation_charge , String reason, String driver_status , String reason_by_admin ,String pickupContactName, String deliveryCOntactName) {
        this.userName = userName;
        this.requestTime = requestTime;
        this.requestPrice = requestPrice;
        this.driverPic = driverPic;
        this.status = status;
        this.mapPic = mapPic;
        this.req_id=req_id;
        this.req_status=req_status;
        this.delivery_address=delivery_address;
        this.pickup_address=pickup_address;
        this.distance=distance;
        this.time=time;
        this.return_flag=return_flag;
        this.comment=comment;
        this.cancellation_charge=cancellation_charge;
        this.reason=reason;
        this.driver_status=driver_status;
        // The parameter is spelled reason_by_admin but lands in reasonbyAdmin, which
        // getReasonbyAdmin reads back.
        this.reasonbyAdmin=reason_by_admin;
        this.pickupContactName = pickupContactName;
        this.deliveryContactName = deliveryCOntactName;
    }
    /**
     * return_flag is reachable through two accessor pairs, getReturn_flag/setReturn_flag and
     * getReturnFlag/setReturnFlag. Both pairs touch this one field, so a write through either is
     * seen by the other.
     */
    public String getReturnFlag() {
        return return_flag;
    }

    public void setReturnFlag(String return_flag) {
        this.return_flag = return_flag;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReq_id() {
        return req_id;
    }

    public void setReq_id(String req_id) {
        this.req_id = req_id;
    }

    public String getReq_status() {
        return req_status;
    }

    public void setReq_status(String req_status) {
        this.req_status = req_status;
    }

    public String getDelivery_address() {
        return delivery_address;
    }

    public void setDelivery_address(String delivery_address) {
        this.delivery_address = delivery_address;
    }

    public String getPickup_address() {
        return pickup_address;
    }

    public void setPickup_address(String pickup_address) {
        this.pickup_address = pickup_address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public String getMapPic() {
        return mapPic;
    }

    public void setMapPic(String mapPic) {
        this.mapPic = mapPic;
    }

    public String getDriverPic() {
        return driverPic;
    }

    public void setDriverPic(String driverPic) {
        this.driverPic = driverPic;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getRequestPrice() {
        return requestPrice;
    }

    public void setRequestPrice(String requestPrice) {
        this.requestPrice = requestPrice;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
