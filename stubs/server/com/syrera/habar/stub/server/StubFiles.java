/*
 * Stands in for the backend's data files: the adhans (WAV of silence), postcard images, the holidays, the Koran
 * variants with their texts, sura title images and recitation audio, and static map images. All made up and generated
 * here on first use, a few bytes each. Part of BackendServer; runs under its lock.
 */
package com.syrera.habar.stub.server;

import com.syrera.habar.stub.server.BackendServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static com.syrera.habar.stub.server.BackendServer.map;

final class StubFiles {

    private static final int SURAS = 114;
    private static final String[] ADHANS = {"Adhan One", "Adhan Two", "Adhan Three"};
    private static final int[] POSTCARDS = {1, 12, 26}; // the app picks the Friday postcard by "26.jpg"
    private static final Map<String, byte[]> cache = new HashMap<>();

    private StubFiles() {
    }

    static List<Object> adhans(String url) {
        List<Object> list = new ArrayList<>();
        for (int i = 1; i <= ADHANS.length; i++)
            list.add(map("href", url + "/files/adhans/" + i + ".wav", "name", ADHANS[i - 1], "href_short", url + "/files/adhans/" + i + "_short.wav"));
        return list;
    }

    static List<String> postcards(String url) {
        List<String> list = new ArrayList<>();
        for (int n : POSTCARDS) list.add(url + "/files/postcards/" + n + ".jpg");
        return list;
    }

    static Map<String, Object> holidays() {
        return map("holidays", Arrays.asList(holiday("New Year", 1, 0), holiday("Ashura", 10, 0),
                holiday("Start of Ramadan", 1, 8), holiday("Eid al-Fitr", 1, 9), holiday("Eid al-Adha", 10, 11)));
    }

    private static Map<String, Object> holiday(String name, int day, int month) {
        return map("name", name, "muslim_day", day, "muslim_month", month);
    }

    static List<Object> koranVariants(String url) {
        String files = url + "/files/koran/";
        return Arrays.asList(
                variant(1, "arabic", "Arabic", null, files, "arabic.json", true),
                variant(7, "arabic", "Arabic (simple)", "Simple script", files, "arabic-simple.json", false),
                variant(2, "translit", "Transliteration", null, files, "translit.json", true),
                variant(3, "translation", "English", "Sample translation", files, "translation.json", true),
                variant(4, "translation", "English (plain)", "Second sample translation", files, "plain.json", false),
                variant(5, "image", "Sura titles", null, files, "titles.zip", true),
                variant(6, "sound", "Reciter", "Sample recitation", files, "sound", true));
    }

    private static Map<String, Object> variant(int id, String type, String name, String subname, String files, String file, boolean isDefault) {
        byte[] content = content("koran/" + (type.equals("sound") ? "sound/sounds.zip" : file));
        return map("id", id, "type", type, "name", name, "subname", subname, "href", files + file,
                "image", null, "default", isDefault, "size", Math.max(1, content.length / 1024));
    }

    static Reply get(String url, String path) {
        String type = path.endsWith(".json") ? "application/json; charset=utf-8" : path.endsWith(".zip") ? "application/zip"
                : path.endsWith(".jpg") ? "image/jpeg" : "audio/wav"; // the recitation's .mp3 names carry WAV too
        return Reply.bytes(content(path), type);
    }

