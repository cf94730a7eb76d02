package com.obdenix.blue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * The start, named in the manifest: gives Globals its context, loads the saved devices and keeps
 * Globals.fLatitud/fLongitud at the GPS position that MapaActivity reads.
 */
public class Aplicacion extends Application implements LocationListener {

    @Override
    public void onCreate() {
        super.onCreate();
        Globals.context = this;
        Globals.listaEquipos = new EquiposParser().parse();
        escucharGPS();
    }

    // Without the location permission nothing is asked here: ListaEquiposActivity asks for it and
    // calls this again once it is granted.
    public void escucharGPS() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Globals.fLatitud = location.getLatitude();
        Globals.fLongitud = location.getLongitude();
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
