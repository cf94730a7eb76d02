/*
 * Downloads a device's latest cloud log over FTP in the background, then parses it on the main
 * thread into the shared device records. doInBackground connects with its six arguments and reads
 * LOG.txt in the given folder to get a file name. It then reads that file into strContenido.
 * onPostExecute drops the first character, splits the text on '#' and routes each record by its
 * prefix into local variables. It copies them into Globals.equipoActual and every matching entry
 * of Globals.listaEquipos, saves the list and posts an update event on the bus, or posts an error
 * event when no content was read.
 */
package com.obdenix.blue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

/**
 * Takes String arguments and reports no progress; the Boolean result is true exactly when the FTP
 * connection opened.
 */
public class AsyncDescargarFicheroEquipoCloud extends AsyncTask<String, Void, Boolean> {

    /**
     * Must be set before execute(), because onPostExecute dereferences it to reach the main looper
     * in both of its branches.
     */
    public Context c;

    /**
     * Holds the text of the downloaded log file. It stays empty when a read fails or LOG.txt
     * yields an empty name, and onPostExecute treats that as failure.
     */
    private String strContenido = "";
    /**
     * Device key from args[0]. It selects the record line and the devices to update, and it is
     * carried in the posted events.
     */
    private String strClaveID = "";
    private String strServidorFTP = "";
    /**
     * Default kept when args[2] does not parse as an integer.
     */
    private int intPuertoFTP = 21;
    private String strUsuarioFTP = "";
    private String strContrasenyaFTP = "";
    private String strCarpetaFTP = "";

