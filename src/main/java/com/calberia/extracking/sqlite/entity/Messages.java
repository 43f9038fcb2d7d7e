package com.calberia.extracking.sqlite.entity;

/**
 * One saved chat message. Incoming messages come from "Dispatch" to the driver's ex_id; the
 * driver's own are saved from ex_id to "Dispatch". The date is Date.toString() text, read back
 * with new Date(String). Text messages have an empty image; image messages carry it in base64.
 */
public class Messages {
    private String toExtrackingID;
    private String fromExTrackingID;
    private String message;
    private String messageFrom;
    /**
     * Text that new Date(String) cannot parse places the message under an empty date heading in
     * the chat.
     */
    private String messageDate;
    /**
     * Stored as 0 or 1 in the isImage column.
     */
    private boolean isImage;
    private String image;

    public Messages() {
    }

    public String getToExtrackingID() {
        return toExtrackingID;
    }

    public void setToExtrackingID(String toExtrackingID) {
        this.toExtrackingID = toExtrackingID;
    }

    public String getFromExTrackingID() {
        return fromExTrackingID;
    }

    public void setFromExTrackingID(String fromExTrackingID) {
        this.fromExTrackingID = fromExTrackingID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(String messageDate) {
        this.messageDate = messageDate;
    }

    public boolean getIsImage() {
        return isImage;
    }

    public void setIsImage(boolean isImage) {
        this.isImage = isImage;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
