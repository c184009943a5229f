// Stands in for the app's REST API server (https://api.photoapp.example, network/PritaTixService) for runs
// and tests on this machine: every endpoint, state in memory, files served back under /files/.
// The SMS and e-mails the server would send, push tokens and notification tracking are printed to stdout, one line each:
//   SMS to +86 13800000000: Your PritaTix code is 1234
//   SMS to +8613900000000: Ann invited you to the PritaTix album "Trip": https://albums.example/a/7
//   Email to ann@example.com: ...
//   Push token of user 5: jpush jpush-1a2b (or: none, after a log-out that hands it back)
//   Tracked for user 5: /track_server_notification {nsid=7}
// Failures are HTTP 200 with success=false and one of these msg_code values:
//   er_invalid_token, er_missing_fields, er_user_not_found, er_wrong_code,
//   er_wrong_credentials, er_password_required, er_email_taken, er_group_name_required, er_group_not_found,
//   er_not_member, er_not_allowed, er_user_not_member, er_not_invited, er_photo_not_found, er_comment_empty,
//   er_comment_not_found, er_gif_photos, er_dup_photo, er_wrong_format, er_already_member,
//   er_short_code_expired, er_already_starred, er_not_starred.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * In-memory HTTP JSON back end for the app's API: handle parses each request, route picks the
 * endpoint by method and path, and all state lives in the maps below for the life of the process.
 * Every call to route and every read of the file store runs inside synchronized(this), so
 * endpoints see and change state one at a time even though requests arrive on pool threads.
 * Changes are recorded as events that clients poll from /events by sequence number.
 */
public class ApiServer {
    /**
     * Share links are this prefix followed by the album's code, which route sets to the album id
     * as a string.
     */
    static final String SHARE_URL = "https://albums.example/a/";
    static final String ALREADY_MEMBER = "er_already_member";
    /**
     * Largest number of events one /events response carries; the client follows last_update to
     * fetch the rest.
     */
    static final int PAGE = 100;

    /**
     * cc and phone hold digits only; verified turns true on users/verify; device holds "type
     * token" from users/token and is null when none is kept.
     */
    static class User { long id; String cc, phone, name, email, password, avatar, device; boolean verified; }
    /**
     * An entry with uid 0 is a pending invitation known by phone or e-mail; a registered entry is
     * set inactive rather than removed when the user leaves, so a rejoin reuses it and keeps its
     * place.
     */
    static class Member { long uid; String phone, email; boolean active = true; }
    /**
     * code equals the id as a string; gone is set when the last active member leaves; mute maps a
     * user id to a due time in epoch seconds.
     */
    static class Group {
        long id, owner, created; String name, type, code, uuid; boolean gone;
        List<Member> members = new ArrayList<>(); Map<Long, Long> mute = new HashMap<>();
    }
    /**
     * file is the key into files and url the link built from it; taken is in epoch seconds; a
     * deleted photo stays in the map flagged gone, so later lookups give er_photo_not_found.
     */
    static class Photo {
        long id, group, owner, taken; String uuid, url, file, method, location; int w, h; boolean gif, gone;
        Set<Long> stars = new HashSet<>();
    }
    static class Comment { long id, photo, user, created; String uuid, message; }
    /**
     * seq comes from one counter over all events; group is 0 for events not tied to an album; to
     * is the set of users it is addressed to; content events are also served to members reading
     * the album's history.
     */
    static class Ev { long seq, group; boolean content; Set<Long> to; Map<String, Object> json; }
    /**
     * Thrown for an expected refusal; handle turns it into HTTP 200 with success false, the
     * message and code, and the extra key-value pairs merged in, as group_id with
     * er_already_member.
     */
    static class Fail extends RuntimeException {
        final String code; final Map<String, Object> extra;
        Fail(String code, String msg, Object... extra) { super(msg); this.code = code; this.extra = m(extra); }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    private final Random rnd = new SecureRandom();
    /**
     * Insertion order makes the lookups that scan users return the earliest matching account.
     */
    private final Map<Long, User> users = new LinkedHashMap<>();
    /**
     * Access token to user id; a user may hold several at once, one per login or verification.
     */
    private final Map<String, Long> tokens = new HashMap<>();
    /**
     * At most one pending confirmation code per user; a new code replaces the old one.
     */
    private final Map<Long, String> codes = new HashMap<>();
    /**
     * Insertion order lists albums in creation order in get_groups and claimInvites.
     */
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Photo> photos = new HashMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    /**
     * File name to bytes, read back by handle under /files/.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Appended in increasing seq order and never trimmed, which /events relies on to page by seq.
     */
    private final List<Ev> events = new ArrayList<>();
    /**
     * Counters start at 0 so the first id is 1; id 0 stays free to mean no user in Member.uid and
     * as num's default.
     */
    private long userSeq, groupSeq, photoSeq, commentSeq, evSeq;

    private ApiServer(int port) throws IOException {
        // Binds loopback only; a port of 0 lets the system pick a free one, which port() then
        // reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Requests are read and parsed on pool threads in parallel; only the state work inside
        // handle's synchronized blocks is serialized.
        http.setExecutor(pool);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // Stops at once without waiting for exchanges in progress; the pool then lets tasks
        // already running finish.
        http.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) throws IOException {
        // The first argument, if any, is the port and must be an integer; without one the server
        // listens on 8080.
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server at http://127.0.0.1:" + s.port());
    }

