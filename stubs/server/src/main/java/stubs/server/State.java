// Stand-in for the app's own server, for local runs and tests: users, tokens, credits, SMS outbox and price tables.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Everything the server knows, kept in memory. All methods are synchronized on this object.
 */
final class State {

    /** The only timestamp form the app parses. */
    static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final int REGISTRATION_BONUS = 100;
    static final int MAX_CODES_PER_NUMBER = 5;

    static final class User {
        final String msisdn;
        String deviceId;
        String token;
        String code;
        String gcm;
        int codesSent;
        boolean verified;
        Instant lastSeen = Instant.now();
        final List<JSONObject> events = new ArrayList<>();
        final List<String> contacts = new ArrayList<>();
        final List<String> referrers = new ArrayList<>();
        final List<String> cpa = new ArrayList<>();
        final JSONObject preferences = new JSONObject();
        /** The bot's dialogue: step ("" before the greeting), the name and birthday it was told. */
        String botStep = "";
        String botName = "";
        java.time.LocalDate botBirthday;

        User(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    /** Query strings of the tracking pixels received, oldest first. */
    final List<String> pixels = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Rows of callrates.csv: countryCode, numberType, rate, national prefixes of that type. */
    final List<String[]> callRates = readCsv("callrates.csv");
    /** Rows of smscosts.csv: countryCode, cost. */
    final List<String[]> smsCosts = readCsv("smscosts.csv");
    /** Rows of products.csv: sku, credits, value, currency. */
    final List<String[]> products = readCsv("products.csv");

    static String iso(Instant time) {
        return ISO.format(time);
    }

    /** "+43 664 12-34" and "0043664 1234" give the same key "00436641234". */
    static String normalize(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("+") ? "00" + digits : digits;
    }

    synchronized User user(String number) {
        return users.get(normalize(number));
    }

    synchronized User userOrNew(String number) {
        return users.computeIfAbsent(normalize(number), User::new);
    }

    /** The user a token was last issued to, or null when the token is unknown or replaced. */
    synchronized User byToken(String token) {
        User user = token == null ? null : tokens.get(token);
        if (user != null) {
            user.lastSeen = Instant.now();
        }
        return user;
    }

    synchronized void seen(String number) {
        User user = users.get(normalize(number));
        if (user != null) {
            user.lastSeen = Instant.now();
        }
    }

    synchronized boolean isAppUser(String number) {
        User user = users.get(normalize(number));
        return user != null && user.verified;
    }

    /** Marks the number verified; the first time, the user gets the registration bonus. */
    synchronized User verify(String number) {
        User user = userOrNew(number);
        if (!user.verified) {
            user.verified = true;
            addEvent(user, "registration", REGISTRATION_BONUS, 1, "registration");
        }
        return user;
    }

    /** A fresh token on every call; the previous one stops working. */
    synchronized String issueToken(User user) {
        if (user.token != null) {
            tokens.remove(user.token);
        }
        user.token = UUID.randomUUID().toString();
        tokens.put(user.token, user);
        user.lastSeen = Instant.now();
        return user.token;
    }

    synchronized void addEvent(User user, String type, int credits, int multiplier, String label) {
        user.events.add(new JSONObject().put("type", type).put("date", iso(Instant.now()))
                .put("credits", credits).put("multiplier", multiplier).put("label", label));
    }

    synchronized int credits(User user) {
        int sum = 0;
        for (JSONObject event : user.events) {
            sum += event.getInt("credits") * event.getInt("multiplier");
        }
        return sum;
    }

    /** Takes the cost off the user's credits as an event; false when the credits are too few. */
    synchronized boolean charge(User user, String type, int cost, String label) {
        if (credits(user) < cost) {
            return false;
        }
        addEvent(user, type, cost, -1, label);
        return true;
    }

    synchronized void sendSms(String from, String to, String text) {
        outbox.add(new JSONObject().put("from", from).put("to", normalize(to)).put("text", text)
                .put("time", iso(Instant.now())));
    }

    synchronized List<JSONObject> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The calling code a normalized "00…" number starts with, among those the tables know. */
    String callingCode(String number) {
        String n = normalize(number);
        if (!n.startsWith("00")) {
            return null;
        }
        for (int length = 3; length >= 1; length--) {
            if (n.length() < 2 + length) {
                continue;
            }
            String code = n.substring(2, 2 + length);
            for (String[] row : callRates) {
                if (row[0].equals(code)) {
                    return code;
                }
            }
            for (String[] row : smsCosts) {
                if (row[0].equals(code)) {
                    return code;
                }
            }
        }
        return null;
    }

    /** SMS cost to that number, 0 when there is no SMS route to its country. */
    int smsCost(String number) {
        String code = callingCode(number);
        for (String[] row : smsCosts) {
            if (row[0].equals(code)) {
                return Integer.parseInt(row[1]);
            }
        }
        return 0;
    }

    /**
     * The call rate row for that number: the country's first row whose national prefixes match
     * the number, else its row without prefixes; null for an unknown country.
     */
    String[] callRate(String number) {
        String code = callingCode(number);
        if (code == null) {
            return null;
        }
        String national = normalize(number).substring(2 + code.length());
        String[] fallback = null;
        for (String[] row : callRates) {
            if (!row[0].equals(code)) {
                continue;
            }
            if (row.length < 4 || row[3].isBlank()) {
                fallback = fallback == null ? row : fallback;
                continue;
            }
            for (String prefix : row[3].trim().split("\\s+")) {
                if (national.startsWith(prefix)) {
                    return row;
                }
            }
        }
        return fallback;
    }

    /** Data rows of a CSV shipped beside the classes; lines starting with "#" are comments. */
    private static List<String[]> readCsv(String name) {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = State.class.getResourceAsStream("/" + name);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split(",", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
        return rows;
    }
}
