package com.ixnotia.admediation.common;

import java.net.URI;

/**
 * The one setting that points config fetches at another server: when the system property
 * config.server (e.g. http://127.0.0.1:8080) is set, a URL keeps its path and query and takes
 * that scheme and host. Call it where the fetch happens.
 */
public class DGAdConfigServer {
    public static final String PROPERTY = "config.server";

    public static String redirect(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.trim().isEmpty() || url == null) {
            return url;
        }
        try {
            URI uri = URI.create(url);
            String base = server.trim().replaceAll("/+$", "");
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return base + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
