/*
 * Models one irrigation controller and turns its settings into text. Public fields hold identity,
 * network, FTP/cloud details and the valve schedules for each controller type, and the constructor
 * fills every slot a schedule uses with neutral values ("" or "00:00"). `copy` builds an
 * independent duplicate for editing. `ObtenerStringRIEG` reads the type fields, valve count and
 * schedules to build a multi-line command string. The coordinate getters all parse the single
 * `Coordenada` string, splitting it at the hemisphere letters and the º, ' and " marks.
 * `ComprobarClaveBlue` checks a prefixed key against `ClaveID`, and `CalcularClaveBlue` derives a
 * hex string from a given ID.
 */
package com.obdenix.blue;

import java.util.Calendar;

public class Equipo {
    public String Nombre ="";
    /**
     * The constructor always overwrites this with "DIS02", so the "Cloud" initializer is never
     * what a new instance holds.
     */
    public String Tipo = "Cloud";
    /**
     * Left null by the constructor; `ObtenerStringRIEG` compares it with "DIS03" and "DIS04" to
     * choose the output format, and any other value uses the DIS01/DIS02 format.
     */
    public String DIS ;
    public String Estado;
    public String Ubicacion;
    /**
     * Text such as 40º25'10"N 3º41'20"O: latitude up to N or S, one separator character, then
     * longitude up to O or E; every coordinate getter below parses this field.
     */
    public String Coordenada;
    public String AutoCoordenada;
    public String CoordenadaActual;
    /**
     * Held as text; only the exact value "6" limits schedules to six valves, and any other value
     * means twelve.
     */
    public String NumeroValvulas;
    public String ClaveID;
    public String[] V;
    public String SSIDWifi;
    public String PwWifi;
    public String IP;
    public String IPGateway;
    public String Puerto;
    public String CellTower;
    public double Latitud;
    public double Longitud;

    //Info FTP
    public String ServidorFTP;
    public int PuertoFTP;
    public String UsuarioFTP;
    public String ContrasenyaFTP;
    public String CarpetaFTP;
    public String TiempoFTP;
    public boolean ConfiguradoWifi;
    public String DispositivoCloud;
    public String FechaCloud;
    public String HoraCloud;

    //Info general DIS02, DIS01
    public boolean Habilitado;
    public boolean ProgSinFin;
    public String PorcTiempo;
    public String HoraInicio;
    /**
     * One "HH:mm" start per valve, index 0 for valve 1; "00:00" means no start and is sent as
     * zeros.
     */
    public String[] HorarioValvulas;
    public String DiasProgAut;
    public String[] ProgAut;
    public String Abonados;
    /**
     * Sent by `ObtenerStringRIEG` as a whole number padded to two digits.
     */
    public double Decalaje;
    public boolean EntradaExterna;
    public double EntDigital;
    public double EntAnalogica;
    public double TensionBateria;
    public double CoeficientePresion;
    public double CoeficienteContador;

    //Info DIS03
    public String[] DiasProgAutDIS03;
    public String[][] ProgAutDIS03;
    public String[] AbonadosDIS03;
    public String[] InicioCicloDIS03;
    public double[] DecalajeDIS03;

    //Info DIS04
    public String[][] DiasProgAutDIS04;
    public String[][] InicioProgDIS04;
    public String[][] TiempoProgDIS04;

