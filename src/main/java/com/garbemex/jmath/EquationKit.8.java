package com.garbemex.jmath;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Editor kit that holds the global equation sizing values and the editor actions. The static
 * values are shared by every document and change when a SizeSetting with no dimension is set.
 */
public class EquationKit extends RTFEditorKit {
	// Document spacing constants
	static public float SP_GENERALSUBRATIO = 0.5f;
	/**
	 * Stored in twentieths of a point. SizeSetting shows it divided by 20, so 240 appears as 12
	 * pt.
	 */
	static public float SZ_FULL = 12.0f * 20.0f;
	/**
	 * Ratios are stored as fractions and shown as percentages by SizeSetting, so 1.35 appears as
	 * 135 %.
	 */
	static public float SZ_LARGEOP = 1.35f;
	static public float SZ_LARGE = 1.35f;
	static public float SZ_SCRIPT1 = 0.7f;
	static public float SZ_SCRIPT2 = 0.5f;
	/**
	 * Stored in twentieths of a point like SZ_FULL, so 30 appears as 1.5 pt.
	 */
	static public float SP_BASICSPACE = 1.5f * 20.0f;

	/**
	 * Actions
	 */
	static abstract public class EquationAction extends StyledTextAction {
		/**
		 * Only actions whose icon resource exists are added here. The constructor returns before
		 * this list is updated when the resource is missing.
		 */
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		/**
		 * The action name also selects the icon file "<name>.png" under the images folder.
		 */
		public EquationAction(String arg0) {
			super(arg0);
			URL imageUrl = getClass().getResource("/com/garbemex/jmath/ui/images/"
					+ arg0 + ".png");
			if (imageUrl == null) {
				return;
			}// end if
			ImageIcon icon = new ImageIcon(imageUrl, "icon");
			// The icon is attached only if it finished loading. If it fails to load, the action is
			// still registered, just without an icon.
			if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
				putValue(SMALL_ICON, icon);
			}// end if
			ALL.add(this);
		}

