package com.ibm.ws.security.common.auth.util;

import com.ibm.ISecurityL13SupportImpl.SecurityMessages;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The login dialog: user id, realm (cell) and password fields with
 * OK and Cancel buttons.
 */
public class WSLoginPanel
{
    /**
     * Returned by showPanel() when OK was pressed.
     */
    public static final int OK = 2;
    /**
     * Returned by showPanel() when Cancel was pressed or the window closed.
     */
    public static final int CANCEL = 1;

    private JDialog dialog;
    private JTextField idField;
    private JTextField cellField;
    private JPasswordField passwordField;
    /**
     * Volatile because the button handlers set it on the event thread while showPanel() reads it
     * on the caller's thread.
     */
    private volatile int result = CANCEL;

    private static final TraceComponent tc = Tr.register(WSLoginPanel.class);

    /**
     * Builds the dialog with its fields filled in. A blank realm prompt is
     * replaced by the realm prompt of the standard-input handler. The mode
     * is accepted for the callers' sake and changes nothing.
     */
    public WSLoginPanel(String id, String cell, String password, int mode,
                        String idPrompt, String cellPrompt, String passwordPrompt)
    {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "WSLoginPanel(id = \"" + id + "\", cell = \"" + cell + "\")");

        if (cellPrompt == null || cellPrompt.trim().length() == 0)
            cellPrompt = SecurityMessages.getMsgOrUseDefault("RealmName", "Realm (Cell) Name") + ":";

        idField = new JTextField(id, 20);
        idField.setName("id");
        cellField = new JTextField(cell, 20);
        cellField.setName("cell");
        passwordField = new JPasswordField(password, 20);
        passwordField.setName("password");

        // Three rows of label and field, with 5 pixels between them.
        JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
        fields.add(new JLabel(idPrompt));
        fields.add(idField);
        fields.add(new JLabel(cellPrompt));
        fields.add(cellField);
        fields.add(new JLabel(passwordPrompt));
        fields.add(passwordField);

        JButton ok = new JButton("OK");
        ok.setName("ok");
        ok.addActionListener(e -> close(OK));
        JButton cancel = new JButton("Cancel");
        cancel.setName("cancel");
        cancel.addActionListener(e -> close(CANCEL));
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);

        // Modal with no owner, so setVisible(true) in showPanel() blocks until close() hides the
        // dialog.
        dialog = new JDialog((JDialog) null, "Login", true);
        // Closing the window only hides it. The result stays CANCEL, and the fields can still be
        // read.
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.setContentPane(content);
        // Pressing Enter presses OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "WSLoginPanel()");
    }

    /**
     * Shows the dialog and waits until it is closed.
     *
     * @return OK (2) when OK was pressed, CANCEL otherwise.
     */
    public int showPanel()
    {
        // Reset on every showing, so a dialog shown again reports CANCEL unless OK is pressed
        // again.
        result = CANCEL;
        dialog.setVisible(true);
        if (tc.isDebugEnabled())
            Tr.debug(tc, "showPanel() -> " + result);
        return result;
    }

    private void close(int result)
    {
        this.result = result;
        dialog.setVisible(false);
    }

    public String getId()
    {
        return idField.getText();
    }

    public String getCell()
    {
        return cellField.getText();
    }

    public String getPassword()
    {
        // Copies the password chars into a new String.
        return new String(passwordField.getPassword());
    }

    public void dispose()
    {
        dialog.dispose();
    }
}
