/*
 * Entry point for the MIDlet. The constructor builds one MessengerClient and one MessengerView.
 * Start resets both, pause stops the client's communication task, and destroy closes both.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet of J2ME Yahoo! Messenger
 * 
 */
public class Messenger extends MIDlet {

    private MessengerClient mClient = null;
    private MessengerView mView = null;

    /**
     * Constructor.
     */
    public Messenger() {
        mClient = new MessengerClient(this);
        mView = new MessengerView(this);
    }

    /**
     * MIDlet::startApp
     */
    public void startApp() throws MIDletStateChangeException {
        // startApp runs at launch and again on each resume. Throwing MIDletStateChangeException
        // tells the application manager that the start failed.
        if (mClient != null && mView != null) {
            mView.reset();
            mClient.reset();
        } else {
            throw new MIDletStateChangeException("Yahoo! Messenger Error: invalid component pointers.");
        }
    }

    /**
     * MIDlet::pauseApp
     */
    public void pauseApp() {
        if (mClient != null) {
            mClient.stopCommTask();
        }
    }

    /**
     * MIDlet::destroyApp
     */
    public void destroyApp(boolean r) {
        // close client and view
        if (mClient != null) {
            mClient.close();
        }
        if (mView != null) {
            mView.close();
        }
    }

    public void exit() {
        // notifyDestroyed does not call destroyApp, so exit runs the cleanup itself first.
        destroyApp(false);
        notifyDestroyed();
    }

    // get messenger client
    MessengerClient getMsgrClient() {
        return mClient;
    }
}
