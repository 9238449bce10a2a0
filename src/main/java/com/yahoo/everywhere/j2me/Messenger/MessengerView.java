/*
 * Picks the screen that matches the client's current state and puts it on the display. The
 * constructor registers this view with the client through setViewer, so the client can call
 * refresh() after each state change. Each screen is a singleton built on first use. reset() must
 * run before refresh() or displayAlert() can show anything, because display starts null. close()
 * sets display back to null and drops every screen singleton, so the next refresh after a reset
 * builds fresh screens. displayAlert() shows a timed platform Alert, then either returns to the
 * current screen or moves on to a given one.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Screen;

/**
 * <pre>
 *  每一次的refresh呼叫都會顯示畫面
 */
class MessengerView {

        private Messenger msgr = null;
        /**
         * Source of the state that refresh() switches on; it also gets this view registered as its
         * viewer.
         */
        private MessengerClient mc = null;
        /**
         * Null until reset() and again after close(); while it is null, refresh() only builds
         * screens and shows none.
         */
        private Display display = null;

        public MessengerView(Messenger m) {
                msgr = m;
                // Registering here is what lets the client drive refresh() and displayAlert() on
                // this view.
                mc = msgr.getMsgrClient();
                mc.setViewer(this);
                MessengerUtils.memMon();
                YmIcons.loadImages();
        }

        /**
         * Fetches the MIDlet's Display only when none is held, so calling reset() again does not
         * change it.
         */
        public void reset() {
                if (display == null)
                        display = Display.getDisplay(msgr);
        }

        public void close() {
                // Cleared first so that nothing refresh() builds is shown until reset() runs
                // again.
                display = null;
                // Each close() nulls that screen's singleton, so its next getInstance() builds a
                // new screen with a new client reference.
                WelcomeForm.close();
                LoginForm.close();
                MsgEditor.close();
                FriendMenuList.close();
                MsgList.close();
                ProgressGauge.close();
                ChatForm.close();
                YAlert.close();
                FriendListUI.close();
        }

        /**
         * 依目前狀態顯示對應的畫面
         */
        public void refresh() {
                // Stays null in the default branch, which leaves the display unchanged.
                Screen screen = null;

                switch (mc.getState()) {
                case MessengerClient.STATE_INIT:
                        screen = WelcomeForm.getInstance(mc);
                        break;

                case MessengerClient.STATE_LOGIN:
                        screen = LoginForm.getInstance(mc);
                        break;

                case MessengerClient.STATE_FLIST:
                        screen = FriendListUI.getInstance(mc);
                        break;

                // The three menu states fall through to the same FriendMenuList screen.
                case MessengerClient.STATE_FLIST_MENU:
                        /**
                         * 進入好友選項選單
                         */
                case MessengerClient.STATE_GROUP_MENU:
                        /**
                         * 進入詢問用戶希望查詢的資料項目選單
                         */
                case MessengerClient.STATE_FRIEND_MENU:
                        /**
                         * 顯示所查詢的好友的個人資料
                         */
                        screen = FriendMenuList.getInstance(mc);
                        break;

                case MessengerClient.STATE_EDIT_MSG:
                        /**
                         * 進入輸入即時訊息的畫面
                         */
                        screen = MsgEditor.getInstance(mc);
                        break;

                case MessengerClient.STATE_MSG_LIST:
                        /**
                         * 當讀到所有乾淨的的即時訊息後進入顯示新訊息
                         */
                        screen = MsgList.getInstance(mc);
                        break;

                case MessengerClient.STATE_WAIT:
                        /**
                         * ProgressGauge畫面
                         */
                        ProgressGauge pg = ProgressGauge.getInstance(mc);
                        // Each time the wait state is shown, the gauge resets to zero and a new
                        // ticker thread starts.
                        pg.start();
                        screen = pg;
                        break;

                case MessengerClient.STATE_CHAT:
                        /**
                         * 即時通話的畫面
                         */
                        screen = ChatForm.getInstance(mc);
                        break;

                case MessengerClient.STATE_YALERT:
                        /**
                         * 警示畫面
                         */
                        screen = YAlert.getInstance(mc);
                        break;

                // An unknown state is only logged; the screen that is already shown stays.
                default:
                        MessengerUtils.printError("Cannot understand the state: " + mc.getState());
                        break;
                } // switch

                // Both are needed: display is null before reset() or after close(), and screen is
                // null for an unknown state.
                if (display != null && screen != null) {
                        // displayAlert() takes the same lock, so an alert and a state screen are
                        // never set at the same moment.
                        synchronized (display) {
                                display.setCurrent(screen); // show no matter what
                        }
                }

                // Gives other threads, such as the gauge ticker started above, a chance to run
                // after the screen change.
                Thread.yield();
        }

        /**
         * <pre>
         * 呈現警示
         *  type type 警呈類別
         *  title  警呈標題
         *  msg 警呈訊息
         *  next 警呈之後的畫面
         *  interval 警呈的顯示時間 ms
         */
        public void displayAlert(AlertType type, String title, String msg, Screen next, int interval) {

                Alert alert = new Alert(title);
                // The interval is in milliseconds, as the display time of the alert.
                alert.setTimeout(interval);
                alert.setString(msg);
                alert.setType(type);

                // Locks on display, so reset() must have run before any alert is shown.
                synchronized (display) {
                        try {
                                // With no next screen, the platform returns to the screen that was
                                // current before the alert once it is dismissed.
                                if (next == null)
                                        display.setCurrent(alert);
                                else
                                        display.setCurrent(alert, next);
                        }
                        catch (IllegalArgumentException e) {
                        	// Setting the alert with a next screen throws this when next is itself
                        	// an Alert; the alert is then only logged and not shown.
                        	MessengerUtils.printError("Alert dropped: " + msg);
                                alert = null;
                        }
                }
        }
}
