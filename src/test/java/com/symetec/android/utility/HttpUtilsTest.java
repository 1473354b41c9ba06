/*
 * Tests HttpUtils' GET and POST against a local JDK HttpServer. The server echoes the request
 * method, Referer header and body joined by "|", so each expected string shows exactly what was
 * sent. Any /fail path answers 500, and a slow path added in one test checks the socket timeout.
 * The last test checks the SSL hostname verifier wrapper.
 */
package com.symetec.android.utility;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private HttpServer server;
    private String base;

    /** Answers each request with its method, Referer header and body; /fail answers 500. */
    @Before
    public void startServer() throws Exception {
        // Port 0 on the loopback address lets the system pick a free local port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // When no Referer is sent, getFirst returns null, and string joining prints it as
            // "null", which is where "GET|null|" comes from.
            byte[] answer = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Referer") + "|" + body)
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length must match the bytes written.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getReturnsTheBodyWithAndWithoutReferer() {
        HttpUtils http = new HttpUtils();
        assertEquals("GET|null|", http.get(base + "/events"));
        assertEquals("GET|https://traffic.example/|", http.get(base + "/events", "https://traffic.example/"));
    }

    @Test
    public void postSendsTheForm() {
        HashMap<String, String> form = new HashMap<>();
        form.put("username", "somchai");
        // The form map is sent as an encoded body, so one entry arrives as username=somchai.
        assertEquals("POST|null|username=somchai", new HttpUtils().post(base + "/login", form));
    }

    @Test
    public void failingStatusOrUnreachableServerGivesEmpty() {
        HttpUtils http = new HttpUtils();
        // A 500 status gives an empty string for both GET and POST, not the error body.
        assertEquals("", http.get(base + "/fail"));
        assertEquals("", http.post(base + "/fail", new HashMap<>()));
        // Stopping the server makes the port refuse connections, which covers the unreachable
        // case.
        server.stop(0);
        assertEquals("", http.get(base + "/events"));
        assertEquals("", http.post(base + "/login", new HashMap<>()));
    }

    @Test
    public void getGivesUpAfterTheSocketTimeoutInSeconds() {
        // This handler answers only after 2 s, which is longer than the 1 s timeout set below.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("late".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        HttpUtils http = new HttpUtils();
        // The timeout is given in seconds, so 1 here is shorter than the handler's 2 s delay.
        http.setSocketTimeout(1);
        assertEquals("", http.get(base + "/slow"));
    }

    @Test(expected = SSLException.class)
    public void sslVerifierRefusesACertificateForAnotherHost() throws Exception {
        // SyneraSSLVerifier is an inner class, so it needs an HttpUtils instance. It wraps a
        // strict hostname verifier. The first verify has a host that matches the certificate name
        // and passes. The second host does not match, and it throws the expected SSLException.
        HttpUtils.SyneraSSLVerifier verifier = new HttpUtils().new SyneraSSLVerifier(new StrictHostnameVerifier());
        verifier.verify("cdn.trafficapp.example", new String[]{"cdn.trafficapp.example"}, null);
        verifier.verify("api.traffic.example", new String[]{"cdn.trafficapp.example"}, null);
    }
}
