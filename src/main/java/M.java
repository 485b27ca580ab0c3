/*
 * Sends a text message through a web form from a phone MIDlet. The main form collects a number and
 * a message. The send command starts a thread that downloads the form page, cuts the
 * remaining-message count out of its HTML, then posts the URL-encoded fields back to the same
 * address. A result form or an error alert follows. The constructor must build the commands,
 * fields and screens before startApp lays them out, and commandAction routes each command by the
 * pair of command and screen it came from.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet implements CommandListener {

    /**
     * resultForm stays null until the first send succeeds, and each later success replaces it with
     * a new form.
     */
    Form mainForm, resultForm;
    Command sendCommand, backCommand, infoCommand;
    TextField phoneField, contentField;
    Ticker banner;
    Alert infoAlert;
    /**
     * The worker thread and commandAction share these fields. phoneNumber and messageContent are
     * reloaded from the text fields on every command, while remaining holds the text cut from the
     * fetched page.
     */
    String phoneNumber = null,
            messageContent = null,
            response,
            remaining;
    int remain;

    public void startApp() {
        // startApp runs again on each resume, and a form may hold an item only once: the form is
        // built and shown on the first start alone, and a resume keeps the screen that was shown.
        if (mainForm.size() > 0) {
            return;
        }
        mainForm.append(phoneField);
        mainForm.append(contentField);
        mainForm.addCommand(infoCommand);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(backCommand);
        mainForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(mainForm);

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {

        // Both values are read for every command, not just send, so they always match what the
        // fields showed when the command fired.
        phoneNumber = phoneField.getString();
        messageContent = contentField.getString();
        if (c == sendCommand) {
            // Numbers under three characters stop here with a warning alert and no network
            // request.
            if (phoneNumber.length() < 3) {
                Display.getDisplay(this).setCurrent(new Alert("Phone number", "www.viettel.mobi : Chi\u0309 \u0111\u01b0\u01a1\u0323c g\u01b0\u0309i cho s\u00f4\u0301 cu\u0309a Viettel th\u00f4i s\u00ea\u0301p a\u0323 ", null, AlertType.WARNING));
                return;
            }
            // The page is fetched and the message posted in a thread of their own, so the display
            // is not held while the network answers.
            new Thread() {
                public void run() {
                    try {

                        String url = "http://wap.viettelmobile.com.vn/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm";
                        HttpConnection c_get = (HttpConnection) Connector.open(url);
                        InputStream is = c_get.openInputStream();
                        StringBuffer buffer = new StringBuffer();
                        int character;
                        // Each byte becomes one char, so multibyte UTF-8 text shows up as several
                        // chars. The markers searched for below are plain ASCII, so they still
                        // match.
                        while ((character = is.read()) != -1) {
                            buffer.append((char) character);
                        }
                        is.close();
                        c_get.close();
                        response = new String(buffer);

                        // the remaining message count sits after the second "n " following "(B"
                        int pos = response.indexOf("(B");
                        pos = response.indexOf("n ", pos);
                        pos = response.indexOf("n ", pos + 2);
                        // For a page holding "(B... n x n 42 tin ...", pos lands on the second "n
                        // " and the substring from pos + 2 to end gives "42". If " tin " is
                        // absent, end is -1, substring throws, and the catch shows the error
                        // alert.
                        int end = response.indexOf(" tin ", pos);
                        remaining = response.substring(pos + 2, end);

                        // A second connection to the same address carries the POST, after the GET
                        // connection above has been closed.
                        HttpConnection con = (HttpConnection) Connector.open(url);

                        StringBuffer requestContent = new StringBuffer("");
                        requestContent.append("idIsCharge=0&idMsisdn=").append(encode(phoneNumber));
                        requestContent.append("&idContent=").append(encode(messageContent));
                        requestContent.append("&submit=").append(encode("G\u1eedi tin nh\u1eafn"));
                        // Every value passed through encode is pure ASCII, so the UTF-8 bytes here
                        // match the characters one for one.
                        byte[] postData = requestContent.toString().getBytes("UTF-8");
                        con.setRequestMethod(HttpConnection.POST);
                        con.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                        con.setRequestProperty("Content-Language", "en-US");
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        // The POST body goes out through this stream. The request is only sent once its
                        // reply is asked for, so the response code is read before closing; the reply itself
                        // is not checked, so reaching the result form only means no exception was thrown.
                        OutputStream os = con.openOutputStream();
                        os.write(postData);
                        os.close();
                        con.getResponseCode();
                        con.close();
                    } catch (Exception e) {
                        Display.getDisplay(M.this).setCurrent(new Alert("L\u00f4\u0303i", "www.viettel.mobi : Kh\u00f4ng th\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i ma\u0323ng n\u00ean kh\u00f4ng nh\u1eafn tin  \u0111c , ki\u1ec3m tra l\u1ea1i k\u1ebft n\u1ed1i \u0111i\u1ec7n tho\u1ea1i...", null, AlertType.INFO));
                        return;
                    }
                    resultForm = new Form("K\u00ea\u0301t qua\u0309");
                    // The count is shown as the fetched text followed by a literal " - 1" and is
                    // not subtracted.
                    resultForm.append("Ba\u0323n co\u0300n " + remaining + " - 1 tin nh\u0103\u0301n\n");
                    resultForm.addCommand(backCommand);
                    resultForm.addCommand(infoCommand);
                    resultForm.setCommandListener(M.this);
                    resultForm.append("\u0110a\u0303 g\u01b0\u0309i tin nh\u0103\u0301n t\u01a1\u0301i s\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i : " + phoneNumber + "\n");
                    resultForm.append(" v\u01a1\u0301i n\u00f4\u0323i dung : " + messageContent + ";\n");
                    Display.getDisplay(M.this).setCurrent(resultForm);
                }
            }.start();
        } else if (c == backCommand & d == resultForm) {
            Display.getDisplay(this).setCurrent(mainForm);
        } else if (c == infoCommand) {
            Display.getDisplay(this).setCurrent(infoAlert);
        } else if (c == backCommand && d == mainForm) {
            notifyDestroyed();
        }
    }

    /**
     * URL-encodes a form value: each UTF-8 byte other than an ASCII letter or digit becomes %XX, so
     * spaces, newlines, '&', '=' and '+' reach the page as typed.
     */
    static String encode(String value) throws UnsupportedEncodingException {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a signed byte such as -31 into 225, so non-ASCII bytes fail
            // the b < 128 test.
            char b = (char) (bytes[i] & 0xff);
            if (b < 128 && (Character.isDigit(b) || Character.isLowerCase(b) || Character.isUpperCase(b))) {
                encoded.append(b);
            } else {
                // Adding 256 forces three hex digits, and dropping the first digit keeps exactly
                // two, with lowercase letters. A space (32) gives "120" and becomes "%20", a
                // newline (10) gives "10a" and becomes "%0a", and byte 225 gives "1e1" and becomes
                // "%e1".
                encoded.append('%').append(Integer.toHexString(b + 256).substring(1));
            }
        }
        return encoded.toString();
    }

    /**
     * Everything the other methods use is built here. startApp only appends and shows these
     * objects, and commandAction compares against these command instances.
     */
    public M() {
        banner = new Ticker("www.sample-site.example");
        sendCommand = new Command("G\u01b0\u0309i", Command.OK, 0);
        infoCommand = new Command("Th\u00f4ng tin", Command.HELP, 2);
        backCommand = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 1);
        mainForm = new Form("G\u01b0\u0309i tin nh\u0103\u0301n");
        mainForm.setTicker(banner);
        infoAlert = new Alert("Th\u00f4ng tin", "\u0110\u01b0\u01a1\u0323c ta\u0323o b\u01a1\u0309i Tran Van Binh Dowload ta\u0323i : www.viettel.mobi , m\u01a1\u0300i ba\u0323n ghe\u0301 th\u0103m !", null, AlertType.WARNING);
        phoneField = new TextField("S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i:", null, 30, TextField.PHONENUMBER);
        // The message field starts with prefilled text and holds at most 160 characters. The phone
        // field allows 30 characters and uses the PHONENUMBER constraint.
        contentField = new TextField("N\u00f4\u0323i dung:", "\n\nhttp://www.viettel.mobi\n\n\n\n\n\n\n\n\n\n", 160, TextField.ANY);
    }
}
