/*
 * Connects over TCP to the device whose IP, port, name and valve count come from
 * Globals.equipoActual, then drives it with short text orders and shows what it replies.
 * EnviarOrden writes each order on a new thread and records it in strOrden. An AsyncRecibirDatos
 * task, started for each connection, reads the replies; because a reply is not tagged with its
 * type, the reader chooses how to parse it from the first two characters of the last order sent.
 * On the status screen, lowercase orders read values and chain into one another (ed, sf, as, on,
 * mn) after a one-second pause each, while uppercase orders write values. A second screen edits
 * the automatic program: "pa" loads it into the ConfigProg arrays and views, and its OK button
 * sends everything back as one "PA" order. State flags are written from both the UI thread and
 * background threads, and view changes made from those threads are posted through runOnUiThread.
 */
package com.obdenix.blue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Keeps the socket, the last order text and the device state flags as fields, so the UI listeners,
 * the writer threads and the reader task share the same values.
 */
public class ConexionEquipoActivity extends AppCompatActivity {

    //region Constantes
    static final int ctebSegundosEsperaOrden=1;
    //endregion

    //region Variables globales
    Socket mySocket;
    /**
     * Text of the most recent order. The reader compares its first two characters to decide how to
     * parse a reply, so it must be set before that reply arrives. Once data other than "Link OK"
     * or "Error" is received, it must hold at least two characters.
     */
    String strOrden;

    /**
     * Device on/off state from the last on/ON reply. chkEstado sends ON0 when this is true and ON1
     * when it is false, and manual activation requires it to be true.
     */
    boolean  bolbEstado=false;
    /**
     * External signal state from the ed reply; manual activation requires it to be true.
     */
    boolean  bolbSenyalExterna=false;
    /**
     * Ciclo continuo state shown by chkCicloContinuo. On the programming screen a tap flips it
     * locally before the device is told, so it can differ from the device until the pending SF
     * order goes out.
     */
    boolean  bolbCicloContinuo=false;
    /**
     * Activation percentage parsed by PorcActivacion. A value of 0 blocks manual activation, and
     * an unparsable reply also leaves 0.
     */
    int intbPorcActivacion=0;
    /**
     * True when the ciclo continuo toggle has been changed an odd number of times on the
     * programming screen. The PA reply then sends SF0 or SF1 from bolbCicloContinuo, while Cancel
     * flips the icon back instead.
     */
    boolean bolbActualizarCicloContinuoProgAuto=false;

    /**
     * Values for intbPantalla. The programming-screen value changes how a ciclo continuo tap
     * behaves, what the refresh menu reads and whether the sf reply continues the chain.
     */
    static final int ctebPantallaProgramacionAutomatica=1;
    static final int ctebPantallaEstado=2;
    static final int ctebPantallaActManual=3;
    /**
     * Current screen. It stays 0 until onCreate calls ocultarConfigProg, which sets
     * ctebPantallaEstado; after that only ocultarConfigProg and mostrarConfigProg change it.
     */
    int intbPantalla=0;

    // region Matrices de los IDs de los controles
    private static final int[] IDs_Nombre_Valvulas= {R.id.lblV1,R.id.lblV2,R.id.lblV3,R.id.lblV4,R.id.lblV5,R.id.lblV6,
            R.id.lblV7,R.id.lblV8,R.id.lblV9,R.id.lblV10,R.id.lblV11,R.id.lblV12};

    /**
     * Status-screen valve icons, indexed by valve number minus one like the other valve tables.
     */
    private static final int[] IDs_Estado_Valvulas= {R.id.imgV1,R.id.imgV2,R.id.imgV3,R.id.imgV4,R.id.imgV5,R.id.imgV6,
            R.id.imgV7,R.id.imgV8,R.id.imgV9,R.id.imgV10,R.id.imgV11,R.id.imgV12,};

    /**
     * Status-screen valve time labels, filled by EstadoValvula from mn and MN replies.
     */
    private static final int[] IDs_Hora_Valvulas= {R.id.lblHoraV1,R.id.lblHoraV2,R.id.lblHoraV3,R.id.lblHoraV4,R.id.lblHoraV5,R.id.lblHoraV6,
            R.id.lblHoraV7,R.id.lblHoraV8,R.id.lblHoraV9,R.id.lblHoraV10,R.id.lblHoraV11,R.id.lblHoraV12};


    /**
     * Programming-screen valve names, filled in onCreate alongside the status-screen names.
     */
    private static final int[] IDs_Nombre_Valvulas_Config_Prog= {R.id.lblV1ConfigProg,R.id.lblV2ConfigProg,R.id.lblV3ConfigProg,R.id.lblV4ConfigProg,R.id.lblV5ConfigProg,R.id.lblV6ConfigProg,
            R.id.lblV7ConfigProg,R.id.lblV8ConfigProg,R.id.lblV9ConfigProg,R.id.lblV10ConfigProg,R.id.lblV11ConfigProg,R.id.lblV12ConfigProg};

    /**
     * Programming-screen valve toggles; each tap flips bolValvulasActivasConfigProg at the same
     * index.
     */
    private static final int[] IDs_Estado_Valvulas_Config_Prog= {R.id.imgV1ConfigProg,R.id.imgV2ConfigProg,R.id.imgV3ConfigProg,R.id.imgV4ConfigProg,R.id.imgV5ConfigProg,R.id.imgV6ConfigProg,
            R.id.imgV7ConfigProg,R.id.imgV8ConfigProg,R.id.imgV9ConfigProg,R.id.imgV10ConfigProg,R.id.imgV11ConfigProg,R.id.imgV12ConfigProg,};

    /**
     * Programming-screen valve time labels, edited with a time picker and stored in
     * strHoraValvulasConfigProg.
     */
    private static final int[] IDs_Hora_Valvulas_Config_Prog= {R.id.lblHoraV1ConfigProg,R.id.lblHoraV2ConfigProg,R.id.lblHoraV3ConfigProg,R.id.lblHoraV4ConfigProg,R.id.lblHoraV5ConfigProg,R.id.lblHoraV6ConfigProg,
            R.id.lblHoraV7ConfigProg,R.id.lblHoraV8ConfigProg,R.id.lblHoraV9ConfigProg,R.id.lblHoraV10ConfigProg,R.id.lblHoraV11ConfigProg,R.id.lblHoraV12ConfigProg};



