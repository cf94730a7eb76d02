/*
 * Fetches a device's FTP connection data from a web endpoint and then starts the log download.
 * doInBackground requests the endpoint with the key as the equipo parameter and keeps only the
 * first line of the response. onPostExecute parses that line as JSON and copies server, user,
 * password, port and folder into Globals.equipoActual and every list entry with the key. It then
 * saves the list and chains an AsyncDescargarFicheroEquipoCloud with the same Context, or posts
 * the error event if the request or parsing failed.
 */
package com.obdenix.blue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AsyncObtenerDatosConexionEquipo extends AsyncTask<String, Void, Boolean> {

    /**
     * Must be set before execute(). It is passed on to the download task, or used for the main
     * looper on failure.
     */
    public Context c;

    private String strContenido = "";
    private String strClaveID = "";

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... args) {

        HttpURLConnection conn = null;
        try {
            strClaveID = args[0];

            // The key is appended as it is, without URL encoding.
            String strUrl = "https://www.riego-cloud.example/cloud/cloud.php?equipo=" + strClaveID;
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer("");

            // Solo se lee la primera línea de la respuesta
            String line = in.readLine();
            if (line != null) {
                sb.append(line);
            }

            in.close();
            strContenido = sb.toString();
            return true;
        } catch(Exception e) {
            // Any exception while connecting or reading returns false, and strContenido stays
            // empty.
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        String strServidorFTP = "";
        String strUsuarioFTP = "";
        String strContrasenyaFTP = "";
        String strPuertoFTP = "";
        String strCarpetaFTP = "";

        if (result && strContenido != null) {
            Log.e("AsyncObtenerDatosConex", "Content downloaded");

            try {
                // An empty or non-JSON line, or any missing key, throws here. Clearing the server
                // in the catch then forces the error branch, even if some keys were already read.
                JSONObject json = new JSONObject(strContenido);
                strServidorFTP = json.getString("IP");
                strUsuarioFTP = json.getString("Usuario");
                strContrasenyaFTP = json.getString("Contrasenya");
                strPuertoFTP = json.getString("Puerto");
                strCarpetaFTP = json.getString("Carpeta");
            } catch (Exception e) {
                e.printStackTrace();
                strServidorFTP = "";
            }
        }

        // Si hemos obtenido datos
        if (!strServidorFTP.equals("")) {

            int intPuertoFtp = 0;

            // Pasamos el puerto a int
            try {
                // A non-numeric port leaves 0, which is stored and passed on as "0". The download
                // task then parses it successfully, so it uses port 0, not its default 21.
                intPuertoFtp = Integer.parseInt(strPuertoFTP);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Guardamos datos en el equipo actual mostrado en la interfaz
            if (Globals.equipoActual.ClaveID.equals(strClaveID)) {
                Globals.equipoActual.ServidorFTP = strServidorFTP;
                Globals.equipoActual.UsuarioFTP = strUsuarioFTP;
                Globals.equipoActual.ContrasenyaFTP = strContrasenyaFTP;
                Globals.equipoActual.PuertoFTP = intPuertoFtp;
                Globals.equipoActual.CarpetaFTP = strCarpetaFTP;
            }

            // Guardamos datos en el equipo seleccionado en el mapa
            for(Equipo miEquipo : Globals.listaEquipos) {
                if (miEquipo.ClaveID.equals(strClaveID)) {
                    miEquipo.ServidorFTP = strServidorFTP;
                    miEquipo.UsuarioFTP = strUsuarioFTP;
                    miEquipo.ContrasenyaFTP = strContrasenyaFTP;
                    miEquipo.PuertoFTP = intPuertoFtp;
                    miEquipo.CarpetaFTP = strCarpetaFTP;
                }
            }

            // Guardamos todos los equipos
            EquiposParser.guardarEquipos(Globals.listaEquipos);

            // The argument order must match what the download task reads: key, server, port, user,
            // password, folder.
            AsyncDescargarFicheroEquipoCloud getCloud = new AsyncDescargarFicheroEquipoCloud();
            getCloud.c = c;
            getCloud.execute(strClaveID, strServidorFTP, Integer.toString(intPuertoFtp),
                    strUsuarioFTP, strContrasenyaFTP, strCarpetaFTP);
        } else {
            Log.e("AsyncObtenerDatosConex", "Content failed");

            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Lanza evento que muestra mensaje error obteniendo datos Cloud del equipo
                    Globals.BUS.post(new Globals.ErrorActualizarEquipoEvent(strClaveID));
                }
            });
        }
    }

}
