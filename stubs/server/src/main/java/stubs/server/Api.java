// Stand-in for the app's own server, for local runs and tests: the REST endpoints of every host the app names.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One servlet for every path but /socket.io/. Answers are JSON objects (at least "{}") except
 * for stored files and the map image.
 */
final class Api extends HttpServlet {

    private static final String[] SIGNS = {"aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};
    private static final String[] FOCUS = {"Work asks for patience", "An old friend may get in touch",
            "Money matters look steady", "Love needs a few honest words", "Your energy is high",
            "A small trip brings new ideas"};
    private static final String[] ADVICE = {"so take one step at a time.", "so listen more than you talk.",
            "so keep the evening for yourself.", "so say yes to the unexpected.",
            "so finish what you started."};
    /** First day of the later sign in each month, January first. */
    private static final int[] ZODIAC_CUT = {20, 19, 21, 21, 22, 22, 24, 23, 23, 24, 23, 22};
    /** The bot's modules: the app stores what each step took and picks the keyboard by them. */
    private static final int BOT_GREETING = 532599;
    private static final int BOT_NAME_TAKEN = 532601;
    private static final int BOT_BIRTHDAY_TAKEN = 532606;
    private static final int BOT_ASK_DAILY_AGAIN = 532607;
    private static final int BOT_DAILY_OFF = 532609;
    private static final int BOT_DAILY_ON = 532610;
    private static final int BOT_DAILY_BACK_ON = 532615;

    private final State state;
    private final Path files;

    Api(State state, Path files) {
        this.state = state;
        this.files = files;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        String[] p = path.substring(1).split("/");
        try {
            route(req.getMethod(), p, req, resp);
        } catch (JSONException | IllegalArgumentException e) {
            json(resp, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
        System.out.println(req.getMethod() + " " + path + " -> " + resp.getStatus());
    }

    private void route(String method, String[] p, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        String first = p[0];
        String second = p.length > 1 ? p[1] : "";
        boolean post = method.equals("POST");
        if (post && first.equals("auth")) {
            auth(req, resp);
        } else if (post && first.equals("validate") && second.equals("sms")) {
            sendCode(req, resp);
        } else if (post && first.equals("validate") && second.equals("by") && p.length == 3 && p[2].equals("sms")) {
            validateCode(req, resp);
        } else if (post && first.equals("sinch") && second.equals("verified")) {
            state.verify(required(body(req), "msisdn"));
            json(resp, 200, new JSONObject());
        } else if (first.equals("stub") && second.equals("outbox")) {
            json(resp, 200, new JSONObject().put("sms", new JSONArray(state.outbox())));
        } else if (first.equals("stub") && second.equals("pixels")) {
            json(resp, 200, new JSONObject().put("pixels", new JSONArray(state.pixels.toArray())));
        } else if (first.equals("stub") && second.equals("users") && p.length == 3 && state.user(p[2]) != null) {
            State.User user = state.user(p[2]);
            json(resp, 200, new JSONObject().put("gcm", user.gcm == null ? "" : user.gcm)
                    .put("referrers", new JSONArray(user.referrers)).put("cpa", new JSONArray(user.cpa)));
        } else if (first.equals("pixel.aspx")) {
            state.pixels.add(String.valueOf(req.getQueryString()));
            json(resp, 200, new JSONObject());
        } else if (first.equals("files") && p.length == 2) {
            file(second, resp);
        } else if (first.equals("theastrologer") && p.length == 5 && p[2].equals("horoscope")) {
            horoscope(p[3], p[4], resp);
        } else if (first.equals("get")) {
            gender(req.getParameter("name"), resp);
        } else if (first.equals("maps") && p.length == 3 && p[2].equals("staticmap")) {
            staticMap(req.getParameter("size"), resp);
        } else if (first.equals("pay") && second.equals("other")) {
            otherPayments(req, resp);
        } else if (first.equals("api") && second.equals("status")) {
            storeStatus(req, resp);
        } else if (first.equals("api") && p.length > 1) {
            String token = req.getHeader("Authorization");
            State.User user = token != null && token.startsWith("Bearer ")
                    ? state.byToken(token.substring(7).trim()) : null;
            if (user == null) {
                resp.setHeader("WWW-Authenticate", "Bearer");
                json(resp, 401, new JSONObject().put("error", "unknown or stale token"));
            } else {
                api(method, p, user, req, resp);
            }
        } else {
            json(resp, 404, new JSONObject().put("error", "no such endpoint"));
        }
    }

    private void api(String method, String[] p, State.User user, HttpServletRequest req,
                     HttpServletResponse resp) throws IOException {
        String name = p[1];
        String arg = p.length > 2 ? p[2] : "";
        boolean post = method.equals("POST");
        if (post && name.equals("register") && arg.equals("gcm")) {
            user.gcm = body(req).optString("gcm");
            json(resp, 200, new JSONObject());
        } else if (post && name.equals("contacts")) {
            JSONArray numbers = body(req).optJSONArray("contacts");
            user.contacts.clear();
            json(resp, 200, new JSONObject().put("users", match(numbers, user.contacts)));
        } else if (post && name.equals("match")) {
            json(resp, 200, new JSONObject().put("users", match(body(req).optJSONArray("users"), null)));
        } else if (name.equals("lastseen") && !arg.isEmpty()) {
            State.User other = state.user(arg);
            if (other == null || !other.verified) {
                json(resp, 404, new JSONObject().put("error", "not an app user"));
            } else {
                json(resp, 200, new JSONObject().put("timestamp", State.iso(other.lastSeen)));
            }
        } else if (name.equals("credits")) {
            json(resp, 200, new JSONObject().put("credits", state.credits(user)));
        } else if (name.equals("callrates")) {
            JSONArray rates = new JSONArray();
            for (String[] row : state.callRates) {
                rates.put(new JSONArray().put(row[0]).put(Integer.parseInt(row[2])).put(row[1]));
            }
            json(resp, 200, new JSONObject().put("rates", rates));
        } else if (name.equals("callrate") && !arg.isEmpty()) {
            String[] row = state.callRate(arg);
            if (row == null) {
                json(resp, 404, new JSONObject().put("error", "no rate for that destination"));
            } else {
                json(resp, 200, new JSONObject().put("rate", Integer.parseInt(row[2])));
            }
        } else if (post && name.equals("messages") && !arg.isEmpty()) {
            sms(p, user, req, resp);
        } else if (post && name.equals("referrals")) {
            user.referrers.add(body(req).optString("referrer"));
            json(resp, 200, new JSONObject());
        } else if (name.equals("cpa")) {
            user.cpa.add(String.valueOf(req.getParameter("sid")));
            json(resp, 200, new JSONObject());
        } else if (name.equals("history")) {
            JSONArray events = new JSONArray();
            synchronized (state) {
                for (int i = user.events.size() - 1; i >= 0; i--) {
                    events.put(user.events.get(i));
                }
            }
            json(resp, 200, new JSONObject().put("events", events));
        } else if (name.equals("preferences")) {
            synchronized (state) {
                if (post) {
                    JSONObject changes = body(req);
                    for (String key : changes.keySet()) {
                        user.preferences.put(key, changes.get(key));
                    }
                }
                json(resp, 200, user.preferences);
            }
        } else if (post && name.equals("uploads")) {
            upload(req, resp);
        } else if (post && (name.equals("voice-messages") || name.equals("send-file"))) {
            byte[] data = req.getInputStream().readAllBytes();
            if (data.length == 0) {
                json(resp, 400, new JSONObject().put("error", "empty file"));
                return;
            }
            String url = store(data, extension(req.getContentType()), req);
            json(resp, 200, new JSONObject().put("url", url));
        } else if (post && name.equals("pay") && arg.equals("googleplay")) {
            purchase(resp);
        } else if (name.equals("astrobot")) {
            astrobot(user, req, resp);
        } else {
            json(resp, 404, new JSONObject().put("error", "no such endpoint"));
        }
    }

    /** {device_id, msisdn}: a fresh token for a verified number, else 401. */
    private void auth(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject body = body(req);
        State.User user = state.user(body.optString("msisdn"));
        if (user == null || !user.verified) {
            resp.setHeader("WWW-Authenticate", "Bearer");
            json(resp, 401, new JSONObject().put("error", "number not verified"));
            return;
        }
        user.deviceId = body.optString("device_id", user.deviceId);
        json(resp, 200, new JSONObject().put("token", state.issueToken(user)));
    }

    /** {device_id, msisdn}: makes a 4-digit code and "sends" it by SMS; 403 past the limit. */
    private void sendCode(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject body = body(req);
        State.User user = state.userOrNew(required(body, "msisdn"));
        synchronized (state) {
            if (user.codesSent >= State.MAX_CODES_PER_NUMBER) {
                json(resp, 403, new JSONObject().put("error", "registration limit reached"));
                return;
            }
            user.codesSent++;
            user.code = String.format("%04d", (int) (Math.random() * 10000));
            user.deviceId = body.optString("device_id", user.deviceId);
        }
        state.sendSms("", user.msisdn, "Welcome to AstroChat, code " + user.code);
        json(resp, 200, new JSONObject());
    }

    /** {device_id, msisdn, code}: the right code verifies the number and gives a token. */
    private void validateCode(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject body = body(req);
        State.User user = state.user(body.optString("msisdn"));
        String code = body.optString("code");
        if (user == null || user.code == null || !user.code.equals(code)) {
            json(resp, 403, new JSONObject().put("error", "wrong code"));
            return;
        }
        user.code = null;
        state.verify(user.msisdn);
        user.deviceId = body.optString("device_id", user.deviceId);
        json(resp, 200, new JSONObject().put("token", state.issueToken(user)));
    }

    /** One answer row per posted number (strings, or objects with "msisdn"), echoed as posted. */
    private JSONArray match(JSONArray numbers, List<String> keep) {
        JSONArray users = new JSONArray();
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            Object item = numbers.get(i);
            String number = item instanceof JSONObject ? ((JSONObject) item).optString("msisdn") : item.toString();
            if (State.normalize(number).isEmpty()) {
                continue;
            }
            if (keep != null) {
                keep.add(State.normalize(number));
            }
            State.User other = state.user(number);
            boolean appUser = state.isAppUser(number);
            users.put(new JSONObject().put("msisdn", number).put("zamba", appUser)
                    .put("lastseen", State.iso(appUser ? other.lastSeen : Instant.now()))
                    .put("smscost", state.smsCost(number)));
        }
        return users;
    }

    /** /api/messages/[invitation/]{msisdn}[/anonymous], body = the text. Invitations are free. */
    private void sms(String[] p, State.User user, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        boolean invitation = p[2].equals("invitation") && p.length > 3;
        String to = invitation ? p[3] : p[2];
        boolean anonymous = p[p.length - 1].equals("anonymous") && p.length > (invitation ? 4 : 3);
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isEmpty()) {
            json(resp, 400, new JSONObject().put("error", "empty text"));
            return;
        }
        if (!invitation) {
            int cost = state.smsCost(to);
            if (cost <= 0) {
                json(resp, 400, new JSONObject().put("error", "no SMS route to " + to));
                return;
            }
            if (!state.charge(user, "sms", cost, "SMS to " + State.normalize(to))) {
                json(resp, 402, new JSONObject().put("error", "not enough credits"));
                return;
            }
        }
        state.sendSms(anonymous ? "" : user.msisdn, to, text);
        json(resp, 200, new JSONObject());
    }

    /** Body {"image": base64 JPEG}: stores it and a smaller preview. */
    private void upload(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] jpeg = Base64.getMimeDecoder().decode(required(body(req), "image"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) {
            json(resp, 400, new JSONObject().put("error", "not an image"));
            return;
        }
        double scale = Math.min(1.0, 240.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = preview.createGraphics();
        g.drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(preview, "jpg", out);
        json(resp, 200, new JSONObject().put("url", store(jpeg, ".jpg", req))
                .put("preview_url", store(out.toByteArray(), ".jpg", req)));
    }

    /** Store host: no purchase made here can be checked, so every one is refused unpaid; nothing is credited. */
    private void purchase(HttpServletResponse resp) throws IOException {
        json(resp, 402, new JSONObject().put("error", "not purchased"));
    }

    /** Store host: ?app=&token= gives the products and the other payments page. */
    private void storeStatus(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (state.byToken(req.getParameter("token")) == null) {
            json(resp, 401, new JSONObject().put("error", "unknown or stale token"));
            return;
        }
        JSONArray products = new JSONArray();
        for (String[] row : state.products) {
            products.put(new JSONObject().put("sku", row[0]).put("credits", Integer.parseInt(row[1]))
                    .put("value", Double.parseDouble(row[2])).put("currency", row[3]));
        }
        json(resp, 200, new JSONObject()
                .put("payment_methods", new JSONObject().put("googleplay", new JSONObject().put("products", products)))
                .put("path", base(req) + "/pay/other?app=" + req.getParameter("app")));
    }

    /** The page "path" of the store status points to: the products as plain HTML. */
    private void otherPayments(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Other payments</h1><ul>");
        for (String[] row : state.products) {
            html.append("<li>").append(row[1]).append(" credits: ").append(row[2]).append(' ')
                    .append(row[3]).append("</li>");
        }
        send(resp, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The chat bot, GET ?msg=&session=: the greeting asks the name, then the birthday (month first,
     * "MM-dd-yyyy"), then whether to send the daily horoscope. "restart" or "Hi!" starts over. Each
     * answer names the module the app switches on, and "result" carries what that step took.
     */
    private void astrobot(State.User user, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String msg = req.getParameter("msg") == null ? "" : req.getParameter("msg").trim();
        if (!req.getMethod().equals("GET") || !user.msisdn.equals(State.normalize(req.getParameter("session")))) {
            json(resp, 400, new JSONObject().put("error", "GET with msg and the user's session only"));
            return;
        }
        String lower = msg.toLowerCase(Locale.ROOT);
        JSONObject answer = new JSONObject();
        synchronized (state) {
            if (user.botStep.isEmpty() || lower.equals("restart") || lower.equals("hi!")) {
                user.botStep = "name";
                user.botName = "";
                user.botBirthday = null;
                answer.put("module", BOT_GREETING).put("botResponse", "Hi, I am Astrobot, your personal astrologer! What is your name?");
            } else if (user.botStep.equals("name")) {
                String name = msg.replaceAll("[^\\p{L} '-]", "").trim();
                if (name.isEmpty()) {
                    answer.put("module", BOT_GREETING).put("botResponse", "Sorry, I did not get your name. What is it?");
                } else {
                    user.botName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    user.botStep = "birthday";
                    answer.put("module", BOT_NAME_TAKEN).put("result", user.botName)
                            .put("botResponse", "Nice to meet you, " + user.botName + "! When is your birthday?");
                }
            } else if (user.botStep.equals("birthday")) {
                LocalDate birthday = birthday(msg);
                if (birthday == null) {
                    answer.put("module", BOT_NAME_TAKEN).put("result", user.botName)
                            .put("botResponse", "Sorry, I could not read that date. When is your birthday?");
                } else {
                    user.botBirthday = birthday;
                    user.botStep = "daily";
                    String sign = zodiac(birthday);
                    answer.put("module", BOT_BIRTHDAY_TAKEN)
                            .put("result", State.iso(birthday.atTime(12, 0).toInstant(ZoneOffset.UTC)))
                            .put("botResponse", user.botName + ", you are " + sign.substring(0, 1).toUpperCase(Locale.ROOT)
                                    + sign.substring(1) + "! Shall I send you your horoscope every day?");
                }
            } else if (user.botStep.equals("daily") && lower.matches("(?s).*\\b(no|cancel|not)\\b.*")) {
                user.botStep = "disabled";
                answer.put("module", BOT_DAILY_OFF).put("botResponse", "OK, no daily horoscope then.");
            } else if (user.botStep.equals("daily") && !lower.matches("(?s).*\\b(yes|ok|sure|yeah|please)\\b.*")) {
                answer.put("module", BOT_ASK_DAILY_AGAIN).put("botResponse", "Just say yes or no: shall I send you your horoscope every day?");
            } else if (user.botStep.equals("disabled")) {
                user.botStep = "enabled";
                answer.put("module", BOT_DAILY_BACK_ON).put("botResponse", "Your daily horoscope is back on!");
            } else {
                user.botStep = "enabled";
                String sign = zodiac(user.botBirthday);
                answer.put("module", BOT_DAILY_ON).put("botResponse", new JSONArray()
                        .put("Here is your horoscope for today:").put(prediction(sign, 0)).toString());
            }
        }
        json(resp, 200, answer);
    }

    /** "MM-dd-yyyy" of a past day within the last 100 years, else null. */
    private static LocalDate birthday(String text) {
        try {
            LocalDate day = LocalDate.parse(text, java.time.format.DateTimeFormatter.ofPattern("MM-dd-uuuu")
                    .withResolverStyle(java.time.format.ResolverStyle.STRICT));
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            return day.isBefore(today) && day.isAfter(today.minusYears(100)) ? day : null;
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
    }

    /** The sun sign of a birthday: the month's first sign before its cut-off day, the next from it. */
    private static String zodiac(LocalDate day) {
        int month = day.getMonthValue();
        return SIGNS[(month + (day.getDayOfMonth() < ZODIAC_CUT[month - 1] ? 8 : 9)) % 12];
    }

    /** A text built from the sign and the day. */
    private static String prediction(String sign, int offset) {
        LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(offset);
        int h = Math.floorMod((sign + day).hashCode(), 1 << 30);
        String name = Character.toUpperCase(sign.charAt(0)) + sign.substring(1);
        return name + ", " + day + ": " + FOCUS[h % FOCUS.length] + ", " + ADVICE[(h / FOCUS.length) % ADVICE.length];
    }

    /** A text built from the sign and the day the forecast type names. */
    private void horoscope(String sign, String type, HttpServletResponse resp) throws IOException {
        String s = sign.toLowerCase(Locale.ROOT);
        if (!List.of(SIGNS).contains(s)) {
            json(resp, 404, new JSONObject().put("error", "unknown sign"));
            return;
        }
        int offset = type.equalsIgnoreCase("tomorrow") ? 1 : type.equalsIgnoreCase("yesterday") ? -1 : 0;
        LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(offset);
        json(resp, 200, new JSONObject().put("sunsign", Character.toUpperCase(s.charAt(0)) + s.substring(1))
                .put("date", day.toString()).put("horoscope", prediction(s, offset)));
    }

    /** Gender from the name's ending; accuracy tells how sure the rule is. */
    private void gender(String name, HttpServletResponse resp) throws IOException {
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        String gender = n.isEmpty() ? "unknown" : n.endsWith("a") || n.matches(".*(e|i|y)") ? "female" : "male";
        int accuracy = n.isEmpty() ? 0 : n.endsWith("a") ? 90 : gender.equals("female") ? 55 : 75;
        json(resp, 200, new JSONObject().put("name", n).put("gender", gender).put("accuracy", accuracy));
    }

    /** A solid PNG of the requested size ("300x300"), at most 640 px a side. */
    private void staticMap(String size, HttpServletResponse resp) throws IOException {
        // Only size is read: center, zoom and markers are ignored and the image is one flat
        // colour, whereas the Google Static Maps API draws the map those parameters describe.
        String[] wh = size == null ? new String[0] : size.split("x");
        int w = wh.length == 2 ? Math.min(640, Math.max(1, Integer.parseInt(wh[0]))) : 300;
        int h = wh.length == 2 ? Math.min(640, Math.max(1, Integer.parseInt(wh[1]))) : 300;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xCFE3C8));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(resp, 200, "image/png", out.toByteArray());
    }

    private void file(String name, HttpServletResponse resp) throws IOException {
        Path file = files.resolve(name);
        if (!name.matches("[A-Za-z0-9_.-]+") || !Files.isRegularFile(file)) {
            json(resp, 404, new JSONObject().put("error", "no such file"));
            return;
        }
        String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".3gp") ? "audio/3gpp"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        send(resp, 200, type, Files.readAllBytes(file));
    }

    /** Saves the bytes under a new name and returns their absolute URL on this server. */
    private String store(byte[] data, String extension, HttpServletRequest req) throws IOException {
        String name = UUID.randomUUID() + extension;
        Files.createDirectories(files);
        Files.write(files.resolve(name), data);
        return base(req) + "/files/" + name;
    }

    private static String extension(String contentType) {
        String type = contentType == null ? "" : contentType;
        return type.startsWith("audio/x-3gpp") ? ".3gp" : type.startsWith("audio/x-mpeg-3") ? ".mp3"
                : type.startsWith("application/x-pdf") ? ".pdf" : ".bin";
    }

    private static String base(HttpServletRequest req) {
        String host = req.getHeader("Host");
        return req.getScheme() + "://" + (host != null ? host : "127.0.0.1:" + req.getLocalPort());
    }

    private static JSONObject body(HttpServletRequest req) throws IOException {
        String text = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String required(JSONObject body, String key) {
        String value = body.optString(key);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    private static void json(HttpServletResponse resp, int status, JSONObject body) throws IOException {
        send(resp, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpServletResponse resp, int status, String type, byte[] data) throws IOException {
        resp.setStatus(status);
        resp.setContentType(type);
        resp.setContentLength(data.length);
        resp.getOutputStream().write(data);
    }
}
