package com.yahoo.everywhere.j2me.Messenger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FriendList class
 * FriendList is a hash map which maps a group name(a string) to a FriendGroup.
 */
public class FriendList {

    static final String BEGIN_BUDDYLIST = "BEGIN BUDDYLIST\n";
    static final String END_BUDDYLIST = "END BUDDYLIST";
    private Hashtable gs = null; // hash map which maps group name to a group

    // Constructor
    FriendList() {
        gs = new Hashtable();
    }

    // release all the objects
    void close() {
        gs = null;
    }

    // Get an enumerator of all group string names
    Enumeration getGroupNames() {
        return gs.keys();
    }

    // Get an enumerator of friend names for a group
    Enumeration getFriendNamesInGroup(String g) {
        // g must be an existing group name; an unknown name gives a NullPointerException.
        return ((FriendGroup) gs.get(g)).getFriendNames(false);
    }

    // get a friend group
    FriendGroup getFriendGroup(String gname) {
        return (FriendGroup) gs.get(gname);
    }

    // Get a friend attribute
    FriendAttribute getFriendAttribute(String g, String friend) {
        // Same precondition: an unknown group name gives a NullPointerException.
        return ((FriendGroup) gs.get(g)).getFriendAttribute(friend);
    }

    // Reset friend list
    void resetFList() {
        FriendGroup tmp;
        Enumeration elems = gs.elements();
        while (elems.hasMoreElements()) {
            tmp = (FriendGroup) elems.nextElement();
            tmp.resetGList();
        }
    }

    // Query whether buddies' online status has changed
    boolean buddyOnlineStatusChanged() {
        // The || short-circuits, so once one group reports a change the remaining groups are not
        // checked.
        boolean changed = false;
        FriendGroup tmp;
        Enumeration elems = gs.elements();
        while (elems.hasMoreElements()) {
            tmp = (FriendGroup) elems.nextElement();
            changed = changed || tmp.buddyOnlineStatusChanged();
        }

        return changed;
    }

    // get a friend's attribute
    FriendAttribute getFriendAttribute(String friend) {
        // A friend listed in several groups has a separate attribute in each. This returns the one
        // from the first match in Hashtable order, or null if no group has the friend.
        Enumeration elems = gs.elements();
        FriendGroup tmp;
        while (elems.hasMoreElements()) {
            tmp = (FriendGroup) elems.nextElement();
            if (tmp.containsMember(friend)) {
                return tmp.getFriendAttribute(friend);
            }
        }

        return null;
    }

    // set friend's attribute
    void setFriendAttribute(String friend, FriendAttribute fa) {
        // Every group containing the friend gets the same fa object, so afterwards those groups
        // share one attribute.
        Enumeration elems = gs.elements();
        FriendGroup tmp;
        while (elems.hasMoreElements()) {
            tmp = (FriendGroup) elems.nextElement();
            if (tmp.containsMember(friend)) {
                tmp.setFriendAttribute(friend, fa);
            }
        }
    }

    // parse and register friendZone
    // each line has the form "group:friend1,friend2,..."
    void init(String f) {
        // The old groups are cleared first, so null or empty input leaves an empty list.
        gs.clear();

        // do nothing if there is nothing
        if (f == null || f.length() <= 0) {
            return;
        }

        String groupName = null;
        FriendGroup fg = null;
        // parameters
        int begin = 0;
        int end;
        int offset;
        int separator;

        MessengerUtils.printError("Initialize friendlist using: " + f);
        // Example: "g1:a,b\ng2:c" gives group g1 {a, b} and group g2 {c}. "g3:" gives an empty
        // group g3.
        while (begin < f.length()) {
            end = f.indexOf('\n', begin); // friend line ends in newline
            if (end < 0) {
                end = f.length();
            }

            // An empty line, for example from "\n\n", is skipped one character at a time.
            if (end == begin) {
                ++begin;
                continue;
            }

            // The colon must lie on the current line; a line without one is logged and skipped
            // whole.
            separator = f.indexOf(':', begin);
            if (separator < 0 || separator > end) {
                MessengerUtils.printError("Invalid format of friend list.");

                begin = ++end;
                continue;
            }

            // A repeated group name replaces the earlier group when it is put at the end of the
            // line.
            groupName = f.substring(begin, separator).trim();
            fg = new FriendGroup();

            offset = separator + 1; // friend list starts
            while (offset <= end - 1) {
                // parse every friend
                separator = f.indexOf(',', offset);
                // An empty id, as in "a,,b" or "g:,a", is skipped.
                if (separator == offset) {
                    offset = separator + 1;
                    continue;
                }
                // When no comma is left before the end of the line, the rest of the line is the
                // last id. A trailing comma as in "g:a," adds no empty id, because offset then
                // reaches end.
                if (separator <= offset || separator >= end) {
                    fg.addFriend(f.substring(offset, end).trim(), new FriendAttribute(0, null, 0));

                    break;
                }

                // trim() is also needed when there is "\r\n" 
                fg.addFriend(f.substring(offset, separator).trim(), new FriendAttribute(0, null, 0));
                offset = separator + 1;
            }

            gs.put(groupName, fg);

            // Steps past the newline to the next line, or past the end on the last line.
            begin = ++end;
        }
        MessengerUtils.printError("Finished friend list initialization.");
    }
}
