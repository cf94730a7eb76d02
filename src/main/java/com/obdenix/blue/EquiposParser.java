/*
 * Loads and saves the app's list of Equipo records as one XML file, Equipos.xml, in the app's
 * private storage. parse reads the whole file as a string through getInputStream and hooks one
 * android.sax listener to each child tag of an Equipo element. Those listeners fill a single
 * shared Equipo as each tag closes, and a copy of it is appended to the result when the Equipo
 * element ends. guardarEquipos does the reverse: it walks a list, writes every field under the
 * same tag names and replaces the file. Both sides agree on tag names, on "1"/"0" for booleans, on
 * 1-based tag numbers and on which arrays leave index 0 unused.
 */
package com.obdenix.blue;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no fields: parse works only on its locals and guardarEquipos is static, so any instance
 * behaves the same and none needs setup before use.
 */
public class EquiposParser {

    /**
     * Builds the whole listener tree first, then runs one SAX pass over the file text and returns
     * every Equipo whose closing tag was reached. A runtime failure inside a listener, such as a
     * NumberFormatException from a numeric tag, escapes Xml.parse and is caught at the end. The
     * list then holds only the items completed before the failure, which may be none, and parse
     * itself never throws.
     */
    public ArrayList<Equipo> parse() {
        // One Equipo is shared by every listener below and reused for all Equipo elements in the
        // file. Nothing in this method clears it between items, so a tag missing from one item
        // does not reset that field to a default.
        final Equipo equipoActual = new Equipo();
        // Listeners fire only for elements under a root element named Equipos, the name
        // guardarEquipos writes as its outer tag.
        RootElement root = new RootElement("Equipos");
        final ArrayList<Equipo> equipos = new ArrayList<Equipo>();
        // Matches Equipo elements that are direct children of the root. Every child registered
        // below is in turn a direct child of Equipo, so nested tags with the same names are
        // ignored.
        Element item = root.getChild("Equipo");
        // Fires when an Equipo element closes, which is after all of its child listeners have run,
        // so the values for that item are complete at this point.
        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A copy is needed because equipoActual keeps being overwritten by the next item.
                // Adding the object itself would put the same reference in the list once per item,
                // and every entry would show the last item's values.
                equipos.add(equipoActual.copy());
            }
        });

        // Each text listener stores the element's text only when body is non-null. String fields
        // are kept exactly as read, with no trimming, so surrounding spaces survive the round
        // trip.
        item.getChild("Nombre").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Nombre = body;
                }
            }
        });

        item.getChild("Estado").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Estado = body;
                }
            }
        });

        item.getChild("Ubicacion").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Ubicacion = body;
                }
            }
        });

        item.getChild("Coordenada").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Coordenada = body;
                }
            }
        });

        item.getChild("CoordenadaActual").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.CoordenadaActual = body;
                }
            }
        });

        item.getChild("AutoCoordenada").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.AutoCoordenada = body;
                }
            }
        });

        // Kept as text. guardarEquipos compares it with exactly "6" to decide how many valve tags
        // to write, while parse always registers all twelve no matter what this holds.
        item.getChild("NumeroValvulas").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.NumeroValvulas = body;
                }
            }
        });

        item.getChild("ClaveID").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.ClaveID = body;
                }
            }
        });

        item.getChild("ServidorFTP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.ServidorFTP = body;
                }
            }
        });

        // The port is the only number parsed as an int, and the only numeric field whose parse
        // failure is caught here.
        item.getChild("PuertoFTP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    // Non-numeric text such as "" or "21a" prints a stack trace and leaves
                    // PuertoFTP at its previous value. Parsing then goes on with the next tag,
                    // unlike the double fields below.
                    try {
                        equipoActual.PuertoFTP = Integer.parseInt(body);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        item.getChild("UsuarioFTP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.UsuarioFTP = body;
                }
            }
        });

        item.getChild("ContrasenyaFTP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.ContrasenyaFTP = body;
                }
            }
        });

        item.getChild("CarpetaFTP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.CarpetaFTP = body;
                }
            }
        });

        item.getChild("TiempoFTP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.TiempoFTP = body;
                }
            }
        });

        // Registers V1 to V12 whatever NumeroValvulas says and stores tag Vn at V[n-1], so V1 goes
        // to slot 0. A file written for six valves has no V7 to V12 tags, so those slots are
        // simply never assigned.
        for (int iV=1; iV <= 12; iV++){
            // Copying the loop counter into a final local lets the anonymous listener capture this
            // iteration's number. Each listener keeps its own v, so V5's listener always writes
            // slot 4.
            final int v = iV;
            item.getChild("V"+Integer.toString(v)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        equipoActual.V[v-1] = body;
                    }
                }
            });
        }

        item.getChild("SSIDWifi").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.SSIDWifi = body;
                }
            }
        });

        item.getChild("PwWifi").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.PwWifi = body;
                }
            }
        });

        item.getChild("IP").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.IP = body;
                }
            }
        });

        item.getChild("IPGateway").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.IPGateway = body;
                }
            }
        });

        item.getChild("Puerto").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Puerto = body;
                }
            }
        });

        item.getChild("CellTower").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.CellTower = body;
                }
            }
        });

        // Double fields use Double.parseDouble with nothing catching a failure. Empty or malformed
        // text throws out of this listener, stops Xml.parse and lands in the catch at the end of
        // parse, dropping this item and every item after it.
        item.getChild("Latitud").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.Latitud = Double.parseDouble(body);
                }
            }
        });

        item.getChild("Longitud").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.Longitud = Double.parseDouble(body);
                }
            }
        });

        item.getChild("Tipo").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.Tipo = body;
                }
            }
        });

        item.getChild("DIS").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.DIS = body;
                }
            }
        });

        // Booleans become true only for the exact text "1", the form guardarEquipos writes. Any
        // other text, including "0", "true" or " 1", gives false.
        item.getChild("ConfiguradoWifi").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.ConfiguradoWifi = body.equals("1");
                }
            }
        });

        item.getChild("DispositivoCloud").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.DispositivoCloud = body;
                }
            }
        });

        item.getChild("FechaCloud").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.FechaCloud = body;
                }
            }
        });

        item.getChild("HoraCloud").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.HoraCloud = body;
                }
            }
        });

        item.getChild("Habilitado").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.Habilitado = body.equals("1");
                }
            }
        });

        item.getChild("ProgSinFin").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.ProgSinFin = body.equals("1");
                }
            }
        });

        item.getChild("PorcTiempo").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.PorcTiempo = body;
                }
            }
        });

        item.getChild("HoraInicio").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.HoraInicio = body;
                }
            }
        });

        // Same scheme as the V tags: HorarioValvulas1 to HorarioValvulas12 go to slots 0 to 11,
        // and all twelve are registered regardless of the valve count.
        for (int iV=1; iV <= 12; iV++){
            final int v = iV;
            item.getChild("HorarioValvulas"+Integer.toString(v)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        equipoActual.HorarioValvulas[v - 1] = body;
                    }
                }
            });
        }

        item.getChild("DiasProgAut").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                if (body != null) {
                    equipoActual.DiasProgAut = body;
                }
            }
        });

        // ProgAut1 to ProgAut12 map to ProgAut[0] to ProgAut[11], the same 1-to-0 shift as V and
        // HorarioValvulas.
        for (int iV=1; iV <= 12; iV++){
            final int v = iV;
            item.getChild("ProgAut"+Integer.toString(v)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        equipoActual.ProgAut[v - 1] = body;
                    }
                }
            });
        }

        item.getChild("Abonados").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Abonados = body;
                }
            }
        });

        // Parsed without a local catch, so bad text here also ends the whole parse.
        item.getChild("Decalaje").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.Decalaje = Double.parseDouble(body);
                }
            }
        });

        // Same "1" rule as the other flags: any other text sets EntradaExterna to false.
        item.getChild("EntradaExterna").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.EntradaExterna = body.equals("1");
                }
            }
        });

        // This and the next four numeric tags share the Latitud rule: an unparseable value aborts
        // the remaining parse instead of being skipped.
        item.getChild("EntDigital").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.EntDigital = Double.parseDouble(body);
                }
            }
        });

        item.getChild("EntAnalogica").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.EntAnalogica = Double.parseDouble(body);
                }
            }
        });

        item.getChild("TensionBateria").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.TensionBateria = Double.parseDouble(body);
                }
            }
        });

        item.getChild("CoeficientePresion").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.CoeficientePresion = Double.parseDouble(body);
                }
            }
        });

        item.getChild("CoeficienteContador").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (body != null) {
                    equipoActual.CoeficienteContador = Double.parseDouble(body);
                }
            }
        });

        // The DIS03 per-programme arrays are indexed by the programme number itself, 1 to 4, not
        // shifted down. Slot 0 is never filled from the file, and each such array needs at least
        // five slots.
        for (int iP=1; iP <=4 ; iP++){
            final int p = iP;
            item.getChild("DiasProgAutDIS03_P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        equipoActual.DiasProgAutDIS03[p] = body;
                    }
                }
            });
        }

        for (int iP=1; iP <=4 ; iP++) {
            // The V index in these tag names is the valve number, as guardarEquipos writes it, and
            // its column is one less: ProgAutDIS03_P2V5 goes to [2][4].
            for (int iV=0; iV < 12 ; iV++){
                // Final copies of both counters are taken inside the inner loop, so each of the 48
                // listeners captures its own pair. ProgAutDIS03 must therefore have at least 5
                // rows of 12.
                final int p = iP;
                final int v = iV;
                item.getChild("ProgAutDIS03_P"+Integer.toString(p)+"V"+Integer.toString(v+1)).setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        if (body != null) {
                            equipoActual.ProgAutDIS03[p][v] = body;
                        }
                    }
                });
            }
        }

        // AbonadosDIS03_P1 to _P4 go to slots 1 to 4, keeping the same unused slot 0.
        for (int iP=1; iP <=4 ; iP++){
            final int p = iP;
            item.getChild("AbonadosDIS03_P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        equipoActual.AbonadosDIS03[p] = body;
                    }
                }
            });
        }

        // InicioCicloDIS03 uses the same 1-based programme indexing as the other DIS03 arrays.
        for (int iP=1; iP <=4 ; iP++){
            final int p = iP;
            item.getChild("InicioCicloDIS03_P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        equipoActual.InicioCicloDIS03[p] = body;
                    }
                }
            });
        }

        // The programme number is the index, as above, and the value is a double whose parse
        // failure is not caught here.
        for (int iP=1; iP <=4 ; iP++){
            final int p = iP;
            item.getChild("DecalajeDIS03_P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    if (body != null) {
                        // Malformed text throws and ends the parse, like the other double fields.
                        equipoActual.DecalajeDIS03[p] = Double.parseDouble(body);
                    }
                }
            });
        }

        // DIS04 tags are V{valve}P{programme}, for [valve][programme].
        for (int iV=1; iV <=12 ; iV++) {
            // Both indices are used as given, valve 1 to 12 and programme 1 to 2, with no shift.
            // These arrays need at least 13 by 3 slots, and row 0 and column 0 are never filled by
            // the parser.
            for (int iP=1; iP <= 2; iP++){
                final int v = iV;
                final int p = iP;
                item.getChild("DiasProgAutDIS04_V"+Integer.toString(v)+"P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        if (body != null) {
                            equipoActual.DiasProgAutDIS04[v][p] = body;
                        }
                    }
                });
            }
        }

        // Same valve-by-programme layout and index rules as DiasProgAutDIS04.
        for (int iV=1; iV <=12 ; iV++) {
            for (int iP=1; iP <= 2; iP++){
                final int v = iV;
                final int p = iP;
                item.getChild("InicioProgDIS04_V"+Integer.toString(v)+"P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        if (body != null) {
                            equipoActual.InicioProgDIS04[v][p] = body;
                        }
                    }
                });
            }
        }

        // Same layout again. All 24 tags are registered even though a six-valve save writes only
        // 12 of them.
        for (int iV=1; iV <=12 ; iV++) {
            for (int iP=1; iP <= 2; iP++){
                final int v = iV;
                final int p = iP;
                item.getChild("TiempoProgDIS04_V"+Integer.toString(v)+"P"+Integer.toString(p)).setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        if (body != null) {
                            equipoActual.TiempoProgDIS04[v][p] = body;
                        }
                    }
                });
            }
        }

        // Every listener must already be registered when this runs, because android.sax looks up
        // the handler as each element is reached during this single pass.
        try {
            // getInputStream hands back the file text, not a stream. When the file could not be
            // read it is the empty string, and no Equipo is produced.
            Xml.parse(this.getInputStream(), root.getContentHandler());
        } catch (Exception e) {
            // The failure is only logged, so the caller cannot tell a short or empty file from a
            // parse error.
            Log.e("EquiposParser.Parse", e.getMessage());
        }

        // Holds the copies made at each closing Equipo tag, in file order.
        return equipos;
    }

    /**
     * Serialises every Equipo into memory first, then overwrites Equipos.xml in one write. An
     * exception while building the XML leaves the existing file untouched. An empty list writes
     * just an empty Equipos element. Saves from background tasks (AsyncCellID2LatLon) and from the
     * UI thread take turns, so two writes never interleave in the file.
     */
    public static synchronized void guardarEquipos(ArrayList<Equipo> Equipos){
        // A new serializer per call writing into a StringWriter. Because the method is static and
        // synchronized, the lock held during a save is the EquiposParser class object.
        XmlSerializer Serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // The valve count is chosen per item. Only the exact text "6" limits the valve-indexed
        // loops to 6; any other value, including "06", "" or null, writes 12.
        int NVal = 12;
        try {
            Serializer.setOutput(writer);
            // Writes the XML declaration with encoding UTF-8 and standalone set to yes, ahead of
            // the root tag.
            Serializer.startDocument("UTF-8", true);
            // The root name must stay Equipos to match the RootElement in parse, or nothing
            // written here would be read back.
            Serializer.startTag("","Equipos");
            for (Equipo item : Equipos) {
                Serializer.startTag("", "Equipo");
                if ("6".equals(item.NumeroValvulas)){
                    NVal = 6;
                }else{
                    // NVal lives outside the item loop, so resetting it is needed. Without this,
                    // every item saved after a six-valve one would also be cut to six valves.
                    NVal = 12;
                }

                // Logged at error level for every item saved, not only when something is wrong.
                Log.e("EquiposParser.Guardar", String.format("Equipo %s  , NumeroValvulas %s",item.Nombre,item.NumeroValvulas));

                Serializer.startTag("", "Nombre");
                // A null string is written as an empty element and logged. The tag still appears
                // in the file, so the reader sees the element either way.
                if (item.Nombre == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Nombre null");
                }else{
                    Serializer.text(item.Nombre);
                }
                Serializer.endTag("", "Nombre");

                // Tag order here differs from the listener order in parse. android.sax matches
                // child elements by name, so the order inside an Equipo element does not matter to
                // the reader.
                Serializer.startTag("", "Tipo");
                if (item.Tipo == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Tipo null");
                }else{
                    Serializer.text(item.Tipo);
                }
                Serializer.endTag("", "Tipo");

                Serializer.startTag("", "DIS");
                if (item.DIS == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","DIS null");
                }else{
                    Serializer.text(item.DIS);
                }
                Serializer.endTag("", "DIS");

                Serializer.startTag("", "Estado");
                if (item.Estado == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Estado null");
                }else{
                    Serializer.text(item.Estado);
                }
                Serializer.endTag("", "Estado");

                Serializer.startTag("", "Ubicacion");
                if (item.Ubicacion == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Ubicacion null");
                }else{
                    Serializer.text(item.Ubicacion);
                }
                Serializer.endTag("", "Ubicacion");

                Serializer.startTag("", "Coordenada");
                if (item.Coordenada == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Coordenada null");
                }else{
                    Serializer.text(item.Coordenada);
                }
                Serializer.endTag("", "Coordenada");

                Serializer.startTag("", "CoordenadaActual");
                if (item.CoordenadaActual == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","CoordenadaActual null");
                }else{
                    Serializer.text(item.CoordenadaActual);
                }
                Serializer.endTag("", "CoordenadaActual");

                Serializer.startTag("", "AutoCoordenada");
                if (item.AutoCoordenada == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","AutoCoordenada null");
                }else{
                    Serializer.text(item.AutoCoordenada);
                }
                Serializer.endTag("", "AutoCoordenada");

                // Written unchanged. Only the exact value "6" shortened the valve loops for this
                // item, so "6 " or "06" is still saved with 12 valve tags.
                Serializer.startTag("", "NumeroValvulas");
                if (item.NumeroValvulas == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","NumeroValvulas null");
                }else{
                    Serializer.text(item.NumeroValvulas);
                }
                Serializer.endTag("", "NumeroValvulas");

                Serializer.startTag("", "ClaveID");
                if (item.ClaveID == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","ClaveID null");
                }else{
                    Serializer.text(item.ClaveID);
                }
                Serializer.endTag("", "ClaveID");

                Serializer.startTag("","ServidorFTP");
                if (item.ServidorFTP == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","ServidorFTP null");
                }else{
                    Serializer.text(item.ServidorFTP);
                }
                Serializer.endTag("","ServidorFTP");

                Serializer.startTag("","PuertoFTP");
                // An int always has a value, so it is written as digits with no null check, and
                // Integer.parseInt in parse reads it back exactly.
                Serializer.text(Integer.toString(item.PuertoFTP));
                Serializer.endTag("","PuertoFTP");

                Serializer.startTag("","UsuarioFTP");
                if (item.UsuarioFTP == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","UsuarioFTP null");
                }else{
                    Serializer.text(item.UsuarioFTP);
                }
                Serializer.endTag("","UsuarioFTP");

                Serializer.startTag("","ContrasenyaFTP");
                if (item.ContrasenyaFTP == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Contrasenya null");
                }else{
                    Serializer.text(item.ContrasenyaFTP);
                }
                Serializer.endTag("","ContrasenyaFTP");

                Serializer.startTag("","CarpetaFTP");
                if (item.CarpetaFTP == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","CarpetaFTP null");
                }else{
                    Serializer.text(item.CarpetaFTP);
                }
                Serializer.endTag("","CarpetaFTP");

                Serializer.startTag("","TiempoFTP");
                if (item.TiempoFTP == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","TiempoFTP null");
                }else{
                    Serializer.text(item.TiempoFTP);
                }
                Serializer.endTag("","TiempoFTP");

                // Writes V1 to V{NVal} from V[0] onward. For a six-valve item, V7 to V12 are left
                // out of the file even when those slots hold text, so that text is not saved.
                for (int iv = 1; iv<=NVal; iv++) {
                    Serializer.startTag("", "V" + Integer.toString(iv));
                    if (item.V[iv-1] == null) {
                        Serializer.text("");
                        Log.e("EquiposParser.Guardar",String.format("V%d null",iv));
                    }else{
                        Serializer.text(item.V[iv-1]);
                    }
                    Serializer.endTag("", "V" + Integer.toString(iv));
                }

                Serializer.startTag("","SSIDWifi");
                if (item.SSIDWifi == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","SSIDWifi null");
                }else{
                    Serializer.text(item.SSIDWifi);
                }
                Serializer.endTag("","SSIDWifi");

                Serializer.startTag("","PwWifi");
                if (item.PwWifi == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","PwWifi null");
                }else {
                    Serializer.text(item.PwWifi);
                }
                Serializer.endTag("","PwWifi");

                Serializer.startTag("","IP");
                if (item.IP == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","IP null");
                }else{
                    Serializer.text(item.IP);
                }
                Serializer.endTag("","IP");

                Serializer.startTag("","IPGateway");
                if (item.IPGateway == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","IPGateway null");
                }else{
                    Serializer.text(item.IPGateway);
                }
                Serializer.endTag("","IPGateway");


                Serializer.startTag("","Puerto");
                if (item.Puerto == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Puerto null");
                }else{
                    Serializer.text(item.Puerto);
                }
                Serializer.endTag("","Puerto");


                Serializer.startTag("","CellTower");
                if (item.CellTower == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","CellTower null");
                }else{
                    Serializer.text(item.CellTower);
                }
                Serializer.endTag("","CellTower");

                Serializer.startTag("", "Latitud");
                // Doubles go through String.valueOf, which does not depend on the locale. The
                // decimal point is always ".", as Double.parseDouble needs: 39.5 becomes "39.5"
                // and 0 becomes "0.0", and both read back exactly.
                Serializer.text(String.valueOf(item.Latitud));
                Serializer.endTag("", "Latitud");

                Serializer.startTag("", "Longitud");
                Serializer.text(String.valueOf(item.Longitud));
                Serializer.endTag("", "Longitud");

                Serializer.startTag("", "ConfiguradoWifi");
                // Booleans are written as "1" or "0", matching the reader's equals("1") test.
                if (item.ConfiguradoWifi) {
                    Serializer.text("1");
                } else {
                    Serializer.text("0");
                }
                Serializer.endTag("", "ConfiguradoWifi");

                Serializer.startTag("", "DispositivoCloud");
                if (item.DispositivoCloud==null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","DispositivoCloud null");
                } else {
                    Serializer.text(item.DispositivoCloud);
                }
                Serializer.endTag("", "DispositivoCloud");

                Serializer.startTag("", "FechaCloud");
                if (item.FechaCloud==null) {
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","FechaCloud null");
                }else {
                    Serializer.text(item.FechaCloud);
                }
                Serializer.endTag("", "FechaCloud");

                Serializer.startTag("", "HoraCloud");
                if (item.HoraCloud==null) {
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","HoraCloud null");
                }else {
                    Serializer.text(item.HoraCloud);
                }
                Serializer.endTag("", "HoraCloud");

                Serializer.startTag("", "Habilitado");
                if (item.Habilitado) {
                    Serializer.text("1");
                } else {
                    Serializer.text("0");
                }
                Serializer.endTag("", "Habilitado");

                Serializer.startTag("", "ProgSinFin");
                if (item.ProgSinFin) {
                    Serializer.text("1");
                } else {
                    Serializer.text("0");
                }
                Serializer.endTag("", "ProgSinFin");

                Serializer.startTag("","PorcTiempo");
                if (item.PorcTiempo == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","PorcTiempo null");
                }else{
                    Serializer.text(item.PorcTiempo);
                }
                Serializer.endTag("","PorcTiempo");

                Serializer.startTag("","HoraInicio");
                if (item.HoraInicio == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","HoraInicio null");
                }else{
                    Serializer.text(item.HoraInicio);
                }
                Serializer.endTag("","HoraInicio");

                // Same NVal limit and 1-to-0 index shift as the V tags.
                for (int ivv = 1; ivv<=NVal; ivv++) {
                    Serializer.startTag("", "HorarioValvulas" + Integer.toString(ivv));
                    if (item.HorarioValvulas[ivv-1] == null) {
                            Serializer.text("");
                            Log.e("EquiposParser.Guardar",String.format("HorarioValvulas%d null",ivv));
                        }else{
                            Serializer.text(item.HorarioValvulas[ivv-1]);
                        }
                    Serializer.endTag("", "HorarioValvulas" + Integer.toString(ivv));
                }

                Serializer.startTag("","DiasProgAut");
                if (item.DiasProgAut == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","DiasProgAut null");
                }else {
                    Serializer.text(item.DiasProgAut);
                }
                Serializer.endTag("","DiasProgAut");

                // ProgAut also follows NVal, so a six-valve item saves ProgAut1 to ProgAut6 only.
                for (int ip = 1; ip<=NVal; ip++){
                    Serializer.startTag("", "ProgAut"+ Integer.toString(ip));
                    if (item.ProgAut[ip-1] == null) {
                        Serializer.text("");
                        Log.e("EquiposParser.Guardar", String.format("ProgAut%d null",ip));
                    }else{
                        Serializer.text(item.ProgAut[ip-1]);
                    }
                    Serializer.endTag("", "ProgAut"+ Integer.toString(ip));
                }

                Serializer.startTag("","Abonados");
                if (item.Abonados == null){
                    Serializer.text("");
                    Log.e("EquiposParser.Guardar","Abonados null");
                }else{
                    Serializer.text(item.Abonados);
                }
                Serializer.endTag("","Abonados");

                Serializer.startTag("","Decalaje");
                // Written with String.valueOf like the other doubles, never as an empty element.
                Serializer.text(String.valueOf(item.Decalaje));
                Serializer.endTag("","Decalaje");

                Serializer.startTag("", "EntradaExterna");
                if (item.EntradaExterna) {
                    Serializer.text("1");
                } else{
                    Serializer.text("0");
                }
                Serializer.endTag("", "EntradaExterna");

                Serializer.startTag("","EntDigital");
                Serializer.text(String.valueOf(item.EntDigital));
                Serializer.endTag("","EntDigital");

                Serializer.startTag("","EntAnalogica");
                Serializer.text(String.valueOf(item.EntAnalogica));
                Serializer.endTag("","EntAnalogica");

                Serializer.startTag("","TensionBateria");
                Serializer.text(String.valueOf(item.TensionBateria));
                Serializer.endTag("","TensionBateria");

                Serializer.startTag("","CoeficientePresion");
                Serializer.text(String.valueOf(item.CoeficientePresion));
                Serializer.endTag("","CoeficientePresion");

                Serializer.startTag("","CoeficienteContador");
                Serializer.text(String.valueOf(item.CoeficienteContador));
                Serializer.endTag("","CoeficienteContador");

                // DIS03 loops start at 1 to match the parser, which leaves slot 0 unsaved. Nulls
                // in these arrays are written empty but not logged, unlike the fields above.
                for (int iP=1;iP<=4;iP++) {
                    Serializer.startTag("", "DiasProgAutDIS03_P" + Integer.toString(iP));
                    if (item.DiasProgAutDIS03[iP]==null){
                        Serializer.text("");
                    }else {
                        Serializer.text(item.DiasProgAutDIS03[iP]);
                    }
                    Serializer.endTag("", "DiasProgAutDIS03_P" + Integer.toString(iP));
                }

                // Only the valve dimension follows NVal, while all four programmes are always
                // written. A six-valve item gets 4 x 6 = 24 ProgAutDIS03 tags and a twelve-valve
                // one gets 48.
                for (int iP=1;iP<=4;iP++) {
                    for (int iV=0;iV < NVal; iV++) {
                        // The tag carries iV+1 while the array column is iV, so column 0 is saved
                        // as V1. ProgAutDIS03[3][5] is written as ProgAutDIS03_P3V6.
                        Serializer.startTag("", "ProgAutDIS03_P" + Integer.toString(iP)+"V"+Integer.toString(iV+1));
                        if (item.ProgAutDIS03[iP][iV]==null){
                            Serializer.text("");
                        }else {
                            Serializer.text(item.ProgAutDIS03[iP][iV]);
                        }
                    Serializer.endTag("", "ProgAutDIS03_P" + Integer.toString(iP)+"V"+Integer.toString(iV+1));
                    }
                }

                for (int iP=1;iP<=4;iP++) {
                    Serializer.startTag("", "AbonadosDIS03_P" + Integer.toString(iP));
                    if (item.AbonadosDIS03[iP]==null){
                        Serializer.text("");
                    }else {
                        Serializer.text(item.AbonadosDIS03[iP]);
                    }
                    Serializer.endTag("", "AbonadosDIS03_P" + Integer.toString(iP));
                }

                for (int iP=1;iP<=4;iP++) {
                    Serializer.startTag("", "InicioCicloDIS03_P" + Integer.toString(iP));
                    if (item.InicioCicloDIS03[iP]==null){
                        Serializer.text("");
                    }else {
                        Serializer.text(item.InicioCicloDIS03[iP]);
                    }
                    Serializer.endTag("", "InicioCicloDIS03_P" + Integer.toString(iP));
                }

                for (int iP=1;iP<=4;iP++) {
                    Serializer.startTag("", "DecalajeDIS03_P" + Integer.toString(iP));
                    // A numeric slot, always written with String.valueOf, so every DecalajeDIS03
                    // tag holds a number the reader can parse.
                    Serializer.text(String.valueOf(item.DecalajeDIS03[iP]));
                    Serializer.endTag("", "DecalajeDIS03_P" + Integer.toString(iP));
                }

                // DIS04 tags are V{valve}P{programme}, for [valve][programme], up to NVal valves.
                for (int iV=1;iV<=NVal;iV++) {
                    // With six valves each DIS04 group writes 6 x 2 = 12 tags, and with twelve it
                    // writes 24. iV starts at 1 to match the parser's [valve][programme] indexing.
                    for (int iP=1;iP<=2;iP++) {
                        Serializer.startTag("", "DiasProgAutDIS04_V" + Integer.toString(iV)+"P"+Integer.toString(iP));
                        if (item.DiasProgAutDIS04[iV][iP]==null){
                            Serializer.text("");
                        }else {
                            Serializer.text(item.DiasProgAutDIS04[iV][iP]);
                        }
                        Serializer.endTag("", "DiasProgAutDIS04_V" + Integer.toString(iV)+"P"+Integer.toString(iP));
                    }
                }

                // Same valve-by-programme order as DiasProgAutDIS04, and also capped at NVal
                // valves.
                for (int iV=1;iV<=NVal;iV++) {
                    for (int iP=1;iP<=2;iP++) {
                        Serializer.startTag("", "InicioProgDIS04_V" + Integer.toString(iV)+"P"+Integer.toString(iP));
                        if (item.InicioProgDIS04[iV][iP]==null){
                            Serializer.text("");
                        }else {
                            Serializer.text(item.InicioProgDIS04[iV][iP]);
                        }
                        Serializer.endTag("", "InicioProgDIS04_V" + Integer.toString(iV)+"P"+Integer.toString(iP));
                    }
                }

                // The last group written for an item, and it uses the same limits.
                for (int iV=1;iV<=NVal;iV++) {
                    for (int iP=1;iP<=2;iP++) {
                        Serializer.startTag("", "TiempoProgDIS04_V" + Integer.toString(iV)+"P"+Integer.toString(iP));
                        if (item.TiempoProgDIS04[iV][iP]==null){
                            Serializer.text("");
                        }else {
                            Serializer.text(item.TiempoProgDIS04[iV][iP]);
                        }
                        Serializer.endTag("", "TiempoProgDIS04_V" + Integer.toString(iV)+"P"+Integer.toString(iP));
                    }
                }

                Serializer.endTag("", "Equipo");
            }
            // Closes the root only after every item, so an empty list gives a document holding
            // just the root element.
            Serializer.endTag("","Equipos");
            // endDocument finishes the output into writer, so writer.toString() must come after it
            // to get the complete text.
            Serializer.endDocument();
            // openFileOutput in MODE_PRIVATE creates or replaces Equipos.xml in the app's private
            // files directory. It is the same file getInputStream reads, reached through the
            // context held in Globals.
            OutputStreamWriter out = new OutputStreamWriter(Globals.context.getApplicationContext().openFileOutput("Equipos.xml",Context.MODE_PRIVATE));
            out.write(writer.toString());
            // Closing flushes the OutputStreamWriter's buffer. Before this call the text may not
            // have reached the file.
            out.close();
        }catch(Exception e){
            // A failure is only logged. The caller gets no result and cannot tell whether the save
            // happened.
            Log.e("EquiposParser.Guardar",e.getMessage());
        }
    }


    /**
     * Returns the file's whole text as a String rather than a stream, which parse passes straight
     * to Xml.parse.
     */
    private String getInputStream() {
        try {
            BufferedReader Reader = new BufferedReader(new InputStreamReader(Globals.context.getApplicationContext().openFileInput("Equipos.xml")));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = Reader.readLine())!=null){
                // readLine strips line endings and nothing is put back, so line breaks disappear.
                // Text in one element split over two lines, such as "a" then "b", reads back as
                // "ab".
                sb.append(line);
            }
            Reader.close();
            return sb.toString();
        }catch (Exception e){
            // A missing or unreadable file, as on first run before any save, is logged here and
            // ends up returning the empty string.
            Log.e("EquiposParser.Get",e.getMessage());
        }
        // With an empty string as input, parse finds no Equipo elements and returns an empty list.
        return "";

    }


}
