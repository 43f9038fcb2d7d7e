/*
 * Wraps the app's server calls in one object and sends its requests through the shared
 * VolleyInstance queue. Most GET-style methods block on a RequestFuture and leave the response
 * text in a matching public String field, which the caller reads after the method returns. A
 * failed request leaves that field as it was. Post methods build a JSONObject body and mostly hand
 * it to postJson, where the outcome is only logged or shown as a toast; postBidTransaction instead
 * waits for the answer. Some URLs come from ProjectEnvironment's current environment and others
 * are fixed to the production host, so switching environments only redirects the former.
 */
package com.calberia.extracking.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.calberia.extracking.mybids.current.ListTransactionDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class Apicall {

    private String TAG = this.getClass().getSimpleName();

    private int timeoutConnection = 3000;
    private int timeoutSocket = 5000;


    public String authStr;
    /**
     * Set to true by getNewImage and postBidTransaction when their request fails. No method in
     * this class sets it back to false, so it reports any failure since this object was created.
     */
    public boolean connectionFailed;
    public String errorStr;
    public String result;
    /**
     * Holds the getPerformance response, but getNewImage also writes exception text here when it
     * fails, so its contents depend on which call ran last.
     */
    public String performanceStr;
    /**
     * Each of these response fields is written only by its own get method (searchAreaStr by
     * getSearchArea, ordersStr by getOrders, and so on) and stays null until that call first
     * succeeds.
     */
    public String searchAreaStr;
    public String orderHistoryStr;
    public String ordersStr;
    public String settlementsStr;
    public String currentBidsStr;
    public String bidStr;
    public String bidHistoryStr;
    public String bidTransactionsStr;
    public String messageHistoryStr;
    public String messages;
    public boolean cityIsValid = true;
    public String cityValidStr;

    private ScheduledExecutorService scheduleTaskExecutor;

    //Authentication
    SharedPreferences sharedPrefs;
    /**
     * Name of the private SharedPreferences file that getDriverAuthentication reads driver_id and
     * mobile_phone from.
     */
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    SharedPreferences.Editor editor;
    String MobilePhone;
    String DriverId;
    String Carrier;
    ProjectEnvironment projectEnvironment;

    /**
     * Assumes the shared VolleyInstance already exists. VolleyInstance.getVolleyInstance() returns
     * null until the Context overload has run, and every network method here dereferences it.
     */
    public Apicall(){
        projectEnvironment = ProjectEnvironment.getProjectEnvironment();
    }
    /**
     * Creates the shared request queue on first use, so building one Apicall with a Context is
     * enough for later no-argument instances.
     */
    public Apicall (Context context){
        if (VolleyInstance.getVolleyInstance() == null) {
            VolleyInstance.getVolleyInstance(context);
        }
        projectEnvironment = ProjectEnvironment.getProjectEnvironment();
    }


//Location
    public void postLocationUpdate(String Url,JSONObject Obj){
        // Fire-and-forget: the response is only logged and a failure shows a toast, so the caller
        // gets nothing back.
        VolleyInstance.getVolleyInstance().postJson(Url,Obj);
    }



    //Network calls
    public String getNewImage(String imgUrl){
        try {
            RequestFuture<String> future = RequestFuture.newFuture();
            VolleyInstance.getVolleyInstance().getStringFuture(imgUrl,future);

            // get() blocks the calling thread until Volley delivers the body or the error; an
            // error arrives here as an exception.
            return future.get();
        }
        catch (Exception ex){
            // On any failure the method reports through connectionFailed and performanceStr and
            // returns an empty string, so the return value alone cannot tell a failed fetch from
            // an empty body.
            connectionFailed = true;
            performanceStr = ex.toString();
            Log.d("ERROR:"," " + ex.getMessage());
        }
        return "";
    }
    public String getDriverAuthentication(Context context){
        // Each stored value defaults to an empty string when the key is absent.
        sharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        DriverId = sharedPrefs.getString("driver_id", "");
        MobilePhone = sharedPrefs.getString("mobile_phone", "");
        String url = "bad/ExTrackingAuthentication"+ "/" + MobilePhone+ "/" + DriverId;

        Log.d("TEST", "getDriverAuthentication: URL: " + url);

        return "";
    }
    //Get Performance
    public void getPerformance(String url){

        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);
        try {
            // Assigned only on success. On interruption or a request error the previous value
            // stays and the exception is just printed.
            performanceStr = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }
    //Get Search Area
    public void getSearchArea(String searchAreaUrl){


        RequestFuture<String> future = RequestFuture.newFuture();
        VolleyInstance.getVolleyInstance().getStringFuture(searchAreaUrl,future);
        try {
            // Catches every exception rather than the two checked ones; either way the field keeps
            // its old value on failure.
            searchAreaStr = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    //Get Settlements
    public void getSettlements(String url){


        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);
        try {
            settlementsStr = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }
    //Get Order History
    public void getOrderHistory(String url) {


        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);
        try {
            orderHistoryStr = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }
    //Post Bid Driver Status
    public void postBidDriverStatus(ListTransactionDetails ltd){
        ProjectEnvironment proj = ProjectEnvironment.getProjectEnvironment();
        // Built from the current environment, so with the default setting this is the production
        // domain followed by /Bid/Driver/Status.
        String url = proj.getCurrentEnviroment()  + "/Bid/Driver/Status";
        JSONObject object = new JSONObject();
        try {
            object.accumulate("ExTrackingId",ltd.getExtrackingID());
            object.accumulate("QuoteID",ltd.getBidID());
            object.accumulate("Status",ltd.getStatus());

            // The post sits inside the try, so if building the body throws, nothing is sent.
            VolleyInstance.getVolleyInstance().postJson(url,object);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //Post Bid Transaction
    public void postBidTransaction(ListTransactionDetails ltd){

        ProjectEnvironment proj = ProjectEnvironment.getProjectEnvironment();
        String url = proj.getCurrentEnviroment()  + "/Bid/Transaction";
        JSONObject object = new JSONObject();
        try {
            object.accumulate("ExTrackingId",ltd.getExtrackingID());
            object.accumulate("QuoteID",ltd.getBidID());
            object.accumulate("TotalBid",ltd.getTotalBid());
            object.accumulate("Notes",ltd.getNotes());
            object.accumulate("PPMBid",ltd.getPPMBid());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is sent even if building the body failed part way, carrying whatever fields
        // were added before the exception.
        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        instance.postFuture(url,object,future);
        try {
            // Blocks until the server answers. The response object is discarded; only success or
            // failure matters here.
            future.get();
        } catch (Exception e) {
            // Any failure, including interruption, marks connectionFailed for the caller to check
            // after this returns.
            connectionFailed = true;
            e.printStackTrace();
        }


    }
    //Get Bid Transactions
    public void getBidTransactions(String url) {

        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);
        try {
            bidTransactionsStr =  future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    //Get Bid History
    public void getBidHistory(String exTrackingID){

        // For example, exTrackingID 42 gives the current environment's domain followed by
        // /Bid/History/42.
        String url = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment()  + "/Bid/History/" + exTrackingID;
        Log.d(TAG, url);
        //connect to server and check network
        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);

        try {
            bidHistoryStr =  future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    //Get Current Bids
    public void getCurrentBids(String url) {

        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);

        try {
            currentBidsStr =  future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //Get Bid Details
    public void getBidDetails(String url) {

        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);

        try {
            bidStr =  future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //Get Orders
    public void getOrders(String url) {

        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);

        try {
            ordersStr =  future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    //Get Messages
    public void getMessages(String deviceID) {

        // Uses the fixed production host instead of ProjectEnvironment, with the device id
        // appended directly to the path.
        String url = "https://api.carrier.example:225//MessagingFirebase/GetMessages/" + deviceID;

        VolleyInstance instance = VolleyInstance.getVolleyInstance();
        RequestFuture<String> future = RequestFuture.newFuture();
        instance.getStringFuture(url,future);

        try {
            messageHistoryStr =  future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    //Posts
    public void postDriverStatus(String id, String nextAvailable,String nextCity,String nextState,String available,String availableDMove,String statusNotes){
        // Every value is sent as the string passed in. The target is the fixed production host,
        // not the current environment.
        JSONObject object = new JSONObject();
        try {


            //input your API parameters
            object.accumulate("ExTrackingId",id);
            object.accumulate("NextAvailable",nextAvailable);
            object.accumulate("NextCity",nextCity);
            object.accumulate("NextState",nextState);
            object.accumulate("Available",available);
            object.accumulate("AvailableDMove",availableDMove);
            object.accumulate("StatusNotes",statusNotes);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String statusUrl = "https://api.carrier.example:225/ExTrackingStatus/";

        VolleyInstance.getVolleyInstance().postJson(statusUrl,object);



    }
    /**
     * The image string goes inline as the BolImage field, so the whole image travels in one JSON
     * POST.
     */
    public void postOrderStatusBol(String pkid, String OrderID, String driverID, String image){
        JSONObject object = new JSONObject();
        try {


            //input your API parameters
            object.accumulate("pkid",pkid);
            object.accumulate("OrderID",OrderID);
            object.accumulate("DriverID",driverID);
            object.accumulate("BolImage",image);


        } catch (Exception e) {
            e.printStackTrace();
        }
        String statusUrl = "https://api.carrier.example:225/ExTrackingFileUpload/";
        VolleyInstance.getVolleyInstance().postJson(statusUrl,object);
    }
    public void postOrderStatus(String extrackingID, String OrderID, String OrderStatus, String pod, String BOL, Integer originalPieces, Integer originalWeight, String confirmedPieces, String confirmedWeight){
        JSONObject object = new JSONObject();
        // Taken once before the branch and formatted as two-digit month, day, four-digit year and
        // 24-hour time.
        Date currentTime = Calendar.getInstance().getTime();
        try {
            String dateFormat = "MM-dd-yyyy HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String formattedDate = sdf.format(currentTime);

            //input your API parameters
            object.accumulate("ExTrackingId",extrackingID);
            object.accumulate("ID",OrderID);
            // The status string itself becomes the JSON key holding the timestamp. Delivered gives
            // ExTrackingId, ID, Delivered and POD; PickedUp adds BOL and the four piece and weight
            // counts; any other status, say Arrived, adds only Arrived.
            if("Delivered".equals(OrderStatus)){
                object.accumulate(OrderStatus, formattedDate);
                object.accumulate("POD", pod);
            }
            else if("PickedUp".equals(OrderStatus)){
                object.accumulate(OrderStatus, formattedDate);
                object.accumulate("BOL",BOL);
                object.accumulate("OriginalPieces", originalPieces);
                object.accumulate("OriginalWeight", originalWeight);
                // parseInt throws on empty or non-numeric text such as 12a. The catch swallows it
                // and the body is still posted below, missing the field that failed and any after
                // it.
                object.accumulate("ConfirmedPieces", Integer.parseInt(confirmedPieces) );
                object.accumulate("ConfirmedWeight", Integer.parseInt(confirmedWeight));

            }
            else{
                object.accumulate(OrderStatus,formattedDate);
            }



        } catch (Exception e) {
            e.printStackTrace();

        }
        VolleyInstance.getVolleyInstance().postJson("https://api.carrier.example:225/OrderStatus/",object);

    }
    /**
     * Unlike the other posts, the caller supplies the URL. Team is sent as a JSON boolean, while
     * Year, every dimension and Payload go as strings.
     */
    public void postVehicle(String url, String ExTrackingId, String VehicleType, String Year, String Make,String Model,String Length,String Width,String Height,String Payload,Boolean Team){
        JSONObject object = new JSONObject();
        try {

            //input your API parameters
            object.accumulate("ExTrackingId",ExTrackingId);
            object.accumulate("VehicleType",VehicleType);
            object.accumulate("Year",Year);
            object.accumulate("Make",Make);
            object.accumulate("Model", Model);
            object.accumulate("Length", Length);
            object.accumulate("Width", Width);
            object.accumulate("Height", Height);
            object.accumulate("Payload", Payload);
            object.accumulate("Team", Team);

        } catch (Exception e) {
            e.printStackTrace();
        }
        VolleyInstance.getVolleyInstance().postJson(url,object);
    }
    public void getCityValidation(String city, String state) {

    }
    /**
     * The post is inside the try, so a failure while building the body sends nothing and only logs
     * the message.
     */
    public void postDriverGPSOff(String DriverId, String PhoneNumber, String Name, String OrderIDs, String ExTrackingId,Boolean isGPSEnabled) {

        try {
            JSONObject object = new JSONObject();
            object.accumulate("DriverID",DriverId);
            object.accumulate("PhoneNumber",PhoneNumber);
            object.accumulate("Name",Name);
            object.accumulate("OrderIDs",OrderIDs);
            object.accumulate("ExTrackingId",ExTrackingId);
            object.accumulate("isGPSEnabled",isGPSEnabled);


            VolleyInstance.getVolleyInstance().postJson("https://api.carrier.example:225/ExTrackingDriverGPSOff/",object);


        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }
    }
    public void postDriverLogout(String exTrackingID, String driverId, String phoneNumber, String name) {
        JSONObject object = new JSONObject();
        try {
            //input your API parameters
            object.accumulate("ExTrackingId",exTrackingID);
            object.accumulate("DriverId",driverId);
            object.accumulate("PhoneNumber",phoneNumber);
            object.accumulate("Name",name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        VolleyInstance.getVolleyInstance().postJson("https://api.carrier.example:225/ExTrackingDriverLogout/",object);
    }
    public void postFeedback(String DriverId, String PhoneNumber, String Name, String Feedback) {
        JSONObject object = new JSONObject();
        try {
            //input your API parameters
            object.accumulate("DriverId",DriverId);
            object.accumulate("PhoneNumber",PhoneNumber);
            object.accumulate("Name",Name);
            object.accumulate("Feedback",Feedback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The /ExTrackingFeedback/ path is what makes VolleyInstance's plain postJson show a
        // Feedback Sent toast on success.
        VolleyInstance.getVolleyInstance().postJson("https://api.carrier.example:225/ExTrackingFeedback/",object);
    }
    public void postMessage(String message, String messageFrom, String fromExTrackingId, Boolean isImage, String image) {

        JSONObject object = new JSONObject();

        try {
            //input your API parameters
            object.accumulate("Message",message);
            object.accumulate("MessageFrom",messageFrom);
            object.accumulate("FromExTrackingId",fromExTrackingId);
            object.accumulate("IsImage",isImage);
            object.accumulate("Image",image);


        } catch (Exception e) {
            e.printStackTrace();
        }

        VolleyInstance.getVolleyInstance().postJson("https://api.carrier.example:225/MessagingFirebase/Direct",object);


    }

    public void postNewToken(String token, String name, String DriverId, String ExTrackingID) {
        // When tokens are disabled in ProjectEnvironment, this returns before building anything,
        // so no request is made and hasToken is left as it was.
        if (ProjectEnvironment.getProjectEnvironment().getDisableTokens())
            return;
        JSONObject object = new JSONObject();

        try {
            //input your API parameters
            object.accumulate("Token",token);
            object.accumulate("Name",name);
            object.accumulate("DriverID",DriverId);
            object.accumulate("ExTrackingID",ExTrackingID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "postNewToken: "+token);

        // Uses the callback overload so success can be recorded. On error that overload only logs
        // and never calls back, so hasToken stays unset.
        VolleyInstance.getVolleyInstance().postJson(new VolleyCallback() {
            @Override
            public void onPostSuccess(JSONObject jsonObject) {
                Log.d(TAG, "onPostSuccess:"+jsonObject.toString());
                // Relies on ProjectEnvironment.setSharedPreferences having been called earlier;
                // hasToken is written to that preferences object.
                sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
                editor = sharedPrefs.edit();
                editor.putBoolean("hasToken",true);
                // commit() writes synchronously on the thread running this callback.
                editor.commit();
            }

            // GET results never come through this callback, so it does nothing.
            @Override
            public void onGetSuccess(String string) {

            }
        } ,"https://api.carrier.example:225/MessagingFirebase/NewToken",object);


    }

    //Not Used
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }


}
