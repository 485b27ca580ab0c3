/*
 * Runs the M MIDlet headless in the emulator against a local HTTP page server started as a child
 * JVM, which the app reaches because that server is set as the JVM's HTTP proxy. Each test gets a
 * fresh server and app from start and stop. Tests press commands through the display's
 * commandAction and then poll until the screen changes. Each POST the server receives shows up as
 * one line on its standard output, so the tests can check what the app sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the stand-in from stubs/ and the app as the README does, and presses commands through the emulator. */
public class MTest {

    /**
     * The server is destroyed in stop, and serverOut reads what it prints: first its listening
     * line, then one line for each POST it receives.
     */
    Process server;
    BufferedReader serverOut;
    M m;

    @Before
    public void start() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port, and try-with-resources closes the socket again so
        // the child process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OperatorPage.java", String.valueOf(port)).start();
        serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server has printed its listening line, so the app only starts
        // once the server accepts connections; any other first line fails the setup.
        assertEquals("listening on 127.0.0.1:" + port, serverOut.readLine());
        System.setProperty("java.awt.headless", "true");
        // The proxy properties send the app's HTTP requests to the local server whatever host the
        // URL names, and the server then matches only the path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // With the system class loader, the running MIDlet's class is the same M this test casts
        // to on the next line.
        Headless.main(new String[] {"--appclassloader", "system", "M"});
        m = (M) MIDletBridge.getCurrentMIDlet();
        // Waits until the app has set its first screen, for at most about 10 s.
        shown(null);
    }

    @After
    public void stop() throws Exception {
        server.destroy();
        // waitFor makes sure the process has ended before the next test starts a new one on
        // another port.
        server.waitFor();
    }

    /** Waits until the display shows something other than before, and returns it. */
    Displayable shown(Displayable before) throws InterruptedException {
        // Polls by identity every 50 ms for at most 200 rounds (about 10 s); on timeout it returns
        // the unchanged screen, so the caller's assertion fails instead of hanging.
        for (int i = 0; i < 200 && current() == before; i++) {
            Thread.sleep(50);
        }
        return current();
    }

    Displayable current() {
        return Display.getDisplay(m).getCurrent();
    }

    Displayable press(Command c) throws InterruptedException {
        Displayable before = current();
        // Acts as if the user chose c on the current screen; the resulting change of screen is
        // waited for, not assumed.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, before);
        return shown(before);
    }

    /**
     * Returns whatever screen the send leads to: the result form, or an alert.
     */
    Displayable send(String number, String content) throws InterruptedException {
        m.phoneField.setString(number);
        m.contentField.setString(content);
        return press(m.sendCommand);
    }

    String text(int item) {
        return ((StringItem) m.resultForm.get(item)).getText();
    }

    @Test
    public void startShowsMainFormWithFieldsAndCommands() throws Exception {
        assertSame(m.mainForm, current());
        assertSame(m.banner, m.mainForm.getTicker());
        assertEquals(2, m.mainForm.size());
        assertSame(m.phoneField, m.mainForm.get(0));
        assertSame(m.contentField, m.mainForm.get(1));
        Vector commands = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI();
        assertEquals(3, commands.size());
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            assertTrue(c == m.sendCommand || c == m.infoCommand || c == m.backCommand);
        }
        // The window minimized and restored pauses the app and starts it again.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(m.mainForm, current());
        assertEquals(2, m.mainForm.size());
    }

    @Test(timeout = 30000)
    public void sendPostsTheMessageAndShowsTheCountLeft() throws Exception {
        Displayable result = send("0987654321", "xin chao");
        assertSame(m.resultForm, result);
        // Blocks until the server prints the POST line, bounded by the 30 s timeout.
        assertEquals("0987654321 xin chao", serverOut.readLine());
        // The server's count starts at 45 and drops by one per POST, so the first send shows 45
        // and the second shows 44.
        assertTrue(text(0).contains(" 45 - 1 "));
        assertTrue(text(1).endsWith(": 0987654321\n"));
        assertTrue(text(2).endsWith(": xin chao;\n"));
        press(m.backCommand);
        send("+84987654321", "lan hai: 1+1=2 & 3%\nhet");
        // The server replaces the newline with a space, and URL decoding restores +, =, & and %,
        // so equality here shows the app encoded each of them.
        assertEquals("+84987654321 lan hai: 1+1=2 & 3% het", serverOut.readLine());
        assertTrue(text(0).contains(" 44 - 1 "));
    }

    @Test(timeout = 30000)
    public void sendLeavesTheDisplayFreeWhileThePageIsSlow() throws Exception {
        m.phoneField.setString("0987654321");
        // This socket never calls accept, so a connection sits in the backlog with no answer; the
        // main form still being current right after commandAction shows the command returned
        // before the request finished.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(m.sendCommand, m.mainForm);
            assertSame(m.mainForm, current());
        }
        // Closing the socket at the end of the try ends the hung request, and the app then shows
        // an INFO alert over the main form.
        assertSame(AlertType.INFO, ((Alert) shown(m.mainForm)).getType());
    }

    @Test
    public void infoShowsTheAlertFromBothForms() throws Exception {
        assertSame(m.infoAlert, press(m.infoCommand));
        // Returns to the main form and waits for the alert to leave, so the second press starts
        // from the result form.
        Display.getDisplay(m).setCurrent(m.mainForm);
        shown(m.infoAlert);
        send("0987654321", "x");
        assertSame(m.infoAlert, press(m.infoCommand));
    }

    @Test
    public void backFromResultFormShowsMainForm() throws Exception {
        send("0987654321", "x");
        assertSame(m.mainForm, press(m.backCommand));
    }

    @Test
    public void backFromMainFormDestroysTheApp() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(m.backCommand, m.mainForm);
        // Back on the main form ends the MIDlet, so the bridge no longer reports m as the current
        // one.
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void shortNumberWarnsAndSendsNothing() throws Exception {
        Alert alert = (Alert) send("12", "x");
        assertSame(AlertType.WARNING, alert.getType());
        // No result form is ever built, and no POST line is read from the server.
        assertNull(m.resultForm);
    }

    @Test
    public void serverOutOfReachShowsErrorAlert() throws Exception {
        // With the server gone the connection fails, and that error is shown as an INFO alert
        // rather than a WARNING.
        stop();
        Alert alert = (Alert) send("0987654321", "x");
        assertSame(AlertType.INFO, alert.getType());
        assertNull(m.resultForm);
    }
}
