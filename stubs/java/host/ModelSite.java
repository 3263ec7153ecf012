// Stand-in for the vendor's model site (it can't be had here): serves the files of a folder over
// HTTPS on port 443 of this machine, with the self-signed certificate for docs.vendor.example in
// stubs/site.p12. A client trusts it with -Djavax.net.ssl.trustStore=stubs/site.p12. Argument: the
// folder (stubs/cloud when not given).
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ModelSite {
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/cloud"));
    }

    public static HttpsServer start(File folder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/site.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isDirectory()) file = new File(file, "index.html");
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html" : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
