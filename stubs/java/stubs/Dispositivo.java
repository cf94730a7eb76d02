/*
 * Stand-in for the irrigation device, which can't be had here: a TCP server on this machine that
 * speaks the order protocol of ConexionEquipoActivity and the configuration frames of
 * ConfiguracionEquipoWifiActivity, keeping its state in memory. atender() serves one link, so the
 * Bluetooth tests run the same logic over the streams of Robolectric's RFCOMM socket.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dispositivo {
    private static final char FIN = (char) 161;
    private static final String CRLF = "\r\n";

    public String entradaDigital = "0";
    public String cicloContinuo = "0";
    public int porcentaje = 100;
    public String estado = "1";
    public final String[] hora;
    public final boolean[] encendida;
    public String dias = "0000000";
    public String horasMarcha = "00:00";
    public final String[] horaPrograma;
    public final boolean[] activaPrograma;
    public String decalaje = "00";
    public String configuracion = "";

    private final ServerSocket servidor;
    private final List<Socket> enlaces = new ArrayList<>();

    public Dispositivo(int puerto, int valvulas) throws IOException {
        hora = new String[valvulas];
        horaPrograma = new String[valvulas];
        Arrays.fill(hora, "00:00");
        Arrays.fill(horaPrograma, "00:00");
        encendida = new boolean[valvulas];
        activaPrograma = new boolean[valvulas];
        servidor = new ServerSocket(puerto);
        Thread aceptar = new Thread(() -> {
            try {
                while (true) {
                    Socket enlace = servidor.accept();
                    synchronized (enlaces) {
                        enlaces.add(enlace);
                    }
                    new Thread(() -> {
                        try {
                            atender(enlace.getInputStream(), enlace.getOutputStream());
                            enlace.close();
                        } catch (IOException e) {
                            // the link is gone
                        }
                        synchronized (enlaces) {
                            enlaces.remove(enlace);
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        aceptar.setDaemon(true);
        aceptar.start();
    }

    public int getPuerto() {
        return servidor.getLocalPort();
    }

    public void cerrar() throws IOException {
        servidor.close();
        cortar();
    }

    /** Closes the open links, as a device that drops them; it still accepts new ones. */
    public void cortar() throws IOException {
        synchronized (enlaces) {
            for (Socket enlace : enlaces) {
                enlace.close();
            }
        }
    }

    /** How many links are open: a link closed by the app is closed here too. */
    public int enlaces() {
        synchronized (enlaces) {
            return enlaces.size();
        }
    }

    /** Serves one link: "Link OK", then one answer per order or configuration frame. */
    public void atender(InputStream in, OutputStream out) {
        try {
            Thread.sleep(200);
            escribir(out, "Link OK" + CRLF);
            StringBuilder recibido = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                recibido.append((char) c);
                String texto = recibido.toString().replaceFirst("^\r\n", "");
                String respuesta = null;
                if (texto.startsWith("*ENV*") && texto.endsWith(",&&")) {
                    configuracion = texto.substring(5, texto.length() - 3);
                    respuesta = "OK" + CRLF;
                } else if (texto.equals("*REC*&")) {
                    respuesta = configuracion + CRLF;
                } else if (c == FIN) {
                    String orden = texto.substring(0, texto.length() - 1);
                    respuesta = orden + FIN + responder(orden);
                }
                if (respuesta != null) {
                    escribir(out, respuesta);
                    recibido.setLength(0);
                }
            }
        } catch (Exception e) {
            // the link is gone
        }
    }

    private synchronized String responder(String orden) {
        StringBuilder r = new StringBuilder();
        if (orden.equals("ed")) {
            r.append("ED ").append(entradaDigital).append(CRLF);
        } else if (orden.matches("sf|SF[01]")) {
            if (orden.length() == 3) cicloContinuo = orden.substring(2);
            r.append("SF ").append(cicloContinuo).append(CRLF);
        } else if (orden.matches("as|AS\\d{3}")) {
            if (orden.length() == 5) porcentaje = Integer.parseInt(orden.substring(2));
            r.append(porcentaje).append("%").append(CRLF);
        } else if (orden.matches("on|ON[01]")) {
            if (orden.length() == 3) estado = orden.substring(2);
            r.append("ON ").append(estado).append(CRLF);
        } else if (orden.equals("mn")) {
            for (int v = 1; v <= hora.length; v++) {
                r.append("V").append(v).append(" T=").append(hora[v - 1]).append(encendida[v - 1] ? " On" : " Off").append(CRLF);
            }
        } else if (orden.matches("MN\\d\\d_\\d\\d:\\d\\d") && Integer.parseInt(orden.substring(2, 4)) >= 1
                && Integer.parseInt(orden.substring(2, 4)) <= hora.length) {
            int v = Integer.parseInt(orden.substring(2, 4));
            hora[v - 1] = orden.substring(5);
            encendida[v - 1] = true;
            r.append(orden).append(CRLF);
        } else if (orden.equals("pa")) {
            programa(r);
        } else if (orden.matches("PA[01]{7}_\\d\\d:\\d\\d(_\\d\\d:\\d\\d)+_[01]+_\\d\\d")) {
            String[] partes = orden.split("_");
            int valvulas = partes.length - 4;
            dias = partes[0].substring(2);
            horasMarcha = partes[1];
            for (int v = 0; v < valvulas && v < horaPrograma.length; v++) {
                horaPrograma[v] = partes[2 + v];
                activaPrograma[v] = partes[2 + valvulas].charAt(v) == '1';
            }
            decalaje = partes[3 + valvulas];
            programa(r);
        } else {
            r.append("Error").append(CRLF);
        }
        return r.toString();
    }

    private void programa(StringBuilder r) {
        r.append("P ").append(dias).append(" ").append(horasMarcha).append(CRLF);
        for (int v = 1; v <= horaPrograma.length; v++) {
            r.append("V").append(v).append(" ").append(horaPrograma[v - 1]).append(activaPrograma[v - 1] ? " A" : " N").append(CRLF);
        }
        r.append("D ").append(decalaje).append(CRLF);
    }

    private static void escribir(OutputStream out, String texto) throws IOException {
        out.write(texto.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
