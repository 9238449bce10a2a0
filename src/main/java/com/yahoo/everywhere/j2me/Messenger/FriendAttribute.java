/*
 * Holds one friend's presence: a status code, a message, a flag, the current online state and a
 * saved earlier online state (oflag) that FriendGroup compares with the current state to detect
 * changes.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Image;

/**
 * FriendAttribute class
 */
class FriendAttribute {
    private int status = 0;
    private String message = null;
    private int flag = 0;
    private boolean online = false;
    private boolean oflag = false;

    // Constructors
    FriendAttribute() {
    }

    FriendAttribute(int s, String m, int f) {
        this();
        status = s;
        message = m;
        flag = f;
    }

    // getter methods
    int getBuddyStatus() {
        return status;
    }

    Image getStatusIcon() {
        // The status code is checked only while online. 0 and 99 give the online icon, 999 gives
        // idle, and any other code gives busy, so status 5 shows busy. When offline, the offline
        // icon shows whatever the status is.
        if (online) {
            if (status == 0 || status == 99) {
                return YmIcons.online;
            } else if (status == 999) {
                return YmIcons.idle;
            } else {
                return YmIcons.busy;
            }
        } else {
            return YmIcons.offline;
        }
    }

    // login status
    void setLogin(boolean login) {
        online = login;
    }

    boolean isOnline() {
        return online;
    }

    void setOflag(boolean flag) {
        oflag = flag;
    }

    boolean getOflag() {
        return oflag;
    }
}
