/*
 * Holds one settlement-batch order as four strings. The caller fills them through the setters and
 * the list adapter reads them back through the getters, with no parsing, checks or conversion in
 * between.
 */
package com.calberia.extracking;

/**
 * One order of a settlement batch (mysettlementsdetails, settlementdetailslistadapter).
 */
public class SettlementDetailsListItemDetails {

    /**
     * Each field stays null until its setter runs, and each getter returns exactly what was last
     * set, null included.
     */
    private String orderId;
    private String origin;
    private String destination;
    /**
     * Already formatted by the caller, e.g. "$12.50".
     */
    private String payAmount;

    public SettlementDetailsListItemDetails() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }
}
