package com.yahoo.everywhere.j2me.Messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FriendGroup class.
 * FriendGroup is a hash-table which contains all the friends in the group,
 * indexed by their yahoo ids.
 */
class FriendGroup {
    private Hashtable friends = null; // hash map which maps friend yahoo id to attribute
    /**
     * Groups start expanded and are expanded again by resetGList.
     */
    private boolean expanded = true; // boolean flag for being expanded

    FriendGroup() {
        friends = new Hashtable();
    }

    // getter method
    boolean isExpanded() {
        return expanded;
    }

    // setter method
    boolean toggleExpanded() {
        // Returns the new state after flipping it.
        return expanded = !expanded;
    }

    // Get a friend enumerator
    Enumeration getFriendNames(boolean online_first) {
        // The online and offline friends are each taken in Hashtable key order, which is not
        // alphabetical. Each id appears exactly once, because every friend is either online or
        // not.
        if (online_first) {

            Vector elements = new Vector();
            Enumeration keys = friends.keys();
            while (keys.hasMoreElements()) {
                String id = (String) keys.nextElement();
                if (getFriendAttribute(id).isOnline()) {
                    elements.addElement(id);
                }
            }
            keys = friends.keys();
            while (keys.hasMoreElements()) {
                String id = (String) keys.nextElement();
                if (!getFriendAttribute(id).isOnline()) {
                    elements.addElement(id);
                }
            }
            // return friend name iterator(sorted)
            return elements.elements();

        } else {
            return friends.keys();
        }

    }

//  Reset the data structure
    void resetGList() {
        // A reset also expands the group again.
        expanded = true;

        Enumeration elems = friends.elements();
        FriendAttribute tmp;

        while (elems.hasMoreElements()) {
            tmp = (FriendAttribute) elems.nextElement();
            // The current online state must be saved before everyone is marked offline. In the
            // reverse order, every snapshot would be false.
            tmp.setOflag(tmp.isOnline());
            tmp.setLogin(false);
        }
    }

    /**
     * True as soon as any friend's online state differs from the snapshot taken by resetGList.
     */
    boolean buddyOnlineStatusChanged() {
        FriendAttribute tmp;

        Enumeration elems = friends.elements();
        while (elems.hasMoreElements()) {
            tmp = (FriendAttribute) elems.nextElement();
            if (tmp.isOnline() != tmp.getOflag()) {
                return true;
            }
        }

        return false;
    }

    // get a friend's attribute
    FriendAttribute getFriendAttribute(String id) {
        // Returns null for an id not in this group.
        return (FriendAttribute) friends.get(id);
    }

    // add element into group
    void addFriend(String id, FriendAttribute f) {
        // Adding an existing id replaces its attribute, so a group never holds duplicate ids.
        friends.put(id, f);
    }

    // query whether the given person is in the group
    boolean containsMember(String id) {
        return friends.containsKey(id);
    }

    // update friend's attribute 
    void setFriendAttribute(String id, FriendAttribute f) {
        // Whether or not id was present, it ends up mapped to f.
        if (friends.containsKey(id)) {
            friends.remove(id);
        }
        friends.put(id, f);
    }
}
