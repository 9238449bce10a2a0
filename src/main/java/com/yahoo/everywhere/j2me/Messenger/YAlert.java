/*
 * Shows a message that stays until the user picks a command. init() sets the text, which is
 * labeled with the user's Y! ID, and sets the state that "繼續" leads to. A next state of -1 removes
 * "繼續", leaving only "確認", which goes back. The constructor runs init() with no message but then
 * adds "繼續" again, so a new instance offers it until init() is called.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Alert screen for STATE_YALERT. Unlike displayAlert(), it stays until the user picks a command.
 */
class YAlert extends Form implements CommandListener {

        private static YAlert _instance = null;

        private MessengerClient mc = null;
        private Command cmdOk, cmdCancel;
        private StringItem board;
        private int boardIndex;
        /**
         * Stored by init(); no other line here reads it.
         */
        private long timeout;
        private String msg;
        /**
         * The state that "繼續" moves to; a negative value makes that command go back instead.
         */
        private int nextState;

        /**
         * Constructor
         */
        protected YAlert(MessengerClient m) {
                super("Yahoo! Messenger");
                mc = m;
                cmdOk = new Command("繼續", Command.OK, 1);
                cmdCancel = new Command("確認", Command.CANCEL, 1);
                // Safe before board exists, because a null message skips the board code.
                init(null, -1, -1);
                addCommand(cmdOk);
                addCommand(cmdCancel);
                setCommandListener(this);
                board = new StringItem(null, null);
                // Index of the message item, so init() can delete it and append a new one.
                boardIndex = append(board);
        }

        public static YAlert getInstance(MessengerClient m) {
                if (_instance == null)
                        _instance = new YAlert(m);
                return _instance;
        }

        public static void close() {
                _instance = null;
        }

        /**
         * 設定顯示的訊息, 以及按下繼續後要進入的狀態 (-1 表示沒有繼續)
         */
        public void init(String s, long t, int ns) {
                msg = s;
                // A null message keeps the text already shown.
                if (msg != null) {
                        // The old item is deleted and a new one appended, because a StringItem's
                        // label is set only in its constructor here.
                        delete(boardIndex);
                        board = new StringItem(mc.getYID() + ": ", msg);
                        boardIndex = append(board);
                }
                timeout = t;
                nextState = ns;
                // Only -1 removes "繼續". Another negative value, such as -2, keeps it shown, but it
                // then acts as back.
                if (nextState == -1)
                        removeCommand(cmdOk);
                else
                        addCommand(cmdOk);
        }

        /**
         * command event handler
         */
        public void commandAction(Command c, Displayable d) {
                if (c == cmdCancel)
                        mc.back(); // back
                else if (c == cmdOk) {
                        if (nextState < 0)
                                mc.back();
                        else
                                mc.update(nextState);
                }
        }
}
