package com.Velrato.VkTalk.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the social network's file hosts, part of ApiServer: GET /photo/NAME.png answers a small
 * PNG of one solid colour chosen by NAME (avatars, photo attachments, previews); GET /audio/NAME about a
 * second of silent MP3; GET /video/NAME a one-second video (3GP: one H.263 picture of one colour).
 */
class Media {

    /** Distinct colours, each dark enough under white text and light enough under black. */
    private static final int[] COLOURS = {0x4A76A8, 0xE57373, 0x81C784, 0xFFB74D, 0x9575CD, 0x4DB6AC, 0xF06292, 0xA1887F};

    static void register(final ApiServer server) {
        server.path("/photo/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/photo/".length());
            ApiServer.send(exchange, 200, "image/png", png(100, 100, COLOURS[Math.abs(name.hashCode() % COLOURS.length)]));
        });
        server.path("/audio/", exchange -> ApiServer.send(exchange, 200, "audio/mpeg", mp3()));
        server.path("/video/", exchange -> ApiServer.send(exchange, 200, "video/3gpp", video()));
    }

    /** 38 MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono) with zero side info and data: silence. */
    static byte[] mp3() {
        int frame = 144 * 128000 / 44100;
        byte[] audio = new byte[38 * frame];
        for (int i = 0; i < audio.length; i += frame) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) 0x90;
            audio[i + 3] = (byte) 0xC0;
        }
        return audio;
    }

    /** A 3GP file of one second holding one H.263 intra picture (sub-QCIF, 128x96) of one colour. */
    static byte[] video() throws IOException {
        byte[] picture = h263(0x50, 0xB0, 0x60);
        byte[] ftyp = box("ftyp", "3gp4", 0x200, "3gp4", "isom");
        byte[] matrix = box("", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] sampleEntry = box("s263", new byte[6], (short) 1, (short) 0, (short) 0, 0, 0, 0, (short) 128, (short) 96,
                0x480000, 0x480000, 0, (short) 1, new byte[32], (short) 0x18, (short) -1, box("d263", "VKTS", new byte[]{0, 10, 0}));
        byte[] stbl = box("stbl", box("stsd", 0, 1, sampleEntry), box("stts", 0, 1, 1, 1000), box("stsc", 0, 1, 1, 1, 1),
                box("stsz", 0, 0, 1, picture.length), box("stco", 0, 1, ftyp.length + 8));
        byte[] minf = box("minf", box("vmhd", 1, (short) 0, (short) 0, (short) 0, (short) 0),
                box("dinf", box("dref", 0, 1, box("url ", 1))), stbl);
        byte[] mdia = box("mdia", box("mdhd", 0, 0, 0, 1000, 1000, (short) 0x55C4, (short) 0),
                box("hdlr", 0, 0, "vide", 0, 0, 0, "VideoHandler", new byte[1]), minf);
        byte[] trak = box("trak", box("tkhd", 7, 0, 0, 1, 0, 1000, 0, 0, (short) 0, (short) 0, (short) 0, (short) 0, matrix,
                128 << 16, 96 << 16), mdia);
        byte[] moov = box("moov", box("mvhd", 0, 0, 0, 1000, 1000, 0x10000, (short) 0x100, (short) 0, 0, 0, matrix,
                new byte[24], 2), trak);
        return box("", ftyp, box("mdat", picture), moov);
    }

    /**
     * One H.263 intra picture, sub-QCIF, every macroblock of one colour: picture header, then for each of
     * the 48 macroblocks MCBPC "1" (intra, no chroma AC), CBPY "0011" (no luma AC) and the six blocks' DC.
     */
    private static byte[] h263(int y, int cb, int cr) {
        StringBuilder bits = new StringBuilder("0000000000000000100000" + "00000000" + "1000000100000" + "01000" + "0" + "0");
        for (int macroblock = 0; macroblock < 48; macroblock++) {
            bits.append("1").append("0011");
            for (int block = 0; block < 6; block++)
                bits.append(String.format("%8s", Integer.toBinaryString(block < 4 ? y : block == 4 ? cb : cr)).replace(' ', '0'));
        }
        while (bits.length() % 8 != 0)
            bits.append('0');
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        return bytes;
    }

    /**
     * An ISO media box: size, type, then the fields (int, short, 4-letter or other text, bytes); an empty
     * type gives the fields alone.
     */
    private static byte[] box(String type, Object... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (Object field : fields) {
            if (field instanceof Integer)
                out.writeInt((Integer) field);
            else if (field instanceof Short)
                out.writeShort((Short) field);
            else if (field instanceof String)
                out.write(((String) field).getBytes("US-ASCII"));
            else
                out.write((byte[]) field);
        }
        if (type.isEmpty())
            return body.toByteArray();
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream boxOut = new DataOutputStream(box);
        boxOut.writeInt(8 + body.size());
        boxOut.write(type.getBytes("US-ASCII"));
        body.writeTo(box);
        return box.toByteArray();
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
