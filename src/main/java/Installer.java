/*
 * A Swing window that, on a button press, downloads a zip archive from a configurable URL into a
 * folder under the user's home, extracts it there and deletes the archive. The button hands the
 * work to a single background thread running install. install calls createTargetDirectory,
 * downloadFile and unzipFile in that order and posts each status line back to the event thread.
 * unzipFile strips the archive's top folder from entry names and skips entries that resolve
 * outside the target folder.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Installer extends JFrame {

    private static final String TARGET_DIRECTORY = System.getProperty("user.home") + File.separator + "KutuphaneTakip"; // Kurulacak dizin
    /**
     * The URL is read from the zip.file.url system property, for example -Dzip.file.url=..., and
     * falls back to the built-in address when the property is unset.
     */
    private static final String ZIP_FILE_URL = System.getProperty("zip.file.url", "https://downloads.example/archive/main.zip"); // Zip dosyası URL'si
    private static final String DESKTOP = System.getProperty("user.home") + "\\Desktop"; // Masaüstü dizini

    private JTextArea statusArea;
    // One install at a time, off the event thread, so the window keeps painting the status lines.
    private final ExecutorService installExecutor = Executors.newSingleThreadExecutor();

    public Installer() {
        setupUI();
    }

    private void setupUI() {
        setTitle("Kurulum Uygulaması");
        setSize(400, 300);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setLayout(new BorderLayout());

        JButton installButton = new JButton("Yükle");
        installButton.setFont(new Font("Arial", Font.BOLD, 16));
        installButton.setForeground(Color.WHITE);
        installButton.setBackground(new Color(0, 123, 255));
        installButton.setFocusPainted(false);
        installButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Each click queues a separate install run, so repeated clicks execute one after another
        // rather than at the same time.
        installButton.addActionListener(e -> installExecutor.execute(() -> install(e)));

        statusArea = new JTextArea();
        statusArea.setEditable(false);
        statusArea.setFont(new Font("Arial", Font.PLAIN, 14));
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane(statusArea);

        add(installButton, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    private void install(ActionEvent e) {
        // This must come first, because FileOutputStream in downloadFile does not create missing
        // parent folders.
        createTargetDirectory();
        // Swing components are updated only through invokeLater, because this method runs on the
        // executor thread rather than the event thread.
        SwingUtilities.invokeLater(() -> statusArea.append("Kurulum başlatılıyor...\n"));

        try {
            File zipFile = new File(TARGET_DIRECTORY + File.separator + "repository.zip");
            downloadFile(ZIP_FILE_URL, zipFile.getAbsolutePath());
            SwingUtilities.invokeLater(() -> statusArea.append("Arşiv indirildi.\n"));

            unzipFile(zipFile, TARGET_DIRECTORY);
            SwingUtilities.invokeLater(() -> statusArea.append("Arşiv başarıyla çıkartıldı.\n"));

            zipFile.delete();
            SwingUtilities.invokeLater(() -> statusArea.append("Kurulum tamamlandı!\n"));
        } catch (IOException ex) {
            // Any I/O failure in download or extraction skips the remaining steps and shows the
            // exception message in the status area.
            SwingUtilities.invokeLater(() -> statusArea.append("Hata: " + ex.getMessage() + "\n"));
        }
    }

    private void createTargetDirectory() {
        File directory = new File(TARGET_DIRECTORY);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    private void downloadFile(String fileURL, String savePath) throws IOException {
        // Streams the URL body in 1024-byte chunks until read returns -1, overwriting any file at
        // savePath; try-with-resources closes both streams even when an error occurs.
        try (InputStream in = new URL(fileURL).openStream();
             FileOutputStream out = new FileOutputStream(savePath)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
    }

    private void unzipFile(File zipFile, String destDir) throws IOException {
        byte[] buffer = new byte[1024];
        // The canonical form of the destination, compared below against each entry's canonical
        // path.
        String destPath = new File(destDir).getCanonicalPath();

        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            String rootFolder = null;

            while (zipEntry != null) {
                String fileName = zipEntry.getName();
                if (rootFolder == null) {
                    // Taken from the first entry only: for 'proj-main/src/A.java' it is
                    // 'proj-main/', so that entry lands at src/A.java under destDir; with no
                    // slash, indexOf gives -1, rootFolder is empty and names stay unchanged.
                    rootFolder = fileName.substring(0, fileName.indexOf("/") + 1);
                }

                String filePath = destDir + File.separator + fileName.replaceFirst(rootFolder, "");
                File newFile = new File(filePath);

                // Hedef dizinin dışına çıkan girdileri atla
                String newPath = newFile.getCanonicalPath();
                // Accepts the destination itself or anything beneath it; a name such as '../x'
                // canonicalises outside destPath and is skipped.
                if (!newPath.equals(destPath) && !newPath.startsWith(destPath + File.separator)) {
                    zipEntry = zis.getNextEntry();
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Creates the parent folders in case the archive lists a file before its
                    // directory entry, or has no directory entry for it.
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, which stops the copy
                        // there.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            Installer installer = new Installer();
            installer.setVisible(true);
        });
    }
}
