package app.pageedit;

import com.tortetor.utils.TorteTor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community page (a place of the map) as the server sends it: GET /page/{id or name}. The
 * callbacks change it after a request succeeds; save() keeps the last state on the device.
 */
public class CommunityPage {
    static final String[] TEXT_FIELDS = {"title", "subtitle", "heading", "caption", "note", "footer", "link", "key", "meta", "group"};

    public int id;
    public String name;
    public String title, subtitle, heading, caption, note, footer, link, key, meta, group;
    public String draft;
    public boolean hasDraft, published, activated, hasBanner, bannerPending;

    /** Null when the text is not a page. */
    public static CommunityPage parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            CommunityPage page = new CommunityPage();
            page.id = o.getInt("id");
            page.name = o.getString("name");
            page.title = text(o, "title");
            page.subtitle = text(o, "subtitle");
            page.heading = text(o, "heading");
            page.caption = text(o, "caption");
            page.note = text(o, "note");
            page.footer = text(o, "footer");
            page.link = text(o, "link");
            page.key = text(o, "key");
            page.meta = text(o, "meta");
            page.group = text(o, "group");
            page.draft = text(o, "draft");
            page.hasDraft = o.optBoolean("hasDraft");
            page.published = o.optBoolean("published");
            page.activated = o.optBoolean("activated");
            page.hasBanner = o.optBoolean("hasBanner");
            page.bannerPending = o.optBoolean("bannerPending");
            return page;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The stored copy of a page, by id or name; null if none. */
    static CommunityPage load(String idOrName) {
        String json = TorteTor.getStringPref("communityPage/" + idOrName, "");
        return json.equals("") ? null : parse(json);
    }

    private static String text(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name, null);
    }

    String get(String field) {
        switch (field) {
            case "title": return title;
            case "subtitle": return subtitle;
            case "heading": return heading;
            case "caption": return caption;
            case "note": return note;
            case "footer": return footer;
            case "link": return link;
            case "key": return key;
            case "meta": return meta;
            default: return group;
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id).put("name", name).put("draft", draft).put("hasDraft", hasDraft).put("published", published)
                    .put("activated", activated).put("hasBanner", hasBanner).put("bannerPending", bannerPending);
            for (String field : TEXT_FIELDS) o.put(field, get(field));
        } catch (JSONException e) {
            // only finite values are put
        }
        return o;
    }

    /** Keeps the page under its id and its name, for the next time it is opened. */
    public void save() {
        String json = toJson().toString();
        TorteTor.setStringPref("communityPage/" + id, json);
        TorteTor.setStringPref("communityPage/" + name, json);
    }
}
