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

        /**
         * Set in the constructor and fixed afterwards; every screen built in refresh() is bound to
         * this client.
         */
        private Messenger msgr = null;
        private MessengerClient mc = null;
        private Display display = null;

        /**
         * Registers this view with the client and loads the icons once. The display stays null
         * until reset(), so refresh() builds the screen but shows nothing before then.
         */
        public MessengerView(Messenger m) {
                msgr = m;
                mc = msgr.getMsgrClient();
                mc.setViewer(this);
                MessengerUtils.memMon();
                YmIcons.loadImages();
        }

        /**
         * Looks up the display only once; further calls do nothing while it is set.
         */
        public void reset() {
                if (display == null)
                        display = Display.getDisplay(msgr);
        }

        /**
         * Drops the display and every screen singleton, so each screen's next getInstance() builds
         * a new one for the client passed at that time.
         */
        public void close() {
                display = null;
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
                Screen screen = null;

                switch (mc.getState()) {
                case 2:
                        screen = WelcomeForm.getInstance(mc);
                        break;

                case 3:
                        screen = LoginForm.getInstance(mc);
                        break;

                case 4:
                        screen = FriendListUI.getInstance(mc);
                        break;

                // States 5, 6 and 7 fall through to the same FriendMenuList screen.
                case 5:
                        /**
                         * 進入好友選項選單
                         */
                case 6:
                        /**
                         * 進入詢問用戶希望查詢的資料項目選單
                         */
                case 7:
                        /**
                         * 顯示所查詢的好友的個人資料
                         */
                        screen = FriendMenuList.getInstance(mc);
                        break;

                case 8:
                        /**
                         * 進入輸入即時訊息的畫面
                         */
                        screen = MsgEditor.getInstance(mc);
                        break;

                case 9:
                        /**
                         * 當讀到所有乾淨的的即時訊息後進入顯示新訊息
                         */
                        screen = MsgList.getInstance(mc);
                        break;

                case 10:
                        /**
                         * ProgressGauge畫面
                         */
                        ProgressGauge pg = ProgressGauge.getInstance(mc);
                        // Each time state 10 is shown, the gauge resets to zero and a new ticker
                        // thread starts.
                        pg.start();
                        screen = pg;
                        break;

                case 11:
                        /**
                         * 即時通話的畫面
                         */
                        screen = ChatForm.getInstance(mc);
                        break;

                case 12:
                        /**
                         * 警示畫面
                         */
                        screen = YAlert.getInstance(mc);
                        break;

                default:
                        // An unknown state leaves screen null, so the current screen stays on
                        // display.
                        MessengerUtils.printError("Cannot understand the state: " + mc.getState());
                        break;
                } // switch

                // Skipped before reset() and after close(), while display is null.
                if (display != null && screen != null) {
                        synchronized (display) {
                                display.setCurrent(screen); // show no matter what
                        }
                }

                // Gives other threads, such as the gauge ticker, a chance to run after the screen
                // change.
                Thread.currentThread().yield();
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

                // The display must already be set by reset(). interval is passed to setTimeout in
                // milliseconds.
                Alert alert = new Alert(title);
                alert.setTimeout(interval);
                alert.setString(msg);
                alert.setType(type);

                // Uses the same lock as refresh(), so an alert and a screen change do not
                // interleave.
                synchronized (display) {
                        try {
                                if (next == null)
                                        display.setCurrent(alert);
                                else
                                        display.setCurrent(alert, next);
                        }
                        catch (IllegalArgumentException e) {
                        	// The alert is only logged and dropped, and the caller gets no
                        	// exception.
                        	MessengerUtils.printError("Alert dropped: " + msg);
                                alert = null;
                        }
                }
        }
}
