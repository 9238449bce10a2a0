/*
 * Runs a background communication thread that sends messenger protocol messages to the server as
 * HTTP POST requests and hands each reply to the client object. Send methods build a YMsg and
 * either append it to the MessengerBuffer for the polling thread or, for follow-up requests, pass
 * it straight to processRequest on the caller's thread. Each cycle of run() queues a
 * message-retrieval request when logged in, drains the buffer through processRequest, then waits
 * on wakeUp for the poll interval unless executeAtOnce wakes it early. processRequest posts the
 * bytes, captures login cookies, reads the whole body and passes it to processResponse, which
 * splits it into messages and routes each by command through processIncomeMsg. Partial buddy lists
 * and status lists are continued by nested synchronous requests, tracked in plist,
 * buddyListChunked and chunkCount, which run() resets before each queued message.
 */
package com.yahoo.everywhere.j2me.Messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

class MessengerNet implements Runnable
{
    /**
     * The host is used both to build the endpoint URL below and as the explicit Host request
     * header.
     */
    static final String MSGR_HOST = "mm5.msg.yahoo.com";
    static final String MSGR_SVR = "http://" + MSGR_HOST + "/notify";
    /**
     * Kept in lower case because header keys are lower-cased before they are compared with it.
     */
    static final String SET_COOKIE = "set-cookie";

    static final Boolean TRUE = new Boolean(true);
    static final Boolean FALSE = new Boolean(false);

    /**
     * Caps follow-up requests for partial lists: status chunks stop at the 5th partial reply
     * (chunkCount counts replies from 1), and buddy-list chunks stop when the 5th partial reply is
     * counted.
     */
    static final int MAX_NUM_CHUNKS = 5;
    
    /**
     * Client object that receives every parsed result, login state and alert.
     */
    private MessengerClient mc;
    /**
     * Queue shared between the threads that call the send methods and the polling thread that
     * drains it.
     */
    private MessengerBuffer mb;
    
    // used when creating a timed comm. thread.
    private Thread task;
    /**
     * Milliseconds, because run() passes it straight to Thread.sleep.
     */
    private int startDelay;
    private int interval; // in seconds
    private Integer wakeUp; // waited on between polls, notified to poll at once
    /**
     * Buddy-list text accumulated across PRELOGIN_DATA replies; null until the first chunk
     * arrives.
     */
    private StringBuffer plist;
    /**
     * Set when a PRELOGIN_DATA reply was partial; processRequest checks it after a login reply to
     * pull the remaining chunks.
     */
    private boolean buddyListChunked = false;
    /**
     * Counts partial replies for the current list so the follow-up requests stop at
     * MAX_NUM_CHUNKS.
     */
    private int chunkCount = 0;
    
    static final int DFT_POLL_ITVL = 30; // seconds
    
    /**
     * Starts no thread; start() or the first sendRequest does that.
     */
    public MessengerNet(MessengerClient ymc) {
        mc = ymc;
        mb = new MessengerBuffer();
        task = null;
        interval = DFT_POLL_ITVL;
        wakeUp = new Integer(0);
        plist = null;
        buddyListChunked = false;
        chunkCount = 0;
    }
    
