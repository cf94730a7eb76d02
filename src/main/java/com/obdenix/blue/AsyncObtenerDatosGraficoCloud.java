/*
 * Fetches chart data for a device from a web endpoint and hands the raw text to subscribers of the
 * global bus. doInBackground expects six arguments: the key, a filter and four field names, which
 * it appends unencoded as query parameters; only the first line of the response is kept.
 * onPostExecute posts either ObtenerDatosGraficoCloudEvent with that text or
 * ErrorObtenerDatosGraficoCloudEvent. Both go through the main looper of the Context in c, so c
 * must be set before execute().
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

public class AsyncObtenerDatosGraficoCloud extends AsyncTask<String, Void, Boolean> {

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

            String strFiltroGrafico = args[1];
            String strCampo = args[2];
            String strCampo2 = args[3];
            String strCampo3 = args[4];
            String strCampo4 = args[5];

            String strUrl = "http://www.riego-cloud.example/cloud/getDataGraphAndroid.php?equipo=" + strClaveID + "&filtro=" + strFiltroGrafico +
            "&campo=" + strCampo + "&campo2=" + strCampo2 + "&campo3=" + strCampo3 + "&campo4=" + strCampo4;
            Log.e("AsyncObtenerDatosConex", strUrl);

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
            // Any failure while connecting or reading returns false, which selects the error
            // event.
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // An empty response still counts as success: the line is null, the buffer stays empty and
        // an empty string is posted.
        if (result && strContenido != null) {
            Log.e("AsyncObtenerDatosConex", "Content downloaded");
            Log.e("AsyncObtenerDatosConex", strContenido);

            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Lanza evento que muestra datos gráfico Cloud del equipo
                    Globals.BUS.post(new Globals.ObtenerDatosGraficoCloudEvent(strContenido));
                }
            });

        } else {
            Log.e("AsyncObtenerDatosConex", "Content failed");

            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Lanza evento que muestra error obteniendo datos grafico de portal Cloud
                    Globals.BUS.post(new Globals.ErrorObtenerDatosGraficoCloudEvent());
                }
            });
        }
    }
}
