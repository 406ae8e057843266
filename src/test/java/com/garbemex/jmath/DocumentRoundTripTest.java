package com.garbemex.jmath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.Action;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Save and File > Open in both formats, the LaTeX and MathML tabs, and Undo and Redo of
 * colours and styles, for equations built through the editor's own actions.
 */
public class DocumentRoundTripTest
{
	@TempDir
	Path dir;

	@Test
	public void xhtmlSaveAndOpenGiveTheSameEquation() throws Exception
	{
		roundTrip(build(), "eq.xhtml");
	}

	@Test
	public void texSaveAndOpenGiveTheSameEquation() throws Exception
	{
		roundTrip(build(), "eq.tex");
	}

	@Test
	public void xhtmlSaveAndOpenKeepOtherFencesScriptsAndArrows() throws Exception
	{
		String xml = roundTrip(others(), "others.xhtml");
		assertTrue(xml.contains(" embellish=\"shortlongsinglearrow none none small none\""), xml);
	}

	/** The under script of lim(x) from the function popup is in the default style, as in lim x. */
	@Test
	public void functionUnderScriptTakesTheDefaultStyle()
	{
		JMathEditor edit = EditorFixture.newEquation();
		String xml = EditorFixture.edt(() -> {
			act(edit, EquationKit.lim_x_);
			// Back from inside the parentheses, past lim and its newline, into the under row.
			edit.setCaretPosition(edit.getCaretPosition()-5);
			edit.replaceSelection("n");
			return ((EquationKit)edit.getEditorKit()).toXML((EquationDocument)edit.getDocument());
		});
		assertTrue(xml.contains("<rowgroup script=\"true\">\n<row>\n<simple>\n<text style=\"default\">\nn</text>"), xml);
	}

	@Test
	public void laTeXTabWritesEachStructure()
	{
		JMathEditor edit = build();
		String ltx = EditorFixture.edt(() -> edit.getLaTeXData());
		assertTrue(ltx.contains("$$\nabx\\nicefrac{1\\alpha }{}{sin}^{2}x\\leftidx{^{i}_{}}{y}{^{j}}"
			+"\\mathop{\\sum }\\limits_{}\\limits^{}\\overrightarrow{v}\\cancel{z}\\bcancel{u}{}^{}\\; w\n$$"), ltx);
	}

	@Test
	public void mathMLTabIsXmlWithColoursScriptLevelsAndStrikes() throws Exception
	{
		JMathEditor edit = build();
		String ml = EditorFixture.edt(() -> edit.getMathMLOnlyData());
		parse(ml);
		assertTrue(ml.contains("<mi mathcolor=\"#ff0000\">x</mi>"), ml);
		assertTrue(ml.contains("</msup>\n</mstyle>\n<mi>x</mi>"), ml);
		assertEquals(2, ml.split("<mstyle scriptlevel=\"-1\">").length-1, ml);
		assertTrue(ml.contains("notation=\"updiagonalstrike\""), ml);
		assertTrue(ml.contains("notation=\"downdiagonalstrike\""), ml);
	}

	@Test
	public void laTeXAndMathMLTabsWriteOtherFencesScriptsAndArrows()
	{
		JMathEditor edit = others();
		String ltx = EditorFixture.edt(() -> edit.getLaTeXData());
		assertTrue(ltx.contains("\\usepackage{stmaryrd}\n"), ltx);
		assertTrue(ltx.contains("$$\n\\left \\langle x\n\\right \\rangle \\left \\llbracket y\n\\right \\rrbracket "
			+"\\leftidx{_\\prime}{u}{}\\xrightleftharpoons[v]{}\n$$"), ltx);
		String ml = EditorFixture.edt(() -> edit.getMathMLOnlyData());
		assertTrue(ml.contains("<mo stretchy=\"true\">&#x21cb;</mo>"), ml);
	}

