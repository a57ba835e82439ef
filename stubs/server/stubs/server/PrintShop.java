/*
 * Stand-in for the backend's print shop (/printful/...), part of the replacement server (see
 * ReplacementServer): the real print service and its catalogue cannot be had here. It serves a small
 * catalogue (products, variants with colours and sizes), the print files with their placement and
 * position, keeps uploaded designs under a designId, and composes a mockup of the design on the
 * product's print area at the position sent, served as a PNG at the URL it returns.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * All state here is read and changed under the ReplacementServer lock, which route takes. The
 * catalogue is built once in the constructor. designs maps a designId to its decoded image, and
 * designFields maps it to the last request body posted for it.
 */
final class PrintShop {

    /** Print-file units per inch. */
    private static final int DPI = 150;
    /**
     * matches() must cover the whole path, and each id is one segment without a slash.
     */
    private static final Pattern PRINTFILES = Pattern.compile("/printful/product/([^/]+)/printfiles");
    private static final Pattern MOCKUP = Pattern.compile("/printful/design/([^/]+)/product/([^/]+)/variant/([^/]+)/mockup");

    private final ReplacementServer server;
    /**
     * The GET /printful/products answer embeds this same array.
     */
    private final JSONArray products = new JSONArray();
    private final Map<String, BufferedImage> designs = new HashMap<>();
    private final Map<String, JSONObject> designFields = new HashMap<>();
    /**
     * These counters give ids design-1, design-2 and so on, and mockup file numbers starting at 1.
     * Nothing in this class resets them.
     */
    private int nextDesign = 1;
    private int nextMockup = 1;

