/*
 * Plays a scanner on the COM2 pseudo-terminal through Device, sends codes that end in a carriage
 * return, and checks the ScanData, ScanDataLabel and ScanDataType reported for each. The listen
 * and claim helpers are shared with KeyboardTest. Each event arrives as one joined string in a
 * queue that the data listener fills.
 */
package braverex.jpos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.Scanner;
import org.junit.jupiter.api.Test;

/** A scanner on serial port COM2, the test playing the scanner on the pseudo-terminal. */
class ScannerTest {

    /** ScanData, ScanDataLabel and ScanDataType of each DataEvent */
    static BlockingQueue<String> listen(Scanner scanner) {
        BlockingQueue<String> scans = new LinkedBlockingQueue<>();
        scanner.addDataListener(e -> {
            try {
                scans.add(new String(scanner.getScanData()) + "|" + new String(scanner.getScanDataLabel()) + "|"
                        + scanner.getScanDataType());
                // The control turns DataEventEnabled off with each event; without this, only the
                // first scan would be delivered.
                scanner.setDataEventEnabled(true);
            } catch (JposException x) {
                // A failing getter goes into the queue as text, so the assertion shows the
                // exception rather than a null from a timed-out poll.
                scans.add(x.toString());
            }
        });
        return scans;
    }

    static Scanner claim(String name, boolean decode) throws JposException {
        Scanner scanner = new Scanner();
        scanner.open(name);
        scanner.claim(1000);
        scanner.setDeviceEnabled(true);
        scanner.setDataEventEnabled(true);
        scanner.setDecodeData(decode);
        return scanner;
    }

    @Test
    void scansComeBackAsDataEvents() throws Exception {
        try (Device device = new Device("COM2")) {
            Scanner scanner = claim("Scanner", true);
            BlockingQueue<String> scans = listen(scanner);
            device.send('A', '1', '2', '3', '4', '5', '\r');
            // The leading A is taken as a code ID, so the label drops it and the type is 101.
            assertEquals("A12345|12345|101", scans.poll(5, TimeUnit.SECONDS));
            device.send('B', '9', '8', '\r');
            assertEquals("B98|98|102", scans.poll(5, TimeUnit.SECONDS));
            device.send('1', '2', '3', '\r');           // no code ID: the label is the whole scan
            assertEquals("123|123|0", scans.poll(5, TimeUnit.SECONDS));
            // A single character is still a whole scan; with no code ID, the label equals the
            // data.
            device.send('5', '\r');
            assertEquals("5|5|0", scans.poll(5, TimeUnit.SECONDS));
            scanner.close();

            // Reads from the same pseudo-terminal, and this entry treats the FF prefix as the code
            // ID, giving label 123 and type 103.
            scanner = claim("ScannerCD3830", true);
            scans = listen(scanner);
            device.send('F', 'F', '1', '2', '3', '\r');
            assertEquals("FF123|123|103", scans.poll(5, TimeUnit.SECONDS));
            scanner.setDecodeData(false);
            device.send('F', '4', '5', '\r');
            // With DecodeData off, ScanData is unchanged while the label is empty and the type is
            // 0.
            assertEquals("F45||0", scans.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[0], scanner.getScanDataLabel());
            scanner.close();
        }
    }

    @Test
    void aPortNameThatNoPortHasFailsToClaimWith112() throws Exception {
        Scanner scanner = new Scanner();
        scanner.open("ScannerNoPort");
        // Open succeeds for a port name that no port has; the failure comes at claim, with error
        // 112.
        assertEquals(112, assertThrows(JposException.class, () -> scanner.claim(1000)).getErrorCode());
        scanner.close();
    }
}
