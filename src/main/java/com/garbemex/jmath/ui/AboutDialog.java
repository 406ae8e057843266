/*
 * Builds a fixed-size, non-resizable About window. init stacks a bold title, small-font version
 * and license lines, a separator, a vendor notice and a Close button vertically, then wraps them
 * in a padded panel that becomes the content pane. The license lines read EquationKit's static
 * licCompany, licType and licSerial when init runs, so those must be set before it is called.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EquationKit;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Shows version and license information - license owner, type and serial.
 */
public class AboutDialog extends JDialog {
    /**
     * Only hides the dialog without disposing it, so the same built instance can be shown again
     * without calling init a second time.
     */
    public void okCallback() {
        setVisible(false);
    }

    public void init() {
        setTitle("About JMathEdit");
        setResizable(false);
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        JLabel eq = new JLabel("JMathEdit");
        eq.setFont(new Font("Arial", Font.BOLD, 18));
        top.add(eq);
        // A label holding one space acts as a vertical spacer in the BoxLayout; the same trick is
        // used again further down.
        top.add(new JLabel(" "));
        Font small = new Font("Arial", Font.PLAIN, 10);
        JLabel version = new JLabel("Version: 2.2.6");
        version.setFont(small);
        top.add(version);
        JLabel licOwner = new JLabel("License owner: " + EquationKit.licCompany);
        licOwner.setFont(small);
        top.add(licOwner);
        JLabel licType = new JLabel("License type: " + EquationKit.licType);
        licType.setFont(small);
        top.add(licType);
        JLabel serial = new JLabel("Serial: " + EquationKit.licSerial);
        serial.setFont(small);
        top.add(serial);
        top.add(new JLabel(" "));
        top.add(new JSeparator(SwingConstants.HORIZONTAL));
        top.add(new JLabel(" "));
        top.add(new JLabel("(c) Example Vendor Co. All rights reserved."));
        top.add(new JLabel(" "));
        JButton ok = new JButton("Close");
        ok.setDefaultCapable(true);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AboutDialog.this.okCallback();
            }
        });
        top.add(ok);
        // A left-aligned FlowLayout with 10-pixel gaps leaves a margin around the box and keeps it
        // at its preferred size instead of stretching it.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        p.add(top);
        getContentPane().add(p);
    }
}
