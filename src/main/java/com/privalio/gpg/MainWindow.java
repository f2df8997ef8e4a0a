/*
 * Runs a single-window Swing tool that picks one file, asks for a password through PasswordDialog,
 * and runs GpgEngine encrypt or decrypt on a SwingWorker background thread while a progress card
 * shows the percentage and offers cancel. Choosing a file enables the action buttons. onRun checks
 * the destination folder and hands the password to startWorker, and the worker's done() restores
 * the idle UI and reports the outcome. selectedFile, currentWorker and cancelFlag are shared
 * between these steps. cancelFlag is written on the event thread and read through the engine
 * listener. main sets up logging and FlatLaf before building the window on the event thread.
 */
package com.privalio.gpg;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Main application window. Layout is {@code BoxLayout} (Y_AXIS) with rounded
 * card panels.
 *
 * <p>Uses FlatLaf (dark) and paints the rounded card borders by hand.
 */
public class MainWindow extends JFrame {

    // ---- palette -----------------------------------------------------------
    private static final Color BG_PRIMARY   = new Color(0x0F, 0x11, 0x15);
    private static final Color BG_SURFACE   = new Color(0x1A, 0x1D, 0x23);
    private static final Color BORDER_SUBTLE= new Color(0x2C, 0x31, 0x3A);
    private static final Color ACCENT       = new Color(0x2D, 0xD4, 0xBF);
    private static final Color TEXT_PRIMARY = new Color(0xF3, 0xF4, 0xF6);
    private static final Color TEXT_SUBTLE  = new Color(0x9C, 0xA3, 0xAF);
    /**
     * Fill colours for the encrypt, decrypt and cancel buttons, all passed to coloredButton.
     */
    private static final Color ENCRYPT      = new Color(0x10, 0xB9, 0x81);
    private static final Color DECRYPT      = new Color(0x3B, 0x82, 0xF6);
    private static final Color DANGER       = new Color(0xEF, 0x44, 0x44);
    private static final Color NEUTRAL      = new Color(0x37, 0x41, 0x51);
    /**
     * Used only by error(), which turns the file label this colour until a new file is chosen.
     */
    private static final Color ERROR_TXT    = new Color(0xF8, 0x71, 0x71);

    // ---- widgets -----------------------------------------------------------
    private java.io.File selectedFile;

    /**
     * Held as fields because showRunningUi and showIdleUi switch their enabled state between runs.
     */
    private JButton  btnSelect;
    private JButton  btnEncrypt;
    private JButton  btnDecrypt;
    private JButton  btnCancel;
    private JLabel   lblFileInfo;
    private JLabel   lblProgressPct;
    private JProgressBar progressBar;
    /**
     * Hidden until a run starts; each visibility change is followed by pack() so the frame grows
     * and shrinks around it.
     */
    private JPanel   progressCard;

    /**
     * A run is in progress exactly while this is non-null and not done; onRun and onCancelClicked
     * both test isDone() to refuse a second run or ignore a stale cancel.
     */
    private SwingWorker<Void, Integer> currentWorker;
    /**
     * Set on the event thread by onCancelClicked and polled through the listener's isCancelled(),
     * so it is atomic; startWorker resets it so a previous cancel does not carry into the next
     * run.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

    /**
     * main builds this on the event thread. The content is installed before pack() so the frame is
     * sized to it.
     */
    public MainWindow() {
        super("GPG Password Tool");
        setIconImage(loadIcon());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setContentPane(buildContent());
        pack();
        // Width floor of 520 px; the height floor is the packed height with the progress card
        // hidden, so later packs can only grow past it.
        setMinimumSize(new Dimension(520, getHeight()));
        setLocationRelativeTo(null);
    }

    private java.awt.Image loadIcon() {
        URL url = MainWindow.class.getResource("/icon.png");
        // Returns null when /icon.png is not on the classpath.
        return url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
    }

