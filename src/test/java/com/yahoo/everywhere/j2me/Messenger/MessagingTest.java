/*
 * Checks messaging through the emulated MIDlet and the test server: sending to one buddy, to an
 * unknown id and to a whole group, incoming messages through the notice, message list, reply and
 * chat screens, the read-now and offline-message menu items, a chat window and the unread-mail
 * notice. Outgoing text is checked on the server side with received, which polls the recipient's
 * queue as that account; incoming text is queued with other(…, 0x06, …) and reaches the client
 * only when its polling thread runs, which poll forces.
 */
package com.yahoo.everywhere.j2me.Messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.MessengerServer.Frame;

public class MessagingTest extends Phone {

    /** Puts the friend list's cursor on row without pressing select. */
    void cursor(String row) {
        FriendListUI ui = waitForScreen(FriendListUI.class);
        // Passing true only moves the highlight; unlike select no SELECT_COMMAND follows, so a
        // later menu item acts on this row.
        ui.setSelectedIndex(row(row), true);
    }

    @Test
    public void sendToSelectedFriend() throws Exception {
        int bob = otherLogin("bob", "bob123");
        loggedIn("alice", "alice123");
        // Selecting a buddy row opens the editor addressed to that buddy.
        select(row("bob"));
        MsgEditor editor = waitForScreen(MsgEditor.class);
        assertEquals("傳送到:bob", editor.getTitle());
        editor.setString("hello bob");
        press("傳送");
        waitForScreen(FriendListUI.class);
        // received reads bob's queue as bob, so this shows the server stored the text with alice
        // as sender.
        assertEquals("[alice:hello bob]", received(bob).toString());
    }

    @Test
    public void sendToUnknownRecipientShowsServerError() throws Exception {
        loggedIn("carol", "carol123");
        // carol's list is expected to hold a buddy gone with no account; the server answers the
        // send with status -1 and the text in field 16, shown as an alert.
        select(row("gone"));
        waitForScreen(MsgEditor.class).setString("hi");
        press("傳送");
        assertEquals("No such user: gone", alert());
    }

    @Test
    public void groupMessageGoesToEveryFriendOfTheGroup() throws Exception {
        int bob = otherLogin("bob", "bob123");
        int carol = otherLogin("carol", "carol123");
        loggedIn("alice", "alice123");
        cursor("bob");
        // Menu item 3 on a buddy row instead of a header gives an alert, not the editor.
        menu(3);
        assertEquals("已選擇的並不是一個小組", alert());
        press("取消");

        cursor("Friends");
        // On a header the one message is sent to each buddy of that group.
        menu(3);
        waitForScreen(MsgEditor.class).setString("to all");
        press("傳送");
        waitForScreen(FriendListUI.class);
        assertEquals("[alice:to all]", received(bob).toString());
        assertEquals("[alice:to all]", received(carol).toString());
    }

    @Test
    public void receivedMessagesShowNoticeThenListReplyChatAndOk() throws Exception {
        int bob = otherLogin("bob", "bob123");
        // Three messages wait on the server before alice logs in: two from bob, one from carol.
        other(bob, 0x06, 5, "alice", 14, "from bob");
        other(bob, 0x06, 5, "alice", 14, "again");
        other(otherLogin("carol", "carol123"), 0x06, 5, "alice", 14, "from carol");
        loggedIn("alice", "alice123");
        // The forced poll brings all three in one answer, and the notice names both senders.
        poll();
        String notice = notice();
        assertTrue(notice, notice.contains("bob") && notice.contains("carol"));
        press("繼續");
        MsgList list = waitForScreen(MsgList.class);
        // Messages are grouped per sender, so three make two rows; bob's texts share a row in
        // arrival order, and row order is not fixed, hence bobRow.
        assertEquals(2, list.size());
        int bobRow = list.getString(0).contains("bob") ? 0 : 1;
        assertEquals("由 bob: from bob\nagain\n ------ \n", list.getString(bobRow));

        list.setSelectedIndex(bobRow, true);
        press("回覆");
        assertEquals("傳送到:bob", waitForScreen(MsgEditor.class).getTitle());
        // Cancelling the reply returns to the same list object, not a new one.
        press("取消");
        waitFor("the list", () -> current() == list);
        list.setSelectedIndex(1 - bobRow, true);
        press("聊天");
        ChatForm chat = waitForScreen(ChatForm.class);
        // The chat opens with carol's message as an incoming line marked >.
        assertEquals("> from carol\n", ((StringItem) chat.get(1)).getText());
        press("確認");
        waitFor("the list", () -> current() == list);
        press("確認");
        waitForScreen(FriendListUI.class);
        // Leaving the list with 確認 empties the client's store of new messages.
        assertTrue(client().getNewMsgs().isEmpty());
    }

