/*
 * Lists the new messages, one row per sender from the client's new-message table, with the text "由
 * <id>: <message>". init() must run before the list is shown, since it rebuilds the rows and the
 * ids map that ties each row index to its sender. OK clears all new messages and returns to the
 * friend list. Reply opens the message editor for the selected sender. Chat opens a chat with that
 * sender's pending message and removes that entry from the client's table.
 */
package com.yahoo.everywhere.j2me.Messenger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MsgList extends List implements CommandListener {

        private static MsgList _instance = null;

        private Command cmdOk, cmdReply, cmdChat;

        private MessengerClient mc;

        /**
         * Maps an Integer row index to the sender's Y! ID; rebuilt on every init() so indexes
         * match the current rows.
         */
        private Hashtable ids = null;

        /**
         * Constructor
         *  m MessengerClient object
         */
        protected MsgList(MessengerClient m) {
                super("新訊息", List.IMPLICIT);
                mc = m;
                cmdOk = new Command("確認", Command.OK, 1);
                cmdReply = new Command("回覆", Command.SCREEN, 2);
                cmdChat = new Command("聊天", Command.SCREEN, 2);
                addCommand(cmdOk);
                addCommand(cmdReply);
                addCommand(cmdChat);
                setCommandListener(this);
        }

        /**
         * Get one and only instance of MsgList object
         *  m MessengerClient object
         */
        public static MsgList getInstance(MessengerClient m) {
                if (_instance == null)
                        _instance = new MsgList(m);
                return _instance;
        }

        /**
         * Close the MsgList instance
         */
        public static void close() {
                _instance = null;
        }

        /**
         * Remove all elements
         */
        public void deleteAll() {
                // Deletes from the last row down, so the remaining indexes never shift under the
                // loop; on an empty list the loop does not run.
                int n = this.size();
                while (n > 0)
                        this.delete(--n);
        }

        /**
         * Initiate the content of the MsgList
         */
        public void init() {
                deleteAll();
                if (ids == null)
                        ids = new Hashtable();
                // Clears the map even when it already existed, so IDs from an earlier init()
                // cannot answer for the new rows.
                ids.clear();

                // The table is keyed by sender ID, so each sender gets exactly one row holding
                // whatever value is stored for that key.
                Hashtable msgs = mc.getNewMsgs();
                Enumeration en = msgs.keys();
                while (en.hasMoreElements()) {
                        // For sender "amy" with message "hi", the row text becomes "由 amy: hi\n
                        // ------ \n".
                        StringBuffer sb = new StringBuffer("由 ");
                        String _id = (String) en.nextElement();
                        sb.append(_id);
                        sb.append(": ");
                        sb.append(msgs.get(_id));
                        sb.append("\n ------ \n");
                        String s = sb.toString();

                        int index = 0;
                        try {
                                index = this.append(s, YmIcons.online);
                        }
                        catch (Exception e) {
                                e.printStackTrace();
                        }
                        // append() returns the new row's index, the same number getSelectedIndex()
                        // later reports for that row.
                        ids.put(new Integer(index), _id);
                }
        }

        /**
         * command event handler
         */
        public void commandAction(Command c, Displayable d) {
                // Commands from any other displayable are logged and ignored.
                if (d != this) {
                	MessengerUtils.printError("錯誤選項");
                        return;
                }

                if (c == cmdOk) { // 確認
                        // OK discards all new messages and goes to STATE_FLIST, which refresh()
                        // shows as the friend list.
                        mc.clearNewMsgs();
                        mc.update(MessengerClient.STATE_FLIST);
                }
                else if (c == cmdReply || c == cmdChat) {

                        /**
                         * 依使用者選定第幾個message, 取出發話人的Y! ID
                         */
                        String _id = null;
                        // getSelectedIndex() is -1 when the list is empty, and then no ID is
                        // looked up.
                        int row = this.getSelectedIndex();
                        if (row != -1)
                                _id = (String) ids.get(new Integer(row));

                        /**
                         * 依發話人的Y! ID, 進入回覆畫面或聊天畫面
                         */
                        if (_id != null && _id.length() > 0) {
                                if (c == cmdReply) {
                                        mc.composeMsg(_id, false);
                                }
                                else {
                                        Hashtable msgs = mc.getNewMsgs();
                                        // Hands the sender's pending message to the chat before it
                                        // is removed from the table.
                                        mc.openChat(_id, (String) msgs.get(_id));
                                        // Removing it keeps the message out of the next init(),
                                        // but the current rows are not rebuilt here.
                                        msgs.remove(_id);
                                }
                        }
                }
        }
}
