package braverex.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTextField;

import jpos.MSR;
import jpos.Scanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A card reader and a scanner that type like a keyboard, typed for real into the application's
 * focused window with xdotool: run under a display, such as xvfb-run.
 */
class KeyboardTest {

    /**
     * Holds two tracks: % and ? around track 1, and ; and ? around track 2. The expected strings
     * below are its fields with these sentinels removed.
     */
    static final String SWIPE = "%B4111111111111111^DOE/JOHN^2512101123456?;4111111111111111=25121015432?";

    static JFrame window;

    @BeforeAll
    static void showWindow() throws Exception {
        // With no display, every test in the class is skipped rather than failing in the window
        // code.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The frame is built on the event dispatch thread, and invokeAndWait makes it visible
        // before the focus loop reads it.
        EventQueue.invokeAndWait(() -> {
            window = new JFrame("POS");
            window.add(new JTextField(20));
            window.setBounds(0, 0, 300, 100);
            window.setVisible(true);
        });
        // Clicks inside the 300 by 100 frame until it has focus, at most 100 tries 100 ms apart,
        // so about ten seconds.
        for (int i = 0; i < 100 && !window.isFocused(); i++) {
            xdotool("mousemove", "150", "50", "click", "1");
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void closeWindow() {
        if (window != null)
            window.dispose();
    }

    static void xdotool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "xdotool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // waitFor returns only when xdotool exits, so every key has been sent before the test
        // polls.
        new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /** the keys and Enter, each within 150 ms of the last as from a reader: one xdotool types them all */
    static void type(String keys) throws Exception {
        xdotool("type", "--delay", "30", keys + "\n");
    }

    @Test
    void swipesComeBackAsDataEvents() throws Exception {
        MSR msr = new MSR();
        BlockingQueue<String> swipes = new LinkedBlockingQueue<>();
        msr.addDataListener(e -> {
            try {
                swipes.add(new String(msr.getTrack1Data()) + "|" + new String(msr.getTrack2Data()) + "|"
                        + msr.getAccountNumber() + "|" + msr.getExpirationDate() + "|" + msr.getServiceCode() + "|"
                        + msr.getSurname() + "|" + msr.getFirstName());
                msr.setDataEventEnabled(true);
            } catch (Exception x) {
                swipes.add(x.toString());
            }
        });
        msr.open("MSR");
        msr.claim(1000);
        msr.setDataEventEnabled(true);
        msr.setDeviceEnabled(true);

        type(SWIPE);
        assertEquals("B4111111111111111^DOE/JOHN^2512101123456|4111111111111111=25121015432|4111111111111111|2512|101|DOE|JOHN",
                swipes.poll(10, TimeUnit.SECONDS));
        // One swipe must give exactly one event: nothing more may arrive within half a second.
        assertNull(swipes.poll(500, TimeUnit.MILLISECONDS));

        msr.setTransmitSentinels(true);
        type(SWIPE);
        assertEquals("%B4111111111111111^DOE/JOHN^2512101123456?|;4111111111111111=25121015432?|4111111111111111|2512|101|DOE|JOHN",
                swipes.poll(10, TimeUnit.SECONDS));
        msr.setTransmitSentinels(false);

        type(";4111111111111111=25121015432");     // no end sentinel
        // A swipe with no end sentinel still raises an event, but with all seven fields empty.
        assertEquals("||||||", swipes.poll(10, TimeUnit.SECONDS));

        type("%B4111111111111111?;4111111111111111=25121015432?");     // no name in track 1
        // With no name, the account number, expiration and service code still arrive; surname and
        // first name stay empty.
        assertEquals("B4111111111111111|4111111111111111=25121015432|4111111111111111|2512|101||",
                swipes.poll(10, TimeUnit.SECONDS));

        msr.setTracksToRead(15);                    // track 4 ends at ';', which this card lacks
        type("%B4111111111111111^DOE/JOHN^2512101123456?");
        assertEquals("B4111111111111111^DOE/JOHN^2512101123456|||2512|101|DOE|JOHN", swipes.poll(10, TimeUnit.SECONDS));

        msr.setDeviceEnabled(false);
        type(SWIPE);
        // A disabled device raises no event for a full swipe.
        assertNull(swipes.poll(1, TimeUnit.SECONDS));
        msr.close();
    }

    @Test
    void keyboardScannerAfterF12() throws Exception {
        Scanner scanner = ScannerTest.claim("KbScanner", true);
        BlockingQueue<String> scans = ScannerTest.listen(scanner);
        xdotool("key", "F12", "type", "--delay", "30", "A12345\n");
        // Gives the same data, label and type as the serial scanner in ScannerTest does for the
        // same code.
        assertEquals("A12345|12345|101", scans.poll(10, TimeUnit.SECONDS));
        scanner.close();
    }
}
