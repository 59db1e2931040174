// Stand-in for the app's backend, which can't be had here: a small in-memory HTTP server seeded from backend/seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * The backend the app talks to (paths under /work/, see the app's Common class). Every reply is HTTP 200 with
 * {"status":200,"msg":...,"data":...}; a refusal has another status (500, or 404 for an unknown path) and a Chinese msg.
 *
 * <p>State lives in the public fields below; request handling holds this object's lock, so tests that want a
 * consistent view can synchronize on the server. Image fields in the state (factory "images", a user's
 * "wcHeadUrl", a post's "images", the bank info's card URLs) hold server paths such as "/work/images/red.png";
 * replies turn them into full URLs on the host the client used.
 */
public class BackendServer {
    /** Name of the session cookie customer/code sets and customer/register and customer/login read. */
    public static final String COOKIE = "JSESSIONID";
    /** Path prefix under which seeded and uploaded images are served. */
    public static final String IMAGES = "/work/images/";

    /** Registered users: wcId, wcName, wcIphone, aId, wcCreate, and wcHeadUrl once a head image is uploaded. */
    public final List<JsonObject> users = new CopyOnWriteArrayList<>();
    /** Agents from the seed: aid, aname, qq, aphone. */
    public final List<JsonObject> agents = new CopyOnWriteArrayList<>();
    /** Factories from the seed, in page order; each also holds "images" (paths, list image first), an int "countNum"
     *  and "subsidies" (smoney, sdesc, effectivetimestart, effectivetimeend). */
    public final List<JsonObject> factories = new CopyOnWriteArrayList<>();
    /** Sign-ups by user wcId, oldest first; each is the user's subsidy record (SubsidyFac fields plus wfId). */
    public final Map<String, List<JsonObject>> signups = new ConcurrentHashMap<>();
    /** Posts of the workers' circle, oldest first: wmId, wcId, wfId, wfName, type, fcContent, images, createtime
     *  (long), commentList [{wcId, wcName, replayContent}], praiseList [{wcId, wcName}]. */
    public final List<JsonObject> posts = new CopyOnWriteArrayList<>();
    /** Invitations, oldest first (Inviter fields; wrWcId is the inviting user). */
    public final List<JsonObject> invitations = new CopyOnWriteArrayList<>();
    /** Withdrawal info by user wcId (UserBankInfo fields). */
    public final Map<String, JsonObject> bankInfo = new ConcurrentHashMap<>();
    /** Image bytes by file name (seeded and uploaded), served at IMAGES + name. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** The about-us text (about/appdesc). */
    public volatile String about = "";
    /** Reward amount and text put on each new invitation. */
    public volatile String inviteReward = "0";
    public volatile String inviteDesc = "";

    private final Map<String, Map<String, String>> sessions = new HashMap<>(); // session id -> phone -> code
    private final Map<String, String> latestCodes = new HashMap<>();           // phone -> latest code
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private int nextUserId = 10001, nextPostId = 1, nextInviteId = 1, nextUploadId = 1, registrations;
    private HttpServer http;
    private ExecutorService pool;

