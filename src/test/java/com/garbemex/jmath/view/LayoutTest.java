package com.garbemex.jmath.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.jmath.EditorFixture;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.text.Position;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Types and inserts structures through the editor's key bindings and actions, then reads the
 * layout back through modelToView and viewToModel, as the caret and the mouse do.
 */
class LayoutTest
{
	private static void type(JMathEditor edit, String text)
	{
		for( char c : text.toCharArray() )
			edit.dispatchEvent(new KeyEvent(edit, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	private static void press(JMathEditor edit, int modifiers, int key)
	{
		edit.dispatchEvent(new KeyEvent(edit, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
	}

	private static void perform(JMathEditor edit, Action action)
	{
		action.actionPerformed(new ActionEvent(edit, ActionEvent.ACTION_PERFORMED, null));
	}

	/** Ctrl+F with a over b, then Right out of the fraction. */
	private static void typeFraction(JMathEditor edit)
	{
		press(edit, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_F);
		type(edit, "a");
		press(edit, 0, KeyEvent.VK_DOWN);
		type(edit, "b");
		press(edit, 0, KeyEvent.VK_RIGHT);
	}

	private static int click(JMathEditor edit, int x, int y)
	{
		return edit.viewToModel(new Point(x, y));
	}

	/** Back to the window's starting zoom of 200%. */
	@AfterEach
	void resetZoom()
	{
		JMathEditor edit = EditorFixture.frame().getEdit();
		EditorFixture.edt(() -> { edit.setZoomFactor(JMathEditor.DEFAULT_ZOOM * 2); return null; });
	}

	@Test
	void typedTextIsLaidOutAndClicksLandNextToEachCharacterAtEveryZoom()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			type(edit, "x+1=y");
			assertEquals("x+1=y\n", edit.getText(0, 6));
			int[] widths = new int[2];
			for( int zoom : new int[] { 1, 4 } )
			{
				edit.setZoomFactor(JMathEditor.DEFAULT_ZOOM * zoom);
				for( int i = 0; i < 5; i++ )
				{
					Rectangle r0 = edit.modelToView(i), r1 = edit.modelToView(i + 1);
					assertTrue(r0.x < r1.x, "position " + (i + 1) + " right of " + i);
					int y = r0.y + r0.height / 2;
					assertEquals(i, click(edit, r0.x + (r1.x - r0.x) / 4, y));
					assertEquals(i + 1, click(edit, r0.x + (r1.x - r0.x) * 3 / 4, y));
				}
				widths[zoom / 4] = edit.modelToView(5).x - edit.modelToView(0).x;
			}
			// Measured in twips, so 400% is four times 100%, up to a pixel of rounding per end.
			assertEquals(4 * widths[0], widths[1], 8);
			// End on the last row goes to its end, before the closing newline.
			press(edit, 0, KeyEvent.VK_HOME);
			press(edit, 0, KeyEvent.VK_END);
			type(edit, "z");
			assertEquals("x+1=yz\n", edit.getText(0, 7));
			return null;
		});
	}

	/**
	 * All keys go in one event-thread task, so each structure is typed into before a repaint has
	 * laid it out.
	 */
	@Test
	void insertedStructuresAreLaidOutAndTypedInto()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			typeFraction(edit);
			press(edit, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_R);
			type(edit, "z");
			press(edit, 0, KeyEvent.VK_RIGHT);
			press(edit, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_A);
			press(edit, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_M);
			type(edit, "m");
			String text = edit.getText(0, edit.getDocument().getLength());
			assertTrue(text.matches("(?s)\na\nb\n.*z.*\u03b1.*m.*"), text);
			Rectangle a = edit.modelToView(text.indexOf('a')), b = edit.modelToView(text.indexOf('b'));
			Rectangle z = edit.modelToView(text.indexOf('z')), m = edit.modelToView(text.indexOf('m'));
			assertTrue(a.y + a.height <= b.y, "numerator above denominator");
			assertTrue(a.x < z.x && z.x < m.x, "fraction, root, then matrix");
			// Select All then Delete leaves an empty equation, with the caret before its newline.
			edit.selectAll();
			press(edit, 0, KeyEvent.VK_DELETE);
			assertEquals("\n", edit.getText(0, edit.getDocument().getLength()));
			press(edit, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_R);
			type(edit, "2");
			assertTrue(edit.getLaTeXData().contains("$$\n\\sqrt{2}\n$$"), edit.getLaTeXData());
			return null;
		});
		// A function item with a script, sin_inverse_x and lim(x): typing goes after its x, or
		// into its parentheses.
		Action[] items = { EquationKit.FunctionWithSuperAction.ALL.get(0), EquationKit.lim_x_ };
		String[] typed = { "{sin}^{-1}xy", "\\mathop{lim}\\limits_{}\\left (y" };
		for( int i = 0; i < items.length; i++ )
		{
			int item = i;
			EditorFixture.newEquation();
			EditorFixture.edt(() -> {
				perform(edit, items[item]);
				type(edit, "y");
				assertTrue(edit.getLaTeXData().contains("$$\n" + typed[item]), edit.getLaTeXData());
				return null;
			});
		}
	}

	@Test
	void clickJustRightOfAFractionLandsAfterIt()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			typeFraction(edit);
			int after = edit.getCaretPosition();
			Rectangle r = edit.modelToView(after);
			assertEquals(after, click(edit, r.x + 2, r.y + r.height / 2));
			return null;
		});
	}

	/**
	 * An overhanging italic letter asks for room on that side, a superscript without a body keeps
	 * the space of the operator before it, and a right bar is as wide as a left one.
	 */
	@Test
	void neighboursAreSpacedByTheirFacingSides()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			type(edit, "j1f");
			LabelView j = (LabelView) edit.getLeafViewAt(0, Position.Bias.Forward);
			LabelView f = (LabelView) edit.getLeafViewAt(2, Position.Bias.Forward);
			assertTrue(j.getLeftSpace() > 0 && f.getRightSpace() > 0, "j overhangs left, f right");
			return null;
		});
		EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			type(edit, "a=");
			perform(edit, EquationKit.actSubSupSuperOnly);
			type(edit, "2");
			int gap = edit.modelToView(3).x - edit.modelToView(2).x;
			assertTrue(gap >= EquationKit.SP_BASICSPACE * edit.getZoomFactor(), "gap " + gap);
			return null;
		});
		EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			perform(edit, EquationKit.actFence[4]);
			type(edit, "1");
			edit.setZoomFactor(1);
			int left = edit.modelToView(1).x - edit.modelToView(0).x;
			int right = edit.modelToView(3).x - edit.modelToView(2).x;
			assertEquals(left, right, 2);
			return null;
		});
	}

	/** Ctrl+F twice: a over b as the numerator of a fraction, then Down into its denominator. */
	private static void typeFractionOverFraction(JMathEditor edit)
	{
		press(edit, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_F);
		typeFraction(edit);
		press(edit, 0, KeyEvent.VK_DOWN);
	}

	private static Rectangle at(JMathEditor edit, char c) throws Exception
	{
		return edit.modelToView(edit.getText(0, edit.getDocument().getLength()).indexOf(c));
	}

	/**
	 * Tall parts keep each structure on its line: a root under a tall index, a large operator and
	 * a subscript beside a tall body, and a matrix row whose tall cell comes first.
	 */
	@Test
	void tallPartsKeepStructuresOnTheirLine()
	{
		// y and an nth root of z whose index is a fraction: z stays on the line of y.
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			edit.setZoomFactor(1);
			type(edit, "y");
			perform(edit, EquationKit.actRootRootN);
			press(edit, 0, KeyEvent.VK_RIGHT);
			type(edit, "z");
			press(edit, 0, KeyEvent.VK_LEFT);
			press(edit, 0, KeyEvent.VK_LEFT);
			typeFraction(edit);
			assertEquals(at(edit, 'y').y, at(edit, 'z').y, 2, "radicand on the line of y");
			return null;
		});
		// A sum from u to s of x: a tall fraction after the x moves the sum and u down with it.
		EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			edit.setZoomFactor(1);
			press(edit, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_E);
			type(edit, "s");
			press(edit, 0, KeyEvent.VK_DOWN);
			press(edit, 0, KeyEvent.VK_DOWN);
			type(edit, "u");
			press(edit, 0, KeyEvent.VK_UP);
			type(edit, "x");
			int under = at(edit, 'u').y - at(edit, 'x').y;
			typeFractionOverFraction(edit);
			type(edit, "c");
			assertEquals(under, at(edit, 'u').y - at(edit, 'x').y, 2, "under script as far below x");
			return null;
		});
		// The subscript of (a/b)/((a/b)/((a/b)/(a/b))) starts no higher than the middle of that body.
		EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			edit.setZoomFactor(1);
			perform(edit, EquationKit.actSubSupSub);
			type(edit, "i");
			press(edit, 0, KeyEvent.VK_UP);
			typeFractionOverFraction(edit);
			typeFractionOverFraction(edit);
			typeFractionOverFraction(edit);
			typeFraction(edit);
			Rectangle a = at(edit, 'a'), i = at(edit, 'i');
			Rectangle b = edit.modelToView(edit.getText(0, edit.getDocument().getLength()).lastIndexOf('b'));
			assertTrue(i.y >= (a.y + b.y + b.height) / 2 - 2, "subscript top " + i.y + ", body " + a.y + " to " + (b.y + b.height));
			return null;
		});
		// In a 2x2 matrix the first row is as high with the fraction in its first cell as in its last.
		int[] rows = new int[2];
		for( int first = 0; first < 2; first++ )
		{
			int fractionFirst = first;
			EditorFixture.newEquation();
			rows[first] = EditorFixture.edt(() -> {
				edit.setZoomFactor(1);
				perform(edit, EquationKit.actMatrix2x2);
				if( fractionFirst == 1 )
					typeFraction(edit);
				else
					type(edit, "m");
				press(edit, 0, KeyEvent.VK_RIGHT);
				if( fractionFirst == 1 )
					type(edit, "m");
				else
					typeFraction(edit);
				press(edit, 0, KeyEvent.VK_DOWN);
				type(edit, "n");
				return at(edit, 'n').y - at(edit, 'm').y;
			});
		}
		assertEquals(rows[0], rows[1], 2);
	}
}
