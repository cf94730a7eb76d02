/*
 * Robolectric tests of the device list screens, the add and edit forms, the saved-file round trip,
 * and the text and coordinate helpers of Equipo. Before each test, lista() rebuilds the static
 * Globals.listaEquipos with two devices, and the assertions address rows by those positions.
 * Screens are driven through their views and menu items. Started screens are read back from
 * Robolectric's record of started intents, and form errors from the latest toast, where null means
 * the form passed. Saving is checked by parsing the stored data again with a new EquiposParser.
 */
package com.obdenix.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EquiposTest {

    /**
     * Every device built here is a DIS02 model with six valves. MapaTest reuses this helper, and
     * the RIEG text test depends on these defaults, so changing them changes both classes'
     * expectations.
     */
    static Equipo equipo(String nombre, String claveID, String tipo) {
        Equipo equipo = new Equipo();
        equipo.Nombre = nombre;
        equipo.ClaveID = claveID;
        equipo.Tipo = tipo;
        equipo.DIS = "DIS02";
        equipo.NumeroValvulas = "6";
        return equipo;
    }

    /**
     * Globals.listaEquipos is static, so it is cleared before each test to keep earlier devices
     * out. Index 0 is the off Bluetooth device and index 1 the on Wifi device.
     */
    @Before
    public void lista() {
        Globals.listaEquipos.clear();
        Equipo apagado = equipo("Huerto", "J002", "Bluetooth");
        apagado.Estado = "0";
        Equipo encendido = equipo("Finca", "J001", "Wifi");
        encendido.Estado = "1";
        Globals.listaEquipos.add(apagado);
        Globals.listaEquipos.add(encendido);
    }

    /**
     * A ListView has no child rows until populateItems makes the adapter build them. The helper is
     * called again after each change, so the row always reflects the adapter's current data.
     */
    private static View fila(Activity activity, int posicion) {
        ListView lista = activity.findViewById(R.id.listView);
        shadowOf(lista).populateItems();
        return lista.getChildAt(posicion);
    }

    /**
     * Each call removes one intent from Robolectric's record, so the calls must follow the clicks
     * one for one. If nothing was started, the intent is null and the call throws.
     */
    private static Class<?> siguiente(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void listaDeEquiposMuestraEstadoYAbreMapaControlGestionYAjustes() throws Exception {
        Activity activity = Robolectric.buildActivity(ListaEquiposActivity.class).setup().get();
        ImageView rojo = fila(activity, 0).findViewById(R.id.imgEquipo);
        ImageView verde = fila(activity, 1).findViewById(R.id.imgEquipo);
        // Row 0 holds Estado "0" and row 1 holds Estado "1", so red and then green are expected.
        assertEquals(R.drawable.ic_rojo, shadowOf(rojo.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_verde, shadowOf(verde.getDrawable()).getCreatedFromResId());

        fila(activity, 1).findViewById(R.id.txtEquipo).performClick();
        assertEquals(MapaActivity.class, siguiente(activity));
        assertEquals("Finca", Globals.equipoActual.Nombre);
        // equipoActual is expected to be a different object from the list entry, although it
        // carries the same name.
        assertNotSame(Globals.listaEquipos.get(1), Globals.equipoActual);
        // The row's image opens the map too, and it selects that row's device, here the off one at
        // index 0.
        rojo.performClick();
        assertEquals(MapaActivity.class, siguiente(activity));
        assertEquals("Huerto", Globals.equipoActual.Nombre);

        // The row's button opens the connection screen for that device, checked here through key
        // J001.
        fila(activity, 1).findViewById(R.id.btnEquipo).performClick();
        assertEquals(ConexionEquipoActivity.class, siguiente(activity));
        assertEquals("J001", Globals.equipoActual.ClaveID);

        activity.findViewById(R.id.botGestionEquipos).performClick();
        assertEquals(ListaGestionEquiposActivity.class, siguiente(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class, siguiente(activity));
    }

    @Test
    public void gestionBorraLosMarcadosYAbreEdicionYAlta() throws Exception {
        // The controller is kept so the list can be paused and resumed around the edit and add
        // screens, as when they cover it.
        ActivityController<ListaGestionEquiposActivity> gestion = Robolectric.buildActivity(ListaGestionEquiposActivity.class).setup();
        Activity activity = gestion.get();
        // Row 0 is the Bluetooth device, and its configure button is expected to be invisible.
        assertEquals(View.INVISIBLE, fila(activity, 0).findViewById(R.id.btnConfigurar).getVisibility());

        fila(activity, 1).findViewById(R.id.txtEquipo).performClick();
        Intent edicion = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModificarEquipoActivity.class.getName(), edicion.getComponent().getClassName());
        // The extra carries the list position; -1 is only the default that would show the extra
        // was missing.
        assertEquals(1, edicion.getIntExtra("IndiceEquipo", -1));
        activity.findViewById(R.id.botAñadirEquipo).performClick();
        assertEquals(NuevoEquipoActivity.class, siguiente(activity));

        // While paused, the list does not show edits made on other screens. The checks after
        // resume() show it reading the list again.
        gestion.pause();
        fila(activity, 0).findViewById(R.id.txtEquipo).performClick();
        // The intent the list just started is passed on, so the edit screen receives IndiceEquipo
        // 0.
        Activity modificar = Robolectric.buildActivity(ModificarEquipoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        escribir(modificar, R.id.txtNombre, "Huerto Norte");
        ((CheckBox) modificar.findViewById(R.id.chkAutoCoordenadas)).setChecked(true);
        // With auto coordinates ticked, the test expects the form to pass with every coordinate
        // field left empty.
        assertEquals(null, aceptar(modificar));
        Activity alta = Robolectric.buildActivity(NuevoEquipoActivity.class).setup().get();
        escribir(alta, R.id.txtNombre, "Olivar");
        escribir(alta, R.id.txtClaveID, "J010");
        ((CheckBox) alta.findViewById(R.id.chkAutoCoordenadas)).setChecked(true);
        assertEquals(null, aceptar(alta));
        gestion.resume();
        assertEquals("Huerto Norte", ((TextView) fila(activity, 0).findViewById(R.id.txtEquipo)).getText().toString());
        // The new device is appended after the two existing ones, so it lands at index 2.
        assertEquals("Olivar", ((TextView) fila(activity, 2).findViewById(R.id.txtEquipo)).getText().toString());

        fila(activity, 0).findViewById(R.id.chkSel).performClick();
        // The rows are drawn again, as when the list scrolls: the ticked device stays ticked.
        ((BaseAdapter) ((ListView) activity.findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
        assertTrue(((CheckBox) fila(activity, 0).findViewById(R.id.chkSel)).isChecked());
        // Deleting the ticked row 0 takes the list from three devices to two. The stored data,
        // parsed again, then starts with Finca.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_borrar));
        assertEquals(2, Globals.listaEquipos.size());
        ArrayList<Equipo> guardados = new EquiposParser().parse();
        assertEquals(2, guardados.size());
        assertEquals("Finca", guardados.get(0).Nombre);
    }

    private static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /**
     * The toast record is reset first so a toast from an earlier step is never read. A null return
     * means no toast was shown.
     */
    private static String aceptar(Activity activity) {
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void altaValidaElFormularioYGuardaElEquipo() throws Exception {
        Activity activity = Robolectric.buildActivity(NuevoEquipoActivity.class).setup().get();
        // The main looper is idled so posted work, such as the spinner's selection callback, runs
        // before visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.frmWifi).getVisibility());
        // The checks run in this order: name, key, SSID (only for Wifi), then coordinates. Each
        // message appears only once the fields before it are filled.
        assertEquals("Introduzca un nombre", aceptar(activity));
        escribir(activity, R.id.txtNombre, "Olivar");
        assertEquals("Introduzca una Clave/ID", aceptar(activity));
        escribir(activity, R.id.txtClaveID, "J010");
        ((Spinner) activity.findViewById(R.id.spnTipo)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmWifi).getVisibility());
        assertEquals("Introduzca una SSID", aceptar(activity));
        ((Spinner) activity.findViewById(R.id.spnTipo)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.frmWifi).getVisibility());
        escribir(activity, R.id.txtLatGrados, "40");
        escribir(activity, R.id.txtLatMinutos, "30");
        // With only degrees and minutes of latitude filled, the coordinates are rejected.
        assertEquals("Coordenadas incorrectas", aceptar(activity));
        escribir(activity, R.id.txtLatSegundos, "0");
        escribir(activity, R.id.txtLonGrados, "3");
        escribir(activity, R.id.txtLonMinutos, "45");
        escribir(activity, R.id.txtLonSegundos, "0");
        ((Spinner) activity.findViewById(R.id.txtLongitud)).setSelection(1);
        assertEquals(null, aceptar(activity));
        assertTrue(activity.isFinishing());

        Equipo nuevo = Globals.listaEquipos.get(2);
        // The coordinate text joins degrees, minutes and seconds with º, ' and ", followed by the
        // hemisphere letter, latitude first.
        assertEquals("40º30'0\"N 3º45'0\"O", nuevo.Coordenada);
        assertEquals(40.5, nuevo.Latitud, 1e-9);
        assertEquals(-3.75, nuevo.Longitud, 1e-9);
        Equipo guardado = new EquiposParser().parse().get(2);
        assertEquals("Olivar", guardado.Nombre);
        assertEquals("Bluetooth", guardado.Tipo);
        assertEquals(-3.75, guardado.Longitud, 1e-9);
    }

    @Test
    public void edicionAbreRellenaValidaYGuarda() throws Exception {
        Equipo finca = Globals.listaEquipos.get(1);
        // The seconds use a decimal comma, and the form is expected to show them as the text
        // "20,5".
        finca.Coordenada = "37º23'20,5\"S 5º59'4\"E";
        finca.SSIDWifi = "Riego";
        finca.PwWifi = "clave";
        finca.IP = "192.0.2.7";
        finca.IPGateway = "192.0.2.1";
        finca.Puerto = "5000";
        finca.TiempoFTP = "60";
        Activity activity = Robolectric.buildActivity(ModificarEquipoActivity.class,
                new Intent().putExtra("IndiceEquipo", 1)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Finca", ((EditText) activity.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("37", ((EditText) activity.findViewById(R.id.txtLatGrados)).getText().toString());
        assertEquals("20,5", ((EditText) activity.findViewById(R.id.txtLatSegundos)).getText().toString());
        assertEquals("S", ((Spinner) activity.findViewById(R.id.txtLatitud)).getSelectedItem());
        assertEquals("59", ((EditText) activity.findViewById(R.id.txtLonMinutos)).getText().toString());
        assertEquals("E", ((Spinner) activity.findViewById(R.id.txtLongitud)).getSelectedItem());
        assertEquals("Wifi", ((Spinner) activity.findViewById(R.id.spnTipo)).getSelectedItem());
        assertEquals("5000", ((EditText) activity.findViewById(R.id.txtPuerto)).getText().toString());
        // The device has six valves, and the seventh valve's field is expected to be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.frmV7).getVisibility());

        // An empty port is rejected before the name and valve fields are looked at.
        escribir(activity, R.id.txtPuerto, "");
        assertEquals("Introduzca un Puerto", aceptar(activity));
        escribir(activity, R.id.txtPuerto, "5001");
        escribir(activity, R.id.txtNombre, "Finca Sur");
        // Field txtV2 is stored in V[1], so valve names are indexed from zero.
        escribir(activity, R.id.txtV2, "Goteo");
        ((CheckBox) activity.findViewById(R.id.chkAutoCoordenadas)).setChecked(true);
        assertEquals(null, aceptar(activity));
        Equipo guardado = new EquiposParser().parse().get(1);
        assertEquals("Finca Sur", guardado.Nombre);
        assertEquals("5001", guardado.Puerto);
        assertEquals("Goteo", guardado.V[1]);
        // Ticking the auto-coordinates box is stored as the text "1".
        assertEquals("1", guardado.AutoCoordenada);
    }

    @Test
    public void cadaCampoGuardadoVuelveAlCargar() {
        // Values are placed at scattered slots, including valve index 11 and DiasProgAutDIS04
        // index 12, so a shifted index in saving or loading would fail an assertion.
        Equipo dis03 = equipo("Parcela", "J003", "Wifi");
        dis03.DIS = "DIS03";
        dis03.NumeroValvulas = "12";
        dis03.Coordenada = "1º2'3\"N 4º5'6\"E";
        dis03.CoordenadaActual = "1";
        dis03.AutoCoordenada = "0";
        dis03.V[11] = "Valvula 12";
        dis03.ServidorFTP = "127.0.0.1";
        dis03.PuertoFTP = 2121;
        dis03.ConfiguradoWifi = true;
        dis03.Latitud = 37.5;
        dis03.Longitud = -5.25;
        dis03.HorarioValvulas[5] = "01:30";
        dis03.ProgAut[11] = "00:45";
        dis03.Decalaje = 5;
        dis03.EntradaExterna = true;
        dis03.TensionBateria = 12.4;
        dis03.DiasProgAutDIS03[2] = "1010101";
        dis03.ProgAutDIS03[1][0] = "00:10";
        dis03.ProgAutDIS03[4][11] = "00:12";
        dis03.AbonadosDIS03[3] = "110";
        dis03.InicioCicloDIS03[4] = "22:00";
        dis03.DecalajeDIS03[1] = 7;
        Equipo dis04 = equipo("Jardin", "J004", "Bluetooth");
        dis04.DIS = "DIS04";
        dis04.NumeroValvulas = "12";
        dis04.DiasProgAutDIS04[1][1] = "1111100";
        dis04.DiasProgAutDIS04[12][2] = "0000011";
        dis04.InicioProgDIS04[3][2] = "20:00";
        dis04.TiempoProgDIS04[9][1] = "00:30";
        ArrayList<Equipo> lista = new ArrayList<>();
        lista.add(dis03);
        lista.add(dis04);
        // Saving uses the static guardarEquipos, and a fresh parser then reads the result back.
        EquiposParser.guardarEquipos(lista);

        ArrayList<Equipo> cargados = new EquiposParser().parse();
        Equipo a = cargados.get(0);
        Equipo b = cargados.get(1);
        assertEquals("DIS03", a.DIS);
        assertEquals("12", a.NumeroValvulas);
        assertEquals("1", a.CoordenadaActual);
        assertEquals("Valvula 12", a.V[11]);
        assertEquals(2121, a.PuertoFTP);
        assertTrue(a.ConfiguradoWifi);
        // A delta of 0 requires the doubles to come back exactly after going through text.
        assertEquals(-5.25, a.Longitud, 0);
        assertEquals("01:30", a.HorarioValvulas[5]);
        assertEquals("00:45", a.ProgAut[11]);
        assertEquals(5, a.Decalaje, 0);
        assertTrue(a.EntradaExterna);
        assertEquals(12.4, a.TensionBateria, 0);
        assertEquals("1010101", a.DiasProgAutDIS03[2]);
        assertEquals("00:10", a.ProgAutDIS03[1][0]);
        // Unset time slots come back as "00:00" and unset day strings as "". The other model's
        // arrays keep these defaults, as the DIS04 field of the DIS03 device shows.
        assertEquals("00:00", a.ProgAutDIS03[1][1]);
        assertEquals("00:12", a.ProgAutDIS03[4][11]);
        assertEquals("110", a.AbonadosDIS03[3]);
        assertEquals("22:00", a.InicioCicloDIS03[4]);
        assertEquals(7, a.DecalajeDIS03[1], 0);
        assertEquals("", a.DiasProgAutDIS04[1][1]);
        assertEquals("DIS04", b.DIS);
        assertEquals("Bluetooth", b.Tipo);
        assertEquals("1111100", b.DiasProgAutDIS04[1][1]);
        assertEquals("0000011", b.DiasProgAutDIS04[12][2]);
        assertEquals("20:00", b.InicioProgDIS04[3][2]);
        assertEquals("00:30", b.TiempoProgDIS04[9][1]);
        assertEquals("00:00", b.InicioProgDIS04[3][1]);
        assertEquals("00:00", b.ProgAutDIS03[1][0]);
    }

    @Test
    public void textoRiegSegunModelo() {
        // The header carries the clock's date and time, so it is matched by pattern: two-digit
        // fields, a comma between date and time.
        String fecha = "\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d";
        Equipo seis = equipo("A", "J001", "Wifi");
        seis.Habilitado = true;
        seis.PorcTiempo = "075";
        seis.HorarioValvulas[2] = "07:45";
        seis.HorarioValvulas[6] = "09:00";
        seis.DiasProgAut = "0111110";
        seis.HoraInicio = "06:00";
        seis.ProgAut[1] = "00:20";
        seis.ProgAut[7] = "00:30";
        seis.Abonados = "010000";
        seis.Decalaje = 7.6;
        // Lines are split on CRLF. In the MN line, valve index 2 with "07:45" becomes "030745":
        // the valve number 03 followed by the hour and minutes. With six valves,
        // HorarioValvulas[6] (valve 7) is left out. The PA line lists twelve times, with
        // ProgAut[1] in second place, and Decalaje 7.6 is written as "08".
        String[] lineas = seis.ObtenerStringRIEG().split("\r\n");
        assertTrue(lineas[0], lineas[0].matches("\\*DIS02," + fecha + ",1,0,075"));
        assertEquals("#MN_000000,000000,030745,000000,000000,000000,000000,000000,000000,000000,000000,000000", lineas[1]);
        assertEquals("#PA_0111110,06:00,00:00,00:20,00:00,00:00,00:00,00:00,00:00,00:00,00:00,00:00,00:00,00:00,010000000000,08", lineas[2]);

        // With twelve valves the header becomes DIS01. Valve 7 then appears as "070900", and
        // ProgAut[7] is written.
        seis.NumeroValvulas = "12";
        lineas = seis.ObtenerStringRIEG().split("\r\n");
        assertTrue(lineas[0], lineas[0].startsWith("*DIS01,"));
        assertTrue(lineas[1], lineas[1].contains(",070900,"));
        assertTrue(lineas[2], lineas[2].endsWith(",00:30,00:00,00:00,00:00,00:00,010000,08"));

        Equipo dis03 = equipo("B", "J003", "Wifi");
        dis03.DIS = "DIS03";
        dis03.NumeroValvulas = "12";
        dis03.InicioCicloDIS03[2] = "22:00";
        dis03.DiasProgAutDIS03[2] = "1010101";
        dis03.AbonadosDIS03[2] = "1";
        dis03.ProgAutDIS03[2][0] = "00:10";
        dis03.ProgAutDIS03[2][11] = "00:12";
        dis03.DecalajeDIS03[2] = 5;
        // A DIS03 gives six lines, with program lines #PA02 at index 3 and #PA04 at index 5. Array
        // index 2 fills #PA02. Its subscriber flag "1" marks v01 only, valves run v01 to v12, and
        // DecalajeDIS03 5 is written as "05".
        lineas = dis03.ObtenerStringRIEG().split("\r\n");
        assertEquals(6, lineas.length);
        assertTrue(lineas[0].startsWith("*DIS03,"));
        assertTrue(lineas[3], lineas[3].startsWith("#PA02_22:00_1010101_v01_1_00:10_v02_0_00:00_"));
        assertTrue(lineas[3], lineas[3].endsWith("_v12_0_00:12_05"));
        // An untouched program gives start time 00:00, an empty day string, and every valve at 0
        // and 00:00.
        assertTrue(lineas[5], lineas[5].startsWith("#PA04_00:00__v01_0_00:00"));

        Equipo dis04 = equipo("C", "J004", "Bluetooth");
        dis04.DIS = "DIS04";
        dis04.DiasProgAutDIS04[6][2] = "0000011";
        dis04.InicioProgDIS04[6][2] = "20:00";
        dis04.TiempoProgDIS04[6][2] = "00:45";
        // A DIS04 gives eight lines, with v01 at index 2 through v06 at index 7.
        // DiasProgAutDIS04[6][2] fills v06's p2, so both indexes are used as they are, not
        // shifted. The text does not end in CRLF.
        String texto = dis04.ObtenerStringRIEG();
        lineas = texto.split("\r\n");
        assertEquals(8, lineas.length);
        assertTrue(lineas[0].startsWith("*DIS04,"));
        assertEquals("#v01_p1,,00:00,00:00, p2,,00:00,00:00,", lineas[2]);
        assertEquals("#v06_p1,,00:00,00:00, p2,0000011,20:00,00:45,", lineas[7]);
        assertFalse(texto.endsWith("\r\n"));
    }

    @Test
    public void coordenadasYClaveBluetooth() {
        Equipo equipo = equipo("A", "J001", "Bluetooth");
        equipo.Coordenada = "40º25'30,5\"S 3º42'6\"O";
        assertEquals("S", equipo.getLatitud());
        assertEquals("40", equipo.getLatGrados());
        assertEquals("25", equipo.getLatMinutos());
        assertEquals("30,5", equipo.getLatSegundos());
        assertEquals("O", equipo.getLongitud());
        assertEquals("3", equipo.getLonGrados());
        assertEquals("42", equipo.getLonMinutos());
        assertEquals("6", equipo.getLonSegundos());
        // S and O make the values negative: -(40 + 25/60 + 30.5/3600) ≈ -40.42514 and -(3 + 42/60
        // + 6/3600) ≈ -3.70167.
        assertEquals(-(40 + 25 / 60.0 + 30.5 / 3600), equipo.obtenerLatitud(), 1e-9);
        assertEquals(-(3 + 42 / 60.0 + 6 / 3600.0), equipo.obtenerLongitud(), 1e-9);
        equipo.Coordenada = "10º0'0\"N 20º30'0\"E";
        assertEquals(10, equipo.obtenerLatitud(), 1e-9);
        assertEquals(20.5, equipo.obtenerLongitud(), 1e-9);
        // Text that is not a coordinate gives empty parts and 0 for both values.
        equipo.Coordenada = "sin coordenadas";
        assertEquals("", equipo.getLatGrados());
        assertEquals(0, equipo.obtenerLatitud(), 0);
        assertEquals(0, equipo.obtenerLongitud(), 0);

        // Only "New_Jazz-" followed by exactly the device key is accepted. A longer key, a
        // different prefix or a short name all fail.
        assertTrue(equipo.ComprobarClaveBlue("New_Jazz-J001"));
        assertFalse(equipo.ComprobarClaveBlue("New_Jazz-J0011"));
        assertFalse(equipo.ComprobarClaveBlue("Old_Jazz-J001"));
        assertFalse(equipo.ComprobarClaveBlue("New"));
        // ('A' = 65 + 0x4cf = 1231) × 3 = 3888 = 0xf30. For J001: (1231 + 74 + 48 + 48 + 49) × 3 =
        // 4350, which is "10fe".
        assertEquals("f30", equipo.CalcularClaveBlue("A"));
        assertEquals(Integer.toHexString((0x4cf + 'J' + '0' + '0' + '1') * 3), equipo.CalcularClaveBlue("J001"));
        // Numbers below 10 get a leading zero; two-digit numbers stay as they are.
        assertEquals("07", Globals.padding_str(7));
        assertEquals("12", Globals.padding_str(12));
    }
}
