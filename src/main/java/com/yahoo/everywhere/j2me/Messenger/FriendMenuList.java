/*
 * Options menu shown over the friend list. Nine entries are appended in a fixed order, and
 * commandAction picks the action by the selected index. Because of this, the append calls and the
 * if-chain must change together. The chat and group-message entries read the current row from the
 * FriendListUI singleton and show an info alert when that row is the wrong kind.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * FriendMenuList class
 */
public class FriendMenuList extends List implements CommandListener {

    private static FriendMenuList _instance = null;
    // screen items to display
    private Command cmdOk, cmdCancel;
    // reference to MessengerClient
    private MessengerClient mc;

    // Constructor
    protected FriendMenuList(MessengerClient mc) {
        super("功能選項", List.IMPLICIT);
        this.mc = mc;

        this.cmdOk = new Command("確認", Command.OK, 1);
        this.cmdCancel = new Command("取消", Command.CANCEL, 1);
        this.addCommand(cmdOk);
        this.addCommand(cmdCancel);

        this.setCommandListener(this);

        // The first append is index 0, and each later one takes the next index, matching the
        // values of i tested in commandAction.
        this.append("讀取訊息", null);
        this.append("聊天", null);
        this.append("離線訊息", null);
        this.append("傳送組別訊息", null);
        this.append("登出", null);
        this.append("結束", null);
        this.append("更新名單", null);
        this.append("開關自動登入", null);
        this.append("完全重置", null);
    }

    // get singleton instance
    public static FriendMenuList getInstance(MessengerClient mc) {
        if (_instance == null) {
            _instance = new FriendMenuList(mc);
        }
        return _instance;
    }

    public static void close() {
        _instance = null;
    }

    // implements CommandListener
    public void commandAction(Command c, Displayable s) {

        // Commands from any other screen are only logged and otherwise ignored.
        if (s != this) {
            MessengerUtils.printError("錯誤選項");
            return;
        }

        if (c == cmdCancel) {
            mc.back();

        } else if (c == cmdOk || c == List.SELECT_COMMAND) {
            int i = this.getSelectedIndex();

            if (i == 0) {
                mc.retrieveMsgsAtOnce();
            } else if (i == 1) {
                // getSelectedFriend returns null when the status row or a group header is
                // selected, so a chat opens only for a friend row.
                String id = FriendListUI.getInstance(mc).getSelectedFriend();

                if (id != null) {
                    mc.openChat(id, null);
                } else {
                    mc.ymAlert(AlertType.INFO, "Y! Messenger 錯誤", "朋友名稱無較", MessengerClient.ALERT_TIMEOUT);
                }
            } else if (i == 2) {
                mc.putMsgScr(true);

            } else if (i == 3) {
                // getSelectedGroup returns non-null only for a group header row. composeMsg is
                // called here with true, while FriendListUI passes false for a single friend.
                String id = FriendListUI.getInstance(mc).getSelectedGroup();
                if (id != null) {
                    mc.composeMsg(id, true);
                } else {
                    mc.ymAlert(AlertType.INFO, "Y! Messenger 錯誤",
                            "已選擇的並不是一個小組", MessengerClient.ALERT_TIMEOUT);
                }
            } else if (i == 4) {
                mc.logout(false);
            } else if (i == 5) {
                mc.exit();
            } else if (i == 6) {
                mc.updateOnlineFriendStatus();
                mc.back();
            } else if (i == 7) {
                // Flips the stored auto-login setting and returns to the previous screen without
                // any confirmation.
                mc.setAutoLoginStatus(!mc.getAutoLoginStatus());
                mc.back();
            } else if (i == 8) {
                mc.resetStore();
            }
        }
    }
}
