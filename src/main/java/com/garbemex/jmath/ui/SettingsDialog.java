/*
 * Shows a modal dialog listing every EquationKit size setting with a numeric field and its unit,
 * and saves edits to size.properties in the application folder. init gathers the settings, sorted
 * by key, then builds one row per setting. okCallback copies each field's value into its setting,
 * rebuilds the editor's fonts and document view, and writes the values. Reset fills the fields
 * with the values each setting reports after its own reset.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.view.DocumentView;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SettingsDialog extends JDialog {
	/**
	 * Wraps one shared SizeSetting with the field that edits it; getValue and setValue read and
	 * change the SizeSetting itself.
	 */
	public class Setting {
		public EquationKit.SizeSetting setting;
		public JFormattedTextField tf;
		
		public Setting(EquationKit.SizeSetting setting) {
			this.setting = setting;
		}
		
		public float getValue() {
			return setting.getValue();
		}
		
		public void setValue(float val) {
			setting.setValue(val);
		}
		
		public String getUnitStr() {
			return setting.getUnitStr();
		}
	}
	
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private JMathEditor edit;
	
	private void initSettings() {
		Set<String> keys = EquationKit.SizeSetting.ALL.keySet();
		// The TreeSet sorts the keys, so rows appear in ascending key order whatever order the map
		// keeps.
		TreeSet<String> keyTree = new TreeSet<String>(keys);
		for (String key: keyTree) {
			EquationKit.SizeSetting setting = EquationKit.SizeSetting.ALL.get(key);
			Setting stn = new Setting(setting);
			settings.add(stn);
		}
	}
	
	public void init(JMathEditor edit) {
		this.edit = edit;
		setTitle("Size settings");
		setModal(true);
		setResizable(false);

		initSettings();
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		for (int i = 0; i < settings.size(); i ++) {
			Setting s = settings.get(i);
			JPanel row = new JPanel();

			row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
			JLabel exp = new JLabel(s.setting.name + ":");
			// The field parses with the default locale's number format, so the decimal separator
			// shown and accepted follows that locale.
			JFormattedTextField tf = new JFormattedTextField(DecimalFormat.getInstance());
			JLabel unit = new JLabel(s.getUnitStr());
			
			exp.setPreferredSize(new Dimension(300, 20));
			exp.setMaximumSize(new Dimension(300, 20));
			
			tf.setMaximumSize(new Dimension(100, 20));
			tf.setPreferredSize(new Dimension(100, 20));
			tf.setColumns(8);
			
			row.add(exp);
			row.add(tf);
			row.add(unit);
			
			topPanel.add(row);
			// Fills the field from the setting's current value before the field is stored in s.tf,
			// which resetToFactory and okCallback read.
			tf.setValue(s.getValue());
			s.tf = tf;
		}
		
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JButton ok = new JButton("OK");
		ok.setDefaultCapable(true);
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okCallback();
			}
		});
		
		JButton cc = new JButton("Cancel");
		cc.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
		JButton reset = new JButton("Reset To Defaults");
		reset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetToFactory();
			}
		});
		
		bottom.add(ok);
		bottom.add(cc);
		bottom.add(reset);

		JScrollPane scrollPane = new JScrollPane(topPanel);
		scrollPane.setPreferredSize(new Dimension(450, 300));
		
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JPanel p2 = new JPanel();
		p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
		p2.add(scrollPane);
		p2.add(bottom);

		p.add(p2);
		getContentPane().add(p);
		pack();
	}
	
	/**
	 * Changes each setting right away and shows its new value; the view is rebuilt and the file
	 * written only when OK is pressed.
	 */
	public void resetToFactory() {
		for (int i = 0; i < settings.size(); i ++) {
			Setting s = settings.get(i);
			s.setting.resetToFactory();
			s.tf.setValue(s.getValue());
		}
	}
	
	public void okCallback() {
		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream(EquationKit.APP_FOLDER + File.separator + "size.properties");

			for (int i = 0; i < settings.size(); i ++) {
				Setting s = settings.get(i);
				// The field's committed value is a Number: the float set at load, or a Long or
				// Double after an edit. Its toString is what gets written, for example "2" for a
				// Long.
				Number val = (Number)s.tf.getValue();
				prop.put(s.setting.name, val.toString());
				s.setValue(val.floatValue());
			}

			// Runs after every setting has its new value so the rebuilt fonts and view use them;
			// the editor kit must be an EquationKit or the cast fails.
			EquationKit.resetDepoFonts();
			DocumentView view = edit.getDocumentView();
			view.recreate((EquationKit)edit.getEditorKit());
			
			// The properties are stored only after the view is rebuilt, so a write error leaves
			// the new sizes in use but unsaved.
			prop.store(output, null);
		}
		catch (IOException io) {
			io.printStackTrace();
			JOptionPane.showMessageDialog(this, io.getMessage(), "Writing error!", JOptionPane.ERROR_MESSAGE);
		}
		finally {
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
