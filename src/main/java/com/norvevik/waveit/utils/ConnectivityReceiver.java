/*
 * Reports network connectivity: the broadcast receiver works out whether an active network is
 * connected or connecting and passes that to one static listener, and isConnected answers the same
 * question on demand through the application context.
 */
package com.norvevik.waveit.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static and single, so setting a new listener replaces the previous one for every receiver
     * instance; null turns reporting off.
     */
    private static ConnectivityReceiverListener connectivityReceiverListener;

    public static void setConnectivityReceiverListener(ConnectivityReceiverListener connLiestener){
        connectivityReceiverListener=connLiestener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = null;
        boolean isConnection = false;

        // With no listener the broadcast is ignored without querying ConnectivityManager.
        if(connectivityReceiverListener != null){
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager !=null) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            // A null NetworkInfo, meaning no active network, gives false; a network that is still
            // connecting counts as connected.
            isConnection = networkInfo != null && networkInfo.isConnectedOrConnecting();
            connectivityReceiverListener.onNetworkConnectionChanged(isConnection);
        }
    }

    public interface ConnectivityReceiverListener{
        void onNetworkConnectionChanged(boolean isConnected);
    }

    public static boolean isConnected(){
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager !=null){
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