    /**
     * Fills every slot that `ObtenerStringRIEG` reads with "" or "00:00", so a fresh instance can
     * be serialised once `DIS` is set; `Nombre` keeps "" and `DIS` stays null.
     */
    public Equipo() {
        Tipo = "DIS02";
        Estado = "";
        Ubicacion = "";
        Coordenada = "";
        AutoCoordenada = "";
        CoordenadaActual = "";
        NumeroValvulas = "";
        ClaveID = "";
        V = new String[12];
        for (int iValvula = 0; iValvula < 12; iValvula++) {
            V[iValvula] = "";
        }
        SSIDWifi = "";
        PwWifi = "";
        IP = "";
        IPGateway = "";
        Puerto = "";
        CellTower = "";
        Latitud = 0;
        Longitud = 0;

        ServidorFTP = "";
        PuertoFTP = 0;
        UsuarioFTP = "";
        ContrasenyaFTP = "";
        CarpetaFTP = "";
        TiempoFTP = "";
        ConfiguradoWifi = false;
        DispositivoCloud = "";
        FechaCloud = "";
        HoraCloud = "";

        Habilitado = false;
        ProgSinFin = false;
        PorcTiempo = "000";
        HoraInicio = "00:00";

        HorarioValvulas = new String[12];
        for (int iValvula = 0; iValvula < 12; iValvula++) {
            HorarioValvulas[iValvula] = "00:00";
        }
        DiasProgAut = "";
        ProgAut = new String[12];
        for (int iValvula = 0; iValvula < 12; iValvula++) {
            ProgAut[iValvula] = "00:00";
        }

        Abonados = "";
        Decalaje = 0.0;
        EntradaExterna = false;
        EntDigital = 0.0;
        EntAnalogica = 0.0;
        TensionBateria = 0.0;
        CoeficientePresion = 0.0;
        CoeficienteContador = 0.0;

        DiasProgAutDIS03 = new String[5];
        // The loop starts at 1 to match the 1-based programme numbers that `ObtenerStringRIEG`
        // loops over.
        for (int i = 1; i <= 4; i++) {
            DiasProgAutDIS03[i] = "";
        }
        ProgAutDIS03 = new String[5][12];
        for (int i = 1; i <= 4; i++) {
            for (int j = 0; j < 12; j++)
                ProgAutDIS03[i][j] = "00:00";
        }
        AbonadosDIS03 = new String[5];
        for (int i = 1; i <= 4; i++) {
            AbonadosDIS03[i] = "";
        }
        InicioCicloDIS03 = new String[5];
        for (int i = 1; i <= 4; i++) {
            InicioCicloDIS03[i] = "00:00";
        }
        DecalajeDIS03 = new double[5];
        for (int i = 1; i <= 4; i++) {
            DecalajeDIS03[i] = 0.0;
        }

        DiasProgAutDIS04 = new String[13][3];
        for (int i = 1; i <= 12; i++) {
            for (int j = 1; j <= 2; j++) {
                DiasProgAutDIS04[i][j] = "";
            }
        }
        InicioProgDIS04 = new String[13][3];
        for (int i = 1; i <= 12; i++) {
            for (int j = 1; j <= 2; j++) {
                InicioProgDIS04[i][j] = "00:00";
            }
        }
        TiempoProgDIS04 = new String[13][3];
        for (int i = 1; i <= 12; i++) {
            for (int j = 1; j <= 2; j++) {
                TiempoProgDIS04[i][j] = "00:00";
            }
        }
    }

    /**
     * Arrays are cloned, two-dimensional ones row by row, so edits to the copy's valve lists and
     * programmes do not reach this instance.
     */
    public Equipo copy() {
        // Starts from a fresh instance, then overwrites every field, so the constructor defaults
        // survive only where this instance holds the same values.
        Equipo pCopy = new Equipo();

        pCopy.Nombre = this.Nombre;
        pCopy.Tipo = this.Tipo;
        pCopy.DIS = this.DIS;
        pCopy.Estado = this.Estado;
        pCopy.Ubicacion = this.Ubicacion;
        pCopy.Coordenada = this.Coordenada;
        pCopy.AutoCoordenada = this.AutoCoordenada;
        pCopy.CoordenadaActual = this.CoordenadaActual;
        pCopy.NumeroValvulas = this.NumeroValvulas;
        pCopy.ClaveID = this.ClaveID;
        // A one-level clone is enough for String arrays, because strings are immutable and only
        // the slots need to be separate.
        pCopy.V = this.V.clone();
        pCopy.SSIDWifi = this.SSIDWifi;
        pCopy.PwWifi = this.PwWifi;
        pCopy.IP = this.IP;
        pCopy.IPGateway = this.IPGateway;
        pCopy.Puerto = this.Puerto;
        pCopy.CellTower = this.CellTower;
        pCopy.Latitud = this.Latitud;
        pCopy.Longitud = this.Longitud;

        pCopy.ServidorFTP = this.ServidorFTP;
        pCopy.PuertoFTP = this.PuertoFTP;
        pCopy.UsuarioFTP = this.UsuarioFTP;
        pCopy.ContrasenyaFTP = this.ContrasenyaFTP;
        pCopy.CarpetaFTP = this.CarpetaFTP;
        pCopy.TiempoFTP = this.TiempoFTP;
        pCopy.ConfiguradoWifi = this.ConfiguradoWifi;
        pCopy.DispositivoCloud = this.DispositivoCloud;
        pCopy.FechaCloud = this.FechaCloud;
        pCopy.HoraCloud = this.HoraCloud;

        pCopy.Habilitado = this.Habilitado;
        pCopy.ProgSinFin = this.ProgSinFin;
        pCopy.PorcTiempo = this.PorcTiempo;
        pCopy.HoraInicio = this.HoraInicio;

        pCopy.HorarioValvulas = this.HorarioValvulas.clone();
        pCopy.DiasProgAut = this.DiasProgAut;
        pCopy.ProgAut = this.ProgAut.clone();
        pCopy.Abonados = this.Abonados;
        pCopy.Decalaje = this.Decalaje;
        pCopy.EntradaExterna = this.EntradaExterna;
        pCopy.EntDigital = this.EntDigital;
        pCopy.EntAnalogica = this.EntAnalogica;
        pCopy.TensionBateria = this.TensionBateria;
        pCopy.CoeficientePresion = this.CoeficientePresion;
        pCopy.CoeficienteContador = this.CoeficienteContador;

        pCopy.DiasProgAutDIS03 = this.DiasProgAutDIS03.clone();
        pCopy.ProgAutDIS03 = copiarFilas(this.ProgAutDIS03);
        pCopy.AbonadosDIS03 = this.AbonadosDIS03.clone();
        pCopy.InicioCicloDIS03 = this.InicioCicloDIS03.clone();
        pCopy.DecalajeDIS03 = this.DecalajeDIS03.clone();

        pCopy.DiasProgAutDIS04 = copiarFilas(this.DiasProgAutDIS04);
        pCopy.InicioProgDIS04 = copiarFilas(this.InicioProgDIS04);
        pCopy.TiempoProgDIS04 = copiarFilas(this.TiempoProgDIS04);

        return pCopy;
    }

