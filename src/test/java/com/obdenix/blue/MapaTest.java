/*
 * Robolectric tests of the map screen. Each test opens the map from the launcher list by clicking
 * a station's name, then reads the HTML that the screen writes to socketmaps.html in its files
 * folder. It also checks that the WebView loaded that file. estaciones() resets the location
 * globals and the static device list before every test, giving two stations with stored positions;
 * the second is marked CoordenadaActual "1". The tests cover the zoom taken from settings, the
 * live GPS fix replacing the current station's stored position, and the info item opening the
 * control screen of the station the page names.
 */
package com.obdenix.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MapaTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void estaciones() {
        // The live-position test expects these globals to carry the simulated fix, so they are
        // zeroed here to keep a fix from an earlier test out.
        Globals.fLatitud = 0;
        Globals.fLongitud = 0;
        Globals.listaEquipos.clear();
        Equipo norte = EquiposTest.equipo("Norte", "J001", "Wifi");
        norte.Ubicacion = "Pozo";
        norte.Latitud = 40.5;
        norte.Longitud = -3.75;
        Equipo sur = EquiposTest.equipo("Sur", "J002", "Bluetooth");
        sur.Ubicacion = "Balsa";
        sur.Latitud = 37.25;
        sur.Longitud = -5.5;
        // This station is the one whose stored position the live fix is expected to replace.
        sur.CoordenadaActual = "1";
        Globals.listaEquipos.add(norte);
        Globals.listaEquipos.add(sur);
    }

    /** Opens the map from the launcher's list, by a station's name, as a person does. */
    private Activity abrirMapa(int posicion) {
        Activity lista = Robolectric.buildActivity(ListaEquiposActivity.class).setup().get();
        ListView listView = lista.findViewById(R.id.listView);
        shadowOf(listView).populateItems();
        listView.getChildAt(posicion).findViewById(R.id.txtEquipo).performClick();
        // The intent the list started on the click is passed on, so the map receives whatever the
        // list put in it.
        Intent intent = shadowOf(lista).getNextStartedActivity();
        return Robolectric.buildActivity(MapaActivity.class, intent).setup().get();
    }

    private String pagina(Activity mapa) throws Exception {
        File fichero = new File(mapa.getFilesDir(), "socketmaps.html");
        // The WebView is expected to have loaded the written file through a file: URL built from
        // its absolute path.
        assertEquals("file:" + fichero.getAbsolutePath(), shadowOf((WebView) mapa.findViewById(R.id.webView)).getLastLoadedUrl());
        return new String(Files.readAllBytes(fichero.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mapaConCadaEstacionYElZoomDeAjustes() throws Exception {
        // The zoom is set through the real settings screen, and the map page is expected to pick
        // it up.
        PreferenceActivity ajustes = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) ajustes.findPreference("zoom")).setText("12");
        String html = pagina(abrirMapa(0));
        assertTrue(html, html.contains("zoom: 12 }"));
        assertTrue(html.contains("center: { lat: 40.5, lng: -3.75 }"));
        // Stations are numbered from 1 in list order, and each marker's title is the station name.
        assertTrue(html.contains("var MarcaEstacion1 = new google.maps.Marker({ position: { lat: 40.5, lng: -3.75 }, map: map, icon: iconoVerde, title: 'Norte' });"));
        assertTrue(html.contains("content: '<b>Norte</b><br>Pozo'"));
        assertTrue(html.contains("var MarcaEstacion2 = new google.maps.Marker({ position: { lat: 37.25, lng: -5.5 }"));
        assertTrue(html.contains("content: '<b>Sur</b><br>Balsa'"));
        // Of the two info windows, only station 1's is expected to open on load.
        assertTrue(html.contains("VentanaEstacion1.open(map,MarcaEstacion1);"));
        assertFalse(html.contains("VentanaEstacion2.open(map,MarcaEstacion2);"));
        assertTrue(html.contains("var icono1Verde = 'verde1.gif';"));
        // The page title starts as 0. The info test sets it to a station number.
        assertTrue(html.contains("<title>0</title>"));

        ((EditTextPreference) ajustes.findPreference("zoom")).setText("");
        // An empty zoom setting falls back to 15.
        assertTrue(pagina(abrirMapa(0)).contains("zoom: 15 }"));
    }

    @Test
    public void posicionEnVivoSustituyeLaGuardadaDeLaEstacionActual() throws Exception {
        Activity lista = Robolectric.buildActivity(ListaEquiposActivity.class).setup().get();
        // The list screen is expected to ask for fine location as soon as it opens.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(lista).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lista.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location posicion = new Location(LocationManager.GPS_PROVIDER);
        posicion.setLatitude(38.125);
        posicion.setLongitude(-1.0625);
        // 38.125 and 1.0625 are exact binary fractions, so the doubles print back as the same text
        // the assertions search for.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(posicion);

        String html = pagina(abrirMapa(1));
        // The station marked CoordenadaActual "1" takes the live fix, and the map centres on it.
        // The other station keeps its stored position.
        assertTrue(html, html.contains("var MarcaEstacion2 = new google.maps.Marker({ position: { lat: 38.125, lng: -1.0625 }"));
        assertTrue(html.contains("center: { lat: 38.125, lng: -1.0625 }"));
        assertTrue(html.contains("var MarcaEstacion1 = new google.maps.Marker({ position: { lat: 40.5, lng: -3.75 }"));
    }

    @Test
    public void infoAbreElControlDeLaEstacionDelTitulo() throws Exception {
        Activity mapa = abrirMapa(0);
        // The page's script sets the title to the clicked station's number; Robolectric's WebView
        // reports its current history entry as the title.
        shadowOf((WebView) mapa.findViewById(R.id.webView)).pushEntryToHistory("2");
        mapa.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        assertEquals(ConexionEquipoActivity.class.getName(), shadowOf(mapa).getNextStartedActivity().getComponent().getClassName());
        // Title "2" means the second station in list order, Sur.
        assertEquals("Sur", Globals.equipoActual.Nombre);
    }
}
