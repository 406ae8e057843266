package com.garbemex.jmath.view;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;

import com.garbemex.jmath.Utils;

/**
 * Glyph painter for the equation LabelViews. Text is measured in twips, with the render context of
 * the view's own graphics rather than the zoomed graphics that DocumentView paints with, so sizes
 * do not change with the zoom. Nothing is kept per view: one painter serves every view and
 * fragment, and reads the view's offsets, text and font on each call.
 */
public class ScaledPainter extends GlyphView.GlyphPainter {

	public GlyphView.GlyphPainter getPainter(GlyphView v, int p0, int p1) {
		return this;
	}

	/**
	 * Glyphs for the text from p0 to p1.
	 */
	private GlyphVector getGlyphs(GlyphView v, int p0, int p1) {
		FontRenderContext frc = Utils.getFontRenderContext(v);
		return v.getFont().createGlyphVector(frc, getText(v, p0, p1));
	}

	/**
	 * The text from p0 to p1. The newline that ends a simple element's last run is left out, so it
	 * has no width and is not drawn.
	 */
	private String getText(GlyphView v, int p0, int p1) {
		Segment s = v.getText(p0, p1);
		int n = s.count;
		if (n > 0 && s.array[s.offset + n - 1] == '\n')
			n--;
		return new String(s.array, s.offset, n);
	}

	/**
	 * Ink left of the text's origin. Example: an italic j whose ink starts 27 left of the origin
	 * gives 27; empty text has no ink and gives 0.
	 */
	public float getLeading(LabelView v) {
		Rectangle2D r = getGlyphs(v, v.getStartOffset(), v.getEndOffset()).getVisualBounds();
		return (float) Math.max(0, -r.getX());
	}

	/**
	 * Ink right of the text's advance, as for an italic f.
	 */
	public float getTrailing(LabelView v) {
		GlyphVector gv = getGlyphs(v, v.getStartOffset(), v.getEndOffset());
		Rectangle2D r = gv.getVisualBounds();
		return (float) Math.max(0, r.getMaxX() - gv.getGlyphPosition(gv.getNumGlyphs()).getX());
	}

	public float getSpan(GlyphView v, int p0, int p1, TabExpander e, float x) {
		GlyphVector gv = getGlyphs(v, p0, p1);
		return (float) gv.getGlyphPosition(gv.getNumGlyphs()).getX();
	}

	public float getHeight(GlyphView v) {
		return ((LabelView) v).getVisualHeight();
	}

	public float getAscent(GlyphView v) {
		return ((LabelView) v).getAscent();
	}

	public float getDescent(GlyphView v) {
		return ((LabelView) v).getDescent();
	}

	/**
	 * a is the whole view's allocation; the text from p0 to p1 starts after the span before p0.
	 * It is drawn as a string, so that the vector exports can write it as text.
	 */
	public void paint(GlyphView v, Graphics g, Shape a, int p0, int p1) {
		Rectangle alloc = a.getBounds();
		float x = alloc.x + getSpan(v, v.getStartOffset(), p0, null, alloc.x);
		float y = alloc.y + getAscent(v);
		g.setFont(v.getFont());
		((Graphics2D) g).drawString(getText(v, p0, p1), x, y);
	}

	public Shape modelToView(GlyphView v, int pos, Position.Bias bias, Shape a) throws BadLocationException {
		int p0 = v.getStartOffset();
		if (pos < p0 || pos > v.getEndOffset())
			throw new BadLocationException("modelToView - can't convert", pos);
		Rectangle alloc = a.getBounds();
		int x = alloc.x + (int) getSpan(v, p0, pos, null, alloc.x);
		return new Rectangle(x, alloc.y, 0, alloc.height);
	}

	/**
	 * The character boundary nearest to x. A run that ends in a newline never returns the
	 * position after it.
	 */
	public int viewToModel(GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn) {
		int p0 = v.getStartOffset();
		int p1 = v.getEndOffset();
		GlyphVector gv = getGlyphs(v, p0, p1);
		int n = gv.getNumGlyphs();
		float dx = x - a.getBounds().x;
		int i = 0;
		while (i < n && dx > (gv.getGlyphPosition(i).getX() + gv.getGlyphPosition(i + 1).getX()) / 2)
			i++;
		biasReturn[0] = Position.Bias.Forward;
		return p0 + i;
	}

	/**
	 * The last position after p0 whose span still fits in len.
	 */
	public int getBoundedPosition(GlyphView v, int p0, float x, float len) {
		int p1 = v.getEndOffset();
		GlyphVector gv = getGlyphs(v, p0, p1);
		int i = 0;
		while (i < gv.getNumGlyphs() && gv.getGlyphPosition(i + 1).getX() <= len)
			i++;
		return p0 + i;
	}
}