    PrintShop(ReplacementServer server) {
        this.server = server;
        try {
            // The framed poster has four variants (12x16 and 18x24, each in black or white) with a
            // 0.5-inch safe margin. The poster has two sizes, no colour and no margin, and allows
            // bulk purchases.
            JSONObject framed = product("71", "Framed poster", "shopify-71", false);
            variant(framed, "4651", "Black", "#000000", 12, 16, 0.5);
            variant(framed, "4652", "White", "#ffffff", 12, 16, 0.5);
            variant(framed, "4653", "Black", "#000000", 18, 24, 0.5);
            variant(framed, "4654", "White", "#ffffff", 18, 24, 0.5);
            JSONObject poster = product("1", "Poster", "shopify-1", true);
            variant(poster, "10001", null, null, 12, 16, null);
            variant(poster, "10002", null, null, 18, 24, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject product(String id, String title, String shopifyId, boolean bulk) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("productId", id);
        p.put("title", title);
        p.put("shopifyProductId", shopifyId);
        p.put("allowsBulkPurchases", bulk);
        p.put("variants", new JSONArray());
        products.put(p);
        return p;
    }

    private static void variant(JSONObject product, String id, String color, String colorCode, double w, double h, Double margin) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("variantId", id);
        // For example, product 71 with variant 4651 gives "SEER-71-4651".
        v.put("sku", "SEER-" + product.getString("productId") + "-" + id);
        v.put("shopifyVariantId", "shopify-variant-" + id);
        // A null colour is still written as JSONObject.NULL so the key exists. mockup tests
        // isNull("colorCode") to decide whether to draw a frame.
        v.put("color", color == null ? JSONObject.NULL : color);
        v.put("colorCode", colorCode == null ? JSONObject.NULL : colorCode);
        // The casts drop fractions, so 12.0 by 16.0 gives "12x16".
        v.put("size", (int) w + "x" + (int) h);
        v.put("widthInches", w);
        v.put("heightInches", h);
        v.put("safeAreaMarginInches", margin == null ? JSONObject.NULL : margin);
        product.getJSONArray("variants").put(v);
    }

    /**
     * Lookups are linear, and a miss gives null, which the callers turn into 404.
     */
    private JSONObject findProduct(String id) throws JSONException {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").equals(id)) return products.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject findVariant(JSONObject product, String id) throws JSONException {
        JSONArray vs = product.getJSONArray("variants");
        for (int i = 0; i < vs.length(); i++) {
            if (vs.getJSONObject(i).getString("variantId").equals(id)) return vs.getJSONObject(i);
        }
        return null;
    }

    /** The print area in print-file units; landscape puts the long side across. */
    private static int[] area(JSONObject variant, boolean landscape) throws JSONException {
        // At 150 units per inch, a 12x16 variant gives 1800 by 2400, and with landscape set it
        // gives {2400, 1800}. The casts truncate any fraction of a unit.
        int a = (int) (variant.getDouble("widthInches") * DPI);
        int b = (int) (variant.getDouble("heightInches") * DPI);
        return landscape ? new int[]{Math.max(a, b), Math.min(a, b)} : new int[]{Math.min(a, b), Math.max(a, b)};
    }

    ReplacementServer.Response route(ReplacementServer.Request req) throws Exception {
        synchronized (server) {
            String p = req.path;
            // Every route also checks the method. A wrong method falls through to the final 404
            // rather than a 405.
            if (p.equals("/printful/products") && req.method.equals("GET")) {
                JSONObject out = new JSONObject();
                out.put("products", products);
                return ReplacementServer.Response.json(200, out);
            }
            Matcher m = PRINTFILES.matcher(p);
            if (m.matches() && req.method.equals("GET")) return printFiles(m.group(1), req);
            if (p.equals("/printful/design") && req.method.equals("POST")) return design(req);
            m = MOCKUP.matcher(p);
            if (m.matches() && req.method.equals("GET")) return mockup(m.group(1), m.group(2), m.group(3), req);
            return ReplacementServer.Response.error(404, "no route " + p);
        }
    }

    private ReplacementServer.Response printFiles(String productId, ReplacementServer.Request req) throws JSONException {
        JSONObject product = findProduct(productId);
        if (product == null) return ReplacementServer.Response.error(404, "unknown product");
        // A missing landscape value, or anything other than "true" ignoring case, means portrait.
        boolean landscape = Boolean.parseBoolean(req.query.get("landscape"));
        String wanted = req.query.get("variants");
        JSONArray files = new JSONArray();
        JSONArray vs = product.getJSONArray("variants");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            // Wrapping both sides in commas makes only whole ids match. For example, "4651,4653"
            // keeps 4653, but "465" matches no variant. Unknown ids are skipped, so the list can
            // come back empty.
            if (wanted != null && !("," + wanted + ",").contains("," + v.getString("variantId") + ",")) continue;
            int[] a = area(v, landscape);
            JSONObject pos = new JSONObject();
            pos.put("area_width", a[0]);
            pos.put("area_height", a[1]);
            // The print position always covers the whole area from its top-left corner.
            pos.put("width", a[0]);
            pos.put("height", a[1]);
            pos.put("top", 0);
            pos.put("left", 0);
            JSONObject f = new JSONObject();
            f.put("variant", v.getString("variantId"));
            f.put("placement", "default");
            f.put("position", pos);
            f.put("can_rotate", true);
            files.put(f);
        }
        JSONObject out = new JSONObject();
        out.put("printfiles", files);
        return ReplacementServer.Response.json(200, out);
    }

