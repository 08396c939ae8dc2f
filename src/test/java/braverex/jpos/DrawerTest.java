package braverex.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import org.junit.jupiter.api.Test;

/** A cash drawer, the test playing the printer or drawer on the pseudo-terminal. */
class DrawerTest {

    static final String GS_A_ON = "\u001da\u000f", GS_A_OFF = "\u001da\u0000", GS_R = "\u001dr\u0002";
    static final String PP1 = "\u001bp\u0000\u0019\u0032";

    CashDrawer drawer = new CashDrawer();
    BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

    void claim(String name) throws JposException {
        claim(name, 1000);
    }

    void claim(String name, int timeout) throws JposException {
        drawer.open(name);
        drawer.addStatusUpdateListener(e -> events.add(e.getStatus()));
        drawer.claim(timeout);
        drawer.setDeviceEnabled(true);
    }

    int event() throws InterruptedException {
        Integer e = events.poll(5, TimeUnit.SECONDS);
        return e == null ? -1 : e;
    }

    boolean opened(boolean expected) throws Exception {
        for (int i = 0; i < 100 && drawer.getDrawerOpened() != expected; i++)
            Thread.sleep(50);
        return drawer.getDrawerOpened();
    }

    @Test
    void drawerBehindAPrinter() throws Exception {
        try (Device device = new Device("COM1")) {
            claim("Drawer");
            device.expect(GS_A_ON);
            drawer.openDrawer();
            device.expect(PP1);
            device.send(0x00, 0, 0, 0);             // status: drawer open
            assertEquals(1, event());
            assertTrue(drawer.getDrawerOpened());
            device.expect(GS_R);
            device.send(0x04, 0, 0, 0);             // status: drawer closed
            assertEquals(0, event());

            // DrawerOpened asks the printer, whose one-byte answer decides it
            CompletableFuture<Boolean> asked = CompletableFuture.supplyAsync(() -> {
                try {
                    return drawer.getDrawerOpened();
                } catch (JposException e) {
                    throw new RuntimeException(e);
                }
            });
            device.expect(GS_R);
            device.send(0x00);
            assertTrue(asked.get());
            assertEquals(1, event());

            // waitForDrawerClose returns once the printer reports the drawer closed
            CompletableFuture<Void> waited = CompletableFuture.runAsync(() -> {
                try {
                    drawer.waitForDrawerClose(60000, 0, 0, 100);
                } catch (JposException e) {
                    throw new RuntimeException(e);
                }
            });
            Thread.sleep(700);
            assertFalse(waited.isDone());
            device.send(0x01);
            waited.get(5, TimeUnit.SECONDS);
            assertEquals(0, event());

            drawer.release();
            device.expect(GS_A_OFF);
            drawer.close();
        }
    }

    @Test
    void drawerOnItsOwnSerialLineReadsTheRingLine() throws Exception {
        try (Device device = new Device("COM1")) {
            device.lines("DSR RI");
            claim("DrawerBel", JposConst.JPOS_FOREVER);
            device.expect(GS_A_ON);
            drawer.openDrawer();
            device.expect("\u0007");
            assertEquals("", device.rest());
            assertFalse(opened(false));
            device.lines("DSR");
            assertTrue(opened(true));
            assertEquals(1, event());
            device.lines("DSR RI");
            assertFalse(opened(false));
            assertEquals(0, event());
            drawer.close();
        }
    }

    @Test
    void usbDrawerThroughTheNativeLibrary() throws Exception {
        try (Device device = new Device("USB")) {
            claim("DrawerUsb");
            assertEquals(0, event());              // closed until the drawer says otherwise
            drawer.openDrawer();
            device.expect("\u0001");
            device.send(0x00);
            assertEquals(1, event());
            assertTrue(drawer.getDrawerOpened());
            device.send(0x01);
            assertEquals(0, event());
            drawer.close();
        }
    }

    @Test
    void parallelPortThroughTheNativeLibrary() throws Exception {
        try (Device device = new Device("LPT1")) {
            claim("DrawerLpt");
            device.expect(GS_A_ON);
            drawer.openDrawer();
            device.expect(PP1);
            device.send(0x00, 0, 0, 0);
            assertEquals(1, event());
            device.send(0x04, 0, 0, 0);
            assertEquals(0, event());
            drawer.release();
            device.expect(GS_A_OFF);
            drawer.close();
        }
    }

    @Test
    void checkHealthWhileDisabledFails() throws Exception {
        try (Device device = new Device("COM1")) {
            claim("Drawer");
            drawer.setDeviceEnabled(false);
            JposException e = assertThrows(JposException.class, () -> drawer.checkHealth(JposConst.JPOS_CH_INTERNAL));
            assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
            drawer.close();
        }
    }
}
