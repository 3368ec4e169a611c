// Stand-in for the Google Maps v1 add-on's MyLocationOverlay (not served by any registry): takes the
// last known location (GPS, then network) when enabled and marks it with a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location once, when enabled, trying GPS and then network, unlike the public
 * class, which keeps listening for updates; it draws that location as a blue dot.
 */
public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private final MapView mapView;
    private GeoPoint myLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    public boolean enableMyLocation() {
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
        }
        myLocation = location == null ? null
                : new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        mapView.invalidate();
        return myLocation != null;
    }

    public void disableMyLocation() {
        myLocation = null;
        mapView.invalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (myLocation != null) {
            Point pixels = mapView.getProjection().toPixels(myLocation, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(pixels.x, pixels.y, 8, paint);
        }
    }
}