	/**
	 * A colour set over a fraction takes the numerator's own colour off its text, which then
	 * shows the fraction's; undo gives the text its own colour back and redo takes it off again.
	 */
	@Test
	public void colourOverAStructureUndoesAndRedoes()
	{
		JMathEditor edit = EditorFixture.newEquation();
		String[] xml = EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			EquationDocument doc = (EquationDocument)edit.getDocument();
			act(edit, EquationKit.actFractionFraction);
			edit.setColor(Color.RED);
			edit.replaceSelection("1");
			edit.select(0, doc.getLength()-1);
			edit.setColor(Color.RED);
			String set = kit.toXML(doc);
			edit.undo();
			String undone = kit.toXML(doc);
			edit.redo();
			String redone = kit.toXML(doc);
			edit.undo();
			edit.select(0, doc.getLength()-1);
			edit.setColor(Color.BLUE);
			return new String[] { set, undone, redone, kit.toXML(doc) };
		});
		String red = "<text color=\"#ff0000\" style=\"default\">\n1</text>";
		assertTrue(xml[0].contains("<fraction color=\"#ff0000\"") && !xml[0].contains(red), xml[0]);
		assertTrue(xml[1].contains(red), xml[1]);
		assertEquals(xml[0], xml[2]);
		assertTrue(xml[3].contains("<fraction color=\"#0000ff\"") && !xml[3].contains("#ff0000"), xml[3]);
	}

	/** A style set on typed text is taken off by undo and set again by redo. */
	@Test
	public void styleChangeUndoesAndRedoes()
	{
		JMathEditor edit = EditorFixture.newEquation();
		String[] xml = EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			EquationDocument doc = (EquationDocument)edit.getDocument();
			edit.replaceSelection("ab");
			edit.select(0, 2);
			edit.setSelectionStyle(EquationDocument.S_FUNCTION);
			String set = kit.toXML(doc);
			edit.undo();
			String undone = kit.toXML(doc);
			edit.redo();
			return new String[] { set, undone, kit.toXML(doc) };
		});
		assertTrue(xml[0].contains("<text style=\"function\">\nab</text>"), xml[0]);
		assertTrue(xml[1].contains("<text style=\"default\">\nab</text>"), xml[1]);
		assertEquals(xml[0], xml[2]);
	}

	/**
	 * Saves as File > Save does, starts a new equation, and opens the file as File > Open does:
	 * the equation gives the same XML, and each of its simple elements ends with its only
	 * newline, which in an empty slot is a plain leaf. Returns the equation's XML.
	 */
	private String roundTrip(JMathEditor edit, String name) throws Exception
	{
		String path = dir.resolve(name).toString();
		String before = EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			EquationDocument doc = (EquationDocument)edit.getDocument();
			try (Writer out = new FileWriter(path))
			{
				if( name.endsWith(".tex") )
					kit.writeLaTeX(out, doc);
				else
					kit.write(out, doc);
			}
			kit.newDocument(edit);
			return kit.toXML(doc);
		});
		EquationDocument dnew = EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			EquationDocument doc = (EquationDocument)kit.createDefaultDocument();
			if( name.endsWith(".tex") )
				kit.readLaTeX(path, doc, 0);
			else
				kit.read(path, doc, 0);
			edit.setDocument(doc);
			return doc;
		});
		String after = EditorFixture.edt(() -> ((EquationKit)edit.getEditorKit()).toXML(dnew));
		assertTrue(parse(before).isEqualNode(parse(after)), before+"\n----\n"+after);
		assertSimpleEnds(dnew, dnew.getDefaultRootElement());
		return before;
	}

	/** Attribute order aside, XML is the same when the parsed trees are equal. */
	private static org.w3c.dom.Element parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static void assertSimpleEnds(EquationDocument doc, Element e) throws Exception
	{
		if( e instanceof EquationDocument.SimpleElement && !(e instanceof EquationDocument.Row) )
		{
			String txt = doc.getText(e.getStartOffset(), e.getEndOffset()-e.getStartOffset());
			assertEquals(txt.length()-1, txt.indexOf('\n'), txt);
			if( txt.length()==1 )
				assertEquals("content", e.getElement(0).getName());
		}
		else
			for( int i=0; i<e.getElementCount(); i++ )
				assertSimpleEnds(doc, e.getElement(i));
	}

	/**
	 * Text, a red letter, a fraction with a symbol over an empty denominator, sin²x from the
	 * function popup, a letter with scripts on both sides, a large sum, an over-arrow, two
	 * cross-outs, a large superscript and a space, each put in the way the toolbar does.
	 */
	private static JMathEditor build()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			edit.replaceSelection("ab");
			edit.setColor(Color.RED);
			edit.replaceSelection("x");
			edit.setColor(Color.BLACK);
			act(edit, EquationKit.actFractionFraction);
			edit.replaceSelection("1");
			act(edit, EquationKit.actSymbolGrkSmall[0]);
			atEnd(edit, named(EquationKit.FunctionWithSuperAction.ALL, "sin_square_x"));
			atEnd(edit, EquationKit.actSubSupLeftSubSuperOnly);
			edit.replaceSelection("i");
			atEnd(edit, null);
			edit.replaceSelection("y");
			act(edit, EquationKit.actSubSupSuperOnly);
			edit.replaceSelection("j");
			atEnd(edit, EquationKit.actOverUnderOverUnderLarge);
			edit.setCaretPosition(edit.getCaretPosition()+2);
			act(edit, EquationKit.actSymbolOp[0x11]);
			atEnd(edit, EquationKit.actEmbellishedTopShortRightSingleArrow);
			edit.replaceSelection("v");
			atEnd(edit, EquationKit.actEmbellishedTopCrossSlash);
			edit.replaceSelection("z");
			atEnd(edit, EquationKit.actEmbellishedTopCrossBackSlash);
			edit.replaceSelection("u");
			atEnd(edit, EquationKit.actSubSupSuperLarge);
			atEnd(edit, EquationKit.actSpace5);
			edit.replaceSelection("w");
			return null;
		});
		return edit;
	}

	/**
	 * An angle-bracket fence around x, a double-bracket fence around y, a prime before u as a left
	 * subscript, and v under a short-long single arrow; the last two go in through the document as
	 * the actions put theirs, since no toolbar item gives that position or that arrow.
	 */
	private static JMathEditor others()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			EquationDocument doc = (EquationDocument)edit.getDocument();
			act(edit, EquationKit.actFence[2]);
			edit.replaceSelection("x");
			atEnd(edit, EquationKit.actFence[8]);
			edit.replaceSelection("y");
			int p = doc.getLength()-1;
			doc.insertOverUnderSymbol(p, new SimpleAttributeSet(), 65, 0x2032, 5);
			edit.setCaretPosition(p+1);
			edit.replaceSelection("u");
			SimpleAttributeSet arrow = new SimpleAttributeSet();
			StyleConstantsExt.setEmbelish(arrow, new EmStyle(EmStyle.SHORTLONGSINGLEARROW, 0, 0, 1, 0));
			p = doc.getLength()-1;
			doc.insertEmbellishedElement(p, arrow, 60);
			edit.setCaretPosition(p+1);
			edit.replaceSelection("v");
			return null;
		});
		return edit;
	}

	/** Puts the caret at the end of the equation, then runs the action, if any. */
	private static void atEnd(JMathEditor edit, Action a)
	{
		edit.setCaretPosition(edit.getDocument().getLength()-1);
		if( a!=null )
			act(edit, a);
	}

	private static void act(JMathEditor edit, Action a)
	{
		a.actionPerformed(new ActionEvent(edit, ActionEvent.ACTION_PERFORMED, null));
	}

	private static Action named(java.util.List<Action> actions, String name)
	{
		for( Action a : actions )
			if( name.equals(a.getValue(Action.NAME)) )
				return a;
		throw new IllegalArgumentException(name);
	}
}