    /**
     * Clones the outer array, then replaces each row with its own clone, so writing copy[i][j]
     * never changes the source. Every row must be non-null, or the row clone throws
     * NullPointerException.
     */
    private static String[][] copiarFilas(String[][] origen) {
        String[][] copia = origen.clone();
        for (int i = 0; i < copia.length; i++) {
            copia[i] = origen[i].clone();
        }
        return copia;
    }

    @Override
    public String toString() {
        // The text form is just the name, so a fresh instance prints as an empty string.
        return this.Nombre;
    }

    /**
     * Builds the command text from the current clock and this controller's schedule. The header
     * line is "*" + type, date dd/MM/yy, time HH:mm:ss, enabled 1/0, endless 1/0 and PorcTiempo.
     * The "#MN_" line follows, then the type-specific programme lines. Lines are separated by
     * CRLF.
     */
    public String ObtenerStringRIEG() {
        String strMensaje = "";

        Calendar calendar = Calendar.getInstance();
        calendar.get(Calendar.DATE);

        int valAct = 0;
        int jValvula = 0;
        int numValvulas = 12;
        // Example: "6" gives 6 valves and a "*DIS02" header; "12" or "" gives 12 valves and
        // "*DIS01".
        if (NumeroValvulas.equals("6")) {
            numValvulas = 6;
        }

        int ii = 2;
        if (DIS.equals("DIS03")) {
            ii = 3;
        }
        if (DIS.equals("DIS04")) {
            ii = 4;
        }
        switch (ii) {
            case 2:
                if (numValvulas == 6) {
                    strMensaje += "*" + "DIS02";
                } else {
                    strMensaje += "*" + "DIS01";
                }
                break;
            case 3:
                strMensaje += "*" + "DIS03";
                break;
            case 4:
                strMensaje += "*" + "DIS04";
                break;
        }

        //fecha
        strMensaje += ",";
        // Month is zero-based in Calendar, hence +1; subtracting 2000 keeps two digits, e.g. 5
        // March 2024 becomes "05/03/24".
        strMensaje += String.format("%02d/%02d/%02d", calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR)-2000);

        //hora
        strMensaje += ",";
        strMensaje += String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        //Habilitado
        strMensaje += ",";
        if (Habilitado) {
            strMensaje += "1";
        } else {
            strMensaje += "0";
        }
        //programacion sin fin
        strMensaje += ",";
        if (ProgSinFin) {
            strMensaje += "1";
        } else {
            strMensaje += "0";

        }
        //porcentaje de tiempo
        strMensaje += ",";
        strMensaje += PorcTiempo;
        strMensaje += "\r\n";

        //hora de inicio de las valvulas
        strMensaje += "#MN_";

