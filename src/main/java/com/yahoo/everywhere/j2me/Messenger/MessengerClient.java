/*
 * Central controller of the messenger client. It keeps login data in a profile hashtable, which is
 * a PersistentHash backed by a record store, or a plain Hashtable when the store cannot be read.
 * It also holds session fields, the friend list and queued incoming messages, and drives a screen
 * state machine. update() records each state on the hist stack and asks the viewer to refresh;
 * back() pops it. Network requests go through the MessengerNet built with this object. Event
 * methods set bits in notifyCode, and notifyHandler() later turns those bits into a friend list
 * refresh, an alert or the notice screen. Until setViewer() is called, refreshes and alerts do
 * nothing.
 */
package com.yahoo.everywhere.j2me.Messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class MessengerClient {
	static final boolean NOKIA_60 = false;
	static final boolean USE_RS = true;
	static final boolean CHECK_MAIL = true;

	/**
	 * 168 h × 3600 s × 1000 = 604,800,000 ms. init() clears the stored login data when the profile
	 * was last modified longer ago than this.
	 */
	static final long LOGIN_INFO_TIMEOUT = 168 * 60 * 60 * 1000L; // one week
	static final int ALERT_TIMEOUT = 3000; // in msecs
	static final int MAX_LOGIN_INPUT_LENGTH = 64;
	static final int MAX_MSG_INPUT_LENGTH = 256;

	private Messenger msgr;
	private MessengerNet mn;
	private MessengerView viewer;

    private Hashtable profile;
    private String uid;
	private String currentId;  

	private int sessionId;

	private Hashtable newMsgs;

	private FriendList fl;
	private String webId;

	private boolean login;
	private boolean flistInited;
	private boolean invisible;
 	private boolean goExit; // true if shuting down the app 

 
	/**
	 * Screen states. update() stores one in state and pushes it onto hist, and getState() exposes
	 * it.
	 */
	static final int STATE_LAST = 0;
	static final int STATE_HOME = 1;
	static final int STATE_INIT = 2;
	static final int STATE_LOGIN = 3;
	static final int STATE_FLIST = 4;
	static final int STATE_FLIST_MENU = 5;
	static final int STATE_GROUP_MENU = 6;
	static final int STATE_FRIEND_MENU = 7;
	static final int STATE_EDIT_MSG = 8;
	static final int STATE_MSG_LIST = 9;
	static final int STATE_WAIT = 10;
	static final int STATE_CHAT = 11;
	static final int STATE_YALERT = 12;

	// history of visited states, used by back()
	private Stack hist = null;
	private int state;

	/**
	 * Distinct bits OR-ed into notifyCode, so several events can be pending at once; for example,
	 * IM plus mail gives 0x05.
	 */
	static final int NOTIFY_IM = 0x01;
	static final int NOTIFY_BUDD = 0x02;
	static final int NOTIFY_MAIL = 0x04;
	static final int NOTIFY_FINC = 0x08;
	static final int NOTIFY_CALE = 0x10;
	private int notifyCode = 0;
	private int yMailCount;
	private boolean inChat;

	/**
	 * Record store name and profile keys. Cookies are stored under KEY_COOKIE followed by the
	 * cookie name, so cookie "Y" lives under "COOKIE-Y".
	 */
	static final String PROF_NAME = "ymsgr";
	static final String KEY_YID = "YID";
	static final String KEY_PWD = "PWD";
	static final String KEY_COOKIE = "COOKIE-";
	static final String KEY_AUTOLOG = "AUTO_LOG";
	static final String KEY_TOS = "TOS";

    /**
     * The profile is opened by init() before the auto-login check, because that check and the
     * stored ID and password all read the profile. No viewer is set yet, so the wait-screen
     * refresh done by getLogin has no visible effect here.
     */
    public MessengerClient(Messenger obj) {
        msgr = obj;
        mn = new MessengerNet(this);
        profile = null;
        goExit = false;
        init();
        if (getAutoLoginStatus())
            getLogin(getYID(), getPWD());
    }

    /**
     * Opens the profile only while it is null, but resets every session field on each call. The
     * start state is STATE_LOGIN once the terms flag is stored as "1", and STATE_INIT otherwise.
     */
    public void init() {
         
     	try {  
	        if (profile == null) {
                profile = new PersistentHash(PROF_NAME);
                if (profile!=null && profile instanceof PersistentHash) {
                    PersistentHash ph = (PersistentHash)profile;
                    
                    // A profile untouched for more than LOGIN_INFO_TIMEOUT loses its ID, password
                    // and Y cookie through clearLoginInfo(true).
                    if (System.currentTimeMillis() - ph.getLastModified() > LOGIN_INFO_TIMEOUT) {  
                        // clear cookies, passwd if exceed given timeout
                        MessengerUtils.printError("\u767b\u5165\u5df2\u7d93\u904e\u671f");
                        clearLoginInfo(true);
                    }
                     ph.dump();
                }	
            }
        } catch (RecordStoreException rex) {
            MessengerUtils.printError("\u672a\u80fd\u8b80\u53d6\u8cc7\u6599\u5eab: "+ rex.getMessage());
            // When the store cannot be read, it is deleted. Errors during deletion are only logged
            // or ignored, and the finally block always falls back to an in-memory Hashtable that
            // persists nothing.
            try {
                RecordStore.deleteRecordStore(PROF_NAME);
            } catch (RecordStoreNotFoundException rnfe) {
                MessengerUtils.printError("db "+ PROF_NAME +" not found" + rnfe.getMessage());
            }
            catch (RecordStoreException rse) {
            }
            finally {
                MessengerUtils.printError("Ordinary hastable used.");
                profile = new Hashtable();
            }
        }

        login = false;
        invisible = false;
        fl = null;

        currentId = null;
        webId = null;

        if (newMsgs == null) 
            newMsgs = new Hashtable();
        else {
	        // Clean up the resources
	        newMsgs.clear();
        }
        notifyCode = 0;
        inChat = false;
         
        // A fresh history holds only the start state. back() pops before it peeks, so it needs at
        // least two entries.
        hist = new Stack();

	    if (getTosStatus())
	        state = STATE_LOGIN;
	    else
            state = STATE_INIT;
        hist.push(new Integer(state)); // the first state, that back() returns to

        yMailCount = 0;

        flistInited = false;
    }

    void clearNotifyCode() {
        notifyCode = 0;
    }

    /**
     * Clears only the bits in mask; for example, notifyCode 0x05 with mask NOTIFY_IM leaves 0x04.
     */
    void clearNotifyFlags(int mask) {
        notifyCode &= ~mask;
    }

	//notify mail count 
    void notifyMailCount(int cnt) {
        // With yMailCount 3: a count of 3 does nothing, and 0 does nothing while keeping 3. A
        // count of 5 stores 5 and sets NOTIFY_MAIL.
        if (cnt != yMailCount && cnt != 0) { // only a changed, non-zero count is notified
            yMailCount = cnt;
            notifyCode |= NOTIFY_MAIL;
        }
    }

    void notifyBuddyUpdate() {
        notifyCode |= NOTIFY_BUDD;
    }

    /**
     * Re-enters the current state through update(), so that state is pushed onto hist a second
     * time.
     */
    public void reset() {
        update(state);
    }

    /**
     * Removes the password and only the "COOKIE-Y" entry; other cookie keys stay. The ID is kept
     * when rmvYid is false.
     */
    public void clearLoginInfo(boolean rmvYid) {
        if (profile != null) {
            if (rmvYid) profile.remove(KEY_YID);
            profile.remove(KEY_PWD);
            StringBuffer str = new StringBuffer(KEY_COOKIE);
            str.append("Y");
            profile.remove(str.toString());
        }
    }

    /**
     * After this, the profile accessors return null or do nothing, and exitApp() does nothing
     * because msgr is null.
     */
    public void close() {
         
        msgr = null;

        if (fl != null) {
	        fl.close();
	        fl = null;
        }

	if (profile != null) {
	    try {
            if (profile instanceof PersistentHash)
                ((PersistentHash)profile).close();
	    } catch (RecordStoreException rex) {
		MessengerUtils.printError("\u672a\u80fd\u95dc\u9589\u8cc7\u6599\u5eab :"+ rex.getMessage());
            }
	    profile = null;
        }
        mn = null;
        viewer = null;
    }

    /**
     * Deletes the whole profile record store. The finally block exits the application whether or
     * not the close or the deletion failed.
     */
    public void resetStore() {
        try {
            if (profile instanceof PersistentHash)
                ((PersistentHash)profile).close();
            RecordStore.deleteRecordStore(PROF_NAME);
            profile = null;
        } catch (RecordStoreException rex) {
           MessengerUtils.printError("\u672a\u80fd\u91cd\u7f6e\u8cc7\u6599\u5eab: "+ rex.getMessage());
        } finally {
            msgr.exit();
        }
    }

    public void setViewer(MessengerView vwr) {
          viewer = vwr;
    }

    public int getState() {
        return state;
    }

    public String getYID() {
        return (profile != null) ? (String) profile.get(KEY_YID) : null;
    }

    public void setYID(String id) {
        if (profile != null) 
            profile.put(KEY_YID, id);
    }

    public String getPWD() {
        return (profile != null) ? (String) profile.get(KEY_PWD) : null;
    }

    public void setPWD(String pwd) {
        if (profile != null)
            profile.put(KEY_PWD, pwd);
    }

    /**
     * The key is KEY_COOKIE plus cky. Returns null when there is no profile or no such cookie.
     */
    public synchronized String getCookies(String cky) {
        if (profile == null)
            return null;

        StringBuffer str = new StringBuffer(KEY_COOKIE);
        str.append(cky);
        return (String) profile.get(str.toString());
    }

    public synchronized void setCookies(String cky, String val) {
        if (profile != null) {
            StringBuffer str = new StringBuffer(KEY_COOKIE);
            str.append(cky);
            // A null value removes the entry, because Hashtable does not accept null values.
            if (val != null)
                profile.put(str.toString(), val);
            else
                profile.remove(str.toString());
        }
    }
   
    public String getUID() {
        return uid;
    }

    public void setUID(String id) {
        uid = id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int session) {     
        sessionId = session;
    }

    public String getCurrentId() {
        return currentId;
    } 
    public void setCurrentId(String id) {
        currentId = id;
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String id) {
        webId = id;
    }

    public void setInvisible(boolean b) {
       invisible = b;
    }

    public boolean getInvisible() {
        return invisible;
    }

    public String getStatusMsg() {
        return invisible ? "\u96b1\u85cf" : "\u5728\u7dda";
    }

    public boolean isLogin() {
        return login;
    }
 
    public void setLoginStatus(boolean b) {
        login = b;
    }

    public void refresh() {
        if (viewer != null) viewer.refresh();
    }

    /**
     * Every call pushes, even a repeat of the current state, so the history grows until back() or
     * popState() removes entries.
     */
    public void update(int s) {
	    state = s;

        hist.push(new Integer(state));

        refresh();
    }

    void resetFriendList() {
        if (fl != null)
	        fl.resetFList();
    }

    boolean buddyOnlineStatusChanged() {
       if (fl != null)
	      return fl.buddyOnlineStatusChanged();
        return false;
    }

    /**
     * Marks the friend list as built on first use, and repaints only when the friend list screen
     * is the current state.
     */
    void updateFlistUI() { // init UI
        FriendListUI flui = FriendListUI.getInstance(this);
	flui.init();
	if (!flistInited) flistInited = true;
	if (state == STATE_FLIST) refresh();
    }

    boolean isFlistInited() {
	return flistInited;
    }

    /**
     * Discards the current state and makes the entry below it current.
     */
    public void back() {
        hist.pop();
        state = ((Integer)hist.peek()).intValue();
        refresh();
    }

    /**
     * Drops the top history entry without changing state or refreshing the view.
     */
    public void popState() {
       hist.pop();
    }

    /**
     * Writes the profile to the record store. Does nothing for the in-memory fallback, and a sync
     * failure is only logged.
     */
    void syncRecordStore() {
        if (profile == null) return;
	    if (profile instanceof PersistentHash) {
            PersistentHash ph = (PersistentHash)profile;
            try {
                ph.sync();
            } catch (RecordStoreException rex) {
                MessengerUtils.printError("\u540c\u6b65\u6a94\u6848\u51fa\u73fe\u554f\u984c");
            }
        }
    }

    /**
     * Rejects a null or empty ID or password with a timed alert. Otherwise the ID has hyphens
     * turned into underscores and is trimmed, so " my-id " becomes "my_id". The cleaned values are
     * stored in the profile before the wait screen and the request.
     */
    public void getLogin(String id, String pw) {
        if (id == null || pw == null || id.length() == 0 || pw.length() == 0)
        {
            ymAlert(AlertType.ERROR, null, "\u5c1a\u672a\u8f38\u5165Y!ID\u6216\u5bc6\u78bc", ALERT_TIMEOUT);
            return;
        }
        String curId = null;
        if (id.indexOf('-') >= 0)
	       curId = id.replace('-', '_').trim();
        else
           curId = id.trim();
        String curPwd = pw.trim();

      try {
            setYID(curId);
            setPWD(curPwd);
            // show the wait screen while logging in
            update(STATE_WAIT);
            mn.sendLoginRequest(curId, curPwd);
        } catch (MessengerException msg) {
           // A MessengerException gets an alert that stays until dismissed; any other exception is
           // only printed.
           ymAlert(AlertType.ERROR, null, "\u4e0d\u80fd\u767b\u5165: "+msg.getMessage(), Alert.FOREVER);
           msg.printStackTrace();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Replaces any existing friend list with one built from the given string.
     */
    public synchronized void setFList(String str) {
        fl = new FriendList();
        fl.init(str);
    }

      // Show alert message
	  public synchronized void ymAlert(AlertType atype, String hint, String content, int timeout) {
        // The title is the hint when one is given, a fixed error title for ERROR alerts, and null
        // otherwise. Nothing is shown without a viewer.
        String title = null; 
         
        if (hint != null)
            title = hint;
        else if (atype == AlertType.ERROR)
            title = "Yahoo! Messenger \u932f\u8aa4";

        if (viewer != null)
            viewer.displayAlert(atype, title, content, null, timeout);
    }

    /**
     * Needs a friend list from setFList(), since fl is used without a null check. Returns true for
     * an unknown buddy or when the online flag or status mode differs. For example, a stored
     * offline buddy reported with login true gives true because the XOR is true.
     */
    public boolean updateBuddy(String friend, boolean login, int mode, String msg, int webmode) throws MessengerException {
        if (friend == null)
            throw new MessengerException("\u767c\u73fe\u7121\u8f03\u7684\u670b\u53cb\u540d\u7a31");

        boolean notify = false;
        FriendAttribute attr = fl.getFriendAttribute(friend);
        if (attr == null)
            notify = true;
        else {
            // online state flipped or buddy status changed
            notify = ( login ^ attr.getOflag() ) || mode != attr.getBuddyStatus();
        }
        //notify if null or status change

	if (notify) {
	    // Only a changed buddy gets a fresh attribute carrying the new msg and webmode. An
	    // unchanged one keeps its old message and web mode and only has its login flag updated.
	    attr = new FriendAttribute(mode, msg, webmode);
	   
	    attr.setLogin(login);
	    
	    fl.setFriendAttribute(friend, attr);
        } else {
	    attr.setLogin(login);
        }
        return notify;
    }

    public FriendList getFriendList() {
        return fl;
    }

    /**
     * An ns of -1 keeps the current state; writeMsgToGroup uses this so it pushes one state for
     * the whole group rather than one per friend.
     */
    public void writeMsg(String id, String msg, int ns) {
        try {
           mn.sendMsgTo(id, msg);
        } catch(MessengerException me) { 
            ymAlert(AlertType.ERROR, null, "\u672a\u80fd\u5c07\u8a0a\u606f\u767c\u7d66 "+id+".", Alert.FOREVER);
        }

        if (ns != -1)
            update(ns); 
    }

    /**
     * With no friend list, nothing is sent and the state does not change.
     */
    public void writeMsgToGroup(String tag, String msg, int ns) {
        if (fl != null) {
            Enumeration grp = fl.getFriendNamesInGroup(tag);
        while (grp.hasMoreElements()) {
                String friend = (String) grp.nextElement();
                writeMsg(friend, msg, -1); 
            }
            update(ns);
        }
    }

    /**
     * The wait screen is pushed before the request, and a failure shows a timed alert.
     */
    public void retrieveMsgsAtOnce() {
        update(STATE_WAIT);
        try {
           mn.retrieveMsgsAtOnce();
        } catch (MessengerException me) {
             ymAlert(AlertType.ERROR, null, "\u672a\u80fd\u8b80\u53d6\u65b0\u8a0a\u606f", ALERT_TIMEOUT);
        }
    }

    /**
     * A message from the partner of the open chat goes straight to the chat form; the names are
     * compared case-insensitively. Any other message is queued in newMsgs under the exact sender
     * string and sets NOTIFY_IM. An empty sender is dropped.
     */
    public void addNewMsg(String fr, String msg) {
        if (fr == null || fr.length() == 0)
            return;

     	ChatForm cf = null;
        String palName = null;
        if (inChat && state == STATE_CHAT) {
            cf = ChatForm.getInstance(this);
            palName = cf.getPalName().toLowerCase();
        }

         
        if (palName != null && palName.equals(fr.toLowerCase()))
            cf.notifyNewIncoming(msg);
        else {
            synchronized (newMsgs) {
		if (newMsgs.containsKey(fr)) {
            //enqueue
		
                   StringBuffer buff;
		    // Repeated messages from one sender are joined with newlines; "hi" followed by "bye"
		    // becomes "hi\nbye".
		    buff = new StringBuffer((String) newMsgs.get(fr));
                    buff.append("\n");
                    buff.append(msg);
                    newMsgs.remove(fr);
                    newMsgs.put(fr, buff.toString());
                } else
                    newMsgs.put(fr, msg);
                notifyCode |= NOTIFY_IM;
            }
        }
    }

    public Hashtable getNewMsgs() {
        return newMsgs;
    }

    public void clearNewMsgs() {
        synchronized (newMsgs) {
            newMsgs.clear();
        }
    }

    /**
     * Builds a comma-separated list of queued senders, such as "ann, bob", in Hashtable
     * enumeration order rather than arrival order. The result is "" when the queue is empty.
     */
    public String msgSenders() {
        StringBuffer buff = new StringBuffer();

        synchronized (newMsgs) {
	        Enumeration snd = newMsgs.keys();
	        if (snd.hasMoreElements()) 
	            buff.append((String) snd.nextElement());
	        while (snd.hasMoreElements()) {
	            buff.append(", ");
	            buff.append((String)snd.nextElement());
	        }
        }
        return buff.toString();
    }

    public void logout(boolean gracefulShutDown) {
        try {
            // goExit remembers whether the application should close once logout completes. If the
            // request cannot be sent during a graceful shutdown, the application exits at once.
            goExit = gracefulShutDown;
            update(STATE_WAIT);
              mn.sendLogoutRequest();
        } catch (MessengerException ex) {
           ex.printStackTrace();
           if (gracefulShutDown) exitApp();
        }
    }

    public void stopCommTask() {
        if (mn != null) 
           mn.stop(false);
    }

    public void exit() {
        // A logged-in session logs out first with graceful shutdown; otherwise the application
        // exits directly.
        if (login) { // need to log out explicitly
	        logout(true);
        } else
            msgr.exit();
    }

    boolean doExit() {
        return goExit;
    }

    void exitApp() {
        // goExit is reset only when the application reference still exists.
        if (msgr != null) {
        	msgr.exit();
    	    goExit = false;
        }
    }

    public void endWait() {
       ProgressGauge pg = ProgressGauge.getInstance(this);
       pg.done();
    }

    public void openChat(String id, String name) {
       inChat = true;
       ChatForm cf = ChatForm.getInstance(this);
       cf.init(id, name);
       update(STATE_CHAT);
    }

    public void stopChat() {
        inChat = false;
    }

    public boolean isChatting() {
        return inChat;
    }

    /**
     * Does not clear notifyCode itself; callers clear it with clearNotifyCode() or
     * clearNotifyFlags(). With 0x02 only the friend list is refreshed. With 0x03 the list is
     * refreshed and a message notice is built as well.
     */
    public void notifyHandler() {
        if (notifyCode == 0)
            return;

        if ((notifyCode & NOTIFY_BUDD) != 0) {
            updateFlistUI();
            if (notifyCode == NOTIFY_BUDD)
                return;
        }

        // The notice text holds the sender list when NOTIFY_IM is set, then the mail count when
        // NOTIFY_MAIL is set.
        StringBuffer buff = new StringBuffer();
        if ((notifyCode & NOTIFY_IM) != 0) {
                buff.append("\u4f86\u81ea ");
                buff.append(msgSenders());
                buff.append("\u7684\u65b0\u8a0a\u606f");
    	    buff.append(". ");
        }
        if ((notifyCode & NOTIFY_MAIL) != 0) {
            buff.append("\u4f60\u6709 ");
            buff.append(yMailCount);
            buff.append(" \u500b\u65b0Email ");
        }
        
        if (inChat) {
            // show alert
            ymAlert(AlertType.INFO, "Y! Messenger", buff.toString(), ALERT_TIMEOUT);
        } else {
            // show the notice screen, leading to the message list on new messages
            YAlert yalt =  YAlert.getInstance(this);
            // The message list is rebuilt before the notice screen, so it reflects the current
            // queue when it is opened.
            MsgList ml = MsgList.getInstance(this);
            ml.init();
            // The notice leads to the message list only when new instant messages are pending; -1
            // means no follow-up screen.
            int focus = (notifyCode & NOTIFY_IM) != 0 ? STATE_MSG_LIST : -1;
	        yalt.init(buff.toString(), -1L, focus);
            update(STATE_YALERT);
        }
    }

    /**
     * Shows the message list when NOTIFY_IM is set, or when allowEmptyMsg is true and the queue is
     * not empty. Otherwise it shows a notice whose text depends on allowEmptyMsg.
     */
    public void putMsgScr(boolean allowEmptyMsg) {
        if ( (notifyCode & NOTIFY_IM) != 0
                || (allowEmptyMsg && !newMsgs.isEmpty()) ) {
            MsgList ml = MsgList.getInstance(this);
            ml.init();
            update(STATE_MSG_LIST);
        } else {
            String msg = allowEmptyMsg ? "\u6c92\u6709\u4efb\u4f55\u96e2\u7dda\u8a0a\u606f" : "\u6c92\u6709\u4efb\u4f55\u65b0\u8a0a\u606f";
            YAlert yalt =  YAlert.getInstance(this);
            yalt.init(msg, -1L, -1);
            update(STATE_YALERT);
        }
    }

    public void composeMsg(String to, boolean incoming) {
        MsgEditor me = MsgEditor.getInstance(this);
        // The recipient is trimmed here, so to must not be null.
        me.init(to.trim(), incoming);
        update(STATE_EDIT_MSG); 
    }

    /**
     * Flags are stored as "1" or "0", and only "1" counts. A missing key or a missing profile
     * reads as false.
     */
    boolean getAutoLoginStatus() {
        if (profile == null) 
            return false;

        String flag = (String) profile.get(KEY_AUTOLOG);
        if (flag != null && flag.equals("1"))
            return true;
        else
            return false;
    }

    void setAutoLoginStatus(boolean b) {
	    if (profile != null)
	        profile.put(KEY_AUTOLOG, b ? "1" : "0");
    }

    boolean getTosStatus() {
        if (profile == null)
            return false;

        String flag = (String) profile.get(KEY_TOS);
        if (flag != null && flag.equals("1"))
            return true;
        else
            return false;
    }

    void setTosStatus(boolean b) {
        if (profile != null)
            profile.put(KEY_TOS, b ? "1" : "0");
    }

     void updateOnlineFriendStatus() {
         // A failed status request is only logged and leaves the friend list unchanged.
         try {
            mn.sendGetUserStatus();
        } catch (MessengerException mex) {
            MessengerUtils.printError("\u672a\u80fd\u66f4\u65b0\u670b\u53cb\u540d\u55ae");
        }
    }
   
}
