/*
 * Drives the shared editor window as a user does, sending key events, clicking controls and
 * running the dialogs' OK callbacks, then reads the result back as MathML, settings files or
 * component state. Each step runs on the event thread through step, which also waits for whatever
 * that step queued. Tests that change settings keep their file under EquationKit.APP_FOLDER with
 * keepingFile, and set static values, keymap bindings and zoom back in finally, since the later
 * tests share the same window and JVM.
 */
package com.garbemex.jmath.ui;

import static com.garbemex.jmath.EditorFixture.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.jmath.EditorFixture;
import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.PrintHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor window's own controls: shortcuts, toolbar popups, style, colour and zoom, undo and
 * redo, the settings dialogs with their files under ~/.jmathedit, and printing.
 */
public class EditorControlsTest
{
	/**
	 * Dispatches straight to the component, so no focus or showing window is needed.
	 */
	private static void key(JComponent c, int modifiers, int code)
	{
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	private static void type(JComponent c, String text)
	{
		// One KEY_TYPED per character with VK_UNDEFINED, as the toolkit sends typed characters.
		for (char ch : text.toCharArray())
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
	}

	/** The MathML without its colours, which the look and feel's text colour sets on typed text. */
	private static String mathML(JMathEditor edit)
	{
		return edt(() -> edit.getMathMLOnlyData().replaceAll(" mathcolor=\"#[0-9a-f]{6}\"", ""));
	}

	/** Runs a step on the event thread with everything it queued (layout, invokeLater) done after it. */
	private static void step(Callable<?> task)
	{
		// The second, empty call returns only after every event the first one queued has run.
		edt(task);
		edt(() -> null);
	}

	private static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		// Depth-first and in component order, so index 0 is the first match as laid out; nested
		// containers are searched too.
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container)c, type));
		}
		return found;
	}

	/** The component laid out right after the label with this text. */
	private static <T extends Component> T besideLabel(Container root, String label, Class<T> type)
	{
		for (JLabel l : all(root, JLabel.class))
			if (l.getText().equals(label))
			{
				// The match is the label's next sibling in its parent, cast to the asked type.
				Container row = l.getParent();
				for (int i = 0; i < row.getComponentCount(); i++)
					if (row.getComponent(i) == l)
						return type.cast(row.getComponent(i + 1));
			}
		throw new AssertionError("no " + label);
	}

	/** Runs the test body and puts the settings file back as it was. */
	private static void keepingFile(String name, Callable<?> body) throws Exception
	{
		Path file = new File(EquationKit.APP_FOLDER, name).toPath();
		// null marks a file that did not exist, which finally then deletes rather than rewrites.
		byte[] old = Files.exists(file) ? Files.readAllBytes(file) : null;
		try
		{
			body.call();
		}
		finally
		{
			if (old == null)
				Files.deleteIfExists(file);
			else
				Files.write(file, old);
		}
	}

	/** Runs a File menu step, answering its file chooser with this filter and file; returns the messages shown meanwhile. */
	private static List<String> choosing(Runnable menuStep, FileFilter filter, File file)
	{
		List<String> messages = new ArrayList<String>();
		// Fires every 50 ms on the event thread; the modal dialog opened by the menu step keeps
		// dispatching events, so the timer can answer it while the step is still blocked inside
		// it.
		Timer answer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
				{
					for (JFileChooser chooser : all(w, JFileChooser.class))
					{
						// The filter is set before the file, and approveSelection closes the
						// chooser as OK would.
						chooser.setFileFilter(filter);
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					}
					for (JOptionPane pane : all(w, JOptionPane.class))
					{
						// Each message pane is recorded, then closed with OK by setting its value.
						messages.add(String.valueOf(pane.getMessage()));
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}
		});
		answer.start();
		try
		{
			step(() -> {
				menuStep.run();
				return null;
			});
		}
		finally
		{
			// Stopped in finally so a failing step leaves no timer answering later dialogs.
			answer.stop();
		}
		return messages;
	}

	private static String property(String file, String name) throws Exception
	{
		java.util.Properties p = new java.util.Properties();
		try (java.io.InputStream in = Files.newInputStream(new File(EquationKit.APP_FOLDER, file).toPath()))
		{
			p.load(in);
		}
		return p.getProperty(name);
	}

	@Test
	public void greekShortcutsAndTypedKeysSurviveKeyboardShortcutsOk() throws Exception
	{
		JMathEditor edit = EditorFixture.newEquation();
		step(() -> {
			// Alt and Alt+Shift on O and on S each insert one Greek letter, checked in the order
			// pressed.
			key(edit, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_O);
			key(edit, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_O);
			key(edit, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_S);
			key(edit, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_S);
			return null;
		});
		assertTrue(mathML(edit).contains("<mi>&#969;</mi>\n<mi>&#937;</mi>\n<mi>&#963;</mi>\n<mi>&#931;</mi>"), mathML(edit));

		keepingFile("keymap.properties", () -> {
			step(() -> {
				KeyMapDialog dialog = new KeyMapDialog();
				dialog.init(edit);
				// OK with nothing changed still writes keymap.properties.
				dialog.okCallback();
				return null;
			});
			// The over and under script keys are saved with the others.
			assertEquals("Ctrl+O", property("keymap.properties", "ou_over_script"));
			JMathEditor next = EditorFixture.newEquation();
			step(() -> {
				// Typed characters still come out as an operator, a fence and a number after the
				// saved keymap is loaded.
				type(next, "a+(1");
				return null;
			});
			assertTrue(mathML(next).contains("<mo>+</mo>\n<mo>(</mo>\n<mn>1</mn>"), mathML(next));
			return null;
		});
	}

	@Test
	public void newShortcutWorksAtOnceAndAfterRestart() throws Exception
	{
		JMathEditor edit = EditorFixture.newEquation();
		KeyStroke newKey = KeyStroke.getKeyStroke("ctrl shift Y");
		Action parenthesis = EquationKit.actFence[0];
		// The bracket fence's default key, the one the finally below binds back to actFence[3].
		KeyStroke bracketKey = KeyStroke.getKeyStroke("ctrl 9");
		keepingFile("keymap.properties", () -> {
			try
			{
				step(() -> {
					KeyMapDialog dialog = new KeyMapDialog();
					dialog.init(edit);
					// The first row of the first tab is the parenthesis fence, shown with its default key.
					JTextField field = all(dialog.getContentPane(), JTextField.class).get(0);
					// Index 0 is the first text field, the first row of the first tab.
					assertEquals("Ctrl+8", field.getText());
					// The field listens for the pressed keys itself (key events reach only a showing field).
					field.getKeyListeners()[0].keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0,
							InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Y, KeyEvent.CHAR_UNDEFINED));
					assertEquals("Ctrl+Shift+Y", field.getText());
					dialog.okCallback();
					return null;
				});
				step(() -> {
					key(edit, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Y);
					return null;
				});
				assertTrue(mathML(edit).contains("<mfenced"), mathML(edit));
				assertEquals("Ctrl+Shift+Y", property("keymap.properties", "fence_parenthesis"));
				// A new editor loads the settings files as the next start does.
				assertEquals(parenthesis, edt(() -> new JMathEditor().getKeymap().getAction(newKey)));

				// The bracket's key, given to the parenthesis, stays with it though the bracket's row comes later.
				step(() -> {
					KeyMapDialog dialog = new KeyMapDialog();
					dialog.init(edit);
					JTextField field = all(dialog.getContentPane(), JTextField.class).get(0);
					field.getKeyListeners()[0].keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0,
							InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_9, KeyEvent.CHAR_UNDEFINED));
					dialog.okCallback();
					return null;
				});
				assertEquals(parenthesis, edt(() -> edit.getKeymap().getAction(bracketKey)));
				// The bracket's row, saved after the parenthesis, no longer claims Ctrl+9.
				assertNotEquals("Ctrl+9", property("keymap.properties", "fence_bracket"));
				assertEquals(parenthesis, edt(() -> new JMathEditor().getKeymap().getAction(bracketKey)));
			}
			finally
			{
				// The keymap lives beyond this test, so the default bindings are put back.
				edt(() -> {
					edit.getKeymap().removeKeyStrokeBinding(newKey);
					edit.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke("ctrl 8"), parenthesis);
					edit.getKeymap().addActionForKeyStroke(bracketKey, EquationKit.actFence[3]);
					return null;
				});
			}
			return null;
		});
	}

	@Test
	public void functionPopupsHoldOneFunctionPerRow()
	{
		EquationFrame frame = EditorFixture.frame();
		JMathEditor edit = EditorFixture.newEquation();
		for (JPopupMenu menu : edt(() -> new JPopupMenu[] { frame.getFunctionMenu(), frame.getFunctionMenu2() }))
		{
			// The first popup holds 6 rows and the second 8, each of 8 items; i / 8 * 8 is the
			// row's first item, so item 13 is compared with item 8.
			int rows = menu == frame.functionMenu ? 6 : 8;
			for (int i = 0; i < rows * 8; i++)
			{
				String first = (String)((JMenuItem)menu.getComponent(i / 8 * 8)).getAction().getValue(Action.NAME);
				String name = (String)((JMenuItem)menu.getComponent(i)).getAction().getValue(Action.NAME);
				// Names match up to the first underscore or parenthesis, so every item in a row
				// has that row's function.
				assertEquals(first.split("[_(]")[0], name.split("[_(]")[0], "item " + i);
			}
		}
		step(() -> {
			frame.getFunctionGrp2().doClick();
			JMenuItem first = (JMenuItem)frame.getFunctionMenu2().getComponent(0);
			// The popup is hidden before the first item's action runs on the editor.
			frame.getFunctionMenu2().setVisible(false);
			first.getAction().actionPerformed(new ActionEvent(edit, ActionEvent.ACTION_PERFORMED, null));
			return null;
		});
		assertTrue(mathML(edit).contains("arcsin"), mathML(edit));
	}

	@Test
	public void fileSaveExportAndOpenGoByTheNamesExtension(@TempDir Path dir) throws Exception
	{
		EquationFrame frame = EditorFixture.frame();
		JMathEditor edit = EditorFixture.newEquation();
		step(() -> {
			type(edit, "ab");
			return null;
		});
		// An extension in capitals is the filter's own, and the file is written.
		File saved = dir.resolve("eq.XHTML").toFile();
		File exported = dir.resolve("eq.SVG").toFile();
		// The names use capital extensions; each file must still be written under the name given.
		choosing(frame::fileSave, frame.mathmlFilter, saved);
		choosing(frame::fileExport, frame.svgFilter, exported);
		assertTrue(saved.isFile() && Files.readString(saved.toPath()).contains("<math"), saved.getName());
		assertTrue(exported.isFile() && Files.readString(exported.toPath()).contains("<svg"), exported.getName());

		// An html file, which the MathML filter lists, is not read: the equation stays and a message says so.
		File html = dir.resolve("eq.html").toFile();
		Files.copy(saved.toPath(), html.toPath());
		String typed = mathML(edit);
		// The message must name the html file, and the MathML before and after must be equal.
		assertTrue(choosing(frame::fileOpen, frame.mathmlFilter, html).stream().anyMatch(m -> m.contains("eq.html")));
		assertEquals(typed, mathML(edit));
	}

	private static JWindow openColorPicker(EquationFrame frame)
	{
		edt(() -> {
			frame.getColorCombo().doClick();
			return null;
		});
		// The picker is a visible JWindow owned by the frame.
		for (Window w : frame.getOwnedWindows())
			if (w instanceof JWindow && w.isVisible())
				return (JWindow)w;
		throw new AssertionError("no colour picker");
	}

	@Test
	public void styleColourAndZoomControls()
	{
		EquationFrame frame = EditorFixture.frame();
		JMathEditor edit = EditorFixture.newEquation();
		EquationDocument doc = (EquationDocument)edit.getDocument();
		step(() -> {
			type(edit, "ab");
			key(edit, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F);
			return null;
		});
		// The fraction after "ab" spans 3 to 5: the editor's highlighter widens a range cutting into it.
		assertEquals(5, (int)edt(() -> {
			// The highlight is removed at once; only its widened end offset is kept.
			Object tag = edit.getHighlighter().addHighlight(1, 4, DefaultHighlighter.DefaultPainter);
			edit.getHighlighter().removeHighlight(tag);
			return ((Highlighter.Highlight)tag).getEndOffset();
		}));
		step(() -> {
			frame.editSelectAll();
			// Index 1 of the style box gives the text style to all that is selected.
			frame.getStyleCombo().setSelectedIndex(1);
			return null;
		});
		assertEquals("text", edt(() -> doc.getStyleAt(0)));

		JWindow picker = openColorPicker(frame);
		// The swatches run through red, green and blue levels 0, 86, 170, 255; 48 is pure red.
		// A click selects while the list is adjusting, then once more on release.
		step(() -> {
			JList<?> swatches = all(picker.getContentPane(), JList.class).get(0);
			swatches.setValueIsAdjusting(true);
			swatches.setSelectedIndex(48);
			swatches.setValueIsAdjusting(false);
			return null;
		});
		assertEquals(Color.red, edt(() -> StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes())));
		step(() -> {
			frame.editUndo();
			return null;
		});
		// Undo takes the red off the first character again.
		assertNotEquals(Color.red, edt(() -> StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes())));
		edt(() -> {
			frame.editSelectAll();
			return null;
		});
		JWindow auto = openColorPicker(frame);
		step(() -> {
			// The picker's first button sets the colour back to black.
			all(auto.getContentPane(), JButton.class).get(0).doClick();
			return null;
		});
		assertEquals(Color.black, edt(() -> StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes())));

		try
		{
			double[] ends = new double[2];
			int[] zooms = { 25, 800 };
			for (int i = 0; i < 2; i++)
			{
				int zoom = zooms[i];
				step(() -> {
					frame.getZoomBox().setSelectedItem(zoom);
					return null;
				});
				// The zoom factor scales DEFAULT_ZOOM by the percentage, so 800 gives eight times
				// DEFAULT_ZOOM.
				assertEquals(JMathEditor.DEFAULT_ZOOM * zoom / 100.0, edit.getZoomFactor(), 1e-9);
				// Width from the left of offset 0 to the right of the last offset before the final
				// newline.
				ends[i] = edt(() -> edit.modelToView(doc.getLength() - 1).getMaxX() - edit.modelToView(0).getX());
			}
			// Pixel rounding at 25% leaves some slack around the ratio 800/25 = 32.
			assertEquals(32, ends[1] / ends[0], 8);
		}
		finally
		{
			step(() -> {
				// Set back to 200, the zoom the later tests are left with.
				frame.getZoomBox().setSelectedItem(200);
				return null;
			});
		}
	}

	@Test
	public void undoAndRedoStepThroughTypingAndAFraction()
	{
		EquationFrame frame = EditorFixture.frame();
		JMathEditor edit = EditorFixture.newEquation();
		step(() -> {
			type(edit, "ab");
			key(edit, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F);
			return null;
		});
		String typed = mathML(edit);
		assertTrue(typed.contains("<mi>ab</mi>") && typed.contains("<mfrac>"), typed);
		step(() -> {
			frame.editUndo();
			// The first undo takes off the fraction, the second the b, leaving a.
			return null;
		});
		assertFalse(mathML(edit).contains("<mfrac>"), mathML(edit));
		step(() -> {
			frame.editUndo();
			return null;
		});
		assertTrue(mathML(edit).contains("<mi>a</mi>"), mathML(edit));
		step(() -> {
			frame.editRedo();
			frame.editRedo();
			return null;
		});
		assertEquals(typed, mathML(edit));
		// An editor's first document, from before any new one, undoes its typing too.
		JMathEditor first = edt(() -> new JMathEditor());
		step(() -> {
			first.replaceSelection("c");
			return null;
		});
		assertTrue(mathML(first).contains("<mi>c</mi>"), mathML(first));
		step(() -> {
			first.undo();
			return null;
		});
		assertFalse(mathML(first).contains("<mi>c</mi>"), mathML(first));
	}

	@Test
	public void sizeSettingsApplySaveLoadAndReset() throws Exception
	{
		JMathEditor edit = EditorFixture.newEquation();
		EquationKit.SizeSetting base = EquationKit.SizeSetting.ALL.get("Base font size");
		EquationKit.SizeSetting space = EquationKit.SizeSetting.ALL.get("Space width");
		keepingFile("size.properties", () -> {
			step(() -> {
				SettingsDialog dialog = new SettingsDialog();
				dialog.init(edit);
				JFormattedTextField size = besideLabel(dialog.getContentPane(), "Base font size:", JFormattedTextField.class);
				JFormattedTextField width = besideLabel(dialog.getContentPane(), "Space width:", JFormattedTextField.class);
				// Leaving a field commits a number and reverts anything else.
				size.setText("14");
				// Only size is committed; width keeps the text abc, which okCallback must revert.
				size.commitEdit();
				width.setText("abc");
				dialog.okCallback();
				return null;
			});
			assertEquals(14f, base.getValue());
			// Font sizes are 20 times the setting, so 14 gives 280.
			assertEquals(14 * 20, EquationKit.getDepoFont("default", 1).getSize());
			// The reverted width is saved with its current value.
			assertEquals(space.getValue(), Float.parseFloat(property("size.properties", "Space width")));

			edt(() -> {
				// Only the in-memory value is reset; the new editor reads the saved 14 back.
				base.resetToFactory();
				return new JMathEditor();
			});
			assertEquals(14f, base.getValue());

			step(() -> {
				SettingsDialog dialog = new SettingsDialog();
				dialog.init(edit);
				// The dialog's reset and OK apply, and save, the factory size of 12, a font of
				// 240.
				dialog.resetToFactory();
				dialog.okCallback();
				return null;
			});
			assertEquals(12f, base.getValue());
			assertEquals(12 * 20, EquationKit.getDepoFont("default", 1).getSize());
			assertEquals(12f, Float.parseFloat(property("size.properties", "Base font size")));
			return null;
		});
	}

	@Test
	public void styleSettingsApplySaveAndLoad() throws Exception
	{
		EquationFrame frame = EditorFixture.frame();
		JMathEditor edit = EditorFixture.newEquation();
		Font before = EquationKit.getDepoFont("default", 1);
		keepingFile("style.properties", () -> {
			try
			{
				step(() -> {
					StyleDialog dialog = new StyleDialog();
					dialog.init(frame, edit);
					// The Default check box toggles italic for the default style.
					besideLabel(dialog.getContentPane(), "Default", JCheckBox.class).setSelected(!before.isItalic());
					dialog.okCallback();
					return null;
				});
				assertEquals(!before.isItalic(), EquationKit.getDepoFont("default", 1).isItalic());
				edt(() -> {
					// Set back in memory only, so the new editor must load the toggle from the
					// file.
					EquationKit.setDepoFont("default", before.getStyle(), before.getFamily());
					return new JMathEditor();
				});
				assertEquals(!before.isItalic(), EquationKit.getDepoFont("default", 1).isItalic());
			}
			finally
			{
				EquationKit.setDepoFont("default", before.getStyle(), before.getFamily());
			}
			return null;
		});
	}

	@Test
	public void importExportSettingsApplySaveAndLoad() throws Exception
	{
		EquationFrame frame = EditorFixture.frame();
		JMathEditor edit = EditorFixture.newEquation();
		int before = EquationKit.PNG_DPI;
		keepingFile("impex.properties", () -> {
			try
			{
				step(() -> {
					ImportExportSettingsDialog dialog = new ImportExportSettingsDialog();
					dialog.init(frame, edit);
					// The first spinner is the PNG resolution.
					all(dialog.getContentPane(), JSpinner.class).get(0).setValue(150);
					dialog.okCallback();
					return null;
				});
				assertEquals(150, EquationKit.PNG_DPI);
				EquationKit.PNG_DPI = before;
				// A new editor loads impex.properties and restores 150.
				edt(() -> new JMathEditor());
				assertEquals(150, EquationKit.PNG_DPI);
			}
			finally
			{
				EquationKit.PNG_DPI = before;
			}
			return null;
		});
	}

	@Test
	public void printRendersTheEquationOnTheFirstPageOnly() throws Exception
	{
		JMathEditor edit = EditorFixture.newEquation();
		step(() -> {
			type(edit, "ab");
			key(edit, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F);
			return null;
		});
		// The size of the default PageFormat's paper, 8.5 by 11 inches at 72 units per inch.
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		int[] results = edt(() -> {
			PageFormat format = new PageFormat();
			PrintHelper helper = new PrintHelper(format, edit);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, 612, 792);
			g.setClip(0, 0, 612, 792);
			// One page, page 0 exists and page 1 is refused; only page 0 draws into the checked
			// image.
			return new int[] { helper.getNumberOfPages(),
					helper.getPrintable(0).print(g, helper.getPageFormat(0), 0),
					helper.getPrintable(1).print(page.createGraphics(), format, 1) };
		});
		assertEquals(1, results[0]);
		assertEquals(Printable.PAGE_EXISTS, results[1]);
		assertEquals(Printable.NO_SUCH_PAGE, results[2]);
		int ink = 0;
		// Counts non-white pixels; any at all means the equation was drawn on page 0.
		for (int y = 0; y < 792; y++)
			for (int x = 0; x < 612; x++)
				if (page.getRGB(x, y) != Color.white.getRGB())
					ink++;
		assertTrue(ink > 0);
	}
}
