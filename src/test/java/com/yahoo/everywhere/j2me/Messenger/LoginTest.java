/*
 * Drives the emulated MIDlet through login against the test server: the rows, icons and status
 * text after a login, alerts for bad input or credentials, folding a group, invisible login,
 * presence updates by menu and by timed poll, and auto-login on restart with the file record
 * store. Other accounts log in and set their status directly on the server through otherLogin and
 * other, so the client learns of them only through its own requests.
 */
package com.yahoo.everywhere.j2me.Messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stub.MessengerServer.Frame;

public class LoginTest extends Phone {

    @Test
    public void loginShowsGroupsAndFriendsOnlineFirstWithIcons() throws Exception {
        int bob = otherLogin("bob", "bob123");
        // bob goes online with field 10 set to 99 and a status message in field 19; dave sets 2,
        // which the test expects to show as the busy icon.
        other(bob, 0x03, 10, "99", 19, "mobile");
        int dave = otherLogin("dave", "dave123");
        other(dave, 0x03, 10, "2");

        FriendListUI ui = loggedIn("alice", "alice123");
        // Icons come with a later status answer than the rows, so the check on dave's icon must
        // pass before the rest is checked.
        waitFor("buddy icons", () -> ui.getImage(row("Work") + 1) == YmIcons.busy);
        assertEquals("狀態: \u5728\u7dda", ui.getString(0));
        int friends = row("Friends");
        // An open group header carries the down icon, and online buddies are listed ahead of
        // offline ones.
        assertSame(YmIcons.down, ui.getImage(friends));
        assertEquals("bob", ui.getString(friends + 1));
        assertSame(YmIcons.online, ui.getImage(friends + 1));
        assertEquals("carol", ui.getString(friends + 2));
        assertSame(YmIcons.offline, ui.getImage(friends + 2));
        assertEquals("dave", ui.getString(row("Work") + 1));
        // The status row, two headers and the three buddies checked above make six, so no other
        // row is shown.
        assertEquals(6, ui.size());
    }

    @Test
    public void loginErrorsShowTheirAlerts() throws Exception {
        startToLogin(false);
        // Field 1 of the login form is the masked password field.
        assertEquals(TextField.PASSWORD, ((TextField) ((Form) current()).get(1)).getConstraints());
        // An empty id gets a message of its own, not the one for an unknown user.
        login("", "alice123", false, false);
        assertEquals("\u5c1a\u672a\u8f38\u5165Y!ID\u6216\u5bc6\u78bc", alert());

        // The server answers a wrong password with code 13 in field 66 and an unknown id with 3;
        // each gives its own alert.
        login("alice", "wrong", false, false);
        assertEquals("Login error. Wrong password.", alert());
        waitForScreen(LoginForm.class);
        assertFalse(client().isLogin());

        login("nobody", "x", false, false);
        assertEquals("Login error. User not exist.", alert());
    }

    @Test
    public void groupHeaderCollapsesAndExpands() throws Exception {
        FriendListUI ui = loggedIn("alice", "alice123");
        // Selecting a header folds the group, and its icon turns to right; a second select puts
        // the buddies back right under it.
        select(row("Friends"));
        assertEquals(-1, row("bob"));
        assertSame(YmIcons.right, ui.getImage(row("Friends")));
        select(row("Friends"));
        assertEquals(row("Friends") + 1, Math.min(row("bob"), row("carol")));
    }

    @Test
    public void invisibleLoginHidesTheUserFromOthers() throws Exception {
        // bob logs in first so that his status request below shows whom the server lists to him.
        int bob = otherLogin("bob", "bob123");
        startToLogin(false);
        login("alice", "alice123", false, true);
        FriendListUI ui = friendList();
        assertEquals("狀態: \u96b1\u85cf", ui.getString(0));
        Thread.sleep(1000); // the invisible and away status requests follow the list
        // A hidden presence is skipped when the server builds the status answer, so bob gets no
        // field 7 for alice.
        Frame status = other(bob, 0x0a).get(0);
        assertEquals(null, status.get(7));
    }

    @Test
    public void refreshAndRegularPollFollowBuddyLogins() throws Exception {
        FriendListUI ui = loggedIn("alice", "alice123");
        // carol logs in after alice's list has loaded, so only a later request can show her
        // online.
        int carol = otherLogin("carol", "carol123");
        menu(6);
        waitForScreen(FriendListUI.class);
        poll();
        waitFor("carol online", () -> ui.getImage(row("carol")) == YmIcons.online);
        // Once online, carol moves to the top of the Friends group.
        assertEquals(row("Friends") + 1, row("carol"));
        other(carol, 0x03, 10, "2");
        poll();
        waitFor("carol busy", () -> ui.getImage(row("carol")) == YmIcons.busy);

        // carol logs out on the server with no forced poll, so only the client's own timer can
        // notice, hence the 40-second wait.
        other(carol, 0x02);
        waitFor("the regular poll", 40000, () -> ui.getImage(row("carol")) == YmIcons.offline);
        assertSame(YmIcons.offline, ui.getImage(row("carol")));
    }

    @Test
    public void autoLoginLogsInOnTheNextStart() throws Exception {
        // Stores alice with auto-login set, then menu item 5 ends the MIDlet.
        storedLogin(true);
        menu(5);
        ended();

        start(true);
        // The restart skips the form and reaches the friend list by itself.
        assertTrue(friendList().getString(0).startsWith("狀態"));
        assertTrue(client().isLogin());
        menu(5);
        ended();

        server.stop(); // no answer: Cancel on the wait screen leads back to the login form
        start(true);
        // With no server the login stays on the progress screen; 取消 must be pressed twice before
        // the form returns.
        waitForScreen(ProgressGauge.class);
        press("取消");
        press("取消");
        waitForScreen(LoginForm.class);
    }
}
