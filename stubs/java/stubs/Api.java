// Stand-in for the app's web service endpoints: each JSON reply is computed from ServerState.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    private static final String[] PERSON = {"username", "dated", "profile_pic_s", "user_id", "intro", "dob", "sex",
            "city", "country", "voice_intro"};
    private final ServerState s;

    Api(ServerState s) {
        this.s = s;
    }

    /** The reply for an endpoint path, or null when the path is no endpoint. file is the "uploadedfile" part (name, data) or null. */
    JSONObject handle(String path, Map<String, String> p, Object[] file) throws JSONException {
        switch (path.replaceFirst("^/webserviceAndroid/", "/")) { // the paths are matched without this prefix
            case "/PreviewShoot": return feed(p, sh -> true);
            case "/home_v1": {
                String lang = p.get("lang");
                return feed(p, sh -> lang.isEmpty() || lang.equals("null") || lang.equals(sh.get("lang")));
            }
            case "/NewShoot_v1": {
                String me = p.get("current_userid");
                return feed(p, sh -> s.follows(me, sh.get("userid"))
                        || s.voters("reshoot", "S", sh.get("content_id")).stream().anyMatch(r -> s.follows(me, r)));
            }
            case "/FavoriteShoot_v1":
                return feed(p, sh -> s.voters("fav", "S", sh.get("content_id")).contains(p.get("current_userid")));
            case "/DeleteShoot_v1": return feed(p, sh -> p.get("current_userid").equals(sh.get("userid")));
            case "/CommentedShoot_v1":
                return feed(p, sh -> s.comments.stream().anyMatch(c -> s.live(c) && "S".equals(c.get("item_type"))
                        && sh.get("content_id").equals(c.get("content_id")) && p.get("current_userid").equals(c.get("userid"))));
            case "/HomeSearch": {
                String q = p.get("search_params").replace("#", "").trim().toLowerCase();
                return feed(p, sh -> !q.isEmpty() && sh.get("tags").replace("#", "").toLowerCase().contains(q));
            }
            case "/likeController": return vote("like", p);
            case "/dislikeController": return vote("dislike", p);
            case "/favoritecontent": return vote("fav", p);
            case "/offendController": return vote("offensive", p);
            case "/reshootController": return vote("reshoot", p);
            case "/undoAudio": {
                Map<String, String> sh = s.shoots.get(p.get("itemid"));
                boolean own = sh != null && sh.get("userid").equals(p.get("submittedby"));
                if (own) s.shoots.remove(p.get("itemid"));
                return obj("success", own ? "1" : "0");
            }
            case "/People": return people(p, u -> true, Comparator.comparing((Map<String, String> u) -> -num(u.get("dated"))));
            case "/PeopleSearch": {
                String q = p.get("search_params").trim().toLowerCase();
                return people(p, u -> !q.isEmpty() && (u.get("username") + " " + u.get("name")).toLowerCase().contains(q),
                        Comparator.comparing(u -> u.get("username")));
            }
            case "/MostFollowed": {
                List<JSONObject> rows = new ArrayList<>();
                for (Map<String, String> u : sorted(s.users.values(), u -> true,
                        Comparator.comparing((Map<String, String> u) -> -s.followerCount(u.get("user_id"))))) {
                    rows.add(person(u).put("userid", u.get("user_id"))
                            .put("mostcount", String.valueOf(s.followerCount(u.get("user_id")))));
                }
                return page(rows, p);
            }
            case "/followers": case "/following": {
                boolean in = path.endsWith("followers");
                String id = p.get("userid");
                List<JSONObject> rows = new ArrayList<>();
                for (String f : reversed(s.follows)) {
                    String[] ab = f.split(">");
                    if (!(in ? ab[1] : ab[0]).equals(id)) continue;
                    JSONObject row = person(s.users.get(in ? ab[0] : ab[1]));
                    rows.add(in ? row.put("blocked", s.blocked(id, ab[0]) ? "B" : "U") : row.put("following_status", "A"));
                }
                return page(rows, p);
            }
            case "/userprofile": {
                Map<String, String> u = s.users.get(p.get("userid"));
                if (u == null) return obj("success", "0", "posts", new JSONArray());
                String id = u.get("user_id");
                JSONObject o = pick(u, "user_id", "intro", "city", "country", "voice_intro", "username")
                        .put("name", u.get("name")).put("profile_pic", u.get("profile_pic_s"))
                        .put("followercount", String.valueOf(s.followerCount(id)))
                        .put("followingcount", String.valueOf(s.followingCount(id)))
                        .put("shootcount", String.valueOf(s.shoots.values().stream().filter(sh -> id.equals(sh.get("userid"))).count()))
                        .put("following_status", s.follows(p.get("current_userid"), id) ? "A" : "I");
                return obj("success", "1", "posts", new JSONArray().put(o));
            }
            case "/restFollowControllerAndroid": {
                String me = p.get("current_user_id"), them = p.get("user_following_id");
                if (pair(me, them)) { // a blocked user can still unfollow, but not follow
                    if (p.get("unfollow").equals("I")) s.follows.remove(me + ">" + them);
                    else if (!s.blocked(them, me)) s.follows.add(me + ">" + them);
                }
                boolean now = s.follows(me, them);
                return obj("hiddenStatus", now ? "I" : "U");
            }
            case "/restBlockUserAndroid": {
                String me = p.get("current_user_id"), them = p.get("user_following_id");
                if (pair(me, them)) {
                    if (p.get("block").equals("U")) s.blocks.remove(me + ">" + them);
                    else s.blocks.add(me + ">" + them);
                }
                return obj("BlockStatus", s.blocked(me, them) ? "B" : "U");
            }
            case "/AbusiveReporting": {
                String me = p.get("current_userid"), them = p.get("against_uid");
                if (!pair(me, them)) return obj("success", 0, "message", "Unknown user");
                Map<String, String> r = new LinkedHashMap<>(p);
                r.put("dated", String.valueOf(s.now() / 1000));
                s.reports.add(r);
                if (p.get("user_type").equals("B")) s.blocks.add(me + ">" + them);
                return obj("success", 1, "message", "Thank you for reporting " + s.users.get(them).get("username") + ". We will review it.");
            }
            case "/notifyuser": {
                String from = p.get("fmuserid"), to = p.get("touserid");
                boolean ok = pair(from, to) && !s.blocked(to, from);
                if (ok) s.push(to, p.get("notifyType"), p.get("fmusername"), "fromuserid", to, "touserid", from, "username", p.get("fmusername"));
                return obj("success", ok ? "1" : "0");
            }
            case "/ActivityLog": {
                String from = p.get("userid"), to = p.get("postuserid"), action = p.get("action");
                boolean ok = pair(from, to) && (action.equals("LIKE") || action.equals("FAV"));
                if (ok) s.push(to, action, p.get("username"));
                return obj("success", ok ? "1" : "0");
            }
            case "/registerToken": { // the device's FCM token, kept on its signed-in user
                Map<String, String> u = s.users.get(p.get("userid"));
                if (u != null) u.put("token", p.get("token"));
                return obj("success", u != null ? "1" : "0");
            }
            case "/Message": return inbox(p);
            case "/MessageConversation": {
                String a = p.get("userid"), b = p.get("touserid");
                List<JSONObject> rows = new ArrayList<>();
                for (Map<String, String> m : sorted(s.messages, m -> m.get("from_userid").equals(a) && m.get("to_userid").equals(b)
                        || m.get("from_userid").equals(b) && m.get("to_userid").equals(a), byDate(false))) {
                    rows.add(message(m, m.get("from_userid"), "statusflag", "is_sms", "contact_no"));
                }
                return page(rows, p);
            }
            case "/composeTo": case "/composeToFuture": {
                String me = p.get("userid"), q = p.get("searched").trim().toLowerCase();
                JSONArray rows = new JSONArray();
                for (Map<String, String> u : s.users.values()) {
                    String id = u.get("user_id");
                    if (s.follows(id, me) && !s.blocked(me, id) && !s.blocked(id, me)
                            && (u.get("username") + " " + u.get("name")).toLowerCase().contains(q)) {
                        rows.put(pick(u, "username", "profile_pic_s", "user_id", "name"));
                    }
                }
                JSONObject o = obj("success", rows.length() > 0 ? "1" : "0", "posts", rows);
                return path.endsWith("Future") ? o.put("servertime", String.valueOf(s.now())) : o;
            }
            case "/mobileUploadAndroid": return send(p, file, "N", false);
            case "/AddFutureMessageAndroid": return send(p, file, "N", true);
            case "/AddFutureSMSAndroid": return send(p, file, "Y", true);
            case "/SendFutureMailAndroid": {
                long at = trigger(p.get("triggerdate"));
                String fail = !s.users.containsKey(p.get("from_userid")) ? "Unknown user"
                        : !p.get("email").contains("@") ? "Please enter a valid e-mail address"
                        : p.get("textMessage").isEmpty() && file == null ? "Please enter a message"
                        : at < s.now() - 60_000 ? "Please pick a time in the future" : null;
                if (fail != null) return obj("success", "0", "messages", fail);
                Map<String, String> e = new LinkedHashMap<>();
                for (String k : new String[] {"from_userid", "email", "c_name"}) e.put(k, p.get(k));
                e.put("text_message", p.get("textMessage"));
                e.put("message_url", store(file));
                e.put("trigger", String.valueOf(at));
                e.put("status", "P");
                s.outbox.add(e);
                return obj("success", "1", "messages", "E-mail to " + p.get("email") + " scheduled");
            }
            case "/voicecomments": {
                List<JSONObject> rows = new ArrayList<>();
                for (Map<String, String> c : sorted(s.comments, c -> s.live(c) && c.get("item_type").equals(p.get("itemType"))
                        && c.get("content_id").equals(p.get("content_id")), Comparator.comparing(c -> c.get("hierrarchy")))) {
                    JSONObject o = pick(c, "content_id", "comment_id", "userid", "voiceortext", "parentid", "nested", "comment_url",
                            "text", "dated", "hierrarchy", "depth", "isdeleted", "page_map", "page_link", "item_type");
                    Map<String, String> u = s.users.get(c.get("userid"));
                    o.put("username", u.get("username")).put("profile_pic_s", u.get("profile_pic_s"));
                    counts(o, "C", c.get("comment_id"));
                    o.remove("favcount");
                    rows.add(o);
                }
                return page(rows, p);
            }
            case "/AddVoiceComment": case "/AddvoicereplyonlyAndroid": return comment(p, file);
            case "/EditComment": {
                Map<String, String> c = s.comments.stream().filter(x -> x.get("comment_id").equals(p.get("itemid"))).findFirst().orElse(null);
                boolean own = c != null && s.live(c) && c.get("userid").equals(p.get("submittedby"));
                if (own) c.put("isdeleted", "Y");
                return obj("success", own ? "1" : "0");
            }
            case "/BrowseByCategory": {
                JSONArray rows = new JSONArray();
                s.categories.forEach(c -> rows.put(new JSONObject(c)));
                return obj("success", "1", "posts", rows);
            }
            case "/getcategoryids": {
                JSONArray rows = new JSONArray();
                for (String id : s.userCategories.getOrDefault(p.get("userid"), List.of())) rows.put(obj("category_id", id));
                return obj("posts", rows);
            }
            case "/savecategories": {
                if (!s.users.containsKey(p.get("user_id"))) return obj("message", "Unknown user");
                List<String> ids = new ArrayList<>();
                for (String id : p.get("categoryoptions").split(Pattern.quote("%!$@^"))) {
                    if (s.categories.stream().anyMatch(c -> c.get("category_id").equals(id.trim()))) ids.add(id.trim());
                }
                s.userCategories.put(p.get("user_id"), ids);
                return obj("message", ids.size() + " categories saved");
            }
            case "/BrowsePost": return articles(p, a -> a.get("category_id").equals(p.get("category_id")));
            case "/Posts": {
                String q = p.get("tagsearch").replace("#", "").trim().toLowerCase();
                return articles(p, a -> q.isEmpty() || q.equals("null")
                        || (a.get("tags") + " " + a.get("article_headline")).replace("#", "").toLowerCase().contains(q));
            }
            case "/LanguageDisplay": {
                JSONArray rows = new JSONArray();
                s.languages.forEach(l -> rows.put(pick(l, "name", "code")));
                return obj("posts", rows);
            }
            case "/LanguageUpdate": {
                Map<String, String> u = s.users.get(p.get("userid"));
                Map<String, String> l = s.languages.stream().filter(x -> x.get("code").equals(p.get("langCode"))).findFirst().orElse(null);
                if (u == null || l == null) {
                    return obj("LangSettingSuccess", 0, "LangSettingMessage", u == null ? "Unknown user" : "Unknown language");
                }
                u.put("lang", l.get("code"));
                return obj("LangSettingSuccess", 1, "LangSettingMessage", "Language saved");
            }
            case "/ResetPassword": {
                Map<String, String> u = s.users.get(p.get("current_userid"));
                String fail = u == null ? "Unknown user" : !u.get("password").equals(p.get("oldpassword")) ? "Old password is incorrect"
                        : p.get("newpassword").length() < 5 ? "New password must contain at least 5 characters" : null;
                if (fail != null) return obj("success", "0", "message", fail);
                u.put("password", p.get("newpassword"));
                return obj("success", "1", "message", "Password changed");
            }
            case "/checkUsername": case "/updateUsername": { // the update also sends the user's id
                boolean update = path.endsWith("/updateUsername");
                String name = p.get("username").trim();
                Map<String, String> u = s.users.get(p.getOrDefault("userid", ""));
                String fail = !name.matches("\\w{5,20}") ? "Username must be 5 to 20 letters, digits or _"
                        : s.userByName(name) != null ? name + " is already taken" : update && u == null ? "Unknown user" : null;
                if (update && fail == null) u.put("username", name);
                return obj("success", fail == null ? 1 : 0, "message", fail == null ? name + (update ? " is your new username" : " is available") : fail);
            }
            case "/login": {
                String name = p.get("username");
                Map<String, String> u = s.users.values().stream().filter(x -> (x.get("username").equalsIgnoreCase(name)
                        || x.get("email").equalsIgnoreCase(name)) && x.get("password").equals(p.get("password"))).findFirst().orElse(null);
                if (u == null) return obj("success", 0, "current_user_id", "", "validusername", "", "lang_pref", "", "details", 0,
                        "message", name.isEmpty() ? "Please enter your username" : "Invalid username or password");
                return obj("success", 1, "current_user_id", u.get("user_id"), "validusername", u.get("username"), "lang_pref",
                        u.get("lang"), "details", num(u.get("details")), "message", "Welcome " + u.get("username"));
            }
            case "/register": {
                String name = p.get("username").trim(), mail = p.get("email").trim();
                String fail = !name.matches("\\w{5,20}") ? "Username must be 5 to 20 letters, digits or _"
                        : !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please enter a valid e-mail address"
                        : p.get("password").length() < 5 ? "Password must contain at least 5 characters"
                        : s.userByName(name) != null ? "Username " + name + " is already taken"
                        : s.users.values().stream().anyMatch(u -> u.get("email").equalsIgnoreCase(mail))
                        ? "This e-mail address is already registered" : null;
                if (fail != null) return obj("success", 0, "userid", "", "message", fail);
                String id = s.nextId();
                Map<String, String> u = new LinkedHashMap<>();
                for (String k : PERSON) u.put(k, "");
                u.putAll(Map.of("user_id", id, "username", name, "password", p.get("password"), "email", mail, "name", "",
                        "lang", "en", "details", "0", "dated", String.valueOf(s.now() / 1000), "device", p.get("api_device")));
                s.users.put(id, u);
                return obj("success", 1, "userid", id, "message", "Account created. Welcome " + name);
            }
            case "/CheckDetails": {
                Map<String, String> u = s.users.get(p.get("current_userid"));
                boolean done = u != null && u.get("details").equals("1");
                return obj("success", done ? 1 : 0, "message",
                        u == null ? "Unknown user" : done ? "Welcome back " + u.get("name") : "Please complete your profile");
            }
            case "/ProfileImageVoiceAndroid": {
                Map<String, String> u = s.users.get(p.get("user_id"));
                if (u == null || file == null) return null;
                u.put("image".equals(p.get("type")) ? "profile_pic_s" : "voice_intro", store(file));
                return obj("success", "1");
            }
            case "/ProfileNew": {
                Map<String, String> u = s.users.get(p.get("current_userid"));
                if (u == null) return obj("success", 0, "message", "Unknown user");
                if (p.containsKey("name") && p.get("name").trim().isEmpty()) return obj("success", 0, "message", "Please enter your name");
                for (String k : new String[] {"name", "intro", "city", "country", "dob", "sex"}) if (p.containsKey(k)) u.put(k, p.get(k).trim());
                if (p.containsKey("name")) u.put("details", "1");
                return obj("success", 1, "message", "Profile saved");
            }
            default: return null;
        }
    }

    /** A non-API resource for a GET path ({contentType, bytes}): a media file, an article page, or a message's voice link. */
    Object[] resource(String path) {
        byte[] f = s.file(path);
        if (f != null) return new Object[] {type(path), f};
        String[] seg = path.split("/");
        Map<String, String> a = seg.length == 3 && seg[1].equals("article") ? s.articles.get(seg[2]) : null;
        if (a != null) {
            String html = "<html><body><h1>" + a.get("article_headline") + "</h1><p>" + a.get("article_description") + "</p></body></html>";
            return new Object[] {"text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
        }
        if (seg.length == 3 && seg[2].equals("1")) {
            for (Map<String, String> m : s.messages) {
                if (m.get("message_id").equals(seg[1]) && !m.get("message_url").isEmpty()) return resource("/" + m.get("message_url"));
            }
        }
        return null;
    }

    static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return Map.of("png", "image/png", "jpg", "image/jpeg", "mp3", "audio/mpeg", "mp4", "video/mp4", "wav", "audio/wav",
                "3gp", "audio/3gpp").getOrDefault(ext, "application/octet-stream");
    }

    // ---- endpoint groups ----

    private JSONObject feed(Map<String, String> p, Predicate<Map<String, String>> f) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map<String, String> sh : sorted(s.shoots.values(), f, byDate(true))) {
            Map<String, String> u = s.users.get(sh.get("userid"));
            JSONObject o = pick(sh, "image_path", "views", "tags", "dated", "userid", "content_url", "content_id",
                    "content_description", "image_path_m", "shoot_type", "article_path", "video_path", "media_type");
            o.put("username", u.get("username")).put("profile_pic_s", u.get("profile_pic_s"));
            counts(o, "S", sh.get("content_id"));
            o.put("reshoot", s.count("reshoot", "S", sh.get("content_id"))).put("comments", s.commentCount("S", sh.get("content_id")));
            rows.add(o);
        }
        return page(rows, p);
    }

    private JSONObject articles(Map<String, String> p, Predicate<Map<String, String>> f) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map<String, String> a : sorted(s.articles.values(), f, byDate(true))) {
            String id = a.get("article_id");
            Map<String, String> u = s.users.get(a.get("submitted_userid"));
            JSONObject o = pick(a, "article_id", "image_path", "article_headline", "article_description", "views", "tags",
                    "submitted_userid", "dated", "category_id");
            o.put("article_path", "https://site.example/article/" + id).put("image_path_resized", a.get("image_path"))
                    .put("image_height", "48").put("image_width", "48")
                    .put("image_type", a.get("image_path").substring(a.get("image_path").lastIndexOf('.') + 1))
                    .put("div_id", "article_" + id).put("userid", u.get("user_id")).put("username", u.get("username"))
                    .put("profile_pic_s", u.get("profile_pic_s")).put("comments", s.commentCount("P", id));
            counts(o, "P", id);
            rows.add(o);
        }
        return page(rows, p);
    }

    private JSONObject vote(String kind, Map<String, String> p) throws JSONException {
        String type = p.get("itemtype"), id = p.get("itemid"), user = p.get("submittedby");
        String k = type.startsWith("C") ? "C" : type;
        boolean exists = k.equals("S") ? s.shoots.containsKey(id) : k.equals("P") ? s.articles.containsKey(id)
                : k.equals("C") && s.comments.stream().anyMatch(c -> c.get("comment_id").equals(id));
        return obj("count", exists && s.users.containsKey(user) && s.toggle(kind, k, id, user) ? "1" : "0");
    }

    private JSONObject people(Map<String, String> p, Predicate<Map<String, String>> f, Comparator<Map<String, String>> order)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map<String, String> u : sorted(s.users.values(), f, order)) {
            rows.add(person(u).put("followercount", String.valueOf(s.followerCount(u.get("user_id"))))
                    .put("followingcount", String.valueOf(s.followingCount(u.get("user_id")))));
        }
        return page(rows, p);
    }

    private JSONObject person(Map<String, String> u) throws JSONException {
        return pick(u, PERSON).put("name", u.get("name"));
    }

    /** Inbox: the latest message of each conversation, newest first; pending ones only for their sender. */
    private JSONObject inbox(Map<String, String> p) throws JSONException {
        String me = p.get("userid");
        Map<String, Map<String, String>> latest = new LinkedHashMap<>();
        for (Map<String, String> m : sorted(s.messages, m -> m.get("from_userid").equals(me)
                || m.get("to_userid").equals(me) && !"P".equals(m.get("statusflag")), byDate(true))) {
            latest.putIfAbsent(m.get("from_userid").equals(me) ? m.get("to_userid") : m.get("from_userid"), m);
        }
        List<JSONObject> rows = new ArrayList<>();
        latest.forEach((partner, m) -> rows.add(message(m, partner, "message_id")));
        return page(rows, p);
    }

    /** A message row shown with the user "who" (name, picture, userid). */
    private JSONObject message(Map<String, String> m, String who, String... extra) {
        try {
            Map<String, String> u = s.users.get(who);
            JSONObject o = pick(m, "dated", "message_url", "text_message", "from_userid", "to_userid").put("userid", who)
                    .put("username", u.get("username")).put("profile_pic_s", u.get("profile_pic_s"));
            for (String k : extra) o.put(k, m.get(k));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message now or (scheduled) at triggerdate; an SMS is a scheduled message to oneself. */
    private JSONObject send(Map<String, String> p, Object[] file, String sms, boolean scheduled) throws JSONException {
        String from = p.get("from_userid"), to = p.get("to_userid");
        long at = scheduled ? trigger(p.get("triggerdate")) : s.now();
        String fail = !pair(from, to) && !(sms.equals("Y") && from.equals(to) && s.users.containsKey(from)) ? "Unknown user"
                : s.blocked(to, from) ? "You can not message this user"
                : p.get("textMessage").isEmpty() && file == null ? "Please enter a message or record your voice"
                : sms.equals("Y") && p.get("mob").trim().isEmpty() ? "Please enter a mobile number"
                : at < s.now() - 60_000 ? "Please pick a time in the future" : null;
        if (fail != null) return obj("success", "0", "messages", fail);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("message_id", s.nextId());
        m.put("from_userid", from);
        m.put("to_userid", to);
        m.put("text_message", p.get("textMessage"));
        m.put("message_url", store(file));
        m.put("dated", String.valueOf(at / 1000));
        m.put("trigger", String.valueOf(at));
        m.put("statusflag", scheduled ? "P" : "D");
        m.put("is_sms", sms);
        m.put("contact_no", sms.equals("Y") ? p.get("mob") : "");
        m.put("c_name", sms.equals("Y") ? p.get("c_name") : "");
        s.messages.add(m);
        s.deliverDue();
        return obj("success", "1", "messages", !scheduled ? "Message sent" : sms.equals("Y") ? "SMS reminder scheduled" : "Message scheduled");
    }

    /** A text (textval) or voice comment; threadtype "old" replies to the comment whose hierrarchy is hierrarchyval. */
    private JSONObject comment(Map<String, String> p, Object[] file) throws JSONException {
        String type = p.get("item_type"), content = p.get("article_id"), text = p.get("textval");
        boolean exists = type.equals("S") ? s.shoots.containsKey(content) : type.equals("P") && s.articles.containsKey(content);
        List<Map<String, String>> thread = s.comments.stream()
                .filter(c -> c.get("item_type").equals(type) && c.get("content_id").equals(content)).collect(Collectors.toList());
        Map<String, String> parent = null;
        if (p.get("threadtype").equals("old")) {
            parent = thread.stream().filter(c -> s.live(c) && c.get("hierrarchy").equals(p.get("hierrarchyval"))).findFirst().orElse(null);
        }
        String fail = !s.users.containsKey(p.get("user_id")) || !exists ? "Unknown user or post"
                : p.get("threadtype").equals("old") && parent == null ? "The comment you reply to is gone"
                : text.isEmpty() && file == null ? "Please enter a comment" : null;
        if (fail != null) return obj("success", "0", "message", fail);
        String prefix = parent == null ? "" : parent.get("hierrarchy") + ".";
        long siblings = thread.stream().filter(c -> c.get("hierrarchy").matches(Pattern.quote(prefix) + "\\d+")).count();
        String voice = store(file);
        Map<String, String> c = new LinkedHashMap<>();
        c.put("comment_id", s.nextId());
        c.put("content_id", content);
        c.put("item_type", type);
        c.put("userid", p.get("user_id"));
        c.put("voiceortext", voice.isEmpty() ? "T" : "V");
        c.put("parentid", parent == null ? "0" : parent.get("comment_id"));
        c.put("nested", parent == null ? "0" : "Y");
        c.put("comment_url", voice);
        c.put("text", text);
        c.put("dated", String.valueOf(s.now() / 1000));
        c.put("hierrarchy", prefix + String.format("%05d", siblings + 1));
        c.put("depth", parent == null ? "0" : String.valueOf(num(parent.get("depth")) + 1));
        c.put("isdeleted", "N");
        c.put("page_map", "0");
        c.put("page_link", "0");
        s.comments.add(c);
        return obj("success", "1", "message", "Comment posted");
    }

    // ---- helpers ----

    /** Keeps the uploaded file; its media path, or "" without one. */
    private String store(Object[] file) {
        return file == null ? "" : s.store((String) file[0], (byte[]) file[1]);
    }

    private boolean pair(String a, String b) {
        return s.users.containsKey(a) && s.users.containsKey(b) && !a.equals(b);
    }

    /** triggerdate (epoch seconds, as the app's comments say the server takes it) as epoch milliseconds; -1 when not a number. */
    private static long trigger(String t) {
        try {
            return Long.parseLong(t.trim()) * 1000;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long num(String v) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Comparator<Map<String, String>> byDate(boolean newestFirst) {
        Comparator<Map<String, String>> c = Comparator.comparing((Map<String, String> m) -> num(m.get("dated")))
                .thenComparing(m -> num(m.getOrDefault("message_id", m.getOrDefault("content_id", m.getOrDefault("article_id", "0")))));
        return newestFirst ? c.reversed() : c;
    }

    private static List<Map<String, String>> sorted(java.util.Collection<Map<String, String>> rows,
                                                    Predicate<Map<String, String>> f, Comparator<Map<String, String>> order) {
        return rows.stream().filter(f).sorted(order).collect(Collectors.toList());
    }

    private static List<String> reversed(java.util.Collection<String> c) {
        List<String> l = new ArrayList<>(c);
        java.util.Collections.reverse(l);
        return l;
    }

    private void counts(JSONObject o, String kind, String id) throws JSONException {
        o.put("likes", s.count("like", kind, id)).put("dislikes", s.count("dislike", kind, id))
                .put("offensive", s.count("offensive", kind, id)).put("favcount", s.count("fav", kind, id));
    }

    /** One page (PAGE_SIZE rows, page 1-based from "page"): success "1" with posts, or "0" with an empty posts array. */
    private static JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
        int page = (int) Math.max(1, num(p.get("page")));
        JSONArray posts = new JSONArray();
        for (int i = (page - 1) * ServerState.PAGE_SIZE; i < Math.min(rows.size(), page * ServerState.PAGE_SIZE); i++) posts.put(rows.get(i));
        return obj("success", posts.length() > 0 ? "1" : "0", "posts", posts);
    }

    private static JSONObject pick(Map<String, String> m, String... keys) {
        try {
            JSONObject o = new JSONObject();
            for (String k : keys) o.put(k, m.getOrDefault(k, ""));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