    /**
     * Serves stored files under /files/ and answers everything else with JSON. Query parameters
     * are read first and body fields then overwrite any of the same name; multipart file parts go
     * into f. The Host header gives the base of file URLs, so links point at the host the client
     * used, falling back to loopback and the bound port.
     */
    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/files/")) {
            // 7 is the length of "/files/", so the rest is the stored name, such as p12.jpg.
            synchronized (this) { out = files.get(path.substring(7)); }
            if (out == null) { status = 404; out = new byte[0]; }
            // The type follows the extension store gave the name; a .jpg name, or any other, is
            // sent as image/jpeg.
            type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
        } else {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> f = new HashMap<>();
            Map<String, Object> r;
            try {
                form(x.getRequestURI().getRawQuery(), p);
                byte[] body = x.getRequestBody().readAllBytes();
                String ct = x.getRequestHeaders().getFirst("Content-Type");
                // The regex keeps the boundary value with or without quotes: multipart/form-data;
                // boundary="xY" gives xY.
                if (ct != null && ct.startsWith("multipart/")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, f);
                else if (ct != null && ct.contains("urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
                String base = "http://" + Optional.ofNullable(x.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port());
                synchronized (this) {
                    r = route(x.getRequestMethod(), path, p, f, base, x.getRequestHeaders().getFirst("PRITATIX-ACCESS-TOKEN"));
                }
                // route returns null when no case matches the method and path.
                if (r == null) { status = 404; r = m("success", false, "message", "No such endpoint", "msg_code", null); }
            } catch (Fail e) {
                r = m("success", false, "message", e.getMessage(), "msg_code", e.code);
                r.putAll(e.extra);
                // An /events failure still carries a cursor, echoing the one sent, so the client
                // keeps its place.
                if (path.equals("/events")) r.putAll(m("last_update", Math.max(0, num(p.get("last_update"), 0)), "last_page", true, "total_count", 0));
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                // Any other runtime error becomes HTTP 500 with the exception text as the message.
                r = m("success", false, "message", String.valueOf(e), "msg_code", null);
            }
            // Gson's default settings leave out map entries whose value is null, so msg_code and
            // other null fields are absent from the body rather than written as null.
            out = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that no body follows, as for the empty 404 of an
        // unknown file.
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) x.getResponseBody().write(out);
        x.close();
    }

    private Map<String, Object> route(String method, String path, Map<String, String> p, Map<String, byte[]> f, String base, String token) {
        String[] s = path.replaceAll("^/+|/+$", "").split("/");
        StringBuilder k = new StringBuilder(method);
        for (int i = 0; i < s.length; i++) {
            boolean wildcard = i == 1 && (s[0].equals("groups") || s[0].equals("photos")) || i == 3;
            k.append(i == 0 ? " " : "/").append(wildcard ? "*" : s[i]);
        }
        String key = k.toString();
        User u;
        switch (key) {
            case "POST users/signup":
                u = byPhone(p); // a registered number gets a new code, and verify signs that user in
                if (u == null) {
                    u = new User();
                    u.id = ++userSeq;
                    u.cc = digits(p.get("country_code"));
                    u.phone = digits(p.get("phone_no"));
                    users.put(u.id, u);
                }
                sendCode(u);
                return ok();
            case "POST users/login":
                if (p.get("email") != null) { // by e-mail and password; by phone it sends a code, as resend_sms
                    u = byEmail(p.get("email"));
                    String pw = p.get("password");
                    if (u == null || u.password == null || !u.password.equals(pw)) throw new Fail("er_wrong_credentials", "Wrong e-mail or password");
                    // An account found by e-mail gets no access_token until its phone is verified;
                    // unverified_sms tells the client to finish with users/verify.
                    return ok("access_token", u.verified ? newToken(u) : null, "email", u.email, "unverified_sms", !u.verified, "id", u.id,
                            "password", pw, "empty_profile", u.name == null, "country_code", u.cc);
                }
            // byPhone throws er_missing_fields when either part of the number is blank, and known
            // turns an unknown number into er_user_not_found.
            case "POST users/resend_sms":
                sendCode(known(byPhone(p)));
                return ok();
            case "POST users/verify":
                u = known(byPhone(p));
                // The code is consumed on success, so it works once; invitations are claimed
                // before has_group is computed, so a user invited earlier reports an album at
                // first sign-in.
                checkCode(u, p.get("confirmation_code"));
                u.verified = true;
                claimInvites(u);
                return ok("id", u.id, "access_token", newToken(u), "empty_profile", u.name == null, "has_group", !groupsOf(u).isEmpty());
            case "POST users/reset_password":
                // With an e-mail only a notice is printed; without one a code goes by SMS, to be
                // used with change_password_by_phone.
                if (!empty(p.get("email"))) {
                    u = known(byEmail(p.get("email")));
                    System.out.println("Email to " + u.email + ": A password reset was asked for your PritaTix account. Reset it from the app with your phone number.");
                } else {
                    sendCode(known(byPhone(p)));
                }
                return ok("email", p.get("email"), "country_code", p.get("country_code"), "phone_no", p.get("phone_no"));
            case "PUT users/change_password_by_phone":
                u = known(byPhone(p));
                // The password is checked before the code, so an empty password leaves the code
                // unused for another try.
                if (empty(p.get("password"))) throw new Fail("er_password_required", "Please enter a password");
                checkCode(u, p.get("confirmation_code"));
                u.password = p.get("password");
                return ok();
        }
        // tokens.get gives null for an unknown token and users.get(null) is then null too, so both
        // cases end in er_invalid_token.
        User me = token == null ? null : users.get(tokens.get(token));
        if (me == null) throw new Fail("er_invalid_token", "Please log in again");
        Group g;
        Photo ph;
        switch (key) {
            case "GET users":
                return ok("user", userJson(me));
            case "PUT users": {
                // Blank fields are skipped, so a PUT changes only what it sends.
                if (!empty(p.get("name"))) me.name = p.get("name").trim();
                if (!empty(p.get("email"))) {
                    u = byEmail(p.get("email"));
                    // The taken check compares lowercased e-mails, and the stored value is
                    // lowercased as well.
                    if (u != null && u != me) throw new Fail("er_email_taken", "This e-mail is already used");
                    me.email = low(p.get("email"));
                }
                // The avatar name draws on photoSeq, so avatars and photos never share a counter
                // value.
                if (f.get("photo") != null) me.avatar = base + "/files/" + store("a" + me.id + "_" + (++photoSeq), f.get("photo"));
                // The change goes to the user and to every active member of each album they are
                // in, each once.
                Set<Long> to = new LinkedHashSet<>(Collections.singleton(me.id));
                for (Group og : groupsOf(me)) to.addAll(activeIds(og));
                emit(null, false, to, "update user", "user", userJson(me));
                // A newly set e-mail can match invitations that were sent to it.
                claimInvites(me);
                return ok();
            }
            case "PUT users/token":
                if (empty(p.get("device_token"))) throw new Fail("er_missing_fields", "No device token");
                me.device = p.get("device_type") + " " + p.get("device_token");
                System.out.println("Push token of user " + me.id + ": " + me.device);
                return ok();
            case "GET users/logout":
                tokens.remove(token);
                // Only a logout naming the device whose token is kept clears it; the presented
                // access token is dropped either way, while the user's other tokens stay valid.
                if ((p.get("device_type") + " " + p.get("device_token")).equals(me.device)) {
                    me.device = null;
                    System.out.println("Push token of user " + me.id + ": none");
                }
                return ok();
            case "POST users/match": {
                // Results are unique and in the order found; inputs that match nobody, and the
                // caller, are dropped. Phone matching counts only verified accounts.
                List<String> phones = list(p.get("phone_nos")), raws = list(p.get("raw_phone_nos")), emails = list(p.get("emails"));
                Set<User> found = new LinkedHashSet<>();
                for (String n : phones) found.add(matchPhone(n));
                for (String n : raws) found.add(matchPhone(n));
                for (String e : emails) found.add(byEmail(e));
                found.remove(null);
                found.remove(me);
                List<Object> res = new ArrayList<>();
                for (User fu : found) res.add(userJson(fu));
                return ok("users", res);
            }
            case "GET get_groups": {
                List<Object> res = new ArrayList<>();
                for (Group og : groupsOf(me)) res.add(groupJson(og, me));
                return ok("groups", res);
            }
            case "POST groups": {
                if (empty(p.get("name"))) throw new Fail("er_group_name_required", "Please name the album");
                String uuid = p.get("uuid");
                // A repeated create with the same uuid by the same owner returns the album made
                // first, with no new album or events.
                for (Group og : groups.values())
                    if (uuid != null && uuid.equals(og.uuid) && og.owner == me.id) return ok("group", groupJson(og, me));
                g = new Group();
                g.id = ++groupSeq;
                g.name = p.get("name").trim();
                g.type = p.get("type");
                g.uuid = uuid;
                g.owner = me.id;
                g.created = now();
                // The code is the id, so byCode finds the album by the number at the end of its
                // share link.
                g.code = String.valueOf(g.id);
                groups.put(g.id, g);
                // The creator is the first member and so comes first in activeIds.
                addMember(g, me.id, null, null);
                for (String id : list(p.get("users"))) {
                    u = users.get(num(id, 0));
                    // Listed ids join only when they name a verified user not yet in; unknown or
                    // malformed ids are skipped.
                    if (u != null && u.verified && member(g, u.id) == null) addMember(g, u.id, null, null);
                }
                List<String> phones = list(p.get("unregistered_users_phone_nos")), raws = list(p.get("raw_unregistered_users_phone_nos"));
                // phones[i] and raws[i] are pairs; the raw form is tried only when the formatted
                // one matches no verified user. A match joins as a member; otherwise the number,
                // spaces removed, is kept once as a pending invitation.
                for (int i = 0; i < phones.size(); i++) {
                    u = matchPhone(phones.get(i));
                    if (u == null && i < raws.size()) u = matchPhone(raws.get(i));
                    String n = phones.get(i).replace(" ", "");
                    if (u != null ? member(g, u.id) == null : member(g, 0, n, null) == null) addMember(g, u != null ? u.id : 0, n, null);
                }
                for (String e : list(p.get("unregistered_users_emails"))) {
                    u = byEmail(e);
                    String n = low(e);
                    if (u != null ? member(g, u.id) == null : member(g, 0, null, n) == null) addMember(g, u != null ? u.id : 0, null, n);
                }
                // Every registered member, the creator included, gets "add group" built for their
                // own view; each pending entry gets an invitation printed.
                for (Member mb : g.members) {
                    if (mb.uid != 0) emit(g, false, List.of(mb.uid), "add group", "group", groupJson(g, users.get(mb.uid)));
                    else invite(g, me, mb);
                }
                return ok("group", groupJson(g, me));
            }
            case "POST groups/*/people": {
                // In a short-code join s[1] is the album code, not its id, and the code of a gone
                // album gives er_short_code_expired. A member who left can come back this way,
                // since join reactivates the old entry.
                if ("1".equals(p.get("short_code_join"))) {
                    g = byCode(s[1]);
                    if (g == null) throw new Fail("er_short_code_expired", "This album code is no longer valid");
                    Member mb = member(g, me.id);
                    if (mb != null && mb.active) throw new Fail(ALREADY_MEMBER, "You are already in this album", "group_id", "" + g.id);
                    join(g, me);
                    return ok("group_id", "" + g.id, "user_id", "" + me.id, "phone", null);
                }
                g = group(s[1], me);
                String uid = p.get("user_id"), phone = p.get("phone"), raw = p.get("raw_phone"), email = p.get("email");
                if (phone == null) phone = raw;
                // The person is found by user_id, then phone (raw_phone when phone is absent),
                // then e-mail; the raw number is tried again when nothing matched. A user_id must
                // name a verified user.
                u = uid != null ? users.get(num(uid, 0)) : phone != null ? matchPhone(phone) : email != null ? byEmail(email) : null;
                if (u == null && raw != null) u = matchPhone(raw);
                if (uid != null && (u == null || !u.verified)) throw new Fail("er_user_not_found", "No such user");
                // e is used only when there is no phone, so a pending entry is keyed by one of the
                // two.
                String n = phone != null ? phone.replace(" ", "") : null, e = n == null && email != null ? low(email) : null;
                Member mb = u != null ? member(g, u.id) : member(g, 0, n, e);
                // Pending entries are active from creation, so inviting the same number twice also
                // gives er_already_member.
                if (mb != null && mb.active) throw new Fail(ALREADY_MEMBER, "Already in this album", "group_id", "" + g.id);
                if (u != null) {
                    join(g, u);
                    return ok("group_id", "" + g.id, "user_id", "" + u.id, "phone", n);
                }
                if (n == null && e == null) throw new Fail("er_missing_fields", "Give a user, phone or e-mail");
                // The list is taken before the entry is added; a pending entry has no uid and
                // receives no events.
                List<Long> before = activeIds(g);
                mb = addMember(g, 0, n, e);
                emit(g, false, before, "add unregistered people", "group_id", g.id, "user", memberJson(g, mb));
                invite(g, me, mb);
                return ok("group_id", "" + g.id, "user_id", null, "phone", n);
            }
            case "DELETE groups/*/people": {
                g = group(s[1], me);
                String uid = p.get("user_id"), e = p.get("email");
                // A malformed user_id reads as 0 and then looks for a pending entry with no phone
                // or e-mail, which member never matches, giving er_user_not_member.
                Member target = uid != null ? member(g, num(uid, 0), null, null)
                        : member(g, 0, p.get("phone") != null ? p.get("phone").replace(" ", "") : null, e != null ? low(e) : null);
                if (target == null || !target.active) throw new Fail("er_user_not_member", "Not in this album");
                // Anyone may remove themselves; only the owner may remove others.
                if (target.uid != me.id && g.owner != me.id) throw new Fail("er_not_allowed", "Only the album owner can remove people");
                // Taken before the change, so the removed user also gets the event.
                List<Long> to = activeIds(g);
                // Pending invitations are deleted outright; registered members are only marked
                // inactive.
                if (target.uid == 0) {
                    g.members.remove(target);
                    emit(g, false, to, "delete unregistered people", "group_id", g.id, "user", memberJson(g, target));
                    return ok("user_id", null, "group_id", "" + g.id);
                }
                target.active = false;
                emit(g, false, to, "delete people", "group_id", "" + g.id, "user_id", target.uid);
                // When the owner leaves, ownership passes to the first active member in
                // member-list order; if nobody active is left the album is gone and only the
                // leaving owner is told. Pending invitations do not keep the album alive.
                if (target.uid == g.owner) {
                    List<Long> left = activeIds(g);
                    if (left.isEmpty()) {
                        g.gone = true;
                        emit(g, false, List.of(target.uid), "delete group", "group_id", g.id);
                    } else {
                        g.owner = left.get(0);
                        emit(g, false, left, "update group", "group_id", "" + g.id, "group_name", g.name, "owner_id", "" + g.owner);
                    }
                }
                return ok("user_id", "" + target.uid, "group_id", "" + g.id);
            }
            case "POST groups/*/invite": {
                g = group(s[1], me);
                String n = p.get("phone") != null ? p.get("phone").replace(" ", "") : null, e = p.get("email");
                // Re-sends an invitation; it needs a pending entry matching the phone or e-mail
                // given.
                Member invitee = member(g, 0, n, e != null ? low(e) : null);
                if (invitee == null || (n == null && e == null)) throw new Fail("er_not_invited", "This person is not invited to the album");
                invite(g, me, invitee);
                return ok();
            }
            case "GET groups/*":
                return ok("group", groupJson(group(s[1], me), me));
            case "PUT groups/*":
                g = group(s[1], me);
                if (empty(p.get("name"))) throw new Fail("er_group_name_required", "Please name the album");
                g.name = p.get("name").trim();
                emit(g, false, activeIds(g), "update group", "group_id", "" + g.id, "group_name", g.name, "owner_id", "" + g.owner);
                return ok();
            case "POST groups/*/mute":
                // due_date is in epoch seconds; groupJson reports the album muted only while that
                // time is in the future, and a missing or malformed value stores 0, which never
                // mutes.
                group(s[1], me).mute.put(me.id, num(p.get("due_date"), 0));
                return ok();
            case "POST groups/*/unmute":
                group(s[1], me).mute.remove(me.id);
                return ok();
            case "POST groups/*/clear_dots":
                g = group(s[1], me);
                // Changes no album state: it only records an event addressed to the caller.
                emit(g, false, List.of(me.id), "clear group blue dots", "group_id", "" + g.id);
                return ok();
            case "POST groups/*/photos": {
                g = group(s[1], me);
                String uuid = p.get("uuid");
                // Any photo with this uuid, in any album and even deleted, gives er_dup_photo.
                for (Photo o : photos.values())
                    if (uuid != null && uuid.equals(o.uuid)) throw new Fail("er_dup_photo", "This photo is already in the album");
                // newPhoto refuses bytes that are not JPEG, PNG or GIF before any id is taken.
                ph = newPhoto(g, me, f.get("photo"), base);
                ph.uuid = uuid;
                ph.method = p.get("method");
                ph.taken = num(p.get("date_taken"), now());
                // dbl gives 0 for text that is not a plain decimal, and a location is kept only
                // when either coordinate is non-zero, so exactly 0,0 reads as none. 31.230416 and
                // 121.473701 give "31.2304,121.4737"; Locale.ROOT keeps the dot as the decimal
                // mark.
                double lat = dbl(p.get("latitude")), lng = dbl(p.get("longitude"));
                if (lat != 0 || lng != 0) ph.location = String.format(Locale.ROOT, "%.4f,%.4f", lat, lng);
                emit(g, true, activeIds(g), "add photo", "group_id", g.id, "photo", photoJson(ph));
                return ok("photo", photoJson(ph));
            }
            case "POST groups/*/gif": {
                g = group(s[1], me);
                List<String> ids = list(p.get("photos"));
                List<byte[]> frames = new ArrayList<>();
                // Frames follow the listed order; each must be a live, non-GIF photo of this
                // album.
                for (String id : ids) {
                    Photo o = photos.get(num(id, 0));
                    if (o == null || o.gone || o.gif || o.group != g.id) throw new Fail("er_gif_photos", "Pick photos of this album");
                    frames.add(files.get(o.file));
                }
                if (frames.size() < 2) throw new Fail("er_gif_photos", "Pick at least two photos");
                // gif throws er_wrong_format for an unreadable frame before newPhoto records
                // anything.
                ph = newPhoto(g, me, gif(frames), base);
                ph.gif = true;
                ph.taken = now();
                emit(g, true, activeIds(g), "add gif", "group_id", g.id, "gif", photoJson(ph), "photo_ids", ids);
                return ok();
            }
            case "DELETE photos/*":
                ph = photo(s[1], me);
                // photo() has already required the caller to be an active member; deleting also
                // needs them to own the photo or the album.
                if (ph.owner != me.id && groups.get(ph.group).owner != me.id) throw new Fail("er_not_allowed", "Only the photo or album owner can delete it");
                ph.gone = true;
                // The bytes are dropped, so the photo's URLs then answer 404.
                files.remove(ph.file);
                toAlbum(ph, "delete photo", "photo_id", "" + ph.id, "group_id", "" + ph.group);
                return ok();
            case "POST photos/*/star":
                ph = photo(s[1], me);
                // Set.add is false when the caller has already starred the photo.
                if (!ph.stars.add(me.id)) throw new Fail("er_already_starred", "You already starred this photo");
                toAlbum(ph, "star photo", "photo_id", "" + ph.id, "user_id", me.id, "group_id", "" + ph.group);
                return ok();
            case "DELETE photos/*/star":
                ph = photo(s[1], me);
                if (!ph.stars.remove(me.id)) throw new Fail("er_not_starred", "You have not starred this photo");
                toAlbum(ph, "unstar photo", "photo_id", "" + ph.id, "user_id", me.id);
                return ok();
            case "POST photos/*/clear_dot":
                ph = photo(s[1], me);
                // As with clear_dots, only an event addressed to the caller is recorded.
                emit(groups.get(ph.group), false, List.of(me.id), "clear blue dot", "photo_id", "" + ph.id);
                return ok();
            case "POST photos/*/comments": {
                ph = photo(s[1], me);
                // The blank check trims, but the message is stored as sent.
                if (empty(p.get("message"))) throw new Fail("er_comment_empty", "Please write a comment");
                // uuid2 makes a retried post by the same author return the first comment's id.
                String uuid = p.get("uuid2");
                for (Comment o : comments.values())
                    if (uuid != null && uuid.equals(o.uuid) && o.user == me.id) return ok("comment_id", o.id);
                Comment c = new Comment();
                c.id = ++commentSeq;
                c.photo = ph.id;
                c.user = me.id;
                c.message = p.get("message");
                c.uuid = uuid;
                c.created = now();
                comments.put(c.id, c);
                toAlbum(ph, "add comment", "photo_id", "" + ph.id, "group_id", "" + ph.group,
                        "comment", m("id", "" + c.id, "user_id", c.user, "message", c.message, "created_at", c.created, "uuid", c.uuid));
                return ok("comment_id", c.id);
            }
            case "DELETE photos/*/comments/*": {
                ph = photo(s[1], me);
                // s[3] is the comment id; the comment must belong to this photo, and only its
                // author may delete it.
                Comment c = comments.get(num(s[3], 0));
                if (c == null || c.photo != ph.id) throw new Fail("er_comment_not_found", "No such comment");
                if (c.user != me.id) throw new Fail("er_not_allowed", "Only its author can delete a comment");
                comments.remove(c.id);
                toAlbum(ph, "delete comment", "comment_id", "" + c.id, "photo_id", "" + ph.id);
                return ok("comment_id", "" + c.id);
            }
            case "GET events": {
                // last_update is a cursor, the seq of the last event the client has; a negative
                // value counts as 0. Without group_id the user gets events addressed to them, and
                // on initialize also the content events of the albums they are in now, even from
                // before they joined. With group_id only that album's content events are returned,
                // whoever they were addressed to.
                long last = Math.max(0, num(p.get("last_update"), 0));
                g = p.get("group_id") != null ? group(p.get("group_id"), me) : null;
                // A first sync (initialize) also brings the content of the albums the user is in now.
                Set<Long> mine = new HashSet<>();
                if ("true".equals(p.get("initialize"))) for (Group og : groupsOf(me)) mine.add(og.id);
                List<Ev> sel = new ArrayList<>();
                for (Ev e : events)
                    if (e.seq > last && (g == null ? e.to.contains(me.id) || e.content && mine.contains(e.group) : e.content && e.group == g.id)) sel.add(e);
                List<Object> page = new ArrayList<>();
                for (Ev e : sel.subList(0, Math.min(PAGE, sel.size()))) page.add(e.json);
                // Events are in seq order, so last_update is the seq of the last one returned and
                // the next call resumes after it. With 250 matches past the cursor, the first call
                // returns 100 with total_count 250 and last_page false; the next returns 100 of
                // the remaining 150.
                return ok("last_update", page.isEmpty() ? last : sel.get(page.size() - 1).seq, "last_page", sel.size() <= PAGE,
                        "total_count", sel.size(), "events", page);
            }
            case "GET track_app_notification":
            case "GET track_server_notification":
                // TreeMap sorts the parameters by name so the printed line is stable.
                System.out.println("Tracked for user " + me.id + ": " + path + " " + new TreeMap<>(p));
                return ok();
            // Accepted and ignored.
            case "GET track_survey":
            case "GET track_album_share":
            case "POST analytics":
                return ok();
        }
        return null;
    }

    /**
     * Needs both parts, else er_missing_fields; matches the digits of country code and number
     * joined, among all accounts, verified or not.
     */
    private User byPhone(Map<String, String> p) {
        if (empty(p.get("country_code")) || empty(p.get("phone_no"))) throw new Fail("er_missing_fields", "Please enter your phone number");
        String key = digits(p.get("country_code")) + digits(p.get("phone_no"));
        for (User u : users.values()) if ((u.cc + u.phone).equals(key)) return u;
        return null;
    }

    /**
     * Only verified accounts match, by the full number with country code or by the national number
     * alone: "+86 138 0000 0000" and "138-0000-0000" both find country code 86 with number
     * 13800000000. Input with no digits matches nobody.
     */
    private User matchPhone(String n) {
        String d = digits(n);
        for (User u : users.values()) if (u.verified && !d.isEmpty() && ((u.cc + u.phone).equals(d) || u.phone.equals(d))) return u;
        return null;
    }

    /**
     * The input is trimmed and lowercased before comparing; a null input gives null.
     */
    private User byEmail(String e) {
        for (User u : users.values()) if (u.email != null && e != null && u.email.equals(low(e))) return u;
        return null;
    }

    private static User known(User u) {
        if (u == null) throw new Fail("er_user_not_found", "No account with this phone number or e-mail");
        return u;
    }

    private void sendCode(User u) {
        // Four digits, zero-padded, so 42 becomes "0042"; any earlier code of the user is
        // replaced.
        String code = String.format("%04d", rnd.nextInt(10000));
        codes.put(u.id, code);
        System.out.println("SMS to +" + u.cc + " " + u.phone + ": Your PritaTix code is " + code);
    }

    private void checkCode(User u, String code) {
        // A wrong code leaves the stored one in place; a right one is removed so it works only
        // once.
        if (code == null || !code.equals(codes.get(u.id))) throw new Fail("er_wrong_code", "Wrong confirmation code");
        codes.remove(u.id);
    }

    private String newToken(User u) {
        // 130 random bits written in base 36, about 26 characters; the token stays valid until a
        // logout presents it.
        String token = new java.math.BigInteger(130, rnd).toString(36);
        tokens.put(token, u.id);
        return token;
    }

    private Group byCode(String code) {
        for (Group g : groups.values()) if (!g.gone && g.code.equals(code)) return g;
        return null;
    }

    /**
     * Every album endpoint passes through here: a malformed id reads as 0, which no album has, and
     * a gone album or a caller who is not an active member is refused.
     */
    private Group group(String id, User me) {
        Group g = groups.get(num(id, 0));
        if (g == null || g.gone) throw new Fail("er_group_not_found", "No such album");
        Member mb = member(g, me.id);
        if (mb == null || !mb.active) throw new Fail("er_not_member", "You are not in this album");
        return g;
    }

    private Photo photo(String id, User me) {
        Photo ph = photos.get(num(id, 0));
        if (ph == null || ph.gone) throw new Fail("er_photo_not_found", "No such photo");
        // Called only for its checks: the caller must be an active member of the photo's album.
        group("" + ph.group, me);
        return ph;
    }

    private List<Group> groupsOf(User u) {
        List<Group> r = new ArrayList<>();
        for (Group g : groups.values()) {
            Member mb = member(g, u.id);
            if (!g.gone && mb != null && mb.active) r.add(g);
        }
        return r;
    }

    private static Member member(Group g, long uid) {
        return member(g, uid, null, null);
    }

    /**
     * With a uid, finds the registered entry, active or not; with uid 0, finds a pending entry by
     * phone digits if a phone is given, else by exact e-mail. "+86 138 0000 0000" matches a stored
     * "+8613800000000".
     */
    private static Member member(Group g, long uid, String phone, String email) {
        for (Member mb : g.members)
            if (uid != 0 ? mb.uid == uid : mb.uid == 0 && (phone != null ? digits(phone).equals(digits(mb.phone)) : email != null && email.equals(mb.email)))
                return mb;
        return null;
    }

    /**
     * Appends without checking for a duplicate, so callers look the person up with member first.
     * New entries start active.
     */
    private static Member addMember(Group g, long uid, String phone, String email) {
        Member mb = new Member();
        mb.uid = uid;
        mb.phone = phone;
        mb.email = email;
        g.members.add(mb);
        return mb;
    }

    /**
     * Registered, active members in member-list order; pending entries receive no events.
     */
    private static List<Long> activeIds(Group g) {
        List<Long> r = new ArrayList<>();
        for (Member mb : g.members) if (mb.uid != 0 && mb.active) r.add(mb.uid);
        return r;
    }

    /** Adds or re-activates a registered member: "add people" to the others, "add group" to the newcomer. */
    private void join(Group g, User u) {
        // Taken before the newcomer is active, so "add people" goes only to the others. An
        // inactive entry is reactivated in place, keeping its position for owner succession.
        List<Long> before = activeIds(g);
        Member mb = member(g, u.id);
        if (mb == null) mb = addMember(g, u.id, null, null);
        mb.active = true;
        emit(g, false, before, "add people", "group_id", g.id, "user", memberJson(g, mb));
        emit(g, false, List.of(u.id), "add group", "group", groupJson(g, u));
    }

    /** A verified phone or a set e-mail turns matching invitations into memberships. */
    private void claimInvites(User u) {
        if (!u.verified) return;
        for (Group g : groups.values()) {
            // The pending entry is found by the full number with country code, then by e-mail; at
            // most one invitation per album is claimed per call.
            Member inv = g.gone ? null : member(g, 0, u.cc + u.phone, null);
            if (inv == null && u.email != null && !g.gone) inv = member(g, 0, null, u.email);
            if (inv == null) continue;
            g.members.remove(inv);
            // Members are told the invitation is gone before join tells them the user arrived;
            // join is skipped when the user is already an active member.
            emit(g, false, activeIds(g), "delete unregistered people", "group_id", g.id, "user", memberJson(g, inv));
            Member mb = member(g, u.id);
            if (mb == null || !mb.active) join(g, u);
        }
    }

    private void invite(Group g, User from, Member to) {
        // The sender is named by name, or by phone when unnamed; an entry with a phone gets an SMS
        // line, otherwise an e-mail line.
        String text = (from.name != null ? from.name : "+" + from.cc + " " + from.phone) + " invited you to the PritaTix album \"" + g.name + "\": " + SHARE_URL + g.code;
        System.out.println(to.phone != null ? "SMS to " + to.phone + ": " + text : "Email to " + to.email + ": " + text);
    }

    private void emit(Group g, boolean content, Collection<Long> to, String action, Object... kv) {
        Ev e = new Ev();
        e.seq = ++evSeq;
        e.group = g == null ? 0 : g.id;
        e.content = content;
        // The recipients are copied, so later membership changes don't alter who sees this event.
        e.to = new HashSet<>(to);
        e.json = m("id", "" + e.seq, "action", action);
        // The caller's pairs follow id and action, and a pair with either key would replace it.
        e.json.putAll(m(kv));
        events.add(e);
    }

    private void toAlbum(Photo ph, String action, Object... kv) {
        Group g = groups.get(ph.group);
        // Addressed to the album's active members at this moment.
        emit(g, true, activeIds(g), action, kv);
    }

    private Map<String, Object> userJson(User u) {
        // The phone is shown as "+", the country code, a space and the number.
        return m("id", u.id, "name", u.name, "email", u.email, "phone_no", "+" + u.cc + " " + u.phone, "avatar_url", u.avatar);
    }

    private Map<String, Object> memberJson(Group g, Member mb) {
        // A pending entry shows its phone, or else its e-mail, as the name; admin marks the owner.
        Map<String, Object> r = mb.uid != 0 ? userJson(users.get(mb.uid))
                : m("name", mb.phone != null ? mb.phone : mb.email, "email", mb.email, "phone_no", mb.phone);
        r.putAll(m("registered", mb.uid != 0, "admin", mb.uid != 0 && mb.uid == g.owner, "active", mb.active));
        return r;
    }

    private Map<String, Object> groupJson(Group g, User viewer) {
        List<Object> us = new ArrayList<>();
        for (Member mb : g.members) us.add(memberJson(g, mb));
        // Muting is per viewer; a due time in the past reads as unmuted with due_date 0, though
        // the entry stays.
        Long due = g.mute.get(viewer.id);
        boolean muted = due != null && due > now();
        return m("id", g.id, "name", g.name, "type", g.type, "owner_id", g.owner, "created_at", g.created, "users", us,
                "due_date", muted ? due : 0L, "notification", !muted, "short_code", g.code, "share_url", SHARE_URL + g.code);
    }

    private Photo newPhoto(Group g, User me, byte[] data, String base) {
        Photo ph = new Photo();
        // The file takes the name of the next id, so when store refuses the bytes no id is used.
        ph.file = store("p" + (photoSeq + 1), data);
        ph.id = ++photoSeq;
        ph.group = g.id;
        ph.owner = me.id;
        ph.url = base + "/files/" + ph.file;
        try {
            // Unreadable images leave width and height at 0, and photoJson then sends size as
            // null.
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(data));
            if (im != null) { ph.w = im.getWidth(); ph.h = im.getHeight(); }
        } catch (IOException ignored) {
        }
        photos.put(ph.id, ph);
        return ph;
    }

