/*
 * Shows a modal dialog for editing the editor's key bindings and saves the result to
 * keymap.properties in the application folder. init must run first: it takes the editor's keymap,
 * builds one ActionMap entry per action (first with no text field, then one per visible row), and
 * lays the rows out in icon-only tabs. Pressing a key in a row records that key in its entry.
 * okCallback then walks all entries in list order, rebinds only edited keys in the live keymap,
 * and writes every action name whose key is still bound to that action.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class KeyMapDialog extends javax.swing.JDialog {
	/**
	 * One editable binding: the action, the key string currently chosen for it, and the row's text
	 * field, which stays null for entries made by initSettings.
	 */
	public class ActionMap {
		public Action action;
		public JTextField tf;
		public String key;
		// The key shown when the dialog opened; an entry still holding it is left as bound.
		public final String loaded;
		
		public ActionMap(Action action, String key) {
			this.action = action;
			this.key = key;
			this.loaded = key;
		}
	}
	
	/**
	 * List order is the order okCallback applies and writes the entries in, so a later entry for
	 * the same action wins.
	 */
	private ArrayList<ActionMap> keymaps = new ArrayList<ActionMap>();
	private JMathEditor edit;
	private JTabbedPane tab;
	
	/**
	 * Only the first keystroke bound to the action is shown and edited; with no binding, null is
	 * passed to Utils.strokeToStr.
	 */
	private String getKeyForAction(javax.swing.text.Keymap kmap, Action act) {
		KeyStroke[] strokes = kmap.getKeyStrokesForAction(act);
		KeyStroke key = null;
		if (strokes != null && strokes.length > 0) {
			key = strokes[0];
		}
		return Utils.strokeToStr(key);
	}
	
	private void loadActionKeys(javax.swing.text.Keymap kmap,
								ArrayList<Action> actions) {
		for (Action act: actions) {
			keymaps.add(new ActionMap(act, getKeyForAction(kmap, act)));
		}
	}
	
	/**
	 * Entries added here have no text field and keep the current binding. They precede the row
	 * entries, so in okCallback an edited row entry for the same action rebinds last and its key
	 * wins.
	 */
	private void initSettings() {
		javax.swing.text.Keymap kmap = edit.getKeymap();

		loadActionKeys(kmap, EquationKit.BasicOpAction.ALL);
		loadActionKeys(kmap, EquationKit.EmbellishedAction.ALL);
		loadActionKeys(kmap, EquationKit.FenceAction.ALL);
		loadActionKeys(kmap, EquationKit.OverUnderAction.ALL);
		loadActionKeys(kmap, EquationKit.SubSupAction.ALL);
		loadActionKeys(kmap, EquationKit.MatrixAction.ALL);
		loadActionKeys(kmap, EquationKit.NumberAction.ALL);
		loadActionKeys(kmap, EquationKit.OpWithOverUnderAction.ALL);
		loadActionKeys(kmap, EquationKit.OpWithSubSupAction.ALL);
		loadActionKeys(kmap, EquationKit.SubSupAction.ALL);
		loadActionKeys(kmap, EquationKit.OverUnderAction.ALL);
		loadActionKeys(kmap, EquationKit.OverUnderSymbolAction.ALL);
		loadActionKeys(kmap, EquationKit.RootAction.ALL);
		loadActionKeys(kmap, EquationKit.SpaceAction.ALL);
		loadActionKeys(kmap, EquationKit.SymbolAction.ALL);
	}
	
	/**
	 * Builds one row (action icon and key field) and registers its entry in keymaps as part of the
	 * same call, so each row shown has exactly one entry.
	 */
	private JPanel createRow(javax.swing.text.Keymap kmap, Action act) {
		final ActionMap s = new ActionMap(act, getKeyForAction(kmap, act));
		keymaps.add(s);
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		
		JLabel exp = new JLabel();
		exp.setIcon((Icon) s.action.getValue(Action.SMALL_ICON));
		final JTextField tf = new JTextField(s.key);

		// Capture the pressed key combination instead of letting it be typed as text
		tf.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				e.consume();
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				e.consume();
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Builds the stroke from the key code and the modifiers held, so Ctrl held while
				// pressing a key records the combination rather than the plain key.
				KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
				String key = Utils.strokeToStr(stroke);
				tf.setText(key);
				s.key = key;
				// Consuming here and in the other two handlers keeps the field's text to exactly
				// what setText put there.
				e.consume();
			}
		});

		exp.setPreferredSize(new Dimension(50, 32));
		exp.setMaximumSize(new Dimension(50, 32));
		
		tf.setMaximumSize(new Dimension(200, 20));
		tf.setPreferredSize(new Dimension(200, 20));
		tf.setColumns(8);
		
		row.add(exp);
		row.add(tf);

		s.tf = tf;
		
		return row;
	}
	
	/**
	 * List version, used for the lists and combined groups; every element gets a row.
	 */
	private JComponent createGroup(javax.swing.text.Keymap kmap, ArrayList<Action> actions, String name) {
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		for (int i = 0; i < actions.size(); i ++) {
			Action act = actions.get(i);
			JPanel row = createRow(kmap, act);
			
			topPanel.add(row);
		}

		JScrollPane scrollPane = new JScrollPane(topPanel);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		// The tab has no title, only the group's icon; tabs appear in the order createGroups calls
		// this.
		tab.addTab(null, EquationFrame.getIcon(name), scrollPane);
		
		return scrollPane;
	}
	
	/**
	 * Array version; null slots in the array are skipped, so they get no row and no entry.
	 */
	private JComponent createGroup(javax.swing.text.Keymap kmap, Action[] actions, String name) {
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		for (int i = 0; i < actions.length; i ++) {
			Action act = actions[i];
			if (act != null) {
				JPanel row = createRow(kmap, act);
				topPanel.add(row);
			}
		}

		JScrollPane scrollPane = new JScrollPane(topPanel);
		scrollPane.setPreferredSize(new Dimension(450, 300));
		tab.addTab(null, EquationFrame.getIcon(name), scrollPane);
		
		return scrollPane;
	}
	
	private void createGroups() {
		javax.swing.text.Keymap kmap = edit.getKeymap();
		tab = new javax.swing.JTabbedPane();
		tab.setTabPlacement(JTabbedPane.TOP);
		
		createGroup(kmap, EquationKit.FenceAction.ALL, "grp_fence");
		createGroup(kmap, EquationKit.EmbellishedAction.ALL, "grp_embellish");
		createGroup(kmap, EquationKit.ShortArrowAction.ALL, "grp_shortarrow");
		createGroup(kmap, EquationKit.LongArrowAction.ALL, "grp_long_arrow");
		
		// Copying into a new list keeps addAll from changing EquationKit's shared ALL list; the
		// integral group below does the same.
		ArrayList<Action> largeOp = new ArrayList<Action>(EquationKit.SubSupSumAction.ALL);
		largeOp.addAll(EquationKit.OverUnderSumAction.ALL);
		createGroup(kmap, largeOp, "grp_largeop");
		
		ArrayList<Action> integral = new ArrayList<Action>(EquationKit.SubSupIntegralAction.ALL);
		integral.addAll(EquationKit.OverUnderIntegralAction.ALL);
		createGroup(kmap, integral, "grp_integral");
		
		createGroup(kmap, EquationKit.actOverUnderSymbol, "grp_oversymbol");

		createGroup(kmap, EquationKit.MatrixAction.ALL, "grp_matrix");
		createGroup(kmap, EquationKit.SpaceAction.ALL, "grp_space");
		createGroup(kmap, EquationKit.actSymbolGrkSmall, "grp_grksmall");
		createGroup(kmap, EquationKit.actSymbolGrkLarge, "grp_grklarge");
		createGroup(kmap, EquationKit.actSymbolArrow, "grp_symbol_arrow");
		createGroup(kmap, EquationKit.actSymbolShape, "grp_symbol_shape");
		createGroup(kmap, EquationKit.actSymbolOp, "grp_symbol_op");
		createGroup(kmap, EquationKit.actSymbolOpBasic, "grp_symbol_op2");
		createGroup(kmap, EquationKit.actSymbolLetters, "grp_letter");		
		createGroup(kmap, EquationKit.FunctionAction.ALL, "grp_function");
	}
	
	public void init(JMathEditor edit) {
		this.edit = edit;
		setTitle("KeyMap");
		setModal(true);
		setResizable(false);

		// Must come before createGroups so the row entries follow the initSettings entries in
		// keymaps.
		initSettings();

		createGroups();
		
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
				// Cancel touches neither the keymap nor the file, but keys pressed in the fields
				// stay in their entries and would be applied by a later OK.
				setVisible(false);
			}
		});
				
		bottom.add(ok);
		bottom.add(cc);
		
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JPanel p2 = new JPanel();
		p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
		p2.add(tab);
		p2.add(bottom);

		p.add(p2);
		getContentPane().add(p);
		pack();
	}
	
	/**
	 * Applies the edited keys to the editor's keymap and overwrites keymap.properties with the
	 * bindings that hold afterwards, then hides the dialog.
	 */
	public void okCallback() {
		javax.swing.text.Keymap kmap = edit.getKeymap();
		
		Properties prop = new Properties();
		OutputStream output = null;

		try {
			// The file is truncated here, before the loop; if opening it fails, the catch runs and
			// no binding is changed.
			output = new FileOutputStream(EquationKit.APP_FOLDER + File.separator + "keymap.properties");

			for (ActionMap map: keymaps) {
				KeyStroke stroke = Utils.strokeFromStr(map.key);
				// Only an edited key is rebound. An entry left as loaded already has its binding,
				// and rebinding it would take back a key that an edited entry gave another action.
				boolean edited = stroke != null && !map.key.equals(map.loaded);
				
				KeyStroke[] old = kmap.getKeyStrokesForAction(map.action);
				// Only the first old stroke is unbound, matching the one the row showed; other
				// strokes bound to the action stay.
				if (edited && old != null && old.length > 0) {
					kmap.removeKeyStrokeBinding(old[0]);
				}
				
				// A key that does not parse (a typed character shows as an empty key) keeps the
				// action's binding and writes no property for it.
				if (edited) {
					// A keymap maps each stroke to one action, so this takes the key from whatever
					// action held it. Example: X holds key K and Y is edited to K; X loses K here,
					// and X's written entry is dropped by the next line.
					kmap.addActionForKeyStroke(stroke, map.action);
					// The action written with this key before has lost it.
					prop.values().remove(map.key);
				}
				// Properties are keyed by the action NAME, so a later entry for the same action
				// overwrites an earlier one. A key now bound to another action is not written.
				if (stroke != null && kmap.getAction(stroke) == map.action) {
					prop.put(map.action.getValue(Action.NAME), map.key);
				}
			}
			
			// Written only after the whole loop, so if storing fails the keymap changes already
			// made stay in effect.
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
		
		// Reached on success and on error alike, so a failed write still closes the dialog.
		setVisible(false);
	}
}