    static byte[] staticMap(String size) {
        String[] wh = size == null ? new String[0] : size.split("x");
        int w = wh.length == 2 ? Math.min(640, Integer.parseInt(wh[0])) : 200, h = wh.length == 2 ? Math.min(640, Integer.parseInt(wh[1])) : 200;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, Math.abs(x - w / 2) < 4 && Math.abs(y - h / 2) < 4 ? 0x00b25f : 0xe8e4d8);
        return encode(img, "png");
    }

    private static byte[] content(String path) {
        if (!cache.containsKey(path)) cache.put(path, make(path));
        return cache.get(path);
    }

    private static byte[] make(String path) {
        for (int i = 1; i <= ADHANS.length; i++) {
            if (path.equals("adhans/" + i + ".wav")) return wav(1000 * i);
            if (path.equals("adhans/" + i + "_short.wav")) return wav(300);
        }
        for (int n : POSTCARDS) if (path.equals("postcards/" + n + ".jpg")) return image(64, 48, n, "jpg");
        switch (path) {
            case "koran/arabic.json":
            case "koran/translit.json":
            case "koran/translation.json":
            case "koran/plain.json":
            case "koran/arabic-simple.json":
                return koran(path.substring("koran/".length(), path.length() - ".json".length()));
            case "koran/titles.zip": {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                for (int s = 1; s <= SURAS; s++) entries.put("suraTitle" + s + ".png", image(48, 12, s, "png"));
                return zip(entries);
            }
            case "koran/sound/index.json": {
                List<Object> index = new ArrayList<>();
                for (int s = 1; s <= SURAS; s++)
                    for (int a = 1; a <= ayats(s); a++) index.add(map("sura", s, "aya", a, "time_sec", 1, "size_kb", 1));
                return BackendServer.GSON.toJson(index).getBytes(StandardCharsets.UTF_8);
            }
            case "koran/sound/sounds.zip": {
                Map<String, byte[]> entries = new LinkedHashMap<>();
                for (int s = 1; s <= SURAS; s++)
                    for (int a = 1; a <= ayats(s); a++) entries.put(audioName(s, a), content("koran/sound/" + audioName(s, a)));
                return zip(entries);
            }
        }
        for (int s = 1; s <= SURAS; s++)
            for (int a = 1; a <= ayats(s); a++) if (path.equals("koran/sound/" + audioName(s, a))) return wav(200);
        return null;
    }

    private static String audioName(int sura, int ayat) {
        return String.format(Locale.US, "%03d%03d.mp3", sura, ayat);
    }

    /** A made-up Koran: 114 suras of 3 to 7 ayats with placeholder texts, in the JSON shape of rest/models/Koran. */
    private static byte[] koran(String variant) {
        List<Object> suras = new ArrayList<>();
        for (int s = 1; s <= SURAS; s++) {
            List<Object> aya = new ArrayList<>();
            for (int a = 1; a <= ayats(s); a++)
                aya.add(map("@index", a, "@text", words(variant, 1) + " " + s + ":" + a, "@bismallah", a == 1 && s != 1 && s != 9 ? words(variant, 2) : null));
            suras.add(map("@index", String.valueOf(s), "@name", words(variant, 0) + " " + s, "aya", aya));
        }
        return BackendServer.GSON.toJson(map("quran", map("sura", suras))).getBytes(StandardCharsets.UTF_8);
    }

    /** Sura name, ayat text and opening line of each variant. */
    private static String words(String variant, int which) {
        switch (variant) {
            case "arabic":
                return new String[]{"سورة", "نص الآية", "بسملة"}[which];
            case "translit":
                return new String[]{"Sura", "ayat", "basmala"}[which];
            case "translation":
                return new String[]{"Chapter", "Sample verse", "Opening line"}[which];
            default:
                return new String[]{"Part", "Plain verse", "Opening"}[which];
        }
    }

    /**
     * Real suras range from 3 to 286 ayats, with sura 2 having 286, but here every sura gets 3 +
     * sura % 5, from 3 to 7, so sura 2 gets 5 and sura 5 gets 3.
     */
    static int ayats(int sura) {
        return 3 + sura % 5;
    }

    /** Silence, 8 kHz 8-bit mono. */
    private static byte[] wav(int millis) {
        int n = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }

    /** Stripes in a colour of its own for each seed. */
    private static byte[] image(int w, int h, int seed, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int colour = (seed * 0x3a5f17 + 0x406080) & 0xffffff;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, (x + y) / 6 % 2 == 0 ? colour : 0xffffff);
        return encode(img, format);
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
