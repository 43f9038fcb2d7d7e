package com.calberia.extracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.lang.reflect.Method;

public class CheckDataIsEnabled {

    CheckDataIsEnabled(){};

    public static boolean isMobileDataEnabled(Context context){
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean activeNetworkValidated = false;


        try {

            // getActiveNetwork and validated capabilities exist only from API 23, so older devices
            // never report a validated network here.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activeNetworkValidated = isActiveNetworkValidated(cm);


            }


            // The setting is read through a non-public method by reflection; any failure leaves
            // mobileDataEnabled false instead of throwing.
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessing the private API
            e.printStackTrace();
        }

        //A validated active network with mobile data off counts as enabled,
        //otherwise the mobile data setting is returned.
        if(activeNetworkValidated && !mobileDataEnabled){
        return true;
        }
        else
        {
            return mobileDataEnabled;
        }

    }



    /**
     * Returns true only on API 23 and later when an active network exists and is validated; its
     * transport is not checked, so a validated cellular link also counts.
     */
    public static boolean isActiveNetworkValidated(ConnectivityManager connectivityManager) {
        boolean connected = false;

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check whether the active network is validated
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(
                            connectivityManager.getActiveNetwork());
            if (capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                connected = true;
        }
        return connected;

    }
}
