/*
 * Runs a JDK HttpServer on a free loopback port for each test and points the http proxy properties
 * at it, so the app's thumbnail requests land here. serve records every path and answers either
 * with a 404 or with a generated JPEG whose width encodes the file name. count reads the recorded
 * paths, and await drives Robolectric's main looper until a condition holds.
 */
package com.lorberia.setwat;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the thumbnail server on 127.0.0.1: the app's own URLs reach it through
 * http.proxyHost and http.proxyPort. Each file name gets a JPEG of its own width (maxresdefault.jpg
 * 64, N.jpg 40 + N), so a test can tell which one a view shows. Videos whose id starts with "Fall"
 * have no maxresdefault.jpg; those starting with "Gone" have no thumbnails at all. A test holds it as
 * a rule, so it runs and the settings point at it for that test alone.
 */
class ThumbnailServer extends ExternalResource {

    /**
     * serve adds to this list from the server's thread while tests read it, which is why the list
     * is synchronized.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These properties apply to http URLs only.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @Override
    protected void after() {
        // Clearing the properties keeps a later test from being sent to this stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        // For example, /vi/GoneVideo01/2.jpg and /vi/FallBack001/maxresdefault.jpg both get a 404
        // with no body (-1).
        if (path.startsWith("/vi/Gone") || (path.startsWith("/vi/Fall") && name.startsWith("max"))) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The width is 64 for names starting with "max", otherwise 40 plus the first character
            // minus '0': "3.jpg" gives 43, and "sddefault.jpg" gives 40 + ('s' - '0') = 107.
            int width = name.startsWith("max") ? 64 : 40 + name.charAt(0) - '0';
            ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            // The length is sent first, so the body must be exactly jpeg.size() bytes.
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
        }
        exchange.close();
    }

    long count(String path) {
        synchronized (requests) {
            // Iterating a Collections.synchronizedList requires holding the list's own lock, as
            // done here.
            return requests.stream().filter(path::equals).count();
        }
    }

    /**
     * Runs the main looper until done holds, as the app's background downloads finish. The clock
     * moves on with it, so delayed messages of other threads (Picasso's batches) arrive too.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds, each advancing the looper clock by 10 ms and sleeping 10 ms of
        // real time, which bounds the wait at about 10 s of sleep.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked after idling, so work that is already posted runs before
            // the first check.
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the app did not settle in 10 s");
    }
}
