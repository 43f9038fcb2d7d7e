/*
 * Runs a foreground Android service that polls the device location every 60 seconds, geocodes it
 * into a short address and posts it with the speed to a web endpoint while the user is logged in.
 * Provider callbacks from LocationManager and the scheduled task both write the shared fields
 * latitude, longitude, speed, location, positionType and totaladdress, and the other methods read
 * them. sendUpdatesToUI turns positionType and totaladdress into broadcasts for the UI.
 * Notification id 1 is first shown through startForeground and then replaced as the state changes.
 * Login state, driver details and the token are read from the SharedPreferences held by
 * ProjectEnvironment.
 */
package com.calberia.extracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so one instance receives callbacks from both the GPS and the
 * network provider.
 */
public class GPSTracker extends Service implements LocationListener {

    /**
     * Computed per instance from the runtime class, so log lines using TAG show the service's
     * simple class name.
     */
    private final String TAG = getClass().getSimpleName();

    Context context;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    private ScheduledExecutorService scheduleTaskExecutor;

    SharedPreferences sharedPrefs;

    //Service Constants
    private static final String APP_SHARED_PREFS = "extracking_preferences";

    /**
     * Action of the Intent that sendUpdatesToUI fills with "speed" and "location" extras and
     * broadcasts.
     */
    public static final String BROADCAST_ACTION = "com.calberia.extracking.main";

    //Location Stuff
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0meters
    /**
     * Besides the update interval, getLocation uses this as the window by which a GPS fix may be
     * older than a network fix and still be chosen.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000; // 600000 = 10Minutes, 60000 = 1minute
    protected LocationManager locationManager;
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude
    /**
     * Miles per hour rounded to a whole number, or 500 when getLocation takes a fix that it does
     * not treat as GPS.
     */
    public double speed; // speed
    double actualspeed;
    /**
     * Holds one of "gps", "network", "none" or "providerEnabled", or is null before first set;
     * sendUpdatesToUI picks its message from this value.
     */
    String positionType; //gps or network


    //Boolean Flags
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isuserloggedin = true;
    boolean canGetGPSLocation = false;
    boolean canGetNetworkLocation = false;
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    String driverId;
    private String name;
    private String userid;
    String phoneNumber;

    // Operational Variables
    Integer version;

    //Util Variables
    public Intent intent;
    Boolean gpsfix;
    /**
     * Written by the background geocoding thread in getAddress and read by the scheduled task and
     * sendUpdatesToUI; null means no address is known yet.
     */
    public String totaladdress;

    InputStream inputStream;
    HttpResponse httpResponse;

    /**
     * Created when the service object is constructed, so it posts to that thread's looper and runs
     * sendUpdatesToUI there, even when getLocation runs on the scheduler thread.
     */
    private final Handler handler = new Handler();


    SharedPreferences.Editor editor;

    GPSEnabledTaskInBackground gpsEnabledTaskInBackground;
    /**
     * Set after the provider-off report is sent; cleared by getLocation when any provider is on
     * and by onProviderEnabled, so each off period is reported once.
     */
    boolean mGpsOffReportSent = false;

    // Re-posts itself to the handler on every run
    private Runnable sendlocation = new Runnable() {
        @Override
        public void run() {
            handler.post(this);
        }
    };

    /**
     * Creates the broadcast Intent reused by sendUpdatesToUI and, on Android O and later, puts the
     * service in the foreground with notification id 1. Below O only the Intent and sharedPrefs
     * are set up.
     */
    private void startForegroundNotification() { //FOREGROUND SERVICE NOTIFICATION
        final int NOTIFICATION_ID = 1;
        intent = new Intent(BROADCAST_ACTION);

        // Lazily fills the shared preferences held by ProjectEnvironment, so whichever entry point
        // runs first creates them and later reads find them set.
        if(ProjectEnvironment.getProjectEnvironment().getSharedPreferences() == null){
            ProjectEnvironment.getProjectEnvironment().setSharedPreferences(getApplicationContext().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE));
        }

        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        Boolean userLoggedInState;

            userLoggedInState = sharedPrefs.getBoolean("userLoggedInState", false);

