/*
 * Downloads a device's text file over FTP in the background and, on the main thread, parses it
 * into IP, port and cell tower for each matching device. doInBackground fills strContenido and
 * onPostExecute reads it, so that field carries state between the two phases. Devices flagged for
 * automatic coordinates then start an AsyncCellID2LatLon, and the device list is saved.
 */
package com.obdenix.blue;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncDescargarFicheroEquipo extends AsyncTask<String, Void, Boolean> {

    public Context c;

    private String strContenido= "";
    private String strClaveID ="";
    private String strServidorFTP ="203.0.113.10";
    private int intPuertoFTP = 21;
    private String strUsuarioFTP ="U001.ftp.example";

    @Override
    protected Boolean doInBackground(String... params) {
        // Params must hold key ID, server, port and user in that order; fewer than four throws.
        strClaveID = params[0];
        strServidorFTP = params[1];
        try {
            // A non-numeric port leaves the previous value, 21 by default.
            intPuertoFTP = Integer.parseInt(params[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        strUsuarioFTP = params[3];
        Log.e("AsyncDescargarFichero",String.format("Servidor:%s:%d \r\nUsuario:%s",strServidorFTP,intPuertoFTP,strUsuarioFTP));
        MyFTPClient ftpClient = new MyFTPClient();
        if (ftpClient.ftpConnect(strServidorFTP,strUsuarioFTP,"FTP_PASSWORD",intPuertoFTP)){
            strContenido= "";
            try {
                // A null content here makes onPostExecute skip parsing even though the connection
                // succeeded.
                strContenido = ftpClient.ftpObtenerFicheroTexto("/NodoP12/IP_"+strClaveID+".txt");
            } catch (Exception e) {
                e.printStackTrace();
                strContenido = null;
            }
            ftpClient.ftpDisconnect();
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result && strContenido != null) {
            Equipo equipoAux = null;
            Log.e("AsyncDescargarFichero","Connection Success");
            Log.e("AsyncDescargarFichero",strContenido);
            String strIP = "";
            String strPuerto = "";
            String strCellTower ="";
            // Skip the leading character; the rest is "IP,Puerto,CellTower"
            if (strContenido.length()>0) {
                strContenido = strContenido.substring(1);
            }
            String[] strCampos = strContenido.split(",");
            if (strCampos.length >=1) strIP = strCampos[0];
            if (strCampos.length >=2) strPuerto = strCampos[1];
            if (strCampos.length >=3) strCellTower = strCampos[2];
            // The current device is updated even when it is not in the list.
            if (Globals.equipoActual.ClaveID.equals(strClaveID)) {
                equipoAux = Globals.equipoActual;
                equipoAux.IP = strIP;
                equipoAux.Puerto=strPuerto;
                equipoAux.CellTower = strCellTower;
            }
            for (Equipo equipo : Globals.listaEquipos) {
                if (equipo.ClaveID.equals(strClaveID)) {
                    equipoAux = equipo;
                    equipoAux.IP = strIP;
                    equipoAux.Puerto=strPuerto;
                    equipoAux.CellTower = strCellTower;
                    // Only devices flagged "1" get coordinates resolved from the new cell tower;
                    // that task saves the list again when it finishes.
                    if (equipoAux.AutoCoordenada.equals("1")) {
                        AsyncCellID2LatLon asyncCellID2LatLon = new AsyncCellID2LatLon();
                        asyncCellID2LatLon.equipo = equipo;
                        asyncCellID2LatLon.execute();
                    }
                }
            }
            EquiposParser.guardarEquipos(Globals.listaEquipos);

        }
        else {
            Log.e("AsyncDescargarFichero","Connection failed");
        }

        super.onPostExecute(result);
    }

}
