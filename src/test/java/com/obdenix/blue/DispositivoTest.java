/*
 * Robolectric tests of talking to a device simulated by stubs.Dispositivo. On the Wifi control
 * screen, the app connects, reads valve state, and sends manual activation, percentage, state and
 * program changes. Wifi configuration is tested both over Wifi and over a paired Bluetooth link.
 * Each test gets fresh servers, a new stub, and device J001 pointing at the stub's port, both in
 * the list and as the current device; teardown destroys any screen and then closes the stub. The
 * tests poll UI text, images and stub fields until the app's receive loop has updated them.
 */
package com.obdenix.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.Dispositivo;
import stubs.Servidores;

@RunWith(RobolectricTestRunner.class)
public class DispositivoTest {
    /**
     * The simulated device; the tests preset its fields before connecting and read them after
     * sending orders.
     */
    private Dispositivo dispositivo;
    private ActivityController<? extends Activity> controlador;
    private Activity activity;
    private Equipo equipo;

    @Before
    public void arrancar() throws Exception {
        Servidores.arrancar();
        // A new stub for each test, closed in parar.
        dispositivo = new Dispositivo(0, 6);
        equipo = EquiposTest.equipo("Finca", "J001", "Wifi");
        equipo.IP = "127.0.0.1";
        // The device points at the port on which this stub listens.
        equipo.Puerto = Integer.toString(dispositivo.getPuerto());
        equipo.SSIDWifi = "Riego";
        equipo.PwWifi = "clave";
        // Index 1 is labelled V2, as the check in abrirControlYConectar shows.
        equipo.V[1] = "Goteo";
        Globals.listaEquipos.clear();
        Globals.listaEquipos.add(equipo);
        Globals.equipoActual = equipo.copy();
    }

    @After
    public void parar() throws Exception {
        // Null when a test has already destroyed its screen and released the controller.
        if (controlador != null) {
            controlador.pause().stop().destroy();
        }
        dispositivo.cerrar();
    }

    private String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the drawable was made from, so it can be compared with R.drawable
     * constants.
     */
    private int imagen(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void abrirControlYConectar() throws Exception {
        controlador = Robolectric.buildActivity(ConexionEquipoActivity.class).setup();
        activity = controlador.get();
        assertEquals("V2 Goteo", texto(R.id.lblV2));
        // The same button connects and disconnects; its text shows which one it will do next.
        activity.findViewById(R.id.botConectarDesconectar).performClick();
        esperarValvulas();
    }

    /** The valve list shows once the receive loop has read the whole mn reply, the end of the read chain. */
    private void esperarValvulas() throws Exception {
        // The wait ends only when both the status text and the valve list are visible.
        Espera.hasta("estado de las válvulas", () -> texto(R.id.lblEstado).equals("Recibido estado válvulas")
                && activity.findViewById(R.id.scrollValvulas).getVisibility() == View.VISIBLE);
    }

    @Test
    public void conectarLeeElEquipoYLasOrdenesLoCambian() throws Exception {
        // Stub state is set before connecting, so the first read must show it.
        dispositivo.cicloContinuo = "1";
        dispositivo.porcentaje = 75;
        // Index 2 in the stub appears as V3 on screen, which lblHoraV3 and imgV3 check.
        dispositivo.hora[2] = "01:30";
        dispositivo.encendida[2] = true;
        abrirControlYConectar();
        assertEquals("Desconectar", texto(R.id.botConectarDesconectar));
        assertEquals(R.drawable.senyal_externa_verde, imagen(R.id.chkSenyalExterna));
        assertEquals(R.drawable.ciclo_continuo_verde, imagen(R.id.chkCicloContinuo));
        assertEquals(R.drawable.estado_verde, imagen(R.id.chkEstado));
        assertEquals("Activación 75%", texto(R.id.lblPorcActivacion));
        assertEquals("01:30", texto(R.id.lblHoraV3));
        assertEquals(R.drawable.ic_estado_verde, imagen(R.id.imgV3));
        assertEquals(R.drawable.ic_estado_rojo, imagen(R.id.imgV1));

        // The manual activation panel opens only when state, external signal and percentage allow
        // it.
        activity.findViewById(R.id.botActManual).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutActManual).getVisibility());
        ((TextView) activity.findViewById(R.id.txtValActManual)).setText("V2");
        ((TextView) activity.findViewById(R.id.txtHoraActManual)).setText("00:45");
        // Sends the order for V2 for 45 minutes; the stub then marks index 1 as on.
        activity.findViewById(R.id.botOKActManual).performClick();
        Espera.hasta("válvula 2 activada", () -> texto(R.id.lblHoraV2).equals("00:45") && imagen(R.id.imgV2) == R.drawable.ic_estado_verde);
        assertTrue(dispositivo.encendida[1]);

