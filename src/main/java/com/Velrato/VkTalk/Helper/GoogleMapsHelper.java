/*
 * Builds Google Static Maps image URLs centred on a point, with a blue marker labelled A at that
 * point.
 */
package com.Velrato.VkTalk.Helper;

public class GoogleMapsHelper {
    /**
     * Coordinates arrive as millionths of a degree, so 1500000 becomes 1.5; width and height set
     * the image size in pixels.
     */
    public static String buildUrl(int latitude, int longitude, int width, int height){
        return ("https://maps.googleapis.com/maps/api/staticmap?center={center}&zoom=12&size=" + width + "x" + height + "&sensor=false&markers=color:blue%7Clabel:A%7C{center}")
                .replace("{center}", (latitude / 1000000.0f) + "," + (longitude / 1000000.0f));
    }

    public static String buildUrl(String lat, String lon){
        // The strings are inserted unchanged, with a fixed 400 by 400 size.
        return "https://maps.googleapis.com/maps/api/staticmap?center={center}&zoom=12&size=400x400&sensor=false&markers=color:blue%7Clabel:A%7C{center}"
                .replace("{center}", lat + "," + lon);
    }
}
