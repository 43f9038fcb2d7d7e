/*
 * Plain holder for three URL strings; only authurl has a getter and setter.
 */
package com.calberia.extracking;

public class urllist {

    public String authurl;
    public String posturl;
    public String ordersurl;

    public String getAuthurl() {
        return authurl;
    }

    public void setAuthurl(String authurl) {
        this.authurl = authurl;
    }

}