        activity.findViewById(R.id.lblPorcActivacion).performClick();
        // Item 50 of the dialog list stands for 50 percent, which the label and the stub check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(50);
        Espera.hasta("50%", () -> texto(R.id.lblPorcActivacion).equals("Activación 50%"));
        assertEquals(50, dispositivo.porcentaje);

        activity.findViewById(R.id.chkEstado).performClick();
        Espera.hasta("equipo apagado", () -> imagen(R.id.chkEstado) == R.drawable.estado_rojo);
        assertEquals("0", dispositivo.estado);
        activity.findViewById(R.id.chkCicloContinuo).performClick();
        Espera.hasta("ciclo continuo apagado", () -> imagen(R.id.chkCicloContinuo) == R.drawable.ciclo_continuo_rojo);

        // The stub value changes, and the refresh menu must read it again over the same link.
        dispositivo.porcentaje = 30;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actualizar));
        Espera.hasta("lectura de nuevo", () -> texto(R.id.lblPorcActivacion).equals("Activación 30%"));

        // Disconnecting must reset both the status text and the button text.
        activity.findViewById(R.id.botConectarDesconectar).performClick();
        Espera.hasta("desconectado", () -> texto(R.id.lblEstado).equals("Desconectado"));
        assertEquals("Conectar", texto(R.id.botConectarDesconectar));
    }

    @Test
    public void activacionManualRechazadaConSusAvisos() throws Exception {
        // Each of the three presets blocks manual activation on its own; all three toasts must
        // appear and the panel must stay hidden.
        dispositivo.estado = "0";
        dispositivo.entradaDigital = "1";
        dispositivo.porcentaje = 0;
        abrirControlYConectar();
        ShadowToast.reset();
        activity.findViewById(R.id.botActManual).performClick();
        assertTrue(ShadowToast.showedToast("Estado equipo inactivo"));
        assertTrue(ShadowToast.showedToast("Señal externa inactiva"));
        assertTrue(ShadowToast.showedToast("% activación a 0"));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutActManual).getVisibility());
    }

    @Test
    public void programaAutomaticoSeLeeEditaYEnvia() throws Exception {
        // The seven day flags begin with Sunday: "0100000" shows as Monday, and after the Sunday
        // click below they become "1100000".
        dispositivo.dias = "0100000";
        dispositivo.horasMarcha = "02:00";
        dispositivo.horaPrograma[0] = "00:10";
        dispositivo.activaPrograma[0] = true;
        dispositivo.decalaje = "05";
        abrirControlYConectar();
        activity.findViewById(R.id.botConfigProg).performClick();
        Espera.hasta("programa leído", () -> texto(R.id.lblEstado).equals("Recibido ciclo continuo")
                && activity.findViewById(R.id.layoutConfigProg).getVisibility() == View.VISIBLE);
        assertEquals("00:10", texto(R.id.lblHoraV1ConfigProg));
        assertEquals(R.drawable.ic_estado_verde_abonado, imagen(R.id.imgV1ConfigProg));
        assertEquals(R.drawable.ic_estado_verde_lunes, imagen(R.id.imgLunesConfigProg));
        assertEquals("Horas marcha 02:00", texto(R.id.txtHorasMarchaConfigProg));
        assertEquals("Decalaje 05", texto(R.id.txtDecalajeConfigProg));

        activity.findViewById(R.id.imgDomingoConfigProg).performClick();
        // Enabling V2 adds program slot 1 next to slot 0.
        activity.findViewById(R.id.imgV2ConfigProg).performClick();
        activity.findViewById(R.id.botOKConfigProg).performClick();
        Espera.hasta("programa enviado", () -> activity.findViewById(R.id.layoutConfigProg).getVisibility() == View.GONE);
        assertEquals("1100000", dispositivo.dias);
        assertTrue(dispositivo.activaPrograma[0] && dispositivo.activaPrograma[1]);
        assertEquals("00:10", dispositivo.horaPrograma[0]);
        assertEquals("05", dispositivo.decalaje);

        activity.findViewById(R.id.botConfigProg).performClick();
        Espera.hasta("programa leído otra vez", () -> texto(R.id.lblEstado).equals("Recibido ciclo continuo")
                && activity.findViewById(R.id.layoutConfigProg).getVisibility() == View.VISIBLE);
        // After the program has been read, a disconnect and a reconnect must bring the valve list
        // back on the new link.
        activity.findViewById(R.id.botConectarDesconectar).performClick();
        Espera.hasta("desconectado", () -> dispositivo.enlaces() == 0);
        activity.findViewById(R.id.botConectarDesconectar).performClick();
        esperarValvulas();
    }

    /**
     * With a null socket the Wifi path is used; otherwise the Bluetooth socket's connect is
     * unblocked and the stub serves its streams on its own thread.
     */
    private void configurar(ShadowBluetoothSocket enlace) throws Exception {
        if (controlador == null) {
            controlador = Robolectric.buildActivity(ConfiguracionEquipoWifiActivity.class).setup();
        }
        activity = controlador.get();
        // The link comes up after the screen has drawn its menu, as a radio's does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (enlace != null) {
            enlace.unblockConnect();
            // The stub reads what the app writes, through the retrying wrapper, and answers into
            // the app's input feeder.
            new Thread(() -> dispositivo.atender(esperandoEscrituras(enlace.getOutputStreamSink()), enlace.getInputStreamFeeder())).start();
        }
        Espera.hasta("Recibido OK", () -> texto(R.id.lblEstado).equals("Recibido OK"));
        // Saved by the receive loop just after it shows "Recibido OK"; a file caught mid-write reads as empty.
        Espera.hasta("equipo configurado guardado", () -> {
            List<Equipo> guardados = new EquiposParser().parse();
            return !guardados.isEmpty() && guardados.get(0).ConfiguradoWifi;
        });
    }

    /**
     * Robolectric's RFCOMM streams are pipes, and a pipe fails its reads once the thread that last
     * wrote to it has ended, as the app's thread for each order does: the device waits for the next
     * order instead, until the app closes the link.
     */
    private static InputStream esperandoEscrituras(InputStream tuberia) {
        // Wraps the pipe so that reads retry instead of failing.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Only the two dead-writer messages are retried, every 50 ms for up to 600 tries,
                // which is about 30 s; any other error or an interrupt is rethrown.
                for (int intento = 0; ; intento++) {
                    try {
                        return tuberia.read();
                    } catch (IOException e) {
                        if (!e.getMessage().matches("Write end dead|Pipe broken") || intento == 600) throw e;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException i) {
                            throw e;
                        }
                    }
                }
            }
        };
    }

    @Test
    public void configuracionWifiEnviaEnvYMarcaElEquipo() throws Exception {
        // With Wifi, the screen connects to the stub's socket by itself.
        configurar(null);
        // The configuration text must start with the name, the SSID, the password and the IP, in
        // that order.
        assertTrue(dispositivo.configuracion, dispositivo.configuracion.startsWith("Finca,Riego,clave,127.0.0.1,"));
        Espera.hasta("datos de la nube", () -> "17/12/26".equals(equipo.FechaCloud));

        // Dropping the link must show Desconectado and leave the stub with no links.
        dispositivo.cortar();
        Espera.hasta("enlace perdido", () -> texto(R.id.lblEstado).equals("Desconectado") && dispositivo.enlaces() == 0);
        // Reconnecting from the menu must open exactly one new link and request the configuration
        // again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_conectado));
        Espera.hasta("REC por un enlace nuevo", () -> texto(R.id.lblEstado).equals("Recibiendo configuración...") && dispositivo.enlaces() == 1);
        // Destroying the screen must close its link.
        controlador.pause().stop().destroy();
        controlador = null;
        Espera.hasta("enlace cerrado al salir", () -> dispositivo.enlaces() == 0);
    }

    @Test
    public void configuracionBluetoothPorElEquipoVinculadoTrasEncenderlo() throws Exception {
        // Both the list entry and the current device are switched to Bluetooth.
        equipo.Tipo = Globals.equipoActual.Tipo = "Bluetooth";
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off, so the screen has to ask for it to be enabled.
        shadowOf(adaptador).setEnabled(false);
        BluetoothDevice vinculado = adaptador.getRemoteDevice("00:11:22:33:44:55");
        // The only bonded device, with a name that carries J001.
        shadowOf(vinculado).setName("New_Jazz-J001");
        shadowOf(adaptador).setBondedDevices(Collections.singleton(vinculado));
        // The standard serial port profile UUID; the socket's shadow is kept so configurar can
        // drive it.
        BluetoothSocket socket = vinculado.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket enlace = shadowOf(socket);
        // Holds the app's connect until configurar unblocks it.
        enlace.blockConnect();
        controlador = Robolectric.buildActivity(ConfiguracionEquipoWifiActivity.class).setup();
        // The screen must request enabling; the test then enables the adapter and returns
        // RESULT_OK as the system would.
        Intent encender = shadowOf(controlador.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, encender.getAction());
        shadowOf(adaptador).setEnabled(true);
        shadowOf(controlador.get()).receiveResult(encender, Activity.RESULT_OK, null);
        // Runs the result handling, which starts the connect before configurar serves the link.
        shadowOf(Looper.getMainLooper()).idle();
        configurar(enlace);
        assertTrue(dispositivo.configuracion, dispositivo.configuracion.startsWith("Finca,Riego,clave,127.0.0.1,"));
    }
}
