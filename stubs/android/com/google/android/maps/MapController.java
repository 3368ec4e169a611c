// Stand-in for the Google Maps v1 add-on's MapController (not served by any registry): holds the
// centre and zoom level of a stand-in MapView and redraws it when they change.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Not clamped, unlike the add-on, which keeps the level within its range.
     */
    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        mapView.invalidate();
        return zoom;
    }

    public void setCenter(GeoPoint point) {
        center = point;
        mapView.invalidate();
    }
}