        // Always writes 12 comma-separated fields of six characters each, whatever the valve
        // count, so the line has a fixed layout.
        for (valAct = 1; valAct <= 12; valAct++) {

            // Counts the zeros still owed for this field; it drops to 0 only when a real start
            // time is written.
            jValvula = 6;
            if (valAct <= numValvulas) {

                if (!HorarioValvulas[valAct-1].equals("00:00"))		// si es <> a 00:00
                {
                    // The field is the two-digit valve number followed by the time without its
                    // colon; valve 3 at "07:30" becomes "030730", and valves past the count or at
                    // "00:00" become "000000".
                    strMensaje += String.format("%02d",valAct) + HorarioValvulas[valAct-1].substring(0,2) + HorarioValvulas[valAct-1].substring(3);
                    jValvula-=6;
                }
            }
            while (jValvula > 0)
            {
                strMensaje += "0";
                jValvula--;
            }
            if (valAct<12)
            {strMensaje += ",";}
        }

        strMensaje += "\r\n";

        // Works out the type again, this time treating a null `DIS` like any other non-DIS03/DIS04
        // value.
        if (DIS !=null) {
            ii = 2;
            if (DIS.equals("DIS03"))
                ii = 3;
            if (DIS.equals("DIS04"))
                ii = 4;
        } else {
            ii = 2;
        }
        switch (ii) {
            case 2:
                //linea PA
                // configuracion de programacion automatica sin secuenciador y  abonados y decalaje

                strMensaje += "#PA_";
                //programacion automatica
                //cadena donde se reflejan los dias de la semana seleccionados para la programacion automatica
                strMensaje += DiasProgAut;
                strMensaje += ",";
                strMensaje += HoraInicio + ",";

                // Writes exactly 12 times, each followed by a comma; valves past the count are
                // sent as "00:00" whatever `ProgAut` holds.
                for (valAct = 1; valAct <= 12; valAct++) {

                    if (valAct <= numValvulas)
                        strMensaje += ProgAut[valAct-1];
                    else
                        strMensaje += "00:00";
                    strMensaje += ",";
                }
                // abonados
                strMensaje += Abonados;
                // With six valves the subscriber flags are padded with six "0" characters, so the
                // flag field presumably reaches twelve characters if `Abonados` holds six.
                if (numValvulas == 6)
                    strMensaje += "000000";
                strMensaje += ",";
                // "%02.0f" rounds to a whole number and pads to two digits, e.g. 5.0 becomes "05".
                strMensaje += String.format("%02.0f",Decalaje);
                break;
            case 3:
                //opcion para DIS03
                for (int k = 1; k <= 4; k++) {
                    strMensaje += "#PA0" + Integer.toString(k);
                    //cadena donde se reflejan los dias de la semana seleccionados para la programacion automatica
                    strMensaje += "_" + InicioCicloDIS03[k];
                    strMensaje += "_" + DiasProgAutDIS03[k];
                    for (valAct = 1; valAct <= 12; valAct++) {

                        strMensaje += "_v";
                        if (valAct < 10)
                            strMensaje += "0";
                        strMensaje += Integer.toString(valAct) + "_";

                        // The flag is 1 only when character valAct-1 of the programme's subscriber
                        // string is "1"; a null or too-short string gives 0 instead of failing.
                        if ((AbonadosDIS03[k] != null) && (AbonadosDIS03[k].length() >= valAct) && (AbonadosDIS03[k].substring(valAct - 1, valAct).equals("1"))) {
                            strMensaje += "1";
                        } else {
                            strMensaje += "0";
                        }

                        strMensaje += "_";
                        if (valAct <= numValvulas)
                            strMensaje += ProgAutDIS03[k][valAct - 1];
                        else
                            strMensaje += "00:00";
                    }

                    strMensaje += "_";
                    // decalaje
                    if (DecalajeDIS03[k] < 10) {
                        strMensaje += "0";
                    }
                    strMensaje += Integer.toString((int) DecalajeDIS03[k]);
                    strMensaje += "\r\n";
                }
                break;
            case 4:
                //opcion para DIS04
                for (valAct = 1; valAct <= numValvulas; valAct++) {
                    strMensaje += "#v";
                    if (valAct < 10) {
                        strMensaje += "0";
                    }
                    strMensaje += Integer.toString(valAct) + "_";

                    for (jValvula = 1; jValvula <= 2; jValvula++) {
                        strMensaje += "p" + Integer.toString(jValvula) + ",";

                        //cadena donde se reflejan los dias de la semana seleccionados para la programacion automatica
                        strMensaje += DiasProgAutDIS04[valAct][jValvula] + ",";

                        strMensaje += InicioProgDIS04[valAct][jValvula] + ",";
                        strMensaje += TiempoProgDIS04[valAct][jValvula] + ",";
                        if (jValvula < 2) {
                            strMensaje += " ";
                        }
                    }
                    // CRLF goes only between valve lines, so the string ends without a trailing
                    // line break.
                    if (valAct != numValvulas) {
                        strMensaje += "\r\n";
                    }
                }
                break;
        }

