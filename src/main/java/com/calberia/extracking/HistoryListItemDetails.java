package com.calberia.extracking;

/**
 * One row of the order history list (orderhistoryfragment, orderhistorylistadapter).
 */
public class HistoryListItemDetails {

    /**
     * Nothing checks this value, so an order id is not guaranteed to be set or unique.
     */
    private String orderid;
    private String pkid;
    /**
     * The API's DeliverBy value as received; callers parse it as yyyy-MM-dd'T'HH:mm:ss.
     */
    private String deliverby;
    /**
     * Nothing sets a colour for history rows, so they keep 0 (transparent).
     */
    private int inBackgroundColor;

    public HistoryListItemDetails() {
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    public String getDeliverby() {
        return deliverby;
    }

    /**
     * Stored without parsing, so text in any other format only fails later, where a caller parses
     * it.
     */
    public void setDeliverby(String deliverby) {
        this.deliverby = deliverby;
    }

    /**
     * This class has no setter for the colour, so this always returns 0.
     */
    public int getInBackgroundColor() {
        return inBackgroundColor;
    }
}