        // Notification channels and startForeground with a channel notification exist only from
        // API 26, so older versions skip the notification entirely.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Get notification manager
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            //Create intent to return mainface
            Intent mainIntent = new Intent(getApplicationContext(), main.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.setAction("0");
            // Request code 2 is shared with the PendingIntents built later, but this Intent
            // carries action "0" and theirs carry none, so Android treats them as separate
            // PendingIntents.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, mainIntent, PendingIntent.FLAG_IMMUTABLE);

            // The id of the channel.
            String id = "my_channel";
            // The user-visible name of the channel.
            CharSequence name = "OrderListener";
            // Low importance with no sound keeps the periodic updates on this channel quiet; the
            // channel must be registered before startForeground posts a notification on it.
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setSound(null, null);
            Notification notification;
            // Logged-in users see the driver id and name from preferences; otherwise the text asks
            // the user to log in.
            if(userLoggedInState) {
                notification = new Notification.Builder(getApplicationContext(), id)
                        .setAutoCancel(true)
                        .setContentTitle("ExTracking")
                        .setContentText("Current Driver: " + sharedPrefs.getString("driver_id", "") + " " + sharedPrefs.getString("Name", ""))
                        .setChannelId(id)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                        .setContentIntent(pendingIntent)
                        .build();
            }
            else{
                    notification = new Notification.Builder(getApplicationContext(), id)
                            .setAutoCancel(true)
                            .setContentTitle("ExTracking")
                            .setContentText("Please Log In")
                            .setChannelId(id)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                            .setContentIntent(pendingIntent)
                            .build();
                }

            // Create a notification manager object.
            notificationManager.createNotificationChannel(mChannel);
            // Issue the notification.
            startForeground(NOTIFICATION_ID, notification);

        }
    }

    /**
     * Sets up the location manager and preferences, enters the foreground and, only when a
     * location permission is held, registers for updates and starts the 60-second polling task.
     */
    @Override
    public void onCreate() { // CALLED AS THE SERVICE IS CREATED FOR INITIAL INSTANCE

        super.onCreate();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if(ProjectEnvironment.getProjectEnvironment().getSharedPreferences() == null){
            ProjectEnvironment.getProjectEnvironment().setSharedPreferences(getApplicationContext().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE));
        }

        // Android calls onCreate before onStartCommand, so this assignment is what lets
        // onStartCommand read sharedPrefs without a null check.
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        // Called here so that the Intent field used by sendUpdatesToUI exists before any broadcast
        // is attempted.
        startForegroundNotification();


            // Either fine or coarse permission is enough; without both, no updates are requested
            // and scheduleTaskExecutor stays null, which onDestroy checks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    //Call For updates
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                    // Both providers report to the same listener with a 60-second interval and no
                    // distance filter, so onLocationChanged sees fixes from whichever provider
                    // delivers.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                     // Read after registering, so the first tick and the first broadcast reflect
                     // the current provider settings.
                     isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                     isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


                    if (!isGPSEnabled && !isNetworkEnabled) {
                        positionType = "none"; //no provider is enabled
                    } else {
                        positionType = "providerEnabled"; // NA for now

                    }

                    try
                        {
                            // This number is sent as "VersionCode" in every location post.
                            version = 63;
                    }catch (Exception e)
                        {
                            version = 0;
                        }



                // A single thread runs the ticks one after another, so a slow tick delays the next
                // one rather than overlapping it.
                scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
                // Starts at once and repeats every 60 seconds. The whole body is wrapped in
                // try/catch because an exception escaping a fixed-rate task cancels all of its
                // later runs.
                scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                    @SuppressLint("MissingPermission")
                    public void run() {
                        try {

                            Boolean userLoggedInState;

                                userLoggedInState = sharedPrefs.getBoolean("userLoggedInState", false);

                            // Tapping any of the status notifications built in this task opens the
                            // main activity.
                            Intent mainIntent = new Intent(getApplicationContext(), main.class);
                            NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            // Create Pending Intents.
                            PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, mainIntent, PendingIntent.FLAG_IMMUTABLE);

                          // Inside this anonymous Runnable, getClass() names the Runnable class
                          // rather than the service, so these log tags differ from TAG.
                          Log.d(getClass().toString(), " positionType: " + positionType);
                          if(location == null){Log.d(getClass().toString(), " Location is null");}

                            // Permission is rechecked on every tick because the user can revoke it
                            // while the service runs; on older versions it is granted at install.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    getLocation();

                                }
                            } else {
                                getLocation();
                            }

                            // Chooses one of three notifications: turn on GPS when both providers
                            // are off, the current address when one is known, or searching
                            // otherwise.
                            if (!isGPSEnabled && !isNetworkEnabled) {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                    if(userLoggedInState) { //TEST IF LOGGED OUT FOR LOOKUP


                                        Notification notification = new Notification.Builder(getApplicationContext(), "my_channel")
                                                .setAutoCancel(true)
                                                .setContentTitle("Please Turn on GPS")
                                                .setContentText("Current Driver: " + sharedPrefs.getString("driver_id", "") + " " + sharedPrefs.getString("Name", ""))
                                                .setChannelId("my_channel")
                                                .setSmallIcon(R.drawable.ic_stat_name)
                                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                                                .setContentIntent(mainPendingIntent)
                                                .build();

                                        mNotifyMgr.notify(1, notification);
                                    }
                                }
                            }
                            else if (totaladdress != null){
                                    // Only runs when an address exists, so no post is sent before
                                    // the first successful geocoding; the address may come from a
                                    // lookup started on an earlier tick.
                                    postData("https://api.example:225//ExTrackingLocation/", userid, latitude, longitude, speed, totaladdress, version);

                                   Log.d(getClass().toString(), " positionType: " + positionType);


                                    // SharedPreferences has no double type, so each coordinate is
                                    // narrowed to float through its string form, keeping roughly
                                    // seven significant digits.
                                    Float sharedLatitude = Float.parseFloat(Double.toString(latitude));
                                    Float sharedLongitude = Float.parseFloat(Double.toString(longitude));

                                    // This local editor shadows the field of the same name, which
                                    // sendUpdatesToUI uses.
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putFloat("latitude", sharedLatitude); // Storing float
                                    editor.putFloat("longitude", sharedLongitude); // Storing float
                                    editor.commit(); //Committing to file

                                // Posting with id 1 replaces the foreground notification started
                                // in startForegroundNotification instead of adding another.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //ONGOING BUILD UPDATE NOTIFICATION
                                    if(userLoggedInState) { //TEST IF LOGGED OUT FOR LOOKUP

                                            Notification notification = new Notification.Builder(getApplicationContext(), "my_channel")
                                                    .setAutoCancel(true)
                                                    .setContentTitle("Current Location: " + totaladdress)
                                                    .setContentText("Current Driver: " + sharedPrefs.getString("driver_id", "") + " " + sharedPrefs.getString("Name", ""))
                                                    .setChannelId("my_channel")
                                                    .setSmallIcon(R.drawable.ic_stat_name)
                                                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                                                    .setContentIntent(mainPendingIntent)
                                                    .build();

                                        mNotifyMgr.notify(1, notification);
                                    }
                                 }

                                 }
                            else
                            {
                                // Reached when a provider is on but no address has been resolved
                                // yet.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                    if(userLoggedInState) {
                                        Notification notification = new Notification.Builder(getApplicationContext(), "my_channel")
                                                .setAutoCancel(true)
                                                .setContentTitle("Searching For Location...")
                                                .setContentText("Current Driver: " + sharedPrefs.getString("driver_id", "") + " " + sharedPrefs.getString("Name", ""))
                                                .setChannelId("my_channel")
                                                .setSmallIcon(R.drawable.ic_stat_name)
                                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                                                .setContentIntent(mainPendingIntent)
                                                .build();

                                        mNotifyMgr.notify(1, notification);
                                    }
                                }
                            }


                        } catch (Exception e) {
                            // Swallowing here keeps the fixed-rate schedule alive after a failed
                            // tick.
                            e.printStackTrace();
                        }}}, 0, 60, TimeUnit.SECONDS);} //Trigger Period

    }



    /**
     * Refreshes the provider flags, picks the last known fix from the enabled providers, derives
     * coordinates and speed, starts an address lookup and finally queues a UI broadcast. It does
     * not request a new fix; it reads the latest cached one.
     */
    public void getLocation() { //Logic to determine network or GPS
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


            // Marks positionType as "none" so the next broadcast asks the user to turn on GPS.
            if (!isGPSEnabled && !isNetworkEnabled) {
                positionType = "none"; //no provider is enabled
            }

            // With both providers off, a cleared address means the tick shows the turn-on-GPS
            // notification; if a previous location exists, the old address is kept.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
                if (location == null) {
                    totaladdress = null;
                }
            } else {
                // A provider is on again, so the next off period may be reported.
                this.mGpsOffReportSent = false;
                if (isGPSEnabled && isNetworkEnabled) {
                    Location locationGPS = null;
                    Location locationNetwork = null;

                    try {

                        // Returning here also skips the handler.post below, so no broadcast is
                        // sent on this call.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception e) {
                        Log.d(getClass().getName(), "getLocation: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    // If either last known fix is null, location keeps whatever value it held
                    // before this call.
                    if (locationGPS != null && locationNetwork != null) {
                        // GPS wins unless it is more than MIN_TIME_BW_UPDATES older than the
                        // network fix. For example, a network fix at 1,000,000 ms and a GPS fix at
                        // 950,000 ms give 950,000 > 940,000, so GPS is used; a GPS fix at 930,000
                        // ms would select network.
                        if (locationGPS.getTime() > locationNetwork.getTime() - MIN_TIME_BW_UPDATES) {
                            location = locationGPS;
                            positionType = "gps";
                        } else {
                            location = locationNetwork;
                            positionType = "network";
                        }

                    }
                    // If GPS enabled, get latitude/longitude using GPS Services
                } else if (isGPSEnabled && !isNetworkEnabled) {
                    try {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        // May be null when GPS has never produced a fix, in which case latitude,
                        // longitude and speed are left unchanged below.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        positionType = "gps";

                    } catch (Exception e) {
                        Log.d(getClass().getName(), "getLocation: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                } else if (!isGPSEnabled && isNetworkEnabled) {
                    try {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        positionType = "network";

                    } catch (Exception e) {
                                            Log.d(getClass().getName(), "getLocation: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }


                // Get latitude and longitude from Location data using provider
                if (locationManager != null) {
                    // Coordinates, speed and the address lookup are only refreshed when a fix
                    // exists.
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                      Log.d(this.getClass().toString(), "getLocation: Lat/Lon :" + latitude + '/' + longitude);

                        // Speed comes from the fix only for GPS; any other case stores 500.
                        if (positionType != "gps") {
                            speed = 500f;
                        } else {
                            double speedMPS = location.getSpeed();
                            // Converts metres per second to miles per hour; 10 m/s gives 22.369,
                            // which Math.round turns into 22.
                            double speedMPH = 2.2369 * speedMPS;
                            this.speed = Math.round(speedMPH);
                        }
                        // The lookup runs on its own thread, so totaladdress may still hold the
                        // previous address when this method returns.
                        getAddress();
                    }
                }
                else if (locationManager == null){
                    Log.d(this.getClass().toString(), " getLocation() locationManager is null ");

                } //locationManager is null

            }
            // Queued for the handler's thread, so the broadcast happens after this method
            // finishes.
            handler.post(sendUpdatesToUI);
        } catch (Exception e) {
          Log.d(getClass().getName(), "getLocation: Exception: "+e.getMessage() + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the current state to the UI with a "speed" status text and a "location" address,
     * and saves the last address and status text in preferences. The Intent from
     * startForegroundNotification is reused, so each call overwrites the previous extras.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
                // Requires sharedPrefs to be set, which onCreate does before any caller can reach
                // this.
                editor = sharedPrefs.edit();
            Log.d(getClass().toString(),"run: sendUpdatesToUI: Called: positionType is: " + positionType);
                Log.d(getClass().getSimpleName(),"sendUpdatesToUI.run: " + totaladdress);
             // positionType can still be null before any provider check has run, so nothing is
             // broadcast then.
             if(positionType==null){return;}
                // "gps" and "network" are matched with contains, while "none" and
                // "providerEnabled" below are matched exactly; only one of the four blocks matches
                // any given value.
                if (positionType.contains("gps")) {
                    if(totaladdress == null){
                        intent.putExtra("speed", "Searching for Location...");
                        intent.putExtra("location", "");
                        sendBroadcast(intent);
                    }
                    else {
                        intent.putExtra("speed", "GPS Location");
                        intent.putExtra("location", totaladdress);
                        sendBroadcast(intent);
                        editor.putString("totaladdress", totaladdress);
                        editor.putString("speed", "GPS Location");
                        editor.commit();
                    }
                }
                if (positionType.contains("network")) {
                    if(totaladdress == null){
                        intent.putExtra("speed", "Searching for Location...");
                        intent.putExtra("location", "");
                        sendBroadcast(intent);

                    }
                    else {
                        intent.putExtra("speed", "Network Location");
                        intent.putExtra("location", totaladdress);
                        sendBroadcast(intent);
                        editor.putString("totaladdress", totaladdress);
                        editor.putString("speed", "Network Location");
                        editor.commit();
                    }
                }
                // Both providers are off, so the address is cleared in the broadcast and the user
                // is asked to turn on GPS.
                if (positionType.equals("none")) {
                    intent.putExtra("speed", "Please Turn on GPS."); //GPS OFF NOTIFICATION
                    intent.putExtra("location", "");
                    sendBroadcast(intent);
                     }
            // A provider is on but no fix has been taken yet, so the UI shows searching with no
            // address.
            if (positionType.equals("providerEnabled")) {

                intent.putExtra("speed", "Searching for Location...");
                intent.putExtra("location", "");
                sendBroadcast(intent);

            }
        }
    };



    /**
     * Starts a background thread that reverse-geocodes the current coordinates into totaladdress
     * and returns immediately. The returned value is whatever totaladdress held when the thread
     * was started, not the result of this lookup.
     */
    public String getAddress(){ //FUNCTION TO LOOKUP ADDRESS

        new Thread() {
            public void run() {
                try {

                    // The fields are read when the thread runs, so coordinates changed by
                    // onLocationChanged in the meantime are the ones geocoded.
                    Double lat = latitude;
                    Double lng = longitude; {
                        if (lat != null && lng != null) {
                            String postal;
                            String addressLine;
                            List<Address> addresses;

                            // Geocoder does blocking network I/O, which is why this runs off the
                            // caller's thread; at most one result is requested.
                            addresses = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);

                            if (addresses.isEmpty() || addresses.size() <= 0 ) {
                                //do nothing
                            } else {

                                // String concatenation turns a missing locality or admin area into
                                // the text "null", so a result with no locality reads like "null
                                // Ontario".
                                addressLine = addresses.get(0).getLocality() + " " + addresses.get(0).getAdminArea();
                                postal = addresses.get(0).getPostalCode();

                                // When the combined text contains "USA" only the postal code is
                                // kept; otherwise the postal code is appended if present. For
                                // example, "Springfield Ontario" with postal "K1A" becomes
                                // "Springfield Ontario K1A".
                                if(addressLine.contains("USA")){
                                    totaladdress = postal;
                                    }
                                    else{
                                        if(addresses.get(0).getPostalCode() == null){
                                            totaladdress = addressLine;
                                        }
                                        else{
                                            totaladdress = addressLine + " " + postal;
                                        }
                                    }

                                }
                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }
                }
            }.start();

        // On the first call this is null, because the thread above has not finished.
        return totaladdress;
    }



    /**
     * Builds a JSON body from the arguments plus the stored token and sends it through Apicall, or
     * stops the service when the user is no longer logged in. The parameters shadow the fields of
     * the same names, so the posted values are the caller's.
     */
    public void postData(String url, String userid, Double latitude, Double longitude, double speed, String address, Integer version) {

        // Re-read from ProjectEnvironment so the login state and token checked below come from the
        // shared instance.
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        // The Web Service
        JSONObject json = new JSONObject();


        try{
            // JSON data:
            json.accumulate("ExTrackingId", userid);
            // The Double and Integer parameters are autoboxed from the caller's primitive fields,
            // so they are not null in the scheduled-task call.
            json.accumulate("Latitude",latitude);
            json.accumulate("Longitude",longitude);
            json.accumulate("Speed", speed);
            json.accumulate("Address", address);
            json.accumulate("VersionCode", version);
            // A missing token is read as null and only its presence is logged, never its value.
            String token = sharedPrefs.getString("firebase_token", null);
            json.accumulate("FirebaseToken", token);
            Log.d(TAG, "postData: (Location Update) Token present: " + (token != null));


        }catch (Exception e) {
            e.printStackTrace();

        }

            // Checked after building the JSON, so a logout between ticks stops tracking at the
            // next post.
            Boolean userLoggedInState = sharedPrefs.getBoolean("userLoggedInState", false);



        if (!userLoggedInState){
            // Ends the service; onDestroy then removes the location updates and shuts down the
            // scheduler.
            stopSelf();
        }
        else{ //user is logged in - post data update

            Apicall apicall = new Apicall();
            apicall.postLocationUpdate(url,json);
        }
    }




    /**
     * Reads the stream to the end and returns its text with line breaks removed, so "a\nb" becomes
     * "ab"; the stream is closed on success.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{

        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));

        String line = "";
        String result = "";

        while((line = bufferedReader.readLine()) != null)
        {

            // Each concatenation copies the whole string, so the cost grows quadratically with the
            // number of lines.
            result += line;
        }
        // Runs only when reading finishes without an IOException.
        inputStream.close();
        return result;

    }

    /**
     * Updates coordinates, speed and positionType from every delivered fix. It does not start an
     * address lookup or a broadcast; those happen on the next scheduled tick.
     */
    @Override
    public void onLocationChanged(Location location) { //CALLED WHENEVER NETWORK OR GPS GETS COORDS
        Log.d(getClass().toString(),"onLocationChanged: isCalled whenever network or gps gets coords");

        try{
        // A null location throws here and the catch below leaves the fields partly unchanged.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
            double speedMPS = location.getSpeed();
            double speedMPHProvider = 2.2369 * speedMPS;
            this.speed = Math.round(speedMPHProvider);
            // The provider name decides positionType; only GPS and network fixes replace the
            // stored location that getLocation falls back on.
            positionType = location.getProvider();
            if(positionType.contains("gps")){
                positionType = "gps";
                this.location = location;
            }else if(positionType.contains("network")){
                positionType = "network";
                this.location = location;
            }else{
                // A fix from another provider updates the coordinates and speed but leaves
                // location as it was.
                positionType = "none";
            }

        }
        catch(Exception e){
            // Any failure is dropped silently, so one bad callback does not affect later ones.
            return;
        }

    }

    /**
     * Stops provider callbacks and cancels the polling task so nothing keeps running after the
     * service ends.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: called");
      try {

          locationManager.removeUpdates(this);
          // Null when onCreate had no location permission and never created the executor.
          if (scheduleTaskExecutor != null){
                scheduleTaskExecutor.shutdownNow();
          }

      } catch (Exception e) {
          e.printStackTrace();
      }


    }

    /**
     * Loads the user and driver details used in posts and reports, broadcasts the provider state
     * and refreshes the foreground notification. It runs on every start request, so these values
     * track the latest preferences.
     */
    @Override
    public int onStartCommand(Intent intengt, int flags, int startId) {

        context = getApplicationContext();

        // No null check here because onCreate has already placed the preferences in
        // ProjectEnvironment.
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        // A missing id falls back to the literal "ex_id", so posts still carry a value.
        userid = sharedPrefs.getString("ex_id", "ex_id");
        driverId = sharedPrefs.getString("DriverID", "");
        name = sharedPrefs.getString("Name", "");
        phoneNumber = sharedPrefs.getString("mobile_phone", "");

        if (locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                positionType = "none"; //no provider is enabled
                // Runs synchronously so the UI gets the provider state as soon as the service is
                // started.
                sendUpdatesToUI.run();
            } else {
                positionType = "providerEnabled";
                sendUpdatesToUI.run();
            }
        }
        else{
            // No broadcast in this branch; the state is only stored.
            positionType = "none";
        }
        startForegroundNotification();

        // START_STICKY asks Android to recreate the service after it is killed for memory, which
        // runs onCreate again and restarts polling.
        return START_STICKY;
    }



    /**
     * When both providers end up off, switches to the "none" state, shows the turn-on-GPS
     * notification to a logged-in user, reports the off state once and broadcasts it.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d("TEST" , "onProviderDisabled: Provider Name: " + provider);

        if (provider.contains("network")) {
            isNetworkEnabled = false;
        } else if (provider.contains("gps")) {
            isGPSEnabled = false;
        }

        // These reads replace the flags set just above, so the decision below rests on the
        // manager's actual state, not on which provider sent the callback.
        isGPSEnabled = locationManager.
                isProviderEnabled(LocationManager.GPS_PROVIDER);

         isNetworkEnabled = locationManager.
                isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(!isNetworkEnabled && !isGPSEnabled){ //both gps and network are off post data serverside
            Log.d(TAG, "onProviderDisabled: both gps and network off");

            positionType = "none"; //no provider is enabled

            try {

                // The report below is sent whether or not the user is logged in; only the
                // notification depends on the login state.
                Boolean userLoggedInState = sharedPrefs.getBoolean("userLoggedInState", false);

                    Intent mainIntent = new Intent(getApplicationContext(), main.class);
                    NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Create Pending Intents.
                    PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, mainIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //ONGOING BUILD UPDATE NOTIFICATION
                    if(userLoggedInState) { //TEST IF LOGGED OUT FOR LOOKUP

                        Notification notification = new Notification.Builder(getApplicationContext(), "my_channel")
                                .setAutoCancel(true)
                                .setContentTitle("Please Turn on GPS")
                                .setContentText("Current Driver: " + sharedPrefs.getString("driver_id", "") + " " + sharedPrefs.getString("Name", ""))
                                .setChannelId("my_channel")
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                                .setContentIntent(mainPendingIntent)
                                .build();

                        mNotifyMgr.notify(1, notification);
                    }
                }

                // Re-read because the driver id may have changed since onStartCommand loaded it.
                driverId = sharedPrefs.getString("driver_id", "");
                gpsEnabledTaskInBackground = new GPSEnabledTaskInBackground(userid, driverId, phoneNumber, name, false);
                // Report the disabled state only once until a provider is enabled again
                if (!mGpsOffReportSent) {
                    Log.d(getClass().getSimpleName(), "onProviderDisabled: gpsEnabledTaskInBackground executed");
                    // The last constructor argument false marks this as the disabled report, and
                    // onProviderEnabled passes true.
                    gpsEnabledTaskInBackground.execute();
                    mGpsOffReportSent = true;
                }
            }catch(Exception e){
                Log.d("ERROR", "GPSTRACKER.onProviderDisabled(): JSON POST GPS OFF:  " + e.getMessage());
                e.printStackTrace();
            }

            // Only reached when both providers are off, so the UI shows the turn-on-GPS message.
            sendUpdatesToUI.run();
        }

        Log.d(TAG, "onProviderDisabled: " + provider);
    }

    /**
     * When GPS or the network provider comes back, reopens reporting of the next off period, tells
     * the UI it is searching and, for a logged-in user, reports the enabled state and shows the
     * searching notification.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (provider.contains("gps") || provider.contains("network")) {


            // Cleared so that the next time both providers go off another report is sent.
            mGpsOffReportSent = false;
            positionType = "providerEnabled";
            sendUpdatesToUI.run();

            Boolean userLoggedInState = sharedPrefs.getBoolean("userLoggedInState", false);


                if(userLoggedInState) {
                    driverId = sharedPrefs.getString("driver_id", "");
                    // Unlike the disabled report, this one is sent only for a logged-in user and
                    // on every enable event, without a once-only flag.
                    gpsEnabledTaskInBackground = new GPSEnabledTaskInBackground(userid, driverId, phoneNumber, name, true);
                    gpsEnabledTaskInBackground.execute();
                }


            Intent mainIntent = new Intent(getApplicationContext(), main.class);
            NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Create Pending Intents.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, mainIntent, PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ //ONGOING BUILD UPDATE NOTIFICATION
                if(userLoggedInState) { //TEST IF LOGGED OUT FOR LOOKUP

                    Notification notification = new Notification.Builder(getApplicationContext(), "my_channel")
                            .setAutoCancel(true)
                            .setContentTitle("Searching For Location...")
                            .setContentText("Current Driver: " + sharedPrefs.getString("driver_id", "") + " " + sharedPrefs.getString("Name", ""))
                            .setChannelId("my_channel")
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                            .setContentIntent(mainPendingIntent)
                            .build();

                    mNotifyMgr.notify(1, notification);
                }
            }

        }
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    /**
     * Left empty; provider status changes do not affect tracking.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


}