		/**
		 * Returns null when the event's editor is not a JMathEditor. Every actionPerformed below
		 * checks for this and does nothing in that case.
		 */
		public JMathEditor getEquationEditor(ActionEvent e) {
			JMathEditor edit = null;
			JEditorPane editor = getEditor(e);
			if (editor instanceof JMathEditor) {
				edit = (JMathEditor) editor;
			}
			return edit;
		}

	}// end EquationAction

	/**
	 * Insert matrix action
	 */
	static public class MatrixAction extends EquationAction {
		protected MatrixStyle style;
		/**
		 * Each subclass declares its own ALL, which hides EquationAction.ALL. A constructed action
		 * is added to both lists, unless the icon lookup returned early. The subclass constructor
		 * still adds it to its own list in that case.
		 */
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public MatrixAction(String name, MatrixStyle style) {
			super(name);
			this.style = style;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				// Copies only the current foreground colour, so inserted content keeps the colour
				// being typed in without taking its other attributes.
				StyleConstants.setForeground(attrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				doc.insertMatrix(p, attrs, 0x42, style);
				// The caret is advanced by one position past the inserted matrix.
				edit.setCaretPosition(p + 1);
				edit.requestFocus();
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	};// end MatrixAction

	/**
	 * Insert number action
	 */
	static public class NumberAction extends EquationAction {
		static public ArrayList<Action> ALL = new ArrayList<Action>();
		char opCode;

		public NumberAction(String arg0) {
			super(arg0);
			// The inserted character is the first character of the action name, so the name must
			// not be empty.
			opCode = arg0.charAt(0);
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();
			// The document must define a "default" style. Otherwise s stays null and getName()
			// below throws.
			Style s = (Style) edit.getInputAttributes().getAttribute(
					StyleConstants.ResolveAttribute);

			if (s == null) {
				s = doc.getStyle("default");
			}

			int p = edit.getCaretPosition();

			try {
				// With no action command, or while in the default style, the fixed character is
				// inserted with the "number" style. Otherwise the action command text is inserted
				// with the current input attributes.
				if ((e.getActionCommand() == null)
						|| (s.getName().equals("default"))) {
					String txt = new String(opCode + "");
					SimpleAttributeSet attrs = new SimpleAttributeSet();
					StyleConstants.setForeground(attrs, StyleConstants
							.getForeground(edit.getInputAttributes()));
					attrs.setResolveParent(doc
							.getStyle("number"));
					doc.insertString(p, txt, attrs);
					edit.setCaretPosition(p + 1);
					edit.requestFocus();
				} else if (e.getActionCommand() != null) {
					doc.insertString(p, e.getActionCommand(), edit
							.getInputAttributes());
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	};// end Number Action

	/**
	 * Insert symbol action
	 */
	static public class SymbolAction extends EquationAction {
		/**
		 * A Unicode code point. Character.toChars turns values above 0xFFFF into a surrogate pair
		 * of two chars.
		 */
		protected int opCode;
		protected String styleName;
		protected boolean isSpaced;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public SymbolAction(String name, int opCode, String styleName,
				boolean isSpaced, String texName) {
			super(name);
			this.opCode = opCode;
			this.styleName = styleName;
			this.isSpaced = isSpaced;
			this.texName = texName;
			ALL.add(this);
		}

		public SymbolAction(String name, int opCode, String styleName,
				boolean isSpaced) {
			this(name, opCode, styleName, isSpaced, "");
		}

		public int getOpCode() {
			return opCode;
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();
			Style s = (Style) edit.getInputAttributes().getAttribute(
					StyleConstants.ResolveAttribute);

			if (s == null) {
				s = doc.getStyle("default");
			}

			int p = edit.getCaretPosition();

			try {
				// Same branching as NumberAction. The symbol is inserted only in the default style
				// or when there is no action command.
				if ((e.getActionCommand() == null)
						|| (s.getName().equals("default"))) {
					if (styleName == null) {
						styleName = s.getName();
					}
					char chrs[] = Character.toChars(opCode);
					String txt = new String(chrs);
					SimpleAttributeSet attrs = new SimpleAttributeSet();
					StyleConstants.setForeground(attrs, StyleConstants
							.getForeground(edit.getInputAttributes()));
					doc.insertSymbol(p, txt, styleName, isSpaced, attrs);
					edit.setCaretPosition(p + 1);
					edit.requestFocus();
				} else if (e.getActionCommand() != null) {
					doc.insertString(p, e.getActionCommand(), edit
							.getInputAttributes());
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	};// end SymbolAction

	/**
	 * Insert function action
	 */
	static public class FunctionAction extends EquationAction {
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionAction(String name, String function) {
			super(name);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			SimpleAttributeSet fattrs = new SimpleAttributeSet();
			StyleConstants.setForeground(fattrs, StyleConstants
					.getForeground(edit.getInputAttributes()));

			try {
				int p = edit.getCaretPosition();
				// Inserts the function with "x" as its argument.
				doc.insertFunction(p, fattrs, function, "x");
				// The caret lands one position past the function name. For "sin" at position 10
				// this gives 14.
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionAction

	/**
	 * Insert super function action
	 */
	static public class FunctionWithSuperAction extends FunctionAction {
		protected String function;
		protected String sup;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		/**
		 * Both this class's function field and the inherited one are set. actionPerformed here
		 * reads this class's field.
		 */
		public FunctionWithSuperAction(String name, String function, String sup) {
			super(name, function);
			this.sup = sup;
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				doc.insertFunctionWithSup(p, fattrs, function, sup, "x");
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithSuperAction

	/**
	 * Insert super function w/ brace action
	 */
	static public class FunctionWithSuperAndBraceAction extends FunctionAction {
		protected String function;
		protected String sup;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithSuperAndBraceAction(String name, String function,
				String sup) {
			super(name, function);
			this.sup = sup;
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				// The argument is left empty here, unlike the plain and superscript variants that
				// insert "x".
				doc.insertFunctionWithSupAndBrace(p, fattrs, function, sup, "");
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithSuperAndBraceAction
	

	/**
	 * Insert function w/ brace action
	 */
	static public class FunctionWithBraceAction extends FunctionAction {
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithBraceAction(String name, String function) {
			super(name, function);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				doc.insertFunctionWithBrace(p, fattrs, function, "");
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithBraceAction

	/**
	 * Insert under function action
	 */
	static public class FunctionWithUnderAction extends FunctionAction {
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithUnderAction(String name, String function) {
			super(name, function);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				// The caret is not moved after this insertion.
				doc.insertFunctionWithUnder(p, fattrs, function, "", "x");
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithUnderAction

	/**
	 * Insert under function w/ brace action
	 */
	static public class FunctionWithUnderAndBraceAction extends FunctionAction {
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithUnderAndBraceAction(String name, String function) {
			super(name, function);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				doc.insertFunctionWithUnderAndBrace(p, fattrs, function, "",
						"");
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithUnderAndBraceAction

	/**
	 * Insert Space action
	 */
	static public class SpaceAction extends EquationAction {
		/**
		 * Width in eighteenths, as converted in actionPerformed.
		 */
		protected int size;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public SpaceAction(String name, int size) {
			super(name);
			this.size = size;
			ALL.add(this);
		}

		public int getSize() {
			return size;
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();
			Style s = (Style) edit.getInputAttributes().getAttribute(
					StyleConstants.ResolveAttribute);

			if (s == null) {
				s = doc.getStyle("default");
			}

			int p = edit.getCaretPosition();

			try {
				if ((e.getActionCommand() == null)
						|| (s.getName().equals("default"))) {
					SimpleAttributeSet attrs = new SimpleAttributeSet();
					StyleConstants.setForeground(attrs, StyleConstants
							.getForeground(edit.getInputAttributes()));

					// size is counted in eighteenths
					Dimension width = new Dimension((float) (size * 1.0 / 18.0), 8);
					Dimension height = new Dimension(0.16666666666666666666666666666667f,
							8);
					// For size 3 the width is 3/18 ≈ 0.1667, the same as the fixed height of 1/6.
					doc.insertSpace(p, width, height);
					edit.setCaretPosition(p + 1);
					edit.requestFocus();
				} else if (e.getActionCommand() != null) {
					doc.insertString(p, e.getActionCommand(), edit
							.getInputAttributes());
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}

	};// end Spaceaction

	/**
	 * Basic Operator action
	 */
	static public class BasicOpAction extends EquationAction {
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public BasicOpAction(String arg0) {
			super(arg0);
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {

		}
	};// end Opaction

	/**
	 * Font themes
	 */
	static public class Theme {
		public String name;
		public String defaultFont;
		public String symbolFont;
		public String textFont;
		public String largeOpFont;
		static public Theme WindowsCambria = new Theme(
				"Windows Cambria", "Cambria", "Cambria Math", "Cambria",
				"Cambria Math");
		static public Theme TimesTeX = new Theme("Times+TeX Gyre",
				"Times New Roman", "TeX Gyre Pagella Math", "Times New Roman",
				"TeX Gyre Pagella Math");
		static public Theme TimesLatin = new Theme("Times+Latin Modern",
				"Times New Roman", "Latin Modern Math", "Times New Roman",
				"Latin Modern Math");
		static public Theme LinuxTeX = new Theme("Linux+TeX Gyre",
				"Linux Libertine", "TeX Gyre Pagella Math", "Linux Libertine",
				"TeX Gyre Pagella Math");
		static public Theme LinuxLatin = new Theme("Linux+Latin Modern",
				"Linux Libertine", "Latin Modern Math", "Linux Libertine",
				"Latin Modern Math");
		static public Theme WindowsArial = new Theme("Windows Arial",
				"Arial", "Arial Unicode MS", "Arial", "TeX Gyre Pagella Math");
		static public Theme MacOSTimes = new Theme("MacOS Times",
				"Times New Roman", "Times New Roman", "Times New Roman",
				"TeX Gyre Pagella Math");
		/**
		 * The order of this array is the order the themes are listed in. The font names are plain
		 * family names; the code does not check whether they are installed.
		 */
		static public Theme[] ALL = { WindowsCambria, TimesTeX,
				TimesLatin, LinuxTeX, LinuxLatin, WindowsArial, MacOSTimes, };

		public Theme(String name, String defaultFont, String symbolFont,
				String textFont, String largeOpFont) {
			this.name = name;
			this.defaultFont = defaultFont;
			this.symbolFont = symbolFont;
			this.textFont = textFont;
			this.largeOpFont = largeOpFont;
		}

		/**
		 * The display name, so a Theme can be shown directly in lists.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * Configuration variables
	 */
	static public class SizeSetting {
		public Dimension dimension;
		public String group;
		public String name;
		static public HashMap<String, SizeSetting> ALL = new HashMap<String, SizeSetting>();
		private float defaultVal;

		public SizeSetting(Dimension dimension, String name, String group) {
			this.dimension = dimension;
			this.group = group;
			this.name = name;
			// Reads the current value before registering, so resetToFactory restores whatever was
			// in effect when this setting was created.
			defaultVal = getValue();
			// Settings are keyed by name. A second setting with the same name replaces the first
			// in ALL.
			ALL.put(name, this);
		}

		public void setValue(float val) {
			if (dimension == null) {
				// global doc variables
				if (group.equalsIgnoreCase("sp_generalsubratio")) {
					// Percent in, fraction stored. 50 becomes 0.5.
					SP_GENERALSUBRATIO = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_full")) {
					// Points in, twentieths stored. 12 becomes 240.
					SZ_FULL = val * 20.0f;
				} else if (group.equalsIgnoreCase("sz_largeop")) {
					SZ_LARGEOP = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_large")) {
					SZ_LARGE = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_script1")) {
					SZ_SCRIPT1 = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_script2")) {
					SZ_SCRIPT2 = val / 100.0f;
				} else if (group.equalsIgnoreCase("sp_basicspace")) {
					SP_BASICSPACE = val * 20.0f;
				}
			} else {
				// Unit 7 is held in twentieths of a point and edited in points. Unit 6 is held as
				// a fraction and edited as a percentage. Every other unit is stored as given.
				if (dimension.unit == 7) {
					dimension.value = val * 20.0f;
				} else if (dimension.unit == 6) {
					dimension.value = val / 100.0f;
				} else {
					dimension.value = val;
				}
			}
		}

		public float getValue() {
			if (dimension == null) {
				// global doc variables
				if (group.equalsIgnoreCase("sp_generalsubratio")) {
					return SP_GENERALSUBRATIO * 100.0f;
				} else if (group.equalsIgnoreCase("sz_full")) {
					return SZ_FULL / 20.0f;
				} else if (group.equalsIgnoreCase("sz_largeop")) {
					return SZ_LARGEOP * 100.0f;
				} else if (group.equalsIgnoreCase("sz_large")) {
					return SZ_LARGE * 100.0f;
				} else if (group.equalsIgnoreCase("sz_script1")) {
					return SZ_SCRIPT1 * 100.0f;
				} else if (group.equalsIgnoreCase("sz_script2")) {
					return SZ_SCRIPT2 * 100.0f;
				} else if (group.equalsIgnoreCase("sp_basicspace")) {
					return SP_BASICSPACE / 20.0f;
				}
			}

			// The exact inverse of setValue, so setValue(getValue()) leaves the stored value
			// unchanged.
			if (dimension.unit == 7) {
				return dimension.value / 20.0f;
			} else if (dimension.unit == 6) {
				return dimension.value * 100.0f;
			} else {
				return dimension.value;
			}
		}

		/**
		 * Label for the value as returned by getValue, not for the stored value. This is why unit
		 * 7 reports "pt" although it is held in twentieths.
		 */
		public String getUnitStr() {
			if (dimension == null) {
				if (group.equalsIgnoreCase("sz_full")) {
					return "pt";
				} else if (group.equalsIgnoreCase("sp_basicspace")) {
					return "pt";
				} else {
					return "%";
				}
			}

			if (dimension.unit == 2) {
				return "cm";
			} else if (dimension.unit == 1) {
				return "inch";
			} else if (dimension.unit == 3) {
				return "mm";
			} else if (dimension.unit == 6) {
				return "%";
			} else if (dimension.unit == 4) {
				return "pix";
			} else if (dimension.unit == 5) {
				return "pt";
			} else if (dimension.unit == 7) {
				return "pt";
			}

			// Units not listed above get no label.
			return "";
		}

		/**
		 * Restores the value captured at construction. For the static values this changes the
		 * global kit fields.
		 */
		public void resetToFactory() {
			setValue(defaultVal);
		}
	}
}
