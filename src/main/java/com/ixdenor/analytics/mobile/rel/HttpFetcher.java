/*
 * Makes blocking HTTP GET requests and returns the start of the UTF-8 response body in an
 * Optional. The Optional is empty on an error status or an I/O failure. fetchText opens and sets
 * up the connection, passes the stream to readStream, and always closes it afterwards.
 */
package com.ixdenor.analytics.mobile.rel;

import com.ixdenor.analytics.mobile.rel.base.functional.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches text from URLs.
 */
final class HttpFetcher {

    private static String readStream(final InputStream stream) throws IOException {
        final char[] buffer = new char[256];
        int total = 0;
        int in;
        final StringBuilder result = new StringBuilder();
        final Reader reader = new InputStreamReader(stream, "UTF-8");
        while (true) {
            in = reader.read(buffer, 0, buffer.length);
            // read returns -1 at end of stream, so the loop stops there.
            if (in <= 0) {
                break;
            }
            total += in;
            result.append(buffer, 0, in);
            // Reading stops once 1024 or more chars are collected, so the result can be up to 255
            // chars longer. For example, 1023 chars followed by a full read of 256 gives 1279.
            if (total < 1024) {
                continue;
            }
            break;
        }
        return result.toString();
    }

    static Optional<String> fetchText(final String url) {
        InputStream stream = null;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            // Status 400 or higher returns empty without reading the body.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return Optional.empty();
            }
            stream = connection.getInputStream();
            return Optional.of(readStream(stream));
        }
        catch (IOException e) {
            return Optional.empty();
        }
        finally {
            // Errors on close are swallowed so they cannot replace the value already returned.
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ex) {
            }
        }
    }
}
