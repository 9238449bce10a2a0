/*
 * Shows one conversation as a form, with an input field above a text item that holds the
 * transcript, newest line first. init sets the partner id, the title and the starting transcript.
 * Sent lines get a "< " prefix and received lines get "> ", and both are put in front of the msgs
 * string. Every change goes through cfUpdate, which copies msgs into the text item and asks
 * MessengerClient to refresh. One shared instance is built by getInstance and dropped by close.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

class ChatForm extends Form implements CommandListener {
    /**
     * After the first getInstance call, the mc passed to later calls is ignored until close clears
     * this field.
     */
    private static ChatForm _instance = null;

    // Screen items to display
    private Command cmdSend, cmdDone;
    private StringItem msgDisp;
    private TextField msgField;

    // Reference to MessengerClient
    private MessengerClient mc;

    // Palled id
    private String pal;

    // Messages
    private String msgs;

    // Control index for msgDisp
    private int msgItemNum;

    // Constructor
    protected ChatForm(MessengerClient mc) {
        super("聊天");
        this.mc = mc;
        this.cmdSend = new Command("傳送", Command.OK, 1);
        this.cmdDone = new Command("確認", Command.STOP, 1);
        this.addCommand(cmdSend);
        this.addCommand(cmdDone);

        this.setCommandListener(this);

        msgField = new TextField(null, null, MessengerClient.MAX_MSG_INPUT_LENGTH, TextField.ANY);
        msgDisp = new StringItem(null, null);

        this.append(msgField);
        // append returns the item's position, so the input field is at 0 and this display item is
        // at 1.
        msgItemNum = this.append(msgDisp);
    }

    // get Singleton instance
    public static ChatForm getInstance(MessengerClient mc) {
        if (_instance == null) {
            _instance = new ChatForm(mc);
        }
        return _instance;
    }

    public static void close() {
        _instance = null;
    }

    // implements CommandListener
    public void commandAction(Command c, Displayable s) {
        if (c == cmdSend) {
            // append message to message buffer
            StringBuffer sb = new StringBuffer("< ");
            sb.append(msgField.getString()).append("\n");
            sb.append(msgs);
            msgs = sb.toString();

            // send message
            mc.writeMsg(pal, msgField.getString(), -1);

            // clean up field
            msgField.setString("");

            // update display
            cfUpdate();

        } else if (c == cmdDone) {
            // clear old message buffers
            init(null, null);

            // leave chat
            mc.stopChat();
            mc.back();
        }
    }

    // initialize/reset the chat object
    void init(String id, String oldMsg) {
        pal = id;

        // set title
        StringBuffer sb = new StringBuffer("Chat(with ");
        sb.append(pal).append(")");
        this.setTitle(sb.toString());

        // set message-input field
        msgField.setString("");

        // display old message
        if (oldMsg != null && oldMsg.length() > 0) {
            // A pending message, if any, becomes the only line of the new transcript. A null or
            // empty oldMsg leaves the transcript empty.
            sb = new StringBuffer("> ");
            sb.append(oldMsg).append("\n");
            msgs = sb.toString();
        } else {
            msgs = "";
        }
        cfUpdate();
    }

    // display new message from palled id
    void notifyNewIncoming(String msg) {
        StringBuffer sb = new StringBuffer("> ");
        sb.append(msg).append("\n");
        sb.append(msgs);
        msgs = sb.toString();

        cfUpdate();
    }

    // get palled id
    String getPalName() {
        return pal;
    }

    private void cfUpdate() {
        msgDisp.setText(msgs);
        mc.refresh();
    }
}
