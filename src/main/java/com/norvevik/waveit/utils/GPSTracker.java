package com.norvevik.waveit.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.norvevik.waveit.R;
import com.norvevik.waveit.activities.DetailShowActivity;
import com.norvevik.waveit.activities.LaunchActivity;
import com.norvevik.waveit.activities.ShowDisplayActivity;
import com.norvevik.waveit.activities.ShowListActivity;

/**
 * Listens for location fixes. mContext must be an Activity because this class requests
 * permissions, starts activities for result, and may finish it.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates come at least 60,000 ms and 10 m apart. The threshold is 120,000 ms.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
    private static final int TIME_DIFFERENCE_THRESHOLD = 2 * 60 * 1000;
    private static final String TAG = "GPSTracker";
    // flag for GPS status
    private boolean isGPSEnabled = false;
    // flag for network status
    private boolean isNetworkEnabled = false;
    // flag for GPS Tracking is enabled
    public boolean canGetLocation = false;
    public boolean isGpsAlertShowed;
    private Location location; // location
    private double latitude; // latitude
    private double longitude; // longitude
    private double altitude; // altitude
    private double accuracy; // accuracy
    private final Activity mContext;
    private LocationManager locationManager;

    public GPSTracker(Activity context) {
        this.mContext = context;
        init();
    }


    /**
     * Without ACCESS_FINE_LOCATION, Android M and above asks for it, with a rationale dialog first
     * when the system wants one; below M nothing happens. permissionGranted() runs this method
     * again, and REQUEST_LOCATION is what the activity's permission result receives.
     */
    private void init() {
        try {
            if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                    if(mContext.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.msg_gps_permission).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(mContext, permissions, Constants.REQUEST_LOCATION);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }else{
                        ActivityCompat.requestPermissions(mContext, permissions, Constants.REQUEST_LOCATION);
                    }
                }
            }else{
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                // getting GPS status
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // When no provider is enabled, no updates are registered; only the settings alert
                // is shown.
                if (!isGPSEnabled && !isNetworkEnabled) {
                    // no network provider is enabled
                    this.canGetLocation = false;
                    showSettingsAlert();
                } else {
                    // Updates are registered for the criteria's best provider and for each enabled
                    // provider. The first non-null last-known fix is kept; later ones replace it
                    // only when isBetterLocation accepts them.
                    String provider = getProviderName();
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        Location bestLastLocation = locationManager.getLastKnownLocation(provider);
                        updateLocation(bestLastLocation);
                    }
                    // First get location from Network Provider
                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            Location bestLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            updateLocation(bestLastLocation);
                        }
                    }
                    // then Get the location from GPS
                    if (isGPSEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            Location bestLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            updateLocation(bestLastLocation);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("Error : Location","Impossible to connect to LocationManager",e);
        }
    }


    @SuppressWarnings({"MissingPermission"})
    private String getProviderName() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        return locationManager.getBestProvider(criteria, true); //name of the provider
    }

    public Location getLocation() {
        return location;
    }

    /**
     * A fix at exactly 0.0 latitude or longitude counts as no fix. Any other fix sets
     * canGetLocation, even if it is rejected. The method returns true only when the fix replaced
     * the current one and was stored.
     */
    private boolean updateLocation(Location loc) {
        if(loc != null && ( loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0)){
            this.canGetLocation = true;
            if(isBetterLocation(getLocation(), loc)) {
                    location = loc;
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                new UserRepository(mContext).storeLastKnownLocation(latitude, longitude);
                return true;
            }
        }
        return false;
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopUsingGPS(String tag) {
        // removeUpdates drops this listener from every provider it was registered with.
        if (locationManager != null && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    public double getAltitude() {
        if (location != null) {
            altitude = location.getAltitude();
        }

        // return altitude
        return altitude;
    }

    public double getAccuracy() {
        if (location != null) {
            accuracy = location.getAccuracy();
        }

        // return accuracy
        return accuracy;
    }

    /**
     * Function to check GPS/wifi enabled
     *
     * @return boolean
     */
    public boolean canGetLocation(boolean showAlert) {
        // Provider flags are read again on each call. If the service is null, the previous flags
        // are kept.
        this.locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // getting GPS status
        if(locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            canGetLocation = false;
            if(showAlert)
                showSettingsAlert();
        }else {
            canGetLocation = true;
        }

        return canGetLocation;

    }

    /**
     * Function to show settings alert dialog
     */
    public void showSettingsAlert( ) {

        // && binds tighter than ||, so below M the alert shows every time. On M and above it needs
        // the permission and isGpsAlertShowed set to false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && !isGpsAlertShowed) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(mContext.getString(R.string.title_error_gps));
                alertDialog.setMessage(mContext.getString(R.string.msg_error_gps));
                alertDialog.setIcon(R.drawable.ic_error_outline_white_18dp);
                alertDialog.setPositiveButton(mContext.getString(R.string.label_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // REQUEST_GPS_SETTINGS goes to the activity's onActivityResult.
                        // isGpsAlertShowed stays true on this path, so on M and above the alert
                        // will not show again until Cancel resets it.
                        mContext.startActivityForResult(intent, Constants.REQUEST_GPS_SETTINGS);
                    }
                });

                alertDialog.setNegativeButton(mContext.getString(R.string.label_cancel_low), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomAlertDialog.openDialogLocationOff(mContext);
                        isGpsAlertShowed = false;
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
                // Set only after show(), so the flag marks an alert that has been shown.
                isGpsAlertShowed = true;
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param currentBestLocation  The current Location fix, to which you want to compare the objectives one
     * @param objectiveLocation  The next Location fix to which you want to compare
     * @return     true if objectiveLocation should replace currentBestLocation, based on recency and accuracy.
     */
    boolean isBetterLocation(Location currentBestLocation, Location objectiveLocation) {
        // With no usable current fix, any candidate is accepted.
        if (currentBestLocation == null || (Double.compare(currentBestLocation.getLatitude(),0)==0 && Double.compare(currentBestLocation.getLongitude(),0)==0)) {
            // An old objectiveLocation is better than nothing
        return true;
    }

    // Check whether the new objectiveLocation fix is newer or older
    boolean isMoreRecentReading = objectiveLocation.getTime() > currentBestLocation.getTime();

    // Check whether the new objectiveLocation fix is more or less accurate
    boolean isMoreAccurateReading = objectiveLocation.getAccuracy() < currentBestLocation.getAccuracy();

    // A lower accuracy value is better; for example, 5 m beats 20 m. A fix that is older than, or
    // the same age as, the current one is never accepted.
    if(isMoreRecentReading && isMoreAccurateReading) {
        return true;
    }else if(!isMoreAccurateReading && isMoreRecentReading){
        // more recent but not as accurate: it replaces the current fix only once that is older
        // than the threshold
        long timeDifference = objectiveLocation.getTime() - currentBestLocation.getTime();
        if(timeDifference > TIME_DIFFERENCE_THRESHOLD) {
            return true;
        }
    }

    return false;
}

    /**
     * Registers for updates now that the permission exists.
     */
    public void permissionGranted(){
        init();
    }

    /**
     * Explains why the permission is needed; OK finishes the activity.
     */
    public void permissionDenied(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.msg_gps_permission).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mContext.finish();
            }
        });
        builder.create().show();
    }


    /**
     * Every fix goes through updateLocation. The refresh runs only when the first fix was accepted
     * and the app is visible.
     */
    @Override
    public void onLocationChanged(Location loc) {
        // Refresh the current screen once a first usable location arrives
        boolean hadLocation = location != null;
        if(updateLocation(loc) && !hadLocation && MainApplication.isApplicationVisible()) {
            Log.w(TAG,"onLocationChanged updating view ");
            if (mContext instanceof LaunchActivity) {
                ((LaunchActivity) mContext).getConstantLists();
            }else if(mContext instanceof ShowListActivity){
                ((ShowListActivity) mContext).loadShows();
            }else if(mContext instanceof ShowDisplayActivity){
                ((ShowDisplayActivity) mContext).getNewCommands();
            }
        }
        // DetailShowActivity is refreshed on every fix while the app is visible, apart from the
        // first-fix check.
        if(MainApplication.isApplicationVisible()) {
            if(mContext instanceof DetailShowActivity){
                ((DetailShowActivity)mContext).updateShowLocation();
            }
         }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
