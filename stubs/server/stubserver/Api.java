// Stand-in replacement of the app's server: the in-memory store, its seed data and the REST endpoints under /api/.
package stubserver;

import com.google.gson.*;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;

class Api {
    static final Gson GSON = new Gson();
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("auth/login", "auth/signup", "auth/membersignup",
            "auth/guestsignup", "auth/resetpassword", "auth/confirmuser", "auth/refresh", "countrylists", "checkmember"));
    static final String[] USER = {"email", "status", "system_role", "otp_verifiy_id", "name", "company", "address", "phone",
            "description", "profile_picture", "business_card_pic", "push_notification", "email_notification"};
    static final String[] DETAIL = {"name", "company", "address", "phone", "description", "profile_picture", "business_card_pic"};
    static final String[] EDIT = {"email", "password", "otp_verifiy_id", "name", "company", "address", "phone", "description"};
    static final String[] TEXT = {"demand_or_supply", "description", "status"}, IMAGES = {"image_one", "image_two", "image_three", "image_four"},
            RANGE = {"min_price", "max_price", "carat_min", "carat_max", "stone_min", "stone_max"};

    static class U { int id, parent, country, region; Map<String, String> f = new HashMap<>(); List<UP> prods = new ArrayList<>(); List<String[]> refs = new ArrayList<>();
        String s(String k) { return f.getOrDefault(k, ""); } }
    static class UP { int id, user, product; String state = "Pending", role = "member"; Set<Integer> acted = new HashSet<>(); }
    static class Post { int id, user, product; String created; Map<String, String> f = new HashMap<>(); List<Integer> attrs = new ArrayList<>(); }
    static class Conv { int id, type; Set<Integer> members = new HashSet<>(); List<Msg> msgs = new ArrayList<>(); }
    static class Msg { int id, conv, user, read; String text, time; List<Map<String, Object>> att = new ArrayList<>(); }
    static class Inv { String email, created; int by, user; }

    final StubServer srv;
    int seq = 100;
    final Map<Integer, U> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Long> born = new HashMap<>();
    final Map<String, String> resets = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<String, JsonObject> favs = new HashMap<>();
    final Map<Integer, Conv> convs = new LinkedHashMap<>();
    final List<Inv> invs = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Integer, String> places = new HashMap<>(), titles = new HashMap<>();
    final Map<Integer, JsonObject> attrs = new HashMap<>();
    final JsonArray countries = new JsonArray(), products = new JsonArray(), grays = new JsonArray(), videos = new JsonArray();

    Api(StubServer srv) { this.srv = srv; seed(); }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return j;
    }

    static JsonObject res(int code, String msg, Object... kv) {
        JsonObject j = o("status_code", code, "message", msg);
        o(kv).entrySet().forEach(e -> j.add(e.getKey(), e.getValue()));
        return j;
    }

    static String now() { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now(ZoneOffset.UTC)); }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    static Double dbl(String s) { try { return Double.valueOf(s.trim()); } catch (Exception e) { return null; } }

    static String str(JsonObject j, String k) { return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : ""; }

    synchronized String save(String name, byte[] data) {
        String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String path = "/uploads/" + (++seq) + (ext.length() <= 5 ? ext : ".jpg");
        files.put(path, data);
        return path;
    }

    U byEmail(String e) { return users.values().stream().filter(u -> u.s("email").equalsIgnoreCase(e.trim())).findFirst().orElse(null); }

    Inv invite(String e) { return invs.stream().filter(i -> i.user == 0 && i.email.equalsIgnoreCase(e.trim())).findFirst().orElse(null); }

    Conv social() {
        for (Conv c : convs.values()) if (c.type == 2) return c;
        Conv c = new Conv();
        c.id = ++seq;
        c.type = 2;
        convs.put(c.id, c);
        return c;
    }

    boolean approver(U u, int product) {
        return u.prods.stream().anyMatch(x -> x.product == product && x.state.equals("Approved") && !x.role.equals("member"));
    }

    JsonArray refs(U u) {
        JsonArray a = new JsonArray();
        for (String[] r : u.refs) a.add(o("name", r[0], "company_name", r[1], "phone", r[2]));
        return a;
    }

    JsonObject user(U u) {
        if (u == null) return null;
        JsonObject j = o("id", u.id, "user_id", u.id, "parent_user_id", u.parent, "country", places.get(u.country), "region", places.get(u.region));
        JsonObject d = o("user_id", u.id, "country", places.get(u.country), "region", places.get(u.region));
        for (String k : USER) j.addProperty(k, u.s(k));
        for (String k : DETAIL) d.addProperty(k, u.s(k));
        JsonArray pi = new JsonArray();
        for (UP x : u.prods) pi.add(o("id", x.id, "product_id", x.product, "title", titles.get(x.product), "icon", "", "status", "Active", "approval_status", x.state, "product_role", x.role));
        j.add("product_info", pi);
        j.add("user_reference", refs(u));
        j.add("user_detail", d);
        return j;
    }

    JsonObject session(U u, Req r, String msg) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.id);
        born.put(t, System.currentTimeMillis());
        if (r.has("device_id")) u.f.put("device_id", r.s("device_id"));
        return res(200, msg, "token", t, "user", user(u), "payment_mode", "ON", "trial_period_end", "");
    }

    U newUser(Req r, String role) {
        U u = new U();
        u.id = ++seq;
        String[] init = {"status", "Active", "system_role", role, "push_notification", "ON", "email_notification", "ON", "created_at", now()};
        for (int i = 0; i < init.length; i += 2) u.f.put(init[i], init[i + 1]);
        if (r != null) {
            u.country = r.i("country_id");
            u.region = r.i("region_id");
            edit(u, r);
        }
        users.put(u.id, u);
        return u;
    }

    void edit(U u, Req r) {
        for (String k : EDIT) if (r.has(k)) u.f.put(k, r.s(k));
        for (String k : new String[]{"profile_picture", "business_card_pic"}) if (r.file(k) != null) u.f.put(k, r.file(k));
        for (String id : r.s("product_info").split(",")) addProduct(u, num(id), "Pending", "member");
        if (!r.has("ref_name")) return;
        u.refs.clear();
        List<String> n = r.list("ref_name"), c = r.list("ref_comp_name"), p = r.list("ref_phone");
        for (int i = 0; i < n.size(); i++) {
            String[] x = {n.get(i), i < c.size() ? c.get(i) : "", i < p.size() ? p.get(i) : ""};
            if (!(x[0] + x[1] + x[2]).trim().isEmpty()) u.refs.add(x);
        }
    }

    void addProduct(U u, int product, String state, String role) {
        if (!titles.containsKey(product) || u.prods.stream().anyMatch(x -> x.product == product)) return;
        UP x = new UP();
        x.id = ++seq;
        x.user = u.id;
        x.product = product;
        x.state = state;
        x.role = role;
        u.prods.add(x);
    }

    JsonObject post(Post p, int uid) {
        JsonObject j = o("id", p.id, "user_id", p.user, "product_id", p.product, "product", o("id", p.product, "title", titles.get(p.product), "icon", "", "status", "Active"),
                "created_at", p.created, "user", user(users.get(p.user)), "fav_post", favs.get(uid + ":" + p.id));
        for (String k : TEXT) j.addProperty(k, p.f.get(k));
        for (String k : RANGE) j.addProperty(k, p.f.get(k));
        for (String k : IMAGES) j.addProperty(k, p.f.getOrDefault(k, ""));
        JsonArray a = new JsonArray();
        for (int id : p.attrs) {
            JsonObject at = attrs.get(id).deepCopy();
            at.add("sub_attributes", new JsonArray());
            a.add(o("id", p.id * 1000 + a.size(), "post_id", p.id, "attribute_id", id, "attributes", at));
        }
        j.add("post_attributes", a);
        return j;
    }

    static <T> List<T> page(List<T> l, Req r) {
        int off = Math.min(Math.max(r.i("offset"), 0), l.size()), lim = r.i("limit") > 0 ? r.i("limit") : l.size();
        return l.subList(off, Math.min(l.size(), off + lim));
    }

    JsonObject postList(List<Post> l, int uid, Req r) {
        JsonArray a = new JsonArray();
        List<Post> all = new ArrayList<>(l);
        Collections.reverse(all);
        for (Post p : page(all, r)) a.add(post(p, uid));
        return a.size() == 0 ? res(404, "No posts found", "PostDetails", a) : res(200, "", "PostDetails", a);
    }

    boolean overlap(Post p, JsonObject d, String lo, String hi) {
        Double pl = dbl(String.valueOf(p.f.get(lo))), ph = dbl(String.valueOf(p.f.get(hi))), fl = dbl(str(d, lo)), fh = dbl(str(d, hi));
        return (fh == null || pl == null || pl <= fh) && (fl == null || ph == null || ph >= fl);
    }

    boolean matches(Post p, JsonObject b) {
        U u = users.get(p.user);
        JsonArray ds = b.has("is_demand_supply") ? b.getAsJsonArray("is_demand_supply") : new JsonArray();
        if (!u.s("name").toLowerCase().contains(str(b, "users_name").toLowerCase().trim())
                || !u.s("company").toLowerCase().contains(str(b, "companyname").toLowerCase().trim())
                || !p.f.getOrDefault("description", "").toLowerCase().contains(str(b, "descriptionKey").toLowerCase().trim())
                || ds.size() > 0 && !ds.contains(new JsonPrimitive(p.f.getOrDefault("demand_or_supply", "")))
                || str(b, "any_or_active").equalsIgnoreCase("Active") && !"Active".equals(p.f.get("status"))) return false;
        boolean restricted = false, hit = false;
        for (JsonElement e : b.has("searchDetails") ? b.getAsJsonArray("searchDetails") : new JsonArray()) {
            JsonObject d = e.getAsJsonObject();
            boolean mine = num(str(d, "product_id")) == p.product;
            if (str(d, "is_exclude").equalsIgnoreCase("yes")) {
                if (mine) return false;
                continue;
            }
            restricted = true;
            JsonArray ids = d.has("attributeId") ? d.getAsJsonArray("attributeId") : new JsonArray();
            hit |= mine && (ids.size() == 0 || p.attrs.stream().anyMatch(a -> ids.contains(new JsonPrimitive(a))))
                    && overlap(p, d, "min_price", "max_price") && overlap(p, d, "carat_min", "carat_max") && overlap(p, d, "stone_min", "stone_max");
        }
        return !restricted || hit;
    }

    JsonObject msg(Msg m) {
        return o("id", m.id, "conversation_id", m.conv, "user_id", m.user, "text", m.text, "read", m.read, "created_at", m.time,
                "attachments", m.att, "user", user(users.get(m.user)));
    }

    Conv conv(int id, U me) {
        Conv c = convs.get(id);
        return c == null || c.type != 2 && !c.members.contains(me.id) ? null : c;
    }

    JsonObject handle(Req r) {
        String ep = r.path.substring(5), arg = "";
        int sl = ep.lastIndexOf('/');
        if (!ep.startsWith("auth/") && sl > 0) {
            arg = ep.substring(sl + 1);
            ep = ep.substring(0, sl + 1);
        }
        // The path named by the setting stub.fail answers HTTP 500, as a failing server would.
        if (ep.equals(System.getProperty("stub.fail"))) {
            r.http = 500;
            return res(500, "Server error");
        }
        // A token older than the setting stub.tokenTtl (ms) has expired: refused here, still accepted by auth/refresh.
        Integer uid = System.currentTimeMillis() - born.getOrDefault(r.auth, 0L) > Long.getLong("stub.tokenTtl", Long.MAX_VALUE) ? null : tokens.get(r.auth);
        U me = uid == null ? null : users.get(uid), u;
        if (me == null && !PUBLIC.contains(ep)) {
            r.http = 401;
            return res(401, "Unauthenticated");
        }
        Post p;
        Conv c;
        Inv inv;
        JsonArray a = new JsonArray();
        switch (ep) {
            case "auth/login":
                u = byEmail(r.s("email"));
                if (u == null || !u.s("password").equals(r.s("password")) || !u.s("status").equals("Active")) return res(401, "Invalid email or password");
                return session(u, r, "Login successful");
            case "auth/refresh":
                uid = tokens.get(r.s("token"));
                if (uid == null) return res(401, "Invalid token");
                String t = UUID.randomUUID().toString();
                tokens.put(t, uid);
                born.put(t, System.currentTimeMillis());
                return res(200, "", "token", t);
            case "auth/logout":
                tokens.remove(r.auth);
                me.f.remove("device_id");
                return res(200, "Logged out");
            case "auth/confirmuser":
                u = byEmail(r.s("email"));
                if (u == null || !u.s("phone").replaceAll("\\D", "").equals(r.s("phone").replaceAll("\\D", ""))) return res(404, "No account with this email and phone");
                resets.put(u.s("email"), t = UUID.randomUUID().toString());
                return res(200, "", "token", t);
            case "auth/resetpassword":
                u = byEmail(r.s("email"));
                if (u == null || !r.s("token").equals(resets.get(u.s("email")))) return res(422, "Invalid or expired reset token");
                if (r.s("password").isEmpty() || !r.s("password").equals(r.s("password_confirmation"))) return res(422, "Passwords do not match");
                u.f.put("password", r.s("password"));
                resets.remove(u.s("email"));
                return session(u, r, "Password reset");
            case "auth/signup":
            case "auth/guestsignup":
            case "auth/membersignup":
                if (r.s("email").trim().isEmpty() || r.s("password").isEmpty()) return res(422, "Email and password are required");
                if (byEmail(r.s("email")) != null) return res(422, "The email has already been taken");
                U parent = users.get(r.i("parent_user_id"));
                inv = invite(r.s("email"));
                if (ep.equals("auth/membersignup") && (inv == null || parent == null || inv.by != parent.id)) return res(422, "No pending invitation for this email");
                u = newUser(r, ep.equals("auth/signup") ? "Member" : ep.equals("auth/guestsignup") ? "Guest" : "Team");
                if (ep.equals("auth/signup")) return res(201, "Account created, awaiting approval");
                if (ep.equals("auth/guestsignup")) return session(u, r, "Account created");
                u.parent = parent.id;
                u.country = parent.country;
                u.region = parent.region;
                u.f.put("company", parent.s("company"));
                u.f.put("address", parent.s("address"));
                for (UP x : parent.prods) addProduct(u, x.product, x.state, "member");
                inv.user = u.id;
                return session(u, r, "Account created");
            case "checkmember":
                inv = invite(r.s("email"));
                return inv == null ? res(404, "Not invited") : res(200, "Invited", "user", user(users.get(inv.by)));
            case "countrylists":
                return res(200, "", "countryRegionData", countries);
            case "productdetails":
                // The setting stub.reversedCategories lists each product's categories last first (its ranges lead).
                if (!Boolean.getBoolean("stub.reversedCategories")) return res(200, "", "productDetails", products);
                for (JsonElement e : a = products.deepCopy()) {
                    JsonArray cs = e.getAsJsonObject().getAsJsonArray("categories");
                    for (int i = cs.size() - 2; i >= 0; i--) cs.add(cs.remove(i));
                }
                return res(200, "", "productDetails", a);
            case "allpost":
            case "favouritelists":
            case "mypostings":
                int who = r.has("user_id") ? r.i("user_id") : me.id;
                String kind = ep;
                // The setting stub.emptyFeed answers allpost as a server without posts would.
                JsonObject found = postList(posts.values().stream().filter(x -> kind.equals("allpost") ? !Boolean.getBoolean("stub.emptyFeed") : kind.equals("mypostings") ? x.user == who : favs.containsKey(who + ":" + x.id))
                        .collect(Collectors.toList()), who, r);
                // An empty favourites / my-posts list is a 200 with no posts: the app leaves its list as it was on 404.
                if (!kind.equals("allpost")) found.addProperty("status_code", 200);
                return found;
            case "searchpost":
                return postList(posts.values().stream().filter(x -> matches(x, r.json)).collect(Collectors.toList()), me.id, r);
            case "addpost":
            case "editpost":
                if (!titles.containsKey(r.i("product_id"))) return res(422, "Unknown product");
                if (ep.equals("addpost")) {
                    p = new Post();
                    p.id = ++seq;
                    p.user = me.id;
                    p.created = now();
                    posts.put(p.id, p);
                } else {
                    p = posts.get(r.i("post_id"));
                    if (p == null || p.user != me.id) return res(403, "This post cannot be edited");
                    for (String k : r.list("deleteImage")) p.f.remove(k);
                }
                p.product = r.i("product_id");
                for (String k : TEXT) if (r.has(k)) p.f.put(k, r.s(k));
                for (String k : RANGE) p.f.put(k, r.s(k).isEmpty() ? null : r.s(k));
                for (String k : IMAGES) if (r.file(k) != null) p.f.put(k, r.file(k));
                p.f.putIfAbsent("status", "Active");
                p.attrs.clear();
                for (String id : r.list("attribute_id")) if (attrs.containsKey(num(id)) && !p.attrs.contains(num(id))) p.attrs.add(num(id));
                return res(200, ep.equals("addpost") ? "Post added" : "Post updated");
            case "changepoststatus":
                p = posts.get(r.i("post_id"));
                if (p == null || p.user != me.id) return res(403, "This post cannot be changed");
                p.f.put("status", r.s("status"));
                return res(200, "Status changed");
            case "favouritepost":
                p = posts.get(r.i("post_id"));
                if (p == null) return res(404, "Post not found");
                String key = me.id + ":" + p.id;
                if (!r.s("update_status").equals("add_fav")) {
                    favs.remove(key);
                    return res(200, "Removed from favourites");
                }
                if (!favs.containsKey(key)) favs.put(key, o("id", ++seq, "user_id", me.id, "post_id", p.id, "created_at", now()));
                return res(200, "Added to favourites", "favouriteInformation", favs.get(key));
            case "conversation":
                if (r.i("conversation_type") == 2) {
                    c = social();
                    return res(200, "", "conversation_id", c.id);
                }
                u = users.get(r.i("user_id"));
                if (u == null || u == me) return res(404, "User not found");
                for (Conv x : convs.values()) if (x.type == 0 && x.members.contains(me.id) && x.members.contains(u.id)) return res(200, "", "conversation_id", x.id);
                c = new Conv();
                c.id = ++seq;
                c.members.addAll(Arrays.asList(me.id, u.id));
                convs.put(c.id, c);
                return res(200, "", "conversation_id", c.id);
            case "conversation/":
                if ((c = conv(num(arg), me)) == null) return res(404, "Conversation not found", "messages", a);
                for (Msg m : c.msgs) {
                    a.add(msg(m));
                    if (m.user != me.id) m.read = 1;
                }
                return res(a.size() == 0 ? 404 : 200, "", "messages", a);
            case "send-message":
                if ((c = conv(r.i("conversation_id"), me)) == null) return res(404, "Conversation not found");
                Msg m = new Msg();
                m.id = ++seq;
                m.conv = c.id;
                m.user = me.id;
                m.text = r.s("text");
                m.time = now();
                for (String f : r.files.getOrDefault("attachments", new ArrayList<>())) {
                    Map<String, Object> at = new LinkedHashMap<>();
                    at.put("id", ++seq);
                    at.put("attachment", f);
                    at.put("created_at", m.time);
                    m.att.add(at);
                }
                c.msgs.add(m);
                Map<String, Object> ev = new LinkedHashMap<>();
                Object[] kv = {"message_id", m.id, "conversation_id", c.id, "sender", me.id, "msg", m.text, "time", m.time,
                        "sender_name", me.s("name"), "notificationType", "chat", "attachments", m.att};
                for (int i = 0; i < kv.length; i += 2) ev.put((String) kv[i], kv[i + 1]);
                srv.emit(c.id, me.id, ev);
                return res(200, "Message sent", "message_id", m.id);
            case "users":
                List<Conv> mine = convs.values().stream().filter(x -> x.type == 0 && x.members.contains(me.id) && !x.msgs.isEmpty())
                        .sorted(Comparator.comparingInt(x -> -x.msgs.get(x.msgs.size() - 1).id)).collect(Collectors.toList());
                for (Conv x : mine) {
                    u = users.get(x.members.stream().filter(id -> id != me.id).findFirst().orElse(0));
                    if (u == null) continue;
                    JsonObject j = o("conversation_id", x.id, "user_id", u.id, "profile_pic", u.s("profile_picture"), "last_message", msg(x.msgs.get(x.msgs.size() - 1)));
                    for (String k : new String[]{"email", "name", "company", "address", "phone", "description", "business_card_pic"}) j.addProperty(k, u.s(k));
                    a.add(j);
                }
                return res(200, "", "users", a);
            case "check-new-message/":
                int last = num(arg);
                return res(200, "", "messageCount", social().msgs.stream().anyMatch(x -> x.id > last && x.user != me.id));
            case "memberlists":
            case "searchmember":
                String q = r.s("searchkey").toLowerCase().trim();
                List<U> l = users.values().stream().filter(x -> x != me && x.s("status").equals("Active") && !x.s("system_role").equals("Guest")
                        && x.prods.stream().anyMatch(y -> y.state.equals("Approved"))
                        && (x.s("name") + "\n" + x.s("company") + "\n" + x.s("email")).toLowerCase().contains(q)).collect(Collectors.toList());
                for (U x : page(l, r)) a.add(user(x));
                return res(a.size() == 0 && r.i("offset") > 0 ? 404 : 200, "", "memberLists", a);
            case "userdetails/":
                u = users.get(num(arg));
                return u == null ? res(404, "User not found") : res(200, "", "user", user(u));
            case "graylists":
                return res(200, "", "grayLists", grays);
            case "teamlists":
                int by = r.has("user_id") ? r.i("user_id") : me.id;
                for (Inv x : invs) if (x.by == by) a.add(o("email", x.email, "registration_status", x.user == 0 ? "Pending" : "Completed", "created_at", x.created, "user", user(users.get(x.user))));
                return a.size() == 0 ? res(404, "No team members yet", "TeamDetails", a) : res(200, "", "TeamDetails", a);
            case "teaminvitation":
                String email = r.s("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) return res(422, "Enter a valid email address");
                if (byEmail(email) != null || invite(email) != null) return res(422, "This email is already registered or invited");
                inv = new Inv();
                inv.email = email;
                inv.by = me.id;
                inv.created = now();
                invs.add(inv);
                return res(201, "Invitation sent");
            case "teamdelete":
                inv = invs.stream().filter(x -> x.by == me.id && x.email.equalsIgnoreCase(r.s("email").trim())).findFirst().orElse(null);
                if (inv == null) return res(404, "No such team member");
                invs.remove(inv);
                if ((u = users.get(inv.user)) != null) {
                    u.f.put("status", "Deleted");
                    int gone = u.id;
                    tokens.values().removeIf(v -> v == gone);
                }
                return res(200, "Team member removed");
            case "userapproval":
                for (U x : users.values())
                    for (UP y : x.prods)
                        if (y.state.equals("Pending") && x != me && !y.acted.contains(me.id) && approver(me, y.product))
                            a.add(o("user_product_id", y.id, "user_id", x.id, "name", x.s("name"), "company", x.s("company"), "address", x.s("address"),
                                    "description", x.s("description"), "country", places.get(x.country), "region", places.get(x.region),
                                    "profile_picture", x.s("profile_picture"), "business_card_pic", x.s("business_card_pic"), "created_at", x.s("created_at"),
                                    "product_info", o("id", y.product, "title", titles.get(y.product)), "user_reference", refs(x)));
                return res(200, "", "pendingApproval", a);
            case "approvalrequest":
                UP y = users.values().stream().flatMap(x -> x.prods.stream()).filter(x -> x.id == r.i("user_product_id")).findFirst().orElse(null);
                if (y == null || !approver(me, y.product)) return res(403, "You cannot approve this request");
                y.acted.add(me.id);
                if (r.s("approval_type").equalsIgnoreCase("Accept")) y.state = "Approved";
                if (r.s("approval_type").equalsIgnoreCase("Reject")) y.state = "Rejected";
                return res(200, "Request updated");
            case "changepassword":
                if (!me.s("password").equals(r.s("old_password"))) return res(422, "Old password is incorrect");
                if (r.s("new_password").isEmpty()) return res(422, "New password is required");
                me.f.put("password", r.s("new_password"));
                return res(200, "Password changed");
            case "notificationpreference":
                if (r.has("push_notification_service")) me.f.put("push_notification", r.s("push_notification_service"));
                if (r.has("email_notification_service")) me.f.put("email_notification", r.s("email_notification_service"));
                return res(200, "Saved", "preferenceData", o("push_notification", me.s("push_notification"), "email_notification", me.s("email_notification")));
            case "videolists":
                return res(200, "", "productDetails", videos);
            case "editprofile":
                edit(me, r);
                return res(200, "Profile updated", "userInformation", user(me));
        }
        JsonObject b = Billing.handle(ep);
        if (b == null) r.http = 404;
        return b != null ? b : res(404, "Not found");
    }

    void seed() {
        String diamond = "Shape:Round(Brilliant;Old European),Princess,Oval,Pear,Emerald|Colour:D,E,F,G,H,I,J|Clarity:IF,VVS1,VVS2,VS1,VS2,SI1,SI2|Cut:Excellent,Very Good,Good|Carat Weight|No. of Stones";
        String[] spec = {"Small Diamond", diamond, "Mid Diamond", diamond, "Large Diamond", diamond, "CVD", diamond, "Closeout", diamond,
                "Colour Stone", "Stone:Ruby,Sapphire(Blue;Pink;Yellow),Emerald,Tanzanite|Origin:Burma,Sri Lanka,Colombia,Africa|Treatment:None,Heated,Oiled|Carat Weight|No. of Stones",
                "Jewellery", "Type:Ring,Necklace,Earrings,Bracelet,Pendant|Metal:Gold(18K;14K),Platinum,Silver|Carat Weight|No. of Stones",
                "Other", "Type:Tools,Packaging,Services,Other"};
        for (int pid = 1; pid <= 8; pid++) {
            titles.put(pid, spec[2 * pid - 2]);
            JsonArray cats = new JsonArray();
            String[] cs = spec[2 * pid - 1].split("\\|");
            int aid = pid * 1000;
            for (int ci = 0; ci < cs.length; ci++) {
                String[] tv = cs[ci].split(":");
                JsonObject cat = o("id", pid * 100 + ci + 1, "title", tv[0], "sort_order", ci + 1, "is_min_max", tv.length == 1 ? "YES" : "NO");
                JsonObject ref = cat.deepCopy();
                JsonArray as = new JsonArray();
                String[] items = tv.length == 1 ? new String[0] : tv[1].split(",");
                for (int ai = 0; ai < items.length; ai++) {
                    String[] ts = items[ai].split("[();]");
                    JsonArray subs = new JsonArray();
                    JsonObject at = o("id", ++aid, "title", ts[0], "sort_order", ai + 1, "parent_sort_order", 0, "category", ref, "sub_attributes", subs);
                    attrs.put(aid, at);
                    for (int si = 1; si < ts.length; si++) {
                        JsonObject sub = o("id", ++aid, "title", ts[si], "sort_order", si, "parent_sort_order", ai + 1, "category", ref, "sub_attributes", new JsonArray());
                        attrs.put(aid, sub);
                        subs.add(sub);
                    }
                    as.add(at);
                }
                cat.add("attributes", as);
                cats.add(cat);
            }
            products.add(o("id", pid, "title", titles.get(pid), "icon", "", "status", "Active", "categories", cats));
        }
        String[] cr = {"India:Gujarat,Maharashtra", "Belgium:Antwerp,Brussels", "United States:New York,California", "Israel:Tel Aviv", "Hong Kong:Kowloon", "Singapore:"};
        for (int i = 0; i < cr.length; i++) {
            String[] tv = cr[i].split(":", -1), rs = tv[1].isEmpty() ? new String[0] : tv[1].split(",");
            JsonArray regions = new JsonArray();
            places.put(i + 1, tv[0]);
            for (int j = 0; j < rs.length; j++) {
                places.put((i + 1) * 100 + j + 1, rs[j]);
                regions.add(o("id", (i + 1) * 100 + j + 1, "country_id", i + 1, "title", rs[j]));
            }
            countries.add(o("id", i + 1, "title", tv[0], "regions", regions));
        }
        String[][] people = {{"member@example.com", "member123", "Maya Member", "Sample Gems Pvt Ltd", "Opera House, Mumbai", "+91-9876543210", "1", "102", "executive"},
                {"chair@example.com", "chair123", "Carl Chair", "Demo Diamonds BVBA", "Hoveniersstraat 2, Antwerp", "+32-470123456", "2", "201", "chairperson"}};
        int chair = 0;
        for (String[] s : people) {
            U u = newUser(null, "Member");
            String[] keys = {"email", "password", "name", "company", "address", "phone"};
            for (int i = 0; i < keys.length; i++) u.f.put(keys[i], s[i]);
            u.f.put("description", "Seed account of the local stand-in server.");
            u.country = num(s[6]);
            u.region = num(s[7]);
            for (int pid = 1; pid <= 8; pid++) addProduct(u, pid, "Approved", s[8]);
            chair = u.id;
        }
        Object[][] seedPosts = {{1, "Supply", "Round brilliant melee, D-F colour, VS clarity, well matched.", "100", "500", "0.01", "0.10", new int[]{1001, 1002, 1008, 1009, 1010}},
                {7, "Demand", "Looking for 18K gold engagement rings, ready stock.", null, null, null, null, new int[]{7001, 7006, 7007}}};
        for (Object[] s : seedPosts) {
            Post p = new Post();
            p.id = ++seq;
            p.user = chair;
            p.product = (Integer) s[0];
            p.created = now();
            String[] keys = {"demand_or_supply", "description", "min_price", "max_price", "carat_min", "carat_max"};
            for (int i = 0; i < keys.length; i++) p.f.put(keys[i], (String) s[i + 1]);
            p.f.put("status", "Active");
            for (int id : (int[]) s[7]) p.attrs.add(id);
            posts.put(p.id, p);
        }
        grays.add(o("type", "Company", "name", "Shady Stones Trading", "phone", "+1-2125550100", "email", "info@shady.example", "address", "47th Street, New York"));
        grays.add(o("type", "Person", "name", "John Doe", "phone", "+32-470000000", "email", "john@doe.example", "address", "Antwerp"));
        videos.add(o("id", 1, "sort_order", 1, "title", "Getting started", "video_url", "https://example.com/tutorials/getting-started", "status", "Active", "created_at", now(), "updated_at", now()));
        videos.add(o("id", 2, "sort_order", 2, "title", "Adding a post", "video_url", "https://example.com/tutorials/adding-a-post", "status", "Active", "created_at", now(), "updated_at", now()));
    }
}
