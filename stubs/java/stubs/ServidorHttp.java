/*
 * Stand-in for the cloud web server (www.riego-cloud.example) and the cell lookup
 * (www.google.com/glm/mmap), which can't be had here. The JVM uses it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=18080: surefire's argLine in pom.xml), so the app's fixed
 * URLs reach it unchanged. Each answer is computed from the request and the files in stubs/datos.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorHttp {
    private static final File DATOS = new File("stubs/datos");
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final HttpServer servidor;
    private final int puertoFtp;

    public ServidorHttp(int puerto, int puertoFtp) throws IOException {
        this.puertoFtp = puertoFtp;
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/cloud/cloud.php", this::cloud);
        servidor.createContext("/cloud/getDataGraphAndroid.php", this::grafico);
        servidor.createContext("/glm/mmap", this::celda);
        servidor.start();
    }

    /**
     * cloud.php?equipo=ID: the FTP account of that device (stubs/datos/cloud.txt), on the FTP stand-in.
     * Served over HTTPS only (TunelHttps): a plain request, which comes through the HTTP proxy with an
     * absolute http: URI, is refused.
     */
    private void cloud(HttpExchange intercambio) throws IOException {
        if ("http".equals(intercambio.getRequestURI().getScheme())) {
            responder(intercambio, 403, new byte[0]);
            return;
        }
        String equipo = parametros(intercambio).get("equipo");
        for (String[] fila : filas("cloud.txt")) {
            if (fila[0].equals(equipo)) {
                responder(intercambio, 200, String.format("{\"IP\":\"127.0.0.1\",\"Usuario\":\"%s\",\"Contrasenya\":\"%s\",\"Puerto\":\"%d\",\"Carpeta\":\"%s\"}",
                        fila[1], fila[2], puertoFtp, fila[3]).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        responder(intercambio, 404, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * getDataGraphAndroid.php: the rows of stubs/datos/historial_ID.txt within the period (D, W, M, Y,
     * counted back from the newest row) with the asked fields, as grafica.html reads them:
     * [["Fecha","Contador",...],["2026-12-17 10:00",120,...],...]
     */
    private void grafico(HttpExchange intercambio) throws IOException {
        Map<String, String> p = parametros(intercambio);
        File fichero = new File(DATOS, "historial_" + p.get("equipo") + ".txt");
        List<String[]> filas = fichero.exists() ? filas(fichero.getName()) : null;
        if (filas == null || filas.size() < 2 || !"DWMY".contains(p.getOrDefault("filtro", "-"))) {
            responder(intercambio, 404, new byte[0]);
            return;
        }
        String[] cabecera = filas.get(0);
        List<Integer> columnas = new ArrayList<>();
        for (String campo : new String[]{p.get("campo"), p.get("campo2"), p.get("campo3"), p.get("campo4")}) {
            for (int i = 1; campo != null && i < cabecera.length; i++) {
                if (cabecera[i].equals(campo)) columnas.add(i);
            }
        }
        LocalDateTime ultima = LocalDateTime.parse(filas.get(filas.size() - 1)[0], FECHA);
        String filtro = p.get("filtro");
        LocalDateTime desde = filtro.equals("D") ? ultima.minusDays(1) : filtro.equals("W") ? ultima.minusWeeks(1)
                : filtro.equals("M") ? ultima.minusMonths(1) : ultima.minusYears(1);
        StringBuilder datos = new StringBuilder("[[\"Fecha\"");
        for (int c : columnas) datos.append(",\"").append(cabecera[c]).append("\"");
        datos.append("]");
        for (String[] fila : filas.subList(1, filas.size())) {
            if (LocalDateTime.parse(fila[0], FECHA).isBefore(desde)) continue;
            datos.append(",[\"").append(fila[0]).append("\"");
            for (int c : columnas) datos.append(",").append(fila[c]);
            datos.append("]");
        }
        responder(intercambio, 200, datos.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * glm/mmap: reads the MNC, MCC, CID and LAC of CellID2LatLon's request and answers code 0 with
     * latitude and longitude x10^6 from stubs/datos/celdas.txt, or code 1 for an unknown cell.
     * The whole body is read first: a kept-alive connection carries the next request after it.
     */
    private void celda(HttpExchange intercambio) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(intercambio.getRequestBody().readAllBytes()));
        in.skipBytes(17);
        int mnc = in.readInt();
        int mcc = in.readInt();
        in.skipBytes(6);
        int cid = in.readInt();
        int lac = in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        int codigo = 1;
        for (String[] fila : filas("celdas.txt")) {
            String[] celda = fila[0].split("-");
            if (Integer.parseInt(celda[0], 16) == mcc && Integer.parseInt(celda[1], 16) == mnc
                    && Integer.parseInt(celda[2], 16) == lac && Integer.parseInt(celda[3], 16) == cid) {
                codigo = 0;
                out.writeInt(0);
                out.writeInt((int) Math.round(Double.parseDouble(fila[1]) * 1e6));
                out.writeInt((int) Math.round(Double.parseDouble(fila[2]) * 1e6));
                break;
            }
        }
        if (codigo != 0) out.writeInt(codigo);
        responder(intercambio, 200, bytes.toByteArray());
    }

    private static List<String[]> filas(String nombre) throws IOException {
        List<String[]> filas = new ArrayList<>();
        for (String linea : Files.readAllLines(new File(DATOS, nombre).toPath(), StandardCharsets.UTF_8)) {
            if (!linea.trim().isEmpty()) filas.add(linea.trim().split(";"));
        }
        return filas;
    }

    private static Map<String, String> parametros(HttpExchange intercambio) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = intercambio.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            String[] kv = par.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return p;
    }

    private static void responder(HttpExchange intercambio, int codigo, byte[] cuerpo) throws IOException {
        intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        OutputStream out = intercambio.getResponseBody();
        out.write(cuerpo);
        out.close();
    }
}
