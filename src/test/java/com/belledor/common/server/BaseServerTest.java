/*
 * Exercises BaseServer: install copies a package's apk into a given stream, and email turns bad
 * replies into exceptions. The second test starts a com.sun HttpServer on a free loopback port and
 * points the static SERVER_URL at it. It then swaps the canned reply between calls, so the order
 * of the calls matters.
 */
package com.belledor.common.server;

import com.belledor.common.launcher.LauncherTestSupport;
import com.belledor.common.server.exception.NetworkException;
import com.belledor.common.server.exception.ServerException;
import com.belledor.common.server.model.outcoming.EmailRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BaseServerTest extends LauncherTestSupport {
    /** Install writes the package's apk to the stream. */
    @Test
    public void installWritesTheApk() throws Exception {
        File file = File.createTempFile("install", ".apk");
        FileOutputStream out = new FileOutputStream(file);
        new BaseServer().install("com.example.karaoke", out);
        // install writes into the caller's stream, so the stream is closed before the file is read
        // back.
        out.close();
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/com.example.karaoke.apk").toPath()), Files.readAllBytes(file.toPath()));
    }

    /** An "error", a reply without "result" or one that is not JSON is a ServerException; a failed request a NetworkException. */
    @Test
    public void badRepliesThrow() throws Exception {
        // This call runs before SERVER_URL is redirected. It gets a reply whose message is "Wrong
        // e-mail address".
        assertEquals("Wrong e-mail address", emailFails());
        // A one-element array lets the anonymous handler read a reply that the test replaces
        // between calls.
        final String[] reply = {"{\"error\": null}"};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = reply[0].getBytes("UTF-8");
                // An empty reply is sent as status 500 with length -1, meaning no body. Any other
                // reply is sent as 200 with its exact length. So {"error": null} and "<html>"
                // arrive as 200 and fail the JSON check, while "" arrives as a failed request.
                exchange.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        BaseServer.SERVER_URL = "127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("JSON returned by server is invalid.", emailFails());
            reply[0] = "<html>";
            assertEquals("JSON returned by server is invalid.", emailFails());
            reply[0] = "";
            // Status 500 with no body surfaces as a NetworkException, not a ServerException.
            assertEquals("NetworkException", emailFails());
        } finally {
            server.stop(0);
        }
    }

    /** The message of the ServerException that email throws, or "NetworkException". */
    private static String emailFails() throws Exception {
        try {
            new BaseServer().email(new EmailRequest("nobody"));
        } catch (ServerException e) {
            return e.getMessage();
        } catch (NetworkException e) {
            return "NetworkException";
        }
        // Reached only if email returns normally, which these checks count as a failure.
        throw new AssertionError("no exception");
    }
}
