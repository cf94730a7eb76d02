/*
 * Wraps a single commons-net FTPClient whose session lasts between calls, so callers must run
 * ftpConnect first, then ftpObtenerFicheroTexto or ftpSubirFicheroTexto, then ftpDisconnect on the
 * same instance. A failed connect disconnects by itself before returning false. Read failures
 * throw IOException, while connect and upload failures are logged and return false.
 */
package com.obdenix.blue;

import android.content.Context;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * FTP access of the Async*Fichero* tasks, over commons-net's FTPClient.
 */
public class MyFTPClient {

    /**
     * One client per instance, and its connection stays open between calls, so a transfer works
     * only after ftpConnect has returned true.
     */
    private FTPClient mFTPClient = new FTPClient();

    // Connects, logs in and switches to passive mode and binary transfers.
    public boolean ftpConnect(String host, String username, String password, int port) {
        try {
            mFTPClient.connect(host, port);
            // A reply code outside the positive completion range or a refused login (for example,
            // a wrong password) falls through to the disconnect below and returns false.
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode()) && mFTPClient.login(username, password)) {
                // In passive mode the client opens the data connection to the server; binary type
                // keeps the bytes of the file unchanged.
                mFTPClient.enterLocalPassiveMode();
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                return true;
            }
        } catch (Exception e) {
            // After an exception, control also reaches ftpDisconnect, so a socket that opened but
            // failed to log in is closed.
            Log.e("MyFTPClient", "Error al conectar: " + e.getMessage());
        }
        ftpDisconnect();
        return false;
    }

    /**
     * Does nothing when no socket is open, so a second call or a call after a failed connect has
     * no effect; errors are logged, not thrown.
     */
    public void ftpDisconnect() {
        try {
            if (mFTPClient.isConnected()) {
                mFTPClient.logout();
                mFTPClient.disconnect();
            }
        } catch (Exception e) {
            Log.e("MyFTPClient", "Error al desconectar: " + e.getMessage());
        }
    }

    // The remote file's lines joined with nothing between them, as the app's other readers join
    // them; throws when the file can't be read.
    public String ftpObtenerFicheroTexto(String strRutaRemota) throws IOException {
        StringBuilder sb = new StringBuilder();
        // retrieveFileStream returns null when the server refuses the transfer, and the server's
        // reply text then goes into the exception.
        InputStream is = mFTPClient.retrieveFileStream(strRutaRemota);
        if (is == null) {
            throw new IOException("No se puede leer " + strRutaRemota + ": " + mFTPClient.getReplyString());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        // readLine strips line breaks, so a remote "a\nb" comes back as "ab".
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        // The stream is closed before completePendingCommand, which reads the server's closing
        // reply; the client can take no other command until that reply is consumed.
        reader.close();
        if (!mFTPClient.completePendingCommand()) {
            throw new IOException("Error al leer " + strRutaRemota + ": " + mFTPClient.getReplyString());
        }
        return sb.toString();
    }

    // Uploads the app-private file strFicheroLocal to strRutaRemota.
    public boolean ftpSubirFicheroTexto(String strFicheroLocal, String strRutaRemota, Context context) {
        try {
            // openFileInput reads from the app's private files directory; a missing file throws
            // and is caught below, returning false.
            InputStream is = context.openFileInput(strFicheroLocal);
            boolean bolSubido = mFTPClient.storeFile(strRutaRemota, is);
            is.close();
            return bolSubido;
        } catch (Exception e) {
            Log.e("MyFTPClient", "Error al subir " + strRutaRemota + ": " + e.getMessage());
            return false;
        }
    }
}
