/*
 * Robolectric tests of the cloud path against the local servers started by stubs.Servidores. They
 * cover a device refresh from its last log, the cell-tower position, the history chart, an FTP
 * upload and the IP file download. Background tasks report on Globals.BUS, and Eventos records
 * each event as a string such as "Actualizado J001". The tests poll with Espera.hasta until an
 * event, a field or the saved file shows the result. Each test starts with an empty device list
 * and a Bluetooth current device J002, so a refresh can be checked not to touch it.
 */
package com.obdenix.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Servidores;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * An Otto subscriber: each handler records the event kind followed by its clave ID, which is
     * the text that esperarEvento matches.
     */
    public static class Eventos {
        /**
         * A copy-on-write list, because handlers run on whichever thread posts the event while the
         * test thread calls contains.
         */
        final List<String> recibidos = new CopyOnWriteArrayList<>();

        @Subscribe
        public void actualizado(Globals.ActualizarEquipoEvent e) {
            recibidos.add("Actualizado " + e.getClaveID());
        }

        @Subscribe
        public void errorActualizar(Globals.ErrorActualizarEquipoEvent e) {
            recibidos.add("ErrorActualizar " + e.getClaveID());
        }

        @Subscribe
        public void enviada(Globals.OrdenEnviadaEquipoEvent e) {
            recibidos.add("Enviada " + e.getClaveID());
        }

        @Subscribe
        public void errorEnviar(Globals.ErrorEnviarOrdenEquipoEvent e) {
            recibidos.add("ErrorEnviar " + e.getClaveID());
        }
    }

    /**
     * JUnit builds a new instance for each test, so the recorder starts empty every time.
     */
    private final Eventos eventos = new Eventos();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void arrancar() throws Exception {
        // The stub servers are started before each test.
        Servidores.arrancar();
        Globals.listaEquipos.clear();
        Globals.equipoActual = EquiposTest.equipo("Otro", "J002", "Bluetooth");
        // The recorder is registered here and unregistered in parar, so a later test's events
        // never reach an old recorder.
        Globals.BUS.register(eventos);
    }

    @After
    public void parar() {
        Globals.BUS.unregister(eventos);
    }

    /**
     * Polls until the exact string has been recorded, for example "ErrorActualizar J999".
     */
    private void esperarEvento(String evento) throws Exception {
        Espera.hasta(evento, () -> eventos.recibidos.contains(evento));
    }

    /**
     * Adds a Wifi device to the list and returns it, so the test can read the fields that the
     * tasks write into that same object.
     */
    private Equipo enLista(String nombre, String claveID) {
        Equipo equipo = EquiposTest.equipo(nombre, claveID, "Wifi");
        Globals.listaEquipos.add(equipo);
        return equipo;
    }

    /** The background save may be caught mid-write: a partly written file reads as no device. */
    private static boolean guardadoConPosicion(boolean conPosicion) {
        List<Equipo> guardados = new EquiposParser().parse();
        // With conPosicion true, the first saved device must have a nonzero latitude; with false,
        // its latitude must be exactly 0.
        return !guardados.isEmpty() && (guardados.get(0).Latitud != 0) == conPosicion;
    }

    /**
     * The task needs its context set before execute; it takes the clave ID as its only argument.
     */
    private void refrescar(String claveID) {
        AsyncObtenerDatosConexionEquipo tarea = new AsyncObtenerDatosConexionEquipo();
        tarea.c = app;
        tarea.execute(claveID);
    }

    @Test
    public void altaWifiRefrescaElEquipoDesdeSuUltimoLog() throws Exception {
        Activity activity = Robolectric.buildActivity(NuevoEquipoActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spnTipo)).setSelection(1);
        // Lets the Spinner's selection of position 1 reach its listener before the text fields are
        // filled.
        ShadowLooper.idleMainLooper();
        String[][] campos = {{"Nombre", "Finca"}, {"ClaveID", "J001"}, {"SSIDWifi", "Riego"}, {"IP", "192.0.2.7"},
                {"IPGateway", "192.0.2.1"}, {"Puerto", "5000"}, {"TiempoFTP", "60"}};
        for (String[] campo : campos) {
            // Views are looked up by name as "txt" plus the field, for example txtNombre; a
            // missing name gives id 0 and a null view.
            int id = activity.getResources().getIdentifier("txt" + campo[0], "id", activity.getPackageName());
            ((EditText) activity.findViewById(id)).setText(campo[1]);
        }
        ((CheckBox) activity.findViewById(R.id.chkAutoCoordenadas)).setChecked(true);
        // Confirming the form adds the device to the list, and the refresh then runs for it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));

        // Index 0 is the new device, because the list was emptied before the test.
        Equipo finca = Globals.listaEquipos.get(0);
        esperarEvento("Actualizado J001");
        // The position arrives separately from the Actualizado event, through the cell lookup, so
        // it has its own wait.
        Espera.hasta("posición de la celda", () -> finca.Latitud != 0);
        // The expected values are the ones the stub servers hold for J001.
        assertEquals("127.0.0.1", finca.ServidorFTP);
        assertEquals(2121, finca.PuertoFTP);
        assertEquals("J001", finca.CarpetaFTP);
        assertEquals("J001", finca.DispositivoCloud);
        assertEquals("17/12/26", finca.FechaCloud);
        assertEquals("10:30:00", finca.HoraCloud);
        assertEquals("D6-1-3E8-1F4A", finca.CellTower);
        assertTrue(finca.Habilitado);
        assertFalse(finca.ProgSinFin);
        assertEquals("075", finca.PorcTiempo);
        assertEquals("01:30", finca.HorarioValvulas[0]);
        assertEquals("00:45", finca.HorarioValvulas[2]);
        assertEquals("0111110", finca.DiasProgAut);
        assertEquals("06:00", finca.HoraInicio);
        assertEquals("00:20", finca.ProgAut[1]);
        assertEquals("010000", finca.Abonados);
        assertEquals(5, finca.Decalaje, 0);
        assertTrue(finca.EntradaExterna);
        assertEquals(2.5, finca.EntAnalogica, 0);
        assertEquals(12.4, finca.TensionBateria, 0);
        assertEquals(40.416775, finca.Latitud, 1e-6);
        assertEquals(-3.70379, finca.Longitud, 1e-6);
        // The file is saved in the background after the position is set, so the test waits for a
        // saved copy that has a position before reading it.
        Espera.hasta("posición guardada", () -> guardadoConPosicion(true));
        Equipo guardado = new EquiposParser().parse().get(0);
        assertEquals("17/12/26", guardado.FechaCloud);
        assertEquals(-3.70379, guardado.Longitud, 1e-6);
        // The current device keeps its clave ID, so the refresh changed only the list entry.
        assertEquals("J002", Globals.equipoActual.ClaveID);
    }

    @Test
    public void claveDesconocidaPublicaErrorActualizar() throws Exception {
        // The stub servers have nothing for J999, so the refresh must report an error.
        refrescar("J999");
        esperarEvento("ErrorActualizar J999");
    }

    @Test
    public void celdaDesconocidaDaCeroYCadaModeloLeeSuProgramacion() throws Exception {
        // This device asks for automatic coordinates and starts at 1,1; an unknown cell must reset
        // its position to 0,0.
        Equipo dis03 = enLista("Parcela", "J003");
        dis03.DIS = "DIS03";
        dis03.AutoCoordenada = "1";
        dis03.Latitud = 1;
        dis03.Longitud = 1;
        Equipo dis04 = enLista("Jardin", "J004");
        dis04.DIS = "DIS04";
        // Both refreshes run at the same time, and the two waits accept the events in either
        // order.
        refrescar("J003");
        refrescar("J004");
        esperarEvento("Actualizado J003");
        esperarEvento("Actualizado J004");
        Espera.hasta("celda desconocida", () -> dis03.Latitud == 0 && dis03.Longitud == 0);
        assertTrue(dis03.ProgSinFin);
        assertEquals("1010101", dis03.DiasProgAutDIS03[1]);
        assertEquals("19:30", dis03.InicioCicloDIS03[2]);
        assertEquals("00:10", dis03.ProgAutDIS03[1][0]);
        assertEquals("00:20", dis03.ProgAutDIS03[1][1]);
        assertEquals("00:15", dis03.ProgAutDIS03[2][2]);
        assertEquals("10", dis03.AbonadosDIS03[1]);
        assertEquals(10, dis03.DecalajeDIS03[2], 0);
        assertEquals(1.2, dis03.EntAnalogica, 0);
        assertEquals("1111100", dis04.DiasProgAutDIS04[1][1]);
        assertEquals("21:00", dis04.InicioProgDIS04[2][2]);
        assertEquals("00:45", dis04.TiempoProgDIS04[1][2]);
        // The saved file keeps the list order: index 0 is DIS03 and index 1 is DIS04, each with
        // the fields of its own model.
        Espera.hasta("celda guardada", () -> guardadoConPosicion(false));
        List<Equipo> guardados = new EquiposParser().parse();
        assertEquals("00:15", guardados.get(0).ProgAutDIS03[2][2]);
        assertEquals("00:45", guardados.get(1).TiempoProgDIS04[1][2]);
    }

    /**
     * Returns the last HTML loaded through loadDataWithBaseURL, or "" before any load, so the
     * polling contains checks fail until the chart is drawn.
     */
    private static String pagina(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL carga = shadowOf(webView).getLastLoadDataWithBaseURL();
        return carga == null ? "" : carga.data;
    }

    @Test
    public void graficoDesdeElControlConCamposYPeriodo() throws Exception {
        Globals.equipoActual = enLista("Finca", "J001");
        Activity control = Robolectric.buildActivity(ConexionEquipoActivity.class).setup().get();
        // The history menu item only requests the chart screen; Robolectric does not launch it, so
        // the screen is built on the next line.
        control.onOptionsItemSelected(new RoboMenuItem(R.id.menu_historial));
        assertEquals(GraficoHistorialActivity.class.getName(),
                shadowOf(control).getNextStartedActivity().getComponent().getClassName());

        ActivityController<GraficoHistorialActivity> controlador = Robolectric.buildActivity(GraficoHistorialActivity.class).setup();
        Activity activity = controlador.get();
        WebView webView = activity.findViewById(R.id.webView1);
        // The first data row must be the first sample inside the default period; the earlier
        // sample of the stub log must be left out.
        Espera.hasta("gráfico", () -> pagina(webView).contains("var datos = [[\"Fecha\",\"Contador\",\"Ent.Analogica\",\"Volt.Bateria\",\"Ent.Externa\"],[\"2026-12-16 10:00\","));
        assertFalse(pagina(webView).contains("2026-12-16 04:00"));
        assertTrue(pagina(webView).contains("[\"2026-12-17 10:00\",1427,3.0,12.5,1]]"));
        // The template placeholder must be replaced, and the canvas drawing code must remain.
        assertTrue(!pagina(webView).contains("##DATOS##") && pagina(webView).contains("getContext('2d')"));

        // Unchecking the counter redraws the chart without the Contador column.
        activity.findViewById(R.id.chkContador).performClick();
        Espera.hasta("sin contador", () -> pagina(webView).contains("[[\"Fecha\",\"Ent.Analogica\",\"Volt.Bateria\",\"Ent.Externa\"]"));
        // The week filter widens the period to take in an earlier row, but the older day still
        // stays out.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filtro_semana));
        Espera.hasta("semana", () -> pagina(webView).contains("[\"2026-12-10 10:00\","));
        assertFalse(pagina(webView).contains("2026-12-09"));
        controlador.pause();

        // J999 has no history on the stub, so the new screen must show the error toast.
        Globals.equipoActual = EquiposTest.equipo("Sin datos", "J999", "Wifi");
        ShadowToast.reset();
        controlador = Robolectric.buildActivity(GraficoHistorialActivity.class).setup();
        Espera.hasta("aviso de error", () -> "Error obtener datos".equals(ShadowToast.getTextOfLatestToast()));
        controlador.pause();
    }

    @Test
    public void programaSubidoPorFtpYLoginRechazado() throws Exception {
        Equipo finca = enLista("Finca", "J001");
        finca.HorarioValvulas[0] = "01:30";
        // The text built by the device is uploaded with the right credentials, and the server's
        // copy must hold the same bytes.
        String texto = finca.ObtenerStringRIEG();
        AsyncSubirFicheroEquipoCloud subir = new AsyncSubirFicheroEquipoCloud();
        subir.c = app;
        subir.execute("J001", "127.0.0.1", "2121", "riego", "clave01", texto);
        esperarEvento("Enviada J001");
        // Bytes are compared through ISO-8859-1, one char per byte, so any change of encoding
        // during the upload fails the test.
        byte[] subido = Files.readAllBytes(new File(Servidores.FTP, "J001/RIEG.txt").toPath());
        assertEquals(texto, new String(subido, StandardCharsets.ISO_8859_1));

        subir = new AsyncSubirFicheroEquipoCloud();
        subir.c = app;
        // Same upload with a wrong password: the refused login must post ErrorEnviar.
        subir.execute("J001", "127.0.0.1", "2121", "riego", "mala", texto);
        esperarEvento("ErrorEnviar J001");
    }

    @Test
    public void ficheroIpDaIpPuertoYCeldaDelEquipo() throws Exception {
        Equipo finca = enLista("Finca", "J001");
        finca.AutoCoordenada = "1";
        AsyncDescargarFicheroEquipo descargar = new AsyncDescargarFicheroEquipo();
        descargar.c = app;
        descargar.execute("J001", "127.0.0.1", "2121", "U001.ftp.example");
        Espera.hasta("posición de la celda", () -> finca.Latitud != 0);
        // The IP file for J001 gives the IP, the port and the cell, and the cell then gives the
        // latitude.
        assertEquals("127.0.0.1", finca.IP);
        assertEquals("5000", finca.Puerto);
        assertEquals("D6-7-7D0-2B67", finca.CellTower);
        assertEquals(37.389092, finca.Latitud, 1e-6);
        // The lookup class is checked on its own with a second cell.
        CellID2LatLon otraCelda = new CellID2LatLon("D6-1-3E8-1F4A");
        assertTrue(otraCelda.GetLocation());
        assertEquals(-3.70379, otraCelda.myLongitude, 1e-6);
        Espera.hasta("posición guardada", () -> guardadoConPosicion(true));
        Equipo guardado = new EquiposParser().parse().get(0);
        assertEquals("5000", guardado.Puerto);
        assertEquals("D6-7-7D0-2B67", guardado.CellTower);
        assertEquals(-5.984459, guardado.Longitud, 1e-6);

        // The server has no IP file for J003, so the device keeps the IP it already had.
        Equipo sinFichero = enLista("Parcela", "J003");
        sinFichero.IP = "192.0.2.9";
        descargar = new AsyncDescargarFicheroEquipo();
        descargar.c = app;
        descargar.execute("J003", "127.0.0.1", "2121", "U001.ftp.example");
        // An effectively final copy, so the lambda can read the task.
        AsyncDescargarFicheroEquipo sinIp = descargar;
        // No event is awaited here, so the test waits for the task to finish.
        Espera.hasta("descarga sin fichero", () -> sinIp.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("192.0.2.9", sinFichero.IP);
    }
}
