/*
 * Callback pair VolleyInstance uses to return POST and GET results.
 */
package com.calberia.extracking.api;

import org.json.JSONObject;

public interface VolleyCallback {
    void onPostSuccess(JSONObject jsonObject);
    void onGetSuccess(String string);
}
