// Stand-in for the Play services class UrlTileProvider: a TileProvider that downloads each tile's URL.
package com.google.android.gms.maps.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    /** NO_TILE for a null URL, null when the download fails, else a tile holding the URL's bytes. */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        try {
            URLConnection connection = url.openConnection();
            // Timeouts of 15 s to connect and 30 s to read; the Play services provider opens the
            // URL with default timeouts.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code < 200 || code >= 300) {
                        return null;
                    }
                }
                try (InputStream in = connection.getInputStream()) {
                    return new Tile(width, height, in.readAllBytes());
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions also give null here; Play services catches only IOException.
            return null;
        }
    }
}
