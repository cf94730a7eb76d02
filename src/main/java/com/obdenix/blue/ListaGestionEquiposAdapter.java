/*
 * Adapter for the management list, with a checkbox, a name and a configure button on each row.
 * Ticks are kept in the public dataSel list, which the activity reads and clears when deleting.
 * Tapping the name opens ModificarEquipoActivity using the row's position. The configure button
 * clears ConfiguradoWifi, saves the list and opens ConfiguracionEquipoWifiActivity. Rows are
 * recycled, so getView resets tags and checkbox state on every bind.
 */
package com.obdenix.blue;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaGestionEquiposAdapter  extends BaseAdapter {
 
    private ArrayList<Equipo> data;
    private Context context;
    private LayoutInflater inflater=null;
    private Intent intent;
    /**
     * Toggled by checkListener and matched by Nombre; public so the activity's delete action can
     * read and clear it.
     */
    public ArrayList<Equipo> dataSel = new ArrayList<Equipo>();
    private View.OnClickListener listaListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// The name view's tag is an Integer position, unlike the other tags, which hold the
	    	// Equipo; getView sets it that way.
	    	int indice = ((Integer)v.getTag()).intValue();
	    	Globals.equipoActual = data.get(indice).copy();
			final Intent intent = new Intent(context, ModificarEquipoActivity.class);
			intent.putExtra("IndiceEquipo", indice);
	    	context.startActivity(intent);
	    }
	};

    /**
     * Toggles selection: it removes a ticked entry with the same Nombre if there is one, otherwise
     * it adds this Equipo. The break is required because removing from dataSel during the for-each
     * loop would throw ConcurrentModificationException on the next step.
     */
    private View.OnClickListener checkListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	boolean existe = false;
	    	Equipo equipoSel = (Equipo)v.getTag();
	        for(Equipo equipo:dataSel) {
	        	if(equipo.Nombre.equals(equipoSel.Nombre)==true) {
	        		dataSel.remove(equipo);
	        		existe=true;
	        		break;
	        	}
	        		
	        }
	        if(existe==false)
	        	dataSel.add(equipoSel);
	    }
	};

    private View.OnClickListener botonListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Globals.equipoActual = ((Equipo)v.getTag()).copy();

    		((Equipo)v.getTag()).ConfiguradoWifi = Globals.equipoActual.ConfiguradoWifi = false;
        	EquiposParser.guardarEquipos(Globals.listaEquipos);
	    	final Intent intent = new Intent(context, ConfiguracionEquipoWifiActivity.class);
	    	context.startActivity(intent);
	    }
	};
    
    public ListaGestionEquiposAdapter(Intent intent, Context context, ArrayList<Equipo> d) {

        data=d;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.intent = intent;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi=convertView;
        ViewHolder holder;

        if(convertView==null) {
            vi = inflater.inflate(R.layout.list_row_gestion_equipos, null);
            holder = new ViewHolder();

            holder.txtEquipo = (TextView) vi.findViewById(R.id.txtEquipo);
            holder.chkSel = (CheckBox)vi.findViewById(R.id.chkSel);
            holder.btnConfigurar = (ImageButton)vi.findViewById(R.id.btnConfigurar);
            holder.chkSel.setOnClickListener(checkListener);
            holder.txtEquipo.setOnClickListener(listaListener);
            holder.btnConfigurar.setOnClickListener(botonListener);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        Object item = getItem(position);
        // The tick state is rebuilt from dataSel on each bind, so a recycled row doesn't keep the
        // previous row's tick.
        holder.chkSel.setChecked(dataSel.contains(item));
        holder.chkSel.setTag(item);
        holder.txtEquipo.setTag(position);
        holder.btnConfigurar.setTag(item);
        holder.txtEquipo.setText(data.get(position).Nombre);
        // The configure button is hidden on every row, so botonListener is not reached through
        // this view as bound here.
        holder.btnConfigurar.setVisibility(View.INVISIBLE);
        return vi;
    }

    static class ViewHolder {
        TextView  txtEquipo;
        CheckBox chkSel;
        ImageButton btnConfigurar;
    }
}
