package com.yahoo.everywhere.j2me.Messenger;

import java.util.Vector;

/**
 * MessengerBuffer class. A FIFO queue of messages: addMsg inserts at the
 * tail, getMsg removes from the front.
 */
class MessengerBuffer {

    private Vector buf = new Vector(); // message buffer

    synchronized void addMsg(YMsg m) {
        buf.addElement(m);
    }

    /**
     * Returns null when empty instead of waiting for a message.
     */
    synchronized YMsg getMsg() {
        if (buf.isEmpty()) {
            return null;
        } else {
            YMsg msg = (YMsg) buf.firstElement();
            buf.removeElementAt(0);
            return msg;
        }
    }

    synchronized void clear() {
        buf.removeAllElements();
    }
}
