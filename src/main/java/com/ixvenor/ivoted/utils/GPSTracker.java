package com.ixvenor.ivoted.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Follows the device's position with Play services' fused location provider and hands each fix to
 * the host activity's onLocationChange. When GPS is off it asks the user to turn it on; the answer
 * comes back to the host's onActivityResult with request code 199.
 */
public class GPSTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /* The activity that creates the tracker must implement this interface to receive the fixes. */
    public interface ILocationListener {
        void onLocationChange(Double lat, Double lon, Double accuracy, Double elevation);
    }

    public static final int REQUEST_ENABLE_GPS = 199;
    static final int REQUEST_LOCATION_PERMISSION = 20;

    /**
     * Built only when Play services is available, else null.
     */
    public GoogleApiClient mGoogleApiClient;
    Activity mActivity;
    ILocationListener mListener;
    AlertDialog mGPSEnableDialog;

    public GPSTracker(Activity activity) {
        mActivity = activity;
        mListener = (ILocationListener) activity;
        checkGPSandGooglePlayServices();
    }

    /**
     * Builds the client when Play services is available, and asks to turn GPS on when it is off.
     */
    public void checkGPSandGooglePlayServices() {
        if (mGoogleApiClient == null && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS) {
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        showGPSEnableDialog();
    }

    public void connect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Requests high accuracy updates, or asks for the location permission; once it is granted, the
     * next resume connects again and lands here.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client connects again by itself
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e("GPSTracker", "Location services failed: " + result.getErrorMessage());
    }

    @Override
    public void onLocationChanged(Location location) {
        mListener.onLocationChange(location.getLatitude(), location.getLongitude(),
                (double) location.getAccuracy(), location.getAltitude());
    }

    /**
     * Stops the updates and disconnects, so that the next connect asks for them again.
     */
    public void quitLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * While GPS is off, asks the user to turn it on in the location settings.
     */
    public void showGPSEnableDialog() {
        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (mGPSEnableDialog != null && mGPSEnableDialog.isShowing())) {
            return;
        }
        mGPSEnableDialog = new AlertDialog.Builder(mActivity)
                .setTitle("GPS IS OFF")
                .setMessage("Turn on location so that the report holds the polling station's position")
                .setCancelable(false)
                .setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
                    }
                })
                .show();
    }
}
