package pl.garneto.widgets.stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Starts the Odoo stand-in (stubs/odoo.py) for the tests and the start when nothing answers on
 * 127.0.0.1:443, on a copy of stubs/odoo.json in target/ that a run may change, and stops it when
 * the JVM ends.
 */
public final class OdooServer {
    /** The data file of the stand-in this JVM launched. */
    public static final Path DATA = Path.of("target", "odoo-data.json");
    private static Process process;

    private OdooServer() {}

    public static synchronized void ensure() throws Exception {
        if (answers()) return;
        Files.createDirectories(DATA.getParent());
        Files.copy(Path.of("stubs", "odoo.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
        process = new ProcessBuilder("python3", "stubs/odoo.py", DATA.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/odoo.log")).start();
        Process launched = process;
        Runtime.getRuntime().addShutdownHook(new Thread(launched::destroy));
        for (int attempt = 0; attempt < 100 && !answers(); attempt++) {
            if (!launched.isAlive()) throw new IllegalStateException("The Odoo stand-in stopped; see target/odoo.log");
            Thread.sleep(100);
        }
        if (!answers()) throw new IllegalStateException("The Odoo stand-in does not answer; see target/odoo.log");
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
