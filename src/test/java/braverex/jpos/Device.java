package braverex.jpos;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device on the far end of a socat pseudo-terminal pair: the services open target/pty/NAME
 * through the property port.NAME, and the test reads what they send and answers on NAME.dev.
 */
class Device implements AutoCloseable {

    final Process socat;
    final File lines;
    final FileOutputStream out;
    final FileInputStream in;
    final StringBuilder got = new StringBuilder();

    Device(String port) throws Exception {
        String path = "target/pty/" + port.toLowerCase();
        File app = new File(path), dev = new File(path + ".dev");
        new File("target/pty").mkdirs();
        app.delete();
        dev.delete();
        lines = new File(path + ".lines");
        lines("DSR");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + dev).start();
        for (int i = 0; i < 250 && !(app.exists() && dev.exists()); i++)
            Thread.sleep(20);
        System.setProperty("port." + port, path);
        out = new FileOutputStream(dev);
        in = new FileInputStream(dev);
        Thread reader = new Thread(() -> {
            byte[] b = new byte[256];
            try {
                for (int n; (n = in.read(b)) > 0; )
                    synchronized (got) {
                        got.append(new String(b, 0, n, "ISO-8859-1"));
                        got.notifyAll();
                    }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** the modem lines the port shows, "DSR" and "RI" */
    void lines(String words) throws IOException {
        Files.writeString(lines.toPath(), words);
    }

    /** the device sends these bytes at once */
    void send(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        out.write(b);
        out.flush();
    }

    /** waits until these bytes have come in a row, and drops them and all that came before */
    void expect(String bytes) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        synchronized (got) {
            int i;
            while ((i = got.indexOf(bytes)) < 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    fail("expected " + hex(bytes) + ", the device got " + hex(got.toString()));
                got.wait(left);
            }
            got.delete(0, i + bytes.length());
        }
    }

    /** what has come and not been expected yet */
    String rest() {
        synchronized (got) {
            return got.toString();
        }
    }

    static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
            sb.append(String.format(" %02x", (int) c));
        return "[" + sb.toString().trim() + "]";
    }

    @Override
    public void close() throws IOException {
        socat.destroy();
        out.close();
        in.close();
    }
}
