/*
 * Owns the single Volley RequestQueue the app sends through, plus the Context used for toasts.
 * Callers first create it with getVolleyInstance(context); later lookups use the no-argument form,
 * which returns null before that. Requests come in three shapes. getString and the callback
 * postJson report through a VolleyCallback. The plain postJson only logs and shows toasts. The
 * future-based methods hand a RequestFuture to Volley so the caller can block on get().
 */
package com.calberia.extracking.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class VolleyInstance {
    String TAG = this.getClass().getSimpleName();
    private static VolleyInstance volleyInstance;
    /**
     * Set only by the first getVolleyInstance(context) call; toasts are skipped while it is null.
     */
    public static Context mContext;

    public RequestQueue queue;

    /**
     * Each call builds an independent queue; only an instance stored through
     * getVolleyInstance(context) or setVolleyInstance is shared.
     */
    public VolleyInstance(Context context) {
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Later calls return the existing instance and ignore their context, so the first context
     * passed is the one kept for toasts. The synchronized keyword keeps racing threads from
     * creating two instances.
     */
    public static synchronized VolleyInstance getVolleyInstance(Context context) {
        if (volleyInstance == null) {
            volleyInstance = new VolleyInstance(context );
            mContext = context;
        }
        return volleyInstance;
    }

    public static synchronized VolleyInstance getVolleyInstance() {
        if (volleyInstance == null) {
            return null;
        }
        return volleyInstance;
    }

    /**
     * Replaces the shared instance but leaves mContext as it was.
     */
    public static void setVolleyInstance(VolleyInstance volleyInstance) {
        VolleyInstance.volleyInstance = volleyInstance;
    }


    public void getString(final VolleyCallback callback, String url) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Volley's queue delivers listener calls on the main thread, so
                        // onGetSuccess can update UI directly.
                        callback.onGetSuccess(response);
                        Log.d(TAG, "getString onResponse: " + response );

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures never reach the callback; the caller only sees a log line and, when a
                // context is known, a toast.
                Log.d(getClass().toString(), "getString onErrorResponse: "+error.getMessage());
                if (mContext != null)
                    Toast.makeText(mContext,"Connection Unavailable",Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(stringRequest);
    }

    //Post with new listener
    public void postJson(final VolleyCallback callback, String uri , JSONObject jsonObject) {


        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST, uri, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onPostSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                    // Errors are only logged, with no toast, and the callback is not called.
                    Log.d(getClass().toString(), "postJson onErrorResponse: "+error.getMessage());


            }
        });
        queue.add(jsonRequest);

    }
    //Post
    public void postJson(final String uri , JSONObject jsonObject) {


        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST, uri, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "postJson:onResponse: " + response.toString());
                        // Only posts whose URL contains /ExTrackingFeedback/ show a success toast;
                        // all others just log the response.
                        if(mContext != null && uri.contains("/ExTrackingFeedback/"))
                        Toast.makeText(mContext, "Feedback Sent", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().toString(), "postJson (NoCallback) onErrorResponse: "+error.getMessage());
                if (mContext != null)
                    Toast.makeText(mContext,"Connection Unavailable",Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(jsonRequest);


    }
    //Post Future
    public void postFuture(String uri , JSONObject jsonObject, RequestFuture<JSONObject> future) {


        // Passing the future as both listener and error listener lets future.get() return the
        // parsed response or throw an ExecutionException wrapping the VolleyError.
        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST, uri, jsonObject, future,future
        );
        queue.add(jsonRequest);

    }
    //Get Future
    public void getJsonFuture(String uri , JSONObject jsonObject, RequestFuture<JSONObject> future) {


        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.GET, uri, jsonObject, future,future
        );
        queue.add(jsonRequest);

    }
    //Get String Future
    public void getStringFuture(String uri , RequestFuture<String> future) {


        // Apicall's get methods rely on this: the future receives either the body text or the
        // error, and get() returns or throws accordingly.
        StringRequest stringRequest = new StringRequest( Request.Method.GET,uri, future,future
        );
        queue.add(stringRequest);

    }


}
