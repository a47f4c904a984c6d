// Stand-in for the app's server data store (users, shoots, articles, votes, comments, follows, messages, schedules, files, pushes) and its clock.
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerState {
    public static final int PAGE_SIZE = 10;

    private final Path dir;
    private long offset;
    private int seq, pushSeq;
    final Map<String, Map<String, String>> users = new LinkedHashMap<>(), shoots = new LinkedHashMap<>(),
            articles = new LinkedHashMap<>();
    final List<Map<String, String>> comments = new ArrayList<>(), messages = new ArrayList<>(),
            outbox = new ArrayList<>(), reports = new ArrayList<>(), categories = new ArrayList<>(),
            languages = new ArrayList<>();
    /** "a>b": a follows b, or a blocks b. */
    final Set<String> follows = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
    /** "kind:itemKind:itemId" (kind like, dislike, offensive, fav, reshoot; itemKind S, P or C) to voter ids. */
    final Map<String, Set<String>> votes = new HashMap<>();
    final Map<String, List<String>> userCategories = new HashMap<>(), pushes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    ServerState(Path dir) {
        this.dir = dir;
        reset();
    }

    /** Drops every change and the clock offset, and loads seed.json again. */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(users, shoots, articles, votes, userCategories, pushes, files)) m.clear();
        for (List<?> l : List.of(comments, messages, outbox, reports, categories, languages)) l.clear();
        follows.clear();
        blocks.clear();
        offset = 0;
        seq = 1000;
        try {
            JSONObject seed = new JSONObject(Files.readString(dir.resolve("seed.json")));
            rows(seed, "users").forEach(r -> users.put(r.get("user_id"), r));
            rows(seed, "shoots").forEach(r -> shoots.put(r.get("content_id"), r));
            rows(seed, "articles").forEach(r -> articles.put(r.get("article_id"), r));
            comments.addAll(rows(seed, "comments"));
            messages.addAll(rows(seed, "messages"));
            categories.addAll(rows(seed, "categories"));
            languages.addAll(rows(seed, "languages"));
            for (List<String> f : pairs(seed, "follows")) follows.add(f.get(0) + ">" + f.get(1));
            for (List<String> v : pairs(seed, "votes")) voters(v.get(0), v.get(1), v.get(2)).add(v.get(3));
            JSONObject uc = seed.getJSONObject("user_categories");
            for (Iterator<String> it = uc.keys(); it.hasNext(); ) {
                String u = it.next();
                userCategories.put(u, pairs(uc, u).get(0));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs seed: " + e, e);
        }
    }

    /** Each object of the array as a string map; an "ago" entry (minutes) becomes "dated" (epoch seconds). */
    private List<Map<String, String>> rows(JSONObject seed, String key) throws JSONException {
        List<Map<String, String>> out = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Map<String, String> r = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                r.put(k, o.getString(k));
            }
            String ago = r.remove("ago");
            if (ago != null) r.put("dated", String.valueOf(now() / 1000 - Long.parseLong(ago) * 60));
            out.add(r);
        }
        return out;
    }

    /** An array of string arrays (or one string array) as lists. */
    private static List<List<String>> pairs(JSONObject seed, String key) throws JSONException {
        List<List<String>> out = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        boolean flat = a.length() == 0 || !(a.get(0) instanceof JSONArray);
        for (int i = 0; i < (flat ? 1 : a.length()); i++) {
            JSONArray x = flat ? a : a.getJSONArray(i);
            List<String> l = new ArrayList<>();
            for (int j = 0; j < x.length(); j++) l.add(x.getString(j));
            out.add(l);
        }
        return out;
    }

    // ---- clock and scheduled delivery ----

    public synchronized long now() {
        return System.currentTimeMillis() + offset;
    }

    public synchronized void advanceClock(long ms) {
        offset += ms;
        deliverDue();
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    /**
     * Pending messages and e-mails whose time has come become delivered ("D"); an SMS gives its sender an "SMS"
     * push, a message its recipient a chat push.
     */
    synchronized void deliverDue() {
        long now = now();
        for (Map<String, String> m : messages) {
            if (!"P".equals(m.get("statusflag")) || Long.parseLong(m.get("trigger")) > now) continue;
            m.put("statusflag", "D");
            Map<String, String> from = users.get(m.get("from_userid"));
            if ("Y".equals(m.get("is_sms"))) {
                push(m.get("from_userid"), "SMS", from.get("username"), "mob", m.get("contact_no"), "c_name",
                        m.get("c_name"), "voiceMsg", m.get("message_url"), "Message", unescape(m.get("text_message")),
                        "voice_id", m.get("message_id"));
            } else {
                push(m.get("to_userid"), "DM", from.get("username"), "fromuserid", m.get("to_userid"),
                        "touserid", m.get("from_userid"), "username", from.get("username"));
            }
        }
        for (Map<String, String> e : outbox) {
            if ("P".equals(e.get("status")) && Long.parseLong(e.get("trigger")) <= now) e.put("status", "D");
        }
    }

    /** Stores a push for a user as the JSON string the FCM data entry "message" carries. */
    synchronized void push(String to, String type, String fmusername, String... extra) {
        try {
            JSONObject o = new JSONObject().put("valid", String.valueOf(++pushSeq)).put("notifyType", type)
                    .put("fmusername", fmusername);
            for (int i = 0; i < extra.length; i += 2) o.put(extra[i], extra[i + 1]);
            pushes.computeIfAbsent(to, k -> new ArrayList<>()).add(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Java-escaped text (as the app sends it) back to plain text. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                b.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'u' && i + 5 <= s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
            }
        }
        return b.toString();
    }

    // ---- relations ----

    Set<String> voters(String kind, String itemKind, String id) {
        return votes.computeIfAbsent(kind + ":" + itemKind + ":" + id, k -> new LinkedHashSet<>());
    }

    String count(String kind, String itemKind, String id) {
        return String.valueOf(voters(kind, itemKind, id).size());
    }

    /** Switches a user's vote; true when it is now set. */
    boolean toggle(String kind, String itemKind, String id, String user) {
        Set<String> v = voters(kind, itemKind, id);
        return v.remove(user) ? false : v.add(user);
    }

    public synchronized boolean follows(String a, String b) {
        return follows.contains(a + ">" + b);
    }

    public synchronized boolean blocked(String a, String b) {
        return blocks.contains(a + ">" + b);
    }

    int followerCount(String id) {
        return (int) users.keySet().stream().filter(u -> follows(u, id)).count();
    }

    int followingCount(String id) {
        return (int) users.keySet().stream().filter(u -> follows(id, u)).count();
    }

    boolean live(Map<String, String> c) {
        return !"Y".equals(c.get("isdeleted"));
    }

    String commentCount(String itemType, String id) {
        return String.valueOf(comments.stream()
                .filter(c -> live(c) && itemType.equals(c.get("item_type")) && id.equals(c.get("content_id"))).count());
    }

    /** Keeps an upload and gives the media path it is served under. */
    synchronized String store(String name, byte[] data) {
        String path = "uploads/" + nextId() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, data);
        return path;
    }

    // ---- getters for tests ----

    /** Media file under a path (uploads first, then stubs/media), or null. */
    public synchronized byte[] file(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (files.containsKey(p)) return files.get(p);
        Path media = dir.resolve("media").normalize(), f = media.resolve(p).normalize();
        try {
            return f.startsWith(media) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The push JSON strings stored for a user, oldest first (due schedules are delivered first). */
    public synchronized List<String> pushesFor(String userId) {
        deliverDue();
        return new ArrayList<>(pushes.getOrDefault(userId, List.of()));
    }

    /** A copy of the user with this username (keys user_id, username, password, email, name, lang, details...), or null. */
    public synchronized Map<String, String> userByName(String username) {
        return users.values().stream().filter(u -> u.get("username").equalsIgnoreCase(username)).findFirst()
                .map(LinkedHashMap::new).orElse(null);
    }

    /** Copies of all messages (keys message_id, from_userid, to_userid, text_message, message_url, statusflag, is_sms, trigger...). */
    public synchronized List<Map<String, String>> messages() {
        deliverDue();
        return copy(messages);
    }

    /** Copies of the scheduled e-mails (keys from_userid, email, c_name, text_message, message_url, trigger, status P/D). */
    public synchronized List<Map<String, String>> outbox() {
        deliverDue();
        return copy(outbox);
    }

    /** Copies of the abuse reports (the request's fields). */
    public synchronized List<Map<String, String>> reports() {
        return copy(reports);
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> l) {
        List<Map<String, String>> out = new ArrayList<>();
        l.forEach(m -> out.add(new LinkedHashMap<>(m)));
        return out;
    }
}
