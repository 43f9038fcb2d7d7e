package com.calberia.extracking;

/**
 * One row of the settlements list (mysettlementsfragment, settlementslistadapter).
 */
public class SettlementsListItemDetails {

    private String batchID;
    /**
     * BeginDate and EndDate are kept as the API sends them; callers parse EndDate as
     * yyyy-MM-dd'T'HH:mm:ss.
     */
    private String beginDate;
    private String endDate;
    /**
     * Nothing sets a colour for settlement rows, so they keep 0 (transparent).
     */
    private int inBackgroundColor;

    public SettlementsListItemDetails() {
    }

    public String getBatchID() {
        return batchID;
    }

    public void setBatchID(String batchID) {
        this.batchID = batchID;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Callers parse this value, so it must keep the yyyy-MM-dd'T'HH:mm:ss form or the parse fails
     * there.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * This class has no setter for the colour, so this always returns 0.
     */
    public int getInBackgroundColor() {
        return inBackgroundColor;
    }
}
