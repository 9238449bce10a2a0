/*
 * Checks the session's lifetime in the emulated MIDlet: logout, exit, the auto-login toggle, full
 * reset, the login form's clear and help keys, a session ended by the server, and pause and
 * resume. Tests that need the profile to outlive the MIDlet use the file record store and restart
 * with start(true); bob logs in straight on the server to see from outside whether alice is listed
 * online.
 */
package com.yahoo.everywhere.j2me.Messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SessionTest extends Phone {

    /** Whether the stand-in lists alice as online to bob. */
    boolean bobSeesAlice(int bob) {
        // Frame.get gives only the first field 7, so this is true when alice is the first of bob's
        // online buddies in his groups' order; with none online it gives null and false.
        return "alice".equals(other(bob, 0x0a).get(0).get(7));
    }

    void exitFromMenu() {
        menu(5);
        ended();
    }

    @Test
    public void logoutReturnsToLoginAndEndsTheSession() throws Exception {
        int bob = otherLogin("bob", "bob123");
        loggedIn("alice", "alice123");
        assertTrue(bobSeesAlice(bob));
        // Menu item 4 logs out: the form returns and the server drops alice's presence.
        menu(4);
        waitForScreen(LoginForm.class);
        assertFalse(client().isLogin());
        assertFalse(bobSeesAlice(bob));
    }

    @Test
    public void exitLogsOutSavesTheProfileAndExitOnLoginEndsAtOnce() throws Exception {
        int bob = otherLogin("bob", "bob123");
        storedLogin(false);
        exitFromMenu();
        // Exit also logs out on the server before the MIDlet ends.
        assertFalse(bobSeesAlice(bob));

        start(true);
        Form f = waitForScreen(LoginForm.class);
        // The file store kept alice's id; 結束 on the form ends the MIDlet at once.
        assertEquals("alice", ((TextField) f.get(0)).getString());
        press("結束");
        ended();
    }

    @Test
    public void toggleAutoLoginFlipsTheStoredFlag() throws Exception {
        storedLogin(false);
        // Menu item 7 flips the stored flag, here from off to on.
        menu(7);
        waitForScreen(FriendListUI.class);
        assertTrue(client().getAutoLoginStatus());
        exitFromMenu();

        start(true);
        // With the flag set, the restart reaches the friend list by itself.
        friendList();
        menu(7);
        waitForScreen(FriendListUI.class);
        assertFalse(client().getAutoLoginStatus());
        exitFromMenu();

        start(true);
        waitForScreen(LoginForm.class);
        // The half-second wait checks that no auto-login follows the form.
        Thread.sleep(500);
        assertSame(LoginForm.class, current().getClass());
    }

    @Test
    public void fullResetDeletesTheProfile() throws Exception {
        storedLogin(true);
        // Menu item 8 wipes the profile and ends the MIDlet, so the next start shows the terms
        // again and an empty id.
        menu(8);
        ended();

        start(true);
        waitForScreen(WelcomeForm.class);
        press("接受");
        Form f = waitForScreen(LoginForm.class);
        assertEquals("", ((TextField) f.get(0)).getString());
    }

    @Test
    public void loginFormClearEmptiesFieldsAndStoredLoginHelpShowsHelp() throws Exception {
        loggedIn("alice", "alice123");
        menu(4);
        Form f = waitForScreen(LoginForm.class);
        assertEquals("alice", client().getYID());
        // 清除 empties both fields and the client's stored id and password, while the password field
        // stays masked.
        press("清除");
        assertEquals("", ((TextField) f.get(0)).getString());
        assertEquals("", ((TextField) f.get(1)).getString());
        assertEquals(TextField.PASSWORD, ((TextField) f.get(1)).getConstraints());
        assertNull(client().getYID());
        assertNull(client().getPWD());
        press("說明");
        assertEquals(LoginForm.YM_LOGIN_HELP_TEXT, alert());
    }

    @Test
    public void endedSessionShowsTheServerError() throws Exception {
        loggedIn("alice", "alice123");
        // Ending alice's own session on the server makes the next poll get status -1 with the
        // expiry text, shown as an alert.
        other(client().getSessionId(), 0x02);
        poll();
        assertEquals("Session expired. Please log in again.", alert());
    }

    @Test
    public void pauseStopsPollingAndResumeShowsTheScreenAgain() throws Exception {
        int bob = otherLogin("bob", "bob123");
        FriendListUI ui = loggedIn("alice", "alice123");
        Thread polling = pollingThread(net());
        MIDletBridge.getMIDletAccess().pauseApp();
        // Pausing stops polling; executeAtOnce wakes the thread from its wait so it can end and be
        // joined.
        net().executeAtOnce();
        polling.join(5000);
        assertFalse(polling.isAlive());

        MIDletBridge.getMIDletAccess().startApp();
        assertSame(ui, waitForScreen(FriendListUI.class));
        // Queued while polling is stopped, this message arrives only after resume.
        other(bob, 0x06, 5, "alice", 14, "while paused");
        select(row("bob"));
        waitForScreen(MsgEditor.class).setString("back");
        press("傳送");
        assertEquals("[alice:back]", received(bob).toString());
        assertTrue(notice().contains("bob"));
        // Resume starts a new polling thread, found again through net().
        assertTrue(pollingThread(net()).isAlive());
    }
}
