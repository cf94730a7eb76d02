/*
 * Turns a mobile cell tower identity into latitude and longitude by posting a fixed binary request
 * to a web service and reading coordinates from its binary reply. The constructor parses the tower
 * string into four numbers. GetLocation sends them through WriteData and, when the reply's status
 * code is zero, fills the public myLatitude and myLongitude fields.
 */
package com.obdenix.blue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CellID2LatLon {

    private int intMCC = 0;	// HEXADECIMAL
    private int intMNC = 0;	// HEXADECIMAL
    private int intLAC = 0;
    private int intCID = 0;
    public double myLatitude;
    public double myLongitude;

    // FORMATO: MCC-MNC-LAC-CID, todos en hexadecimal
    public CellID2LatLon(String strCellTower) {
        // Each part is parsed as base 16, so "D6-1-1A2B-3C4D" gives MCC 214, MNC 1, LAC 6699 and
        // CID 15437. Any count other than four parts leaves all four at 0, and a non-hex part
        // throws NumberFormatException.
        String[] separated = strCellTower.split("-");
        if (separated.length == 4){
            intMCC = Integer.parseInt(separated[0],16);
            intMNC = Integer.parseInt(separated[1],16);
            intLAC = Integer.parseInt(separated[2],16);
            intCID = Integer.parseInt(separated[3],16);
        }
    }

    public Boolean GetLocation() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        int mylatitude;
        int mylongitude;

        try {
            URL url = new URL("http://www.google.com/glm/mmap");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();
            WriteData(connection.getOutputStream());
            inputStream = connection.getInputStream();
            dataInputStream = new DataInputStream(inputStream);
            // The leading short and byte of the reply are skipped, and only the int status that
            // follows decides success.
            dataInputStream.readShort();
            dataInputStream.readByte();
            int code = dataInputStream.readInt();
            if (code == 0) {
                //OK
                mylatitude = dataInputStream.readInt();
                // Coordinates arrive as integer millionths of a degree, so 40416775 becomes
                // 40.416775. When the call fails, both fields keep their previous values.
                myLatitude = mylatitude / Math.pow(10, 6);
                mylongitude = dataInputStream.readInt();
                myLongitude = mylongitude / Math.pow(10, 6);
                return true;
            } else {
                return false;
            }
        }  catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is disconnected on every exit, including the early returns. An
            // IOException is printed and yields false, while other exceptions propagate.
            if (connection != null) connection.disconnect();
        }
        return false;
    }

    private void WriteData(OutputStream out) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        // DataOutputStream writes big-endian, and the request is a fixed positional layout. The
        // order of these writes must stay as is, including MNC and MCC appearing twice around CID
        // and LAC.
        dataOutputStream.writeShort(14);
        dataOutputStream.writeLong(0);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeByte(27);
        dataOutputStream.writeInt(intMNC);
        dataOutputStream.writeInt(intMCC);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeShort(0);
        dataOutputStream.writeInt(intCID);
        dataOutputStream.writeInt(intLAC);
        dataOutputStream.writeInt(intMNC);
        dataOutputStream.writeInt(intMCC);
        dataOutputStream.writeInt(-1);
        dataOutputStream.writeInt(0);
        dataOutputStream.flush();
    }
}