    /** Keeps the uploaded design (or updates a known one) and answers its designId. */
    private ReplacementServer.Response design(ReplacementServer.Request req) throws Exception {
        JSONObject j = req.json;
        // Only the presence of these eight keys is checked; their values are not read here.
        for (String f : new String[]{"printfulVariantId", "placement", "areaWidth", "areaHeight", "imageWidth", "imageHeight", "top", "left"}) {
            if (!j.has(f)) return ReplacementServer.Response.error(400, f + " missing");
        }
        // With a designId, the design must already exist, and only its stored body is replaced
        // while the image stays. Without one, a new upload is required.
        String id = j.optString("designId", null);
        if (id != null) {
            if (!designs.containsKey(id)) return ReplacementServer.Response.error(404, "unknown design");
        } else {
            if (req.files.isEmpty()) return ReplacementServer.Response.error(400, "image missing");
            ReplacementServer.Upload upload = req.files.get(0);
            server.keepUpload(upload);
            // ImageIO.read gives null when no installed reader accepts the bytes.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(upload.bytes));
            if (img == null) {
                // Bytes no decoder reads (e.g. a test host's placeholder JPEG): kept, shown grey.
                img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.GRAY);
                g.fillRect(0, 0, 200, 150);
                g.dispose();
            }
            // The id is assigned only once an image, decoded or grey, is in hand.
            id = "design-" + nextDesign++;
            designs.put(id, img);
        }
        // The whole body is kept, replacing what an earlier post stored for this id.
        designFields.put(id, j);
        JSONObject out = new JSONObject();
        out.put("designId", id);
        return ReplacementServer.Response.json(200, out);
    }

    /**
     * Draws the product (a frame in the variant's colour for framed products) with the print area
     * and the design placed in it: scaledWidth x scaledHeight print-file units at (left, top).
     */
    private ReplacementServer.Response mockup(String designId, String productId, String variantId, ReplacementServer.Request req) throws Exception {
        BufferedImage design = designs.get(designId);
        JSONObject product = findProduct(productId);
        JSONObject variant = product == null ? null : findVariant(product, variantId);
        // An unknown design, product or variant all give the same 404.
        if (design == null || variant == null) return ReplacementServer.Response.error(404, "unknown design, product or variant");
        double scaledW, scaledH, top, left;
        try {
            // A missing value makes parseDouble throw NullPointerException, and a non-number makes
            // it throw NumberFormatException. Both are RuntimeExceptions, so either gives 400.
            scaledW = Double.parseDouble(req.query.get("scaledWidth"));
            scaledH = Double.parseDouble(req.query.get("scaledHeight"));
            top = Double.parseDouble(req.query.get("top"));
            left = Double.parseDouble(req.query.get("left"));
        } catch (RuntimeException e) {
            return ReplacementServer.Response.error(400, "scaledWidth, scaledHeight, top and left required");
        }
        int[] a = area(variant, Boolean.parseBoolean(req.query.get("landscape")));
        int canvas = 600;
        // The longer side of the area fills 70% of the 600-pixel canvas. For 1800 by 2400, the
        // scale is 420/2400 = 0.175, so aw = 315 and ah = 420, centred at ax = 142 and ay = 90.
        double scale = canvas * 0.7 / Math.max(a[0], a[1]);
        int aw = (int) (a[0] * scale), ah = (int) (a[1] * scale);
        int ax = (canvas - aw) / 2, ay = (canvas - ah) / 2;
        BufferedImage out = new BufferedImage(canvas, canvas, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(new Color(0xE8E8E8));
        g.fillRect(0, 0, canvas, canvas);
        if (!variant.isNull("colorCode")) {
            // The frame reaches 18 pixels beyond the area on each side. Color.decode reads the
            // "#rrggbb" colour code, and variants without a colour get no frame.
            int border = 18;
            g.setColor(Color.decode(variant.getString("colorCode")));
            g.fillRect(ax - border, ay - border, aw + 2 * border, ah + 2 * border);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(ax - border, ay - border, aw + 2 * border, ah + 2 * border);
        }
        g.setColor(Color.WHITE);
        g.fillRect(ax, ay, aw, ah);
        // The clip keeps any part of the design that lies outside the print area from being drawn.
        g.setClip(ax, ay, aw, ah);
        // Position and size use the area's scale. For example, at 0.175, left 400 becomes 70
        // pixels. The image is stretched to scaledWidth by scaledHeight without keeping its aspect
        // ratio.
        g.drawImage(design, ax + (int) (left * scale), ay + (int) (top * scale), (int) (scaledW * scale), (int) (scaledH * scale), null);
        g.dispose();
        // The mockup's number comes from nextMockup, and the URL that putFile returns is sent back
        // as "mockup".
        String url = server.putFile("/printful/mockups/" + nextMockup++ + ".png", "image/png", SeerMedia.png(out));
        JSONObject res = new JSONObject();
        res.put("mockup", url);
        res.put("designId", designId);
        return ReplacementServer.Response.json(200, res);
    }
}
