// Stand-in for the Google Maps v1 add-on's Projection (not served by any registry): a linear mapping
// between microdegrees and view pixels around the map centre, 360 / (256 * 2^zoom) degrees a pixel.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, mapView.getController().zoom));
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mapView.getController().center;
        out.x = mapView.getWidth() / 2
                + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 / degreesPerPixel());
        // Latitude scales linearly here, not by Mercator as in the add-on.
        out.y = mapView.getHeight() / 2
                - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 / degreesPerPixel());
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getController().center;
        return new GeoPoint(
                center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) * degreesPerPixel() * 1E6),
                center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) * degreesPerPixel() * 1E6));
    }
}
