/*
 * Hosts the signed-in screen. onCreate sets up shared preferences if ProjectEnvironment has none,
 * calls VolleyInstance.getVolleyInstance, registers for location broadcasts and starts the
 * services, then opens the section that the launching intent's action names. Menu items carry
 * their section index as their id, so menu picks and notice actions both go through showSection,
 * which builds the fragment and hands it to show to replace R.id.container. The receiver writes
 * location and getCurrentLocation reads it. Logout clears the signed-in flag, stops both services
 * and returns to login.
 */
package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.api.VolleyInstance;
import com.calberia.extracking.mybids.MyBidsTabs;
import com.calberia.extracking.mybids.current.TabTransactionsMyMessages;
import com.calberia.extracking.mybids.current.TabsCurrentBid;

/**
 * The screen after sign-in. Each section is picked from the action bar's menu and shown in
 * R.id.container; a notice opens the section its action names.
 */
public class main extends Activity {

    /**
     * Name of the private preferences file, used only when ProjectEnvironment holds no preferences
     * yet.
     */
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    /**
     * Titles in index order. Each index is also a menu item id and a case in showSection, so
     * entries 0 to 11 must stay in step with those cases: 0 is Home and 11 is logout.
     */
    private static final int[] SECTIONS = {R.string.title_section1, R.string.title_section2,
            R.string.title_section3, R.string.title_section4, R.string.title_section5,
            R.string.title_section6, R.string.title_section7, R.string.title_section8,
            R.string.title_section9, R.string.title_section10, R.string.title_section11,
            R.string.title_section12};
    SharedPreferences sharedPrefs;
    /**
     * Null until the first location broadcast arrives.
     */
    String location;

    // Keeps the last location GPSTracker broadcast, posted by status as the current city.
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            location = intent.getStringExtra("location");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A notice opens this screen without login, which sets these up otherwise.
        if (ProjectEnvironment.getProjectEnvironment().getSharedPreferences() == null) {
            ProjectEnvironment.getProjectEnvironment().setSharedPreferences(getApplicationContext().getSharedPreferences(APP_SHARED_PREFS, MODE_PRIVATE));
        }
        VolleyInstance.getVolleyInstance(getApplicationContext());
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        // Registered before the services start, so a broadcast that GPSTracker sends right away
        // can still reach this receiver. onDestroy unregisters it.
        registerReceiver(locationReceiver, new IntentFilter(GPSTracker.BROADCAST_ACTION));
        // Starts GPSTracker and orderListener while signed in, as after a boot.
        new BootCompleteReceiver().onReceive(this, getIntent());

        // Only a fresh start opens a section. On re-creation the FragmentManager restores the
        // fragment that was shown.
        if (savedInstanceState == null) {
            open(getIntent().getAction());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this notice rather than the intent that
        // first started the activity.
        setIntent(intent);
        open(intent.getAction());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    public String getCurrentLocation() {
        // Gives an empty string when no broadcast has arrived and no "totaladdress" is saved.
        return location != null ? location : sharedPrefs.getString("totaladdress", "");
    }

    /**
     * Notice actions: "1" orders, "2" messages, "3" the chat, "4" my bids, "5" the bid's
     * transactions; any other opens Home.
     */
    void open(String action) {
        if ("3".equals(action)) {
            // This path and the "5" path skip showSection, so the action bar title is left as it
            // was.
            show(new TabTransactionsMyMessages.MyMessagesFragment());
        } else if ("5".equals(action)) {
            Fragment fragment = new TabsCurrentBid();
            Bundle args = new Bundle();
            // TabsCurrentBid receives selectTab=true in its arguments bundle.
            args.putBoolean("selectTab", true);
            fragment.setArguments(args);
            show(fragment);
        } else {
            // Example: action "4" gives section 9, MyBidsTabs. A null action, or any action not
            // listed, gives 0, Home.
            showSection("1".equals(action) ? 1 : "2".equals(action) ? 2 : "4".equals(action) ? 9 : 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SECTIONS.length; i++) {
            // The item id and the item order are both the array index, and onOptionsItemSelected
            // passes that index straight to showSection.
            menu.add(Menu.NONE, i, i, SECTIONS[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showSection(item.getItemId());
        return true;
    }

    void showSection(int section) {
        Fragment fragment;
        // Case 0 falls to the default, Home. Case 11 returns before setting a title or showing a
        // fragment, because logout finishes the activity.
        switch (section) {
            case 1: fragment = new ordertabs(); break;
            case 2: fragment = new messages.messagesfragment(); break;
            case 3: fragment = new status.statusfragment(); break;
            case 4: fragment = new vehicle.vehiclefragment(); break;
            case 5: fragment = new privacypolicy.privacyfragment(); break;
            case 6: fragment = new myperformance.myperformancefragment(); break;
            case 7: fragment = new mysettlementsfragment(); break;
            case 8: fragment = new DriverPlacementFragment(); break;
            case 9: fragment = new MyBidsTabs(); break;
            case 10: fragment = new FeedbackFragment(); break;
            case 11: logout(); return;
            default: fragment = new home.homefragment();
        }
        // The title uses the same index. For example, section 7 shows title_section8.
        getActionBar().setTitle(SECTIONS[section]);
        show(fragment);
    }

    void show(Fragment fragment) {
        ActionBar bar = getActionBar();
        // Clears any tabs a previous section added, such as those run by TabListener, and restores
        // standard navigation before the new fragment goes in.
        bar.removeAllTabs();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous section.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    void logout() {
        // ex_id is read once here, then sent with the logout request and saved again as
        // ex_id_last.
        String exId = sharedPrefs.getString("ex_id", "");
        // Started with execute(), so logout goes on without waiting for the request. Any missing
        // key is sent as an empty string.
        new LogoutTaskInBackground(exId, sharedPrefs.getString("driver_id", ""), sharedPrefs.getString("Name", ""),
                sharedPrefs.getString("mobile_phone", ""), sharedPrefs.getString("class_id", "")).execute();
        // commit() writes synchronously, so the flag is stored before the services stop and login
        // opens.
        sharedPrefs.edit().putBoolean("userLoggedInState", false).putString("ex_id_last", exId).commit();
        stopService(new Intent(this, GPSTracker.class));
        stopService(new Intent(this, orderListener.class));
        // CLEAR_TOP removes any activities above an existing login, and finish() then closes this
        // screen.
        startActivity(new Intent(this, login.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