    /* ********************************************************************
     * Layout — BoxLayout Y_AXIS, all cards stacked.
     * ******************************************************************** */
    private JComponent buildContent() {
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(new EmptyBorder(20, 20, 20, 20));
        root.setBackground(BG_PRIMARY);

        root.add(buildHeader());
        root.add(Box.createVerticalStrut(8));
        root.add(buildFileCard());
        root.add(Box.createVerticalStrut(12));
        root.add(buildActionsCard());
        root.add(Box.createVerticalStrut(12));

        // Stored in a field before being hidden so showRunningUi and showIdleUi can toggle it
        // later.
        progressCard = buildProgressCard();
        progressCard.setVisible(false);
        root.add(progressCard);

        // Glue absorbs extra height so the cards stay stacked at the top when the window is taller
        // than needed.
        root.add(Box.createVerticalGlue());
        return root;
    }

    private JPanel buildHeader() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        // Every child of a Y_AXIS BoxLayout uses LEFT_ALIGNMENT; mixed alignmentX values would
        // shift components sideways against each other.
        p.setAlignmentX(LEFT_ALIGNMENT);

        JLabel title = new JLabel("GPG Password Tool");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 22f));
        title.setForeground(TEXT_PRIMARY);
        title.setAlignmentX(LEFT_ALIGNMENT);

        JLabel subtitle = new JLabel("Symmetric file encryption");
        subtitle.setForeground(TEXT_SUBTLE);
        subtitle.setFont(subtitle.getFont().deriveFont(12f));
        subtitle.setBorder(new EmptyBorder(2, 0, 0, 0));
        subtitle.setAlignmentX(LEFT_ALIGNMENT);

        p.add(title);
        p.add(subtitle);
        return p;
    }

    private JPanel buildFileCard() {
        JPanel card = newCard();
        card.add(sectionLabel("SOURCE FILE"));

        btnSelect = neutralButton("Select File");
        // Selecting a file is the only path that first enables the encrypt and decrypt buttons.
        btnSelect.addActionListener(e -> onSelectFile());
        card.add(btnSelect);

        card.add(Box.createVerticalStrut(12));

        lblFileInfo = new JLabel("No file selected");
        lblFileInfo.setForeground(TEXT_SUBTLE);
        lblFileInfo.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        lblFileInfo.setAlignmentX(LEFT_ALIGNMENT);
        card.add(lblFileInfo);
        return card;
    }

    private JPanel buildActionsCard() {
        JPanel card = newCard();
        card.add(sectionLabel("ACTIONS"));

        btnEncrypt = coloredButton("Encrypt  (add .gpg)", ENCRYPT);
        btnEncrypt.addActionListener(e -> onRun(true));
        // Stays disabled until onSelectFile accepts a file.
        btnEncrypt.setEnabled(false);
        card.add(btnEncrypt);

        card.add(Box.createVerticalStrut(10));

        btnDecrypt = coloredButton("Decrypt", DECRYPT);
        btnDecrypt.addActionListener(e -> onRun(false));
        btnDecrypt.setEnabled(false);
        card.add(btnDecrypt);

        return card;
    }

    private JPanel buildProgressCard() {
        JPanel card = newCard();

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.setOpaque(false);
        header.setAlignmentX(LEFT_ALIGNMENT);
        header.setBorder(new EmptyBorder(0, 0, 8, 0));
        JLabel label = sectionLabel("WORKING");
        // Drops the 10 px bottom padding from sectionLabel because the header row supplies its own
        // 8 px gap below.
        label.setBorder(null);
        header.add(label);
        // Pushes the percentage label to the right edge of the row.
        header.add(Box.createHorizontalGlue());
        lblProgressPct = new JLabel("0%");
        lblProgressPct.setFont(lblProgressPct.getFont().deriveFont(Font.BOLD, 20f));
        lblProgressPct.setForeground(ACCENT);
        header.add(lblProgressPct);
        card.add(header);

        progressBar = new JProgressBar(0, 100);
        // Unbounded width lets the bar stretch across the card, while the height stays at 10 px.
        progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
        progressBar.setPreferredSize(new Dimension(400, 10));
        progressBar.setForeground(ACCENT);
        progressBar.setStringPainted(false);
        progressBar.setAlignmentX(LEFT_ALIGNMENT);
        card.add(progressBar);

        card.add(Box.createVerticalStrut(14));

        btnCancel = coloredButton("Cancel", DANGER);
        btnCancel.addActionListener(e -> onCancelClicked());
        card.add(btnCancel);
        return card;
    }

    /* ---- styling helpers ---------------------------------------------- */

    private JPanel newCard() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(BG_SURFACE);
        // Outer part draws the 1 px rounded outline; inner part adds the padding between that
        // outline and the contents.
        p.setBorder(new CompoundBorder(
                new RoundedBorder(12, BORDER_SUBTLE),
                new EmptyBorder(16, 18, 16, 18)));
        p.setAlignmentX(LEFT_ALIGNMENT);
        // Unbounded maximum width makes each card span the full column under BoxLayout.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1000));
        return p;
    }

    private JLabel sectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 11f));
        l.setForeground(ACCENT);
        l.setBorder(new EmptyBorder(0, 0, 10, 0));
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private JButton coloredButton(String text, Color bg) {
        JButton b = new JButton(text);
        b.setBackground(bg);
        b.setForeground(Color.WHITE);
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 13f));
        // Buttons stretch to the card width at a fixed 44 px height.
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        b.setPreferredSize(new Dimension(200, 44));
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    private JButton neutralButton(String text) {
        // Reuses the coloured style, then replaces white text with TEXT_PRIMARY for contrast on
        // the grey fill.
        JButton b = coloredButton(text, NEUTRAL);
        b.setForeground(TEXT_PRIMARY);
        return b;
    }

    /* ********************************************************************
     * Actions
     * ******************************************************************** */
    private void onSelectFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select File");
        // Cancelling or closing the chooser returns early and keeps the earlier selection.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        selectedFile = chooser.getSelectedFile();
        if (selectedFile == null) return;

        // Logs only the byte size, not the file name or path.
        Logger.log("File selected: size = " + selectedFile.length() + " bytes");

        long size = selectedFile.length();
        // Name and parent are escaped because a JLabel whose text starts with <html> is parsed as
        // HTML; "a<b>.txt" becomes "a&lt;b&gt;.txt". A file with no parent gets an empty second
        // line.
        String html = "<html><b style='color:#F3F4F6'>"
                + escapeHtml(selectedFile.getName()) + "</b>"
                + "  &middot;  " + formatSize(size) + "<br>"
                + "<span style='color:#9CA3AF'>"
                + escapeHtml(selectedFile.getParent() == null ? "" : selectedFile.getParent())
                + "</span></html>";
        lblFileInfo.setText(html);
        // Undoes the red colour that error() may have left from an earlier run.
        lblFileInfo.setForeground(TEXT_PRIMARY);

        btnEncrypt.setEnabled(true);
        btnDecrypt.setEnabled(true);
    }

    private void onRun(boolean encrypt) {
        if (selectedFile == null) return;
        // Ignores a click while a worker is still running, so only one job runs at a time.
        if (currentWorker != null && !currentWorker.isDone()) return;

        PasswordDialog dlg = new PasswordDialog(this, encrypt);
        // Null means the dialog was cancelled or closed; otherwise this method owns the array
        // until it is passed on or wiped.
        char[] password = dlg.showDialog();
        if (password == null) return;

        java.io.File outFile = GpgEngine.deriveOutputFile(selectedFile, encrypt);
        java.io.File outDir = outFile.getParentFile();
        // The worker will not take the password on this path, so it is zeroed here before
        // returning.
        if (outDir == null || !outDir.canWrite()) {
            JOptionPane.showMessageDialog(this,
                    "Cannot write to the destination folder.",
                    "Permission error", JOptionPane.ERROR_MESSAGE);
            Arrays.fill(password, '\0');
            return;
        }

        // Ownership of the password array passes to the worker, which zeroes it in its finally
        // block.
        startWorker(encrypt, selectedFile, outFile, password);
    }

    private void startWorker(boolean encrypt,
                             java.io.File inFile,
                             java.io.File outFile,
                             char[] password) {
        cancelFlag.set(false);
        // Disables the select and action buttons before the worker starts so no second run can be
        // queued.
        showRunningUi(0);

        // Bridges engine callbacks to the UI: progress goes through publishProgress, and
        // cancellation is read from cancelFlag.
        GpgEngine.Listener listener = new GpgEngine.Listener() {
            @Override public void onProgress(int percent) { publishProgress(percent); }
            @Override public boolean isCancelled()        { return cancelFlag.get(); }
        };

        currentWorker = new SwingWorker<Void, Integer>() {
            // Written in doInBackground on the worker thread and read in done() on the event
            // thread, hence volatile.
            volatile boolean cancelled = false;
            volatile String errMsg = null;
            volatile Throwable errThrowable = null;

            @Override protected Void doInBackground() {
                try {
                    if (encrypt) {
                        GpgEngine.encrypt(inFile, outFile, password, listener);
                    } else {
                        GpgEngine.decrypt(inFile, outFile, password, listener);
                    }
                } catch (GpgEngine.CancelledException e) {
                    cancelled = true;
                    Logger.log("Operation cancelled by user");
                } catch (Throwable t) {
                    errThrowable = t;
                    String msg = t.getMessage();
                    // Falls back to the class name when the message is null or empty, e.g.
                    // "NullPointerException".
                    if (msg == null || msg.isEmpty()) msg = t.getClass().getSimpleName();
                    errMsg = msg;
                    Logger.log("Operation failed: " + t.getClass().getName(), t);
                } finally {
                    // Runs on every path, so the password is wiped whether the job succeeds, fails
                    // or is cancelled.
                    Arrays.fill(password, '\0');
                    // The output is removed only after a cancel or failure; a successful result is
                    // kept. The delete result is only logged.
                    if (cancelled || errMsg != null) {
                        boolean deleted = outFile.delete();
                        Logger.log("Cleaned up partial output: deleted=" + deleted);
                    }
                }
                return null;
            }

            // Runs on the event thread after doInBackground returns; the idle UI is restored
            // before any modal message appears.
            @Override protected void done() {
                showIdleUi();
                String actionName = encrypt ? "Encryption" : "Decryption";
                if (cancelled) {
                    info(actionName + " cancelled", "Partial file deleted.");
                } else if (errMsg != null) {
                    error(actionName + " failed",
                          errMsg + "\n\nLog file:\n" + Logger.path());
                } else {
                    long outSize = outFile.length();
                    Logger.log("Reporting success: output file size = " + outSize);
                    // A zero-length output is reported as an error even though no exception was
                    // thrown.
                    if (outSize == 0L) {
                        error(actionName + " produced an empty file",
                              "No exception was thrown but the output is 0 bytes.\n\n"
                              + "Log file:\n" + Logger.path());
                    } else {
                        info(actionName + " complete",
                             "Saved as:\n" + outFile.getAbsolutePath()
                                 + "\n\nSize: " + formatSize(outSize));
                    }
                }
            }
        };
        currentWorker.execute();
    }

    /**
     * Can be called from outside the event thread, so the Swing updates are queued with
     * invokeLater; e.g. 42 sets the bar to 42 and the label to "42%".
     */
    private void publishProgress(int percent) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(percent);
            lblProgressPct.setText(percent + "%");
        });
    }

    /**
     * Cancellation is cooperative: this only raises the flag and locks the button, and the worker
     * stops when the engine next polls isCancelled().
     */
    private void onCancelClicked() {
        if (currentWorker == null || currentWorker.isDone()) return;
        int choice = JOptionPane.showConfirmDialog(this,
                "Cancel the operation? The partial output file will be deleted.",
                "Cancel?",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) return;
        cancelFlag.set(true);
        // Disabled and relabelled so the user sees the request is pending and cannot confirm it
        // twice.
        btnCancel.setEnabled(false);
        btnCancel.setText("Cancelling\u2026");
    }

    private void showRunningUi(int initialPercent) {
        progressCard.setVisible(true);
        progressBar.setValue(initialPercent);
        lblProgressPct.setText(initialPercent + "%");
        btnSelect.setEnabled(false);
        btnEncrypt.setEnabled(false);
        btnDecrypt.setEnabled(false);
        btnCancel.setEnabled(true);
        btnCancel.setText("Cancel");
        // Re-packs so the frame grows to fit the newly visible progress card.
        pack();
    }

    private void showIdleUi() {
        progressCard.setVisible(false);
        btnSelect.setEnabled(true);
        boolean hasFile = selectedFile != null;
        // Actions are re-enabled only when a file is still selected.
        btnEncrypt.setEnabled(hasFile);
        btnDecrypt.setEnabled(hasFile);
        pack();
    }

    private void info(String title, String msg) {
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    private void error(String title, String msg) {
        // The red file label persists until onSelectFile resets its colour.
        lblFileInfo.setForeground(ERROR_TXT);
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Uses 1024-based units: 512 gives "512 B", 1536 gives "1.5 KB", 1572864 gives "1.5 MB".
     * String.format uses the default locale, so the decimal separator may differ.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format("%.2f GB", gb);
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        // Ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; "a&<b" becomes "a&amp;&lt;b". Null gives an empty string.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /* ---- rounded border painting --------------------------------------- */
    private static class RoundedBorder extends AbstractBorder {
        /**
         * Passed to drawRoundRect as both the arc width and the arc height.
         */
        final int radius;
        final Color color;

        RoundedBorder(int radius, Color color) {
            this.radius = radius;
            this.color = color;
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // One pixel on each side matches the 1 px outline that paintBorder draws.
            return new Insets(1, 1, 1, 1);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets i) {
            // This overload fills and returns the caller's Insets object instead of allocating a
            // new one.
            i.set(1, 1, 1, 1);
            return i;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            // Paints on a copy so the antialiasing hint and colour do not leak into other
            // painting; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // Width and height are reduced by one so the right and bottom strokes fall inside the
            // component bounds.
            g2.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
            g2.dispose();
        }
    }

    /* ********************************************************************
     * Entry point
     * ******************************************************************** */
    public static void main(String[] args) {
        // Exceptions that escape any thread, including the event thread, are logged instead of
        // being lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) ->
                Logger.log("UNCAUGHT in thread " + t.getName(), e));

        Logger.log("=== GPG Password Tool starting ===");
        Logger.log("Java: " + System.getProperty("java.version")
                + " / " + System.getProperty("java.vm.name"));
        Logger.log("OS: " + System.getProperty("os.name")
                + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");

        try {
            // Set before FlatDarkLaf.setup(); values put into UIManager take precedence over
            // look-and-feel defaults, giving rounded corners and the dark panel background.
            UIManager.put("Component.arc", 8);
            UIManager.put("Button.arc", 8);
            UIManager.put("TextComponent.arc", 6);
            UIManager.put("ProgressBar.arc", 4);
            UIManager.put("Panel.background", BG_PRIMARY);
            FlatDarkLaf.setup();
        } catch (Exception ex) {
            // A setup failure is only logged; the window still opens with whatever look and feel
            // is active.
            Logger.log("FlatLaf setup failed", ex);
        }
        // The frame is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }
}
