/*
 * Shows a web home page inside a fragment, choosing the page by the user's class_id from the
 * shared preferences. The enclosing activity sets no content of its own.
 */
package com.calberia.extracking;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calberia.extracking.api.ProjectEnvironment;

public class home extends Activity {
    private WebView webView;

    @Override
    public void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    public static class homefragment extends Fragment {

        private static final String APP_SHARED_PREFS = "extracking_preferences"; //  Name of the file -.xml
        SharedPreferences sharedPrefs;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_home, container, false);

            sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

            String driver_type = sharedPrefs.getString("class_id", "");  // 0:driver, 5:carrier, 999: agent


            WebView myWebView = (WebView) v.findViewById(R.id.webView1);
            // Initial scale 1 together with overview mode and a wide viewport loads the page
            // zoomed out to fit the screen width.
            myWebView.setInitialScale(1);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);

            myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Scrollbars stay visible and overlay the edge of the page.
            myWebView.setScrollbarFadingEnabled(false);

            // Only class ids 0, 5 and 999 load a page, as Driver, Carrier and Agent; any other
            // value, including a missing key read as empty, leaves the WebView blank.
            if (driver_type.equals("0")) {
                myWebView.loadUrl("https://onlinetracking.fleet.example/ExHome.aspx?drivertype=Driver");
            } else if (driver_type.equals("5")) {
                myWebView.loadUrl("https://onlinetracking.fleet.example/ExHome.aspx?drivertype=Carrier");
            } else if (driver_type.equals("999")) {
                myWebView.loadUrl("https://onlinetracking.fleet.example/ExHome.aspx?drivertype=Agent");
            }

            return v;
        }
    }


}
