package com.lanvono.view.activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

/**
 * Reads from (or seeds) the stand-in server directly, through the JVM proxy the host set, to check what
 * the screens changed or downloaded.
 */
final class StubHttp {

    static final String API = "http://acme.unfuddle.com/api/v1/";

    private StubHttp() {
    }

    static String basic(String username, String password) {
        // Basic credentials: "username:password" as UTF-8 bytes, Base64-encoded.
        return "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request (a JSON body if not null) and returns the reply body. */
    static String fetch(String method, String url, String authorization, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws on a 4xx or 5xx reply here, so an error status fails the caller
        // instead of returning the error body.
        try (InputStream in = connection.getInputStream()) {
            // "\\A" never matches inside the input, so next() returns the whole body. An empty
            // body has no token, hence "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
