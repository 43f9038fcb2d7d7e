/*
 * Shows one bid as two action-bar tabs: "Bid Details", backed by CurrentBidDetails, and "Bid
 * Transactions", backed by TabTransactionsFragment. Each tab is wired through TabListener. The
 * constructor stores selectTab=false, so the transactions tab opens first only if a caller
 * replaces the arguments with true before the fragment is added.
 */
package com.calberia.extracking.mybids.current;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calberia.extracking.R;
import com.calberia.extracking.TabListener;

public class TabsCurrentBid extends Fragment {
    public ActionBar.Tab Tab1, Tab2;
    /**
     * Both tab fragments are created once per TabsCurrentBid and handed to their listeners, so
     * switching tabs reuses the same instances.
     */
    Fragment fragmentTab1 = new CurrentBidDetails();
    Fragment fragmentTab2 = new TabTransactions.TabTransactionsFragment();
    private Context context;

    /**
     * setArguments only works before the fragment is added, so any caller overriding selectTab
     * must do so before committing it.
     */
    public TabsCurrentBid() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("selectTab", false);
        setArguments(bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_orderdetails, container, false);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("Bid Details");

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // These labels are overwritten by the setText calls further down.
        Tab1 = actionBar.newTab().setText("Tab1");
        Tab2 = actionBar.newTab().setText("Tab2");

        Tab1.setTabListener(new TabListener(fragmentTab1));
        Tab2.setTabListener(new TabListener(fragmentTab2));

        Tab1.setText("Bid Details");
        Tab2.setText("Bid Transactions");

        // Clears tabs left by an earlier visit so they are not duplicated. Adding Tab1 to the
        // emptied bar makes it the selected tab, which shows CurrentBidDetails.
        actionBar.removeAllTabs();

        actionBar.addTab(Tab1);
        actionBar.addTab(Tab2);

        // The key is always present from the constructor, so Tab2 is selected only when a caller
        // has set selectTab to true.
        if (getArguments().get("selectTab") != null) {
            if(getArguments().getBoolean("selectTab") == true) {
                Tab2.select();
            }
        }
        return rootView;
    }
}