    private Map<String, Object> photoJson(Photo ph) {
        // All three URLs point at the one file; GIFs carry their time as date_created, others as
        // date_taken. Seconds times 1000 give the Date, formatted in the JVM's default time zone.
        return m("id", "" + ph.id, "thumbnail_url", ph.url, "cover_url", ph.url, "large_url", ph.url, ph.gif ? "date_created" : "date_taken", ph.taken,
                "location", ph.location, "date", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ph.taken * 1000)),
                "owner_id", ph.owner, "method", ph.method, "size", ph.w > 0 ? m("width", ph.w, "height", ph.h) : null);
    }

    /** Keeps an image under /files/, named by its kind; anything but JPEG, PNG or GIF is refused. */
    private String store(String name, byte[] b) {
        // The kind comes from the leading bytes: FF D8 is JPEG, 89 then "PNG" is PNG, "GIF" is
        // GIF; null or fewer than 4 bytes is refused. Storing a name again replaces its bytes.
        String ext = b == null || b.length < 4 ? null : (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? ".jpg"
                : (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? ".png" : b[0] == 'G' && b[1] == 'I' && b[2] == 'F' ? ".gif" : null;
        if (ext == null) throw new Fail("er_wrong_format", "Only JPEG, PNG or GIF pictures");
        files.put(name + ext, b);
        return name + ext;
    }

    private static byte[] gif(List<byte[]> frames) {
        try {
            // Frames are written with null metadata, so delays and looping are the writer's
            // defaults; any read or write failure becomes er_wrong_format.
            ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream o = ImageIO.createImageOutputStream(out)) {
                w.setOutput(o);
                w.prepareWriteSequence(null);
                for (byte[] b : frames) {
                    BufferedImage im = ImageIO.read(new ByteArrayInputStream(b));
                    if (im == null) throw new Fail("er_wrong_format", "A photo could not be read");
                    w.writeToSequence(new IIOImage(im, null, null), null);
                }
                w.endWriteSequence();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new Fail("er_wrong_format", "A photo could not be read");
        }
    }

    /** One joined string: a JSON array, or comma-separated values. */
    private static List<String> list(String s) {
        List<String> r = new ArrayList<>();
        if (empty(s)) return r;
        // A JSON array gives its elements as strings, so ["3","4"] and [3,4] both give 3 and 4;
        // otherwise "3, ,4" is split on commas, trimmed and stripped of blanks to 3 and 4.
        if (s.trim().startsWith("[")) {
            for (JsonElement e : new JsonParser().parse(s).getAsJsonArray()) r.add(e.getAsString());
        } else {
            for (String v : s.split(",")) if (!v.trim().isEmpty()) r.add(v.trim());
        }
        return r;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, a later pair overwrites an
            // earlier one of the same name, and URLDecoder turns + into a space.
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /**
     * Walks the parts between boundary delimiters: headers run to the first blank line, the value
     * from there to the CRLF before the next delimiter. A part with filename= goes to f as bytes,
     * others to p as UTF-8 text. The closing delimiter has none after it, so the loop ends there,
     * as it does at a part without a header end.
     */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> f) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The ';' or space before name= keeps it from matching inside filename=.
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int i = indexOf(body, delimiter, 0);
        while (i >= 0) {
            int start = i + delimiter.length, next = indexOf(body, delimiter, start), headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String head = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            // next - 2 drops the CRLF that precedes the delimiter.
            byte[] val = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher mt = name.matcher(head);
            if (mt.find()) {
                if (head.contains("filename=")) f.put(mt.group(1), val);
                else p.put(mt.group(1), new String(val, StandardCharsets.UTF_8));
            }
            i = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        // Plain byte search; -1 when b does not occur at or after from.
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Takes key-value pairs with String keys; the LinkedHashMap keeps the order given, which
        // becomes the order of the JSON fields.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static Map<String, Object> ok(Object... kv) {
        // Later pairs can override these defaults, message included.
        Map<String, Object> r = m("success", true, "message", "OK", "msg_code", null);
        r.putAll(m(kv));
        return r;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String low(String s) {
        // Locale.ROOT keeps the lowercasing the same under any system locale.
        return s.trim().toLowerCase(Locale.ROOT);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static long num(String s, long def) {
        // At most 18 digits, so the parse can't overflow a long; anything else, such as "12a" or
        // "", gives the default, while " 7 " gives 7.
        return s != null && s.trim().matches("-?\\d{1,18}") ? Long.parseLong(s.trim()) : def;
    }

    private static double dbl(String s) {
        // Only plain decimals count: "1e3", "+1" and ".5" all give 0.
        return s != null && s.matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(s) : 0;
    }

    private static long now() {
        // Epoch seconds, the unit of every stored time.
        return System.currentTimeMillis() / 1000;
    }
}
