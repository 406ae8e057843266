/*
 * Caret filter for the equation editor that keeps the dot at most one below the document length
 * and widens selections so they do not end partway through a compound element. When the two
 * selection ends lie in different branches, moveDot finds their common parent in the
 * EquationDocument and moves each end that sits inside a non-simple child to that child's
 * boundary. Arrow-key movement is left entirely to the text UI.
 */
package com.garbemex.jmath;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

public class NavigationFilter extends javax.swing.text.NavigationFilter
{
	
	/**
	 * Supplies the document for the length clamp; moveDot casts that document to EquationDocument,
	 * so the editor must hold one.
	 */
	JMathEditor editor;
	
	public NavigationFilter(JMathEditor editor)
	{
		super();
		this.editor=editor;
	}
	
	@Override
	public void setDot(FilterBypass bypass, int dot, Position.Bias bias) {
		// The caret is only kept before the closing newline, where an insert finds the last row.
		bypass.setDot(java.lang.Math.min(dot, editor.getDocument().getLength()-1), bias);
	}

	@Override
	public void moveDot(FilterBypass bypass, int dot, Position.Bias bias)
	{
		// The mark is the fixed end of the selection and dot is the moving end, kept before the
		// closing newline as in setDot.
		int start=bypass.getCaret().getMark();
		int end=java.lang.Math.min(dot, editor.getDocument().getLength()-1);
		EquationDocument doc=(EquationDocument)editor.getDocument();
		// Ends that share a branch need no widening and pass through unchanged.
		Element startBranch=doc.getBranchAt(start);
		Element endBranch=doc.getBranchAt(end);
		if(startBranch!=endBranch) //expand the selection to cover the common parent (if it exist)
		{
			Element common=doc.findCommonParent(start,end);
			// A row group holds rows, so each end is resolved two levels down: first the row
			// containing it, then that row's child at the offset.
			if(common instanceof EquationDocument.RowGroup)
			{
				int index=common.getElementIndex(start);
				Element startRow=common.getElement(index);
				index=common.getElementIndex(end);
				Element endRow=common.getElement(index);
				index=startRow.getElementIndex(start);
				Element startElement=startRow.getElement(index);
				index=endRow.getElementIndex(end);
				Element endElement=endRow.getElement(index);
				// Forward selections (start<end) move start to the element's beginning and end to
				// its end, and backward ones do the reverse. For start=5 and end=12, with elements
				// spanning 3..8 and 10..15, the result is 3 to 15. The end test reads the already
				// updated start.
				if(!(startElement instanceof EquationDocument.SimpleElement))
					start=(start<end)? startElement.getStartOffset() : startElement.getEndOffset();
				if(!(endElement instanceof EquationDocument.SimpleElement))
					end=(start<end)? endElement.getEndOffset() : endElement.getStartOffset();
			} else if(common instanceof EquationDocument.Row)
			{
				int index=common.getElementIndex(start);
				Element startElement=common.getElement(index);
				index=common.getElementIndex(end);
				Element endElement=common.getElement(index);
				if(!(startElement instanceof EquationDocument.SimpleElement))
					start=(start<end)? startElement.getStartOffset() : startElement.getEndOffset();
				if(!(endElement instanceof EquationDocument.SimpleElement))
					end=(start<end)? endElement.getEndOffset() : endElement.getStartOffset();
				
			}
			else if(!(common instanceof EquationDocument.SimpleElement))
			{
				// Any other non-simple parent is selected whole, oriented in the direction of the
				// drag.
				start=(start<end)? common.getStartOffset() : common.getEndOffset();
				end=(start<end)? common.getEndOffset() :common.getStartOffset();
			}
			
		}
		
		// setDot sets the mark at the possibly widened start, and moveDot then extends to end, so
		// the anchor itself can move outward.
		bypass.setDot(start, bias);
		bypass.moveDot(end, bias);				
	}
	
	

	@Override
	public int getNextVisualPositionFrom(JTextComponent text, int pos,
			Position.Bias bias, int direction, Position.Bias[] biasRet)
			throws BadLocationException {
		
		// Asks the component's UI directly for the next caret position, with no equation-specific
		// adjustment.
		return text.getUI().getNextVisualPositionFrom(text, pos, bias, 
				direction, biasRet);
	}


}
