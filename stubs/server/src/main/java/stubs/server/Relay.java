// Stand-in for the app's own server, for local runs and tests: the socket.io message relay (FETCH, PUSH, PULL, acks).
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relays each PUSH as PULL to every recipient, queuing it per recipient until that recipient
 * answers PULL_ACK. A queue entry is one delivery: receipts reuse the message id, so one
 * recipient may hold several entries with the same id.
 */
final class Relay {

    private static final class Delivery {
        final String id;
        final JSONObject payload;
        boolean sent;

        Delivery(String id, JSONObject payload) {
            this.id = id;
            this.payload = payload;
        }
    }

    private final State state;
    private final Map<SocketIoSocket, String> owners = new HashMap<>();
    private final Map<String, Set<SocketIoSocket>> online = new HashMap<>();
    private final Map<String, List<Delivery>> queues = new HashMap<>();
    /**
     * Sends go out from one thread of their own: an engine.io socket is locked while its request
     * is handled, so two phones sending to each other from their request threads would deadlock.
     */
    private final ExecutorService out = Executors.newSingleThreadExecutor();

    Relay(SocketIoServer server, State state) {
        this.state = state;
        server.namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("FETCH", a -> fetch(socket, a.length > 0 ? String.valueOf(a[0]) : ""));
            socket.on("PUSH", a -> {
                if (a.length > 0 && a[0] instanceof JSONObject) {
                    push(socket, (JSONObject) a[0]);
                }
            });
            socket.on("PULL_ACK", a -> {
                if (a.length > 0 && a[0] instanceof JSONObject) {
                    pullAck(socket, ((JSONObject) a[0]).optString("ackId"));
                }
            });
            socket.on("disconnect", a -> leave(socket));
        });
    }

    /** The payload names the socket's user; everything queued for them goes out as PULL. */
    private synchronized void fetch(SocketIoSocket socket, String msisdn) {
        String me = State.normalize(msisdn);
        if (me.isEmpty()) {
            return;
        }
        String before = owners.put(socket, me);
        if (before != null && !before.equals(me)) {
            online.get(before).remove(socket);
        }
        online.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(socket);
        state.seen(me);
        for (Delivery delivery : queue(me)) {
            send(socket, "PULL", delivery.payload);
            delivery.sent = true;
        }
        // FETCH answered after the queued PULLs: the client takes it as the end of its history
        send(socket, "FETCH", new JSONObject().put("msisdn", me).put("pulled", queue(me).size()));
    }

    /** Queues the object for each recipient, sends it to those online, and acks the sender. */
    private synchronized void push(SocketIoSocket socket, JSONObject message) {
        String sender = owners.get(socket);
        state.seen(sender != null ? sender : message.optString("senderMsisdn"));
        String id = message.optString("id");
        JSONArray recipients = message.optJSONArray("recipientMsisdn");
        Set<String> done = new HashSet<>();
        for (int i = 0; recipients != null && i < recipients.length(); i++) {
            String to = State.normalize(recipients.optString(i));
            if (to.isEmpty() || !done.add(to)) {
                continue;
            }
            Delivery delivery = new Delivery(id, message);
            queue(to).add(delivery);
            for (SocketIoSocket target : online.getOrDefault(to, Set.of())) {
                send(target, "PULL", message);
                delivery.sent = true;
            }
        }
        send(socket, "PUSH_ACK", id);
    }

    /** Drops the oldest delivery with that id already sent to this socket's user. */
    private synchronized void pullAck(SocketIoSocket socket, String ackId) {
        String me = owners.get(socket);
        if (me == null) {
            return;
        }
        state.seen(me);
        for (Iterator<Delivery> it = queue(me).iterator(); it.hasNext(); ) {
            Delivery delivery = it.next();
            if (delivery.sent && delivery.id.equals(ackId)) {
                it.remove();
                return;
            }
        }
    }

    private synchronized void leave(SocketIoSocket socket) {
        String me = owners.remove(socket);
        if (me != null) {
            online.get(me).remove(socket);
            state.seen(me);
        }
    }

    private void send(SocketIoSocket socket, String event, Object payload) {
        out.execute(() -> socket.send(event, payload));
    }

    private List<Delivery> queue(String msisdn) {
        return queues.computeIfAbsent(msisdn, k -> new ArrayList<>());
    }
}
