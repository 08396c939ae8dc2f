package braverex.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import org.junit.jupiter.api.Test;

/** A line display, the test playing the display on the pseudo-terminal and reading what arrives. */
class DisplayTest {

    static final String INIT = "\u001b@", CLEAR = "\u000c", CURSOR_OFF = "\u001fC\u0000", NORMAL = "\u001fE\u0000";
    static final String LANG = "\u001bt\u0000\u001bR\u0000";

    LineDisplay display = new LineDisplay();

    void claim(String name) throws JposException {
        display.open(name);
        display.claim(1000);
        display.setDeviceEnabled(true);
    }

    @Test
    void textReachesTheDisplay() throws Exception {
        try (Device device = new Device("COM3")) {
            claim("Display");
            device.expect(INIT + CLEAR + LANG + CURSOR_OFF);
            display.displayTextAt(1, 2, "HELLO", LineDisplayConst.DISP_DT_NORMAL);
            device.expect(LANG + NORMAL + CURSOR_OFF + "\u001f$\u0003\u0002HELLO");
            display.setCursorUpdate(true);
            display.displayTextAt(0, 18, "ABC", LineDisplayConst.DISP_DT_NORMAL);
            assertEquals(1, display.getCursorColumn());
            assertEquals(1, display.getCursorRow());
            display.clearText();
            device.expect(CLEAR);
            display.setDeviceBrightness(30);
            device.expect("\u001fX\u0002");
            display.setDeviceBrightness(0);
            device.expect("\u001fE\u00ff");
            display.setDeviceBrightness(100);
            device.expect("\u001fE\u0000\u001fX\u0004");
            display.setBlinkRate(5);
            device.expect("\u001fE\u0005");
            display.displayText("B", LineDisplayConst.DISP_DT_BLINK);
            device.expect("\u001fE\u0014");
            display.setCharacterSet(850);
            display.displayText("A", LineDisplayConst.DISP_DT_NORMAL);
            device.expect("\u001bt\u0002\u001bR\u0000");
            display.close();
            device.expect(CLEAR);
        }
    }

    @Test
    void arabicGivesCharacterSet864() throws Exception {
        try (Device device = new Device("COM3")) {
            claim("DisplayArabic");
            assertEquals(864, display.getCharacterSet());
            device.expect(INIT + CLEAR + "\u001bt\u0007\u001bR\u0000");
            display.close();
        }
    }

    @Test
    void pd76ShowsText() throws Exception {
        try (Device device = new Device("COM3")) {
            claim("DisplayPD76");
            display.displayTextAt(1, 2, "HI", LineDisplayConst.DISP_DT_NORMAL);
            device.expect("\u001bt\u0000\u0000\u0000\u0000" + NORMAL + "\u001b_\u0000\u001f$\u0002\u0001HI");
            display.close();
        }
    }

    @Test
    void usbDisplayThroughTheNativeLibrary() throws Exception {
        try (Device device = new Device("USB")) {
            claim("DisplayUsb");
            device.expect(INIT + CLEAR + LANG + CURSOR_OFF);
            display.displayText("USB", LineDisplayConst.DISP_DT_NORMAL);
            device.expect("\u001f$\u0001\u0001USB");
            display.close();
        }
    }

    @Test
    void errors() throws Exception {
        try (Device device = new Device("COM3")) {
            display.open("Display");
            display.claim(1000);
            assertEquals(105, assertThrows(JposException.class, () -> display.displayText("X", 0)).getErrorCode());
            display.close();

            device.lines("");                       // DSR off: the display does not take data
            display.open("Display");
            assertEquals(111, assertThrows(JposException.class, () -> display.claim(1000)).getErrorCode());
            display.close();
            device.lines("DSR");
            claim("Display");                       // the port was closed and opens again
            device.expect(INIT);
            display.close();
        }
    }
}
