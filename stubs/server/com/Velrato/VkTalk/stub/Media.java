package com.Velrato.VkTalk.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the social network's file hosts, part of ApiServer: GET /photo/NAME.png answers a small
 * PNG of one solid colour chosen by NAME (avatars, photo attachments, previews). Audio and video addresses
 * (/audio/, /video/) only reach the device's players, which the host feeds, so no file is served there.
 */
class Media {

    /** Distinct colours, each dark enough under white text and light enough under black. */
    private static final int[] COLOURS = {0x4A76A8, 0xE57373, 0x81C784, 0xFFB74D, 0x9575CD, 0x4DB6AC, 0xF06292, 0xA1887F};

    static void register(final ApiServer server) {
        server.path("/photo/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/photo/".length());
            // Every name gets an image, even one that no account or message uses. The real file
            // host serves only files it stores.
            ApiServer.send(exchange, 200, "image/png", png(100, 100, COLOURS[Math.abs(name.hashCode() % COLOURS.length)]));
        });
    }

    /** A PNG of width x height pixels all of colour rgb. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                deflater.write(rgb >> 16 & 0xff);
                deflater.write(rgb >> 8 & 0xff);
                deflater.write(rgb & 0xff);
            }
        }
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        headerOut.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
