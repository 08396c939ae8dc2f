/*
 * Runs one JavaPOS device from the command line through the jpos.xml logical name given as the
 * second argument. main picks the device from the first argument. Each method then opens, claims
 * and enables its control, works the device and closes it. The scanner and MSR runs wait on a
 * CountDownLatch that their listener or a window counts down, while the drawer and display runs
 * end when their calls return. A device that types like a keyboard first gets the focused frame
 * that window builds.
 */
import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;
import jpos.Scanner;
import jpos.loader.JposServiceLoader;

/**
 * Uses the Braverex services as a POS application does, through the JavaPOS controls and the
 * logical names of example/jpos.xml:
 *   drawer NAME | scanner NAME N | msr NAME | display NAME TEXT...
 */
public class PosExample {

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the switch key is empty, which falls to the usage message
        // and exit status 2.
        String name = args.length > 1 ? args[1] : "";
        switch (args.length > 1 ? args[0] : "") {
        case "drawer": drawer(name); break;
        // The scan count is 1 when no third argument is given; a non-numeric count throws
        // NumberFormatException before any device opens.
        case "scanner": scanner(name, args.length > 2 ? Integer.parseInt(args[2]) : 1); break;
        case "msr": msr(name); break;
        case "display": display(name, args); break;
        default:
            System.err.println("usage: drawer NAME | scanner NAME N | msr NAME | display NAME TEXT...");
            System.exit(2);
        }
        // A frame from window may still be showing here and would keep the JVM running, so the
        // exit is explicit.
        System.exit(0);
    }

    static void drawer(String name) throws JposException {
        CashDrawer drawer = new CashDrawer();
        // The listener is added before open, so status changes from enabling onward are printed.
        drawer.addStatusUpdateListener(e -> System.out.println("status " + e.getStatus()));
        drawer.open(name);
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
        drawer.openDrawer();
        System.out.println("DrawerOpened " + drawer.getDrawerOpened());
        // Blocks until the drawer reports closed; the arguments are the beep timeout, frequency,
        // duration and delay, in JavaPOS order.
        drawer.waitForDrawerClose(30000, 0, 0, 1000);
        System.out.println("DrawerOpened " + drawer.getDrawerOpened());
        drawer.release();
        drawer.close();
    }

    static void scanner(String name, int scans) throws Exception {
        // An entry whose portName property is KB types its scans as keys, so a focused window is
        // shown before the control opens.
        if ("KB".equals(JposServiceLoader.getManager().getEntryRegistry().getJposEntry(name).getPropertyValue("portName")))
            window("Scanner: F12, then the code and Enter");
        Scanner scanner = new Scanner();
        // The latch counts down once per DataEvent, even one whose getters threw, so left.await
        // returns after that many events.
        CountDownLatch left = new CountDownLatch(scans);
        scanner.addDataListener(e -> {
            try {
                System.out.println("ScanData " + new String(scanner.getScanData()) + ", ScanDataLabel "
                        + new String(scanner.getScanDataLabel()) + ", ScanDataType " + scanner.getScanDataType());
                // The control turns DataEventEnabled off as it delivers an event, so it is turned
                // on again for the next scan.
                scanner.setDataEventEnabled(true);
            } catch (JposException x) {
                System.out.println(x);
            }
            left.countDown();
        });
        scanner.open(name);
        scanner.claim(1000);
        scanner.setDeviceEnabled(true);
        scanner.setDataEventEnabled(true);
        // DecodeData fills ScanDataLabel and ScanDataType; with it off, the label comes back empty
        // and the type is 0.
        scanner.setDecodeData(true);
        left.await();
        scanner.close();
    }

    static void msr(String name) throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // With DISPOSE_ON_CLOSE, closing the frame disposes it and fires windowClosed, which
        // releases closed.await below.
        window("MSR: swipe a card; close this window to stop").addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent e) {
                closed.countDown();
            }
        });
        MSR msr = new MSR();
        msr.addDataListener(e -> {
            try {
                System.out.println("Track1Data " + new String(msr.getTrack1Data()) + "\nTrack2Data "
                        + new String(msr.getTrack2Data()) + "\nTrack3Data " + new String(msr.getTrack3Data())
                        + "\nAccountNumber " + msr.getAccountNumber() + ", ExpirationDate " + msr.getExpirationDate()
                        + ", Surname " + msr.getSurname() + ", FirstName " + msr.getFirstName()
                        + ", ServiceCode " + msr.getServiceCode());
                msr.setDataEventEnabled(true);
            } catch (JposException x) {
                System.out.println(x);
            }
        });
        msr.open(name);
        msr.claim(1000);
        // 7 is the bit mask for tracks 1, 2 and 3.
        msr.setTracksToRead(7);
        msr.setDataEventEnabled(true);
        msr.setDeviceEnabled(true);
        // No swipe count is kept: the listener re-enables events, so the run lasts until the
        // window is closed.
        closed.await();
        msr.close();
    }

    static void display(String name, String[] args) throws JposException {
        LineDisplay display = new LineDisplay();
        display.open(name);
        display.claim(1000);
        display.setDeviceEnabled(true);
        // Each text after the name goes to its own row from column 0, so "display NAME AB CD"
        // writes AB on row 0 and CD on row 1.
        for (int i = 2; i < args.length; i++)
            display.displayTextAt(i - 2, 0, args[i], LineDisplayConst.DISP_DT_NORMAL);
        display.release();
        display.close();
    }

    /** the keyboard devices type into the application's focused window */
    static JFrame window(String title) {
        // Keys need a screen to land in, so a headless JVM fails here, before any device opens.
        if (GraphicsEnvironment.isHeadless())
            throw new IllegalStateException("keyboard devices need a display");
        JFrame frame = new JFrame(title);
        frame.add(new JTextField(30));
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
