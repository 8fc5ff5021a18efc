/*
 * Stand-in for the vendor's download server (https://pos-vendor.example/downloads/...), which
 * can't be had here: a small HTTPS server on 127.0.0.1:443 that serves the files of a folder, GET
 * only, with Content-Length, and 404 for anything else. Settings alone point the app at it: the
 * JVM's hosts file maps pos-vendor.example to 127.0.0.1, and the build's self-signed certificate
 * for that name is both this server's key store and the JVM's trust store (surefire's argLine).
 */
package standin.downloads;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class DownloadServer implements AutoCloseable {
    private final HttpsServer server;

    public DownloadServer(File folder) throws Exception {
        Path root = folder.toPath().toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
