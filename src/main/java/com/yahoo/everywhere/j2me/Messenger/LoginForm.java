/*
 * Login screen with two text fields filled in from the credentials MessengerClient has stored,
 * plus a multiple-choice group for auto-login and invisible mode. On login, it first passes the
 * chosen options to MessengerClient and then calls getLogin with the typed id and password. Exit
 * quits, clear empties both fields and the stored login info, and help shows an alert that stays
 * until it is dismissed. Like the other screens, it is a single instance built by the first
 * getInstance call and dropped by close.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * LoginForm class
 */
class LoginForm extends Form implements CommandListener {

    static final String YM_LOGIN_HELP_TEXT = "Login using your Yahoo! ID and password. For a New Yahoo! ID, please go to www.yahoo.com on a PC web browser to sign up.";
    private static LoginForm _instance = null;
    // components to display
    private Command cmdOk, cmdExit, cmdClear, cmdHelp;
    private TextField login_name, login_pwd;
    private ChoiceGroup cg;
    private int autoLogIndex;
    private int invIndex;
    // Reference to MessengerClient
    private MessengerClient mc;

    // constructor
    protected LoginForm(MessengerClient mc) {
        super("Yahoo! Messenger");
        this.mc = mc;

        // In MIDP, a lower priority number marks a more important command, so login and exit (1)
        // rank ahead of clear and help (5).
        this.cmdOk = new Command("登入", Command.SCREEN, 1);
        this.cmdExit = new Command("結束", Command.SCREEN, 1);
        this.cmdClear = new Command("清除", Command.SCREEN, 5);
        this.cmdHelp = new Command("說明", Command.SCREEN, 5);
        this.addCommand(cmdOk);
        this.addCommand(cmdExit);
        this.addCommand(cmdClear);
        this.addCommand(cmdHelp);
        this.setCommandListener(this);

        String yid = mc.getYID();
        String pwd = mc.getPWD();

        this.login_name = new TextField("Y! ID:", yid, MessengerClient.MAX_LOGIN_INPUT_LENGTH, TextField.ANY);
        // Masked whether or not a stored password exists.
        this.login_pwd = new TextField("密碼:", pwd, MessengerClient.MAX_LOGIN_INPUT_LENGTH, TextField.PASSWORD);
        this.append(login_name);
        this.append(login_pwd);

        cg = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        // The indices returned by append are kept so that later isSelected checks do not depend on
        // the order of the options. Auto-login starts from the stored setting, and invisible mode
        // starts unchecked.
        autoLogIndex = cg.append("自動登入", null);
        cg.setSelectedIndex(autoLogIndex, mc.getAutoLoginStatus());

        // set invisible mode
        invIndex = cg.append("隱藏模式", null);
        cg.setSelectedIndex(invIndex, false);
        this.append(cg);
    }

    // get singleton instance
    public static LoginForm getInstance(MessengerClient mc) {
        if (_instance == null) {
            _instance = new LoginForm(mc);
        }
        return _instance;
    }

    public static void close() {
        _instance = null;
    }

    // implements CommandListener
    public void commandAction(Command c, Displayable s) {
        if (c == cmdOk) {
            // setup auto login mode
            if (cg.isSelected(autoLogIndex) == !mc.getAutoLoginStatus()) {
                mc.setAutoLoginStatus(cg.isSelected(autoLogIndex));
            }
            // setup invisible mode
            if (cg.isSelected(invIndex)) {
                // Because of this guard, setInvisible is called from here only when the box is
                // checked, which means always with true.
                mc.setInvisible(cg.isSelected(invIndex));
            }

            mc.getLogin(login_name.getString(), login_pwd.getString());
            // Gives other threads a turn after the login request.
            Thread.yield();

        } else if (c == cmdExit) {
            mc.exit();
        } else if (c == cmdClear) {
            // clear text field
            this.login_name.setString("");
            this.login_pwd.setString("");
            mc.clearLoginInfo(true);
        } else if (c == cmdHelp) {
            mc.ymAlert(AlertType.INFO, "Yahoo! Messenger 說明",
                    LoginForm.YM_LOGIN_HELP_TEXT, Alert.FOREVER);
        }
    }
}