    @Override
    protected Boolean doInBackground(final String... args) {

        // Expects six arguments in this order: key, server, port, user, password, folder. This
        // matches the call in AsyncObtenerDatosConexionEquipo.
        strClaveID = args[0];
        strServidorFTP = args[1];

        try {
            // A port string such as "abc" is only logged, so the connection uses 21.
            intPuertoFTP = Integer.parseInt(args[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        strUsuarioFTP = args[3];
        strContrasenyaFTP = args[4];
        strCarpetaFTP = args[5];

        Log.e("AsyncDescargarCloud", String.format("Servidor:%s:%d \r\nUsuario:%s", strServidorFTP, intPuertoFTP, strUsuarioFTP));

        MyFTPClient client = new MyFTPClient();

        // Conectamos
        if (client.ftpConnect(strServidorFTP, strUsuarioFTP, strContrasenyaFTP, intPuertoFTP)) {
            // Read errors are caught here, so the client is still disconnected and the task still
            // returns true; onPostExecute then sees empty content.
            try {
                // Recuperamos nombre ultimo fichero log
                String strFichero = client.ftpObtenerFicheroTexto("/" + strCarpetaFTP + "/LOG.txt");

                // The first read yields a file name without extension, so for a name X the second
                // read fetches /<folder>/X.txt. An empty name skips the second read.
                if (!strFichero.equals("")) {
                    // Recuperamos ultimo fichero log
                    strContenido = client.ftpObtenerFicheroTexto("/" + strCarpetaFTP + "/" + strFichero + ".txt");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            client.ftpDisconnect();
            return true;
        } else {
            // On a failed connection the task returns false without touching strContenido.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // A failed connection and an empty log both take the error branch, so one error event
        // covers either case.
        if (result && !"".equals(strContenido)) {
            Log.e("AsyncDescargarCloud", "Connection Success");
            Log.e("AsyncDescargarCloud", strContenido);

            // Variables locales de trabajo
            String strFechaCloud = "";
            String strHoraCloud = "";
            String strCellTower = "";
            String strbDiasProgAut = "";
            String strbAbonados = "";
            String strHoraInicio = "00:00";
            double dblDecalaje = 0;
            // Twelve valve slots. Slots not filled from the log stay null and are copied as null.
            String[] arrHorarioValvulas = new String[12];
            String[] arrProgAut = new String[12];

            // Variables locales DIS03
            String[] arrDiasProgAutDIS03 = new String[5];
            // Five rows indexed by the number ending a PA0 line's first token, with twelve valve
            // slots in each row.
            String[][] arrProgAutDIS03 = new String[5][12];
            String[] arrAbonadosDIS03 = new String[5];
            String[] arrInicioCicloDIS03 = new String[5];
            double[] arrDecalajeDIS03 = new double[5];

            // Variables locales DIS04
            String[][] arrDiasProgAutDIS04 = new String[13][3];
            // Thirteen rows indexed by the two-digit number ending a V0 or V1 line's first token,
            // with three programs in each row.
            String[][] arrInicioProgDIS04 = new String[13][3];
            String[][] arrTiempoProgDIS04 = new String[13][3];

            // Variables locales de entradas
            boolean bolEntradaExterna = false;
            double dblEntDigital = 0;
            double dblEntAnalogica = 0;
            double dblTensionBateria = 0;

            // Variables locales Comunes a varios dispositivos
            boolean bolProgSinFin = false;
            // These flags start false and are only ever set to true below, so a later line
            // carrying "0" does not clear them.
            boolean bolHabilitado = false;
            String strDispositivoCloud = "";
            // Kept as "000" when the device's record line has fewer than seven fields.
            String strPorcTiempo = "000";

            // Eliminamos el primer carácter
            if (strContenido.length() > 0)
                strContenido = strContenido.substring(1);

            // Separamos en un array las líneas del fichero
            String[] arrContenido = strContenido.split("#");

            // Procesamos cada línea del fichero
            for (int i = 0; i < arrContenido.length; i++) {

                Log.e("AsyncDescargarCloud", arrContenido[i]);

                // The device's record is the line that starts with the key. Its comma fields are,
                // in order: device, date, time, cell tower, enabled flag, endless flag and time
                // percentage. Missing trailing fields keep their defaults, and if several lines
                // match, later values overwrite earlier ones.
                if (arrContenido[i].startsWith(strClaveID)) {
                    String[] arrDatosLinea = arrContenido[i].split(",");

                    if (arrDatosLinea.length >= 1) {
                        strDispositivoCloud = arrDatosLinea[0];
                        Log.e("AsyncDescargarCloud", "strDispositivoCloud: " + strDispositivoCloud);
                    }

                    if (arrDatosLinea.length >= 2) {
                        strFechaCloud = arrDatosLinea[1];
                        Log.e("AsyncDescargarCloud", "strFechaCloud: " + strFechaCloud);
                    }

                    if (arrDatosLinea.length >= 3) {
                        strHoraCloud = arrDatosLinea[2];
                        Log.e("AsyncDescargarCloud", "strHoraCloud: " + strHoraCloud);
                    }

                    if (arrDatosLinea.length >= 4) {
                        strCellTower = arrDatosLinea[3];
                        Log.e("AsyncDescargarCloud", "strCellTower: " + strCellTower);
                    }

                    if (arrDatosLinea.length >= 5) {
                        // Only the exact text "1" sets the flag; "0", "true" or anything else
                        // leaves it unchanged.
                        if (arrDatosLinea[4].equals("1"))
                            bolHabilitado = true;
                        Log.e("AsyncDescargarCloud", "bolHabilitado: " + bolHabilitado);
                    }

                    if (arrDatosLinea.length >= 6) {
                        if (arrDatosLinea[5].equals("1"))
                            bolProgSinFin = true;
                        Log.e("AsyncDescargarCloud", "bolProgSinFin: " + bolProgSinFin);
                    }

                    if (arrDatosLinea.length >= 7) {
                        strPorcTiempo = arrDatosLinea[6];
                        Log.e("AsyncDescargarCloud", "strPorcTiempo: " + strPorcTiempo);
                    }
                }

                // Leemos Tabla Temporizador Válvula
                if (arrContenido[i].startsWith("mn_")) {
                    String[] arrDatosLinea = arrContenido[i].split(",");

                    // Only the first twelve fields are used, and that includes field 0, which
                    // still carries the mn_ prefix.
                    for (int j = 0; j < 12; j++)
                        if (arrDatosLinea.length > j) {
                            // Últimos 4 caracteres en formato HH:MM
                            arrHorarioValvulas[j] = arrDatosLinea[j].substring(arrDatosLinea[j].length() - 4);

                            arrHorarioValvulas[j] =
                                    arrHorarioValvulas[j].substring(0, 2) + ":" +
                                            arrHorarioValvulas[j].substring(2, 4);

                            Log.e("AsyncDescargarCloud", "arrHorarioValvulas[" + j + "}: " + arrHorarioValvulas[j]);
                        }
                }

                // Leemos parametros Programacion Automatica
                if (arrContenido[i].startsWith("pa_")) {
                    String[] arrDatosLinea = arrContenido[i].split(",");

                    if (arrDatosLinea.length >= 1) {
                        // The day string is the last seven characters of the first field, so
                        // "pa_1010101" gives "1010101".
                        strbDiasProgAut = arrDatosLinea[0].substring(arrDatosLinea[0].length() - 7);
                        Log.e("AsyncDescargarCloud", "strbDiasProgAut: " + strbDiasProgAut);
                    }

                    if (arrDatosLinea.length >= 2) {
                        strHoraInicio = arrDatosLinea[1];
                        Log.e("AsyncDescargarCloud", "strHoraInicio: " + strHoraInicio);
                    }

                    // Líneas largas traen 12 válvulas, las cortas 6
                    int intMaxValvulas, intPosDecalaje;
                    // A line with 15 fields counts as long, so valves come from fields 2 to 13 and
                    // the offset from field 14. A line with 9 fields reads valves from fields 2 to
                    // 7 and the offset from field 8.
                    if (arrDatosLinea.length > 10) {
                        intMaxValvulas = 12;
                        intPosDecalaje = 14;
                    } else {
                        intMaxValvulas = 6;
                        intPosDecalaje = 8;
                    }

                    // Rebuilt for each pa_ line with one character per valve field present, so a
                    // short line yields at most six characters.
                    strbAbonados = "";
                    for (int j = 0; j < intMaxValvulas; j++)
                        if (arrDatosLinea.length > j + 2) {
                            // A field longer than five characters marks a subscriber. "00:30A"
                            // appends "1" and keeps "00:30", while "00:30" appends "0" and is kept
                            // whole.
                            if (arrDatosLinea[j + 2].length() > 5) {
                                strbAbonados += "1";
                                arrProgAut[j] = arrDatosLinea[j + 2].substring(0, 5);
                            } else {
                                strbAbonados += "0";
                                arrProgAut[j] = arrDatosLinea[j + 2];
                            }
                            Log.e("AsyncDescargarCloud", "arrProgAut[" + j + "}: " + arrProgAut[j]);
                        }

                    Log.e("AsyncDescargarCloud", "strbAbonados: " + strbAbonados);

                    // An offset that does not parse is logged, and the previous value, initially
                    // 0, stays.
                    if (arrDatosLinea.length > intPosDecalaje) {
                        try {
                            dblDecalaje = Double.parseDouble(arrDatosLinea[intPosDecalaje]);
                            Log.e("AsyncDescargarCloud", "dblDecalaje: " + dblDecalaje);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Leemos parametros DIS03
                if (arrContenido[i].startsWith("PA0")) {

                    // Separamos en un array los datos de la línea
                    String[] arrDatosLinea = arrContenido[i].split(" ");

                    // The row index comes from the last two characters of the first
                    // space-separated token, so "PA01" gives 1. If those characters do not parse,
                    // the row stays 0.
                    int intFtp = 0;

                    if (arrDatosLinea.length >= 1) {
                        try {
                            intFtp = Integer.parseInt(arrDatosLinea[0].substring(arrDatosLinea[0].length() - 2, arrDatosLinea[0].length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (arrDatosLinea.length >= 2) {
                        // Token 1 is the row's day string and token 2 its cycle start.
                        arrDiasProgAutDIS03[intFtp] = arrDatosLinea[1];
                    }

                    if (arrDatosLinea.length >= 3) {
                        arrInicioCicloDIS03[intFtp] = arrDatosLinea[2];
                    }

                    // Reset for each line, then one character is appended per V token. The
                    // characters follow token order, not valve order.
                    arrAbonadosDIS03[intFtp] = "";
                    for (int j = 3; j < arrDatosLinea.length; j++) {
                        // A V token carries the valve number as its second character and the time
                        // in characters 3 to 7, and character 2 is skipped. "V2=00:15A" fills slot
                        // 1 with "00:15" and, because it ends in "A", appends "1".
                        if (arrDatosLinea[j].substring(0, 1).equals("V")) {
                            int intValvula = 0;
                            try {
                                intValvula = Integer.parseInt(arrDatosLinea[j].substring(1, 2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            arrProgAutDIS03[intFtp][intValvula - 1] = arrDatosLinea[j].substring(3, 8);
                            if (arrDatosLinea[j].substring(arrDatosLinea[j].length() - 1, arrDatosLinea[j].length()).equals("A"))
                                arrAbonadosDIS03[intFtp] += "1";
                            else
                                arrAbonadosDIS03[intFtp] += "0";
                        }
                        // The last two characters of a D token are the row's offset, so "D=05"
                        // gives 5.0.
                        if (arrDatosLinea[j].substring(0, 1).equals("D")) {
                            try {
                                arrDecalajeDIS03[intFtp] = Double.parseDouble(arrDatosLinea[j].substring(arrDatosLinea[j].length() - 2, arrDatosLinea[j].length()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                // Leemos parametros DIS04
                if (arrContenido[i].startsWith("V0") || arrContenido[i].startsWith("V1")) {

                    // Separamos en un array los datos de la línea
                    String[] arrDatosLinea = arrContenido[i].split(" ");

                    // The row index comes from the last two characters of the first token, so
                    // "V12" gives 12; if they do not parse, the row stays 0.
                    int intFtp = 0;

                    if (arrDatosLinea.length >= 1) {
                        try {
                            intFtp = Integer.parseInt(arrDatosLinea[0].substring(arrDatosLinea[0].length() - 2, arrDatosLinea[0].length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Each later token is one program. Character 1 is its index, characters 3 to 9
                    // are the seven-character day string, 11 to 15 the start and 17 to 21 the
                    // time. For "P1=1111100=08:00=00:30", program 1 gets "1111100", "08:00" and
                    // "00:30".
                    for (int j = 1; j < arrDatosLinea.length; j++) {
                        int intPrograma = 0;
                        try {
                            intPrograma = Integer.parseInt(arrDatosLinea[j].substring(1, 2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                         arrDiasProgAutDIS04[intFtp][intPrograma] = arrDatosLinea[j].substring(3, 10);
                         arrInicioProgDIS04[intFtp][intPrograma] = arrDatosLinea[j].substring(11, 16);
                         arrTiempoProgDIS04[intFtp][intPrograma] = arrDatosLinea[j].substring(17, 22);
                    }
                }

                // Leemos Entradas
                if (arrContenido[i].startsWith("ES_")) {
                    String[] arrDatosLinea = arrContenido[i].split(",");

                    if (arrDatosLinea.length >= 1) {
                        // The flag is set when the first field's last character is anything but
                        // "1". "ES_0" sets it, while "ES_1" leaves it false.
                        if (!arrDatosLinea[0].substring(arrDatosLinea[0].length() - 1).equals("1"))
                            bolEntradaExterna = true;
                        Log.e("AsyncDescargarCloud", "bolEntradaExterna: " + bolEntradaExterna);
                    }

                    // Fields 1 to 3 hold the digital input, the analog input and the battery
                    // voltage. Each one that does not parse is logged and keeps its previous
                    // value.
                    if (arrDatosLinea.length >= 2) {
                        try {
                            dblEntDigital = Double.parseDouble(arrDatosLinea[1]);
                            Log.e("AsyncDescargarCloud", "dblEntDigital: " + dblEntDigital);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (arrDatosLinea.length >= 3) {
                        try {
                            dblEntAnalogica = Double.parseDouble(arrDatosLinea[2]);
                            Log.e("AsyncDescargarCloud", "dblEntAnalogica: " + dblEntAnalogica);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (arrDatosLinea.length >= 4) {
                        try {
                            dblTensionBateria = Double.parseDouble(arrDatosLinea[3]);
                            Log.e("AsyncDescargarCloud", "dblTensionBateria: " + dblTensionBateria);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Guardamos datos en el equipo actual mostrado en la interfaz
            if (Globals.equipoActual.ClaveID.equals(strClaveID)) {
                Globals.equipoActual.DispositivoCloud = strDispositivoCloud;
                Globals.equipoActual.FechaCloud = strFechaCloud;
                Globals.equipoActual.HoraCloud = strHoraCloud;
                Globals.equipoActual.CellTower = strCellTower;
                Globals.equipoActual.Habilitado = bolHabilitado;
                Globals.equipoActual.ProgSinFin = bolProgSinFin;
                Globals.equipoActual.PorcTiempo = strPorcTiempo;
                Globals.equipoActual.HoraInicio = strHoraInicio;
                Globals.equipoActual.HorarioValvulas = arrHorarioValvulas.clone();
                Globals.equipoActual.DiasProgAut = strbDiasProgAut;
                Globals.equipoActual.ProgAut = arrProgAut.clone();
                Globals.equipoActual.Abonados = strbAbonados;
                Globals.equipoActual.Decalaje = dblDecalaje;
                Globals.equipoActual.EntradaExterna = bolEntradaExterna;
                Globals.equipoActual.EntDigital = dblEntDigital;
                Globals.equipoActual.EntAnalogica = dblEntAnalogica;
                Globals.equipoActual.TensionBateria = dblTensionBateria;

                // Guardamos datos de equipo DIS03
                Globals.equipoActual.DiasProgAutDIS03 = arrDiasProgAutDIS03.clone();
                // clone() copies only the outer array. For the two-dimensional DIS03 and DIS04
                // arrays, the row arrays stay shared between equipoActual and each matching list
                // entry.
                Globals.equipoActual.ProgAutDIS03 = arrProgAutDIS03.clone();
                Globals.equipoActual.AbonadosDIS03 = arrAbonadosDIS03.clone();
                Globals.equipoActual.InicioCicloDIS03 = arrInicioCicloDIS03.clone();
                Globals.equipoActual.DecalajeDIS03 = arrDecalajeDIS03.clone();

                // Guardamos datos de equipo DIS04
                Globals.equipoActual.DiasProgAutDIS04 = arrDiasProgAutDIS04.clone();
                Globals.equipoActual.InicioProgDIS04 = arrInicioProgDIS04.clone();
                Globals.equipoActual.TiempoProgDIS04 = arrTiempoProgDIS04.clone();
            }

            // Guardamos datos en el equipo seleccionado en el mapa
            for(Equipo miEquipo : Globals.listaEquipos) {
                // Every list entry with this key is updated, not only the first one.
                if (miEquipo.ClaveID.equals(strClaveID)) {
                    miEquipo.DispositivoCloud = strDispositivoCloud;
                    miEquipo.FechaCloud = strFechaCloud;
                    miEquipo.HoraCloud = strHoraCloud;
                    miEquipo.CellTower = strCellTower;
                    miEquipo.Habilitado = bolHabilitado;
                    miEquipo.ProgSinFin = bolProgSinFin;
                    miEquipo.PorcTiempo = strPorcTiempo;
                    miEquipo.HoraInicio = strHoraInicio;
                    miEquipo.HorarioValvulas = arrHorarioValvulas.clone();
                    miEquipo.DiasProgAut = strbDiasProgAut;
                    miEquipo.ProgAut = arrProgAut.clone();
                    miEquipo.Abonados = strbAbonados;
                    miEquipo.Decalaje = dblDecalaje;
                    miEquipo.EntradaExterna = bolEntradaExterna;
                    miEquipo.EntDigital = dblEntDigital;
                    miEquipo.EntAnalogica = dblEntAnalogica;
                    miEquipo.TensionBateria = dblTensionBateria;

                    // Guardamos datos de equipo DIS03
                    miEquipo.DiasProgAutDIS03 = arrDiasProgAutDIS03.clone();
                    miEquipo.ProgAutDIS03 = arrProgAutDIS03.clone();
                    miEquipo.AbonadosDIS03 = arrAbonadosDIS03.clone();
                    miEquipo.InicioCicloDIS03 = arrInicioCicloDIS03.clone();
                    miEquipo.DecalajeDIS03 = arrDecalajeDIS03.clone();

                    // Guardamos datos de equipo DIS04
                    miEquipo.DiasProgAutDIS04 = arrDiasProgAutDIS04.clone();
                    miEquipo.InicioProgDIS04 = arrInicioProgDIS04.clone();
                    miEquipo.TiempoProgDIS04 = arrTiempoProgDIS04.clone();

                    // Obtenemos coordenadas por CellID
                    if (miEquipo.AutoCoordenada.equals("1")) {
                        AsyncCellID2LatLon getCoordCellId = new AsyncCellID2LatLon();
                        getCoordCellId.equipo = miEquipo;
                        getCoordCellId.execute();
                    }
                }
            }

            // Guardamos todos los equipos
            EquiposParser.guardarEquipos(Globals.listaEquipos);

            // The event is queued on the main looper, so subscribers receive it only after this
            // method, including the save above, has returned.
            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Lanza evento que actualiza la información del equipo en pantalla
                    Globals.BUS.post(new Globals.ActualizarEquipoEvent(strClaveID));
                }
            });

        } else {
            Log.e("AsyncDescargarCloud", "Connection failed");

            // The error event carries the key, in the same way as the success event.
            new Handler(c.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Lanza evento que muestra mensaje error obteniendo datos Cloud del equipo
                    Globals.BUS.post(new Globals.ErrorActualizarEquipoEvent(strClaveID));
                }
            });
        }

        super.onPostExecute(result);
    }
}
