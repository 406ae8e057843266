/*
 * A modal dialog for choosing the equation editor's theme, the font families for the default,
 * symbol, text and large-operator roles, and italic/bold flags for eight named styles. init copies
 * the current settings from EquationKit into fields, then builds the four font combo boxes in one
 * pass over the installed and cached fonts. Choosing a theme writes it to EquationKit straight
 * away and moves the four combos to that theme's fonts. OK applies the fonts through
 * EquationKit.setDepoFont, rebuilds the editor's document view and saves the choices to a
 * properties file; Cancel only hides the dialog.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Utils;
import com.garbemex.jmath.view.DocumentView;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class StyleDialog extends JDialog {
	/**
	 * All five combos are created together by createFontCombos, so each is either null or all five
	 * exist.
	 */
	private JComboBox themeCombo;
	private JComboBox fontCombo;
	private JComboBox extFontCombo;
	private JComboBox textFontCombo;
	private JComboBox largeOpFontCombo;

	/**
	 * Filled by init in a fixed order, which is also the row order of the italic/bold grid.
	 */
	private StyleItem[] items = new StyleItem[8];
	/**
	 * Set from EquationKit in init before the combos are built, then used as their first
	 * selection; okCallback overwrites them with the chosen families.
	 */
	private String fontFace = "";
	private String extFontFace = "";
	private String textFontFace = "";
	private String largeOpFontFace = "";	
	private EquationKit.Theme selectedTheme;
	private JMathEditor edit;
	
	/**
	 * One row of the style grid. fontId picks which chosen family okCallback applies: 0 default, 1
	 * text, 2 symbol, 3 large operator.
	 */
	public class StyleItem {
		String title;
		String style;
		boolean italic;
		boolean bold;
		int fontId;
		
		JCheckBox italicCB;
		JCheckBox boldCB;
		
		/**
		 * Takes its first italic/bold state from the font EquationKit holds for the style key at
		 * this moment, so the checkboxes open showing the current settings.
		 */
		public StyleItem(String style, String title, int fontId) {
			this.title = title;
			this.style = style;
			Font f = EquationKit.getDepoFont(style, 0);
			italic = f.isItalic();
			bold = f.isBold();
			this.fontId = fontId;
		}
		
		/**
		 * Called only from okCallback, so Cancel leaves the italic and bold fields as they were.
		 */
		public void setFromUI() {
			italic = italicCB.isSelected();
			bold = boldCB.isSelected();
		}
	}

	/**
	 * Runs on every theme selection and sets EquationKit.theme at once, not only when OK is
	 * pressed. A null selection changes nothing.
	 */
	private void themeChanged() {
		selectedTheme = (EquationKit.Theme)themeCombo.getSelectedItem();
		if (selectedTheme != null) {
			fontCombo.setSelectedItem(selectedTheme.defaultFont);
			extFontCombo.setSelectedItem(selectedTheme.symbolFont);
			textFontCombo.setSelectedItem(selectedTheme.textFont);
			largeOpFontCombo.setSelectedItem(selectedTheme.largeOpFont);
			EquationKit.theme = selectedTheme;
		}
	}

	/**
	 * Builds four font lists. The default and text lists hold cached font families plus installed
	 * families that can show one given code point. The symbol list also holds the cached families,
	 * plus the installed families that also pass eight more code-point checks. The large-operator
	 * list holds whichever of three named families are available.
	 */
	private void createFontCombos() {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fonts = env.getAvailableFontFamilyNames();

		// Sized for the worst case, where every installed and cached font passes. The counters
		// record how many slots are really used.
		String[] fontsA = new String[fonts.length + EquationKit.fontCache.size()];
		String[] fontsB = new String[fonts.length + EquationKit.fontCache.size()];
		String[] fontsLargeA = new String[] {"Cambria Math", 
											 "Latin Modern Math", 
											 "TeX Gyre Pagella Math"};

		String[] fontsLarge = new String[fontsLargeA.length];
		int bCount = 0, aCount = 0, largeCount = 0;

		Collection<Font> cache = EquationKit.fontCache.values();

		for (Iterator<Font> it = cache.iterator(); it.hasNext(); ) {
			Font font = it.next();
			fontsA[bCount] = font.getFamily();
			fontsB[bCount] = font.getFamily();
			bCount++;
		}

		// Installed fonts in the default list go after the cached entries. For example, with 2
		// cached fonts the first installed match lands in slot 2 of both arrays.
		aCount = bCount;

		for (int i = 0; i < fonts.length; i++) {
			// Logical family names are skipped so that only real installed families are offered.
			if (fonts[i].equals("Dialog") ||
				fonts[i].equals("DialogInput") ||
				fonts[i].equals("Serif") ||
				fonts[i].equals("SansSerif") ||
				fonts[i].equals("Monospaced")) continue;

			// The point size is irrelevant here; the Font object is used only for canDisplay
			// checks.
			Font font = new Font(fonts[i], Font.PLAIN, 10);
			if (font.canDisplay(0x3b1)) {
				fontsA[aCount] = fonts[i];
				aCount++;

				// Only fonts that passed the first check are tested here, so the symbol list is
				// always a subset of the default list. For example, with 2 cached fonts and 3
				// installed fonts passing the first test, of which 1 passes all eight, the lists
				// hold 5 and 3 entries.
				if (font.canDisplay(0x2102)
						&& font.canDisplay(0x22ef)
						&& font.canDisplay(0x2666)
						&& font.canDisplay(0x219a)
						&& font.canDisplay(0x2241)
						&& font.canDisplay(0x22c2)
						&& font.canDisplay(0x2219)
						&& font.canDisplay(0x2260)) {
					fontsB[bCount] = fonts[i];
					bCount++;
				}
			}
		}

		for (int i = 0; i < fontsLargeA.length; i++) {
			if (EquationKit.isFontAvailable(fontsLargeA[i])) {
				fontsLarge[largeCount] = fontsLargeA[i];
				largeCount++;
			}
		}

		// Copied into exact-length arrays so the unused null slots never reach the combo models.
		String[] defaultFonts = new String[aCount];
		System.arraycopy(fontsA, 0, defaultFonts, 0, aCount); 		
		ComboBoxModel modelDefault = new DefaultComboBoxModel(defaultFonts);

		// Symbol list only keeps fonts that have the math glyphs
		String[] symbolFonts = new String[bCount];
		System.arraycopy(fontsB, 0, symbolFonts, 0, bCount); 		
		ComboBoxModel modelSymbol = new DefaultComboBoxModel(symbolFonts);

		// Shares the array with the default list but has its own model, so the two combos keep
		// separate selections.
		ComboBoxModel modelText = new DefaultComboBoxModel(defaultFonts);

		String[] largeOpFonts = new String[largeCount];
		System.arraycopy(fontsLarge, 0, largeOpFonts, 0, largeCount); 		
		ComboBoxModel modelLargeOp = new DefaultComboBoxModel(largeOpFonts);

		ComboBoxModel modelTheme = new DefaultComboBoxModel(EquationKit.Theme.ALL);
		themeCombo = new JComboBox(modelTheme);
		// The listener is attached before the initial selections below are set.
		themeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				themeChanged();
			}
		});

		fontCombo = new JComboBox(modelDefault);
		extFontCombo = new JComboBox(modelSymbol);
		textFontCombo = new JComboBox(modelText);
		largeOpFontCombo = new JComboBox(modelLargeOp);

		themeCombo.setPreferredSize(new Dimension(220, 25));
		fontCombo.setPreferredSize(new Dimension(220, 25));
		extFontCombo.setPreferredSize(new Dimension(220, 25));
		textFontCombo.setPreferredSize(new Dimension(220, 25));
		largeOpFontCombo.setPreferredSize(new Dimension(220, 25));

		// Selects the values init copied from EquationKit. A family missing from a list cannot be
		// selected there.
		modelTheme.setSelectedItem(selectedTheme);
		modelDefault.setSelectedItem(fontFace);
		modelSymbol.setSelectedItem(extFontFace);
		modelText.setSelectedItem(textFontFace);
		modelLargeOp.setSelectedItem(largeOpFontFace);
	}

	/**
	 * Each lazy getter builds all five combos on first use, so the first getter call from init
	 * triggers the font scan.
	 */
	protected JComboBox getThemeCombo() {
		if (themeCombo == null) {
			createFontCombos();
		}

		return themeCombo;
	}

	protected JComboBox getFontCombo() {
		if (fontCombo == null) {
			createFontCombos();
		}

		return fontCombo;
	}

	protected JComboBox getTextFontCombo() {
		if (extFontCombo == null) {
			createFontCombos();
		}

		return textFontCombo;
	}

	protected JComboBox getLargeOpFontCombo() {
		if (largeOpFontCombo == null) {
			createFontCombos();
		}

		return largeOpFontCombo;
	}

	protected JComboBox getExtFontCombo() {
		if (extFontCombo == null) {
			createFontCombos();
		}

		return extFontCombo;
	}

	protected JPanel getFontPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		return panel;
	}

	protected JPanel getThemePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		return panel;
	}

	protected JPanel getStylePanel() {
		// Zero rows means the grid grows by rows of three: a header row, then one row per
		// StyleItem.
		return new JPanel(new GridLayout(0, 3));
	}

	protected JPanel getTopPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	/**
	 * The fixed width keeps the combos lined up across the separate rows.
	 */
	private JLabel _fontLabel(String label) {
		JLabel lbl = new JLabel(label);
		lbl.setPreferredSize(new Dimension(100, 20));
		return lbl;
	}

	/**
	 * Must run before the dialog is shown. It sets the fields that createFontCombos reads, then
	 * calls the getters that build the combos.
	 */
	public void init(EquationFrame frame, JMathEditor edit) {
		this.setTitle("Style");
		this.setResizable(false);
		this.setModal(true);
		this.edit = edit;

		Utils.centerDialog(SwingUtilities.windowForComponent(edit), this, 0, 0);

		// These reads must come before the getters below, because createFontCombos uses them as
		// the first selections.
		selectedTheme = EquationKit.theme;
		fontFace = EquationKit.getDepoFont("default", 0).getFamily();
		extFontFace = EquationKit.getDepoFont("op", 0).getFamily();
		textFontFace = EquationKit.getDepoFont("text", 0).getFamily();
		largeOpFontFace = EquationKit.getDepoFont("largeop", 0).getFamily();

		// font ids: 0 default, 1 text, 2 symbol, 3 large operator
		items[0] = new StyleItem("default", "Default", 0);
		items[1] = new StyleItem("text", "Text", 1);
		items[2] = new StyleItem("op", "Operator", 2);		
		items[3] = new StyleItem("largeop", "Large Operator", 3);		

		// The four styles from here on all use the default font family (fontId 0) and differ only
		// in their italic/bold flags.
		items[4] = new StyleItem("function", "Function", 0);		
		items[5] = new StyleItem("identifier", "Identifier", 0);		
		items[6] = new StyleItem("number", "Number", 0);		
		items[7] = new StyleItem("string", "String", 0);		

		JPanel top = getTopPanel();

		JPanel themePanel = getThemePanel();
		JPanel fontPanel = getFontPanel();
		JPanel extFontPanel = getFontPanel();
		JPanel textFontPanel = getFontPanel();
		JPanel largeOpFontPanel = getFontPanel();

		JPanel stylePanel = getStylePanel();

		themePanel.add(_fontLabel("Theme:"));
		themePanel.add(getThemeCombo());

		fontPanel.add(_fontLabel("Default Font:"));
		fontPanel.add(getFontCombo());

		extFontPanel.add(_fontLabel("Symbol Font:"));
		extFontPanel.add(getExtFontCombo());

		textFontPanel.add(_fontLabel("Text Font:"));
		textFontPanel.add(getTextFontCombo());

		largeOpFontPanel.add(_fontLabel("LargeOp Font:"));
		largeOpFontPanel.add(getLargeOpFontCombo());

		top.add(themePanel);
		top.add(Box.createRigidArea(new Dimension(0, 10)));
		top.add(new JSeparator());
		top.add(Box.createRigidArea(new Dimension(0, 10)));

		top.add(fontPanel);
		top.add(extFontPanel);
		top.add(textFontPanel);
		top.add(largeOpFontPanel);

		top.add(new JLabel(" "));

        stylePanel.add(new JLabel(""));
		stylePanel.add(new JLabel("italic"));
		stylePanel.add(new JLabel("bold"));

		for (int i = 0; i < items.length; i++) {
			stylePanel.add(new JLabel(items[i].title));
			// The checkboxes are created here and stored in the items, where setFromUI reads them
			// later.
			items[i].italicCB = new JCheckBox("", items[i].italic);
			items[i].boldCB = new JCheckBox("", items[i].bold);
			stylePanel.add(items[i].italicCB);
			stylePanel.add(items[i].boldCB);
		}

		top.add(stylePanel);

		top.add(new JLabel(" "));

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
				// Closes without saving. Any theme chosen has already been written to EquationKit
				// by themeChanged.
				setVisible(false);
			}
		});

		bottom.add(ok);
		bottom.add(cc);

		top.add(bottom);

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		p.add(top);

		this.getContentPane().add(p);
	}

	/**
	 * The file is opened first. If opening fails, the IOException skips every font update and the
	 * view rebuild, an error dialog is shown, and the dialog is still hidden at the end.
	 */
	public void okCallback() {
		Properties prop = new Properties();
		OutputStream output = null;

		try {
			output = new FileOutputStream(EquationKit.APP_FOLDER + 
					File.separator + "style.properties");

			fontFace = fontCombo.getSelectedItem().toString();
			extFontFace = extFontCombo.getSelectedItem().toString();
			textFontFace = textFontCombo.getSelectedItem().toString();
			largeOpFontFace = largeOpFontCombo.getSelectedItem().toString();

			prop.put("Theme", selectedTheme.name);
			prop.put("Default Font", fontFace);
			prop.put("Symbol Font", extFontFace);
			prop.put("Text Font", textFontFace);
			prop.put("LargeOp Font", largeOpFontFace);

			for (int i = 0; i < items.length; i++) {
				items[i].setFromUI();
				// Builds the AWT style bits. For example, italic plus bold gives 0 | 2 | 1 = 3.
				int st = Font.PLAIN;
				if (items[i].italic) {
					st = st | Font.ITALIC;
				}
				if (items[i].bold) {
					st = st | Font.BOLD;
				}

				// An item whose fontId is outside 0 to 3 gets no font update, but its style is
				// still written to the properties.
				if (items[i].fontId == 2) {
					EquationKit.setDepoFont(items[i].style, st, extFontFace);
				} else if (items[i].fontId == 0) {
					EquationKit.setDepoFont(items[i].style, st, fontFace);
				} else if (items[i].fontId == 1) {
					EquationKit.setDepoFont(items[i].style, st, textFontFace);
				} else if (items[i].fontId == 3) {
					EquationKit.setDepoFont(items[i].style, st, largeOpFontFace);
				}

				String style;
				// Turns the bits back into text for the file; for example, 3 has both bits set and
				// is stored as "BOLD ITALIC".
				if ((st & Font.ITALIC) > 0 && (st & Font.BOLD) > 0) {
					style = "BOLD ITALIC";
				} else if ((st & Font.ITALIC) > 0) {
					style = "ITALIC";
				} else if ((st & Font.BOLD) > 0) {
					style = "BOLD";
				} else {
					style = "PLAIN";
				}

				// The style key itself is the property key, next to the fixed keys such as "Theme"
				// and "Default Font".
				prop.put(items[i].style, style);
			}			

			DocumentView view = edit.getDocumentView();
			// Rebuilds the document view so the new fonts appear. This happens before the file is
			// written, so a failed store still leaves the new fonts active.
			view.recreate((EquationKit)edit.getEditorKit());

			prop.store(output, null);
		} catch (IOException io) {
			io.printStackTrace();
			JOptionPane.showMessageDialog(this, io.getMessage(), "Writing error!", JOptionPane.ERROR_MESSAGE);
		} finally {
			// Null only when the FileOutputStream constructor threw.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setVisible(false);
	}
}
