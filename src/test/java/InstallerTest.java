/*
 * Runs the installer window end to end against an HttpServer that serves files from SERVED, with
 * user.home and zip.file.url pointed at the test folders before Installer.main runs. openWindow
 * finds the window's button and status area once, and every test clicks that button and reads the
 * status area only through the event thread. A shared latch lets a test hold the server's answer,
 * so it can see the window's state partway through an install. clean empties ROOT and reopens the
 * latch before each test, so archives and unpacked files never carry over.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Drives the window that Installer.main opens against an HttpServer on 127.0.0.1. */
class InstallerTest {

    /**
     * Relative to the working directory, so each run writes under the build folder.
     */
    private static final Path ROOT = Paths.get("target", "installer-test").toAbsolutePath();
    private static final Path HOME = ROOT.resolve("home");
    private static final Path SERVED = ROOT.resolve("served");
    private static final Path TARGET = HOME.resolve("KutuphaneTakip");

    private static JButton button;
    private static JTextArea statusArea;
    /** The server answers once this is open; a test closes it to hold a download. */
    private static volatile CountDownLatch downloadGate = new CountDownLatch(0);
    /** The status area holds an install's last line: success or an error. */
    private static final Predicate<String> ENDED = status -> status.endsWith("!\n") || status.contains("Hata: ");

    @BeforeAll
    static void openWindow() throws Exception {
        // Port 0 takes any free port, and zip.file.url below reads that port back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The result of await is ignored, so a gate left closed delays an answer by at
                // most five seconds.
                downloadGate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The leading slash is cut: "/main.zip" resolves to SERVED/main.zip.
            Path file = SERVED.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("user.home", HOME.toString());
        System.setProperty("zip.file.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/main.zip");

        Installer.main(new String[0]);
        // An empty task waits until events already queued on the event thread have run, so a frame
        // created there is listed by getFrames.
        SwingUtilities.invokeAndWait(() -> { });
        Installer frame = (Installer) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Installer).findFirst().get();
        BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
        // The casts hold only while the button sits in NORTH and a scrolled text area sits in
        // CENTER.
        button = (JButton) layout.getLayoutComponent(BorderLayout.NORTH);
        statusArea = (JTextArea) ((JScrollPane) layout.getLayoutComponent(BorderLayout.CENTER)).getViewport().getView();
    }

    @BeforeEach
    void clean() throws Exception {
        // Opens a gate that an earlier test left closed, so no answer stays held into this test.
        downloadGate.countDown();
        if (Files.exists(ROOT)) {
            try (Stream<Path> paths = Files.walk(ROOT)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(SERVED);
    }

    @Test
    void installUnpacksWithoutTopFolderAndSkipsEntriesOutsideTarget() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(SERVED.resolve("main.zip")))) {
            zip.putNextEntry(new ZipEntry("main/"));
            addEntry(zip, "main/src/A.java", "class A {}".getBytes(StandardCharsets.UTF_8));
            addEntry(zip, "main/README.txt", "okuyun".getBytes(StandardCharsets.UTF_8));
            // Once main/ is stripped, this becomes ../../x.txt from TARGET
            // (ROOT/home/KutuphaneTakip), which is ROOT/x.txt, so the check below searches all of
            // ROOT.
            addEntry(zip, "main/../../x.txt", "dışarı".getBytes(StandardCharsets.UTF_8));
        }

        // Closes the gate so the server holds the download until countDown.
        downloadGate = new CountDownLatch(1);
        click();
        // While the download is held the window is free and already shows the first step.
        assertEquals("Kurulum başlatılıyor...\n", awaitStatus(status -> !status.isEmpty()));
        downloadGate.countDown();
        String status = awaitStatus(ENDED);

        assertEquals("Kurulum başlatılıyor...\nArşiv indirildi.\nArşiv başarıyla çıkartıldı.\nKurulum tamamlandı!\n", status);
        assertEquals("class A {}", Files.readString(TARGET.resolve("src/A.java")));
        assertEquals("okuyun", Files.readString(TARGET.resolve("README.txt")));
        // After a successful install the downloaded archive is gone, while
        // errorsEndInHataAndKeepTheArchive expects it to stay after a failure.
        assertFalse(Files.exists(TARGET.resolve("repository.zip")));
        try (Stream<Path> paths = Files.walk(ROOT)) {
            assertTrue(paths.noneMatch(p -> p.endsWith("x.txt")));
        }
    }

    @Test
    void errorsEndInHataAndKeepTheArchive() throws Exception {
        // SERVED is still empty, so the server answers 404 and the install fails right after its
        // first step.
        assertEndsInError(clickInstall(), "Kurulum başlatılıyor...\n");

        byte[] random = new byte[64 * 1024];
        // A fixed seed gives the same bytes on every run, and random data barely compresses, so
        // cutting the archive in half cuts into the entry data.
        new Random(1).nextBytes(random);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addEntry(zip, "main/data.bin", random);
        }
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
        Files.write(SERVED.resolve("main.zip"), cut);

        assertEndsInError(clickInstall(), "Kurulum başlatılıyor...\nArşiv indirildi.\n");
        assertArrayEquals(cut, Files.readAllBytes(TARGET.resolve("repository.zip")));
    }

    /** Clicks Yükle and returns what the install wrote in the status area once it has ended. */
    private static String clickInstall() throws Exception {
        click();
        return awaitStatus(ENDED);
    }

    /** Clears the status area and clicks Yükle. */
    private static void click() throws Exception {
        // Clearing first keeps the last line of an earlier install from passing the next wait at
        // once.
        SwingUtilities.invokeAndWait(() -> statusArea.setText(""));
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** The install runs off the event thread: reads the status area until it passes, for up to ten seconds. */
    private static String awaitStatus(Predicate<String> done) throws Exception {
        String[] text = new String[1];
        // 500 reads 20 ms apart make ten seconds; the text is always read at least once, and
        // whatever was read last is returned even if it never passes.
        for (int i = 0; i < 500 && (text[0] == null || !done.test(text[0])); i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> text[0] = statusArea.getText());
        }
        return text[0];
    }

    /** The status is the given steps, then one "Hata: " line and nothing after it. */
    private static void assertEndsInError(String status, String steps) {
        assertTrue(status.startsWith(steps + "Hata: "), status);
        // With steps "A\n" and status "A\nHata: x\n", the first newline after the steps is at 7,
        // and 2 + 7 + 1 = 10 is the whole length, so nothing follows the error line.
        assertEquals(steps.length() + status.substring(steps.length()).indexOf('\n') + 1, status.length(), status);
    }

    private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
