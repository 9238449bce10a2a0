/*
 * Covers the first screen: accepting the terms leads to the login form, and leaving ends the
 * MIDlet.
 */
package com.yahoo.everywhere.j2me.Messenger;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends Phone {

    @Test
    public void firstStartShowsTermsAcceptLeadsToLogin() throws Exception {
        startToLogin(false);
    }

    @Test
    public void leaveOnTermsEndsTheMidlet() throws Exception {
        start(false);
        waitForScreen(WelcomeForm.class);
        press("離開");
        ended();
        assertFalse(running());
    }
}
