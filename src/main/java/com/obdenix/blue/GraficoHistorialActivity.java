/*
 * Shows a history chart for the device in Globals.equipoActual. Four checkboxes choose which
 * series to request, and the options menu chooses a period letter. Each change calls
 * ObtenerDatosGrafico, which packs the checked series into up to four field slots and starts
 * AsyncObtenerDatosGraficoCloud. The result comes back as an event on Globals.BUS: the success
 * handler injects the data into an HTML asset template shown in a WebView, and the error handler
 * shows a toast. The activity is registered on the bus only between onResume and onPause, so its
 * handlers run only in that window.
 */
package com.obdenix.blue;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GraficoHistorialActivity extends AppCompatActivity {
	static final String ctebCampoContador = "Contador";
	static final String ctebCampoEntAnalogica = "Ent.Analogica";
	static final String ctebCampoVoltBateria = "Volt.Bateria";
	static final String ctebCampoEntExterna = "Ent.Externa";
	/**
	 * Period letter sent with each request; menu_filtro_dia sets "D", semana "W", mes "M" and anyo
	 * "Y", so the default matches the dia item.
	 */
	private String strFiltro = "D";
	private String strEquipo = "";
	/**
	 * The four slots are filled in order with the names of the checked series, and an empty string
	 * marks an unused slot.
	 */
	private String strCampo = "";
	private String strCampo2 = "";
	private String strCampo3 = "";
	private String strCampo4 = "";

	@Override
	protected void onPause() {
		super.onPause(); // Always call the superclass method first
		System.out.println("onPause");
		// Unregistering here means a result that arrives while paused is not handled by this
		// activity.
		Globals.BUS.unregister(this);
	}	
	
	@Override
	public void onResume() {
	    super.onResume();
    	System.out.println("onResume");
    	// Registering before the request lets its result event reach the handlers below; onCreate
    	// never loads, so this call also does the first load.
    	Globals.BUS.register(this);
      	ObtenerDatosGrafico();
	}		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grafico_historial);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(Globals.equipoActual.Nombre);
		actionBar.setSubtitle(Globals.equipoActual.Ubicacion);
		actionBar.setDisplayHomeAsUpEnabled(true);
		CheckBox chkContador = findViewById(R.id.chkContador);
		CheckBox chkEntAnalogica = findViewById(R.id.chkEntAnalogica);
		CheckBox chkVoltBateria = findViewById(R.id.chkVoltBateria);
		CheckBox chkEntExterna = findViewById(R.id.chkEntExterna);
		// Starting with every box checked makes the first load request all four series.
		chkContador.setChecked(true);
		chkEntAnalogica.setChecked(true);
		chkVoltBateria.setChecked(true);
		chkEntExterna.setChecked(true);
		// Each checkbox click re-runs the request with the new selection; the four listeners are
		// identical.
		chkContador.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            { 
            	ObtenerDatosGrafico();
            }
        });
		chkEntAnalogica.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            { 
            	ObtenerDatosGrafico();
            }
        });
		chkVoltBateria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            { 
            	ObtenerDatosGrafico();
            }
        });
		chkEntExterna.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            { 
            	ObtenerDatosGrafico();
            }
        });
   }

	/**
	 * Reads the asset line by line and joins the lines with no separator, so the template's
	 * contents must not depend on line breaks. On any exception it returns whatever was read so
	 * far, which may be an empty string.
	 */
	private String GetStringFromAssets(String filename) {
		StringBuilder buf = new StringBuilder();
		InputStream json;
		try {
			json = getAssets().open(filename);
			BufferedReader in =
					new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;

			while ((str = in.readLine()) != null) {
				buf.append(str);
			}

			in.close();        	
		} catch (java.io.FileNotFoundException e) {
			e.getStackTrace();
		} catch (Exception e) {
			e.getStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Fills the slots in the fixed order Contador, Ent.Analogica, Volt.Bateria, Ent.Externa,
	 * skipping unchecked boxes, so there are no gaps. Example: with only Contador unchecked, slot
	 * 1 is Ent.Analogica, slot 2 is Volt.Bateria, slot 3 is Ent.Externa and slot 4 is "".
	 */
	private void ObtenerDatosGrafico()
   {
    	// The fields outlive each call, so without this reset an unchecked series would stay in
    	// its old slot.
    	strCampo = "";
    	strCampo2 = "";
		strCampo3 = "";
		strCampo4 = "";
		CheckBox chkContador = findViewById(R.id.chkContador);
		CheckBox chkEntAnalogica = findViewById(R.id.chkEntAnalogica);
		CheckBox chkVoltBateria = findViewById(R.id.chkVoltBateria);
		CheckBox chkEntExterna = findViewById(R.id.chkEntExterna);
	    if(chkContador.isChecked()==true) {
	    	strCampo = ctebCampoContador;    	
	    }
		if(chkEntAnalogica.isChecked()==true) {
	    	if(strCampo.equals("")) {
	    		strCampo = ctebCampoEntAnalogica;

	    	}
	    	else {
	    		strCampo2 = ctebCampoEntAnalogica;    		    	
	    	}
		}
		if(chkVoltBateria.isChecked()==true) {
			if(strCampo.equals("")) {
				strCampo = ctebCampoVoltBateria;

			}
			else {
				if(strCampo2.equals("")) {
					strCampo2 = ctebCampoVoltBateria;

				}
				else {
					strCampo3 = ctebCampoVoltBateria;
				}
			}
		}
		if(chkEntExterna.isChecked()==true) {
			if(strCampo.equals("")) {
				strCampo = ctebCampoEntExterna;

			}
			else {
				if(strCampo2.equals("")) {
					strCampo2 = ctebCampoEntExterna;

				}
				else {
					if(strCampo3.equals("")) {
						strCampo3 = ctebCampoEntExterna;
					}
					else {
						strCampo4 = ctebCampoEntExterna;
					}
				}
			}
		}
	    // With nothing checked no request is made and the WebView keeps its last chart.
	    if(!strCampo.equals(""))
	    {
	    	AsyncObtenerDatosGraficoCloud taskObtenerDatos = new AsyncObtenerDatosGraficoCloud();
	    	taskObtenerDatos.c = this;
	    	// Argument order: device key, period letter, then the four slots; empty slots are
	    	// still passed.
	    	taskObtenerDatos.execute(Globals.equipoActual.ClaveID, strFiltro, strCampo, strCampo2, strCampo3, strCampo4);
	    }
   }

   /**
    * Substitutes every ##DATOS## in grafica.html with the raw data string and loads the result.
    * JavaScript is enabled so the template's script can draw the chart.
    */
   private void MostrarGrafico(String strDatosGrafico)
   {
	   WebView myWebView = findViewById(R.id.webView1);
	   WebSettings webSettings = myWebView.getSettings();
	   webSettings.setJavaScriptEnabled(true);
	   webSettings.setAllowUniversalAccessFromFileURLs(true);
	   myWebView.requestFocusFromTouch();
	   myWebView.loadDataWithBaseURL("", GetStringFromAssets("grafica.html").replace("##DATOS##", strDatosGrafico), "text/html", "utf-8", "");
   }   
   
    @Subscribe
    public void onObtenerDatosGraficoCloud(Globals.ObtenerDatosGraficoCloudEvent event) {
    	// Runs through the bus when the task posts its result; only reached while registered.
    	MostrarGrafico(event.getDatos());
    }

    @Subscribe
    public void onErrorObtenerDatosGraficoCloud(Globals.ErrorObtenerDatosGraficoCloudEvent event) {
    	Toast.makeText(this, "Error obtener datos", Toast.LENGTH_SHORT).show(); 
    }    
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grafico_historial, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Each period item stores its letter and then reloads at once with the current checkbox
    	// selection.
    	switch (item.getItemId()) 
        {
        
        case R.id.menu_filtro_dia:
        	strFiltro = "D";
        	ObtenerDatosGrafico();
            return true;        
        case R.id.menu_filtro_semana:
        	strFiltro = "W";
        	ObtenerDatosGrafico();
            return true;
        case R.id.menu_filtro_mes:
        	strFiltro = "M";
        	ObtenerDatosGrafico();
            return true;
        case R.id.menu_filtro_anyo:
        	strFiltro = "Y";
        	ObtenerDatosGrafico();
            return true;
		// The up arrow behaves like the back button.
		case android.R.id.home:
			onBackPressed(); 
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
