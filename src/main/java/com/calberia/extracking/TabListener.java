package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;

/**
 * Shows one fixed fragment in R.id.container while its tab is selected (orderdetailsfragment,
 * mybids.current.TabsCurrentBid). Selecting another tab replaces it in turn; unselect and reselect
 * do nothing, as in the tab listeners of ordertabs and MyBidsTabs.
 */
public class TabListener implements ActionBar.TabListener {

    /**
     * The same instance is put back each time the tab is selected, so its fields survive between
     * selections.
     */
    private final Fragment fragment;

    public TabListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        try {
            // Uses replace, not add, so only this tab's fragment stays in the container. The
            // action bar commits ft itself, so it is not committed here.
            ft.replace(R.id.container, fragment);
        } catch (Exception e) {
            // The error is only logged. The tab then shows as selected while the container keeps
            // its previous fragment.
            Log.d("ERROR: TabListener", "onTabSelected: " + e.getMessage());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