    // used to get notification msgs.
    public void run()
    {
        // An interrupt only ends the start delay early; polling still begins.
        if(startDelay > 0) {
            try {
                Thread.sleep(startDelay);
            } catch( InterruptedException e) {
            }
        }

        try {
            // stop() clears task and start() can install a new thread, so this loop keeps running
            // only while this thread is still the registered one.
            while(task == Thread.currentThread()) {
                try {
                    // before pick up new msgs.
                    // retrieve new msgs if there is any changes.
                    if(mc.isLogin()) {
                        // Queues a retrieval request every cycle, so draining the buffer below
                        // also polls the server for new messages.
                        retrieveMsgs(false, 0);
                    }
                    mc.clearNotifyCode();
                   
                    // sync with get/retrieveMsgs() request.
                    // util we get all msgs in queue.
                    YMsg m = mb.getMsg();
                    // Chunk state is reset per queued message so a partial list from one request
                    // cannot leak into the handling of the next.
                    while(m != null) {
                        plist = null;
                        buddyListChunked = false;
                        chunkCount = 0;
                        processRequest(m);
                        // Flags attached by retrieveMsgs through addForbidNotify are cleared on
                        // the client only after their request has been processed.
                        int notify = m.getForbidNotifyCode();
                        if(notify != 0) {
                            mc.clearNotifyFlags(notify);
                        }
                        m = mb.getMsg(); // pick the next one?
                    }
                } catch (MessengerException me) {
                    MessengerUtils.printError("Error in the thread: " + me.getMessage());

                } finally {
                    mc.notifyHandler();
                }
                // A zero or negative interval makes the thread do a single pass and exit.
                if(interval <= 0) { return; } // quit.
                // wait() must hold the monitor and releases it while waiting; executeAtOnce's
                // notifyAll on the same object cuts the wait short. For example, an interval of 30
                // waits up to 30000 ms.
                synchronized(wakeUp) {
                    try {
                        wakeUp.wait(interval * 1000);
                    } catch(InterruptedException e) {
                    }
                } // to next fetching.
                Thread.yield();
            }
        } catch( IllegalMonitorStateException e) {
            MessengerUtils.printError("IllegalMonitorStateException " +
                                      "in the thread: " + e.getMessage());
            e.printStackTrace();
            
            // finished the thread.
            mc.ymAlert(AlertType.ERROR, "Yahoo! Messenger Error", "Communication thread stalled!", MessengerClient.ALERT_TIMEOUT);

        } finally {
            MessengerUtils.printError("Finished the comm thread.");
        }
     }

    /**
     * wait is a delay in milliseconds and interval is in seconds; both are stored before the
     * thread starts so run() reads the new values.
     */
    public void start(int wait, int interval) {
        MessengerUtils.printError("to start a comm thread.");
        startDelay = wait;
        this.interval = interval;
        if(task == null) { task = new Thread(this); }
        task.start();
        Thread.yield(); // slight wait..
    }
    
    // kill it.
    public void stop(boolean clearMsgQueue) {

        // clear the msgQueue?
        if(clearMsgQueue) { mb.clear(); }

        // let the thread leave its loop.
        if(task != null && task.isAlive()) {
            Thread.yield();
            // Clearing task is the only stop signal; run() sees it at the loop check after its
            // current wait ends.
            task = null;
        }
    }

    // send the msgs in the msg queue at the earliest
    // time as possible.
    public void executeAtOnce() {
        // Synchronizing on the same object that run() waits on is required for notifyAll and wakes
        // the polling thread at once.
        synchronized(wakeUp) {
            wakeUp.notifyAll(); // to over-ride sleep time.
        }
    }

    // put a request into the msg-buffer.
    public void sendRequest(YMsg m) throws MessengerException
    {
        // Sending starts the polling thread lazily, with no delay and the default interval, if
        // none exists.
        mb.addMsg(m); // msg is appended.
        if (task == null) {
            start(0, DFT_POLL_ITVL); // fetch the new one ASAP!
        }
    }
    