    @Test
    public void readNowFetchesWaitingMessagesOrSaysNone() throws Exception {
        int bob = otherLogin("bob", "bob123");
        loggedIn("alice", "alice123");
        // Menu item 0 with nothing waiting gives a notice without the 繼續 key, and 確認 leads back to
        // the menu list.
        menu(0);
        assertEquals("\u6c92\u6709\u4efb\u4f55\u65b0\u8a0a\u606f", notice());
        assertFalse(hasCommand("繼續"));
        press("確認");
        waitForScreen(FriendMenuList.class);

        other(bob, 0x06, 5, "alice", 14, "now");
        // Row 0 of the menu list is picked again directly; now bob's message waits and the list
        // opens.
        select(0);
        MsgList list = waitForScreen(MsgList.class);
        assertEquals("由 bob: now\n ------ \n", list.getString(0));

        // a reply broken off mid-body is a failed request, not "none"
        press("確認");
        AtomicInteger served = new AtomicInteger();
        // This server reads the request, starts a reply of unknown length, writes only the
        // four-byte count prefix announcing one frame, then throws, so the connection ends
        // mid-reply.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", ex -> {
            Frame.read(new DataInputStream(ex.getRequestBody()));
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[] {1, 0, 0, 0});
            ex.getResponseBody().flush();
            served.incrementAndGet();
            throw new IOException("reply broken off");
        });
        cut.start();
        // The client's next requests go through this port, so the read-now below meets the cut
        // reply.
        System.setProperty("http.proxyPort", Integer.toString(cut.getAddress().getPort()));
        idle();
        menu(0);
        waitFor("the broken reply", () -> served.get() > 0);
        idle();
        // After the failure the polling thread idles while the progress screen stays, instead of a
        // notice saying none.
        assertTrue(current() instanceof ProgressGauge);
        cut.stop(0);
    }

    @Test
    public void offlineMessagesAreListedOrSayNone() throws Exception {
        // Queued before alice logs in, bob's message waits on the server until her first poll.
        other(otherLogin("bob", "bob123"), 0x06, 5, "alice", 14, "while you were away");
        loggedIn("alice", "alice123");
        // Before any poll, menu item 2 has nothing stored and shows its notice.
        menu(2);
        assertEquals("\u6c92\u6709\u4efb\u4f55\u96e2\u7dda\u8a0a\u606f", notice());
        press("確認");
        waitForScreen(FriendMenuList.class);
        press("取消");

        // The poll fetches bob's message and raises the new-message notice, dismissed with 確認;
        // menu item 2 then lists it.
        poll();
        notice();
        press("確認");
        menu(2);
        assertEquals("由 bob: while you were away\n ------ \n", waitForScreen(MsgList.class).getString(0));
    }

    @Test
    public void chatShowsSentAndIncomingLines() throws Exception {
        int bob = otherLogin("bob", "bob123");
        loggedIn("alice", "alice123");
        cursor("Friends");
        // Menu item 1 on a group header gives an alert instead of a chat.
        menu(1);
        assertEquals("朋友名稱無較", alert());
        press("取消");

        cursor("bob");
        menu(1);
        ChatForm chat = waitForScreen(ChatForm.class);
        assertEquals("Chat(with bob)", chat.getTitle());
        ((TextField) chat.get(0)).setString("hi");
        press("傳送");
        // Sending from the chat adds a line marked <, empties the text field and delivers the text
        // to bob.
        assertEquals("< hi\n", ((StringItem) chat.get(1)).getText());
        assertEquals("", ((TextField) chat.get(0)).getString());
        assertEquals("[alice:hi]", received(bob).toString());

        other(bob, 0x06, 5, "alice", 14, "yo");
        poll();
        // New lines go on top, and the chat stays current instead of a notice taking its place.
        waitFor("the incoming line", () -> ((StringItem) chat.get(1)).getText().startsWith("> yo\n< hi\n"));
        assertSame(chat, current());
        press("確認");
        // 確認 on the chat leads to the menu list, not the friend list.
        waitForScreen(FriendMenuList.class);
    }

    @Test
    public void unreadMailGivesNotice() throws Exception {
        loggedIn("bob", "bob123");
        // Each poll answer carries bob's mail count in field 9 of a 0x0b frame, which the client
        // shows as a notice; the test expects a count of 2.
        poll();
        assertEquals("\u4f60\u6709 2 \u500b\u65b0Email ", notice());
        press("確認");
        waitForScreen(FriendListUI.class);
        // The next poll reports the same count, and no notice follows.
        poll();
        idle();
        assertTrue("an unchanged count is not told again", current() instanceof FriendListUI);
    }
}
