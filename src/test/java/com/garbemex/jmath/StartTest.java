/*
 * Checks the start: the window from EditorFixture.frame is showing with the evaluation title, the
 * five tabs in order, four menus, two toolbars on the west and one at the top. It also checks that
 * Math.main prints its greeting, with System.out swapped for a buffer and put back in finally.
 */
package com.garbemex.jmath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.jmath.ui.EquationFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

class StartTest
{
	@Test
	void mainOpensTheEvaluationEditorWindow()
	{
		EquationFrame frame = EditorFixture.frame();
		List<String> tabs = EditorFixture.edt(() -> {
			List<String> titles = new ArrayList<>();
			for( int i=0; i<frame.getEditArea().getTabCount(); i++ )
				titles.add(frame.getEditArea().getTitleAt(i));
			return titles;
		});
		assertTrue(frame.isShowing());
		assertEquals("JMathEdit [Evaluation Copy]", frame.getTitle());
		assertEquals(List.of("Equation", "LaTeX", "MathML", "SVG", "EPS"), tabs);
		assertEquals(4, frame.getJMenuBar().getMenuCount());
		BorderLayout layout = (BorderLayout)frame.getContentPane().getLayout();
		// Counts toolbars among the direct children of each border panel only.
		assertEquals(2L, toolBars(layout.getLayoutComponent(BorderLayout.WEST)));
		assertEquals(1L, toolBars(layout.getLayoutComponent(BorderLayout.PAGE_START)));
	}

	@Test
	void mathPrintsItsGreeting()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes the greeting reach the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		try
		{
			// Math resolves to this package's own class, which hides java.lang.Math, a class
			// without main.
			Math.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("Hello Math!", buf.toString().trim());
	}

	private static long toolBars(Component panel)
	{
		return Arrays.stream(((Container)panel).getComponents()).filter(c -> c instanceof JToolBar).count();
	}
}
