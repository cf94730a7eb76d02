package com.obdenix.blue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: starts the app in its host, Robolectric, from the manifest's MAIN/LAUNCHER
 * intent and prints what the screen shows. Not part of the test run:
 * mvn -q test -Dtest=Ejemplo -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    @Test
    @SuppressWarnings("unchecked")
    public void pantallaDeInicio() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> clase = (Class<Activity>) Class.forName(lanzador.getComponent().getClassName());
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(clase, lanzador).setup().get();
        System.out.println("Pantalla: " + activity.getSupportActionBar().getTitle());
        ListView lista = activity.findViewById(R.id.listView);
        shadowOf(lista).populateItems();
        for (int i = 0; i < lista.getChildCount(); i++) {
            System.out.println("Equipo: " + ((TextView) lista.getChildAt(i).findViewById(R.id.txtEquipo)).getText());
        }
        System.out.println("Botón: " + ((Button) activity.findViewById(R.id.botGestionEquipos)).getText());
    }
}
