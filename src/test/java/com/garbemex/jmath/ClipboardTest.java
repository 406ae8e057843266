/*
 * Runs copy, cut and paste through the editor's transfer handler with a private Clipboard, on the
 * event thread via EditorFixture.edt, and checks the document's serialized form before and after
 * each step.
 */
package com.garbemex.jmath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;

import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

class ClipboardTest
{
	/** A fraction a/b and the letter x after it, typed into a new equation and selected. */
	private static JMathEditor fractionAndLetter()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			EquationKit.actFractionDivision.actionPerformed(new ActionEvent(edit, ActionEvent.ACTION_PERFORMED, ""));
			edit.replaceSelection("a");
			edit.setCaretPosition(edit.getCaretPosition()+1);
			edit.replaceSelection("b");
			edit.setCaretPosition(edit.getCaretPosition()+1);
			edit.replaceSelection("x");
			// Extends the selection from the caret back to the start, so the whole typed content
			// is selected.
			edit.moveCaretPosition(0);
			return null;
		});
		return edit;
	}

	@Test
	void copyThenPasteInsertsTheSameFractionAndLetter()
	{
		JMathEditor edit = fractionAndLetter();
		EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			EquationDocument doc = (EquationDocument)edit.getDocument();
			String before = kit.toXML(doc);
			Clipboard clip = new Clipboard("test");
			// With COPY the selection stays in the document, since only a MOVE makes exportDone
			// remove it.
			edit.getTransferHandler().exportToClipboard(edit, clip, TransferHandler.COPY);
			// Collapses the selection to its end, so the paste inserts after the copied content
			// and does not replace it.
			edit.setCaretPosition(edit.getSelectionEnd());
			// The standard TransferSupport entry point passes the component and transferable on to
			// importData.
			assertTrue(edit.getTransferHandler().importData(new TransferHandler.TransferSupport(edit, clip.getContents(null))));
			// The row now holds the fraction and the x twice.
			int rowEnd = before.lastIndexOf("</row>");
			// The offset skips "<row>" and the one character after it; the expected XML repeats
			// this row content once more before the last "</row>".
			String row = before.substring(before.indexOf("<row>")+6, rowEnd);
			assertEquals(before.substring(0, rowEnd)+row+before.substring(rowEnd), kit.toXML(doc));
			return null;
		});
	}

	@Test
	void cutRemovesTheSelectionAndPasteBringsItBack()
	{
		JMathEditor edit = fractionAndLetter();
		EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			EquationDocument doc = (EquationDocument)edit.getDocument();
			String before = kit.toMathML(doc);
			Clipboard clip = new Clipboard("test");
			// MOVE makes exportDone remove the copied range from the document.
			edit.getTransferHandler().exportToClipboard(edit, clip, TransferHandler.MOVE);
			// An empty equation
			assertEquals(1, doc.getLength());
			assertTrue(edit.getTransferHandler().importData(new TransferHandler.TransferSupport(edit, clip.getContents(null))));
			assertEquals(before, kit.toMathML(doc));
			return null;
		});
	}

	/**
	 * Select All over an equation that ends in a root; the removal keeps the closing newline, and
	 * the paste goes before it.
	 */
	@Test
	void pasteOverSelectAllReplacesItAndAnotherPasteAppends()
	{
		JMathEditor edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			edit.replaceSelection("a+b");
			EquationKit.actRootRoot.actionPerformed(new ActionEvent(edit, ActionEvent.ACTION_PERFORMED, ""));
			edit.replaceSelection("2");
			edit.selectAll();
			Clipboard clip = new Clipboard("test");
			edit.getTransferHandler().exportToClipboard(edit, clip, TransferHandler.COPY);
			// The first paste replaces the selected whole equation, and since the caret ends after
			// what was inserted, the second paste appends a copy.
			for( String expected : new String[] { "a+b\\sqrt{2}", "a+b\\sqrt{2}a+b\\sqrt{2}" } )
			{
				assertTrue(edit.getTransferHandler().importData(new TransferHandler.TransferSupport(edit, clip.getContents(null))));
				assertTrue(edit.getLaTeXData().contains("$$\n"+expected+"\n$$"), edit.getLaTeXData());
			}
			return null;
		});
	}
}
