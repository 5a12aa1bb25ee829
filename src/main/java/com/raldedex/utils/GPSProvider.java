/*
 * Wraps the Google Play services location client for one host screen, which must implement
 * GPSProviderListener and receives connection, failure and location callbacks. getInstance keeps a
 * single provider and rebuilds it when a different host asks for one. Building a provider creates
 * the location request and starts an asynchronous connect. Once onConnected fires, periodic
 * updates are requested and forwarded to the host, while getCurrentLocation only reads the last
 * known fix from a connected client. When there is no fix, Play services are unavailable or the
 * connection fails, the code shows toasts, settings dialogs or Play services error dialogs on the
 * host's activity, which every method shares with the callback field.
 */
package com.raldedex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.raldedex.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class GPSProvider implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Shared provider handed out by getInstance; it is replaced whenever the caller's host differs
     * from the current callback.
     */
    private static GPSProvider instance;
    private static int contador = 0;

    /** CALLBACK DE LISTENERS PROVIDER **/
    private GPSProviderListener callback;
    /** CLASE LOCATION REQUEST **/
    private LocationRequest mLocationRequest;
    /** LOCATION CLIENT **/
    private LocationClient mLocationClient;
    /** B : SHOW SETTINGS GPS **/
    private AlertDialog.Builder alert;
    /** ACTIVITY **/
    private FragmentActivity activity;

    /** ESTA ES LA CONSTANTE QUE SE ENVIA AL LANZAR EL INTENTO PARA RESOLUCION DE CONNECTION **/
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Host-side callbacks; the constructor casts the host to this type, so every host passed to
     * getInstance must implement it.
     */
    public interface GPSProviderListener {
        void onLocationChangedProvider(Location location);
        void onConnectedProvider();
        void onConnectionFailedProvider();
    }

    /**
     * GPS PROVIDER, SINGETON CLASS
     **/
    public static <SomeContext> GPSProvider getInstance(SomeContext activity) {
        // A new host gets a provider bound to it, not to an earlier, maybe destroyed, one.
        if(instance == null || instance.callback != activity) { instance = new GPSProvider(activity); }
        // Because the check compares with callback, a provider whose listener was changed through
        // setLocationListener is rebuilt on the next getInstance call from the original host.
        return instance;
    }

    /**
     * PRIVATE: DEBEMOS IMPLEMENTAR GPSProviderListener ****
     **/
    private<SomeContext > GPSProvider(SomeContext host) {

        // VERIFICAMOS QUE EL CONTEXTO IMPLEMENTE EL INTERFACE
        try { this.callback = (GPSProviderListener) host; }catch (ClassCastException e) { throw new ClassCastException(host.toString() + " Debes implementar GPSProviderListener"); }

        // The activity comes from the host itself when it is a FragmentActivity, or from the
        // fragment's getActivity when it is a Fragment; for any other host it stays null and the
        // second exception is only printed.
        try { activity = (FragmentActivity) host;  }catch (Exception e) {
            try { Fragment f = (Fragment) host; activity = f.getActivity(); }catch (Exception f) {f.printStackTrace();}
        }
        // INICIAMOS LOS LISTENERS
        initListeners();
    }

    /**
     * INIT LISTENERS : CREAMOS LA INICIALIZAMOS LOCATION CLIENT Y LOCATION SERVICE.
     **/
    private void initListeners() {

        // CREAMOS ELA SOLICITOR DE LOCATION FIRST
        mLocationRequest = LocationRequest.create();
        // Updates are requested every 10000 ms at low-power priority and are accepted as often as
        // every 1000 ms.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setFastestInterval(1 * 1000); // update maximo 1 segundo del interval 1

        // CONEXION CON SERVICES
        mLocationClient = new LocationClient(activity, this, this);
        // connect returns at once and the result arrives later through onConnected or
        // onConnectionFailed; onConnected reads mLocationRequest, so the request must be built
        // before this call.
        mLocationClient.connect();

    }

    /**
     * GET CURRENT LOCATION
     **/
    public Location getCurrentLocation() throws GPSProviderException {

        // Stays null, and is returned as null, when the client is missing or not yet connected, or
        // when Play services are unavailable.
        Location currentLocation = null;

        // A client that is not connected, including after setLocationListener(null), gives a toast
        // and a null result instead of an exception.
        if(mLocationClient != null && !mLocationClient.isConnecting() && mLocationClient.isConnected()) {
            // IS GOOGLE SERVICES AVAILABLE ?
            if(servicesConnected()) {

                contador++;
                // GETTING THE LOCATION
                currentLocation = mLocationClient.getLastLocation();

                // OPCION 1 / LOCATION ES NULLO SEGURAMENTE HAY QUE CALCULAR NUEVA TAMBIE N CON GPS|WIFI
                if(currentLocation == null) {

                    // VEMOS LOS PROVIDER
                    LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
                    // The provider states choose the prompt: both on gives a waiting toast, GPS
                    // off gives the GPS settings dialog whatever the network state, and GPS on
                    // with network off gives the Wi-Fi settings dialog.
                    boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    /** LOS PROVIDER ESTAN ACTIVADOS **/
                    if(gpsEnabled && networkEnabled) {
                        Util.showToast(activity, activity.getString(R.string.getting_location));
                    }else if(!gpsEnabled) {
                        showDialogSettings(EnumSettings.SETTINGS_GPS);
                    }else if(!networkEnabled) {
                        showDialogSettings(EnumSettings.SETTINGS_WIFI);
                    }else {
                        Util.showToast(activity, activity.getString(R.string.trying_get_location));
                    }

                    // Every case with no last fix ends here after its prompt, so callers must
                    // catch this exception and can retry later or wait for
                    // onLocationChangedProvider.
                    throw new GPSProviderException();
                }

                if(Util.DEBUG) { }

            }
        }else {
            Util.showToast(activity, activity.getString(R.string.trying_get_location));
        }
        return currentLocation;
    }

    /**
     * SET ONLOCATIONCHANGED LISTENER
     * NOS PERMITE DEFINIR TODA LA LOGICA DE LISTENERS OK
     */
    public void setLocationListener(GPSProviderListener listener) {
        // The new listener replaces the host as the callback target; the activity used for dialogs
        // and settings screens is not changed.
        this.callback = listener;
        // A null listener tears down the request and the client, after which connect does nothing
        // and getCurrentLocation only shows a toast and returns null until a non-null listener is
        // set.
        if(listener == null) {
            mLocationRequest = null;
            if(mLocationClient != null) { mLocationClient.disconnect(); }
            mLocationClient = null;
        }else {
            // A non-null listener first drops the old client's updates and connection, then builds
            // and connects a fresh client.
            disconnect();
            initListeners();
        }
    }

    /**
     * SUGERIR INSTALACION DE GOOGLE SERVICES
     * */
    public boolean servicesConnected() {

        // True only when Play services report SUCCESS; otherwise the Play services error dialog,
        // if one exists for the code, is shown with request code 0.
        boolean flag = false;
        // REVISAMOS SI LOS SERVICIOS ESTAN ACTIVADOS.
        int resultCode =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // SI EL RESULT CODE ES IGUAL AL DE SUCCESS  // ONLINE
        if (resultCode == ConnectionResult.SUCCESS) {flag = true;}
        // GOOGLE SERVICES NO DISPONIBLE
        else {
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog( resultCode, activity, 0);
            // si el error dialog no es nullo
            if (errorDialog != null) {
                // Create a new DialogFragment for the error dialog
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();// Set the dialog in the DialogFragment
                errorFragment.setDialog(errorDialog);// Show the error dialog in the DialogFragment
                errorFragment.show(activity.getSupportFragmentManager(),"Vielite");
            }
        }
        return flag;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Each fix from the periodic updates goes to the current callback; nothing is delivered
        // while it is null.
        if(callback != null) { callback.onLocationChangedProvider(loc); }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates start only once the connection is up, with this provider as listener, so
        // onLocationChanged begins firing from here.
        if(mLocationClient != null) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }

        if(callback != null) { callback.onConnectedProvider(); }
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * DISCONNECT SERVICE CONNECTION
     * */
    public void disconnect() {
        // Updates are removed only from a connected client, but disconnect is called either way,
        // and the client object is kept so connect can reuse it.
        if(mLocationClient != null) {
            if(mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
            }
                mLocationClient.disconnect();
        }
    }

    public void connect() {
        // Reconnects the current client only; it does nothing when the client was dropped by
        // setLocationListener(null).
        if(mLocationClient != null && !mLocationClient.isConnected()) {
                mLocationClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // VERIFICAMOS SI EXISTE UN INTENTO DE RESOLVER EL PROBLEMA
        if(connectionResult.hasResolution()) {

            // Starts the Play services resolution on the activity with the error code as request
            // code, so the host's onActivityResult sees that code; the callback hears of the
            // failure only if the resolution intent cannot be sent.
            try { connectionResult.startResolutionForResult( activity, connectionResult.getErrorCode()); }
            catch (IntentSender.SendIntentException e) { e.printStackTrace(); if(callback != null) { callback.onConnectionFailedProvider(); } }

        } else {

            // callback on connection failed to missing google services
            if(callback != null) { callback.onConnectionFailedProvider(); }

             // show servicioces failure
            showErrorDialog(connectionResult.getErrorCode());
        }
    }
    /**
     * MOSTRAMOS EL DIALOG DE ERROR DE GOOGLE SERVICES
     * */
    private void showErrorDialog(int code) {

        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, activity,CONNECTION_FAILURE_RESOLUTION_REQUEST);

        // if the error dialog is not null
        if (errorDialog != null) {

            // Create a new DialogFragment in which to show the error dialog
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            // Set the dialog in the DialogFragment
            errorFragment.setDialog(errorDialog);
            // Show the error dialog in the DialogFragment
            errorFragment.show(activity.getSupportFragmentManager(), activity.getString(R.string.app_name));
        }
    }


    /**
     * DIALOG SETTINGS NO LOCATION SERVICES
     */
    private void showDialogSettings(final EnumSettings typeDialog) {

        // The message is the common location text followed by the GPS or the Wi-Fi hint for the
        // chosen setting.
        String msg = activity.getString(R.string.access_your_location);
        if(typeDialog == EnumSettings.SETTINGS_GPS) {
            msg += activity.getString(R.string.active_gps);
        } else {
            msg += activity.getString(R.string.active_wifi);
        }

        // A missing or finishing activity gets only a log line and no dialog.
        if(activity == null) {
            Util.loge("GPS ACTIVITY NULL");
        } else if(activity.isFinishing()) {
            Util.loge("GPS ACTIVITY IS FINISHING");
        } else {

            alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.location_services_disable));
            alert.setMessage(msg);
            alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The positive button opens the system location-source settings for GPS and the Wi-Fi
            // settings otherwise; the user must come back and ask for a location again.
            alert.setPositiveButton(activity.getString(R.string.active), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(typeDialog == EnumSettings.SETTINGS_GPS) {
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }else {
                        activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                }
            });
            alert.create();
            alert.show();
        }
    }

    /**
     * DEFINE ENUM AVAILABLE SETTINGS ACCESS
     */
    @SuppressWarnings("unused")
    private enum EnumSettings {SETTINGS_GPS, SETTINGS_WIFI}

    /*
     * Define a DialogFragment to display the error dialog generated in
     * showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog = null;

        /**Default constructor. Sets the dialog field to null*/
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /**
         * Returns the dialog given through setDialog, so setDialog must be called before show.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) { return mDialog; }
    }

    /**
     * A non-static inner class, so each instance is tied to a provider; getCurrentLocation throws
     * it after a prompt when no last fix exists, and its message is fixed.
     */
    public class GPSProviderException extends Exception {
        private static final long serialVersionUID = 1L;
        public String getMessage() { return "GPSProviderException - Se ha lanzado un dialog para activar GPS / Wi-Fi"; }
    }
}
