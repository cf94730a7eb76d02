/*
 * Binds each Equipo in a list to a row with a name, a status icon and a button. Rows are recycled
 * through a ViewHolder, and the click listeners are attached once when a row is inflated. Each
 * click reads the Equipo from the tapped view's tag, which getView resets on every bind. Tapping
 * the name or icon copies the device into Globals.equipoActual and opens MapaActivity; the button
 * copies it and opens ConexionEquipoActivity.
 */
package com.obdenix.blue;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaEquiposAdapter  extends BaseAdapter {
 
    private ArrayList<Equipo> data;
    private Context context;
    private LayoutInflater inflater=null;
    private Intent intent;
    
    /**
     * The tag holds the Equipo bound to this row by getView; the activity is started from the
     * adapter's context.
     */
    private View.OnClickListener listaListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Equipo equipo = (Equipo)v.getTag();
	    	Globals.equipoActual = equipo.copy();
			final Intent intent = new Intent(context, MapaActivity.class);
	    	context.startActivity(intent);
	    }
	};

    private View.OnClickListener botonListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Globals.equipoActual = ((Equipo)v.getTag()).copy();
	    	// Either branch opens ConexionEquipoActivity, so Tipo does not change the result.
	    	if(Globals.equipoActual.Tipo.equals("Bluetooth")==true) {
	    		final Intent intent = new Intent(context, ConexionEquipoActivity.class);
	    		context.startActivity(intent);
	    	}
	    	else {
	    		final Intent intent = new Intent(context, ConexionEquipoActivity.class);
	    		context.startActivity(intent);
	    	}
	    }
	};
    
    public ListaEquiposAdapter(Intent intent, Context context, ArrayList<Equipo> d) {

        data=d;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.intent = intent;
    }

    public int getCount() {
        // Reads the list size at call time, so entries added to or removed from the shared list
        // show after a refresh.
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across deletions.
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

    /**
     * Inflates and wires listeners only when no recycled view is given. The tags and contents
     * below are set on every call because a recycled row may have shown another Equipo.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;

        if(convertView == null) {
            vi = inflater.inflate(R.layout.list_row_equipos, null);
            holder = new ViewHolder();

            holder.txtEquipo = (TextView) vi.findViewById(R.id.txtEquipo);
            holder.imgEquipo = (ImageView) vi.findViewById(R.id.imgEquipo);
            holder.btnEquipo = (ImageButton) vi.findViewById(R.id.btnEquipo);
            holder.btnEquipo.setOnClickListener(botonListener);
            holder.txtEquipo.setOnClickListener(listaListener);
            holder.imgEquipo.setOnClickListener(listaListener);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        Object item = getItem(position);
        holder.btnEquipo.setTag(item);
        holder.txtEquipo.setTag(item);
        holder.imgEquipo.setTag(item);

        holder.txtEquipo.setText(data.get(position).Nombre);
        // An Estado of exactly "0" gives the red icon; any other value, including an empty one,
        // gives green.
        if(data.get(position).Estado.equals("0")==true)
    		holder.imgEquipo.setImageResource(R.drawable.ic_rojo);
        else
    		holder.imgEquipo.setImageResource(R.drawable.ic_verde);
        return vi;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView  txtEquipo;
        ImageButton btnEquipo;
        ImageView imgEquipo;
    }
}
