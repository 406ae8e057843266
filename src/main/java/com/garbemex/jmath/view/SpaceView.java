/*
 * Shows an explicit blank in an equation, with its width and height taken from space attributes
 * and measured against the letter M in the font for its style and script level. getPreferredSpan
 * combines a Dimension from StyleConstantsExt with a base size from the font: the M advance width
 * across and the line height down. On screen it draws a bracket under the space so that the blank
 * can be seen, and when printing it draws nothing.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.Dimension;
import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;
import com.garbemex.jmath.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

public class SpaceView extends IconView implements EquationView {
	/**
	 * Colour of the on-screen bracket marker.
	 */
	public static Color SPACE_COLOR = new Color(96, 96, 128);

	public SpaceView(Element elem) {
		super(elem);
	}

	public String getStyleName() {
		AttributeSet a = getAttributes();
		Style st = (Style) a.getAttribute(StyleConstants.ResolveAttribute);
		if (st == null)
			return "";
		return st.getName();
	}

	/**
	 * The font depends on the parent EquationElement's script level and this view's style name;
	 * other parents give null, which the size methods below do not handle.
	 */
	public Font getFont() {
		Element parent = getElement().getParentElement();
		if (parent instanceof EquationDocument.EquationElement) {
			int lvl = ((EquationDocument.EquationElement) parent).getScriptLevel();
			String style = getStyleName();
			return EquationKit.getDepoFont(style, lvl);
		} else
			return null;
	}

	protected float getBaseHeight() {
		LineMetrics lm = getFont().getLineMetrics("M", Utils.getFontRenderContext(this));
		return lm.getHeight();
	}

	/**
	 * Needs a Graphics from the hosting component; the graphics is disposed once the metrics have
	 * been taken.
	 */
	protected float getBaseWidth() {
		Graphics2D g = (Graphics2D) getGraphics();
		FontMetrics fm = g.getFontMetrics(getFont());
		g.dispose();
		return fm.charWidth('M');
	}

	protected Dimension getWidth() {
		return StyleConstantsExt.getSpaceWidth(getAttributes());
	}

	protected Dimension getHeight() {
		return StyleConstantsExt.getSpaceHeight(getAttributes());
	}

	public float getPreferredSpan(int axis) {
		if (axis == X_AXIS) {
			Dimension d = getWidth();
			// The M width serves as the base for converting the width Dimension, so a width given
			// relative to the font scales with the script level.
			return d.getTwips(getBaseWidth());
		} else {
			Dimension d = getHeight();
			return d.getTwips(getBaseHeight());
		}

	}

	/**
	 * A fixed negative alignment on every axis, used when this view is aligned on a baseline.
	 */
	public float getAlignment(int axis) {
		return -0.3f;
	}

	public void paint(Graphics g, Shape a) {
		Graphics2D g2d = (Graphics2D) g;
		if (!Utils.isPrinter(g2d)) {
			Rectangle alloc = ((a instanceof Rectangle) ? (Rectangle) a : a.getBounds());
			g2d.setColor(SPACE_COLOR);
			g2d.setStroke(new BasicStroke(5.0f));
			// The bottom edge and two 20-pixel uprights form a bracket under the space; the
			// 5-pixel stroke is set on the shared graphics and is not restored.
			g2d.drawLine(alloc.x, alloc.y + alloc.height, alloc.x + alloc.width, alloc.y + alloc.height);
			g2d.drawLine(alloc.x, alloc.y + alloc.height, alloc.x, alloc.y + alloc.height - 20);
			g2d.drawLine(alloc.x + alloc.width, alloc.y + alloc.height, alloc.x + alloc.width, alloc.y + alloc.height - 20);
		}
	}

	public float getLeftSpace() {
		return 0;
	}

	public float getRightSpace() {
		return 0;
	}

	public boolean isLeftSpaceFixed() {
		return false;
	}

	public boolean isRightSpaceFixed() {
		return false;
	}

	public SubSupShift getRightSubSupShiftX() {
		return null;
	}

	public SubSupShift getLeftSubSupShiftX() {
		return null;
	}

	public Color getColor() {
		return Color.WHITE;
	}
}
