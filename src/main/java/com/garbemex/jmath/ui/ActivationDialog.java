/*
 * Shows a modal license-key prompt whose message and buttons depend on whether the evaluation
 * period has ended. init must run before the dialog is shown: it lays out message, label, key
 * field and button row in one GridBag column, and keeps the field in key for activate to read.
 * activate decodes the entered text with Utils.tinyDec and checks the result. If the key is
 * accepted, it stores the raw code in EquationKit.licKey, retitles the main frame and saves the
 * code in user preferences; if not, it shows an error and the dialog stays open.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditApp;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Main;
import com.garbemex.jmath.Utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Allows to enter license code information.
 */
public class ActivationDialog extends JDialog {
    private JTextField key;
    private JMathEditor edit;
    /**
     * Copied from init's argument; when true, Continue Evaluation is disabled and a Quit button is
     * added.
     */
    private boolean evalEnded = false;

    public void init(JMathEditor edit, boolean evalEnded) {
        this.edit = edit;
        this.evalEnded = evalEnded;
        setTitle("JMathEdit Evaluation");
        setModal(true);
        // The window's close control does nothing, so the dialog can only be left through its
        // buttons: Activate, Continue Evaluation, or Quit once evaluation has ended.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        final JPanel top = new JPanel();
        GridBagLayout grid = new GridBagLayout();
        top.setLayout(grid);
        top.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel eq = new JLabel("<html>JMathEdit is working in evaluation mode.<br> In our to unlock your copy, enter the license code that you have acquired with purchase.</html>");
        if (evalEnded) eq.setText("<html>Your evaluation period has ended. <br>If you have purchased a license, enter the license code below.</html>");
        // The fixed 400-by-60 size makes the two-line HTML message wrap to the same width as the
        // key field below it.
        eq.setPreferredSize(new Dimension(400, 60));
        GridBagConstraints ec = new GridBagConstraints();
        ec.gridx = 0;
        ec.gridy = 0;
        ec.insets = new Insets(10, 0, 30, 0);
        ec.anchor = GridBagConstraints.NORTHWEST;
        top.add(eq, ec);
        JTextField tf = new JTextField();
        tf.setPreferredSize(new Dimension(400, 20));
        JLabel code = new JLabel("License Key:");
        GridBagConstraints ccode = new GridBagConstraints();
        ccode.gridx = 0;
        ccode.gridy = 1;
        ccode.anchor = GridBagConstraints.NORTHWEST;
        top.add(code, ccode);
        GridBagConstraints ctf = new GridBagConstraints();
        ctf.gridx = 0;
        ctf.gridy = 2;
        ctf.fill = GridBagConstraints.HORIZONTAL;
        ctf.anchor = GridBagConstraints.NORTHWEST;
        ctf.insets = new Insets(10, 0, 10, 0);
        top.add(tf, ctf);
        JPanel btnArea = new JPanel();
        btnArea.setLayout(new BoxLayout(btnArea, BoxLayout.X_AXIS));
        JButton activate = new JButton("Activate");
        activate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ActivationDialog.this.activate();
            }
        });
        btnArea.add(activate);
        btnArea.add(Box.createRigidArea(new Dimension(10, 0)));
        JButton demo = new JButton("Continue Evaluation");
        // Disabled once evaluation has ended, which leaves an accepted key or Quit as the only
        // ways out.
        demo.setEnabled(!evalEnded);
        demo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ActivationDialog.this.continueEval();
            }
        });
        btnArea.add(demo);
        if (evalEnded) {
            JButton quit = new JButton("Quit");
            quit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Quit ends the whole JVM at once rather than just closing the dialog.
                    System.exit(0);
                }
            });
            btnArea.add(Box.createRigidArea(new Dimension(10, 0)));
            btnArea.add(quit);
        }
        GridBagConstraints cbtn = new GridBagConstraints();
        cbtn.gridx = 0;
        cbtn.gridy = 3;
        cbtn.ipadx = 20;
        cbtn.ipady = 20;
        top.add(btnArea, cbtn);
        getContentPane().add(top);
        // Assigned last; activate reads the typed text through this field, so it must not run
        // before init has finished.
        this.key = tf;
    }

    private void continueEval() {
        this.setVisible(false);
    }

    private void activate() {
        final String lic = this.key.getText();
        // The checks below run on the decoded value, while the raw typed text is what gets stored
        // on success.
        final String keyVal = Utils.tinyDec(lic);
        boolean valid = false;
        // A null or empty decoded value fails at once, and so does one with the excluded prefix.
        // SERIAL must then appear after at least one character, because indexOf returns 0 or -1
        // otherwise and both fail p > 0.
        if ((keyVal != null) && (!keyVal.equals("")) && (!keyVal.startsWith("JMATHEDIT22"))) {
            final int p = keyVal.indexOf("SERIAL");
            if (p > 0) {
                valid = true;
                EquationKit.licKey = lic;
                Main.mainFrame.setTitle("JMathEdit");
                // Saves the raw code under the "license" key in the per-user Preferences node
                // named after JMathEditApp.
                final Preferences prefs = Preferences.userRoot().node(JMathEditApp.class.getName());
                prefs.put("license", lic);
            }
        }
        if (!valid) {
            JOptionPane.showMessageDialog(this, "Code is not valid", "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(this, "Your product is activated", "Information", JOptionPane.INFORMATION_MESSAGE);
            // The dialog is hidden only on success; after a failure it stays up so the user can
            // try again.
            this.setVisible(false);
        }
    }
}
