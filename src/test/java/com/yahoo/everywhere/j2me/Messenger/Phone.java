package com.yahoo.everywhere.j2me.Messenger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import stub.MessengerServer;
import stub.MessengerServer.Frame;

/**
 * Base of the tests: the MIDlet in the headless emulator, its HTTP proxy pointed at a new stand-in
 * server for each test, and the key presses a user makes.
 */
public abstract class Phone {
    static final File HOME;
    static {
        try {
            HOME = Files.createTempDirectory("phone").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
    }

    protected MessengerServer server;

    @Before
    public void startServer() throws Exception {
        server = new MessengerServer("stubs/stub/accounts.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.start(0)));
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(HOME.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).filter(f -> !f.equals(HOME)).forEach(File::delete);
        }
    }

    /** The polling side of the MIDlet last started, stopped after each test. */
    private MessengerNet lastNet;

    @After
    public void endMidlet() throws Exception {
        if (running()) midlet().exit();
        if (lastNet != null) {
            Thread t = pollingThread(lastNet);
            lastNet.stop(true);
            lastNet.executeAtOnce();
            if (t != null) t.join(5000);
        }
        server.stop();
    }

    /** Starts the MIDlet; with a file record store the profile outlives it. */
    void start(boolean fileStore) throws Exception {
        String[] args = fileStore
                ? new String[] {"--appclassloader", "system", "--rms", "file", Messenger.class.getName()}
                : new String[] {"--appclassloader", "system", Messenger.class.getName()};
        Headless.main(args);
        waitFor("the MIDlet to start", this::running);
        waitFor("a screen", () -> current() != null);
        lastNet = net();
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof Messenger;
    }

    Messenger midlet() {
        return (Messenger) MIDletBridge.getCurrentMIDlet();
    }

    MessengerClient client() {
        return midlet().getMsgrClient();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 10000, done);
    }

    static void waitFor(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    <T> T waitForScreen(Class<T> type) {
        waitFor(type.getSimpleName() + ", not " + current(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits for an alert, dismisses it and returns its text. */
    String alert() {
        Alert a = waitForScreen(Alert.class);
        display().commandAction(Alert.DISMISS_COMMAND, a);
        waitFor("the alert to close", () -> current() != a);
        return a.getString();
    }

    /** Presses the soft key labelled label on the current screen. */
    void press(String label) {
        Displayable d = current();
        Command c = command(label);
        if (c == null) fail("no command " + label + " on " + d);
        display().commandAction(c, d);
    }

    boolean hasCommand(String label) {
        return command(label) != null;
    }

    /** The current screen's soft key labelled label, or null. */
    Command command(String label) {
        for (Object o : (List<?>) display().getCurrentUI().getCommandsUI())
            if (((CommandUI) o).getCommand().getLabel().equals(label)) return ((CommandUI) o).getCommand();
        return null;
    }

    /** Selects a row of the current list, as the select key does. */
    void select(int row) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(row, true);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    int row(String text) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(text)) return i;
        return -1;
    }

    /** Opens the friend list's menu and picks item. */
    void menu(int item) {
        waitForScreen(FriendListUI.class);
        press("功能選項");
        waitForScreen(FriendMenuList.class);
        select(item);
    }

    /** First start through the terms screen to the login form. */
    void startToLogin(boolean fileStore) throws Exception {
        start(fileStore);
        waitForScreen(WelcomeForm.class);
        press("接受");
        waitForScreen(LoginForm.class);
    }

    /** Fills the login form and presses log in. */
    void login(String id, String pwd, boolean autoLogin, boolean invisible) {
        Form f = waitForScreen(LoginForm.class);
        ((TextField) f.get(0)).setString(id);
        ((TextField) f.get(1)).setString(pwd);
        ChoiceGroup cg = (ChoiceGroup) f.get(2);
        cg.setSelectedIndex(0, autoLogin);
        cg.setSelectedIndex(1, invisible);
        press("登入");
    }

    /** Starts anew and logs in; returns once the friend list shows the buddies. */
    FriendListUI loggedIn(String id, String pwd) throws Exception {
        startToLogin(false);
        login(id, pwd, false, false);
        return friendList();
    }

    /** First start with the file record store, logging alice in. */
    void storedLogin(boolean autoLogin) throws Exception {
        startToLogin(true);
        login("alice", "alice123", autoLogin, false);
        friendList();
    }

    void ended() {
        waitFor("the MIDlet to end", () -> !running());
    }

    FriendListUI friendList() throws Exception {
        FriendListUI ui = waitForScreen(FriendListUI.class);
        waitFor("the friend list", () -> ui.size() > 1);
        idle();
        return ui;
    }

    MessengerNet net() throws Exception {
        Field f = MessengerClient.class.getDeclaredField("mn");
        f.setAccessible(true);
        return (MessengerNet) f.get(client());
    }

    static Thread pollingThread(MessengerNet net) throws Exception {
        Field f = MessengerNet.class.getDeclaredField("task");
        f.setAccessible(true);
        return (Thread) f.get(net);
    }

    /** Waits until the polling thread has sent all it had and sleeps till its next poll. */
    void idle() throws Exception {
        MessengerNet net = net();
        waitFor("the polling thread to idle", () -> {
            try {
                Thread t = pollingThread(net);
                if (t == null || t.getState() != Thread.State.TIMED_WAITING) return false;
                for (StackTraceElement e : t.getStackTrace())
                    if (!e.getClassName().startsWith("java.lang.")) return e.getClassName().endsWith("MessengerNet");
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Wakes the polling thread, as its 30-second timer does. */
    void poll() throws Exception {
        idle();
        net().executeAtOnce();
    }

    /** Another account's side, played against the stand-in directly; returns its session. */
    int otherLogin(String id, String pwd) {
        List<Frame> reply = server.answer(new Frame(0x01, 0, 0).add(0, id).add(6, pwd), null);
        assertTrue(reply.get(0).status == 0);
        return reply.get(0).session;
    }

    List<Frame> other(int session, int command, Object... fields) {
        Frame f = new Frame(command, 0, session);
        for (int i = 0; i < fields.length; i += 2) f.add((Integer) fields[i], (String) fields[i + 1]);
        return server.answer(f, null);
    }

    /** Waits until the stand-in hands session its queued messages; returns them as "from:text". */
    List<String> received(int session) {
        List<String> got = new ArrayList<>();
        waitFor("a delivered message", () -> {
            for (Frame f : other(session, 0x05))
                if (f.command == 0x06) got.add(f.get(4) + ":" + f.get(14));
            return !got.isEmpty();
        });
        return got;
    }

    String notice() {
        YAlert a = waitForScreen(YAlert.class);
        return ((StringItem) a.get(a.size() - 1)).getText();
    }
}
