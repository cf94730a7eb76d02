/*
 * Robolectric tests of startup. One test writes Equipos.xml to private storage, reruns
 * Application.onCreate and checks that the launcher screen lists both devices in file order. The
 * other puts one Wifi device into Globals and opens every activity in the manifest. It checks that
 * each activity has a window, and that each AppCompat screen fills a non-empty options menu. Both
 * tests share the static Globals state, so each one sets up what it reads.
 */
package com.obdenix.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Robolectric simulates the Context, package manager and activities on the JVM, so the manifest
 * and resources are real.
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void elArranqueCargaEquiposXmlEnLaListaDelLanzador() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes into the app's private files directory under the name the startup parser
        // loads.
        FileOutputStream out = context.openFileOutput("Equipos.xml", Context.MODE_PRIVATE);
        // The second device has no NumeroValvulas tag, so the list must still show a device whose
        // optional tags are missing.
        out.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Equipos>"
                + "<Equipo><Nombre>Finca Norte</Nombre><Estado>1</Estado><NumeroValvulas>6</NumeroValvulas></Equipo>"
                + "<Equipo><Nombre>Huerto</Nombre><Estado>0</Estado></Equipo></Equipos>").getBytes("UTF-8"));
        out.close();
        // The app is started again, as after a restart, so the start reads the file.
        RuntimeEnvironment.getApplication().onCreate();

        // The intent is taken from the manifest's launcher entry; the last assertion checks that
        // it names ListaEquiposActivity.
        Intent lanzador = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(ListaEquiposActivity.class, lanzador).setup().get();
        ListView lista = activity.findViewById(R.id.listView);
        // populateItems makes the ListView build its rows; without it, getChildCount stays 0 under
        // Robolectric.
        shadowOf(lista).populateItems();
        assertEquals(2, lista.getChildCount());
        assertEquals("Finca Norte", ((TextView) lista.getChildAt(0).findViewById(R.id.txtEquipo)).getText().toString());
        assertEquals("Huerto", ((TextView) lista.getChildAt(1).findViewById(R.id.txtEquipo)).getText().toString());
        assertEquals(lanzador.getComponent().getClassName(), ListaEquiposActivity.class.getName());
    }

    @Test
    public void cadaPantallaDelManifiestoAbreConSuVistaYSuMenu() throws Exception {
        // The list is emptied and then holds one device at index 0, which matches the
        // "IndiceEquipo" 0 extra passed to every screen.
        Globals.listaEquipos.clear();
        Equipo equipo = new Equipo();
        equipo.Nombre = "Prueba";
        equipo.DIS = "DIS02";
        equipo.Tipo = "Wifi";
        equipo.IP = "127.0.0.1";
        equipo.Puerto = "1";
        Globals.listaEquipos.add(equipo);
        Globals.equipoActual = equipo.copy();
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] pantallas = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The count pins the manifest to nine activities, so adding or removing a screen means
        // changing this number.
        assertEquals(9, pantallas.length);
        for (ActivityInfo info : pantallas) {
            Class<?> pantalla = Class.forName(info.name);
            Intent intent = new Intent().putExtra("IndiceEquipo", 0);
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controlador = Robolectric.buildActivity((Class<Activity>) pantalla, intent).setup();
            Activity activity = controlador.get();
            // Running the posted main-thread work makes failures in queued startup code show up
            // for this screen.
            ShadowLooper.idleMainLooper();
            assertNotNull(pantalla.getSimpleName(), activity.getWindow().getDecorView());
            if (activity instanceof AppCompatActivity) {
                // MenuBuilder gives a standalone menu to fill; screens that are not AppCompat,
                // such as the preference screen, skip this check.
                Menu menu = new MenuBuilder(activity);
                activity.onCreateOptionsMenu(menu);
                assertTrue(pantalla.getSimpleName(), menu.size() > 0);
            }
            // Each screen is torn down before the next one is built.
            controlador.pause().stop().destroy();
        }
    }
}
