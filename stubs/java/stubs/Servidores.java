/*
 * Starts the stand-ins of stubs/ on this machine: the HTTP and HTTPS stand-ins (the JVM's proxies), the FTP
 * stand-in over a copy of stubs/ftp in target/ftp and, for a person's run, a device on port 5000.
 * Tests call arrancar() and start their own Dispositivo.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class Servidores {
    public static final int PUERTO_HTTP = 18080;
    public static final int PUERTO_HTTPS = 18443;
    public static final int PUERTO_FTP = 2121;
    public static final File FTP = new File("target/ftp");
    private static boolean arrancados;

    public static synchronized void arrancar() throws Exception {
        if (arrancados) return;
        Path origen = new File("stubs/ftp").toPath();
        try (Stream<Path> rutas = Files.walk(origen)) {
            for (Path ruta : (Iterable<Path>) rutas::iterator) {
                Path destino = FTP.toPath().resolve(origen.relativize(ruta).toString());
                if (Files.isDirectory(ruta)) Files.createDirectories(destino);
                else Files.copy(ruta, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        new ServidorFtp(PUERTO_FTP, FTP);
        new ServidorHttp(PUERTO_HTTP, PUERTO_FTP);
        new TunelHttps(PUERTO_HTTPS, PUERTO_HTTP);
        arrancados = true;
    }

    public static void main(String[] args) throws Exception {
        arrancar();
        Dispositivo dispositivo = new Dispositivo(5000, 12);
        System.out.println("HTTP 127.0.0.1:" + PUERTO_HTTP + " (proxy), HTTPS 127.0.0.1:" + PUERTO_HTTPS + " (proxy), FTP 127.0.0.1:" + PUERTO_FTP
                + ", dispositivo 127.0.0.1:" + dispositivo.getPuerto() + ". Ctrl+C para parar.");
        Thread.currentThread().join();
    }
}