    /**
     * Performs the whole HTTP exchange on the calling thread. Besides the run loop,
     * getPreLoginData and fetchUserStatus call it directly, so those requests can run nested
     * inside the response handling of another request.
     */
    public void processRequest(YMsg m) throws MessengerException {
        
        HttpConnection            c = null;
        OutputStream              o = null;
        
        short type = m.getCommand();
        
        // loginMsg can be sent even if the user is not login yet.
        if(type != YM_CONST.YES_USER_LOGIN && type != YM_CONST.YES_PRELOGIN_DATA && !mc.isLogin()) {
            throw new MessengerException("Please login first. cmd: " + type);
        }
        
        try {
            // Opens a read-write connection with timeout exceptions enabled; the serialized
            // message bytes become the POST body.
            c = (HttpConnection) Connector.open(MSGR_SVR,Connector.READ_WRITE,true);
            byte[] buf = m.getBytes();
            
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type","text/html");
            c.setRequestProperty("User-Agent", "J2ME"); // mimic
            c.setRequestProperty("Connection", "close");
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Host", MSGR_HOST);

            // The Y cookie captured at login is sent back on every later request once known.
            String cookieString = mc.getCookies("Y");
            if( cookieString != null)
                c.setRequestProperty("Cookie", "Y=" + cookieString);

            o = c.openOutputStream();
            o.write(buf);

            // Getting the response code completes the request; a non-200 reply alerts and returns
            // without throwing, and the finally block still closes the streams.
            int code = c.getResponseCode();
            if(code != HttpConnection.HTTP_OK) {
                mc.ymAlert(AlertType.ERROR, "Yahoo! Messenger Error", "Cannot connect to the server.", MessengerClient.ALERT_TIMEOUT);
                return;
            }

            // cookie is returned for login cmd.
            if(type == YM_CONST.YES_USER_LOGIN || type == YM_CONST.YES_PRELOGIN_DATA) {
                // Header keys are walked by index until getHeaderFieldKey returns null, since a
                // reply can carry several set-cookie headers.
                for(int idx = 0;; idx++) {
                    String key = c.getHeaderFieldKey(idx);
                    if(key == null) break;
                    // load Y & T cookies.
                    if(SET_COOKIE.equals(key.toLowerCase())) {
                        String s = c.getHeaderField(idx);
                        if(s != null && s.length() > 0) { setCookies( s); }
                    }
                }
                
            } // if have to find cookies.
            
            // The body is read before the streams are closed; nulling the references keeps the
            // finally block from closing them again.
            byte[] data = readContent(c);
            o.close();
            o = null;
            c.close();
            c = null;
            
            // Non-login requests that the UI waits on are released as soon as the reply arrives;
            // login waits until the buddy list and statuses have been fetched below.
            if(m.getCommand() != YM_CONST.YES_USER_LOGIN && m.getWaitNotify()) { // general cmds.
                mc.endWait();
            }
            
            // Cleared so that only a partial PRELOGIN_DATA message in this reply can set it.
            buddyListChunked = false;
            
            // 온 메시지 처리.
            try {
                processResponse(data, m);
            } catch(IOException ioe) {
                throw new MessengerException("I/O Exception in processing server respsonses.");
            }
            
            // fetch more buddy lists or finish buddy lists.
            if(m.getCommand() == YM_CONST.YES_USER_LOGIN) { // login?
                // Login state is set by processIncomeMsg during processResponse, so this check
                // sees the outcome of this reply. On success the remaining buddy chunks and then
                // the statuses are fetched synchronously before the UI switches to the friend list
                // and the presence messages are queued.
                if(mc.isLogin()) {
                    if(buddyListChunked) {
                    	chunkCount = 0;
                    	fetchMoreBuddyList();
                    }

                    chunkCount = 0; // the status chunks are counted anew
                    fetchUserStatus(null);
                    if(m.getWaitNotify()) { mc.endWait(); }

                    mc.update(MessengerClient.STATE_FLIST);

                    // for the initial settings in login process
                    if(mc.getInvisible())
                        sendInvisibleStatus();
                    sendAwayStatus();
                } else {
                    if(m.getWaitNotify()) { mc.endWait(); }
                }
            }

            // A waited-on message retrieval opens the message screen once the reply has been
            // parsed.
            if ( m.getWaitNotify() && ( m.getCommand() == YM_CONST.YES_GET_USER_MSGS)){
                mc.putMsgScr(false);	// without Alert
            }

           
            // A logoff sent as part of exiting closes the application after the reply is handled.
            if(type == YM_CONST.YES_USER_LOGOFF && mc.doExit()) {
                // close all connections & save.
                mc.exitApp();
            }

        } catch(IOException ioe) {
            // I/O failures become MessengerException for the caller; the finally block still
            // closes the streams.
            ioe.printStackTrace();
            throw new MessengerException("Y! Messenger I/O: " + ioe.getMessage());
        } finally {
            // A close failure here raises its own MessengerException, which replaces any exception
            // already propagating.
            try {
                if(o != null) {
                    o.close();
                    o = null;
                }
                if(c != null) {
                    c.close();
                    c = null;
                }                
            } catch(IOException ioe) {
                throw new MessengerException("Y! Messenger I/O: " + ioe.getMessage());
            }
        }
   }

    /*
     * process server response.
     */
     private void processResponse(byte[] data, YMsg request) throws IOException, MessengerException {
         // Replies shorter than the four-byte header are ignored; messages start at offset 4.
         if(data == null || data.length < 4) return; // something broken.

         // Converts the signed first byte to the range 0..255, e.g. a byte of -3 gives 253.
         int numMsg = ( data[0] >= 0) ? data[0] : data[0] +  256;
 
         int offset = 4;
         // The same YMsg instance is passed to readFromByteArray for every message in the reply.
         YMsg incomeMsg = new YMsg();
 
         try {
             for(;;) {
                 if(offset >= data.length) return;
 
                 // A return of -1 ends parsing. Otherwise the message is handled before the bounds
                 // check, so an overrun is detected only after that message has been processed.
                 int readBytes = incomeMsg.readFromByteArray(data, offset);
                 if(readBytes == -1) {
                     break;
                 } else {
                     offset += readBytes;
 
                     processIncomeMsg(incomeMsg, request);
 
                     if(offset > data.length) throw new MessengerException("Invalid packet format.");
                     if(offset == data.length) break;
                 }
             }
         } catch( MessengerException me) {
             me.printStackTrace();
         } catch( Exception e) {
             e.printStackTrace();
         }
         return;
     }
     
