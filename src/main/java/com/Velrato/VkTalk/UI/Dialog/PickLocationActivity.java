/*
 * Lets the user pick a point on a Google map and returns its coordinates to the caller. onCreate
 * builds the map and centres it on the last GPS fix, or on the last network fix when GPS has none.
 * It then adds a my-location overlay and a custom overlay whose taps set selection and whose draw
 * pins a marker there. onSelectionUpdate keeps selectButton enabled only while selection is set,
 * and doSelect sends the point back as microdegree extras. onResume and onPause switch location
 * tracking and the app-active flag together.
 */
package com.Velrato.VkTalk.UI.Dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.Velrato.VkTalk.R;
import com.Velrato.VkTalk.Services.SettingsService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

public class PickLocationActivity extends MapActivity {
    private MapView mapView;
    private Button selectButton;
    private LocationManager locationManager;
    /**
     * Tapped point; stays null until the first tap, which keeps the select button disabled until
     * then.
     */
    private GeoPoint selection=null;
    private Drawable pickDrawable;
    private MyLocationOverlay myLocationOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_location_activity);
        pickDrawable = getResources().getDrawable(R.drawable.pick_location_picker);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mapView = (MapView) findViewById(R.id.mapView);
            selectButton = (Button) findViewById(R.id.selectButton);

            MapController c = mapView.getController();
            c.setZoom(9);
            mapView.setBuiltInZoomControls(true);
        try {
                // getLastKnownLocation returns null when the provider has no fix, so the chained
                // call throws and control falls to the network-provider attempt below. Degrees are
                // scaled to microdegrees and truncated, e.g. 55.751244 becomes 55751244.
                GeoPoint geo= new GeoPoint((int) (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude()*1E6),
                        (int) (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude()*1E6));
                if (geo!=null)
                    c.setCenter(geo);
            }
            catch (Exception e){
                // Second try with the network provider; if it also has no fix, the map keeps its
                // default centre.
                try {
                    GeoPoint geo = new GeoPoint((int) (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude()*1E6),
                            (int) (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude()*1E6));
                    if (geo!=null)
                        c.setCenter(geo);
                }
                catch (Exception ex){}
            }

            // Runs while selection is still null, so the button starts disabled.
            onSelectionUpdate();

            myLocationOverlay = new MyLocationOverlay(this, mapView);
            mapView.getOverlays().add(myLocationOverlay);

        mapView.getOverlays().add(new Overlay() {
                @Override
                public void draw(Canvas canvas, MapView mapView,
                                 boolean shadow) {
                    if (selection != null) {
                        Point pixels = new Point();

                        mapView.getProjection().toPixels(selection, pixels);

                        // Anchors the marker's bottom-centre on the point, so its tip sits on the
                        // tap: a 40×60 drawable at pixel (100,200) gets bounds left 80, top 140,
                        // right 120, bottom 200.
                        pickDrawable.setBounds(-pickDrawable.getIntrinsicWidth() / 2 + pixels.x,
                                -pickDrawable.getIntrinsicHeight() + pixels.y,
                                pickDrawable.getIntrinsicWidth() / 2 + pixels.x, pixels.y);

                        pickDrawable.draw(canvas);
                    }
                }

                @Override
                public boolean onTap(GeoPoint point, MapView mapView) {
                    // Each tap replaces the previous selection; returning true marks the tap as
                    // handled.
                    selection = point;
                    onSelectionUpdate();
                    return (true);
                }
            });
    }
    private void onSelectionUpdate() {
            if (selection == null) {
                selectButton.setEnabled(false);
            } else {
                selectButton.setEnabled(true);
            }
    }
    /**
     * Reads selection without a null check; selectButton is enabled only after a tap has set it.
     * Both extras are int microdegrees.
     */
    public void doSelect(View view) {
        setResult(RESULT_OK,
                new Intent().putExtra("location_lat",
                        selection.getLatitudeE6()).putExtra("location_lon",
                        selection.getLongitudeE6()));
        finish();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    @Override
    protected void onPause() {
        // Marks the app inactive and stops the overlay's location updates while hidden; onResume
        // reverses both.
        SettingsService.setAppActive(false);
        super.onPause();
        myLocationOverlay.disableMyLocation();
    }
    @Override
    protected void onResume() {
        SettingsService.setAppActive(true);
        super.onResume();
        myLocationOverlay.enableMyLocation();
    }
}
