/*
 * Checks that a Group survives a trip through its own JSON, and that each of JsonParser's column
 * helpers for members, recipients and the group event reads back what it wrote.
 */
package at.teltetia.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import at.teltetia.android.data.Group;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void groupRoundTripsThroughItsJsonAndTheStoredColumns() {
        ArrayList<String> members = new ArrayList<>(Arrays.asList("00436641111111", "00436642222222"));
        // The recipients are copied into a new list because subList is only a view of members;
        // here the recipients are just the second member.
        Group group = new Group("g1", "Climbing", members, new ArrayList<>(members.subList(1, 2)), "00436641111111",
                Pair.create(Group.GroupEventType.REMOVE_USER.name(), "00436643333333"), "1797532853345");

        Group back = JsonParser.groupFromJson(group.toJson());
        // Comparing the two JSON strings checks every field at once.
        assertEquals(group.toJson().toString(), back.toJson().toString());
        assertEquals(members, back.mParticipantsMsisdnList);
        assertEquals(Arrays.asList("00436642222222"), back.mRecipientsMsisdnList);
        assertEquals("00436643333333", back.getEventAffected());

        String column = JsonParser.groupMembersToJson(members).toString();
        assertEquals(members, JsonParser.groupMembersFromJson(column));
        // Removing brackets and quotes leaves "00436641111111,00436642222222", and the parser has
        // to read that plain comma-separated form too.
        assertEquals(members, JsonParser.groupMembersFromJson(column.replace("[", "").replace("]", "").replace("\"", "")));
        // members.toString() writes "[a, b]" with a space after the comma and no quotes.
        assertEquals(members, JsonParser.recipientsFromJson(members.toString()));
        assertEquals(group.mGroupEventPair, JsonParser.groupEventFromJson(JsonParser.groupEventToJson(group.mGroupEventPair).toString()));
        // A null event goes through groupEventToJson and comes back from groupEventFromJson as
        // null.
        assertNull(JsonParser.groupEventFromJson(JsonParser.groupEventToJson(null).toString()));
        assertNull(JsonParser.groupFromJson(null));
    }
}
