package com.calberia.extracking;

/**
 * One row of the current orders list (orders, orderlistadapter) or of the SMS list (messages,
 * CustomListAdapter).
 */
public class ListItemDetails {

    private String orderid;
    private String pkid;
    private String name;
    /**
     * Kept as given; messages passes the SMS "date" column, epoch milliseconds as text.
     */
    private String date;
    /**
     * A drawable or mipmap resource id, handed to ImageView.setImageResource.
     */
    private int image;
    /**
     * A colour int (not a resource id), handed to View.setBackgroundColor.
     */
    private int inBackgroundColor;

    public ListItemDetails() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    /**
     * Kept as text and never checked, so a date that is not numeric is only a problem where a
     * caller formats it.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public int getImage() {
        return image;
    }

    /**
     * Pass an R.drawable or R.mipmap id. A colour value here would be treated as a resource id.
     */
    public void setImage(int image) {
        this.image = image;
    }

    public int getInBackgroundColor() {
        return inBackgroundColor;
    }

    /**
     * Pass a colour value with its alpha, such as 0xFF00FF00, not an R.color id. An id would be
     * shown as whatever ARGB colour its number spells.
     */
    public void setInBackgroundColor(int inBackgroundColor) {
        this.inBackgroundColor = inBackgroundColor;
    }
}
