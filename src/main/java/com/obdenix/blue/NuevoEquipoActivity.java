/*
 * Screen that collects the data for a new device, checks it and appends it to the shared list
 * `Globals.listaEquipos`. `onCreate` fills the four spinners and sets up the listeners. One
 * listener shows or hides form sections according to the selected type, and the others keep the
 * four valve checkboxes mutually exclusive. The options menu's OK item calls `GuardarEquipo`,
 * which reads every field back from the views by id. It validates the fields, builds an `Equipo`,
 * adds it to the global list and saves the whole list with `EquiposParser.guardarEquipos`. For
 * Wifi devices it also starts `AsyncObtenerDatosConexionEquipo`. The screen closes only when that
 * save succeeds.
 */
package com.obdenix.blue;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity keeps no fields of its own. All form state lives in the views, and each listener
 * and `GuardarEquipo` look their views up again by id whenever they run.
 */
public class NuevoEquipoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any `findViewById` call below, otherwise those lookups
        // would find no views.
        setContentView(R.layout.activity_nuevo_equipo);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Añadir Equipo");
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Coordenadas
        Spinner txtLatitud = (Spinner) findViewById(R.id.txtLatitud);
        // Hemisphere choices for latitude. The first item, "N", is selected by default, so the
        // spinner never returns an empty string, even before the user touches it.
        String[] elementos_latitud = new String[]{"N", "S"};
        final ArrayAdapter<String> adapter_latitud;
        adapter_latitud = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, elementos_latitud);
        adapter_latitud.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        txtLatitud.setAdapter(adapter_latitud);

        Spinner txtLongitud = (Spinner) findViewById(R.id.txtLongitud);
        // Longitude hemisphere choices. "E" is the default selection, for the same reason as the
        // latitude spinner.
        String[] elementos_longitud = new String[]{"E", "O"};
        final ArrayAdapter<String> adapter_longitud;
        adapter_longitud = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, elementos_longitud);
        adapter_longitud.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        txtLongitud.setAdapter(adapter_longitud);

        //Tipo de equipo
        Spinner spnTipo = (Spinner) findViewById(R.id.spnTipo);
        // The order of these items sets the default: "Bluetooth" at position 0 is the initial
        // type. The strings must match the literals compared in the listener below and in
        // `GuardarEquipo` exactly.
        String[] elementos_tipo = new String[]{"Bluetooth", "Wifi"};
        final ArrayAdapter<String> adapter_tipo;
        adapter_tipo = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, elementos_tipo);
        adapter_tipo.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnTipo.setAdapter(adapter_tipo);
        //DIS
        Spinner spnDIS = (Spinner) findViewById(R.id.spnDIS);
        // "DIS02" is the default selection of this spinner.
        String[] elementos_dis = new String[]{"DIS02", "DIS03", "DIS04"};
        final ArrayAdapter<String> adapter_dis;
        adapter_dis = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, elementos_dis);
        adapter_dis.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnDIS.setAdapter(adapter_dis);
        // Nothing in this screen makes this spinner visible again, yet `GuardarEquipo` still
        // stores its selection. The stored value is therefore its default first item.
        spnDIS.setVisibility(View.GONE);


        // Recomputes which sections are visible each time a type is selected, including the
        // spinner's initial selection after layout. That initial call is what reveals the
        // coordinate section that was hidden further down.
        spnTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                LinearLayout frmWifi = NuevoEquipoActivity.this.findViewById(R.id.frmWifi);
                LinearLayout frmEquivalencias = NuevoEquipoActivity.this.findViewById(R.id.frmEquivalencias);
                LinearLayout frmCoordenadas = NuevoEquipoActivity.this.findViewById(R.id.frmCoordenadas);
                LinearLayout frmValvulas = NuevoEquipoActivity.this.findViewById(R.id.frmValvulas);
                CheckBox chkCoordenadaActual = NuevoEquipoActivity.this.findViewById(R.id.chkCoordenadaActual);

                // `valor` is one of the strings in `elementos_tipo`, so exactly one of the two
                // branches below runs.
                String valor = adapter_tipo.getItem(position);
                // Wifi shows the network fields, the coordinates and the valve section with all
                // four valve options, and hides the equivalence section.
                if (valor.equals("Wifi")) {
                    frmWifi.setVisibility(View.VISIBLE);
                    frmCoordenadas.setVisibility(View.VISIBLE);
                    chkCoordenadaActual.setVisibility(View.VISIBLE);
                    frmValvulas.setVisibility(View.VISIBLE);
                    frmEquivalencias.setVisibility(View.GONE);


                    CheckBox chkValvulas3 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas3);
                    CheckBox chkValvulas9 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas9);
                    chkValvulas3.setVisibility(View.VISIBLE);
                    chkValvulas9.setVisibility(View.VISIBLE);
                }
                // Bluetooth hides the network and valve sections. The coordinates stay visible,
                // and only the 3-valve and 9-valve options are hidden.
                if (valor.equals("Bluetooth")) {
                    frmWifi.setVisibility(View.GONE);
                    frmCoordenadas.setVisibility(View.VISIBLE);
                    chkCoordenadaActual.setVisibility(View.VISIBLE);
                    frmValvulas.setVisibility(View.GONE);


                    // The equivalence section follows the 12-valve box only at the moment the type
                    // is selected. The `chkValvulas12` listener does not touch this section, so
                    // checking that box later does not change its visibility until the type is
                    // selected again.
                    CheckBox chkValvulas12 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas12);
                    if (chkValvulas12.isChecked()) {
                        frmEquivalencias.setVisibility(View.VISIBLE);
                    } else {
                        frmEquivalencias.setVisibility(View.GONE);
                    }

                    CheckBox chkValvulas3 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas3);
                    CheckBox chkValvulas9 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas9);
                    // Hiding these boxes leaves their checked state as it was. `GuardarEquipo`
                    // reads `isChecked` regardless of visibility, so a hidden, checked 3-valve box
                    // still produces "3".
                    chkValvulas3.setVisibility(View.GONE);
                    chkValvulas9.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starting state: every optional section is hidden. These calls run before the spinner
        // delivers its first selection, and that callback then shows the sections that fit the
        // type.
        LinearLayout frmWifi = this.findViewById(R.id.frmWifi);
        frmWifi.setVisibility(View.GONE);
        LinearLayout frmValvulas = this.findViewById(R.id.frmValvulas);
        frmValvulas.setVisibility(View.GONE);
        LinearLayout frmCoordenadas = this.findViewById(R.id.frmCoordenadas);
        frmCoordenadas.setVisibility(View.GONE);
        CheckBox chkCoordenadaActual = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkCoordenadaActual);
        chkCoordenadaActual.setVisibility(View.GONE);

        CheckBox chkValvulas3 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas3);
        // The four valve listeners together allow at most one box to be checked. Checking a box
        // unchecks the other three, and unchecking does nothing. Example: checking 9 while 3 is
        // checked calls `setChecked(false)` on 3. Its listener then receives `b` false and returns
        // at once, so the listeners never recurse.
        chkValvulas3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    CheckBox chkValvulas6 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas6);
                    CheckBox chkValvulas9 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas9);
                    CheckBox chkValvulas12 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas12);
                    chkValvulas6.setChecked(false);
                    chkValvulas9.setChecked(false);
                    chkValvulas12.setChecked(false);
                }
            }
        });

        // Same exclusion rule as the 3-valve box: checking 6 unchecks 3, 9 and 12.
        CheckBox chkValvulas6 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas6);
        chkValvulas6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    CheckBox chkValvulas3 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas3);
                    CheckBox chkValvulas9 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas9);
                    CheckBox chkValvulas12 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas12);
                    chkValvulas3.setChecked(false);
                    chkValvulas9.setChecked(false);
                    chkValvulas12.setChecked(false);
                }
            }
        });

        // Same exclusion rule: checking 9 unchecks 3, 6 and 12.
        CheckBox chkValvulas9 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas9);
        chkValvulas9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    CheckBox chkValvulas3 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas3);
                    CheckBox chkValvulas6 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas6);
                    CheckBox chkValvulas12 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas12);
                    chkValvulas3.setChecked(false);
                    chkValvulas6.setChecked(false);
                    chkValvulas12.setChecked(false);
                }
            }
        });

        // Same exclusion rule: checking 12 unchecks 3, 6 and 9. It does not update the equivalence
        // section.
        CheckBox chkValvulas12 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas12);
        chkValvulas12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    CheckBox chkValvulas3 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas3);
                    CheckBox chkValvulas6 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas6);
                    CheckBox chkValvulas9 = (CheckBox) NuevoEquipoActivity.this.findViewById(R.id.chkValvulas9);
                    chkValvulas3.setChecked(false);
                    chkValvulas6.setChecked(false);
                    chkValvulas9.setChecked(false);
                }
            }
        });

        // The equivalence section starts hidden. Only the Bluetooth branch of the type listener
        // shows it, and only when the 12-valve box is checked.
        LinearLayout frmEquivalencias = this.findViewById(R.id.frmEquivalencias);
        frmEquivalencias.setVisibility(View.GONE);

    }

    /**
     * Returns false at the first failed check, after showing a toast, and saves nothing in that
     * case. Returns true once the device has been added and the list saved; the menu handler
     * closes the screen only on true.
     */
    private boolean GuardarEquipo() {

        EditText txtNombre = (EditText) this.findViewById(R.id.txtNombre);
        EditText txtUbicacion = (EditText) this.findViewById(R.id.txtUbicacion);

        EditText txtLatGrados = (EditText) this.findViewById(R.id.txtLatGrados);
        EditText txtLatMinutos = (EditText) this.findViewById(R.id.txtLatMinutos);
        EditText txtLatSegundos = (EditText) this.findViewById(R.id.txtLatSegundos);
        Spinner txtLatitud = (Spinner) this.findViewById(R.id.txtLatitud);

        EditText txtLonGrados = (EditText) this.findViewById(R.id.txtLonGrados);
        EditText txtLonMinutos = (EditText) this.findViewById(R.id.txtLonMinutos);
        EditText txtLonSegundos = (EditText) this.findViewById(R.id.txtLonSegundos);
        Spinner txtLongitud = (Spinner) this.findViewById(R.id.txtLongitud);

        CheckBox chkAutoCoordenadas = (CheckBox) this.findViewById(R.id.chkAutoCoordenadas);
        CheckBox chkCoordenadaActual = (CheckBox) this.findViewById(R.id.chkCoordenadaActual);

        CheckBox chkValvulas3 = (CheckBox) this.findViewById(R.id.chkValvulas3);
        CheckBox chkValvulas6 = (CheckBox) this.findViewById(R.id.chkValvulas6);
        CheckBox chkValvulas9 = (CheckBox) this.findViewById(R.id.chkValvulas9);
        CheckBox chkValvulas12 = (CheckBox) this.findViewById(R.id.chkValvulas12);

        EditText txtClaveID = (EditText) this.findViewById(R.id.txtClaveID);

        Spinner spnTipo = (Spinner) this.findViewById(R.id.spnTipo);
        Spinner spnDIS = (Spinner) this.findViewById(R.id.spnDIS);

        EditText txtSSIDWifi = (EditText) this.findViewById(R.id.txtSSIDWifi);
        EditText txtPwWifi = (EditText) this.findViewById(R.id.txtPwWifi);
        EditText txtIP = (EditText) this.findViewById(R.id.txtIP);
        EditText txtIPGateway = (EditText) this.findViewById(R.id.txtIPGateway);
        EditText txtPuerto = (EditText) this.findViewById(R.id.txtPuerto);

        EditText txtTiempoFTP = (EditText) this.findViewById(R.id.txtTiempoFTP);
        EditText txtCoeficientePresion = (EditText) this.findViewById(R.id.txtCoeficientePresion);
        EditText txtCoeficienteContador = (EditText) this.findViewById(R.id.txtCoeficienteContador);

        //VALIDAR
        if (txtNombre.getText().toString().equals("")) {
            Toast.makeText(this, "Introduzca un nombre", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The name and the Clave/ID are required for every type. `txtUbicacion` is not checked, so
        // it may be empty.
        if (txtClaveID.getText().toString().equals("")) {
            Toast.makeText(this, "Introduzca una Clave/ID", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The network fields are required only for Wifi. The password field is not validated and
        // may be empty.
        if (spnTipo.getSelectedItem().toString().equals("Wifi")) {
            if (txtSSIDWifi.getText().toString().equals("")) {
                Toast.makeText(this, "Introduzca una SSID", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (txtIP.getText().toString().equals("")) {
                Toast.makeText(this, "Introduzca una IP", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (txtIPGateway.getText().toString().equals("")) {
                Toast.makeText(this, "Introduzca una IP Gateway", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (txtPuerto.getText().toString().equals("")) {
                Toast.makeText(this, "Introduzca un Puerto", Toast.LENGTH_SHORT).show();
                return false;
            }

            if (txtTiempoFTP.getText().toString().equals("")) {
                Toast.makeText(this, "Introduzca un Tiempo", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Manual coordinates are required only when neither the automatic box nor the
        // current-position box is checked. All eight parts are checked first, so any gap gives the
        // single "Coordenadas incorrectas" toast.
        if (chkAutoCoordenadas.isChecked() == false && chkCoordenadaActual.isChecked() == false) {
            boolean valido = true;
            if (txtLatGrados.getText().toString().equals("")) {
                valido = false;
            }
            if (txtLatMinutos.getText().toString().equals("")) {
                valido = false;
            }
            if (txtLatSegundos.getText().toString().equals("")) {
                valido = false;
            }
            // With the adapters set up in `onCreate`, the hemisphere spinners always hold N/S or
            // E/O, so these two checks cannot fail.
            if (txtLatitud.getSelectedItem().toString().equals("")) {
                valido = false;
            }

            if (txtLonGrados.getText().toString().equals("")) {
                valido = false;
            }
            if (txtLonMinutos.getText().toString().equals("")) {
                valido = false;
            }
            if (txtLonSegundos.getText().toString().equals("")) {
                valido = false;
            }
            if (txtLongitud.getSelectedItem().toString().equals("")) {
                valido = false;
            }

            if (valido == false) {
                Toast.makeText(this, "Coordenadas incorrectas", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        Equipo equipo = new Equipo();

        equipo.Nombre = txtNombre.getText().toString();
        equipo.Ubicacion = txtUbicacion.getText().toString();

        // `Coordenada` is built on every path, including automatic or current-position mode where
        // the fields may be empty. Example: 40, 25, 10, N, 3, 41, 30, O gives `40º25'10"N
        // 3º41'30"O`. With all fields empty and the default spinners it gives `º'"N º'"E`.
        equipo.Coordenada = "";
        equipo.Coordenada = equipo.Coordenada + txtLatGrados.getText().toString() + "º";
        equipo.Coordenada = equipo.Coordenada + txtLatMinutos.getText().toString() + "'";
        equipo.Coordenada = equipo.Coordenada + txtLatSegundos.getText().toString() + "\"";
        equipo.Coordenada = equipo.Coordenada + txtLatitud.getSelectedItem().toString();
        equipo.Coordenada = equipo.Coordenada + " ";
        equipo.Coordenada = equipo.Coordenada + txtLonGrados.getText().toString() + "º";
        equipo.Coordenada = equipo.Coordenada + txtLonMinutos.getText().toString() + "'";
        equipo.Coordenada = equipo.Coordenada + txtLonSegundos.getText().toString() + "\"";
        equipo.Coordenada = equipo.Coordenada + txtLongitud.getSelectedItem().toString();

        // Flags are stored as the strings "1" and "0", not as booleans.
        if (chkCoordenadaActual.isChecked()) {
            equipo.CoordenadaActual = "1";
        } else {
            equipo.CoordenadaActual = "0";
        }

        // `Latitud` and `Longitud` are filled only when manual coordinates were entered and
        // validated above. In the other two modes they keep whatever `Equipo` starts with.
        if (!chkAutoCoordenadas.isChecked() && !chkCoordenadaActual.isChecked()) {
            equipo.Latitud = equipo.obtenerLatitud();
            equipo.Longitud = equipo.obtenerLongitud();
        }

        // Defaults to "6" when no valve box is checked. The ifs run in order and the last checked
        // box wins, although the listeners leave at most one box checked.
        equipo.NumeroValvulas = "6";
        if (chkValvulas3.isChecked()) {
            equipo.NumeroValvulas = "3";
        }

        if (chkValvulas6.isChecked()) {
            equipo.NumeroValvulas = "6";
        }

        if (chkValvulas9.isChecked()) {
            equipo.NumeroValvulas = "9";
        }

        if (chkValvulas12.isChecked()) {
            equipo.NumeroValvulas = "12";
        }

        equipo.Tipo = spnTipo.getSelectedItem().toString();
        // The selection is read from the hidden spinner, so the value is its default item.
        equipo.DIS = spnDIS.getSelectedItem().toString();
        equipo.ClaveID = txtClaveID.getText().toString();

        if (chkAutoCoordenadas.isChecked()) {
            equipo.AutoCoordenada = "1";
        } else {
            equipo.AutoCoordenada = "0";
        }

        // The network fields are copied only for Wifi. For Bluetooth they keep `Equipo`'s initial
        // values, even if text was typed into them before switching type.
        if (spnTipo.getSelectedItem().toString().equals("Wifi")) {
            equipo.SSIDWifi = txtSSIDWifi.getText().toString();
            equipo.PwWifi = txtPwWifi.getText().toString();
            equipo.IP = txtIP.getText().toString();
            equipo.IPGateway = txtIPGateway.getText().toString();
            equipo.Puerto = txtPuerto.getText().toString();
            equipo.TiempoFTP = txtTiempoFTP.getText().toString();
        }

        // The coefficients are parsed only for Bluetooth. Empty or non-numeric text makes
        // `Double.parseDouble` throw `NumberFormatException`. The exception is caught and printed,
        // the field keeps its initial value and saving continues. Each field has its own try, so
        // one bad value does not skip the other.
        if (spnTipo.getSelectedItem().toString().equals("Bluetooth")) {
            try {
                //Equivalencias
                equipo.CoeficientePresion = Double.parseDouble(txtCoeficientePresion.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                equipo.CoeficienteContador = Double.parseDouble(txtCoeficienteContador.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // Appends to the shared list without checking for an existing `ClaveID`, then saves the
        // whole list, so the new device is written out together with every earlier one.
        Globals.listaEquipos.add(equipo);

        EquiposParser.guardarEquipos(Globals.listaEquipos);

        // Runs only after the list has been saved, with the new device's `ClaveID` as the task
        // argument and this activity as its context `c`. The caller then closes the screen while
        // the task may still be running.
        if (spnTipo.getSelectedItem().toString().equals("Wifi")) {
            AsyncObtenerDatosConexionEquipo conexion = new AsyncObtenerDatosConexionEquipo();
            conexion.c = this;
            conexion.execute(equipo.ClaveID);
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating this menu adds the `menu_ok` action that `onOptionsItemSelected` handles.
        getMenuInflater().inflate(R.menu.menu_modificar_equipo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Leaves the screen only when saving succeeds. After a validation failure the user
            // stays on the form and sees the toast, and the input is kept.
            case R.id.menu_ok: {
                if (GuardarEquipo()) {
                    onBackPressed();
                }
                return true;
            }
            // The up arrow enabled in `onCreate` acts like back and leaves without saving.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