        return strMensaje;
    }

    /**
     * Returns the text before the first S or N, e.g. 40º25'10" from the example in `Coordenada`;
     * returns "" when neither letter is found.
     */
    private String ObtenerStringLatitud() {
        int iIndice = Coordenada.indexOf("S");
        if (iIndice == -1)
            iIndice = Coordenada.indexOf("N");

        if (iIndice != -1)
            return Coordenada.substring(0, iIndice);
        else
            return "";
    }

    /**
     * Trims the text, then takes what lies between two characters past the latitude letter and the
     * first O or E; for the `Coordenada` example that is 3º41'20".
     */
    private String ObtenerStringLongitud() {
        String strCadena = Coordenada.trim();

        int iIndiceLatitud = strCadena.indexOf("S");
        if (iIndiceLatitud == -1)
            iIndiceLatitud = strCadena.indexOf("N");

        int iIndiceLongitud = strCadena.indexOf("O");
        if (iIndiceLongitud == -1)
            iIndiceLongitud = strCadena.indexOf("E");

        if (iIndiceLongitud != -1)
            return strCadena.substring(iIndiceLatitud + 2, iIndiceLongitud);
        else
            return "";
    }

    /**
     * S is checked first, so a string containing both letters reports "S".
     */
    public String getLatitud() {
        if (Coordenada.contains("S"))
            return "S";
        else if (Coordenada.contains("N"))
            return "N";
        else
            return "";
    }

    /**
     * Degrees are the text before the º mark of the latitude part; without that mark the result is
     * "".
     */
    public String getLatGrados() {
        String strCadena = ObtenerStringLatitud();

        int iIndice = strCadena.indexOf("\u00ba");
        if (iIndice == -1)
            return "";

        return strCadena.substring(0, iIndice);
    }

    /**
     * Minutes lie between the º mark and the ' mark; if either mark is missing the result is "".
     */
    public String getLatMinutos() {
        String strCadena = ObtenerStringLatitud();

        int iIndiceGrados = strCadena.indexOf("\u00ba");
        if (iIndiceGrados == -1)
            return "";

        int iIndiceMinutos = strCadena.indexOf("'");
        if (iIndiceMinutos == -1)
            return "";

        return strCadena.substring(iIndiceGrados + 1, iIndiceMinutos);
    }

    /**
     * Seconds lie between the ' mark and the " mark, and may keep a decimal comma such as "10,5".
     */
    public String getLatSegundos() {
        String strCadena = ObtenerStringLatitud();

        int iIndiceMinutos = strCadena.indexOf("'");
        if (iIndiceMinutos == -1)
            return "";

        int iIndiceSegundos = strCadena.indexOf("\"");
        if (iIndiceSegundos == -1)
            return "";

        return strCadena.substring(iIndiceMinutos + 1, iIndiceSegundos);
    }

    /**
     * E is checked before O, the reverse of the order used by `obtenerLongitud`.
     */
    public String getLongitud() {
        if (Coordenada.contains("E"))
            return "E";
        else if (Coordenada.contains("O"))
            return "O";
        else
            return "";
    }

    /**
     * Same parsing as `getLatGrados`, applied to the longitude part.
     */
    public String getLonGrados() {
        String strCadena = ObtenerStringLongitud();

        int iIndice = strCadena.indexOf("\u00ba");
        if (iIndice == -1)
            return "";

        return strCadena.substring(0, iIndice);
    }

    public String getLonMinutos() {
        String strCadena = ObtenerStringLongitud();

        int iIndiceGrados = strCadena.indexOf("\u00ba");
        if (iIndiceGrados == -1)
            return "";

        int iIndiceMinutos = strCadena.indexOf("'");
        if (iIndiceMinutos == -1)
            return "";

        return strCadena.substring(iIndiceGrados + 1, iIndiceMinutos);
    }

    public String getLonSegundos() {
        String strCadena = ObtenerStringLongitud();

        int iIndiceMinutos = strCadena.indexOf("'");
        if (iIndiceMinutos == -1)
            return "";

        int iIndiceSegundos = strCadena.indexOf("\"");
        if (iIndiceSegundos == -1)
            return "";

        return strCadena.substring(iIndiceMinutos + 1, iIndiceSegundos);
    }

    /**
     * Returns degrees + minutes/60 + seconds/3600, or 0 when any of the three marks is missing.
     * Example: 40º25'10" gives 40 + 0.41667 + 0.00278 = 40.41944.
     */
    private double grados2Decimal(String strCadena) {
        int iIndiceGrados = strCadena.indexOf("\u00ba");
        if (iIndiceGrados == -1)
            return 0;

        int iIndiceMinutos = strCadena.indexOf("'");
        if (iIndiceMinutos == -1)
            return 0;

        int iIndiceSegundos = strCadena.indexOf("\"");
        if (iIndiceSegundos == -1)
            return 0;

        String strGrados = strCadena.substring(0, iIndiceGrados);
        String strMinutos = strCadena.substring(iIndiceGrados + 1, iIndiceMinutos);
        // The comma is swapped for a dot so `parseDouble` accepts decimal seconds written as
        // "10,5".
        String strSegundos = strCadena.substring(iIndiceMinutos + 1, iIndiceSegundos).replace(",", ".");

        // Non-numeric text between the marks makes `parseDouble` throw NumberFormatException,
        // which is not caught here.
        double fGrados = Double.parseDouble(strGrados);
        double fMinutos = Double.parseDouble(strMinutos) / 60;
        double fSegundos = Double.parseDouble(strSegundos) / 3600;

        return fGrados + fMinutos + fSegundos;
    }

    public double obtenerLatitud() {
        String strCadena = Coordenada.trim();
        boolean bNegativo = false;

        int iIndiceLatitud = strCadena.indexOf("S");
        // Finding S marks the southern hemisphere, and the result is made negative; N keeps it
        // positive.
        if (iIndiceLatitud == -1) {
            iIndiceLatitud = strCadena.indexOf("N");
        }
        else
            bNegativo = true;

        double dLatitud = 0;
        if (iIndiceLatitud != -1) {
            dLatitud = grados2Decimal(strCadena.substring(0, iIndiceLatitud));
            if (bNegativo)
                dLatitud = -dLatitud;
        }

        return dLatitud;
    }

    /**
     * Positive for E and negative for O; e.g. 3º41'20"O gives -3.68889. Without O or E the result
     * is 0.
     */
    public double obtenerLongitud() {
        String strCadena = Coordenada.trim();
        boolean bNegativo = false;

        int iIndiceLatitud = strCadena.indexOf("S");
        if (iIndiceLatitud == -1)
            iIndiceLatitud = strCadena.indexOf("N");

        // The first O in the trimmed text decides the sign and the end of the longitude part.
        int iIndiceLongitud = strCadena.indexOf("O");
        if (iIndiceLongitud == -1) {
            iIndiceLongitud = strCadena.indexOf("E");
        }
        else
            bNegativo = true;

        double dLongitud = 0;
        if (iIndiceLongitud != -1) {
            dLongitud = grados2Decimal(strCadena.substring(iIndiceLatitud + 2, iIndiceLongitud));
            if (bNegativo)
                dLongitud = -dLongitud;
        }

        return dLongitud;
    }

    /**
     * True only when the key is the 9-character prefix "New_Jazz-" followed by text exactly equal
     * to `ClaveID`; shorter keys return false before `substring` is called.
     */
    public boolean ComprobarClaveBlue(String strClaveBT) {
        if (strClaveBT.length() < 9)
            return false;

        if (!strClaveBT.substring(0, 9).equals("New_Jazz-"))
            return false;

        if (strClaveBT.substring(9).equals(this.ClaveID))
            return true;
        else
            return false;
    }

    /**
     * Adds each character code to a fixed starting value, triples the sum and returns it in
     * lowercase hex without padding; IDs with the same characters in any order give the same
     * result.
     */
    public String CalcularClaveBlue(String strClaveID) {
        int iSuma = 0x4cf;
        for (int i = 0; i < strClaveID.length(); i++) {
            iSuma += (int)strClaveID.charAt(i);
        }
        iSuma *= 3;

        return Integer.toHexString(iSuma);
    }
}
