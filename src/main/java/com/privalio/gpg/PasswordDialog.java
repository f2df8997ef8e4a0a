/*
 * Modal dialog that collects a password and hands back the typed characters, or null when the user
 * backs out. In encrypt mode it adds a confirm field, a strength bar and label scored by
 * PasswordUtil, and a match indicator, all refreshed by one DocumentListener on every edit of
 * either field. showDialog blocks inside setVisible until onOk or Cancel disposes the dialog, then
 * returns the result field those handlers set.
 */
package com.privalio.gpg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Password prompt modal. On encrypt we ask for the password twice and show a
 * live strength meter; on decrypt we just need one field.
 *
 * <p>Uses {@code BoxLayout} (Y_AXIS) so the dialog is compact.
 *
 * On OK returns the entered password as a {@code char[]} (caller MUST zero it).
 */
public class PasswordDialog extends JDialog {

    /**
     * In decrypt mode pbStrength, lblStrength, pfConfirm and lblMatch are never created, which is
     * why updateLive is wired up only in encrypt mode.
     */
    private final boolean encrypt;
    /**
     * Stays null unless onOk accepts the input; Cancel or closing the window leaves it null.
     */
    private char[] result;

    private JPasswordField pfPassword;
    private JPasswordField pfConfirm;
    private JProgressBar   pbStrength;
    private JLabel         lblStrength;
    private JLabel         lblMatch;

    public PasswordDialog(Frame owner, boolean encrypt) {
        super(owner, encrypt ? "Encrypt File" : "Decrypt File", true);
        this.encrypt = encrypt;
        buildUi();
        pack();
        setLocationRelativeTo(owner);
        // Closing the window disposes the dialog, ending showDialog with a null result.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
    }

    /**
     * For a modal dialog, setVisible(true) blocks until dispose(), so result is already final when
     * it is read.
     */
    public char[] showDialog() {
        setVisible(true);
        return result;
    }

    private void buildUi() {
        javax.swing.JPanel root = new javax.swing.JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(new EmptyBorder(18, 20, 18, 20));
        setContentPane(root);

        // ---- password ---------------------------------------------------
        root.add(sectionLabel("PASSWORD"));
        pfPassword = new JPasswordField();
        sizeField(pfPassword);
        root.add(pfPassword);

        if (encrypt) {
            root.add(Box.createVerticalStrut(8));
            pbStrength = new JProgressBar(0, 100);
            pbStrength.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
            pbStrength.setPreferredSize(new Dimension(280, 6));
            pbStrength.setStringPainted(false);
            root.add(pbStrength);
            root.add(Box.createVerticalStrut(4));
            // A single space reserves the label's height so the layout does not jump when text
            // first appears.
            lblStrength = new JLabel(" ");
            lblStrength.setFont(lblStrength.getFont().deriveFont(11f));
            lblStrength.setAlignmentX(LEFT_ALIGNMENT);
            root.add(lblStrength);

            root.add(Box.createVerticalStrut(14));
            root.add(sectionLabel("CONFIRM"));
            pfConfirm = new JPasswordField();
            sizeField(pfConfirm);
            root.add(pfConfirm);
            root.add(Box.createVerticalStrut(4));
            lblMatch = new JLabel(" ");
            lblMatch.setFont(lblMatch.getFont().deriveFont(11f));
            lblMatch.setAlignmentX(LEFT_ALIGNMENT);
            root.add(lblMatch);

            // All three document events lead to the same full recompute from both fields.
            DocumentListener dl = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updateLive(); }
                @Override public void removeUpdate(DocumentEvent e) { updateLive(); }
                @Override public void changedUpdate(DocumentEvent e) { updateLive(); }
            };
            pfPassword.getDocument().addDocumentListener(dl);
            pfConfirm.getDocument().addDocumentListener(dl);
        }

        // ---- buttons ---------------------------------------------------
        root.add(Box.createVerticalStrut(18));
        javax.swing.JPanel buttonRow = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
        buttonRow.setAlignmentX(LEFT_ALIGNMENT);
        JButton btnCancel = new JButton("Cancel");
        JButton btnOk     = new JButton("OK");
        // Pressing Enter in either field triggers OK.
        getRootPane().setDefaultButton(btnOk);
        btnCancel.addActionListener(e -> { result = null; dispose(); });
        btnOk.addActionListener(e -> onOk());
        buttonRow.add(btnCancel);
        buttonRow.add(btnOk);
        root.add(buttonRow);
    }

    private void sizeField(JPasswordField f) {
        f.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        f.setPreferredSize(new Dimension(320, 32));
        f.setAlignmentX(LEFT_ALIGNMENT);
    }

    private JLabel sectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 10f));
        // Same colour as the main window's accent.
        l.setForeground(new Color(0x2D, 0xD4, 0xBF));
        l.setBorder(new EmptyBorder(0, 0, 6, 0));
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private void updateLive() {
        String p = new String(pfPassword.getPassword());
        // Strength is scored from the first field only; the score also sets the bar value, whose
        // range is 0 to 100.
        int score = PasswordUtil.scoreStrength(p);
        Color c = PasswordUtil.strengthColor(score);
        pbStrength.setValue(score);
        pbStrength.setForeground(c);
        lblStrength.setText(PasswordUtil.strengthLabel(score));
        lblStrength.setForeground(c);

        String confirm = new String(pfConfirm.getPassword());
        // An empty confirm field clears the indicator, keeping a space so the height stays fixed.
        if (confirm.isEmpty()) {
            lblMatch.setText(" ");
        } else if (p.equals(confirm)) {
            lblMatch.setText("\u2713 Passwords match");
            lblMatch.setForeground(new Color(0x22, 0xAA, 0x22));
        } else {
            lblMatch.setText("\u2717 Passwords don't match");
            lblMatch.setForeground(new Color(0xCC, 0x22, 0x22));
        }
    }

    private void onOk() {
        char[] p = pfPassword.getPassword();
        // An empty password is rejected and the dialog stays open.
        if (p.length == 0) {
            JOptionPane.showMessageDialog(this,
                    "Password required", "Missing password",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (encrypt) {
            char[] confirm = pfConfirm.getPassword();
            // Arrays.equals compares the length and then each character.
            if (!Arrays.equals(p, confirm)) {
                JOptionPane.showMessageDialog(this,
                        "Passwords do not match", "Mismatch",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The confirm copy is wiped once it matches, since only p is returned.
            Arrays.fill(confirm, '\0');
        }
        // The array goes to the caller unwiped; zeroing it is the caller's responsibility.
        this.result = p;
        dispose();
    }
}
