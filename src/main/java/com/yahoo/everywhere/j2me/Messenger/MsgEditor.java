package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Single reused text box for one instant message: at most 256 characters, no input constraint.
 */
public class MsgEditor extends TextBox implements CommandListener {

        private static MsgEditor _instance = null;

        private Command cmdSend, cmdCancel;

        private MessengerClient mc;
        private String rcptYID;
        private boolean isGroup;

        /**
         * Constructor
         *  m MessengerClient object
         */
        protected MsgEditor(MessengerClient m) {
                super("即時訊息", null, MessengerClient.MAX_MSG_INPUT_LENGTH, TextField.ANY);
                mc = m;
                rcptYID = null;
                isGroup = false;
                cmdSend = new Command("傳送", Command.OK, 1);
                cmdCancel = new Command("取消", Command.CANCEL, 1);
                addCommand(cmdSend);
                addCommand(cmdCancel);
                setCommandListener(this);
        }

        /**
         * Get one and only MsgEditor instance
         *  m MessengerClient object
         */
        public static MsgEditor getInstance(MessengerClient m) {
                if (_instance == null)
                        _instance = new MsgEditor(m);
                return _instance;
        }

        /**
         * Close the MsgEditor instance
         */
        public static void close() {
                _instance = null;
        }

        /**
         * Initiate the status before displaying the MsgEditor
         *  rcpt_yid the target of the message
         *  isGroup true if this is group message
         */
        public void init(String rcpt_yid, boolean isGroup) {
                // Call before each display. The instance is reused, so this sets the recipient and
                // clears the text left from the last message.
                rcptYID = rcpt_yid;
                this.isGroup = isGroup;
                setTitle("傳送到:" + rcpt_yid);
                this.setString("");
        }

        /**
         * command event handler
         */
        public void commandAction(Command c, Displayable d) {
                // Commands from any other displayable are ignored.
                if (d != this)
                        return;
                if (c == cmdSend) {
                        // Before init(), rcptYID is null, so Send shows an error alert for
                        // ALERT_TIMEOUT ms and writes nothing.
                        if (rcptYID == null)
                                mc.ymAlert(AlertType.ERROR, "Yahoo! Messenger 錯誤", "接收的Y! ID是空的", MessengerClient.ALERT_TIMEOUT);
                        else if (isGroup == true)
                                mc.writeMsgToGroup(rcptYID, getString(), MessengerClient.STATE_FLIST);
                        else
                                mc.writeMsg(rcptYID, getString(), MessengerClient.STATE_FLIST);
                }
                else if (c == cmdCancel)
                        mc.back(); // back
        }
}
