/*
 * Stand-in for the HTTPS side of the cloud web server (https://www.riego-cloud.example/cloud/cloud.php),
 * which can't be had here. The JVM uses it as its HTTPS proxy (https.proxyHost=127.0.0.1,
 * https.proxyPort=18443: surefire's argLine in pom.xml): it answers the proxy's CONNECT, speaks TLS
 * with the certificate for www.riego-cloud.example that res.sh makes in target/nube.p12 (the tests
 * trust it through javax.net.ssl.trustStore) and hands the requests to the HTTP stand-in.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TunelHttps {
    private static final File ALMACEN = new File("target/nube.p12");
    private static final char[] CLAVE = "servidor-nube".toCharArray();

    public TunelHttps(int puerto, int puertoHttp) throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ALMACEN)) {
            almacen.load(in, CLAVE);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, CLAVE);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);
        ServerSocket servidor = new ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1"));
        Thread aceptar = new Thread(() -> {
            while (true) {
                try {
                    Socket cliente = servidor.accept();
                    new Thread(() -> atender(tls, cliente, puertoHttp)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        aceptar.setDaemon(true);
        aceptar.start();
    }

    /** CONNECT host:443, then TLS; the plain requests inside go to the HTTP stand-in and back. */
    private static void atender(SSLContext tls, Socket cliente, int puertoHttp) {
        try {
            cabecera(cliente.getInputStream());
            OutputStream out = cliente.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket seguro = (SSLSocket) tls.getSocketFactory().createSocket(cliente, null, cliente.getPort(), true);
            seguro.setUseClientMode(false);
            Socket http = new Socket("127.0.0.1", puertoHttp);
            Thread subida = new Thread(() -> copiar(seguro, http));
            subida.start();
            copiar(http, seguro);
        } catch (IOException e) {
            // the client has gone
        }
    }

    /** Skips the proxy request up to its blank line, byte by byte, so none of the TLS that follows is taken. */
    private static void cabecera(InputStream in) throws IOException {
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            leido.write(c);
            if (leido.toString(StandardCharsets.US_ASCII.name()).endsWith("\r\n\r\n")) break;
        }
    }

    private static void copiar(Socket origen, Socket destino) {
        try {
            origen.getInputStream().transferTo(destino.getOutputStream());
        } catch (IOException e) {
            // one side has closed
        }
        try {
            origen.close();
            destino.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
