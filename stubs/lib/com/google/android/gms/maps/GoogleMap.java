// Stand-in for Google Maps' GoogleMap (renderer; not rebuilt): keeps the markers, polylines, camera and listeners it is given and draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
    private OnCameraChangeListener cameraChangeListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private View view;

    /** The map's view: a plain RelativeLayout holding only the my-location button (id 2). */
    View createView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        View locationButton = new View(context);
        locationButton.setId(2);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(locationButton, params);
        view = layout;
        postMapLoaded();
        return layout;
    }

    /**
     * The map type, my-location layer and buildings settings are ignored here, while the real map
     * applies each of them.
     */
    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            LatLng centre = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            cameraPosition = new CameraPosition(centre, fitZoom(b, update.padding), 0);
        } else {
            cameraPosition = new CameraPosition(update.target, update.zoom, 0);
        }
        final OnCameraChangeListener listener = cameraChangeListener;
        final CameraPosition position = cameraPosition;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    /**
     * The camera jumps at once, as in moveCamera, where the real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        postMapLoaded();
    }

    /**
     * A blank bitmap the size of the view (at least 1 by 1 px) is handed back; the real map
     * returns a picture of what it rendered.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        final int width = view == null ? 1 : Math.max(1, view.getWidth());
        final int height = view == null ? 1 : Math.max(1, view.getHeight());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            }
        });
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    private void postMapLoaded() {
        if (view != null && mapLoadedCallback != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback != null) {
                        mapLoadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    // Web Mercator in dp: the world is 256 * 2^zoom dp wide.
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double r = Math.toRadians(lat);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + r / 2)) / (2 * Math.PI);
    }

    private static double lat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private float density() {
        return view == null ? 1 : view.getResources().getDisplayMetrics().density;
    }

    private float fitZoom(LatLngBounds b, int padding) {
        double w = view == null ? 0 : (view.getWidth() - 2 * padding) / density();
        double h = view == null ? 0 : (view.getHeight() - 2 * padding) / density();
        // Without a laid-out view this keeps the current zoom, while the real map throws when
        // asked to fit bounds before it has a size.
        if (w <= 0 || h <= 0) {
            return cameraPosition.zoom;
        }
        double dx = Math.max(x(b.northeast.longitude) - x(b.southwest.longitude), 1e-9);
        double dy = Math.max(y(b.southwest.latitude) - y(b.northeast.latitude), 1e-9);
        double zoom = Math.min(Math.log(w / (256 * dx)), Math.log(h / (256 * dy))) / Math.log(2);
        return (float) Math.max(2, Math.min(21, zoom));
    }

    LatLngBounds visibleBounds() {
        double world = 256 * Math.pow(2, cameraPosition.zoom);
        double halfX = view == null ? 0 : view.getWidth() / density() / 2 / world;
        double halfY = view == null ? 0 : view.getHeight() / density() / 2 / world;
        double cx = x(cameraPosition.target.longitude);
        double cy = y(cameraPosition.target.latitude);
        return new LatLngBounds(new LatLng(lat(cy + halfY), (cx - halfX) * 360 - 180),
                new LatLng(lat(cy - halfY), (cx + halfX) * 360 - 180));
    }
}