     /**
      * The YID is recorded on the client before sending; the request is queued and the polling
      * thread is woken so login goes out at once.
      */
     public void sendLoginRequest(String yid, String passwd) throws MessengerException {
         YMsg m = new YMsg();
         
         m.setCommand((short) YM_CONST.YES_USER_LOGIN);
         m.setWaitNotify(true);
         m.setStatus(YM_CONST.YES_STATUS_UNKNOWN_USER);
         
         m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, yid);
         m.addStrBodyField(YM_CONST.YMSG_FLD_CURRENT_ID, yid);
         m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, passwd);
         m.addStrBodyField(YM_CONST.YMSG_FLD_DEV_SPEED, "0");
         
         mc.setYID(yid);
         sendRequest(m); // to network.
         executeAtOnce(); // try to login asap.
    }

    /**
     * Synchronous continuation of a chunked buddy list: group and buddy name the point the
     * previous chunk ended at, and either may be null.
     */
    public void getPreLoginData( String group, String buddy) throws MessengerException {
        YMsg m= new YMsg();

        m.setCommand((short) YM_CONST.YES_PRELOGIN_DATA);
        m.setStatus(YM_CONST.YES_STATUS_KNOWN_USER);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        m.addStrBodyField(YM_CONST.YMSG_FLD_CURRENT_ID, mc.getYID());
        //  web-id
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        // The password field carries the value parseLoginResponse stored with setUID, not the
        // user's password.
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        if( group != null)
            m.addStrBodyField(YM_CONST.YMSG_FLD_BUDDY_GRP_NAME, group);
        if( buddy != null)
            m.addStrBodyField(YM_CONST.YMSG_FLD_BUDDY, buddy);
        
        processRequest(m);
    }
    
    /**
     * Queues an AWAY command with a fixed status code and the status text "mobile", then wakes the
     * thread; processRequest calls it after every successful login.
     */
    public void sendAwayStatus() throws MessengerException {
        YMsg m = new YMsg();
        
        m.setCommand((short) YM_CONST.YES_USER_AWAY);
        m.setStatus(YM_CONST.YES_STATUS_OK);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_AWAY_STATUS, "99");
        //  status message
        m.addStrBodyField(YM_CONST.YMSG_FLD_AWAY_MSG, "mobile");
        m.addStrBodyField(YM_CONST.YMSG_FLD_CUSTOM_DND_STATUS, "0");
        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        //  web-id
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        sendRequest(m); // to network.
        executeAtOnce();
    }

    /**
     * Same AWAY command as sendAwayStatus, but with a different fixed status code and no message
     * text; sent only when the client is set invisible.
     */
    public void sendInvisibleStatus() throws MessengerException {
        YMsg m = new YMsg();
        
        m.setCommand((short) YM_CONST.YES_USER_AWAY);
        m.setStatus(YM_CONST.YES_STATUS_OK);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_AWAY_STATUS, "12");
        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        //  web-id
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        sendRequest(m); // to network.
        executeAtOnce();
    }

    /**
     * Queued form of the status request; userStatusMsg builds the same fields for the synchronous
     * path.
     */
    public void sendGetUserStatus() throws MessengerException {

        YMsg m = new YMsg();
        
        m.setCommand((short) YM_CONST.YES_GET_USER_STATUS);
        m.setStatus(YM_CONST.YES_STATUS_OK);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        m.addStrBodyField(YM_CONST.YMSG_FLD_ACTIVE_ID, mc.getYID());
        	// web sign
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        sendRequest(m);
    } 

    private YMsg userStatusMsg(){

        YMsg m = new YMsg();
        
        m.setCommand((short) YM_CONST.YES_GET_USER_STATUS);
        m.setStatus(YM_CONST.YES_STATUS_OK);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        m.addStrBodyField(YM_CONST.YMSG_FLD_ACTIVE_ID, mc.getYID());
        	// web sign
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        return m;
    } 

    /**
     * uid, when non-empty, names the last buddy of the previous status chunk so the server can
     * continue after it; null or empty requests the list from the start.
     */
    public void fetchUserStatus(String uid) throws MessengerException {

        YMsg m = userStatusMsg();
        if(uid!=null && uid.length()>0){
            m.addStrBodyField(YM_CONST.YMSG_FLD_BUDDY, uid);
        }

        processRequest( m);
    }

    /**
     * Marked as waited-on; an OK reply resets the client and stops polling in processIncomeMsg.
     */
    public void sendLogoutRequest() throws MessengerException
    {
        YMsg m = new YMsg();
        
        m.setCommand((short) YM_CONST.YES_USER_LOGOFF);
        m.setWaitNotify(true);
        m.setStatus(YM_CONST.YES_STATUS_KNOWN_USER);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        //  web-id
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        sendRequest(m); // to network.
        executeAtOnce();
    }

    public void sendMsgTo(String dst, String msg) throws MessengerException {
        YMsg m = new YMsg();

        m.setCommand((short) YM_CONST.YES_USER_HAS_MSG);
        m.setStatus(YM_CONST.YES_STATUS_KNOWN_USER);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        m.addStrBodyField(YM_CONST.YMSG_FLD_CURRENT_ID, mc.getCurrentId());
        //  web-id
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        m.addStrBodyField(YM_CONST.YMSG_FLD_TARGET_USER, dst);
        m.addStrBodyField(YM_CONST.YMSG_FLD_IMV_ID, ";0");
        m.addStrBodyField(YM_CONST.YMSG_FLD_IMV_FLAG, "0");
        // Flags the message text as UTF-8.
        m.addStrBodyField(YM_CONST.YMSG_FLD_UTF8_FLAG, "1");
        m.addStrBodyField(YM_CONST.YMSG_FLD_MSG, msg);
       
        sendRequest(m); // to network.
        executeAtOnce();
    }    
     
    /**
     * instantly marks the request as waited-on. newMsgFlag is attached as a forbid-notify flag
     * that run() clears after the request is processed. run() itself calls this with (false, 0)
     * every cycle.
     */
    public void retrieveMsgs(boolean instantly, int newMsgFlag) throws MessengerException {
        YMsg m = new YMsg();
        // Put it before others to momentarily start off waiting the income pkts.
        if(instantly) { m.setWaitNotify(true); }
        if(newMsgFlag != 0) { m.addForbidNotify(newMsgFlag); }
        
        m.setCommand((short) YM_CONST.YES_GET_USER_MSGS);
        m.setStatus(YM_CONST.YES_STATUS_KNOWN_USER);
        m.setSessionId(mc.getSessionId());

        m.addStrBodyField(YM_CONST.YMSG_FLD_USER_NAME, mc.getYID());
        m.addStrBodyField(YM_CONST.YMSG_FLD_ACTIVE_ID, "1");
        //  web-id
        m.addStrBodyField(YM_CONST.YMSG_FLD_WEB_ID, mc.getWebId());
        m.addStrBodyField(YM_CONST.YMSG_FLD_PASSWORD, mc.getUID());

        sendRequest(m); // to network.
    }
    
    /**
     * Used for an immediate message check: the request is waited-on, carries the IM notify flag
     * and wakes the polling thread.
     */
    public void retrieveMsgsAtOnce() throws MessengerException {
        retrieveMsgs(true, MessengerClient.NOTIFY_IM);
        executeAtOnce();
    }

    // 성공적으로 로그인시 필요한 필드
    // 59번. Cookie 
    // 6번. UID
    // 24번. web id 
    private void parseLoginResponse(YMsg m) throws MessengerException
    {
        // The session id from the reply header is stored first, so later requests carry it even if
        // no body field matches.
        mc.setSessionId(m.getSessionId());
        
        Enumeration bodyFields = m.getBodyFields();
        while(bodyFields.hasMoreElements()) {
            YMsg.MsgBodyField msg = (YMsg.MsgBodyField) bodyFields.nextElement();

            switch(msg.key) {
                case YM_CONST.YMSG_FLD_USER_NAME:
                    mc.setYID(msg.val);
                    break;
                case YM_CONST.YMSG_FLD_CURRENT_ID:
                    mc.setCurrentId(msg.val);
                    break;
                case YM_CONST.YMSG_FLD_PASSWORD:
                    mc.setUID(msg.val);
                    break;
                case YM_CONST.YMSG_FLD_WEB_ID:
                    mc.setWebId(msg.val);
                    break;
                // A cookie delivered as a body field goes through the same parsing as a set-cookie
                // header.
                case YM_CONST.YMSG_FLD_COOKIE:
                    setCookies(msg.val);
                    break;
                 default:
                    break;
            }
        }
    }
    
    // update the buddy statuses and return the last buddy id without a status.
    private String parseBuddyListInfo(YMsg m, boolean beginFetchingBuddy) throws MessengerException {
        // fields.
        String uid = null;
        String msg = null;
        int status_code = 0;
        int num = 0;

        // 상태값이 바뀐 유저가 있는지 여부
        int change = 0;

        int numUsers = 0;
        
        // for each entry. 온라인 유저리스트
        Enumeration bodyFields = m.getBodyFields();
        while(bodyFields.hasMoreElements()) {
            YMsg.MsgBodyField mbf = (YMsg.MsgBodyField)bodyFields.nextElement();
            try{
                switch(mbf.key) {
                case YM_CONST.YMSG_FLD_BUDDY:
                    uid = mbf.val;
                    break;
                case YM_CONST.YMSG_FLD_NUM_BUDDIES:
                    num = Integer.parseInt(mbf.val);
                    break;
                case YM_CONST.YMSG_FLD_AWAY_STATUS:
                    status_code = Integer.parseInt(mbf.val);
                    break;
                case YM_CONST.YMSG_FLD_AWAY_MSG:
                    msg = mbf.val;
                break;
                case YM_CONST.YMSG_FLD_FLAG:
                    int state = Integer.parseInt(mbf.val);
                    
                    boolean chgStatus = mc.updateBuddy(uid, true, status_code, msg, state);
                    if(change == 0 && chgStatus) {
                        change = 1;
                    }
                    
                    msg = null;
                    uid = null;
                    status_code = 0;
                    
                    ++numUsers;
                    break;
                default:
                    break;
                }
            } catch(NumberFormatException nfe) {
                MessengerUtils.printError("Error in parsing buddy list: " + nfe.getMessage());
            }
        }
        
        // The list view is refreshed when any buddy changed, when beginFetchingBuddy is set, or
        // while the friend list is not yet initialised.
        if(change != 0 || (change == 0 && beginFetchingBuddy)) {
            mc.notifyBuddyUpdate();
        } else if(!mc.isFlistInited()) {
            mc.notifyBuddyUpdate();
        }
        
        return uid;
    }
    

    
    /**
     * Each message is a SENDER field, an optional COMMAND field and then a MSG field that closes
     * it. A message with no sender, or whose COMMAND parsed to 75, is dropped.
     */
    private void parseNewMsgs(YMsg m) throws MessengerException {
        String sender = null;
        String msg = null;
        int offline = 0;
        
        Enumeration bodyFields = m.getBodyFields();
        while(bodyFields.hasMoreElements()) {
            YMsg.MsgBodyField mbf = (YMsg.MsgBodyField)bodyFields.nextElement();
            switch(mbf.key) {
            case YM_CONST.YMSG_FLD_SENDER:
                sender = mbf.val;
                break;
            case YM_CONST.YMSG_FLD_MSG:// msg contents
                msg = mbf.val;
                
                // add this one into the user's list.
                if(sender != null && offline != 75) { // ingore active messages.
                    mc.addNewMsg(sender, msg);
                }
                
                sender = null;
                msg = null;
                offline = 0;
                break;
            case YM_CONST.YMSG_FLD_COMMAND:
                // whether this is an off-line msg.
                if(mbf.val != null && mbf.val.length() > 0) {
                    try {
                        // A non-numeric command value counts as 0, so the message is kept.
                        offline = Integer.parseInt(mbf.val.trim());
                    } catch(NumberFormatException nfe) {
                        offline = 0;
                    }
                }
                break;
            default:
                break;
            }
        }
    }
                
    /*
     * process one income message according to Message ID.
     */
    private void processIncomeMsg(YMsg m, YMsg request) throws MessengerException {
        short command = m.getCommand();
        int messageState = m.getStatus();

        // An error status on any command other than login only shows the server's error text;
        // login errors get their own handling below.
        if(messageState == YM_CONST.YES_STATUS_ERR && command != YM_CONST.YES_USER_LOGIN) {
            mc.ymAlert(AlertType.ERROR, "Y! Messenger Error.", m.getBodyField(YM_CONST.YMSG_FLD_ERR_MSG, true), MessengerClient.ALERT_TIMEOUT);
            return;
        }

        switch(command) {
        case YM_CONST.YES_USER_LOGIN: // login
            if(messageState == YM_CONST.YES_STATUS_OK) {
                // Login state is set before the fields are parsed so processRequest's isLogin
                // check sees it after this reply.
                mc.setLoginStatus(true);
                
                parseLoginResponse(m); // parse Fields and set Appropriate params.
                mc.syncRecordStore();
            }
            else if(messageState == YM_CONST.YES_STATUS_ERR) {// login failed.
                mc.setLoginStatus(false);
                mc.clearLoginInfo(false);
                mc.syncRecordStore();
                
                StringBuffer buff = new StringBuffer("Login error. ");
                // Known codes get a fixed text, e.g. "13" gives "Login error. Wrong password.";
                // other codes leave only "Login error. ", and a missing code appends the server's
                // error text.
                String errCode = m.getBodyField(YM_CONST.YMSG_FLD_ERROR_CODE, true);
                if(errCode != null && errCode.length() > 0) {
                    if(errCode.equals("1")) buff.append("General failure.");
                    else if(errCode.equals("3")) buff.append("User not exist.");
                    else if(errCode.equals("13")) buff.append("Wrong password.");
                }
                else {
                    buff.append(m.getBodyField(YM_CONST.YMSG_FLD_ERR_MSG, true));
                }
                
                // show the message.
                mc.update(MessengerClient.STATE_LOGIN);
                mc.ymAlert(AlertType.ERROR, "Y! Messenger Error.", buff.toString(), Alert.FOREVER);
            } else { // challenge.
                // Replies that are neither OK nor error are still parsed for session id, ids and
                // cookies.
                parseLoginResponse( m); 
            }
            break;
            
        case YM_CONST.YES_USER_LOGOFF: // logoff
            if(messageState == YM_CONST.YES_STATUS_OK) {
                // A confirmed logoff drops the Y cookie, resets the client, stops polling and
                // empties the queue.
                mc.setCookies("Y", null);
	            mc.init();
	            mc.reset();
                                
                 // stop polling messages.
                stop(true); // clear all the pending msgs in the msg queue.
            } else {
                if(mc.isLogin()) {
                    mc.ymAlert(AlertType.ERROR, "Yahoo! Messenger Error",
                            "Failed in logging out.", MessengerClient.ALERT_TIMEOUT);
                }
            }
             break;

        case YM_CONST.YES_GET_USER_STATUS: // Get Buddy-List Status.
            if(messageState != YM_CONST.YES_STATUS_ERR) {
                // reset the friend list.
                if(chunkCount == 0)
                    mc.resetFriendList();
                ++chunkCount;
 
                String lastUid = parseBuddyListInfo(m, false);

                if(messageState == YM_CONST.YES_STATUS_PARTIAL_LIST) { // If more buddy list is following.
                    if(chunkCount < MAX_NUM_CHUNKS) {
                        if( lastUid != null && lastUid.length() > 0)
                            fetchUserStatus(lastUid);
                    } else {
                        mc.ymAlert(AlertType.ERROR, "Yahoo! Messenger Error",
                                "Large buddy status list maybe truncated!", MessengerClient.ALERT_TIMEOUT);
                    }
                }
                // Only the final OK chunk checks for online-status changes to refresh the view.
                if( messageState == YM_CONST.YES_STATUS_OK)
                    if(mc.buddyOnlineStatusChanged()) 
                        mc.notifyBuddyUpdate();
            }
            break;
        case YM_CONST.YES_PRELOGIN_DATA:
            if( messageState != YM_CONST.YES_STATUS_ERR) {
                // Buddy-list text is appended across chunks in plist.
                String lastChunk = m.getBodyField(YM_CONST.YMSG_FLD_BUDDY_LIST, true);
                if(plist == null) {
                    plist = new StringBuffer( lastChunk);
                } else {
                    plist.append(lastChunk);
                }

                if( messageState == YM_CONST.YES_STATUS_PARTIAL_LIST) {
                    ++chunkCount;
                    // Only a reply to a PRELOGIN_DATA request fetches the next chunk here. A
                    // partial list inside a login reply just sets buddyListChunked, and
                    // processRequest continues it after the login handling.
                    if( request.getCommand() == YM_CONST.YES_PRELOGIN_DATA) {
                        if( chunkCount < MAX_NUM_CHUNKS)
                            fetchMoreBuddyList();
                        else {// array full, force to render the visual UI for buddy list.
                            // After the chunk limit the partial text is still installed so the
                            // list can be shown.
                            mc.setFList( plist.toString());
                            mc.ymAlert(AlertType.ERROR, "Yahoo! Messenger Error",
                                "Large buddy list maybe truncated!", MessengerClient.ALERT_TIMEOUT);
                        }
                    }
                    buddyListChunked = true;
                } else {
                    buddyListChunked = false;
                    mc.setFList( plist.toString());
                }
            }
            break;
            
        case YM_CONST.YES_USER_HAS_MSG:
            // Incoming IMs arrive with either status, and both are parsed the same way.
            if(messageState == YM_CONST.YES_STATUS_NOTIFY || messageState == YM_CONST.YES_STATUS_PARTIAL_LIST) {
                parseNewMsgs(m);
            } // async incoming msgs.
            break;
        
        case YM_CONST.YES_USER_HAS_MAIL:
            if(messageState == YM_CONST.YES_STATUS_NOTIFY) { // 새 메시지가 있음.                
                // A missing or non-numeric count reports 0.
                String count = m.getBodyField(YM_CONST.YMSG_FLD_NUM_EMAILS, true);
                int num = 0;
                
                if(count != null && count.length() > 0) {
                    try {
                        num = Integer.parseInt(count.trim());
                    } catch(NumberFormatException nfe) {
                        num = 0;
                    }
                }
                mc.notifyMailCount(num);
            }
            break;

        default:
            MessengerUtils.printError("Do not understand the command: " + command);
        }
    }
  
  // 목록이 길어서 다름 chunk (덩어리: paylead))를 수신하여야 할 경우,
  // 다음 cookie 를 보내는 routine.
  private void fetchMoreBuddyList() throws MessengerException{
    // Derives the resume point from the accumulated text. The group is the text from the last
    // newline up to the next ':'. The buddy is the text after the last ',' if that comma follows
    // the colon, otherwise the text after the colon. For example, "Friends:a,b\nWork:c,d" gives
    // group "Work" and buddy "d". This needs a ':' after the last newline.
    String buf = plist.toString();
    // skip til a newline.
    int idx = 0;
    int nltIdx = buf.lastIndexOf('\n');

    if( nltIdx >= 0) idx = nltIdx;
    int lstIdx = buf.indexOf(':', idx);
    String group = buf.substring(idx, lstIdx).trim();
    idx = buf.lastIndexOf(',');

    if( idx >= 0 && idx > lstIdx) lstIdx = idx;

    getPreLoginData( group, buf.substring(lstIdx+1).trim());
  }
  
  /**
   * Only the Y cookie is kept. Its value runs from after the "Y=", "Y\t" or "J2ME=Y=" prefix up to
   * the first ';' or the end of the string, e.g. "Y=abc; path=/" stores "abc". Other cookies are
   * ignored.
   */
  private void setCookies(String s) {
    if(s.startsWith("Y=") || s.startsWith("Y\t")) {
        int idx = s.indexOf(';', 2);
        if(idx != -1) {
            mc.setCookies("Y", s.substring(2, idx));
        } else {
            mc.setCookies("Y", s.substring(2));
        }
    } else if(s.startsWith("J2ME=Y=") ) {
        int idx = s.indexOf(';', 7);
        if( idx != -1) {
            mc.setCookies("Y", s.substring(7, idx));
        } else {
            mc.setCookies("Y", s.substring(7));
        }
    }
  }
  
/* ====================================================================== */

    private byte[] readContent(HttpConnection c) throws IOException
    {
        // Reads the body one byte at a time until end of stream and returns it whole; an empty
        // body gives a zero-length array, which processResponse ignores. Both streams are closed
        // in finally blocks, even on failure.
        byte[] ret = null;
        InputStream in = null;
        
        try {
            in = c.openInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try{
                int ch = 0;
                while ((ch = in.read()) != -1) {
                    bos.write(ch);
                }
                ret = bos.toByteArray();
            }
            finally{
                if(bos != null){
                    bos.close();
                    bos = null;
                }
            }
        } finally {
             if(in != null) {
                 in.close();
                 in = null;
             }
        }

        return ret;
    }
}
