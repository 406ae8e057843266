package com.garbemex.jmath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * Cut, Copy and Paste for JMathEditor. A selection goes to the clipboard as the XHTML that
 * EquationKit.write gives for it, offered both as application/mathml+xml (the native format MATHML,
 * see JMathEditor's static block) and as plain text.
 */
public class EquationTransferHandler
extends TransferHandler
{
	// No representation class is named, so the data comes as an InputStream.
	private final static DataFlavor MATHML_FLAVOR = new DataFlavor("application/mathml+xml", "MathML");

	public int getSourceActions(JComponent c)
	{
		return COPY_OR_MOVE;
	}

	protected Transferable createTransferable(JComponent c)
	{
		JMathEditor edit = (JMathEditor)c;
		int start = edit.getSelectionStart();
		int end = edit.getSelectionEnd();
		if( start==end )
			return null;
		EquationDocument doc = (EquationDocument)edit.getDocument();
		StringWriter writer = new StringWriter();
		try
		{
			((EquationKit)edit.getEditorKit()).write(writer, doc, start, end-start);
			// Positions follow later edits, so exportDone removes what was copied even if the
			// document changed in between.
			return new EquationTransferable(doc.createPosition(start), doc.createPosition(end), writer.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	protected void exportDone(JComponent source, Transferable data, int action)
	{
		if( action!=MOVE || !(data instanceof EquationTransferable) )
			return;
		EquationTransferable t = (EquationTransferable)data;
		EquationDocument doc = (EquationDocument)((JMathEditor)source).getDocument();
		try
		{
			// EquationDocument.remove widens the range to whole structures.
			doc.remove(t.p0.getOffset(), t.p1.getOffset()-t.p0.getOffset());
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
	}

	public boolean canImport(JComponent comp, DataFlavor[] flavors)
	{
		if( !((JMathEditor)comp).isEditable() )
			return false;
		for( int i=0; i<flavors.length; i++ )
		{
			if( flavors[i].equals(MATHML_FLAVOR) || flavors[i].equals(DataFlavor.stringFlavor) )
				return true;
		}
		return false;
	}

	/**
	 * Replaces the selection with the data. Data holding the text/jmath script is read as an
	 * equation, anything else is inserted as text. The caret ends after what was inserted.
	 */
	public boolean importData(JComponent comp, Transferable t)
	{
		// The paste action calls this without asking canImport first.
		if( !canImport(comp, t.getTransferDataFlavors()) )
			return false;
		JMathEditor edit = (JMathEditor)comp;
		EquationDocument doc = (EquationDocument)edit.getDocument();
		EquationKit kit = (EquationKit)edit.getEditorKit();
		try
		{
			String data;
			if( t.isDataFlavorSupported(MATHML_FLAVOR) )
			{
				InputStream in = (InputStream)t.getTransferData(MATHML_FLAVOR);
				data = new String(in.readAllBytes(), "UTF-8");
				in.close();
			}
			else
				data = (String)t.getTransferData(DataFlavor.stringFlavor);
			boolean equation = data.indexOf("text/jmath")>=0;
			// Reading into a scratch document first makes data that does not parse fail before
			// the selection is removed.
			if( equation )
				kit.read(new StringReader(data), kit.createDefaultDocument(), 0);
			int start = edit.getSelectionStart();
			int end = edit.getSelectionEnd();
			if( start!=end )
				doc.remove(start, end-start);
			// remove may have widened the range, and the caret moved to where it began.
			int pos = edit.getCaretPosition();
			int length = doc.getLength();
			if( equation )
				kit.read(new StringReader(data), doc, pos);
			else
				doc.insertString(pos, data, edit.getInputAttributes());
			edit.setCaretPosition(pos+doc.getLength()-length);
			return true;
		}
		catch (UnsupportedFlavorException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The copied range as document positions, and its XHTML; a fresh stream for each request of
	 * the MathML flavor.
	 */
	static class EquationTransferable
	implements Transferable
	{
		Position p0;
		Position p1;
		String data;

		EquationTransferable(Position p0, Position p1, String data)
		{
			this.p0 = p0;
			this.p1 = p1;
			this.data = data;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { MATHML_FLAVOR, DataFlavor.stringFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return flavor.equals(MATHML_FLAVOR) || flavor.equals(DataFlavor.stringFlavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			if( flavor.equals(MATHML_FLAVOR) )
				return new ByteArrayInputStream(data.getBytes("UTF-8"));
			if( flavor.equals(DataFlavor.stringFlavor) )
				return data;
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