    /**
     * Weekday buttons in Sunday-to-Saturday order. This index order is also the character order of
     * the day string sent in PA and read from the pa reply.
     */
    private static final int[] IDs_Dias_Semana_Config_Prog= {R.id.imgDomingoConfigProg,R.id.imgLunesConfigProg,R.id.imgMartesConfigProg,R.id.imgMiercolesConfigProg,R.id.imgJuevesConfigProg,R.id.imgViernesConfigProg,
            R.id.imgSabadoConfigProg};

    /**
     * Green icon for each weekday, used when that day is enabled; it must stay aligned index by
     * index with IDs_Dias_Semana_Config_Prog.
     */
    private static final int[] IDs_Dias_Semana_Verde_Config_Prog= {R.drawable.ic_estado_verde_domingo,R.drawable.ic_estado_verde_lunes,R.drawable.ic_estado_verde_martes,
            R.drawable.ic_estado_verde_miercoles, R.drawable.ic_estado_verde_jueves,R.drawable.ic_estado_verde_viernes, R.drawable.ic_estado_verde_sabado};

    /**
     * Red icon for each weekday, used when that day is disabled; same index order.
     */
    private static final int[] IDs_Dias_Semana_Rojo_Config_Prog= {R.drawable.ic_estado_rojo_domingo,R.drawable.ic_estado_rojo_lunes,R.drawable.ic_estado_rojo_martes,
            R.drawable.ic_estado_rojo_miercoles, R.drawable.ic_estado_rojo_jueves,R.drawable.ic_estado_rojo_viernes, R.drawable.ic_estado_rojo_sabado};

    //endregion

    boolean[] bolDiasSemanaConfigProg= {false,false,false,false,false,false,false};
    /**
     * Per-valve enabled flags for the PA order. There are twelve entries, but only the first six
     * are sent on a six-valve device.
     */
    boolean[] bolValvulasActivasConfigProg= {false,false,false,false,false,false,false,false,false,false,false,false};
    /**
     * Per-valve start times as HH:MM; each one is written into the PA order with a leading
     * underscore.
     */
    String[] strHoraValvulasConfigProg= {"00:00","00:00","00:00","00:00","00:00","00:00","00:00","00:00","00:00","00:00","00:00","00:00"};
    /**
     * Horas marcha as HH:MM, set by the picker or by the P line of the pa reply.
     */
    String strHorasMarchaConfigProg="00:00";
    /**
     * Decalaje minutes as text. The dialog pads it to two characters, while the D line of the pa
     * reply stores its token as received.
     */
    String strDecalajeConfigProg="00";
    /**
     * Cleared by PorcActivacion for the span of its label updates and set back to true after them.
     */
    boolean bolEjecutarCheck=true;

    //endregion

