/*
 * Holds application-wide shared state and the event types passed between components. Static fields
 * keep the controller list, the currently selected controller, a coordinate pair and an Android
 * Context, so every caller sees and changes the same objects. One Otto `Bus` carries the nested
 * event classes; most carry the ClaveID of the controller concerned, and the chart-data event
 * carries a text payload.
 */
package com.obdenix.blue;

import android.content.Context;

import com.squareup.otto.Bus;

import java.util.ArrayList;

public class Globals {
    /**
     * Each entry is a comma-separated triple of label, first image file and second image file; the
     * last three entries are empty.
     */
    public static final String[] icono_pref = {"Dep\u00f3sito,verde1.gif,rojo1.gif",
            "Acometida,verde2.gif,rojo2.gif",
            "Estaci\u00f3nBase,verde3.png,rojo3.png",
            "", "",""};

    public static final String[] label_pref = {"", "", "", "", "", "","","","",""};

    // Rellena con un cero a la izquierda los numeros inferiores a 10
    public static String padding_str(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Shared mutable lists; no synchronisation here, so callers must coordinate access themselves.
     */
    public static ArrayList<Equipo> listaEquipos = new ArrayList<Equipo>();
    public static Equipo equipoActual = new Equipo();

    public static double fLatitud = 0, fLongitud = 0;
    public static Context context;

    // Event Bus
    public static final Bus BUS = new Bus();
    public static class ActualizarEquipoEvent {
        private String strClaveID;
        public ActualizarEquipoEvent(String strClaveID) {
            this.strClaveID = strClaveID;
        }
        public String getClaveID() {
            return strClaveID;
        }
    }
    public static class ErrorActualizarEquipoEvent {
        private String strClaveID;
        public ErrorActualizarEquipoEvent(String strClaveID) {
            this.strClaveID = strClaveID;
        }
        public String getClaveID() {
            return strClaveID;
        }
    }
    public static class OrdenEnviadaEquipoEvent {
        private String strClaveID;
        public OrdenEnviadaEquipoEvent(String strClaveID) {
            this.strClaveID = strClaveID;
        }
        public String getClaveID() {
            return strClaveID;
        }
    }
    public static class ErrorEnviarOrdenEquipoEvent {
        private String strClaveID;
        public ErrorEnviarOrdenEquipoEvent(String strClaveID) {
            this.strClaveID = strClaveID;
        }
        public String getClaveID() {
            return strClaveID;
        }
    }
    public static class ObtenerDatosGraficoCloudEvent {
        private String strDatos;
        public ObtenerDatosGraficoCloudEvent(String strDatos) {
            this.strDatos = strDatos;
        }
        public String getDatos() {
            return strDatos;
        }
    }
    /**
     * Carries no data; it only signals that the chart data request failed.
     */
    public static class ErrorObtenerDatosGraficoCloudEvent {
    }
}
