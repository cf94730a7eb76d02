/*
 * Edits one entry of Globals.listaEquipos, chosen by the "IndiceEquipo" index from the starting
 * intent. onCreate copies that entry's fields into the form and shows or hides the Wifi,
 * coordinate and valve sections by its Tipo; a spinner listener changes the Wifi and coordinate
 * sections when the user picks another type. The OK menu item calls GuardarEquipo, which looks the
 * views up again, checks the input, writes the values back into the same list entry and saves the
 * whole list through EquiposParser.guardarEquipos. The screen closes only after a successful save,
 * and the home button leaves without saving.
 */
package com.obdenix.blue;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ModificarEquipoActivity extends AppCompatActivity {
	private int intPosition;
	/**
	 * These ids are in the same order as the entry's V array: element i-1 is the text box for
	 * valve i, used both to load and to save.
	 */
	private static final int[] IDs_txtValvulas = { R.id.txtV1, R.id.txtV2, R.id.txtV3, R.id.txtV4, R.id.txtV5, R.id.txtV6, R.id.txtV7, R.id.txtV8, R.id.txtV9, R.id.txtV10, R.id.txtV11, R.id.txtV12 };

	/**
	 * The valve row containers, in the same order as IDs_txtValvulas, so hiding element i-1 hides
	 * valve i.
	 */
	private static final int[] IDs_frmValvulas = { R.id.frmV1, R.id.frmV2, R.id.frmV3, R.id.frmV4, R.id.frmV5, R.id.frmV6, R.id.frmV7, R.id.frmV8, R.id.frmV9, R.id.frmV10, R.id.frmV11, R.id.frmV12 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modificar_equipo);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Equipo");
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle b = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is missing, which would edit the first entry.
		intPosition = b.getInt("IndiceEquipo");

		Spinner spinnerLatitud = (Spinner) findViewById(R.id.txtLatitud);
		// The spinners hold literal strings. Preselection uses getPosition of the stored value, so
		// the stored value must equal one of these strings exactly to be shown.
		String[] opcion = new String[] { "N", "S" };
		final ArrayAdapter adapterLat = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opcion);
		adapterLat.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinnerLatitud.setAdapter(adapterLat);

		Spinner spinnerLongitud = (Spinner) findViewById(R.id.txtLongitud);
		opcion = new String[] { "E", "O" };
		final ArrayAdapter adapterLon = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opcion);
		adapterLon.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinnerLongitud.setAdapter(adapterLon);

		Spinner spinnerTipo = (Spinner) findViewById(R.id.spnTipo);
		opcion = new String[] { "Bluetooth", "Wifi" };
		final ArrayAdapter adapterTipo = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opcion);
		adapterTipo.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinnerTipo.setAdapter(adapterTipo);

		Spinner spinnerDIS = (Spinner) findViewById(R.id.spnDIS);
		opcion = new String[] { "DIS02", "DIS03", "DIS04" };
		final ArrayAdapter adapterDIS = new ArrayAdapter(this, android.R.layout.simple_spinner_item, opcion);
		adapterDIS.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinnerDIS.setAdapter(adapterDIS);
		// The DIS spinner is hidden but still preselected from the entry, and its selection is
		// written back on save, so the stored DIS value is kept.
		spinnerDIS.setVisibility(View.GONE);

		EditText txtNombre = (EditText) findViewById(R.id.txtNombre);
		EditText txtUbicacion = (EditText) findViewById(R.id.txtUbicacion);

		EditText txtLatGrados = (EditText) findViewById(R.id.txtLatGrados);
		EditText txtLatMinutos = (EditText) findViewById(R.id.txtLatMinutos);
		EditText txtLatSegundos = (EditText) findViewById(R.id.txtLatSegundos);

		EditText txtLonGrados = (EditText) findViewById(R.id.txtLonGrados);
		EditText txtLonMinutos = (EditText) findViewById(R.id.txtLonMinutos);
		EditText txtLonSegundos = (EditText) findViewById(R.id.txtLonSegundos);

		final CheckBox chkAutoCoordenadas = (CheckBox) findViewById(R.id.chkAutoCoordenadas);
		final CheckBox chkCoordenadaActual = (CheckBox) findViewById(R.id.chkCoordenadaActual);
		EditText txtClaveID = (EditText) findViewById(R.id.txtClaveID);

		final LinearLayout frmWifi = (LinearLayout) findViewById(R.id.frmWifi);
		final LinearLayout frmCoordenadas = (LinearLayout) findViewById(R.id.frmCoordenadas);
		EditText txtSSIDWifi = (EditText) findViewById(R.id.txtSSIDWifi);
		EditText txtPwWifi = (EditText) findViewById(R.id.txtPwWifi);
		EditText txtIP = (EditText) findViewById(R.id.txtIP);
		EditText txtIPGateway = (EditText) findViewById(R.id.txtIPGateway);
		EditText txtPuerto = (EditText) findViewById(R.id.txtPuerto);
		EditText txtTiempoFTP = (EditText) findViewById(R.id.txtTiempoFTP);

		final LinearLayout frmEquivalencias = (LinearLayout) findViewById(R.id.frmEquivalencias);
		final EditText txtCoeficientePresion = (EditText) findViewById(R.id.txtCoeficientePresion);
		final EditText txtCoeficienteContador = (EditText) findViewById(R.id.txtCoeficienteContador);

		txtNombre.setText(Globals.listaEquipos.get(intPosition).Nombre);
		txtUbicacion.setText(Globals.listaEquipos.get(intPosition).Ubicacion);
		for (int i = 1; i <= 12; i++) {
			EditText txtValvula = (EditText) findViewById(IDs_txtValvulas[i - 1]);
			txtValvula.setText(Globals.listaEquipos.get(intPosition).V[i - 1]);
		}
		// Only the string "1" checks the box; any other value leaves it unchecked.
		if (Globals.listaEquipos.get(intPosition).CoordenadaActual.equals("1")) {
			chkCoordenadaActual.setChecked(true);
		} else {
			chkCoordenadaActual.setChecked(false);
		}

		txtLatGrados.setText(Globals.listaEquipos.get(intPosition).getLatGrados());
		txtLatMinutos.setText(Globals.listaEquipos.get(intPosition).getLatMinutos());
		txtLatSegundos.setText(Globals.listaEquipos.get(intPosition).getLatSegundos());
		spinnerLatitud.setSelection(adapterLat.getPosition(Globals.listaEquipos.get(intPosition).getLatitud()));

		txtLonGrados.setText(Globals.listaEquipos.get(intPosition).getLonGrados());
		txtLonMinutos.setText(Globals.listaEquipos.get(intPosition).getLonMinutos());
		txtLonSegundos.setText(Globals.listaEquipos.get(intPosition).getLonSegundos());
		spinnerLongitud.setSelection(adapterLon.getPosition(Globals.listaEquipos.get(intPosition).getLongitud()));

		spinnerTipo.setSelection(adapterTipo.getPosition(Globals.listaEquipos.get(intPosition).Tipo));
		// Runs when the type selection changes. Wifi shows the Wifi and coordinate sections;
		// Bluetooth hides Wifi and shows coordinates. The equivalences section stays hidden for
		// both, and the valve row visibility is not changed here.
		spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				LinearLayout frmWifi = (LinearLayout) findViewById(R.id.frmWifi);
				LinearLayout frmCoordenadas = (LinearLayout) findViewById(R.id.frmCoordenadas);
				LinearLayout frmEquivalencias = (LinearLayout) findViewById(R.id.frmEquivalencias);

				if (adapterTipo.getItem(position).equals("Wifi")) {
					frmWifi.setVisibility(View.VISIBLE);
					frmCoordenadas.setVisibility(View.VISIBLE);
					frmEquivalencias.setVisibility(View.GONE);
				}
				if (adapterTipo.getItem(position).equals("Bluetooth")) {
					frmWifi.setVisibility(View.GONE);
					frmCoordenadas.setVisibility(View.VISIBLE);
					frmEquivalencias.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		spinnerDIS.setSelection(adapterDIS.getPosition(Globals.listaEquipos.get(intPosition).DIS));
		txtClaveID.setText(Globals.listaEquipos.get(intPosition).ClaveID);
		if (Globals.listaEquipos.get(intPosition).AutoCoordenada.equals("1")) {
			chkAutoCoordenadas.setChecked(true);
		} else {
			chkAutoCoordenadas.setChecked(false);
		}

		// Hidden whatever the type. The coefficient text boxes are still read on save when the
		// type is Bluetooth.
		frmEquivalencias.setVisibility(View.GONE);

		if (Globals.listaEquipos.get(intPosition).Tipo.equals("Wifi")) {
			txtSSIDWifi.setText(Globals.listaEquipos.get(intPosition).SSIDWifi);
			txtPwWifi.setText(Globals.listaEquipos.get(intPosition).PwWifi);
			txtIP.setText(Globals.listaEquipos.get(intPosition).IP);
			txtIPGateway.setText(Globals.listaEquipos.get(intPosition).IPGateway);
			txtPuerto.setText(Globals.listaEquipos.get(intPosition).Puerto);
			txtTiempoFTP.setText(Globals.listaEquipos.get(intPosition).TiempoFTP);
			// Maps NumeroValvulas to how many valve rows stay visible. "6" gives 6 and any other
			// value first gives 3; "9" and "12" then override that. For example "9" gives 9 and
			// hides rows 10–12, while "4" gives 3 and hides rows 4–12.
			int iVentana = 0;
			if (Globals.listaEquipos.get(intPosition).NumeroValvulas.equals("6")) {
				iVentana = 6;
			} else {
				iVentana = 3;
			}
			if (Globals.listaEquipos.get(intPosition).NumeroValvulas.equals("9")) {
				iVentana = 9;
			}
			if (Globals.listaEquipos.get(intPosition).NumeroValvulas.equals("12")) {
				iVentana = 12;
			}
			// Hide the valve rows beyond the configured number of valves
			for (int i = iVentana + 1; i <= 12; i++) {
				LinearLayout frmVentana = (LinearLayout) findViewById(IDs_frmValvulas[i - 1]);
				frmVentana.setVisibility(View.GONE);
			}

		}
		// A Bluetooth entry shows only valve rows 1–3.
		if (Globals.listaEquipos.get(intPosition).Tipo.equals("Bluetooth")) {
			frmWifi.setVisibility(View.GONE);

			frmCoordenadas.setVisibility(View.VISIBLE);
			chkCoordenadaActual.setVisibility(View.VISIBLE);

			for (int i = 4; i <= 12; i++) {
				LinearLayout frmVentana = (LinearLayout) findViewById(IDs_frmValvulas[i - 1]);
				frmVentana.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Checks run in order and stop at the first failure, which shows a toast and returns false
	 * before anything is written. The name is always required, the six Wifi fields only for type
	 * Wifi, and Clave/ID always. Manual coordinates are required only when neither coordinate
	 * checkbox is ticked. On success every field is copied into the list entry and the list is
	 * saved.
	 */
	private boolean GuardarEquipo() {

		EditText txtNombre = (EditText) findViewById(R.id.txtNombre);
		EditText txtUbicacion = (EditText) findViewById(R.id.txtUbicacion);

		EditText txtLatGrados = (EditText) findViewById(R.id.txtLatGrados);
		EditText txtLatMinutos = (EditText) findViewById(R.id.txtLatMinutos);
		EditText txtLatSegundos = (EditText) findViewById(R.id.txtLatSegundos);
		Spinner spinnerLatitud = (Spinner) findViewById(R.id.txtLatitud);

		EditText txtLonGrados = (EditText) findViewById(R.id.txtLonGrados);
		EditText txtLonMinutos = (EditText) findViewById(R.id.txtLonMinutos);
		EditText txtLonSegundos = (EditText) findViewById(R.id.txtLonSegundos);
		Spinner spinnerLongitud = (Spinner) findViewById(R.id.txtLongitud);

		CheckBox chkAutoCoordenadas = (CheckBox) findViewById(R.id.chkAutoCoordenadas);
		CheckBox chkCoordenadaActual = (CheckBox) findViewById(R.id.chkCoordenadaActual);
		EditText txtClaveID = (EditText) findViewById(R.id.txtClaveID);

		Spinner spinnerTipo = (Spinner) findViewById(R.id.spnTipo);
		Spinner spinnerDIS = (Spinner) findViewById(R.id.spnDIS);
		EditText txtSSIDWifi = (EditText) findViewById(R.id.txtSSIDWifi);
		EditText txtPwWifi = (EditText) findViewById(R.id.txtPwWifi);
		EditText txtIP = (EditText) findViewById(R.id.txtIP);
		EditText txtIPGateway = (EditText) findViewById(R.id.txtIPGateway);
		EditText txtPuerto = (EditText) findViewById(R.id.txtPuerto);
		EditText txtTiempoFTP = (EditText) findViewById(R.id.txtTiempoFTP);

		EditText txtCoeficientePresion = (EditText) findViewById(R.id.txtCoeficientePresion);
		EditText txtCoeficienteContador = (EditText) findViewById(R.id.txtCoeficienteContador);

		if (txtNombre.getText().toString().equals("")) {
			Toast.makeText(ModificarEquipoActivity.this, "Introduzca un nombre", Toast.LENGTH_SHORT).show();
			return false;
		} else if (spinnerTipo.getSelectedItem().toString().equals("Wifi")) {
			if (txtSSIDWifi.getText().toString().equals("")) {
				Toast.makeText(ModificarEquipoActivity.this, "Introduzca una SSID Wifi", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (txtPwWifi.getText().toString().equals("")) {
				Toast.makeText(ModificarEquipoActivity.this, "Introduzca un Pw Wifi", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (txtIP.getText().toString().equals("")) {
				Toast.makeText(ModificarEquipoActivity.this, "Introduzca una IP", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (txtIPGateway.getText().toString().equals("")) {
				Toast.makeText(ModificarEquipoActivity.this, "Introduzca una IP Gateway", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (txtPuerto.getText().toString().equals("")) {
				Toast.makeText(ModificarEquipoActivity.this, "Introduzca un Puerto", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (txtTiempoFTP.getText().toString().equals("")) {
				Toast.makeText(ModificarEquipoActivity.this, "Introduzca un Tiempo", Toast.LENGTH_SHORT).show();
				return false;
			}

		}
		if (txtClaveID.getText().toString().equals("")) {
			Toast.makeText(ModificarEquipoActivity.this, "Introduzca una Clave/ID", Toast.LENGTH_SHORT).show();
			return false;
		}
		// With either box ticked, the position comes from elsewhere, so empty degree, minute and
		// second fields are accepted.
		if ((!chkAutoCoordenadas.isChecked()) && (!chkCoordenadaActual.isChecked())) {
			boolean bCorrecto = true;
			bCorrecto = (bCorrecto && (!txtLatGrados.getText().toString().equals("")));
			bCorrecto = (bCorrecto && (!txtLatMinutos.getText().toString().equals("")));
			bCorrecto = (bCorrecto && (!txtLatSegundos.getText().toString().equals("")));
			bCorrecto = (bCorrecto && (!spinnerLatitud.getSelectedItem().toString().equals("")));

			bCorrecto = (bCorrecto && (!txtLonGrados.getText().toString().equals("")));
			bCorrecto = (bCorrecto && (!txtLonMinutos.getText().toString().equals("")));
			bCorrecto = (bCorrecto && (!txtLonSegundos.getText().toString().equals("")));
			bCorrecto = (bCorrecto && (!spinnerLongitud.getSelectedItem().toString().equals("")));
			if (!bCorrecto) {

				Toast.makeText(ModificarEquipoActivity.this, "Coordenadas incorrectas", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		Globals.listaEquipos.get(intPosition).Nombre = txtNombre.getText().toString();
		Globals.listaEquipos.get(intPosition).Ubicacion = txtUbicacion.getText().toString();
		// Coordenada is rebuilt whatever the checkboxes say. For example degrees 40, minutes 25,
		// seconds 10, "N" and 3, 42, 5, "E" give 40º25'10"N 3º42'5"E. Empty fields leave just the
		// symbols.
		Globals.listaEquipos.get(intPosition).Coordenada = txtLatGrados.getText().toString() + "º";
		Globals.listaEquipos.get(intPosition).Coordenada += txtLatMinutos.getText().toString() + "'";
		Globals.listaEquipos.get(intPosition).Coordenada += txtLatSegundos.getText().toString() + "\"";
		Globals.listaEquipos.get(intPosition).Coordenada += spinnerLatitud.getSelectedItem().toString();
		Globals.listaEquipos.get(intPosition).Coordenada += " ";
		Globals.listaEquipos.get(intPosition).Coordenada += txtLonGrados.getText().toString() + "º";
		Globals.listaEquipos.get(intPosition).Coordenada += txtLonMinutos.getText().toString() + "'";
		Globals.listaEquipos.get(intPosition).Coordenada += txtLonSegundos.getText().toString() + "\"";
		Globals.listaEquipos.get(intPosition).Coordenada += spinnerLongitud.getSelectedItem().toString();

		if (chkCoordenadaActual.isChecked()) {
			Globals.listaEquipos.get(intPosition).CoordenadaActual = "1";
		} else {
			Globals.listaEquipos.get(intPosition).CoordenadaActual = "0";
		}
		// Latitud and Longitud are recomputed only in manual mode, by the entry's own methods,
		// which are called after Coordenada has been rebuilt above. Otherwise the earlier values
		// stay.
		if ((!chkAutoCoordenadas.isChecked()) && (!chkCoordenadaActual.isChecked())) {
			Globals.listaEquipos.get(intPosition).Latitud = Globals.listaEquipos.get(intPosition).obtenerLatitud();
			Globals.listaEquipos.get(intPosition).Longitud = Globals.listaEquipos.get(intPosition).obtenerLongitud();

		}
		// All 12 valve texts are written back, including rows hidden in onCreate, which keep the
		// values they were loaded with.
		for (int i = 1; i <= 12; i++) {
			EditText txtValvula = (EditText) findViewById(IDs_txtValvulas[i - 1]);
			Globals.listaEquipos.get(intPosition).V[i - 1] = txtValvula.getText().toString();
		}

		Globals.listaEquipos.get(intPosition).Tipo = spinnerTipo.getSelectedItem().toString();

		Globals.listaEquipos.get(intPosition).DIS = spinnerDIS.getSelectedItem().toString();
		Globals.listaEquipos.get(intPosition).ClaveID = txtClaveID.getText().toString();
		if (chkAutoCoordenadas.isChecked()) {
			Globals.listaEquipos.get(intPosition).AutoCoordenada = "1";
		} else {
			Globals.listaEquipos.get(intPosition).AutoCoordenada = "0";
		}

		// The Wifi fields are stored only when the selected type is Wifi; a Bluetooth entry keeps
		// whatever Wifi values it had.
		if (spinnerTipo.getSelectedItem().toString().equals("Wifi")) {
			Globals.listaEquipos.get(intPosition).SSIDWifi = txtSSIDWifi.getText().toString();
			Globals.listaEquipos.get(intPosition).PwWifi = txtPwWifi.getText().toString();
			Globals.listaEquipos.get(intPosition).IP = txtIP.getText().toString();
			Globals.listaEquipos.get(intPosition).IPGateway = txtIPGateway.getText().toString();
			Globals.listaEquipos.get(intPosition).Puerto = txtPuerto.getText().toString();
			Globals.listaEquipos.get(intPosition).TiempoFTP = txtTiempoFTP.getText().toString();

		}
		// Each coefficient is parsed on its own. Text that does not parse, such as an empty field,
		// leaves that coefficient unchanged and only prints the stack trace.
		if (spinnerTipo.getSelectedItem().toString().equals("Bluetooth")) {
			try {
				Globals.listaEquipos.get(intPosition).CoeficientePresion = Double.parseDouble(txtCoeficientePresion.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Globals.listaEquipos.get(intPosition).CoeficienteContador = Double.parseDouble(txtCoeficienteContador.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Saves the whole list after the in-memory entry has been changed.
		EquiposParser.guardarEquipos(Globals.listaEquipos);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_modificar_equipo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_ok) {
			// Leaves the screen only when GuardarEquipo returned true. After a failed check the
			// form stays open with the toast shown.
			if (GuardarEquipo()) {
				onBackPressed();
			}

			return true;
		} else if (itemId == android.R.id.home) {
			// Goes back without calling GuardarEquipo, so edits made on the form are not written
			// to the entry.
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
