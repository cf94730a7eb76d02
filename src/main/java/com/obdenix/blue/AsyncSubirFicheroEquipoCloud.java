/*
 * Writes the given text to a private internal file, uploads it over FTP into a folder named after
 * a key ID, and reports the outcome on an event bus. doInBackground takes six string parameters
 * and lets the non-empty ones override the default connection settings. It then writes the local
 * file, connects, uploads and disconnects. onPostExecute turns the Boolean result into a success
 * or error event that carries the same key ID. The field c must be set to a Context before execute
 * is called, because both steps use it.
 */
package com.obdenix.blue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.OutputStreamWriter;

public class AsyncSubirFicheroEquipoCloud extends AsyncTask<String, Void, Boolean> {
    public Context c;
    private String strContenido = "";
    private String strClaveID = "";
    // Variables para FTP
    private String strServidorFTP = "203.0.113.10";
    private int intPuertoFTP = 21;
    private String strUsuarioFTP = "ftpusuario";
    private String strContrasenyaFTP = "";

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        MyFTPClient cliente;

        // params needs at least six entries, in this order: key ID, server, port, user, password,
        // content. Fewer throws an index exception, and an empty string keeps the field's default.
        this.strClaveID = params[0];
        if (!params[1].equals("")) strServidorFTP = params[1];
        // The port stays 21 when the parameter is empty, "0" or not a number. For example, "2121"
        // sets 2121, while "abc" prints the parse error and keeps 21.
        if (!params[2].equals("")) {
            if (!params[2].equals("0")) {
                try {
                    intPuertoFTP = Integer.parseInt(params[2]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!params[3].equals("")) strUsuarioFTP = params[3];
        if (!params[4].equals("")) strContrasenyaFTP = params[4];
        if (!params[5].equals("")) {
            strContenido = params[5];
        }
        // Escribir el contenido en el fichero "RIEG_local.txt" de la memoria interna,
        // que es el que sube el cliente FTP
        try {
            // MODE_PRIVATE replaces any earlier content, so only this call's text is uploaded. A
            // write failure is only logged, and the upload still runs with whatever file already
            // exists.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c.openFileOutput("RIEG_local.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(strContenido);
            outputStreamWriter.close();
        } catch (Exception ex) {
            Log.e("AsyncSubirFicheroCloud", "Error al escribir fichero a memoria interna");
        }

        // Realizar la conexión con la clase MyFTPClient
        Log.e("AsyncSubirFicheroCloud", String.format("Servidor:%s:%d \r\nUsuario:%s", strServidorFTP, intPuertoFTP, strUsuarioFTP));
        cliente = new MyFTPClient();
        if (!cliente.ftpConnect(strServidorFTP, strUsuarioFTP, strContrasenyaFTP, intPuertoFTP)) {
            return result;
        } else {
            // Lanzar la subida del fichero
            try {
                // The remote path is built from the key ID, so key "A1" uploads to /A1/RIEG.txt.
                // Every failure path disconnects before returning false.
                if (!cliente.ftpSubirFicheroTexto("RIEG_local.txt", "/" + strClaveID + "/RIEG.txt", c)) {
                    Log.e("AsyncSubirFicheroCloud", "Error subir fichero");
                    cliente.ftpDisconnect();
                    return result;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                cliente.ftpDisconnect();
                return result;
            }
        }
        cliente.ftpDisconnect();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Both branches post on the main looper and pass strClaveID, so listeners can tell which
        // key's order succeeded or failed.
        if (result) {
            Log.e("AsyncSubirFicheroCloud", "Connection Success");
            // Llamo al Bus de eventos desde el Thread principal
            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Globals.BUS.post(new Globals.OrdenEnviadaEquipoEvent(strClaveID));
                }
            });
        } else {
            Log.e("AsyncSubirFicheroCloud", "Connection failed");
            // Llamo al Bus de eventos desde el Thread principal
            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Globals.BUS.post(new Globals.ErrorEnviarOrdenEquipoEvent(strClaveID));
                }
            });
        }
        super.onPostExecute(result);
    }
}
