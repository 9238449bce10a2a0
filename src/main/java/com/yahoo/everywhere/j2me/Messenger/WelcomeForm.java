package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Terms-of-service screen, shown by refresh() in STATE_INIT.
 */
class WelcomeForm extends Form implements CommandListener {

	static final String YM_TOS_TEXT = "如果你繼續使用Yahoo! Messenger，即表示你已經同意並接受我們的服務條款。你可以到http://terms.example/tos.html參閱我們的服務條款。";

	private static WelcomeForm _instance = null;

	private StringItem tos_text;
	private Command cmdOk, cmdExit;

	private MessengerClient mc;

	/**
	 * Constructor
	 *  m MessengerClient object
	 */
	protected WelcomeForm(MessengerClient m) {
		super("Yahoo! Messenger 服務條款");
		mc = m;

		// 接受, 離開, 服務條款
		tos_text = new StringItem(null, YM_TOS_TEXT);
		cmdOk = new Command("接受", Command.SCREEN, 1);
		cmdExit = new Command("離開", Command.SCREEN, 1);
		addCommand(cmdOk);
		addCommand(cmdExit);

		append(tos_text);
		setCommandListener(this);

	}

	/**
	 * Get the one and only WelcomeForm instance 順便實現單例模式
	 */
	public static WelcomeForm getInstance(MessengerClient m) {
		if (_instance == null)
			_instance = new WelcomeForm(m);
		return _instance;
	}

	/**
	 * Close the WelcomeForm instance
	 */
	public static void close() {
		_instance = null;
	}

	/**
	 * command event handler
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cmdOk) { // 接受
			// Accepting records the terms status and moves to STATE_LOGIN, which refresh() shows as
			// the login form.
			mc.setTosStatus(true);
			mc.update(MessengerClient.STATE_LOGIN);
		}
		else if (c == cmdExit) { // 離開
			// Leaving exits without recording acceptance.
			mc.exit();
		}
	}
}
