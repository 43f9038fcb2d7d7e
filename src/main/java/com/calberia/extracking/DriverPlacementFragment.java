/*
 * Shows a hybrid map with date-range and radius inputs, and on search fetches areas around the map
 * centre from a web service and marks each one. onCreateView wires the from and to date pickers, a
 * four-value radius dialog and the search button. onMapReady centres the map on stored coordinates
 * when fine-location permission is granted. GetSearchAreasTask builds the request from dLat,
 * dLong, dateFrom, dateTo and radiusString in the background and parses the JSON reply into
 * searchAreaList. On the main thread it then adds markers and zooms around currentLoc according to
 * the radius. One Calendar, myCalendar, backs both date pickers, so each picker opens on the last
 * day set in either of them.
 */
package com.calberia.extracking;

import android.Manifest;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverPlacementFragment extends Fragment implements OnMapReadyCallback {


    /**
     * Request code sent with the location permission request in onMapReady.
     */
    public static final int MY_LOCATION_REQUEST_CODE = 1;

    protected static final int REQUEST_CHECK_SETTINGS = 1;

    private static final String APP_SHARED_PREFS = "extracking_preferences"; //  Shared Pref name
    SharedPreferences sharedPrefs;

    LatLng currentLoc;

    Context context;
    MapView mapView;

    /**
     * Default centre used for the search and for currentLoc until onMapReady reads stored
     * coordinates.
     */
    double dLat = 41.8781;
    double dLong = -87.6298;

    String userid;

    EditText edittextdatefrom;
    EditText edittextdateto;
    EditText edittextrange;

    /**
     * Shared by both date pickers: each listener writes the picked day into it, and the label
     * update reads it back.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Start and end of the search range as sent to the service; after onCreateView they change
     * only through updateFromLabel and updateToLabel.
     */
    Date dateFrom = new Date();
    Date dateTo = new Date();

    Integer radiusInteger = 150;
    /**
     * Sent in the request and used to choose the zoom; it only ever holds the initial 150 or one
     * of the picker's values.
     */
    String radiusString = "150";

    Button btnPickerOk;
    Button btnPickerCancel;

    /**
     * Long-form date strings rebuilt by formatDateObjects just before each request.
     */
    String dateFromString;
    String dateToString;

    /**
     * Holds the last parsed reply; it is reassigned on every search, and set to an empty array
     * when parsing fails.
     */
    JSONArray jArray;
    SearchAreaList item_details;
    /**
     * Latest search result: replaced by the background task and read by setMarkers on the main
     * thread.
     */
    ArrayList<SearchAreaList> searchAreaList;




    // Google Map
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_placement_map, container, false);
        super.onCreate(savedInstanceState);

        this.context = getActivity();

        // Precondition: ProjectEnvironment must already hold the preferences, or the next line
        // throws.
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
        // Falls back to the literal "ex_id" when no id is stored.
        userid = sharedPrefs.getString("ex_id", "ex_id");

        edittextdatefrom = (EditText) rootView.findViewById(R.id.datefrom);
        edittextdateto = (EditText) rootView.findViewById(R.id.dateto);
        edittextrange = (EditText) rootView.findViewById(R.id.range);

        Button btnSearch = (Button) rootView.findViewById(R.id.btnSearch);

        //setrange text
        edittextrange.setText(radiusString);

        // Steps back three months so the from label and dateFrom start three months before now,
        // for example a day in June gives the same day in March. A fresh calendar then gives today
        // for the to label.
        myCalendar.add(Calendar.MONTH, -3);
        updateFromLabel();
        myCalendar = Calendar.getInstance();

        // display the current date
        updateToLabel();

        final Dialog d = new Dialog(context);
        d.setTitle("Range");
        d.setContentView(R.layout.dialog);
        // Radius choices in display order: picker values 0 to 3 index this array, and value 1
        // preselects 150.
        final String[] data = {"75","150","200","300"};
        final NumberPicker numberPicker = (NumberPicker) d.findViewById(R.id.numberPicker1);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(3);
        numberPicker.setDisplayedValues(data);
        numberPicker.setValue(1);
        // Without wrapping, scrolling stops at 75 and 300 instead of cycling.
        numberPicker.setWrapSelectorWheel(false);
        // Blocks focus on the picker's inner text field, so a value can only be scrolled to, not
        // typed.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        btnPickerCancel = (Button) d.findViewById(R.id.btnCancel);
        btnPickerOk = (Button) d.findViewById(R.id.btnOk);

        ActionBar actionBar = getActivity().getActionBar();
        SpannableString s = new SpannableString(getString(R.string.title_section9));
        // Shrinks the whole title to 75% of its normal size.
        s.setSpan(new RelativeSizeSpan(0.75f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Update the action bar title with the resized text
        actionBar.setTitle(s);

        mapView = (MapView) rootView.findViewById(R.id.mapview);
        // A failed initialisation is only logged, and the map view is still created below.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // MapView needs onCreate forwarded before getMapAsync, which later delivers the map to
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // date picker dialog
        final DatePickerDialog.OnDateSetListener datefromlistener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // The picked day goes into the shared calendar, so the to picker also opens on
                // this day afterwards.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateFromLabel();
            }

        };

        // date picker dialog
        final DatePickerDialog.OnDateSetListener datetolistener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Same steps as the from listener, but the result goes to the end date.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateToLabel();
            }

        };

        edittextrange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is built once and reused, so the picker keeps its last position
                // between openings.
                d.show();

            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click starts a new task, because an AsyncTask instance can run only once.
                new GetSearchAreasTask().execute();
            }
        });

        btnPickerCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves radiusString and the range text as they were.
                d.cancel();
                radiusInteger = 10;
            }
        });

        btnPickerOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value indexes data; for example, value 2 sets both the text and
                // radiusString to 200.
                Integer newValue = numberPicker.getValue();
                d.cancel();
                edittextrange.setText(data[newValue]);
                radiusString = data[newValue];
            }
        });

        edittextdatefrom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens on myCalendar's day, not on dateFrom: today at first, later the last day
                // picked in either dialog.
                new DatePickerDialog(context, datefromlistener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        edittextdateto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                new DatePickerDialog(context, datetolistener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        return rootView;
    }

    // The map view follows this fragment's lifecycle: resumed and paused with it, destroyed with
    // its view, and told of low memory.
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        boolean MyLocation_Enable = false;

            // For showing a move to my location button
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        //get permission for "Location"
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            MyLocation_Enable = true;
        }

        if (MyLocation_Enable) { //falls back to the Chicago coordinates when no position is stored
            // For showing the blue location dot on the map
            mMap.setMyLocationEnabled(true);

            // Coordinates are stored as floats, and the defaults match the field defaults, so a
            // missing position leaves the centre unchanged.
            Float latitude = sharedPrefs.getFloat("latitude", 41.8781F);
            Float longitude = sharedPrefs.getFloat("longitude", -87.6298F);

            dLat = latitude.doubleValue();
            dLong = longitude.doubleValue();

            Log.d("TEST:", "DriverPlacementFragment.onMapReady: flat: " + latitude + " flong: " + longitude);

            currentLoc = new LatLng(dLat, dLong);
            // Zoom 11.5 around the stored position; a later search zooms again by radius.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 11.5F));
        } else {
            // When permission is missing, the search and its zoom step use the default centre.
            currentLoc = new LatLng(dLat, dLong);
            // The camera is not moved on this path, and the permission answer goes to the activity
            // with MY_LOCATION_REQUEST_CODE.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_LOCATION_REQUEST_CODE);
        }
    }


    /**
     * Runs one search. It shows a progress dialog, fetches and parses areas off the main thread,
     * then draws markers and dismisses the dialog.
     */
    private class GetSearchAreasTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progress;
        /**
         * Raw reply for this run; getJsonSearchAreasArray sets it, and getSearchAreaObjects then
         * reads it.
         */
        JSONArray searchAreaArray;

        @Override
        protected void onPreExecute() {

            progress = new ProgressDialog(getActivity());
            progress.setMessage("Searching the Area...");
            progress.show();

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Order matters: getSearchAreaObjects reads searchAreaArray, so it must be set
                // first.
                searchAreaArray = getJsonSearchAreasArray();
                searchAreaList = new ArrayList<>();
                searchAreaList = getSearchAreaObjects();
                // onPostExecute ignores the returned string; results reach it through
                // searchAreaList.
                return(searchAreaArray.toString());
            } catch (Exception e) {
                Log.d("ERROR", "DriverPlacementFragment.doInBackground: " + e.getMessage());
                // Any exception is logged and an empty string returned; setMarkers still runs with
                // whatever searchAreaList holds.
                return new String();
            }
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // Runs on the main thread, where the map may be changed.
            setMarkers();
            progress.dismiss();
        }



        private void setMarkers() {
            try {
                // Old markers are removed first, so only this search's areas remain.
                mMap.clear();
                if (searchAreaList != null) {
                    //loop through search areas and add markers one by one
                    String lat;
                    String lon;
                    String origin;
                    LatLng latLng;
                    String milesAway;
                    for (SearchAreaList searchArea : searchAreaList) {
                        lat = searchArea.getLat();
                        lon = searchArea.getLon();
                        origin = searchArea.getOrigin();
                        milesAway = searchArea.getMilesAway();

                        // Lat, Lon and MilesAway arrive as strings. A value that does not parse
                        // throws to the catch below, which keeps the markers already added but
                        // skips the zoom.
                        latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                        Double milesAwayDouble = new Double(milesAway);
                        // The distance is truncated for the title; for example, 12.9 gives
                        // "(12mi)" after the origin.
                        Integer milesAwayInt = milesAwayDouble.intValue();

                        mMap.addMarker(new MarkerOptions().position(latLng).title(origin + " (" + milesAwayInt.toString() + "mi)"));
                    }
                }
                // Zoom by radius: 75 gives 10.5, 150 gives 8.5, and 200 or 300 give 7.0. A radius
                // outside 50 to 300 leaves the camera where it is.
                Integer radius = Integer.parseInt(radiusString);
                if (radius >= 50 && radius < 100) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 10.5F));
                } else if (radius >= 100 && radius < 200) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 8.5F));
                } else if (radius >= 200 && radius <= 300) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 7.0F));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private JSONArray getJsonSearchAreasArray() {
            // Formats the dates first, so dateFromString and dateToString match the current picks.
            formatDateObjects();

            String url = "";
            try {
                // The centre, both long-form dates and the radius form the path segments.
                // URLEncoder writes spaces as '+', which the replace turns into %20, so "June 05,"
                // becomes "June%2005%2C".
                url = "https://dev.service.example" + ":225/ExTrackingDriverPlacement/" + dLat + "/" + dLong + "/" + URLEncoder.encode(dateFromString, "UTF-8").replaceAll("\\+", "%20") + "/" + URLEncoder.encode(dateToString, "UTF-8").replaceAll("\\+", "%20") + "/" + radiusString;

            } catch (Exception ex) {

            }
            Log.d("URL", "getJsonSearchAreasObject: " + url);

            Apicall apicall = new Apicall();
            // The reply is read from searchAreaStr right after this returns, so the call must
            // finish the request before returning.
            apicall.getSearchArea(url);

            try {
                // If parsing fails, the search finds no areas rather than those of the previous
                // search.
                jArray = new JSONArray(apicall.searchAreaStr);

            } catch (Exception e) {
                e.printStackTrace();
                jArray = new JSONArray();

            }
            Log.d(getTag(), "getJsonSearchAreasArray: " + jArray.toString());
            return jArray;
        }


        /**
         * Builds one SearchAreaList per JSON object. All six keys must be present, since getString
         * throws on a missing key.
         */
        private ArrayList<SearchAreaList> getSearchAreaObjects() {
            String Origin;
            String OriginCount;
            String Lat;
            String Lon;
            String OriginName;
            String MilesAway;

            ArrayList<SearchAreaList> searchAreaList = new ArrayList<>();
            try {
                for (int i = 0; i < searchAreaArray.length(); i++) {
                    item_details = new SearchAreaList();
                    JSONObject json_data = searchAreaArray.getJSONObject(i);

                    Origin = json_data.getString("Origin");
                    OriginCount = json_data.getString("OriginCount");
                    Lat = json_data.getString("Lat");
                    Lon = json_data.getString("Lon");
                    OriginName = json_data.getString("OriginName");
                    MilesAway = json_data.getString("MilesAway");

                    item_details.setOrigin(Origin);
                    item_details.setOriginCount(OriginCount);
                    item_details.setLat(Lat);
                    item_details.setLon(Lon);
                    item_details.setOriginName(OriginName);
                    item_details.setMilesAway(MilesAway);

                    searchAreaList.add(item_details);


                }

            } catch (Exception e) {
                // This runs on the background thread, so the Toast is shown on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Network Connection Unavailable", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("ERROR: ", "DriverPlacementFragment.getSearchAreaObject: " + e.getMessage());

                // On any parse error the user is also sent to the login screen; CLEAR_TOP closes
                // the activities above it if it is already in the stack.
                Intent intent = new Intent(getActivity(), login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Entries added before an error are still returned.
            return searchAreaList;
        }
    }
    /**
     * Long month name, two-digit day and four-digit year, with no space after the comma, in US
     * English for the request path.
     */
    private void formatDateObjects() {

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);
        dateFromString = sdf.format(dateFrom);
        dateToString = sdf.format(dateTo);

    }

    /**
     * Sets the from label in MM/dd/yy and dateFrom to the calendar's moment, time of day included.
     */
    private void updateFromLabel() {
        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edittextdatefrom.setText(sdf.format(myCalendar.getTime()));
        dateFrom = myCalendar.getTime();
    }

    /**
     * Same steps as updateFromLabel, for the end of the range.
     */
    private void updateToLabel() {
        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        edittextdateto.setText(sdf.format(myCalendar.getTime()));
        dateTo = myCalendar.getTime();
    }

}
