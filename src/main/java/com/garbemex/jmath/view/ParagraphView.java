package com.garbemex.jmath.view;

import javax.swing.text.Element;

/**
 * View for branches named "paragraph", Swing's default branch name. It lays them out as Swing's
 * own paragraph does.
 */
public class ParagraphView extends javax.swing.text.ParagraphView {
	public ParagraphView(Element elem) {
		super(elem);
	}
}
