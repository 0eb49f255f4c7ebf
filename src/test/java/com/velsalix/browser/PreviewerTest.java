/*
 * Runs Previewer.fetch against a local HTTP server whose handler answers by path with redirects, a
 * small body, an empty response, and bodies just over a 60 MiB cap. The handler logs each
 * request's path together with its Cookie, User-Agent and Referer headers, and the tests compare
 * that log to see which headers follow each redirect hop. A server is started before each test and
 * stopped after it.
 */
package com.velsalix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Previewer's rules against a local server: redirects, cookie only to the first host, size cap. */
@RunWith(RobolectricTestRunner.class)
public class PreviewerTest {
    /**
     * 60 MiB, i.e. 62,914,560 bytes; both large responses go one byte past it.
     */
    private static final long CAP = 60L * 1024 * 1024;
    private HttpServer server;
    private String base;
    private final List<String> seen = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // The handler runs on server threads, so writes to the log are synchronized.
            synchronized (seen) {
                seen.add(p + " " + ex.getRequestHeaders().getFirst("Cookie") + " "
                        + ex.getRequestHeaders().getFirst("User-Agent") + " " + ex.getRequestHeaders().getFirst("Referer"));
            }
            try (OutputStream out = ex.getResponseBody()) {
                if (p.equals("/a") || p.equals("/loop")) {
                    // /a redirects with a relative Location, which resolves to /b on the same
                    // host; /loop redirects to itself.
                    ex.getResponseHeaders().add("Location", p.equals("/a") ? "b?x=1" : "/loop");
                    ex.sendResponseHeaders(302, -1);
                } else if (p.equals("/b")) {
                    // Points at the same server under the name localhost, so the host the cookie
                    // belongs to no longer matches.
                    ex.getResponseHeaders().add("Location", base.replace("127.0.0.1", "localhost") + "/c");
                    ex.sendResponseHeaders(301, -1);
                } else if (p.equals("/c")) {
                    ex.sendResponseHeaders(200, 5);
                    out.write("hello".getBytes());
                } else if (p.equals("/empty")) {
                    // A length of -1 sends no body at all.
                    ex.sendResponseHeaders(200, -1);
                } else if (p.equals("/declared")) {
                    // Declares CAP + 1 bytes in Content-Length but writes none, so a refusal here
                    // must come from the header alone.
                    ex.sendResponseHeaders(200, CAP + 1);
                } else if (p.equals("/stream")) {
                    // Length 0 means chunked with no declared size: 60 × 1 MiB plus one byte is
                    // CAP + 1, which can only be caught while reading.
                    ex.sendResponseHeaders(200, 0);
                    byte[] mb = new byte[1024 * 1024];
                    for (int i = 0; i < 60; i++) out.write(mb);
                    out.write(1);
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            } catch (Exception ignored) {
                // the client hung up (size cap)
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void followsRedirectsAndKeepsCookieOnFirstHost() throws Exception {
        File f = Previewer.fetch(app, base + "/a", "doc.txt", "UA-1", "sid=7", "https://example.com/page");
        assertEquals(new File(app.getCacheDir(), "preview/doc.txt"), f);
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(f.toPath()));
        assertEquals(List.of("/a sid=7 UA-1 https://example.com/page", "/b sid=7 UA-1 https://example.com/page",
                "/c null UA-1 https://example.com/page"), seen);

        seen.clear();
        assertNull(Previewer.fetch(app, base + "/loop", "x.txt", null, null, null));
        // The loop is cut off after six requests and nothing is saved.
        assertEquals(6, seen.size());
        assertNull(Previewer.fetch(app, base + "/missing", "x.txt", null, null, null));
        assertNull(Previewer.fetch(app, base + "/empty", "x.txt", null, null, null));
    }

    @Test
    public void refusesFilesOverTheCap() {
        assertNull(Previewer.fetch(app, base + "/declared", "big.pdf", null, null, null));
        assertNull(Previewer.fetch(app, base + "/stream", "big.pdf", null, null, null));
        // Neither refused download leaves a file behind in the preview folder.
        assertEquals(0, new File(app.getCacheDir(), "preview").list().length);
    }
}