    @Override
    protected void onDestroy() {
        // Closing the socket here makes a read blocked in AsyncRecibirDatos throw, which ends its
        // loop.
        super.onDestroy();
        try {
            // Null when Conectar was never pressed.
            if (mySocket!=null) {
                mySocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("OnDestroy conexion equipo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conexion_equipo);
        // Title and subtitle come from the selected device, so Globals.equipoActual must be set
        // before this activity starts.
        final ActionBar dActionBar = getSupportActionBar();
        dActionBar.setTitle(Globals.equipoActual.Nombre);
        dActionBar.setSubtitle(Globals.equipoActual.Ubicacion);

        // The Up arrow is handled in onOptionsItemSelected, which calls onBackPressed.
        dActionBar.setDisplayHomeAsUpEnabled(true);
        // These run on the UI thread, so runOnUiThread executes their bodies at once and in this
        // order. ocultarConfigProg makes the status controls visible and ocultarControles then
        // hides them again, so they start hidden until a connection succeeds.
        ocultarActManual();
        ocultarConfigProg();
        ocultarControles();

        // Empty until the first order is sent; see the length rule on the field.
        strOrden="";

        //region Actividad manual
        final TextView txtValActManual=(TextView) findViewById(R.id.txtValActManual);
        // Default valve for manual activation; the OK handler strips the leading V from this text.
        txtValActManual.setText("V1");
        txtValActManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dWindowBuilder = new AlertDialog.Builder(ConexionEquipoActivity.this);
                dWindowBuilder.setTitle("Válvula");

                int intCantidadValvulas;
                // Any NumeroValvulas value other than "6" gives twelve choices.
                if (Globals.equipoActual.NumeroValvulas.equals("6")) {
                    intCantidadValvulas=6;
                }
                else{
                    intCantidadValvulas=12;
                }

                final String[] opciones=new String[intCantidadValvulas];

                for (int i=1;i<=intCantidadValvulas;i++) {
                    // Choices read V1 to V6 or V1 to V12, so the index the dialog returns maps
                    // straight back to the label.
                    opciones[i-1] = String.format(Locale.getDefault(),"V%d", i);
                }

                dWindowBuilder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int valor) {
                        dialog.dismiss();
                        txtValActManual.setText(opciones[valor]);
                    }
                });
                dWindowBuilder.show();
            }
        });

        final TextView txtHoraActManual=(TextView) findViewById(R.id.txtHoraActManual);
        // Default duration for manual activation; the picker below rewrites it as HH:MM.
        txtHoraActManual.setText("00:00");
        txtHoraActManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                // The picker opens at 00:00 each time rather than at the value currently shown.
                mTimePicker = new TimePickerDialog(ConexionEquipoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Zero-padded so the MN order carries five characters of time; for
                        // example, 1 hour 5 minutes gives 01:05.
                        txtHoraActManual.setText(String.format("%02d:%02d", selectedHour, selectedMinute) );
                    }
                }, 0, 0, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        //endregion

        //region Válvulas
        for (int i = 1; i <= 12; i++) {
            ((TextView) findViewById(IDs_Nombre_Valvulas[i - 1])).setText(String.format("V%d %s",i, Globals.equipoActual.V[i - 1]) );
            ((TextView) findViewById(IDs_Nombre_Valvulas_Config_Prog[i - 1])).setText(String.format("V%d %s",i, Globals.equipoActual.V[i - 1]) );
        }
        // On six-valve devices, rows 7 to 12 are removed from both screens. Their names were still
        // filled above from V, so Globals.equipoActual.V needs twelve entries either way.
        if (Globals.equipoActual.NumeroValvulas.equals("6")) {
            for (int i = 7; i <= 12; i++) {
                ((TextView) findViewById(IDs_Nombre_Valvulas[i - 1])).setVisibility(View.GONE);
                ((TextView) findViewById(IDs_Hora_Valvulas[i - 1])).setVisibility(View.GONE);
                ((ImageView) findViewById(IDs_Estado_Valvulas[i - 1])).setVisibility(View.GONE);
                ((TextView) findViewById(IDs_Nombre_Valvulas_Config_Prog[i - 1])).setVisibility(View.GONE);
                ((TextView) findViewById(IDs_Hora_Valvulas_Config_Prog[i - 1])).setVisibility(View.GONE);
                ((ImageView) findViewById(IDs_Estado_Valvulas_Config_Prog[i - 1])).setVisibility(View.GONE);
            }
        }
        //endregion

        //region Botones y checks
        ((Button) findViewById(R.id.botConectarDesconectar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label holds the connection state: "Conectar" means connect, and any
                // other text means disconnect.
                if (((Button) findViewById(R.id.botConectarDesconectar)).getText().equals("Conectar")) {
                    MostrarEstado("Conectando");
                    // Connecting blocks, so it runs on its own thread; UI changes from here go
                    // through MostrarEstado and runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // When reconnecting, the previous socket is closed first and the
                                // thread waits one second.
                                if (mySocket != null && mySocket.isConnected()) {
                                    mySocket.close();
                                    Esperar(ctebSegundosEsperaOrden);
                                }
                                // A non-numeric port makes Integer.valueOf throw, which lands in
                                // the catch below and shows the failure text.
                                InetSocketAddress dSocketAddress = new InetSocketAddress(Globals.equipoActual.IP, Integer.valueOf(Globals.equipoActual.Puerto));
                                mySocket = new Socket();
                                // Allows up to 10 seconds to connect; a failure throws into the
                                // same catch.
                                mySocket.connect(dSocketAddress, 10000);
                                // Reads then time out after 5 seconds without data; the reader
                                // ignores those timeouts and keeps waiting.
                                mySocket.setSoTimeout(5000);
                                if (mySocket.isConnected()) {
                                    // The exchange itself starts when the reader sees "Link OK".
                                    MostrarEstado("conectado. Esperando Link OK");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Button) findViewById(R.id.botConectarDesconectar)).setText("Desconectar");
                                        }
                                    });
                                    // THREAD_POOL_EXECUTOR lets this long-running read loop run
                                    // alongside other AsyncTasks instead of holding the default
                                    // serial executor for the whole session.
                                    new AsyncRecibirDatos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    MostrarEstado("no conectado ");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MostrarEstado("Fallo en la conexión");
                            }
                        }
                    }).start();
                } else {
                    // Closing makes the reader's blocked read throw, and its catch also hides the
                    // controls and resets the button label.
                    try {
                        mySocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ocultarConfigProg();
                    ocultarControles();
                    MostrarEstado("Desconectado");
                }
            }
        });

        ((ImageButton) findViewById(R.id.botActManual)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel opens only if state, external signal and percentage all allow it;
                // otherwise a toast appears for each condition that is missing.
                if (CondicionesActivacionManual()) {
                    mostrarActManual();
                }
            }
        });

        ((Button) findViewById(R.id.botOKActManual)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at send time, since replies may have changed the flags while the
                // panel was open.
                if (CondicionesActivacionManual()) {
                    String strValvula;
                    String strHora;

                    TextView txtValvula=(TextView) findViewById(R.id.txtValActManual);
                    TextView txtHora=(TextView) findViewById(R.id.txtHoraActManual);

                    // Drops the leading V and pads to two digits: V3 gives 3 and then 03, while
                    // V12 stays 12.
                    strValvula=txtValvula.getText().toString().substring(1);
                    if (strValvula.length() < 2) {
                        strValvula = "0" + strValvula;
                    }

                    strHora=txtHora.getText().toString();

                    MostrarEstado("Enviando orden Activación Manual");
                    // For example, valve V3 with time 01:30 gives MN03_01:30. The reader parses MN
                    // lines of the reply at these same character positions.
                    EnviarOrden("MN" + strValvula + "_" + strHora);
                    ocultarActManual();
                }
            }
        });

        ((Button) findViewById(R.id.botCancelActManual)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocultarActManual();
            }
        });

        ((ImageButton)findViewById(R.id.botConfigProg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             MostrarEstado("Leyendo Programación Automática");
             // The lowercase pa reads the stored program; its reply fills the programming views
             // and opens that screen.
             EnviarOrden("pa");
            }
        });

        //region Botones botOKConfigProg y botCancelConfigProg
        ((Button)findViewById(R.id.botOKConfigProg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int intCantidadValvulas;
                // Same valve-count rule as the manual dialog: only "6" limits the order to six
                // valves.
                if (Globals.equipoActual.NumeroValvulas.equals("6")) {
                    intCantidadValvulas=6;
                }
                else{
                    intCantidadValvulas=12;
                }
                String strListaValvulasActivas="";
                String strListaDiasSemana="";

                // One character per weekday, Sunday first; for example, Monday and Wednesday
                // enabled gives 0101000.
                for (int i=0; i<=6;i++) {
                    if (bolDiasSemanaConfigProg[i]) {
                        strListaDiasSemana+="1";
                    }
                    else{
                        strListaDiasSemana+="0";
                    }
                }

                String strHorarios="";
                // On a six-valve device only the first six times are sent, each prefixed by an
                // underscore.
                for (int i=0; i<intCantidadValvulas; i++) {
                    strHorarios+="_";
                    strHorarios+=strHoraValvulasConfigProg[i];
                }

                // Valve flags become 1 or 0 in valve order, with the same count as the times
                // above.
                for (int i=0; i<intCantidadValvulas;i++) {
                    if (bolValvulasActivasConfigProg[i]) {
                        strListaValvulasActivas+="1";
                    }
                    else{
                        strListaValvulasActivas+="0";
                    }
                }

                MostrarEstado("Enviando orden Programación Automática");

                // With six valves, days 0101000, horas marcha 02:00, every time 00:00, no valve
                // enabled and decalaje 05, this gives
                // PA0101000_02:00_00:00_00:00_00:00_00:00_00:00_00:00_000000_05. The PA reply
                // closes the screen and may then send the pending ciclo continuo order.
                EnviarOrden(String.format("PA%s_%s%s_%s_%s",strListaDiasSemana, strHorasMarchaConfigProg, strHorarios, strListaValvulasActivas, strDecalajeConfigProg));
            }
        });

        ((Button)findViewById(R.id.botCancelConfigProg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the screen resets intbPantalla, so later ciclo continuo taps go straight
                // to the device.
                ocultarConfigProg();
                // A pending local toggle is undone, so the icon again matches the last state the
                // device reported.
                if (bolbActualizarCicloContinuoProgAuto) {
                    CicloContinuo(!bolbCicloContinuo);
                }
            }
        });
        //endregion

        ((ImageButton) findViewById(R.id.chkEstado)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostrarEstado("Enviando orden estado");
                // Sends the opposite of the known state; the ON reply updates the icon without
                // starting further reads.
                if (bolbEstado) {
                    EnviarOrden("ON0");
                } else {
                    EnviarOrden("ON1");
                }
            }
        });

        ((ImageButton) findViewById(R.id.chkCicloContinuo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the automatic programming screen, the toggle changes only
                // the local icon and flips the pending flag. Two taps leave the flag false and the
                // state unchanged. Outside that screen the opposite of the current state is sent
                // to the device.
                if (intbPantalla == ctebPantallaProgramacionAutomatica) {
                    bolbActualizarCicloContinuoProgAuto = !bolbActualizarCicloContinuoProgAuto;
                    CicloContinuo(!bolbCicloContinuo);
                }
                else {
                    MostrarEstado("Enviando orden ciclo continuo");
                    if (bolbCicloContinuo) {
                        // The SF reply sets the icon; because the order is uppercase, it starts no
                        // follow-up read.
                        EnviarOrden("SF0");
                    } else {
                        EnviarOrden("SF1");
                    }
                }
            }
        });

        ((TextView)findViewById(R.id.lblPorcActivacion)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dWindowBuilder = new AlertDialog.Builder(ConexionEquipoActivity.this);
                dWindowBuilder.setTitle("% Activacion");

                // 101 choices from 100 down to 0, so list index 0 is 100 and index 100 is 0.
                final String[] opciones=new String[101];

                for (int i = 100; i >= 0; i--) {
                    opciones[100 - i] = Integer.toString(i);
                }

                dWindowBuilder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int valor) {
                        dialog.dismiss();
                        // Left-pads to three digits: 5 gives 0005 and then 005, and 100 gives
                        // 000100 and then 100, so the order reads AS005 or AS100.
                        String strPorcentajeActivacion="000" +  opciones[valor];
                        MostrarEstado("Enviando orden % activación");
                        EnviarOrden("AS" + strPorcentajeActivacion.substring(strPorcentajeActivacion.length()-3));
                    }
                });
                dWindowBuilder.show();
            }
        });

        //region lblPorcActivacionConfigProg
        TextView lblPorcActivacionConfigProg=(TextView) findViewById(R.id.lblPorcActivacionConfigProg);
        // Starts hidden.
        lblPorcActivacionConfigProg.setVisibility(View.GONE);

        // Sends the percentage to the device at once, like the status-screen label, instead of
        // storing it for the PA order.
        lblPorcActivacionConfigProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dWindowBuilder = new AlertDialog.Builder(ConexionEquipoActivity.this);
                dWindowBuilder.setTitle("% Activacion");

                final String[] opciones=new String[101];

                for (int i = 100; i >= 0; i--) {
                    opciones[100 - i] = Integer.toString(i);
                }

                dWindowBuilder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int valor) {
                        dialog.dismiss();
                        String strPorcentajeActivacion="000" +  opciones[valor];
                        MostrarEstado("Enviando orden % activación");
                        EnviarOrden("AS" + strPorcentajeActivacion.substring(strPorcentajeActivacion.length()-3));
                    }
                });
                dWindowBuilder.show();
            }
        });
        //endregion

        //region txtDecalajeConfigProg
        final TextView txtDecalajeConfigProg=(TextView) findViewById(R.id.txtDecalajeConfigProg);
        // Starts hidden.
        txtDecalajeConfigProg.setVisibility(View.GONE);
        txtDecalajeConfigProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dWindowBuilder = new AlertDialog.Builder(ConexionEquipoActivity.this);
                dWindowBuilder.setTitle("Minutos Decalaje");

                // 61 choices, 0 to 60 minutes, with list index equal to the minute value.
                final String[] opciones=new String[61];

                for (int i = 0; i <= 60; i++) {
                    opciones[i] = Integer.toString(i);
                }

                dWindowBuilder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int valor) {
                        dialog.dismiss();
                        // Padded to two digits: 7 gives 007 and then 07, while 60 gives 0060 and
                        // then 60. The value is only stored here and reaches the device with the
                        // next PA order.
                        strDecalajeConfigProg=("00" +  opciones[valor]);
                        strDecalajeConfigProg=strDecalajeConfigProg.substring(strDecalajeConfigProg.length()-2);
                        txtDecalajeConfigProg.setText(String.format("Decalaje %s",strDecalajeConfigProg) );
                    }
                });
                dWindowBuilder.show();
            }
        });
        //endregion

        //region txtHorasMarchaConfigProg
        final TextView txtHorasMarchaConfigProg=(TextView) findViewById(R.id.txtHorasMarchaConfigProg);
        // Starts hidden.
        txtHorasMarchaConfigProg.setVisibility(View.GONE);
        txtHorasMarchaConfigProg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(ConexionEquipoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Stored for the PA order and shown with its label; like the other
                        // pickers, this one opens at 00:00.
                        strHorasMarchaConfigProg=String.format("%02d:%02d", selectedHour, selectedMinute);
                        txtHorasMarchaConfigProg.setText(String.format("Horas marcha %s",strHorasMarchaConfigProg));
                    }
                }, 0, 0, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });
        //endregion

        //endregion

        //region imgV
        for (int i=0; i<=6;i++) {
            // One listener per weekday; dAux fixes the index for the closure, since the loop
            // variable cannot be captured.
            final ImageButton imgV = (ImageButton)findViewById(IDs_Dias_Semana_Config_Prog[i]);
            final int dAux=i;
            imgV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping changes only local state and the icon; the device learns of it from
                    // the next PA order.
                    bolDiasSemanaConfigProg[dAux]=!bolDiasSemanaConfigProg[dAux];
                    if (bolDiasSemanaConfigProg[dAux]) {
                        imgV.setImageResource(IDs_Dias_Semana_Verde_Config_Prog[dAux]);
                    }
                    else {
                        imgV.setImageResource(IDs_Dias_Semana_Rojo_Config_Prog[dAux]);
                    }
                }
            });
        }
        //endregion

        //region txtHoraValvulas y imgEstadoValvulas
        for (int i=1; i<=12;i++) {
            // iAux is the 1-based valve number, captured for both listeners of this row.
            final TextView txtHoraConfigProg = (TextView) findViewById(IDs_Hora_Valvulas_Config_Prog[i-1]);
            final ImageView imgV = (ImageView) findViewById(IDs_Estado_Valvulas_Config_Prog[i-1]);
            final int iAux=i;
            txtHoraConfigProg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(ConexionEquipoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            // Stored zero-padded as HH:MM, the form the PA order expects for each
                            // valve.
                            strHoraValvulasConfigProg[iAux-1]=String.format("%02d:%02d", selectedHour, selectedMinute);
                            txtHoraConfigProg.setText(strHoraValvulasConfigProg[iAux-1]);
                        }
                    }, 0, 0, true);//Yes 24 hour time
                    mTimePicker.show();
                }
            });

            imgV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A local toggle only; it is sent as 1 or 0 in the PA valve list.
                    bolValvulasActivasConfigProg[iAux-1] = !bolValvulasActivasConfigProg[iAux-1];
                    if (bolValvulasActivasConfigProg[iAux-1]) {
                        imgV.setImageResource(R.drawable.ic_estado_verde_abonado);
                    } else {
                        imgV.setImageResource(R.drawable.ic_estado_rojo_abonado);
                    }
                }
            });

        }

        //endregion

    }

   //region Funciones
    protected Void EnviarOrden(String strOrden) {
        // Set before the thread starts so the reader matches the coming reply to this order. Any
        // reply is parsed against whichever order was sent last.
        this.strOrden=strOrden;
        System.out.println(String.format("Enviar Orden %s", strOrden));
        // The write runs off the UI thread because socket output can block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parameter shadows the field, so this uses the value passed in even if
                    // the field changes before the thread runs. In ISO-8859-1 the terminator is a
                    // single byte.
                    String strTexto = strOrden + (char)161;  // (char)161 --> ¡
                    // CRLF is appended only when Tipo is "Socket".
                    if (Globals.equipoActual.Tipo.equals("Socket")) {
                        strTexto += "\r\n";
                    }

                    // Wraps the same socket stream again for each order. A null or closed socket
                    // throws, and the message is shown in lblEstado.
                    DataOutputStream dataOutputStream = new DataOutputStream(mySocket.getOutputStream());
                    // ISO-8859-1 maps each char to one byte, matching how the reader decodes
                    // replies.
                    dataOutputStream.write(strTexto.getBytes("ISO-8859-1"));
                    dataOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    MostrarEstado(String.format("Error: %s", e.getMessage()));
                }
            }

        }).start();

        return null;
    }

    protected Void Esperar(int intSegundos) {
        try {
            // Blocks the calling thread. The callers in this class are the connect thread and the
            // reader task; calling it on the UI thread would freeze the screen.
            Thread.sleep(intSegundos * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected Void MostrarEstado(final String strMensaje){
        // Posting the text lets any thread call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView lblEstado;
                lblEstado=(TextView) findViewById(R.id.lblEstado);
                lblEstado.setText(strMensaje);
            }
        });
        return null;
    }

    protected Void SenyalExterna(final boolean bolSenyalExterna){
        // The flag is set on the calling thread at once; only the icon waits for the UI thread.
        bolbSenyalExterna=bolSenyalExterna;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton imgV=(ImageButton) findViewById(R.id.chkSenyalExterna);
                if (bolSenyalExterna) {
                    imgV.setImageResource(R.drawable.senyal_externa_verde);
                }
                else {
                    imgV.setImageResource(R.drawable.senyal_externa_rojo);
                }
            }
        });
        return null;
    }

    protected Void CicloContinuo(final boolean bolCicloContinuo){
        // Set immediately so that a following tap, Cancel or PA reply sees the new value before
        // the icon updates.
        bolbCicloContinuo=bolCicloContinuo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton imgV=(ImageButton) findViewById(R.id.chkCicloContinuo);
                if (bolCicloContinuo) {
                    imgV.setImageResource(R.drawable.ciclo_continuo_verde);
                }
                else {
                    imgV.setImageResource(R.drawable.ciclo_continuo_rojo);
                }
            }
        });
        return null;
    }

    protected Void PorcActivacion(String strPorcActivacion){
        try {
            // Strips % and parses the rest, so 45% gives 45. Text that cannot be parsed gives 0,
            // which blocks manual activation.
            intbPorcActivacion=Integer.parseInt(strPorcActivacion.replace("%",""));
        }
        catch (Exception e) {
            intbPorcActivacion=0;
        }

        // The raw text, percent sign included, is shown on both labels.
        final String strPorcentajeActivacion=strPorcActivacion;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bolEjecutarCheck=false;
                TextView lblPorcActivacion=(TextView) findViewById(R.id.lblPorcActivacion);
                lblPorcActivacion.setText(String.format("Activación %s",strPorcentajeActivacion));

                lblPorcActivacion=(TextView) findViewById(R.id.lblPorcActivacionConfigProg);
                lblPorcActivacion.setText(String.format("Activación %s",strPorcentajeActivacion));
                bolEjecutarCheck=true;
            }
        });
        return null;
    }

    protected Void EstadoEquipo(final boolean bolEstado){
        // Read by chkEstado to choose ON0 or ON1 and by CondicionesActivacionManual.
        this.bolbEstado=bolEstado;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton imgV=(ImageButton) findViewById(R.id.chkEstado);
                if (bolEstado) {
                    imgV.setImageResource(R.drawable.estado_verde);
                }
                else {
                    imgV.setImageResource(R.drawable.estado_rojo);
                }
            }
        });
        return null;
    }

    /**
     * intValvula is 1-based and must be between 1 and 12, since it indexes the ID tables inside
     * the posted runnable. The icon is green only when the valve is on and its time is not 00:00.
     */
    protected Void EstadoValvula(final int intValvula,  final String strHora, final boolean bolEstado){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtHora=(TextView) findViewById(IDs_Hora_Valvulas[intValvula-1]);
                txtHora.setText(strHora);
                ImageView imgV=(ImageView) findViewById(IDs_Estado_Valvulas[intValvula-1]);
                if (bolEstado && !strHora.equals("00:00")) {
                    imgV.setImageResource(R.drawable.ic_estado_verde);
                }
                else {
                    imgV.setImageResource(R.drawable.ic_estado_rojo);
                }

            }
        });
        return null;
    }

    protected Void EstadoValvulaConfigProg(final int intValvula,  final String strHora, final boolean bolEstado){
        // The arrays are updated on the calling thread, so a later PA order sends the values the
        // device reported.
        bolValvulasActivasConfigProg[intValvula-1]=bolEstado;
        strHoraValvulasConfigProg[intValvula-1]=strHora;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtHora=(TextView) findViewById(IDs_Hora_Valvulas_Config_Prog[intValvula-1]);
                txtHora.setText(strHora);
                ImageView imgV=(ImageView) findViewById(IDs_Estado_Valvulas_Config_Prog[intValvula-1]);
                // Same green rule as the status screen, but with the abonado icons used by the
                // programming toggles.
                if (bolEstado && !strHora.equals("00:00")) {
                    imgV.setImageResource(R.drawable.ic_estado_verde_abonado);
                }
                else {
                    imgV.setImageResource(R.drawable.ic_estado_rojo_abonado);
                }

            }
        });
        return null;
    }

    protected Void DiasSemanaConfigProg(final String  strDiasSemana) {
        System.out.println(String.format("Dias semana %s",strDiasSemana));

        // Character i is weekday i counting from Sunday. A missing character counts as off and
        // extra characters are ignored; for example, 0100001 enables Monday and Saturday.
        for (int i=0; i<=6;i++) {
            bolDiasSemanaConfigProg[i]=false;
            if (strDiasSemana.length()>i) {
                bolDiasSemanaConfigProg[i] =strDiasSemana.substring(i,i+1).equals("1");
            }
        }

        // The icons re-derive each flag from the string instead of reading the array.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean bolEstado;
                for (int i=0; i<=6;i++) {
                    bolEstado=false;
                    if (strDiasSemana.length()>i) {
                        bolEstado=strDiasSemana.substring(i,i+1).equals("1");
                    }
                    ImageButton imgV=(ImageButton) findViewById(IDs_Dias_Semana_Config_Prog[i]);
                    if (bolEstado) {
                        imgV.setImageResource(IDs_Dias_Semana_Verde_Config_Prog[i]);
                    }
                    else {
                        imgV.setImageResource(IDs_Dias_Semana_Rojo_Config_Prog[i]);
                    }
                }
            }
        });

        return null;
    }

    protected Void HorasMarchaConfigProg(final String strHorasMarcha) {
        // Stored as received and used as-is in the next PA order.
        strHorasMarchaConfigProg=strHorasMarcha;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtHorasMarcha=(TextView) findViewById(R.id.txtHorasMarchaConfigProg);
                txtHorasMarcha.setText(String.format("Horas marcha %s",strHorasMarcha));
            }
        });
        return null;
    }

     protected Void DecalajeConfigProg(final String strDecalaje) {
         // Stored as received, without the padding the dialog applies.
         strDecalajeConfigProg=strDecalaje;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtDecalaje=(TextView) findViewById(R.id.txtDecalajeConfigProg);
                txtDecalaje.setText(String.format("Decalaje %s",strDecalaje));
            }
        });
        return null;
    }

    /**
     * Resets the connect button and hides the status controls. INVISIBLE keeps their layout space,
     * while the programming layout is removed with GONE. Called at start-up, on disconnect and
     * when the reader fails.
     */
    private void ocultarControles() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Button) findViewById(R.id.botConectarDesconectar)).setText("Conectar");
                ImageButton imgV=(ImageButton) findViewById(R.id.chkSenyalExterna);
                imgV.setVisibility(View.INVISIBLE);
                imgV=(ImageButton) findViewById(R.id.chkCicloContinuo);
                imgV.setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.lblPorcActivacion)).setVisibility(View.INVISIBLE);
                imgV=(ImageButton) findViewById(R.id.chkEstado);
                imgV.setVisibility(View.INVISIBLE);

                ((LinearLayout) findViewById(R.id.layoutBotones)).setVisibility(View.INVISIBLE);
                ((ScrollView) findViewById(R.id.scrollValvulas)).setVisibility(View.INVISIBLE);

                ((RelativeLayout) findViewById(R.id.layoutConfigProg)).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called after the ed reply, so the signal icon appears once its value is known.
     */
    private void mostrarSenyalExterna() {
        runOnUiThread(new Runnable() {
           @Override
           public void run() {
               ImageButton imgV=(ImageButton) findViewById(R.id.chkSenyalExterna);
               imgV.setVisibility(View.VISIBLE);
           }
       });
   }

    /**
     * Called after the sf reply, so the toggle appears once its value is known.
     */
    private void mostrarCicloContinuo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton imgV=(ImageButton) findViewById(R.id.chkCicloContinuo);
                imgV.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only closes the manual panel; PorcActivacion has already set the percentage labels.
     */
    private void mostrarPorcActivacion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarActManual();
            }
        });
    }

    /**
     * Closes the manual panel and shows the state toggle once its value has arrived.
     */
    private void mostrarEstado() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarActManual();
                ImageButton imgV=(ImageButton) findViewById(R.id.chkEstado);
                imgV.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called after the mn reply, the last step of the status read chain, to reveal the valve list
     * and the button row.
     */
    private void mostrarValvulas() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarActManual();
                ScrollView dScrollView=(ScrollView) findViewById(R.id.scrollValvulas);
                dScrollView.setVisibility(View.VISIBLE);
                LinearLayout dLinearLayout=(LinearLayout) findViewById(R.id.layoutBotones);
                dLinearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The manual panel and the layoutBotones2 row swap places; mostrarActManual does the reverse.
     */
    private void ocultarActManual() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) findViewById(R.id.layoutActManual)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.layoutBotones2)).setVisibility(View.VISIBLE);
            }
        });
    }

    private void mostrarActManual() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) findViewById(R.id.layoutActManual)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.layoutBotones2)).setVisibility(View.GONE);
            }
        });
    }

    private void ocultarConfigProg() {
        // Set on the calling thread rather than in the runnable, so it takes effect before the
        // next reply or tap is handled.
        intbPantalla=ctebPantallaEstado;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) findViewById(R.id.layoutBotonesConfigProg)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.layoutConfigProg)).setVisibility(View.GONE);

                ((LinearLayout) findViewById(R.id.layoutBotones2)).setVisibility(View.VISIBLE);
                ImageButton imgV=(ImageButton) findViewById(R.id.chkSenyalExterna);
                imgV.setVisibility(View.VISIBLE);
                imgV=(ImageButton) findViewById(R.id.chkCicloContinuo);
                imgV.setVisibility(View.VISIBLE);
                imgV=(ImageButton) findViewById(R.id.chkEstado);
                imgV.setVisibility(View.VISIBLE);
                ScrollView dScrollView=(ScrollView) findViewById(R.id.scrollValvulas);
                dScrollView.setVisibility(View.VISIBLE);

            }
        });
    }

    private void mostrarConfigProg() {
        // Entering the screen also clears any pending ciclo continuo change left from an earlier
        // visit.
        intbPantalla=ctebPantallaProgramacionAutomatica;
        bolbActualizarCicloContinuoProgAuto=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ((LinearLayout) findViewById(R.id.layoutBotonesConfigProg)).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.layoutConfigProg)).setVisibility(View.VISIBLE);

                ((LinearLayout) findViewById(R.id.layoutBotones2)).setVisibility(View.GONE);
                ImageButton imgV=(ImageButton) findViewById(R.id.chkSenyalExterna);
                imgV.setVisibility(View.VISIBLE);
                imgV=(ImageButton) findViewById(R.id.chkCicloContinuo);
                imgV.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.lblPorcActivacion)).setVisibility(View.GONE);
                imgV=(ImageButton) findViewById(R.id.chkEstado);
                imgV.setVisibility(View.GONE);
                ScrollView dScrollView=(ScrollView) findViewById(R.id.scrollValvulas);
                dScrollView.setVisibility(View.GONE);

            }
        });
    }

    //endregion

    //region Condiciones
    private boolean CondicionesActivacionManual(){
        // Each condition is checked in turn, so up to three toasts can appear at once.
        boolean bolActivacionManual=true;
        String strMensajeFaltaOrden="";

        if (!bolbEstado) {
            strMensajeFaltaOrden="Estado equipo inactivo";
            bolActivacionManual=false;
            Toast.makeText(ConexionEquipoActivity.this, strMensajeFaltaOrden, Toast.LENGTH_SHORT).show();
        }
        if (!bolbSenyalExterna) {
            strMensajeFaltaOrden="Señal externa inactiva";
            bolActivacionManual =false;
            Toast.makeText(ConexionEquipoActivity.this, strMensajeFaltaOrden, Toast.LENGTH_SHORT).show();
        }
        if (intbPorcActivacion==0) {
            strMensajeFaltaOrden="% activación a 0";
            bolActivacionManual =false;
            Toast.makeText(ConexionEquipoActivity.this, strMensajeFaltaOrden, Toast.LENGTH_SHORT).show();
        }

        return  bolActivacionManual;
    }


    //endregion

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conexion_equipo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // On the programming screen, refresh re-reads the program; elsewhere it restarts the
        // status chain from ed.
        if (id == R.id.menu_actualizar) {
            if (intbPantalla==ctebPantallaProgramacionAutomatica) {
                MostrarEstado("Leyendo Programación Automática");
                EnviarOrden("pa");
            }
            else {
                MostrarEstado("Leyendo señal externa ... ");
                EnviarOrden("ed");
            }
            return true;
        }

        if (id == R.id.menu_historial) {
            // Opens the history chart screen.
            startActivity(new Intent(this, GraficoHistorialActivity.class));
            return true;
        }

        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region AsyncTask
    class AsyncRecibirDatos extends AsyncTask<Void, Void,Void> {

    /**
     * Reads replies until the stream fails. Each chunk is dispatched on the first two characters
     * of strOrden, and the next order of the read chain is sent from the handler. Each pass
     * handles whatever one read returned, up to 1000 bytes.
     */
    @Override
    protected Void doInBackground(Void... args) {
        DataInputStream dataInputStream;
        byte[] byteBufferReceived = new byte[1000];
        int intBytes;
        String strDato="";
        String[] strVector;
        try {
            // If the stream cannot be obtained, the controls are hidden and the task ends without
            // reading.
            dataInputStream = new DataInputStream(mySocket.getInputStream());
        }
        catch (Exception e){
            e.printStackTrace();
            ocultarControles();
            return null;
        }

        while (true) {
            try {
                // isConnected stays true after close once a connection was made, so a local close
                // ends the loop through the exception path below.
                if (!mySocket.isConnected()) {
                    return null;
                }

                // Blocks for up to the 5-second read timeout. At end of stream the read returns
                // -1, the String constructor below then throws, and the generic catch ends the
                // session.
                intBytes=dataInputStream.read(byteBufferReceived);
                System.out.println(String.format("Bytes leidos %d",intBytes));
                strDato= new String(byteBufferReceived, 0, intBytes, "ISO-8859-1");
                System.out.println(String.format("Recibido %s",strDato));

                // Error anywhere in the chunk takes precedence over all other handling.
                if (strDato.contains("Error")) {
                    MostrarEstado("Error comunicación");
                }
                else if (strDato.contains("Link OK")) {
                    // Link OK starts the status chain: ed, then sf, as, on and mn, each sent after
                    // a one-second pause.
                    MostrarEstado("Recibido Link OK");
                    Esperar(ctebSegundosEsperaOrden);
                    MostrarEstado("Leyendo señal externa ... ");
                    EnviarOrden("ed");
                }
                else {
                    // Removes the sent order text and its terminator from the chunk, then splits
                    // what remains into lines on CRLF.
                    strDato =strDato.replace(strOrden+(char)161,"");
                    strVector = strDato.split("\r\n");

                    // The handlers are separate if blocks, but their prefixes differ, so at most
                    // one runs per chunk.
                    if (strOrden.substring(0,2).equals("M0")) {
                        MostrarEstado("Recibido Cierre Total");
                        // The cleared state is applied only when the second line reads M0; then
                        // all twelve valves are set to 00:00 and off.
                        if (strVector.length >= 2) {
                            if (strVector[1].equals("M0")) {
                                for (int i = 1; i <= 12; i++) {
                                    EstadoValvula(i, "00:00", false);
                                }
                            }
                        }
                    }

                    if (strOrden.substring(0,2).equals("MN")) {
                        MostrarEstado("Recibido Activación Manual");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                // Expected line form is MN, a two-digit valve, one separator and
                                // HH:MM; MN03_01:30 gives valve 3 and time 01:30. A non-empty line
                                // shorter than ten characters throws and ends the session through
                                // the generic catch.
                                if (strVector[i].substring(0,2).equals("MN")) {
                                    int intValvula=Integer.parseInt(strVector[i].substring(2,4));
                                    if (intValvula>=1 && intValvula<=12) {
                                        EstadoValvula(intValvula, strVector[i].substring(5,10), true);
                                    }
                                }
                            }
                        }
                    }

                    if (strOrden.substring(0,2).equals("mn")) {
                        MostrarEstado("Recibido estado válvulas");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                // Lines split on spaces: token 0 is a letter plus the valve
                                // number, token 1 minus its first two characters is the time, and
                                // token 2 equal to On means on. Lines for valve 0 are skipped.
                                String[] strLinea = strVector[i].split(" ");
                                if (strLinea.length >= 3) {
                                    int intValvula=Integer.parseInt(strLinea[0].substring(1));
                                    if (intValvula != 0) {
                                        EstadoValvula(intValvula, strLinea[1].substring(2),  strLinea[2].equals("On"));
                                    }
                                }
                            }
                        }
                        // The mn reply ends the chain and reveals the valve list.
                        mostrarValvulas();
                    }

                    if (strOrden.substring(0,2).equals("on") || strOrden.substring(0,2).equals("ON")) {
                        MostrarEstado("Recibido estado");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                String[] strLinea = strVector[i].split(" ");
                                if (strLinea.length >= 2) {
                                    // A second token of 1 means on; when several lines match, the
                                    // last one wins.
                                    EstadoEquipo(strLinea[1].equals("1"));
                                }
                            }
                        }
                        mostrarEstado();

                        // Only the read form continues the chain; an ON sent from the toggle stops
                        // here.
                        if (strOrden.substring(0,2).equals("on")) {
                            Esperar(ctebSegundosEsperaOrden);
                            MostrarEstado("Leyendo estado valvulas... ");
                            EnviarOrden("mn");
                        }
                    }

                    if (strOrden.substring(0,2).equals("as") || strOrden.substring(0,2).equals("AS")) {
                        MostrarEstado("Recibido % activación");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                // Each non-empty line is parsed as a percentage, so the last line
                                // decides the stored value.
                                PorcActivacion(strVector[i]);
                            }
                        }
                        mostrarPorcActivacion();

                        // Only the read form continues to on; an AS from the dialog stops here.
                        if (strOrden.substring(0,2).equals("as")) {
                            Esperar(ctebSegundosEsperaOrden);
                            MostrarEstado("Leyendo estado... ");
                            EnviarOrden("on");
                        }
                    }

                    if (strOrden.substring(0,2).equals("sf") || strOrden.substring(0,2).equals("SF")) {
                        MostrarEstado("Recibido ciclo continuo");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                String[] strLinea = strVector[i].split(" ");
                                if (strLinea.length >= 2) {
                                    // A reply from the device drops any pending local toggle.
                                    bolbActualizarCicloContinuoProgAuto=false;
                                    CicloContinuo(strLinea[1].equals("1"));
                                }
                            }
                        }
                        mostrarCicloContinuo();

                        // On the programming screen this sf was sent by the pa handler, and the
                        // chain stops here.
                        if (strOrden.substring(0,2).equals("sf") && intbPantalla != ctebPantallaProgramacionAutomatica) {
                            Esperar(ctebSegundosEsperaOrden);
                            MostrarEstado("Leyendo % activación... ");
                            EnviarOrden("as");
                        }
                    }

                    if (strOrden.substring(0,2).equals("ed")) {
                        MostrarEstado("Recibido señal externa");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                String[] strLinea = strVector[i].split(" ");
                                if (strLinea.length >= 2) {
                                    // Inverted: a second token of 1 marks the signal inactive, and
                                    // anything else marks it active.
                                    SenyalExterna(!strLinea[1].equals("1"));
                                }
                            }
                        }
                        mostrarSenyalExterna();

                        // The chain continues even when no line matched.
                        Esperar(ctebSegundosEsperaOrden);
                        MostrarEstado("Leyendo ciclo continuo... ");
                        EnviarOrden("sf");
                    }

                    if (strOrden.substring(0,2).equals("pa") || strOrden.substring(0,2).equals("PA")) {
                        MostrarEstado("Recibido Programación Automática");
                        for (int i = 0; i < strVector.length; i++) {
                            if (!strVector[i].equals("")) {
                                String[] strLinea = strVector[i].split(" ");
                                // The line kind is the first character of token 0: P carries the
                                // days and horas marcha, V a valve and D the decalaje. Other kinds
                                // are ignored.
                                switch (strLinea[0].substring(0,1)) {
                                    case "P":
                                        if (strLinea.length >= 3) {
                                            DiasSemanaConfigProg(strLinea[1]);
                                            HorasMarchaConfigProg(strLinea[2]);
                                        }
                                        break;
                                    case "V":
                                        int intValvula=0;
                                        if (strLinea.length >= 1) {
                                            // A valve line starts with V followed by the number; a
                                            // non-numeric rest throws and ends the session.
                                            intValvula=Integer.parseInt(strLinea[0].substring(1));
                                        }
                                        String strHora="";
                                        if (strLinea.length >= 2) {
                                            strHora=strLinea[1];
                                        }
                                        boolean bolEstado=false;
                                        if (strLinea.length >= 3) {
                                            // A third token of A marks the valve as enabled.
                                            bolEstado=strLinea[2].equals("A");
                                        }
                                        if (intValvula!=0) {
                                            EstadoValvulaConfigProg(intValvula, strHora,  bolEstado);
                                        }
                                        break;
                                    case "D":
                                        if (strLinea.length >= 2) {
                                            DecalajeConfigProg(strLinea[1]);
                                        }
                                        break;
                                }
                            }
                        }
                        // The read form opens the screen, then refreshes the ciclo continuo toggle
                        // without continuing to as.
                        if (strOrden.substring(0,2).equals("pa")) {
                            mostrarConfigProg();
                            Esperar(ctebSegundosEsperaOrden);
                            MostrarEstado("Leyendo ciclo continuo... ");
                            EnviarOrden("sf");
                        }
                        // After a write, the screen closes and any pending toggle is sent as the
                        // current local state: SF1 when bolbCicloContinuo is true, SF0 otherwise.
                        if (strOrden.substring(0,2).equals("PA")) {
                            ocultarConfigProg();
                            if (bolbActualizarCicloContinuoProgAuto) {
                                Esperar(ctebSegundosEsperaOrden);
                                MostrarEstado("Enviando orden ciclo continuo");
                                if (!bolbCicloContinuo) {
                                    EnviarOrden("SF0");
                                } else {
                                    EnviarOrden("SF1");
                                }
                            }
                        }
                    }
                }
            }
            catch (SocketTimeoutException ste) {
            }
            catch (Exception e){
                // Any other failure, including a socket closed by Desconectar or onDestroy, hides
                // the controls of both screens and ends the loop.
                e.printStackTrace();
                ocultarConfigProg();
                ocultarControles();
                break;
            }



        }

        return null;
    }
}
    //endregion

}
