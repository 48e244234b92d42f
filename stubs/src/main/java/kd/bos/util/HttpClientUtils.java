// Stand-in for the host platform: HTTP calls, made for real. Setting "HttpClientUtils.hostMap" ("from=to,...") replaces a URL's leading "from" by "to", so a fixed address can be pointed at this machine.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public final class HttpClientUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(mapHost(url)))
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        if (header != null) {
            header.forEach(request::header);
        }
        if (header == null || header.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            request.header("Content-Type", "application/json");
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static String mapHost(String url) {
        String map = System.getProperty("HttpClientUtils.hostMap", "");
        for (String pair : map.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && url.startsWith(pair.substring(0, eq).trim())) {
                return pair.substring(eq + 1).trim() + url.substring(pair.substring(0, eq).trim().length());
            }
        }
        return url;
    }
}
