/*
 * Builds an HTML map page, writes it to the private file socketmaps.html and shows it in a WebView
 * with JavaScript on. Two asset templates have their ##…## placeholders replaced: one icon
 * variable pair per icono_pref entry, one station block per entry of Globals.listaEquipos, the
 * zoom from preferences, and a map centre taken from Globals.equipoActual. The info menu item
 * reads the WebView's page title to pick a station, stores it in Globals.equipoActual, and opens
 * ConexionEquipoActivity.
 */
package com.obdenix.blue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MapaActivity extends AppCompatActivity {
	WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Plano");
		actionBar.setDisplayHomeAsUpEnabled(true);

		// icons
		String iconos = "";

		ArrayList<String> arrayLista = new ArrayList<String>();

		// Each icono_pref entry is split on commas and needs at least three parts. For example
		// "a,b,c" for i=1 yields var icono1Verde = 'b'; and var icono1Rojo = 'c';. An entry with
		// fewer parts writes no variables for that number.
		for (int i = 1; i <= 6; i++) {
			String[] separado = Globals.icono_pref[i - 1].split(",");
			if (separado.length >= 3) {
				arrayLista.add(separado[0]);
				iconos += "var icono" + i + "Verde = '" + separado[1] + "';\r\n";
				iconos += "var icono" + i + "Rojo = '" + separado[2] + "';\r\n";
			}
		}

		ArrayList<String> arrayListaLabels = new ArrayList<String>();

		// labels
		for (int i = 1; i <= 10; i++) {
			arrayListaLabels.add(Globals.label_pref[i - 1]);
		}

		// Estaciones
		String estacion = GetStringFromAssets("equipo.html");

		String Estaciones = "";
		String estacion1;
		int intEstacion = 1;
		// Stations are numbered from 1 in list order. The page title read in onOptionsItemSelected
		// uses the same numbering, so title n maps back to list index n-1.
		for (Equipo equipo : Globals.listaEquipos) {
			double latitud = equipo.Latitud;
			double longitud = equipo.Longitud;
			// Only for the station flagged CoordenadaActual "1" whose Nombre matches the current
			// station. If both live fix values are nonzero, they replace the stored position. They
			// are also written into equipoActual, so the template centre set below uses them too.
			if (equipo.CoordenadaActual.equals("1")) {
				if (Globals.equipoActual.Nombre.equals(equipo.Nombre)) {
					if (Globals.fLatitud != 0d && Globals.fLongitud != 0d) {
						latitud = Globals.fLatitud;
						longitud = Globals.fLongitud;

						Globals.equipoActual.Latitud = Globals.fLatitud;
						Globals.equipoActual.Longitud = Globals.fLongitud;
					}
				}
			}
			Toast.makeText(getApplicationContext(), String.format("Estación %s, Lat:%f, Lon:%f", equipo.Nombre, latitud, longitud), Toast.LENGTH_SHORT).show();
			estacion1 = estacion.replace("##NumeroEstacion##", Integer.toString(intEstacion)).replace("##Latitud##", Double.toString(latitud)).replace("##Longitud##", Double.toString(longitud))
					.replace("##Nombre##", equipo.Nombre).replace("##Ubicacion##", equipo.Ubicacion).replace("##Icono##", "iconoVerde");

			// Appends script that opens the info window of the current station's marker. The match
			// is by Nombre, so every station sharing that name gets one.
			if (Globals.equipoActual.Nombre.equals(equipo.Nombre)) {
				estacion1 += String.format("VentanaEstacion%d.open(map,MarcaEstacion%d);", intEstacion, intEstacion);
			}
			Estaciones += estacion1 + "\r\n";

			intEstacion++;
		}

		String temp2 = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String strZoom = prefs.getString("zoom", "15");
		// The zoom falls back to "15" both when no preference is stored and when the stored string
		// is empty.
		if (!strZoom.equals("")) {
			temp2 = GetStringFromAssets("plantilla.html").replace("##Zoom##", strZoom).replace("##Latitud##", Double.toString(Globals.equipoActual.Latitud)).replace("##Longitud##", Double.toString(Globals.equipoActual.Longitud))
					.replace("##Iconos##", iconos).replace("##Estaciones##", Estaciones);
		} else
			temp2 = GetStringFromAssets("plantilla.html").replace("##Zoom##", "15").replace("##Latitud##", Double.toString(Globals.equipoActual.Latitud)).replace("##Longitud##", Double.toString(Globals.equipoActual.Longitud))
					.replace("##Iconos##", iconos).replace("##Estaciones##", Estaciones);

		String filename = "socketmaps.html";
		OutputStreamWriter osw;
		try {
			// If the write fails, the error is only logged and the page is not rebuilt.
			osw = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
			osw.write(temp2);
			osw.close();
		} catch (Exception ex) {
			Log.e("Ficheros", "Error al escribir fichero a memoria interna");
		}
		wv = (WebView) findViewById(R.id.webView);
		String ruta_fichero = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "socketmaps.html";
		File f = new File(ruta_fichero);
		// The page is loaded only when the file exists.
		if (f.exists()) {
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient());
			wv.getSettings().setAllowFileAccess(true);

			wv.loadUrl("file:" + f.getAbsolutePath());
		}

	}

	/**
	 * Returns the whole asset as UTF-8 text. readLine drops line endings and the lines are joined
	 * with nothing between them, so the template's line breaks are lost. On any exception it
	 * returns whatever was read so far, which may be empty.
	 */
	private String GetStringFromAssets(String fichero) {
		StringBuilder temp = new StringBuilder();
		try {
			InputStream is = getAssets().open(fichero);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				temp.append(line);
			}
			reader.close();
		} catch (Exception ex) {
			ex.getStackTrace();
		}
		return temp.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mapa, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.menu_info) {

			// The page title holds the selected station number, "0" when none; until the page has
			// loaded it holds no number, and the current station stays.
			if (wv.getTitle() != null && wv.getTitle().matches("[1-9][0-9]*")){
				// Title "3" selects list index 2.
				Globals.equipoActual = Globals.listaEquipos.get(Integer.parseInt(wv.getTitle()) - 1).copy();	
			}
			if (Globals.equipoActual.Tipo.equals("Bluetooth")) {
				startActivity(new Intent(MapaActivity.this, ConexionEquipoActivity.class));
			} else {
				startActivity(new Intent(MapaActivity.this, ConexionEquipoActivity.class));
			}

			return true;
		} else if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
