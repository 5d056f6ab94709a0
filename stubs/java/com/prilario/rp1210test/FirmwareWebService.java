/*
 * Answers firmware version lookups and image downloads from a local folder over HTTPS. start
 * builds its TLS key from the PKCS12 file named by the trust-store properties, which must be set
 * before the first call. The lookup handler returns the product's highest-numbered image. The
 * download handler serves a file by its bare name only.
 */
package com.prilario.rp1210test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the firmware web service https://firmware.example/WebServices/Device.asmx: an
 * HTTPS server on 127.0.0.1:443 over a catalog folder of images named productId-version.bin.
 * GetFirmwareVersion?ProductId=N answers {"Version", "Link"} for the newest image of N, the link
 * pointing at the image under https://firmware.example/Firmware/. Its key is the build's
 * keystore, which the JVM trusts through javax.net.ssl.trustStore; jdk.net.hosts.file maps the
 * name to this machine.
 */
public class FirmwareWebService
{
    private static final Pattern IMAGE_NAME = Pattern.compile("(\\d+)-(\\d+(?:\\.\\d+)?)\\.bin");
    private static final Pattern PRODUCT_QUERY = Pattern.compile("ProductId=(\\d+)");
    private static HttpsServer server;

    /** Starts the server over the catalog, once in a JVM. */
    public static synchronized void start(File catalog) throws Exception
    {
        if (server != null)
        {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A thread a connection: the app opens one that it sends no request on
        server.setExecutor(Executors.newCachedThreadPool(handler -> {
            Thread thread = new Thread(handler);
            // Daemon threads let the JVM exit while idle connections stay open.
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/WebServices/Device.asmx/GetFirmwareVersion", exchange -> {
            Matcher query = PRODUCT_QUERY.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            File image = query.find() ? newestImage(catalog, query.group(1)) : null;
            if (image == null)
            {
                send(exchange, 404, "No firmware for this product".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher name = IMAGE_NAME.matcher(image.getName());
            name.matches();
            String json = "{\"Version\": \"" + name.group(2) + "\", \"Link\": \"https://firmware.example/Firmware/"
                    + image.getName() + "\"}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/Firmware/", exchange -> {
            File image = new File(catalog, new File(exchange.getRequestURI().getPath()).getName());
            if (image.isFile())
            {
                send(exchange, 200, Files.readAllBytes(image.toPath()));
            }
            else
            {
                send(exchange, 404, "No such image".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private static File newestImage(File catalog, String productId)
    {
        File newest = null;
        double newestVersion = -1;
        File[] images = catalog.listFiles();
        for (File image : images == null ? new File[0] : images)
        {
            Matcher name = IMAGE_NAME.matcher(image.getName());
            if (name.matches() && name.group(1).equals(productId) && Double.parseDouble(name.group(2)) > newestVersion)
            {
                newest = image;
                newestVersion = Double.parseDouble(name.group(2));
            }
        }
        return newest;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
