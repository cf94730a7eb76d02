/*
 * Resolves a device's stored cell tower to coordinates off the main thread, writes them onto that
 * device, then saves the whole device list.
 */
package com.obdenix.blue;

import android.os.AsyncTask;

public class AsyncCellID2LatLon extends AsyncTask<Void, Void, Void> {


    public Equipo equipo;

    @Override
    protected Void doInBackground(Void... params) {
        CellID2LatLon cell = new CellID2LatLon(equipo.CellTower);
        if (cell.GetLocation()) {
            equipo.Latitud = cell.myLatitude;
            equipo.Longitud = cell.myLongitude;

        } else {
            // Zero coordinates mark a failed lookup.
            equipo.Latitud = 0;
            equipo.Longitud = 0;
        }
        EquiposParser.guardarEquipos(Globals.listaEquipos);
        return null;
    }
}
