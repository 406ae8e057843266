/*
 * Edits three export settings held in static fields on EquationKit: whether SVG output uses web
 * fonts, the web font base URL, and the PNG DPI. init builds a modal dialog from an SVG panel and
 * a PNG panel, each filling its controls from the current EquationKit values, plus OK and Cancel
 * buttons. OK copies the control values back into EquationKit, writes them to impex.properties in
 * EquationKit.APP_FOLDER, and hides the dialog. Cancel only hides it, leaving the static fields
 * unchanged. init must run before okCallback, because the control fields are created only while
 * the panels are built.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Dialog that shows various parameters related to import/export operations.
 */
public class ImportExportSettingsDialog extends JDialog {
    private JMathEditor edit;

    private JCheckBox svgWebFont;
    private JTextField svgWebFontFolder;

    private JSpinner pngDpi;

    /**
     * Protected so a subclass can supply a different vertical container; init adds the SVG panel,
     * the PNG panel and the button row to it, in that order.
     */
    protected JPanel getTopPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    private JLabel _fontLabel(String label) {
        JLabel lbl = new JLabel(label);
        lbl.setPreferredSize(new Dimension(100, 20));
        return lbl;
    }

    private void svgWebFontChanged() {
        // Runs on each checkbox action, so the URL field is editable only while web fonts are
        // turned on.
        svgWebFontFolder.setEnabled(svgWebFont.isSelected());
    }

    private JPanel getSVGPanel() {
        JPanel root = new JPanel();
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        svgWebFont = new JCheckBox("Use web fonts in SVG output");
        svgWebFont.setSelected(EquationKit.SVG_USE_WEB_FONTS);
        svgWebFont.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                svgWebFontChanged();
            }
        });
        panel.add(svgWebFont);
        panel.add(Box.createRigidArea(new Dimension(10, 5)));

        panel.add(new JLabel("Web fonts URL base:"));
        svgWebFontFolder = new JTextField(40);
        svgWebFontFolder.setText(EquationKit.WEB_FONT_FOLDER);

        // The initial enabled state has to be set here from the stored flag, because
        // svgWebFontChanged runs only on later clicks.
        svgWebFontFolder.setEnabled(EquationKit.SVG_USE_WEB_FONTS);
        panel.add(svgWebFontFolder);
        panel.add(Box.createRigidArea(new Dimension(10, 5)));

        JLabel fontNamingNote = new JLabel("<html><body width=300>The web fonts under the base URL must follow the naming convention:<br>Font files must be named by lowercasing font face name and replacing spaces by '-'.File extensions must be removed.<br>Example: latinmodernmath-regular</body></html>");
        panel.add(fontNamingNote);

        TitledBorder title;
        title = BorderFactory.createTitledBorder("SVG Output Settings");
        // The outer panel carries the titled border, and the inner panel adds a 10-pixel empty
        // margin inside it.
        root.add(panel);
        root.setBorder(title);
        return root;
    }

    private JPanel getPNGPanel() {
        JPanel root = new JPanel();
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(new JLabel("PNG output DPI Value:"));
        // The spinner starts at the current PNG_DPI and allows 50 to 9999 in steps of 10; a stored
        // value outside that range makes the SpinnerNumberModel constructor throw
        // IllegalArgumentException.
        pngDpi = new JSpinner(new SpinnerNumberModel(EquationKit.PNG_DPI, 50, 9999, 10));
        panel.add(pngDpi);

        TitledBorder title;
        title = BorderFactory.createTitledBorder("PNG Output Settings");
        root.add(panel);
        root.setBorder(title);
        return root;
    }

    public void init(EquationFrame frame, JMathEditor edit) {
        setTitle("Import/Export Settings");
        setResizable(false);
        setModal(true);
        this.edit = edit;
        Utils.centerDialog(SwingUtilities.windowForComponent(edit), this, 0, 0);
        final JPanel top = getTopPanel();
        JPanel svg = getSVGPanel();
        top.add(svg);
        JPanel png = getPNGPanel();
        top.add(png);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        JButton ok = new JButton("OK");
        ok.setDefaultCapable(true);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okCallback();
            }
        });
        JButton cc = new JButton("Cancel");
        cc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        bottom.add(ok);
        bottom.add(cc);
        top.add(bottom);
        final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        p.add(top);
        getContentPane().add(p);
    }

    public void okCallback() {
        Properties prop = new Properties();
        OutputStream output = null;
        // The static settings change before the file is written, so they take effect for this
        // session even if saving fails.
        EquationKit.SVG_USE_WEB_FONTS = svgWebFont.isSelected();
        EquationKit.WEB_FONT_FOLDER = svgWebFontFolder.getText();

        EquationKit.PNG_DPI = (Integer) pngDpi.getValue();
        try {
            // Replaces any existing impex.properties; if APP_FOLDER is missing or cannot be
            // written, the constructor throws FileNotFoundException, which the IOException handler
            // below catches.
            output = new FileOutputStream(EquationKit.APP_FOLDER + File.separator + "impex.properties");

            // Values are stored as strings under three keys: the boolean becomes "true" or
            // "false", and the DPI becomes its decimal text, for example 300 becomes "300".
            prop.put("web_fonts_in_svg", EquationKit.SVG_USE_WEB_FONTS + "");
            prop.put("web_fonts_base_url", EquationKit.WEB_FONT_FOLDER);
            prop.put("dpi_for_png", EquationKit.PNG_DPI + "");

            prop.store(output, null);
        } catch (IOException io) {
            io.printStackTrace();
            // After a write error the message is shown, but the dialog still closes afterwards.
            JOptionPane.showMessageDialog(this, io.getMessage(), "Writing error!", JOptionPane.ERROR_MESSAGE);
        } finally {
            // output is still null if opening the file failed, so close is called only on a stream
            // that was actually opened.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setVisible(false);
    }
}
