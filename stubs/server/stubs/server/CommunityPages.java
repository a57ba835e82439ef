/*
 * Stand-in for the backend's community pages (/page/...), part of the replacement server (see
 * ReplacementServer): the real service cannot be had here. It stores pages and answers by the rules
 * the app's page-edit callbacks encode: the owner (or a moderator) changes a page at once (200),
 * another logged-in user's change is kept as a draft contribution (202), and so is the text of a
 * contribution (POST .../contribution {"text"}), an unverified e-mail gets 405, an unknown page or
 * banner 404, owner-only actions 403 for others, no login 401.
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every entry point that touches pages (add, json(int), route) synchronizes on the
 * ReplacementServer instance, so page state shares one lock with the rest of that server.
 */
final class CommunityPages {

    /**
     * These are the only keys a page keeps in its fields or copies into its draft, and json lists
     * them in this order.
     */
    static final String[] FIELDS = {"title", "subtitle", "heading", "caption", "note", "footer", "link", "key", "meta", "group"};

    /**
     * fields holds only non-empty values. draft collects other users' field changes and
     * contribution text. pendingBanner holds another user's upload until the owner acts on it.
     * banner is what GET .../banner serves.
     */
    static final class Page {
        final int id;
        final String name;
        final String owner;
        final Map<String, String> fields = new LinkedHashMap<>();
        JSONObject draft;
        boolean published;
        boolean activated;
        ReplacementServer.Upload banner;
        ReplacementServer.Upload pendingBanner;
        Page(int id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    private final ReplacementServer server;
    private final Map<Integer, Page> pages = new LinkedHashMap<>();
    /**
     * Each call to add takes nextId++, so ids start at 1 and rise by one per page.
     */
    private int nextId = 1;

    CommunityPages(ReplacementServer server) {
        this.server = server;
    }

    /**
     * add locks the server itself so it can be called from outside route. Inside create the lock
     * is already held, and Java monitors are reentrant, so the nested lock does not block.
     */
    Page add(String name, String owner) {
        synchronized (server) {
            Page p = new Page(nextId++, name, owner);
            pages.put(p.id, p);
            return p;
        }
    }

    /**
     * An unknown id gives null. json(Page) puts only plain values, so its JSONException is wrapped
     * instead of declared.
     */
    JSONObject json(int id) {
        synchronized (server) {
            Page p = pages.get(id);
            try {
                return p == null ? null : json(p);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JSONObject json(Page p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("name", p.name);
        o.put("owner", p.owner);
        // An unset field is written as JSONObject.NULL, so every FIELDS key appears in each
        // answer.
        for (String f : FIELDS) o.put(f, p.fields.containsKey(f) ? p.fields.get(f) : JSONObject.NULL);
        o.put("draft", p.draft == null ? JSONObject.NULL : p.draft);
        // hasDraft is also true when only a banner waits. For example, another user's banner
        // upload with no text change gives hasDraft true while draft is null.
        o.put("hasDraft", p.draft != null || p.pendingBanner != null);
        o.put("published", p.published);
        o.put("activated", p.activated);
        o.put("hasBanner", p.banner != null);
        o.put("bannerPending", p.pendingBanner != null);
        return o;
    }

    /**
     * A key that parses as an integer is looked up only by id. For example, "42" with no page 42
     * gives null even if a page is named "42". Any other key matches the first page whose name
     * equals it, ignoring case.
     */
    private Page find(String key) {
        try {
            return pages.get(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            for (Page p : pages.values()) {
                if (p.name.equalsIgnoreCase(key)) return p;
            }
            return null;
        }
    }

    ReplacementServer.Response route(ReplacementServer.Request req) throws Exception {
        synchronized (server) {
            // "/page/abc/banner" splits into ["", "page", "abc", "banner"]. split drops trailing
            // empty strings, so "/page" and "/page/" both give length 2.
            String[] parts = req.path.split("/");
            String m = req.method;
            if (parts.length == 2) { // "/page": create
                return m.equals("POST") ? create(req) : ReplacementServer.Response.error(405, "POST only");
            }
            // Decoding lets names with spaces or %-escapes match. URLDecoder also turns "+" into a
            // space.
            Page page = find(URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
            String action = parts.length > 3 ? parts[3] : "";
            // The page is resolved before the login checks, so an unknown page gives 404 even
            // without a login. The plain GET and the banner GET below need no login.
            if (page == null) return ReplacementServer.Response.error(404, "no such page");
            if (action.equals("banner") && m.equals("GET")) {
                return page.banner == null ? ReplacementServer.Response.error(404, "no banner")
                        : new ReplacementServer.Response(200, page.banner.contentType, page.banner.bytes);
            }
            if (action.isEmpty() && m.equals("GET")) return ReplacementServer.Response.json(200, json(page));
            // Every change needs a login and a verified e-mail.
            if (req.user == null) return ReplacementServer.Response.error(401, "login required");
            if (!req.user.verified) return ReplacementServer.Response.error(405, "e-mail not verified");
            // A moderator counts as owner for every action below.
            boolean owner = req.user.id.equals(page.owner) || req.user.isModerator();
            switch (action) {
                case "":
                    // A break in this switch falls through to the 405 after it.
                    if (!m.equals("PATCH")) break;
                    return change(page, req.json, owner);
                case "contribution":
                    if (!m.equals("POST")) break;
                    return contribute(page, req.json);
                case "banner":
                    if (!m.equals("POST")) break;
                    if (req.files.isEmpty()) return ReplacementServer.Response.error(400, "image missing");
                    // The upload is handed to the server on both paths. An owner's upload replaces
                    // the banner at once. Anyone else's becomes pendingBanner, which a later
                    // upload overwrites.
                    server.keepUpload(req.files.get(0));
                    if (owner) {
                        page.banner = req.files.get(0);
                        return ReplacementServer.Response.json(200, json(page));
                    }
                    page.pendingBanner = req.files.get(0);
                    return ReplacementServer.Response.json(202, json(page));
                case "publish":
                case "activate":
                case "draft":
                    // The owner check comes before the method check, so a non-owner gets 403 even
                    // for a method these actions do not accept.
                    if (!owner) return ReplacementServer.Response.error(403, "owner only");
                    if (action.equals("publish") && (m.equals("POST") || m.equals("DELETE"))) {
                        // POST publishes and DELETE unpublishes. activate can only set true, and
                        // DELETE draft drops both the draft and the pending banner.
                        page.published = m.equals("POST");
                    } else if (action.equals("activate") && m.equals("POST")) {
                        page.activated = true;
                    } else if (action.equals("draft") && m.equals("DELETE")) {
                        page.draft = null;
                        page.pendingBanner = null;
                    } else {
                        break;
                    }
                    return ReplacementServer.Response.json(200, json(page));
                default:
                    // An unknown action gives 404 whatever the method.
                    return ReplacementServer.Response.error(404, "no such action");
            }
            return ReplacementServer.Response.error(405, "method not allowed");
        }
    }

    private ReplacementServer.Response create(ReplacementServer.Request req) throws JSONException {
        if (req.user == null) return ReplacementServer.Response.error(401, "login required");
        if (!req.user.verified) return ReplacementServer.Response.error(405, "e-mail not verified");
        // A missing name and an empty name are both refused with 400.
        String name = req.json.optString("name", "");
        if (name.isEmpty()) return ReplacementServer.Response.error(400, "name missing");
        // The duplicate check goes through find. A name made of digits therefore clashes with the
        // page of that id: for example, "1" gives 409 while page 1 exists.
        if (find(name) != null) return ReplacementServer.Response.error(409, "page exists");
        // The creator becomes owner, and the body's FIELDS values are applied as by an owner's
        // PATCH.
        Page p = add(name, req.user.id);
        applyFields(p.fields, req.json);
        return ReplacementServer.Response.json(200, json(p));
    }

    /** The owner's change applies (200); anyone else's joins the draft (202). "" clears a field. */
    private ReplacementServer.Response change(Page page, JSONObject body, boolean owner) throws JSONException {
        boolean any = false;
        // The body needs at least one FIELDS key, else 400. Other keys are ignored on both paths.
        for (String f : FIELDS) any |= body.has(f);
        if (!any) return ReplacementServer.Response.error(400, "no page field");
        if (owner) {
            applyFields(page.fields, body);
            return ReplacementServer.Response.json(200, json(page));
        }
        // Another user's values go into the draft as sent, including "" or null. A later change to
        // the same key overwrites the earlier one, and fields stay untouched.
        if (page.draft == null) page.draft = new JSONObject();
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            for (String f : FIELDS) if (f.equals(k)) page.draft.put(k, body.get(k));
        }
        return ReplacementServer.Response.json(202, json(page));
    }

    /** A contribution's text ({"text": ...}) joins the draft as "text" for the owner to review (202). */
    private ReplacementServer.Response contribute(Page page, JSONObject body) throws JSONException {
        String text = body.optString("text", "");
        if (text.isEmpty()) return ReplacementServer.Response.error(400, "text missing");
        if (page.draft == null) page.draft = new JSONObject();
        // A new contribution replaces any earlier draft text, while the draft's field changes
        // stay.
        page.draft.put("text", text);
        return ReplacementServer.Response.json(202, json(page));
    }

    private static void applyFields(Map<String, String> fields, JSONObject body) {
        for (String f : FIELDS) {
            if (!body.has(f)) continue;
            String v = body.optString(f, "");
            // A key that is present but "" or null removes the field. For example, {"title": ""}
            // clears the title. isNull covers a JSON null whatever optString returns for it, and
            // non-string values are stored as their text.
            if (v.isEmpty() || body.isNull(f)) fields.remove(f);
            else fields.put(f, v);
        }
    }
}
