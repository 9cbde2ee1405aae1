// Stand-in for the Play services class GoogleMap: keeps markers, lines, tile overlays, camera and listeners.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final String TAG = "GoogleMap";
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float DEFAULT_MAX_ZOOM = 21f;
    private static final float MARKER_TOUCH_RADIUS = 24f;   // px around a marker's point

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** A tile overlay's provider and the tiles already had from it ("zoom/x/y"). */
    private static final class OverlayTiles {
        final TileProvider provider;
        final Set<String> had = ConcurrentHashMap.newKeySet();
        volatile boolean removed;

        OverlayTiles(TileProvider provider) {
            this.provider = provider;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OverlayTiles> overlays = new ArrayList<>();
    private ExecutorService tileExecutor;
    private MapView view;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private boolean settlePending;
    private int nextMarkerId;

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    // the touch going on: the marker it picked, where it went down, whether it moved or drags
    private Marker touched;
    private float downX;
    private float downY;
    private boolean moved;
    private boolean dragging;

    GoogleMap(MapView view) {
        attach(view);
    }

    void attach(MapView view) {
        this.view = view;
        view.map = this;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        // Only stored in this stub, and nothing draws differently, unlike the real map, which
        // switches its base tiles.
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        // Stored but never called in this stub, since no camera move is animated and so none can
        // be cut short; the real map calls it when a move is interrupted.
        cameraMoveCanceledListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Later camera changes are clamped to this zoom; a camera above it moves down now. */
    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
        if (camera.zoom > maxZoom) {
            setCamera(camera);
        }
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, viewWidth(), viewHeight()));
    }

    /** No animation: the change is applied at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        // Markers are kept here only for touch hit-testing and are never drawn in this stub,
        // unlike the real map.
        Marker marker = new Marker("m" + nextMarkerId, options, markers::remove);
        nextMarkerId++;
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        // Polylines are only kept and never drawn in this stub, unlike the real map.
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        OverlayTiles tiles = new OverlayTiles(options.getTileProvider());
        overlays.add(tiles);
        return new TileOverlay(() -> {
            tiles.removed = true;
            overlays.remove(tiles);
        }, tiles.had::clear);
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    private int viewWidth() {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return view.getWidth();
        }
        return displayMetrics().widthPixels;
    }

    private int viewHeight() {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return view.getHeight();
        }
        return displayMetrics().heightPixels;
    }

    private DisplayMetrics displayMetrics() {
        return view.getResources().getDisplayMetrics();
    }

    /**
     * Applies a camera at once (zoom clamped to 0..max zoom, a missing target kept). Move-started
     * and move are reported now; idle is posted, once for changes made before it runs.
     */
    private void setCamera(CameraPosition next) {
        LatLng target = next.target != null ? next.target : camera.target;
        float zoom = Math.max(0f, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(target, zoom, next.tilt, next.bearing);
        if (!settlePending) {
            settlePending = true;
            mainHandler.post(this::settle);
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            }
        }
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    /** The camera has settled: report idle, then (unless the listener moved it again) fetch tiles. */
    private void settle() {
        settlePending = false;
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
        if (!settlePending) {
            requestTiles();
        }
    }

    /** Asks each overlay's provider, on one background thread, for the visible tiles it lacks. */
    private void requestTiles() {
        if (overlays.isEmpty()) {
            return;
        }
        List<int[]> visible = getProjection().visibleTiles();
        for (OverlayTiles tiles : overlays) {
            if (tiles.provider == null) {
                continue;
            }
            for (int[] xyz : visible) {
                String key = xyz[2] + "/" + xyz[0] + "/" + xyz[1];
                if (tiles.had.add(key)) {
                    tileExecutor().execute(() -> fetch(tiles, key, xyz[0], xyz[1], xyz[2]));
                }
            }
        }
    }

    private static void fetch(OverlayTiles tiles, String key, int x, int y, int zoom) {
        if (tiles.removed) {
            return;
        }
        Tile tile = null;
        try {
            // In this stub the tile is only fetched and never drawn; the real map renders returned
            // tiles over the base map.
            tile = tiles.provider.getTile(x, y, zoom);
        } catch (RuntimeException e) {
            Log.w(TAG, "getTile(" + x + ", " + y + ", " + zoom + ") failed", e);
        }
        if (tile == null) {
            tiles.had.remove(key);   // none yet: asked again when the camera next settles
        }
    }

    private ExecutorService tileExecutor() {
        if (tileExecutor == null) {
            // one thread, which ends when idle so that finished maps leave no thread behind
            ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), runnable -> {
                        Thread thread = new Thread(runnable, "map-tiles");
                        thread.setDaemon(true);
                        return thread;
                    });
            executor.allowCoreThreadTimeOut(true);
            tileExecutor = executor;
        }
        return tileExecutor;
    }

    /** A tap on a marker clicks it; a draggable one follows the pointer once it moves past the touch slop. */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = markerAt(event.getX(), event.getY());
                downX = event.getX();
                downY = event.getY();
                moved = false;
                dragging = false;
                // Touches away from a marker are not taken, so in this stub the map never pans or
                // zooms by gesture as the real one does.
                return touched != null;
            case MotionEvent.ACTION_MOVE:
                if (touched == null) {
                    return false;
                }
                noteMovement(event);
                // In this stub a drag starts as soon as the pointer passes the touch slop; the
                // real map starts a marker drag on a long press.
                if (moved && touched.isDraggable()) {
                    if (!dragging) {
                        dragging = true;
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDragStart(touched);
                        }
                    }
                    touched.setPosition(getProjection().fromScreenLocation(
                            new Point(Math.round(event.getX()), Math.round(event.getY()))));
                    if (markerDragListener != null) {
                        markerDragListener.onMarkerDrag(touched);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched == null) {
                    return false;
                }
                Marker marker = touched;
                touched = null;
                if (dragging) {
                    dragging = false;
                    if (markerDragListener != null) {
                        markerDragListener.onMarkerDragEnd(marker);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    noteMovement(event);
                    if (!moved && markerClickListener != null) {
                        // The returned value is ignored in this stub; in the real map, false lets
                        // the default behaviour run, which centres the camera on the marker and
                        // opens its info window.
                        markerClickListener.onMarkerClick(marker);
                    }
                }
                return true;
            default:
                return touched != null;
        }
    }

    private void noteMovement(MotionEvent event) {
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
            moved = true;
        }
    }

    /** The visible marker whose point is nearest (x, y) within the touch radius; the later one on a tie. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        Marker best = null;
        // This stub tests only a fixed radius around the marker's point; the real map tests the
        // area of the marker's icon.
        double bestDistance = MARKER_TOUCH_RADIUS;
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= bestDistance) {
                best = marker;
                bestDistance = distance;
            }
        }
        return best;
    }
}
