/*
 * Holds one search-area result as strings; setDate turns an epoch-milliseconds string into display
 * text.
 */
package com.calberia.extracking;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SearchAreaList {
    private String origin;
    private String originCount;
    private String lat;
    private String lon;
    private String originName;
    private String milesAway;
    private String date;

    public String getOrigin() {   return origin;   }
    public void setOrigin(String param) {    this.origin = param;  }

    public String getOriginCount() {   return originCount;   }
    public void setOriginCount(String param) {    this.originCount = param;  }

    public String getLat() {   return lat;   }
    public void setLat(String param) {    this.lat = param;  }

    public String getLon() {   return lon;   }
    public void setLon(String param) {    this.lon = param;  }

    public String getOriginName() {   return originName;   }
    public void setOriginName(String param) {    this.originName = param;  }

    public String getMilesAway() {   return milesAway;   }
    public void setMilesAway(String param) {    this.milesAway = param;  }

    public String getDate() { return date; }

    /**
     * Stores formatted text, not the input, using the default locale and zone; for example, "0"
     * becomes 01/01/1970 12:00 AM in a UTC zone. A non-numeric or null param throws
     * NumberFormatException and leaves date unchanged.
     */
    public void setDate(String param) {

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        final Calendar cal = Calendar.getInstance();
        // Read as milliseconds, so a value given in seconds would fall in January 1970.
        cal.setTimeInMillis(Long.parseLong(param));
        this.date = sdf.format(cal.getTime());
    }

}
