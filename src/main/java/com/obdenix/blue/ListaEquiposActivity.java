/*
 * Lists the devices in Globals.listaEquipos. Tapping a row stores a copy of that device in
 * Globals.equipoActual and opens MapaActivity, and a button opens the management screen. The
 * adapter is rebuilt in onResume so the list shows changes made on other screens. At creation the
 * activity requests fine location permission if it is not already granted, and when the request
 * completes it starts GPS listening in Aplicacion.
 */
package com.obdenix.blue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ListaEquiposActivity extends AppCompatActivity {

    /**
     * Replaced on every onResume; holds a reference to the shared list passed in.
     */
    private ListaEquiposAdapter adaptador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_equipos);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Equipos");        
        actionBar.setDisplayHomeAsUpEnabled(true);

        adaptador = new ListaEquiposAdapter(getIntent(), this, Globals.listaEquipos);

        ListView lista = findViewById(R.id.listView);
        lista.setAdapter(adaptador);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
            {
                Object o = lista.getItemAtPosition(position);
                // Stores the copy() of the tapped entry, not the entry itself, as the current
                // device.
                Globals.equipoActual = ((Equipo) o).copy();
                Intent intent = new Intent(ListaEquiposActivity.this, MapaActivity.class);
                startActivity(intent);
            }
        });
        
        final Button botonGestion = (Button) findViewById(R.id.botGestionEquipos);
        botonGestion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent intent = new Intent(ListaEquiposActivity.this, ListaGestionEquiposActivity.class); 			
        		startActivity(intent);        		
            }
        });        

        // The live position that the map shows needs this permission; Aplicacion listens once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is not checked in onRequestPermissionsResult, which calls escucharGPS
            // whatever the grant outcome.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((Aplicacion) getApplication()).escucharGPS();
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Rebuilding and re-setting the adapter makes the ListView rebind every row from
        // Globals.listaEquipos as it now stands.
        adaptador = new ListaEquiposAdapter(getIntent(), this, Globals.listaEquipos);
        ListView lista = findViewById(R.id.listView);
        lista.setAdapter(adaptador);
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_socket_maps, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        // Only the settings item is handled besides the up arrow; anything else goes to the
        // superclass.
        case R.id.menu_settings:
    		Intent intent = new Intent(this,SettingsActivity.class);
    		startActivity(intent);     		
            return true;
		case android.R.id.home:
			onBackPressed(); 
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
