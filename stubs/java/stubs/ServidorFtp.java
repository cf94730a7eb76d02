/*
 * Stand-in for the devices' FTP servers, which can't be had here: Apache FtpServer (a served
 * package) over a folder of files, with the accounts of stubs/datos/usuarios_ftp.txt.
 */
package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public class ServidorFtp {
    private final FtpServer servidor;

    public ServidorFtp(int puerto, File raiz) throws Exception {
        FtpServerFactory fabrica = new FtpServerFactory();
        ListenerFactory escucha = new ListenerFactory();
        escucha.setServerAddress("127.0.0.1");
        escucha.setPort(puerto);
        fabrica.addListener("default", escucha.createListener());
        UserManager usuarios = new PropertiesUserManagerFactory().createUserManager();
        for (String linea : Files.readAllLines(new File("stubs/datos/usuarios_ftp.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] campos = linea.split(";");
            if (campos.length < 2) continue;
            BaseUser usuario = new BaseUser();
            usuario.setName(campos[0]);
            usuario.setPassword(campos[1]);
            usuario.setHomeDirectory(raiz.getAbsolutePath());
            usuario.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            usuarios.save(usuario);
        }
        fabrica.setUserManager(usuarios);
        servidor = fabrica.createServer();
        servidor.start();
    }
}
