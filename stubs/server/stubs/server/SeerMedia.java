/*
 * Stand-in for the backend's seer word media (POST /seer/request and /seer/request/media), part of
 * the replacement server (see ReplacementServer): the real service that makes a word's media cannot
 * be had here. It finds the dictionary word whose SHA-256 hash the app sent (hash of the index or of
 * the word), answers 409 while the word's media is being made, then 200 with a PNG it draws for it.
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

final class SeerMedia {

    private static final String[] WORDS = (
            "door shadow cold voice name light water child stairs mother window night hallway bell "
            + "clock river candle fire stone tree basement attic mirror letter garden grave church "
            + "road bridge field forest ring key box chair table bed blanket lamp book paper photo "
            + "music song dance cat dog bird horse rain snow storm wind smoke dust blood bone skull "
            + "heart hand eye face hair teeth smile tears laugh scream whisper prayer cross angel "
            + "ghost spirit soul home family friend brother sister father stranger soldier doctor "
            + "nurse teacher farmer sailor ship train car wheel glass coin gold silver iron rope "
            + "knife sword gun war peace hope fear anger love").split(" ");

    volatile int passes = 1;
    private List<String> dictionary = new ArrayList<>(Arrays.asList(WORDS));
    private final Map<String, Integer> requestsByWord = new HashMap<>();
    private final Map<String, Future<byte[]>> making = new HashMap<>();
    private final List<String> requested = new ArrayList<>();
    private final ExecutorService maker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "seer-media-maker");
        t.setDaemon(true);
        return t;
    });

    synchronized void setDictionary(String... words) {
        dictionary = new ArrayList<>(Arrays.asList(words));
        requestsByWord.clear();
        making.clear();
    }

    synchronized int dictionarySize() {
        return dictionary.size();
    }

    synchronized List<String> requested() {
        return new ArrayList<>(requested);
    }

    void shutdown() {
        maker.shutdownNow();
    }

    ReplacementServer.Response request(ReplacementServer.Request req) throws Exception {
        String hash = req.json.optString("wordhash", "");
        String words = req.json.optString("words", null);
        Future<byte[]> media;
        synchronized (this) {
            String word = words != null && sha256(words).equals(hash) ? words : find(hash);
            if (word == null) return ReplacementServer.Response.error(404, "unknown word");
            requested.add(word);
            int count = requestsByWord.merge(word, 1, Integer::sum);
            media = making.get(word);
            if (media == null) {
                final String w = word;
                media = maker.submit(() -> draw(w));
                making.put(word, media);
            }
            if (count <= passes) return ReplacementServer.Response.error(409, "media being made");
        }
        return new ReplacementServer.Response(200, "image/png", media.get());
    }

    private String find(String hash) {
        for (int i = 0; i < dictionary.size(); i++) {
            if (sha256(String.valueOf(i)).equals(hash) || sha256(dictionary.get(i)).equals(hash)) return dictionary.get(i);
        }
        return null;
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 512x512 picture for the word: rings in colours taken from its hash, and the word. */
    static byte[] draw(String word) throws Exception {
        int size = 512;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        byte[] h = MessageDigest.getInstance("SHA-256").digest(word.getBytes(StandardCharsets.UTF_8));
        g.setColor(new Color(h[0] & 0x3f, h[1] & 0x3f, h[2] & 0x3f));
        g.fillRect(0, 0, size, size);
        g.setStroke(new BasicStroke(6f));
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(128 + (h[3 + i] & 0x7f), 128 + (h[11 + i] & 0x7f), 128 + (h[19 + i] & 0x7f), 160));
            int r = 40 + i * 28;
            g.drawOval(size / 2 - r, size / 2 - r, 2 * r, 2 * r);
        }
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
            int w = g.getFontMetrics().stringWidth(word);
            g.drawString(word, (size - w) / 2, size / 2 + 20);
        } catch (Throwable noFonts) {
            // A machine without fonts still gets the rings.
        }
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
