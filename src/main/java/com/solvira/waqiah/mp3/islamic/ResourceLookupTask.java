/*
 * Opens an HTTP connection to the first URL, asks for stream metadata, and turns the icy-*
 * response headers into a five-slot result. icy-name fills the first slot, each other icy header
 * becomes a "name: value" line in the last slot, and the middle three stay null. Any exception
 * logs and gives null, and the connection is disconnected either way.
 */
package com.solvira.waqiah.mp3.islamic;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Reads a live stream's details from its icy-* headers: icy-name as the title, the others as the
 * Shoutcast text.
 */
class ResourceLookupTask extends FetchTask<String> {

    ResourceLookupTask(ResourceLookupListener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(urls[0]).openConnection();
            // Icy-MetaData: 1 is the request header that makes Shoutcast and Icecast servers send
            // their icy-* headers.
            connection.setRequestProperty("Icy-MetaData", "1");
            // Reading the response code sends the request, so the header fields below are filled.
            connection.getResponseCode();
            String title = null;
            final StringBuilder shoutcast = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                final String name = header.getKey();
                // HttpURLConnection lists the status line under a null key, hence the null check
                // before matching the prefix case-insensitively.
                if (name == null || !name.toLowerCase(java.util.Locale.US).startsWith("icy-")) {
                    continue;
                }
                // Only the first value of a repeated header is kept.
                final String value = header.getValue().get(0);
                if (name.equalsIgnoreCase("icy-name")) {
                    title = value;
                } else {
                    // substring(4) drops the "icy-" prefix, so "icy-genre" with value "Talk"
                    // becomes "genre: Talk"; a newline goes before every line but the first.
                    shoutcast.append(shoutcast.length() > 0 ? "\n" : "").append(name.substring(4)).append(": ").append(value);
                }
            }
            return new String[] {title, null, null, null, shoutcast.toString()};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
