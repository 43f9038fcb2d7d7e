/*
 * Carries one bid's fields as strings in a plain bean that callers fill through setters and read
 * through getters. Nothing here parses, checks or links the values, so each field keeps whatever
 * string was last set, null included, and each setter changes only its own field.
 */
package com.calberia.extracking.mybids.current;

/**
 * One bid: a row of the current bids list (MyCurrentBidsList, CurrentBidListAdapter) or of the bid
 * history (MyBidHistoryListFragment, BidHistoryListAdapter), or the bid a push message is about
 * (MyFirebaseMessagingService).
 */
public class ListBidDetails {

    private String bidID;
    private String note;
    private String effective;
    private String status;
    /**
     * Display text such as title, route, verbalMiles and verbalStatus is kept exactly as supplied,
     * so any formatting belongs to the code that sets or shows it.
     */
    private String title;
    private String dispatcher;
    private String verbalStatus;
    private String route;
    private String verbalMiles;
    private String agentDriverName;
    private String exTrackingID;
    private String quoteStatus;
    /**
     * Starts at "0" so parsing the time remaining works before any value is set.
     */
    private String milliSecRemaining = "0";
    /**
     * Nothing sets a colour for bid rows, so they keep 0 (transparent).
     */
    private int inBackgroundColor;

    /**
     * After construction every string field is null except milliSecRemaining, which holds "0", and
     * the colour is 0.
     */
    public ListBidDetails() {
    }

    public String getBidID() {
        return bidID;
    }

    public void setBidID(String bidID) {
        this.bidID = bidID;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEffective() {
        return effective;
    }

    public void setEffective(String effective) {
        this.effective = effective;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(String dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getVerbalStatus() {
        return verbalStatus;
    }

    public void setVerbalStatus(String verbalStatus) {
        this.verbalStatus = verbalStatus;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getVerbalMiles() {
        return verbalMiles;
    }

    public void setVerbalMiles(String verbalMiles) {
        this.verbalMiles = verbalMiles;
    }

    public String getAgentDriverName() {
        return agentDriverName;
    }

    public void setAgentDriverName(String agentDriverName) {
        this.agentDriverName = agentDriverName;
    }

    public String getExTrackingID() {
        return exTrackingID;
    }

    public void setExTrackingID(String exTrackingID) {
        this.exTrackingID = exTrackingID;
    }

    public String getQuoteStatus() {
        return quoteStatus;
    }

    public void setQuoteStatus(String quoteStatus) {
        this.quoteStatus = quoteStatus;
    }

    public String getMilliSecRemaining() {
        return milliSecRemaining;
    }

    /**
     * Any value replaces the "0" default, so after a call with null or non-numeric text, code that
     * parses this field no longer gets a number.
     */
    public void setMilliSecRemaining(String milliSecRemaining) {
        this.milliSecRemaining = milliSecRemaining;
    }

    public int getInBackgroundColor() {
        return inBackgroundColor;
    }
}