    /** Loads the seed and serves on 127.0.0.1 at that port (0 = any free port). */
    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        s.loadSeed();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.port());
    }

    /** The latest SMS code issued for that phone (in any session), or null. */
    public synchronized String codeFor(String phone) {
        return latestCodes.get(phone);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() {
        JsonObject seed;
        try (InputStream in = resource("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        about = seed.get("about").getAsString();
        inviteReward = seed.get("inviteReward").getAsString();
        inviteDesc = seed.get("inviteDesc").getAsString();
        for (JsonElement a : seed.getAsJsonArray("agents")) agents.add(a.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("factories")) {
            JsonObject f = e.getAsJsonObject();
            JsonArray paths = new JsonArray();
            for (JsonElement name : f.getAsJsonArray("images")) {
                try (InputStream in = resource("images/" + name.getAsString())) {
                    images.put(name.getAsString(), in.readAllBytes());
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                paths.add(IMAGES + name.getAsString());
            }
            f.add("images", paths);
            factories.add(f);
        }
    }

    private static InputStream resource(String name) {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name);
        if (in == null) throw new IllegalStateException("missing class path resource backend/" + name);
        return in;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A refusal: HTTP 200 with this status and message in the body. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static Refusal refuse(String msg) {
        return new Refusal(500, msg);
    }

    private void handle(HttpExchange ex) {
        try {
            Request req = new Request(ex, COOKIE);
            if (req.method.equals("GET") && req.path.startsWith(IMAGES) && images.containsKey(req.path.substring(IMAGES.length()))) {
                String name = req.path.substring(IMAGES.length());
                send(ex, contentType(name), images.get(name));
                return;
            }
            JsonObject reply = new JsonObject();
            try {
                JsonElement data;
                synchronized (this) {
                    data = route(req);
                }
                reply.addProperty("status", 200);
                reply.addProperty("msg", "成功");
                reply.add("data", data == null ? JsonNull.INSTANCE : data);
            } catch (Refusal r) {
                reply.addProperty("status", r.status);
                reply.addProperty("msg", r.getMessage());
                reply.add("data", JsonNull.INSTANCE);
            }
            send(ex, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, "application/json; charset=utf-8",
                        "{\"status\":500,\"msg\":\"服务器内部错误\",\"data\":null}".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private JsonElement route(Request r) {
        switch (r.path) {
            case "/work/customer/code": return code(r);
            case "/work/customer/register": return register(r);
            case "/work/customer/login": return login(r);
            case "/work/customer/addFriend": return addFriend(r);
            case "/work/customer/uploadHead": return uploadHead(r);
            case "/work/recommend/friendsList": return friendsList(r);
            case "/work/factory/pageFactory": return pageFactory(r);
            case "/work/factory/byFid": return factoryDetail(factory(r.param("fid")), r);
            case "/work/factory/findSub": return factory(r.param("fid")).getAsJsonArray("subsidies").deepCopy();
            case "/work/factory/maxMoney": return maxMoney();
            case "/work/factory/addFactory": return addFactory(r);
            case "/work/factory/queryMyBuTie": return newestFirst(signupsOf(user(r.param("cid"))), x -> true, 1, Integer.MAX_VALUE, x -> x.deepCopy());
            case "/work/factory/queryFactoryNews": return factoryNews(r);
            case "/work/factory/replayNote": return replayNote(r);
            case "/work/factory/clickPraise": return clickPraise(r);
            case "/work/factory/askNote": return askNote(r);
            case "/work/agent/agentByCid": return agent(r.param("aid")).deepCopy();
            case "/work/about/appdesc": {
                JsonObject info = new JsonObject();
                info.addProperty("info", about);
                return info;
            }
            case "/work/drawl/withDrawl": return withDrawl(r);
            case "/work/drawl/queryWthDrawl": return queryWithDrawl(r);
            case "/work/drawl/uploadImg": return uploadIdCards(r);
            default:
                throw new Refusal(404, (r.path.startsWith(IMAGES) ? "图片不存在: " : "未知的接口: ") + r.path);
        }
    }

    // ---------------------------------------------------------------- customers

    private JsonElement code(Request r) {
        String name = need(r, "name", "请输入用户名");
        String phone = need(r, "phone", "请输入手机号码").trim();
        if (!phone.matches("1\\d{10}")) throw refuse("请输入正确的手机号码");
        String sid = r.session != null && sessions.containsKey(r.session) ? r.session : newSessionId();
        String code = String.format("%06d", random.nextInt(1_000_000));
        sessions.computeIfAbsent(sid, k -> new HashMap<>()).put(phone, code);
        latestCodes.put(phone, code);
        System.out.println("[短信] 发给 " + name + " (" + phone + ") 的验证码: " + code);
        r.exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid);
        return null;
    }

    private String newSessionId() {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Checks name, phone and code against the code this request's session holds for that phone; returns the phone. */
    private String checkCode(Request r) {
        need(r, "name", "请输入用户名");
        String phone = need(r, "phone", "请输入手机号码").trim();
        String code = need(r, "code", "请输入验证码").trim();
        Map<String, String> codes = r.session == null ? null : sessions.get(r.session);
        if (codes == null) throw refuse("请先获取验证码");
        if (!code.equals(codes.get(phone))) throw refuse("验证码错误");
        return phone;
    }

    private JsonElement register(Request r) {
        String phone = checkCode(r);
        if (find(users, "wcIphone", phone) != null) throw refuse("该手机号已注册");
        JsonObject u = new JsonObject();
        u.addProperty("wcId", String.valueOf(nextUserId++));
        u.addProperty("wcName", r.param("name").trim());
        u.addProperty("wcIphone", phone);
        u.addProperty("aId", agents.get(registrations++ % agents.size()).get("aid").getAsString());
        u.addProperty("wcCreate", String.valueOf(System.currentTimeMillis()));
        users.add(u);
        return userView(u, r);
    }

    private JsonElement login(Request r) {
        String phone = checkCode(r);
        JsonObject u = find(users, "wcIphone", phone);
        if (u == null) throw refuse("该手机号未注册，请先注册");
        return userView(u, r);
    }

    private JsonObject userView(JsonObject u, Request r) {
        JsonObject v = u.deepCopy();
        if (u.has("wcHeadUrl")) v.addProperty("wcHeadUrl", url(r, str(u, "wcHeadUrl")));
        return v;
    }

    private JsonElement uploadHead(Request r) {
        JsonObject u = user(r.param("cid"));
        Request.Upload file = r.file("imageHeadFile");
        if (file == null) throw refuse("请选择头像图片");
        u.addProperty("wcHeadUrl", store(file));
        return new JsonPrimitive(url(r, str(u, "wcHeadUrl")));
    }

    private JsonElement addFriend(Request r) {
        JsonObject u = user(r.param("cid"));
        String name = need(r, "name", "请输入好友姓名").trim();
        String phone = need(r, "phone", "请输入好友手机号码").trim();
        if (find(invitations, "wcPhone", phone) != null) throw refuse("该好友已被邀请过");
        JsonObject inv = new JsonObject();
        inv.addProperty("wrId", String.valueOf(nextInviteId++));
        inv.addProperty("wrWcId", str(u, "wcId"));
        inv.addProperty("wrName", name);
        inv.addProperty("wcPhone", phone);
        inv.addProperty("wfType", "010");
        inv.addProperty("wfMoney", inviteReward);
        inv.addProperty("wfDesc", inviteDesc);
        inv.addProperty("wrCraete", String.valueOf(System.currentTimeMillis()));
        invitations.add(inv);
        return inv.deepCopy();
    }

    private JsonElement friendsList(Request r) {
        String cid = str(user(r.param("cid")), "wcId");
        return newestFirst(invitations, i -> cid.equals(str(i, "wrWcId")), 1, Integer.MAX_VALUE, x -> x.deepCopy());
    }

    // ---------------------------------------------------------------- factories and subsidies

    private JsonElement pageFactory(Request r) {
        int page = number(r, "page", 1), rows = number(r, "rows", 10);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * rows; i < factories.size() && i < (long) page * rows; i++) {
            JsonObject f = factories.get(i);
            JsonObject v = new JsonObject();
            for (String k : new String[]{"wfId", "wfName", "wfCity", "wfSalaryMin", "wfSalaryMax", "wfLable"}) {
                v.addProperty(k, str(f, k));
            }
            v.addProperty("imgPath", URLEncoder.encode(url(r, f.getAsJsonArray("images").get(0).getAsString()), StandardCharsets.UTF_8));
            v.addProperty("countNum", f.get("countNum").getAsInt());
            v.addProperty("wfCreate", String.valueOf(f.get("wfCreate").getAsLong()));
            out.add(v);
        }
        return out;
    }

    private JsonElement factoryDetail(JsonObject f, Request r) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"wfId", "wfName", "wfCity", "wfSalaryMin", "wfSalaryMax", "wfLable", "wfDesc", "wfSalaryDesc", "wfWorkDesc"}) {
            v.addProperty(k, str(f, k));
        }
        JsonArray paths = new JsonArray();
        for (JsonElement p : f.getAsJsonArray("images")) paths.add(url(r, p.getAsString()));
        v.add("pathList", paths);
        v.addProperty("wfCreate", f.get("wfCreate").getAsLong());
        v.addProperty("num", f.get("countNum").getAsInt());
        return v;
    }

    /** The factory's subsidy with the highest amount, or null if it has none. */
    private static JsonObject topSubsidy(JsonObject f) {
        JsonObject best = null;
        for (JsonElement e : f.getAsJsonArray("subsidies")) {
            JsonObject s = e.getAsJsonObject();
            if (best == null || amount(s) > amount(best)) best = s;
        }
        return best;
    }

    private static double amount(JsonObject subsidy) {
        try {
            return Double.parseDouble(str(subsidy, "smoney"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private JsonElement maxMoney() {
        JsonObject bestFactory = null, best = null;
        for (JsonObject f : factories) {
            JsonObject s = topSubsidy(f);
            if (s != null && (best == null || amount(s) > amount(best))) {
                best = s;
                bestFactory = f;
            }
        }
        if (best == null) throw refuse("暂无补贴活动");
        JsonObject v = new JsonObject();
        v.addProperty("wfId", str(bestFactory, "wfId"));
        v.addProperty("wfName", str(bestFactory, "wfName"));
        v.addProperty("wsMoneyIn", str(best, "smoney"));
        v.addProperty("sdesc", str(best, "sdesc"));
        v.addProperty("effectivetimestart", best.get("effectivetimestart").getAsLong());
        v.addProperty("effectivetimeend", best.get("effectivetimeend").getAsLong());
        return v;
    }

    private JsonElement addFactory(Request r) {
        JsonObject u = user(r.param("cid"));
        JsonObject f = factory(r.param("fid"));
        List<JsonObject> mine = signupsOf(u);
        if (find(mine, "wfId", str(f, "wfId")) != null) throw refuse("您已报名过该工厂");
        f.addProperty("countNum", f.get("countNum").getAsInt() + 1);
        JsonObject s = topSubsidy(f);
        long now = System.currentTimeMillis();
        JsonObject rec = new JsonObject();
        rec.addProperty("wfId", str(f, "wfId"));
        rec.addProperty("wfName", str(f, "wfName"));
        rec.addProperty("wsMoneyIn", s == null ? "0" : str(s, "smoney"));
        rec.addProperty("sdesc", s == null ? "" : str(s, "sdesc"));
        rec.addProperty("wsStat", "010");
        rec.addProperty("countDown", "0");
        rec.addProperty("wcIntime", String.valueOf(now));
        rec.addProperty("createtiem", String.valueOf(now));
        rec.addProperty("effectivetimestart", now);
        rec.addProperty("effectivetimeend", s == null ? now
                : now + s.get("effectivetimeend").getAsLong() - s.get("effectivetimestart").getAsLong());
        mine.add(rec);
        return rec.deepCopy();
    }

    private List<JsonObject> signupsOf(JsonObject user) {
        return signups.computeIfAbsent(str(user, "wcId"), k -> new CopyOnWriteArrayList<>());
    }

    // ---------------------------------------------------------------- workers' circle

    private JsonElement factoryNews(Request r) {
        String fid = r.param("fid"), cid = r.param("cid"), type = r.param("type");
        Predicate<JsonObject> filter = p -> (fid.isEmpty() || fid.equals(str(p, "wfId")))
                && (cid.isEmpty() || cid.equals(str(p, "wcId")))
                && (type.isEmpty() || type.equals(str(p, "type")));
        return newestFirst(posts, filter, number(r, "page", 1), number(r, "rows", 10), p -> postView(p, r));
    }

    private JsonObject postView(JsonObject p, Request r) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"wmId", "wcId", "wfId", "wfName", "type", "fcContent"}) {
            if (str(p, k) != null) v.addProperty(k, str(p, k));
        }
        JsonObject author = find(users, "wcId", str(p, "wcId"));
        if (author != null) {
            v.addProperty("wcName", str(author, "wcName"));
            if (str(author, "wcHeadUrl") != null) v.addProperty("wcHeadUrl", url(r, str(author, "wcHeadUrl")));
        }
        JsonArray photos = p.has("images") ? p.getAsJsonArray("images") : new JsonArray();
        if (photos.size() > 0) {
            List<String> urls = new ArrayList<>();
            for (JsonElement e : photos) urls.add(url(r, e.getAsString()));
            v.addProperty("fcheadImg", "[" + String.join(",", urls) + "]");
        }
        v.addProperty("createtime", String.valueOf(p.get("createtime").getAsLong()));
        v.add("commentList", p.getAsJsonArray("commentList").deepCopy());
        v.add("praiseList", p.getAsJsonArray("praiseList").deepCopy());
        v.addProperty("fcsupportCount", String.valueOf(p.getAsJsonArray("praiseList").size()));
        return v;
    }

    private JsonObject post(String wmId) {
        JsonObject p = find(posts, "wmId", wmId);
        if (p == null) throw refuse("帖子不存在");
        return p;
    }

    private JsonElement replayNote(Request r) {
        JsonObject p = post(r.param("wm_id"));
        String content = need(r, "replay_content", "评论内容不能为空").trim();
        JsonObject c = new JsonObject();
        c.addProperty("wcId", r.param("wc_id"));
        c.addProperty("wcName", r.param("wc_name"));
        c.addProperty("replayContent", content);
        p.getAsJsonArray("commentList").add(c);
        return c.deepCopy();
    }

    private JsonElement clickPraise(Request r) {
        JsonObject u = user(r.param("wc_id"));
        JsonObject p = post(r.param("wm_id"));
        JsonArray praises = p.getAsJsonArray("praiseList");
        for (JsonElement e : praises) {
            if (str(u, "wcId").equals(str(e.getAsJsonObject(), "wcId"))) throw refuse("您已经赞过了");
        }
        JsonObject praise = new JsonObject();
        praise.addProperty("wcId", str(u, "wcId"));
        praise.addProperty("wcName", str(u, "wcName"));
        praises.add(praise);
        return praise.deepCopy();
    }

    private JsonElement askNote(Request r) {
        JsonObject u = user(r.param("wc_cid"));
        String content = need(r, "fc_content", "请输入提问内容").trim();
        String fid = r.param("wf_id").trim();
        JsonObject f = fid.isEmpty() ? null : factory(fid);
        JsonArray photos = new JsonArray();
        for (Request.Upload file : r.files) {
            if (file.field().equals("files") && file.data().length > 0) photos.add(store(file));
        }
        JsonObject p = new JsonObject();
        p.addProperty("wmId", String.valueOf(nextPostId++));
        p.addProperty("wcId", str(u, "wcId"));
        if (f != null) {
            p.addProperty("wfId", str(f, "wfId"));
            p.addProperty("wfName", str(f, "wfName"));
        }
        p.addProperty("type", r.param("type").trim());
        p.addProperty("fcContent", content);
        p.add("images", photos);
        p.addProperty("createtime", System.currentTimeMillis());
        p.add("commentList", new JsonArray());
        p.add("praiseList", new JsonArray());
        posts.add(p);
        return postView(p, r);
    }

    // ---------------------------------------------------------------- withdrawal info

    private JsonElement withDrawl(Request r) {
        String cid = str(user(r.param("cid")), "wcId");
        String cname = need(r, "cname", "请填写开户人姓名").trim();
        String cbankno = need(r, "cbankno", "请填写卡号").trim();
        String cbank = need(r, "cbank", "请选择开户银行").trim();
        String caddress = need(r, "caddress", "请选择银行卡开户地区").trim();
        JsonObject b = bankInfo.computeIfAbsent(cid, this::newBankInfo);
        b.addProperty("cname", cname);
        b.addProperty("cbankno", cbankno);
        b.addProperty("cbank", cbank);
        b.addProperty("baddress", caddress);
        return bankView(b, r);
    }

    private JsonElement queryWithDrawl(Request r) {
        JsonObject b = bankInfo.get(str(user(r.param("cid")), "wcId"));
        if (b == null) throw refuse("尚未填写提现资料");
        return bankView(b, r);
    }

    private JsonElement uploadIdCards(Request r) {
        String cid = str(user(r.param("cid")), "wcId");
        Request.Upload face = r.file("idcard_face_img"), back = r.file("idcard_back_img");
        if (face == null && back == null) throw refuse("请上传身份证照片");
        JsonObject b = bankInfo.computeIfAbsent(cid, this::newBankInfo);
        if (face != null) b.addProperty("positivecardurl", store(face));
        if (back != null) b.addProperty("reversecardurl", store(back));
        return bankView(b, r);
    }

    private JsonObject newBankInfo(String cid) {
        JsonObject b = new JsonObject();
        b.addProperty("cid", cid);
        return b;
    }

    private JsonObject bankView(JsonObject b, Request r) {
        JsonObject v = b.deepCopy();
        for (String k : new String[]{"positivecardurl", "reversecardurl"}) {
            if (str(b, k) != null) v.addProperty(k, url(r, str(b, k)));
        }
        return v;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject user(String cid) {
        JsonObject u = find(users, "wcId", cid);
        if (u == null) throw refuse("用户不存在，请先登录");
        return u;
    }

    private JsonObject factory(String fid) {
        JsonObject f = find(factories, "wfId", fid);
        if (f == null) throw refuse("工厂不存在");
        return f;
    }

    private JsonObject agent(String aid) {
        JsonObject a = find(agents, "aid", aid);
        if (a == null) throw refuse("经纪人不存在");
        return a;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list) {
            if (value.equals(str(o, key))) return o;
        }
        return null;
    }

    /** The member as text, or null when absent or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(Request r, String name, String msgIfEmpty) {
        String v = r.param(name);
        if (v.isBlank()) throw refuse(msgIfEmpty);
        return v;
    }

    private static int number(Request r, String name, int dflt) {
        String v = r.param(name).trim();
        if (v.isEmpty()) return dflt;
        try {
            int n = Integer.parseInt(v);
            if (n >= 1) return n;
        } catch (NumberFormatException ignored) {
            // refused below
        }
        throw refuse("参数" + name + "不正确");
    }

    /** The matching items, newest (last added) first, one page of them, each turned into its reply form. */
    private static JsonArray newestFirst(List<JsonObject> items, Predicate<JsonObject> filter, int page, int rows,
                                         java.util.function.Function<JsonObject, JsonElement> view) {
        JsonArray out = new JsonArray();
        long skip = (long) (page - 1) * rows;
        for (int i = items.size() - 1; i >= 0 && out.size() < rows; i--) {
            JsonObject o = items.get(i);
            if (!filter.test(o)) continue;
            if (skip > 0) {
                skip--;
                continue;
            }
            out.add(view.apply(o));
        }
        return out;
    }

    /** Keeps an uploaded image and returns its server path. */
    private String store(Request.Upload file) {
        String name = "u" + (nextUploadId++) + "." + extension(file);
        images.put(name, file.data());
        return IMAGES + name;
    }

    private static String extension(Request.Upload file) {
        byte[] d = file.data();
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if (d.length > 11 && d[0] == 'R' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "webp";
        String type = file.contentType() == null ? "" : file.contentType().toLowerCase();
        if (type.startsWith("image/png")) return "png";
        if (type.startsWith("image/jpeg") || type.startsWith("image/jpg")) return "jpg";
        return "bin";
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    /** A server path as a full URL on the host the client used. */
    private static String url(Request r, String path) {
        return "http://" + r.host + path;
    }
}
