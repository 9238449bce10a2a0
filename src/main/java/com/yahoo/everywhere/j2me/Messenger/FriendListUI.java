package com.yahoo.everywhere.j2me.Messenger;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/**
 * FriendListUI class
 * 
 */
class FriendListUI extends List implements CommandListener {
    private static FriendListUI _instance = null;

    // Screen items to display
    private Command cmdOk, cmdMenu;

    // Reference to MessengerClient
    private MessengerClient mc;
    /**
     * Keys are the Integer row indices of group header rows; the map is rebuilt on every init().
     */
    private Hashtable groupIndices; // hash map maps group index to FriendGroup
    /**
     * Row index of the status line, which init() appends before any group.
     */
    private int statusIndex = 0;

    // Constructor
    protected FriendListUI(MessengerClient mc) {
        super("朋友", List.IMPLICIT);
        this.mc = mc;
        this.cmdOk = new Command("確認", Command.OK, 1);
        this.cmdMenu = new Command("功能選項", Command.SCREEN, 1);
        this.addCommand(cmdOk);
        this.addCommand(cmdMenu);

        this.setCommandListener(this);

        groupIndices = new Hashtable();
    }

    // get singleton instance
    public static FriendListUI getInstance(MessengerClient mc) {
        if (_instance == null) {
            _instance = new FriendListUI(mc);
        }
        return _instance;
    }

    public static void close() {
        _instance = null;
    }

    // implements CommandListener
    public void commandAction(Command c, Displayable s) {
        // Commands arriving for any other displayable are ignored.
        if (s != this) {
            return;
        }

        if (c == cmdMenu) {
            mc.update(MessengerClient.STATE_FLIST_MENU);

        } else if (c == cmdOk || c == List.SELECT_COMMAND) {
            int index = this.getSelectedIndex();
            // Row 0 is the status line and -1 means nothing is selected, so neither does anything.
            if (index > 0) {
                // A header row toggles its group and rebuilds the list. Any other row's text is
                // used as the friend id.
                if (groupIndices.containsKey(new Integer(index))) {
                    // expand/collapse the group
                    ((FriendGroup) groupIndices.get(new Integer(index))).toggleExpanded();

                    // re-create friend list screen
                    init();
                    mc.refresh();
                } else {
                    String id = this.getString(index);
                    mc.composeMsg(id, false);
                }
            }
        }
    }

    /**
     * Always deletes row 0, size() times. Exceptions are swallowed so a failed delete leaves rows
     * behind instead of stopping the rebuild.
     */
    public void deleteAll() {
        int index = this.size();
        for (int i = 0; i < index; ++i) {
            try {
                this.delete(0);
            } catch (ArrayIndexOutOfBoundsException ae) {
                // continue deleting friends. Residual items are not a big issue.
            } catch (IndexOutOfBoundsException be) {
                // continue deleting friends. Residual items are not a big issue.
            } catch (Exception e) {
                // others: same situation as above exception(s)
            }
        }
    }

    // init the friend display
    synchronized void init() {
        // Rebuilds every row from scratch. The cursor is restored by position, not by item, so
        // after a toggle it may rest on a different entry.
        FriendList fZone;
        FriendGroup group;
        String grpName;
        int cnt;

        // Read before deleteAll, which removes the selected row.
        int oldIndex = this.getSelectedIndex();
        MessengerUtils.printError("正建立朋友名單: " + oldIndex);

        // clear old items, if any
        deleteAll();

        // reset container
        groupIndices.clear();

        // set title
        StringBuffer sb = new StringBuffer(mc.getYID());
        sb.append("的朋友名單");
        this.setTitle(sb.toString());

        // display message
        statusIndex = this.append("狀態: " + mc.getStatusMsg(), null);

        // get friends
        fZone = mc.getFriendList();
        // Without a friend list only the status row is shown.
        if (fZone == null) {
            // no friendlist information available. Do nothing.
            return;
        }

        // prepare for new item displays
        Enumeration groups = fZone.getGroupNames();

        while (groups.hasMoreElements()) {
            // get group string name
            grpName = (String) groups.nextElement();

            group = fZone.getFriendGroup(grpName);

            // group title with a indicator
            cnt = this.append(grpName, ((group.isExpanded()) ? YmIcons.down : YmIcons.right));

            // save group for further processing
            groupIndices.put(new Integer(cnt), group);

            // keep track of selection
            if (cnt == oldIndex) {
                this.setSelectedIndex(cnt, true);
            }

            // display all friends under this group
            if (group.isExpanded()) {
                // Online friends are listed before offline ones.
                Enumeration friends = group.getFriendNames(true);
                while (friends.hasMoreElements()) {
                    // get yahoo id
                    String id = (String) friends.nextElement();

                    // get the status icon
                    FriendAttribute fa = group.getFriendAttribute(id);
                    // The attribute is present because the id was read from this same group.
                    Image icon = fa.getStatusIcon();

                    // display it
                    cnt = this.append(id, icon);

                    // keep track of selection
                    if (cnt == oldIndex) {
                        this.setSelectedIndex(cnt, true);
                    }
                }
            }
        }
    }

    // get currently selected friend name
    String getSelectedFriend() {
        String friendName = null;
        int index = this.getSelectedIndex();

        // if status be selected or group be selected currently,
        // nothing should be done, return NULL then.
        if (index == statusIndex ||
                groupIndices.containsKey(new Integer(index))) {
            return friendName;
        }

        friendName = this.getString(index);

        return friendName;
    }

    // get currently selected group name
    String getSelectedGroup() {
        String groupName = null;
        int index = this.getSelectedIndex();

        // Only header rows give a name; friend and status rows give null.
        if (groupIndices.containsKey(new Integer(index))) {
            groupName = this.getString(index);
        }

        return groupName;
    }
}
