/*
 * Tests the parts below the screens without the server: PersistentHash's puts, removals and clear
 * across sync and reopen, FriendList's parsing of buddy-list text, and YMsg frames written and
 * read back, including buddy lists split over frames marked partial.
 */
package com.yahoo.everywhere.j2me.Messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;

public class StorageAndParsingTest extends Phone {

    @Test
    public void profileKeepsPutsAndRemovesAcrossSyncAndReopen() throws Exception {
        start(false);
        PersistentHash h = new PersistentHash("test");
        h.put("a", "1");
        h.put("b", "2");
        h.put("c", "3");
        h.sync();
        // Changes made after sync, removals included, must still reach the store by close.
        h.remove("a");
        assertNull(h.get("a"));
        h.put("b", "two");
        h.remove("c");
        h.put("c", "3"); // a removed key put back is kept
        h.close();

        h = new PersistentHash("test");
        assertNull(h.get("a"));
        assertEquals("two", h.get("b"));
        assertEquals("3", h.get("c"));
        // clear drops every key; the put after it is the only entry after reopening.
        h.clear();
        assertNull(h.get("b"));
        h.put("b", "again");
        h.close();

        h = new PersistentHash("test");
        assertEquals("again", h.get("b"));
        assertNull(h.get("c"));
        assertEquals(1, h.size());
        h.close();
    }

    @Test
    public void buddyListLinesParse() {
        FriendList fl = new FriendList();
        // Lines split on \r\n or \n; the empty line and the one with no colon make no group, g3
        // has no members, the space after a comma is dropped, and the trailing comma in g4 adds no
        // empty name.
        fl.init("g1:a, b\r\ng2:c\n\nno colon\ng3:\ng4:d,");
        assertEquals(4, Collections.list(fl.getGroupNames()).size());
        assertTrue(fl.getFriendGroup("g1").containsMember("a") && fl.getFriendGroup("g1").containsMember("b"));
        assertTrue(fl.getFriendGroup("g2").containsMember("c"));
        assertFalse(fl.getFriendNamesInGroup("g3").hasMoreElements());
        assertEquals("[d]", Collections.list(fl.getFriendNamesInGroup("g4")).toString());
        assertNull(fl.getFriendGroup("no colon"));
    }

    /** A buddy list sent in parts: frames each marked partial but the last. */
    static byte[] splitList(String... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            YMsg p = new YMsg();
            p.setCommand((short) 0x55);
            // Every frame but the last carries the partial-list status; status 0 on the last ends
            // the list.
            p.setStatus(i < parts.length - 1 ? YM_CONST.YES_STATUS_PARTIAL_LIST : 0);
            p.addStrBodyField(87, parts[i]);
            out.write(p.getBytes());
        }
        return out.toByteArray();
    }

    @Test
    public void framesRoundTripAndSplitListsJoin() throws Exception {
        YMsg m = new YMsg();
        m.setCommand((short) 0x06);
        m.setStatus(1);
        m.setSessionId(77);
        m.addStrBodyField(4, "bob");
        m.addStrBodyField(14, "你好 bob");
        byte[] one = m.getBytes();
        YMsg r = new YMsg();
        // readFromByteArray returns the bytes it consumed, here the whole frame.
        assertEquals(one.length, r.readFromByteArray(one, 0));
        assertEquals(0x06, r.getCommand());
        assertEquals(77, r.getSessionId());
        assertEquals("bob", r.getBodyField(4, true));
        assertEquals("你好 bob", r.getBodyField(14, true));

        byte[] both = splitList("g:a,", "b");
        assertEquals(both.length, r.readFromByteArray(both, 0));
        // The two frames read as one message whose field 87 is both parts joined.
        assertEquals("g:a,b", r.getBodyField(87, true));
        // A bare four-byte magic with no header gives -1.
        assertEquals(-1, r.readFromByteArray(new byte[] {'Y', 'M', 'S', 'G'}, 0));

        // 你 takes three bytes in UTF-8, so each part is 30000 bytes and the joined field is 90001,
        // more than a 16-bit length can hold; the reader must still join the parts.
        String part = new String(new char[10000]).replace((char) 0, '你');
        byte[] long3 = splitList("a" + part, part, part); // joined, longer than 65535 bytes
        assertEquals(long3.length, r.readFromByteArray(long3, 0));
        assertEquals("a" + part + part + part, r.getBodyField(87, true));
    }
}
