/*
 * Shows a connecting gauge of 0 to 20 that a background thread raises by one step every half
 * second, up to 80 percent of its maximum. done() fills the gauge, stops the ticker and pops the
 * client state. The tickerThread field is the stop signal: run() loops only while the field still
 * refers to its own thread, so stop() or a new start() makes the old thread exit at its next
 * check. Cancel stops the ticker and calls back() on the client.
 */
package com.yahoo.everywhere.j2me.Messenger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

class ProgressGauge extends Form implements Runnable, CommandListener {

	private static ProgressGauge _instance = null;

	private Gauge gauge;
	private MessengerClient mc;
	private Command cmdCancel;
	private Thread tickerThread;

	/**
	 * Constructor
	 *  m MessengerClient object
	 */
	protected ProgressGauge(MessengerClient m) {
		super("Yahoo! Messenger");
		mc = m;
		tickerThread = null;
		cmdCancel = new Command("取消", Command.CANCEL, 1);
		addCommand(cmdCancel);
		setCommandListener(this);
		// Non-interactive gauge with a maximum of 20, starting at 1.
		gauge = new Gauge("正在連線中 ...", false, 20, 1);
		append(gauge);
	}

	/**
	 * Get the one and only ProgressGauge instance
	 *  m MessengerClient object
	 */
	public static ProgressGauge getInstance(MessengerClient m) {
		if (_instance == null)
			_instance = new ProgressGauge(m);
		return _instance;
	}

	/**
	 * Close the ProgressGauge instance
	 */
	public static void close() {
		_instance = null;
	}

	/**
	 * thread implementation
	 */
	public void run() {
		// 進度只自動走到八成, 之後由done()填滿
		int max = gauge.getMaxValue();
		// With a maximum of 20, the ticker stops at 16, which is about 16 steps of 500 ms, or 8
		// seconds.
		max = max * 4;
		max = max / 5;

		int c = 0;
		Thread myThread = Thread.currentThread();
		while (tickerThread == myThread) {
			// Shares the lock with done(), so the ticker never writes a value between done()'s
			// read and its write.
			synchronized (gauge) {
				int n = gauge.getValue();
				// Once done() has set the value to 20, this check ends the loop.
				if (n >= max)
					break;
				gauge.setValue(n + 1);
			}

			try {
				Thread.sleep(500L);
			}
			catch (InterruptedException ie) {
			}

			Thread.yield();
		}
	}

	/**
	 * start updating the ProgressGauge
	 */
	public void start() {
		gauge.setValue(0);
		tickerThread = new Thread(this);
		tickerThread.start();
	}

	/**
	 * stop updating the ProgressGauge
	 */
	public void stop() {
		// The thread is not interrupted; it sees the null at its next check, after its current
		// sleep.
		tickerThread = null;
	}

	/**
	 * synchronized complete procedure
	 */
	public void done() {
		synchronized (gauge) {
			int n = gauge.getMaxValue();
			gauge.setValue(n);
		}
		stop();
		// The client leaves the wait state only after the gauge is full and the ticker is stopped.
		mc.popState();
	}

	/**
	 * called while progress changes
	 */
	public void setValue(int n) {
		gauge.setValue(n);
	}

	/**
	 * command event handler
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cmdCancel) {
			stop();
			mc.back(); // back
		}
	}
}
