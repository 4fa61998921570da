package at.teltetia.android.ui.activity;

import at.teltetia.android.AppHost;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Another member's phone in a chat: a plain socket.io client of the replacement server. */
final class OtherPhone {

    final String msisdn;
    final List<JSONObject> pulled = new CopyOnWriteArrayList<>();
    final Socket socket;

    OtherPhone(String msisdn) throws Exception {
        this.msisdn = msisdn;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        socket = IO.socket(AppHost.server(), options);
        socket.on("PULL", args -> pulled.add((JSONObject) args[0]));
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("FETCH", msisdn));
        socket.connect();
    }

    /** The group event (action and affected) of the first group message received with that action, or null. */
    JSONObject groupEvent(String action) {
        for (JSONObject message : pulled) {
            JSONObject group = message.optJSONObject("group");
            if (group != null && action.equals(group.optString("event_pair_action"))) {
                return group;
            }
        }
        return null;
    }
}
