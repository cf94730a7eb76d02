/*
 * Management screen for Globals.listaEquipos. Tapping a row opens ModificarEquipoActivity with the
 * row's position, and a button opens NuevoEquipoActivity. The delete menu item removes the entries
 * ticked in the adapter's dataSel from the shared list, saves the list through EquiposParser and
 * clears the selection. onResume rebuilds the adapter, which also drops any ticked selection.
 */
package com.obdenix.blue;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ListaGestionEquiposActivity extends AppCompatActivity {

    private ListaGestionEquiposAdapter adaptador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_gestion_equipos);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Gestión Equipos");        
        actionBar.setDisplayHomeAsUpEnabled(true);

        adaptador = new ListaGestionEquiposAdapter(getIntent(), this, Globals.listaEquipos);

        ListView lista = findViewById(R.id.listView);
        lista.setAdapter(adaptador);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
            {
                Object o = lista.getItemAtPosition(position);
                Globals.equipoActual = ((Equipo) o).copy();
                Intent intent = new Intent(ListaGestionEquiposActivity.this, ModificarEquipoActivity.class);
                // The position equals the index in Globals.listaEquipos because the adapter shows
                // that list in order.
                intent.putExtra("IndiceEquipo", position);
                startActivity(intent);
            }
        });
        
        final Button botonNuevoEquipo = (Button) findViewById(R.id.botAñadirEquipo);
        botonNuevoEquipo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		Intent intent = new Intent(ListaGestionEquiposActivity.this, NuevoEquipoActivity.class); 			
        		startActivity(intent);        		
            }
        });        
    }

	@Override
	protected void onResume() {
		super.onResume();
        // dataSel lives in the adapter, so replacing it here drops any ticks made before leaving
        // the screen.
        adaptador = new ListaGestionEquiposAdapter(getIntent(), this, Globals.listaEquipos);
        ListView lista = findViewById(R.id.listView);
        lista.setAdapter(adaptador);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lista_gestion_equipos, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        // For each ticked entry, removes the first list entry with the same Nombre. Example: list
        // [A, B, C] with A and C ticked becomes [B, C] and then [B]. Entries that share a name are
        // removed one per tick.
        case R.id.menu_borrar:
        	if(adaptador!=null) {
            	boolean existe = false;
            	for(Equipo equipoSel:adaptador.dataSel) {
                	// The size is read again for each ticked entry because earlier removals shrink
                	// the list.
                	int cuantos = Globals.listaEquipos.size();
                	boolean salir = false;
                	int i=0;
                	while (salir==false && i<cuantos) {
                		if(Globals.listaEquipos.get(i).Nombre.equals(equipoSel.Nombre)==true) {
                			Globals.listaEquipos.remove(i);
                			// Stopping right after the removal keeps the shifted indices from
                			// being scanned under a stale size.
                			salir=true;
                    		existe = true;
                		}                		
                		i++;
                	}
            	}
        		// The file is saved and the selection cleared only when something was removed;
        		// otherwise the ticks stay.
        		if(existe==true) {
	        		EquiposParser.guardarEquipos(Globals.listaEquipos);
	        		adaptador.dataSel.clear();
	        		adaptador.notifyDataSetChanged();
        		}        	
        	}
            return true;
		case android.R.id.home:
			onBackPressed(); 
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
