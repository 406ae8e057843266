package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.View;

public class SymbolView extends LabelView {
	public SymbolView(Element elem) {
		super(elem);
	}
	/**
	 * Spaced only when the attribute asks for it and isNonSpacedOp() doesn't veto it.
	 */
	public boolean isSpaced() {
		boolean isSp = StyleConstantsExt.getSpacedOp(getAttributes());
		if (isSp)
			return !isNonSpacedOp();
		return false;
	}

	public float getLeftSpace() {
		if (isSpaced())
			return getBasicSpace();
		return super.getLeftSpace();
	}

	public float getRightSpace() {
		if (isSpaced())
			return getBasicSpace();		
		return super.getRightSpace();
	}

	/**
	 * Returns an empty string if the element's range is not in the document.
	 */
	public String getSymbol() {
		EquationDocument.SymbolElement el = (EquationDocument.SymbolElement)getElement();
		try {
			return getDocument().getText(el.getStartOffset(), el.getEndOffset() - el.getStartOffset());
		} catch (BadLocationException e) {
			return "";
		}
	}

	/* decides if this view contains a symbol that is binary AND
	 * non-spaced operands. Such symbols:
	 * 1. are non-spaced when they are binary operands, for example inside a RowView
	 * 2. are supposed to be spaced -or- non-spaced when unary
	 * 3. if the operand follows a (,[,{,| brackets it is assumed to be unary
	 * Algorithm: traverse up the parent tree until the parent's parent is RowView then it is binary else unary
	 */
	private boolean isNonSpacedOp() {
		View v = this;
		View prnt = null;
		String symbol = getSymbol();
		//first check if operand is an (non-spaced) operand
		boolean basicOp = false;
		// Only symbols matching a basic op code can be non-spaced.
		for (int i=0;i<EquationKit.actSymbolOpBasic.length;i++) {
			if ((char)EquationKit.actSymbolOpBasic[i].getOpCode() == symbol.charAt(0)) {
				basicOp = true; break;
			}
		}
		if (!basicOp)
			return false;
		//not spaced only when binary
		while (v != null) {			
			prnt = v.getParent();
			if (prnt == null || prnt.getView(0) != v)
				break;
			if (prnt instanceof RowView)
				return true;
			v = prnt;
		}
		//if previous symbol is one of ([{| then non-spaced, spaced otherwise
		String prevChar = "";
		try {
			// An offset before the document start leaves prevChar empty, which leads to spaced.
			prevChar = getDocument().getText(getStartOffset() - 1, 1);
		} catch (BadLocationException e) {}
		if (prevChar.equals("(") || prevChar.equals("[") || prevChar.equals("{") || prevChar.equals("|"))
			return true;
		else if (prevChar.length() > 0) {
			//but if there is some other operand - non spaced
			for (int j=0;j<EquationKit.actSymbolOpBasic.length;j++) {
				if ((char)EquationKit.actSymbolOpBasic[j].getOpCode() == prevChar.charAt(0)) {
					return true;
				}
			}
		}
		return false;
	}
}
