/*
 * Checks that messages from a blocked number never reach the local store. Two numbers send to this
 * app's user while its chat service is not running, one of them blocked beforehand. Once the
 * service starts, only the unblocked sender gets a conversation. Each send opens a short-lived
 * socket and waits for the server's acknowledgement.
 */
package at.teltetia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import at.teltetia.android.AppHost;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.Message;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.util.DateTimeUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockedSenderTest {

    /** Another phone sends one chat message to me over the socket; returns when the server has it. */
    private static void send(String from, String to, String text) throws Exception {
        // Uses a new socket for each message, separate from this app's own connection.
        Socket socket = IO.socket(AppHost.server());
        CountDownLatch acked = new CountDownLatch(1);
        Message message = new Message(false, from, new ArrayList<>(Collections.singletonList(to)), Message.Type.CHAT.name(),
                text, UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                DateTimeUtils.getJavaScriptFriendlyDateString(), Message.MessageState.PENDING.name());
        socket.on("PUSH_ACK", args -> acked.countDown());
        // Both handlers are registered before connect(), so neither the connect event nor the
        // acknowledgement can be missed.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("PUSH", message.toJson()));
        socket.connect();
        assertTrue(acked.await(10, TimeUnit.SECONDS));
        socket.disconnect();
    }

    @Test
    public void messagesFromABlockedNumberAreDropped() throws Exception {
        Application app = AppHost.bindServices();
        String me = AppHost.newMsisdn();
        AppHost.registerThisApp(me);
        Contact anna = new Contact();
        anna.msisdn = AppHost.newMsisdn();
        anna.name = "Anna";
        // The block is in place before either message is sent, so it already applies when the
        // history arrives.
        AstroDBOperations.insertBlockedUserToDB(app, anna);
        String bert = AppHost.newMsisdn();
        send(anna.msisdn, me, "from the blocked one");
        send(bert, me, "from a friend");

        AppHost.startChatService();
        // Bert's conversation appearing shows that history is being processed. The extra 300 ms
        // leaves time for Anna's message, which was sent first, to be handled too.
        assertTrue(AppHost.idleUntil(() -> AstroQueries.queryConversationByMsisdn(app, bert) != null, 10000));
        AppHost.idleFor(300);
        assertEquals("from a friend", AstroQueries.queryChatHistory(app, AstroQueries.queryConversationByMsisdn(app, bert).id).get(0).text);
        // No conversation is created for the blocked number at all.
        assertNull(AstroQueries.queryConversationByMsisdn(app, anna.msisdn));
    }
}
