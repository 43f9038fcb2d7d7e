/*
 * Plain holder for one bid transaction: identifiers, status, timing, bid amounts, route, bidder
 * and a display color, with every field but the color kept as a string. PostDriverBidStatus fills
 * only status, ExTracking ID and bid ID before handing it to Apicall. setDate is the only setter
 * that transforms its input rather than storing it as given.
 */
package com.calberia.extracking.mybids.current;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ListTransactionDetails {


    private String extrackingID;
    private String status;
    private String effective;
    /**
     * Defaults to "0", so parsing the value as a number succeeds even if it was never set.
     */
    private String milliSecRemaining = "0";
    private String bidID;
    private String notes;
    private String PPMBid;
    private String totalBid;
    private String updated;
    private String distance;
    private String route;
    private String bidder;
    private String timeStamp;
    private String date;
    private String quotedDateTime;
    private String agentDriverName;

    public String getAgentDriverName() {
        return agentDriverName;
    }

    public void setAgentDriverName(String agentDriverName) {
        this.agentDriverName = agentDriverName;
    }

    /**
     * The one int field; this class only stores and returns it.
     */
    private int resourceColor;

    public String getQuotedDateTime() {
        return quotedDateTime;
    }

    public void setQuotedDateTime(String quotedDateTime) {
        this.quotedDateTime = quotedDateTime;
    }

    public String getMilliSecRemaining() {
        return milliSecRemaining;
    }

    public void setMilliSecRemaining(String milliSecRemaining) {
        this.milliSecRemaining = milliSecRemaining;
    }

    public String getBidID() {
        return bidID;
    }

    public void setBidID(String bidID) {
        this.bidID = bidID;
    }

    public String getExtrackingID() {
        return extrackingID;
    }

    public void setExtrackingID(String extrackingID) {
        this.extrackingID = extrackingID;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEffective() {
        return effective;
    }

    public void setEffective(String effective) {
        this.effective = effective;
    }

    public String getPPMBid() {
        return PPMBid;
    }

    public void setPPMBid(String PPMBid) {
        this.PPMBid = PPMBid;
    }

    public String getTotalBid() {
        return totalBid;
    }

    public void setTotalBid(String totalBid) {
        this.totalBid = totalBid;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getBidder() {
        return bidder;
    }

    public void setBidder(String bidder) {
        this.bidder = bidder;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getResourceColor() {
        return resourceColor;
    }

    public void setResourceColor(int resourceColor) {
        this.resourceColor = resourceColor;
    }

    public String getDate() {
        return date;
    }

    /**
     * Takes epoch milliseconds as text and stores them formatted, so getDate returns display text,
     * not millis. Text that is not a whole number makes Long.parseLong throw NumberFormatException
     * out of this setter and leaves date unchanged.
     */
    public void setDate(String epochMillis) {


        // A 12-hour clock with an AM/PM marker and no seconds, in the device's default locale and
        // time zone.
        DateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(Long.parseLong(epochMillis));
        this.date = mDateFormat.format(mCalendar.getTime());

    }
}
