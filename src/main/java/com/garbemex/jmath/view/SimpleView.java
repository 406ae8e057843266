/*
 * Lays out a horizontal row of equation child views, placing them on a shared baseline and
 * widening the gaps between neighbours. getBoundView picks the innermost non-empty view at each
 * side of a child, and getInterSpace turns a neighbouring pair into a gap in pixels.
 * calculateMajorAxisRequirements adds the total gap to the row's size, and layoutMajorAxis shifts
 * each child by the gap built up so far, so the two loops must stay in step. Layout on the
 * vertical axis records baseLineOffset for callers. paint fills the selection colour only when the
 * whole view lies inside a highlight, then paints the children.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

import javax.swing.SizeRequirements;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class SimpleView extends BoxView implements EquationView {

	public SimpleView(Element elem) {
		super(elem, X_AXIS);
	}

	/**
	 * Falls back to the nearest EquationView ancestor's colour, stopping at a DocumentView, and
	 * finally to black.
	 */
	public Color getColor() {
		Color c = (Color) getAttributes().getAttribute(StyleConstants.Foreground);
		if (c != null)
			return c;
		else {
			View v = getParent();
			if (v != null && !(v instanceof DocumentView))
				if (v instanceof EquationView)
					return ((EquationView) v).getColor();
		}
		return Color.black;
	}

	/**
	 * Attributes are read from the parent view rather than this view's element, so a detached view
	 * has null attributes.
	 */
	public AttributeSet getAttributes() {
		View p = getParent();
		return (p != null) ? p.getAttributes() : null;
	}

	/**
	 * Only levels above 1 count as script, so level 1 is treated like the base level.
	 */
	public boolean isScript() {
		if (((EquationDocument.EquationElement) getElement()).getScriptLevel() > 1)
			return true;
		else
			return false;
	}

	public int getScriptLevel() {
		return ((EquationDocument.EquationElement) getElement()).getScriptLevel();
	}

	/**
	 * Distance from the top of this view's allocation to the first child's baseline, set by
	 * layoutMinorAxis and zero until then.
	 */
	private int baseLineOffset;

	public int getBaseLineOffset() {
		return baseLineOffset;
	}

	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
		Rectangle r = a.getBounds();
		View v = getViewAtPosition(pos, r);
		// Non-leaf children place the caret themselves; for leaf children the default box is
		// stretched below.
		if (v != null && !v.getElement().isLeaf())
			return super.modelToView(pos, a, b);
		r = a.getBounds();
		int height = r.height;
		int y = r.y;
		// Keeps the x and width from the default mapping but gives the caret this view's full y
		// and height, so it spans the whole row.
		Shape loc = super.modelToView(pos, a, b);
		r = loc.getBounds();
		r.height = height;
		r.y = y;
		return r;
	}

	private boolean isSpaced(View v) {
		if (v instanceof SymbolView)
			return ((SymbolView) v).isSpaced();
		if (v instanceof LabelView && ((LabelView) v).getStyleName().equals("function"))
			return true;
		return false;
	}

	private boolean isFirstOp(int n) {
		View v = getView(n);
		if (n == 0) {
			if (this instanceof RowView)
				return true;
			else if (getParent().getView(0) == this)
				return true;
		}
		if (v instanceof SimpleView)
			if (v.getViewCount() > 1)
				return false;
		if (n > 1) {
			View prev = getView(n - 1);
			if (prev instanceof SymbolView) {
				try {
					if (getDocument().getText(prev.getStartOffset(), 1).equals("="))
						return true;
				} catch (BadLocationException e) {
				}
			} else
				return false;
		} else
			return false;
		return false;
	}

	public boolean isEmpty() {
		if (getViewCount() == 1) {
			View v = getView(0);
			if (v instanceof LabelView && ((LabelView) v).isEmpty())
				return true;
		}
		return false;
	}

	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMajorAxis(targetSpan, axis, offsets, spans);
		int extra = 0;
		View prev = getBoundView(0, false);
		// The running total of gaps pushes every later child right: with gaps of 2 and 3 between
		// three children, the offsets grow by 0, 2 and 5. A null bound view (an empty child) adds
		// no gap and leaves prev unchanged, so the spacing skips over it.
		for (int i = 0; i < offsets.length; i++) {
			if (i > 0 && i < offsets.length) {
				View next = getBoundView(i, true);
				if (next != null) {
					extra += (int) getInterSpace(prev, next);
					prev = getBoundView(i, false);
				}
			}
			offsets[i] += extra;
		}
	}

	public float getPreferredSpan(int axis) {
		return super.getPreferredSpan(axis);
	}

	protected float getBasicSpace() {
		if (isScript())
			return EquationKit.SP_SCRIPTSPACE;
		else
			return EquationKit.SP_BASICSPACE;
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

	/**
	 * Children are aligned on their baselines, and the first child's baseline becomes this row's:
	 * with offset 4, span 20 and alignment 0.75 it is 4 + 15 = 19.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		baselineLayout(targetSpan, axis, offsets, spans);
		if (offsets.length > 0) {
			float a = getView(0).getAlignment(Y_AXIS);
			baseLineOffset = (int) (offsets[0] + a * spans[0]);
		}
	}

	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
		return baselineRequirements(axis, r);
	}

	/**
	 * For a nested SimpleView, returns its first (left true) or last non-empty child, so spacing
	 * depends on the symbol actually at that edge. Returns null when the nested view is empty, and
	 * the nested view itself when every child is an empty label.
	 */
	protected View getBoundView(int n, boolean left) {
		View v = getView(n);
		if (v instanceof SimpleView) {
			if (((SimpleView) v).isEmpty())
				return null;
			if (left) {
				for (int i = 0; i < v.getViewCount(); i++) {
					View vc = v.getView(i);
					if (!(vc instanceof LabelView))
						return vc;
					if (!((LabelView) vc).isEmpty())
						return vc;
				}
				return v;
			} else {
				for (int i = v.getViewCount() - 1; i >= 0; i--) {
					View vc = v.getView(i);
					if (!(vc instanceof LabelView))
						return vc;
					if (!((LabelView) vc).isEmpty())
						return vc;
				}
				return v;
			}
		} else
			return v;
	}

	/**
	 * Reads only the last child; views of other kinds give 0.
	 */
	public float getTrailing() {
		View en = getView(getViewCount() - 1);
		if (en instanceof LabelView)
			return ((LabelView) en).getTrailing();
		else
			return 0;
	}

	public float getLeading() {
		View st = getView(0);
		if (st instanceof LabelView)
			return ((LabelView) st).getLeading();
		else
			return 0;
	}

	public String getStyleName() {
		AttributeSet a = getAttributes();
		Style st = (Style) a.getAttribute(StyleConstants.ResolveAttribute);
		if (st == null)
			return "";
		return st.getName();
	}

	/**
	 * Takes the font from the enclosing RowGroupView, either the parent or the grandparent through
	 * a RowView, and returns null elsewhere.
	 */
	public Font getFont() {
		View prnt = getParent();
		if (prnt instanceof RowView)
			return ((RowGroupView) prnt.getParent()).getFont();
		if (prnt instanceof RowGroupView)
			return ((RowGroupView) prnt).getFont();
		return null;
	}

	/**
	 * Always reports -1 instead of finding a position above or below.
	 */
	protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
		return -1;
	}

	/**
	 * A fixed side wins over a non-fixed one: a left view with a fixed right space of 3 and a
	 * right view with a non-fixed left space of 5 give 3. Otherwise the larger is used, here 5.
	 * Views that are not EquationViews count as 0, and an empty label on either side removes the
	 * gap.
	 */
	private float getInterSpace(View left, View right) {
		float r = 0;
		float l = 0;
		boolean rf = false;
		boolean lf = false;
		if (left != null && right != null) {
			if (left instanceof EquationView) {
				r = ((EquationView) left).getRightSpace();
				rf = ((EquationView) left).isRightSpaceFixed();
			}
			if (right instanceof EquationView) {
				l = ((EquationView) right).getLeftSpace();
				lf = ((EquationView) right).isLeftSpaceFixed();
			}
			if (left instanceof LabelView && ((LabelView) left).isEmpty())
				return 0;
			if (right instanceof LabelView && ((LabelView) right).isEmpty())
				return 0;
			if (lf && !rf)
				return l;
			if (rf && !lf)
				return r;
			return Math.max(l, r);
		} else
			return 0;
	}

	/**
	 * Must use the same neighbour walk as layoutMajorAxis so that the room requested matches the
	 * offsets added during layout.
	 */
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
		SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);

		// Add the spacing between neighbouring children
		int extra = 0;
		View prev = getBoundView(0, false);
		int vc = getViewCount();
		for (int i = 1; i < vc; i++) {
			View next = getBoundView(i, true);
			if (next != null) {
				extra += (int) getInterSpace(prev, next);
				prev = getBoundView(i, false);
			}
		}
		// The gap total is added to minimum, preferred and maximum alike, so the row never shrinks
		// into its spacing.
		req.maximum += extra;
		req.minimum += extra;
		req.preferred += extra;
		return req;
	}

	protected View getViewAtPoint(int x, int y, Rectangle alloc) {
		return super.getViewAtPoint(x, y, alloc);
	}

	/**
	 * Searches from the last child backwards and returns the first child whose range holds pos;
	 * positions outside this view give -1.
	 */
	protected int getViewIndexAtPosition(int pos) {
		if (pos >= getStartOffset() && pos < getEndOffset()) {
			for (int counter = getViewCount() - 1; counter >= 0; counter--) {
				View v = getView(counter);
				if (pos >= v.getStartOffset() && pos < v.getEndOffset()) {
					return counter;
				}
			}
			return -1;
		}
		return -1;
	}

	public void paint(Graphics g, Shape allocation) {
		Rectangle alloc = ((allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds());
		Container c = getContainer();
		Color backColor = null;
		Color foreColor = getColor();
		if (foreColor == null)
			foreColor = Color.black;
		Graphics2D g2d = (Graphics2D) g;
		if (c instanceof JTextComponent) {
			JTextComponent tc = (JTextComponent) c;
			Highlighter hl = tc.getHighlighter();
			if (hl instanceof LayeredHighlighter) {
				Highlighter.Highlight[] highlights = hl.getHighlights();
				for (int i = 0; i < highlights.length; i++) {
					Highlighter.Highlight hi = highlights[i];
					// Background is filled only when this view's whole range lies inside a
					// highlight; partly selected views get no fill here.
					if (getStartOffset() >= hi.getStartOffset() && getEndOffset() <= hi.getEndOffset()) {
						backColor = tc.getSelectionColor();
					}
				}
			}
		}
		// Printing skips the selection fill.
		if (backColor != null && !Utils.isPrinter(g2d)) {
			g2d.setColor(backColor);
			g2d.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
		}

		super.paint(g, allocation);
	}

	protected void forwardUpdate(DocumentEvent.ElementChange ec, DocumentEvent e, Shape a, ViewFactory f) {
		// Update any of the children that should change. The
		// forwardUpdateToView call is used so that if the child is
		// broken, it will propagate the update to the appropriate
		// view.
		int axis = getAxis();
		boolean wasValid = isLayoutValid(axis);
		int pos = e.getOffset();

		// Determine the current range and offset.
		int index0 = getViewIndex(pos, Position.Bias.Forward);
		// A removal at or past the end still updates the last child.
		if ((index0 == -1) && (e.getType() == DocumentEvent.EventType.REMOVE) && (pos >= getEndOffset()))
			index0 = getViewCount() - 1;

		int index1 = index0;
		View v = (index0 >= 0) ? getView(index0) : null;
		// An edit starting exactly at a child's start also updates the previous child.
		if ((v != null) && (v.getStartOffset() == pos && pos > 0)) {
			index0 = Math.max(index0 - 1, 0);
		}
		if (e.getType() != DocumentEvent.EventType.REMOVE) {
			// Make sure index1 goes at least one past the end, most
			// of the time we want to forward the update to a new view
			// so that it forces a repaint.
			index1 = getViewIndex(pos + e.getLength(), Position.Bias.Forward);
			if (index1 < 0) {
				index1 = getViewCount() - 1;
			}
		}

		// hole0..hole1 covers newly added child indexes, which the loop skips; with nothing added
		// the hole sits past index1 and skips nothing.
		int hole0 = index1 + 1;
		int hole1 = hole0;
		Element[] added = (ec != null) ? ec.getChildrenAdded() : null;
		if (added != null && added.length > 0) {
			hole0 = ec.getIndex();
			hole1 = hole0 + added.length - 1;
		}

		// In order to properly propagate insert/removes occurring at the
		// end of the view we always forward the update to the first
		// view, if e results in a real update the view should cause
		// repaint.
		index0 = Math.max(index0, 0);
		for (int i = index0; i <= index1; i++) {
			if (i >= hole0 && i <= hole1) {
				// Do no updates to the insertion.
				// Added views are already updated on creation.
				continue;
			}
			v = getView(i);
			if (v != null) {
				Shape childAlloc = getChildAllocation(i, a);
				forwardUpdateToView(v, e, childAlloc, f);
			}
		}

		// If forwarding invalidated the layout, repaints from the changed child's offset to the
		// far edge, since every later child may have moved.
		if (wasValid && !isLayoutValid(axis)) {
			Component c = getContainer();
			if (a != null && c != null) {
				pos = e.getOffset();
				int index = getViewIndexAtPosition(pos);
				if (index < 0)
					return;
				Rectangle alloc = getInsideAllocation(a);
				if (axis == X_AXIS) {
					alloc.x += getOffset(axis, index);
					alloc.width -= getOffset(axis, index);
				} else {
					alloc.y += getOffset(axis, index);
					alloc.height -= getOffset(axis, index);

				}
				c.repaint(alloc.x, alloc.y, alloc.width, alloc.height);
			}
		}
	}

	public SubSupShift getRightSubSupShiftX() {
		// Backward bias at the end offset selects the last child.
		int ind = getViewIndex(getEndOffset(), Position.Bias.Backward);
		if (ind >= 0) {
			View v = getView(ind);
			if (v instanceof LabelView) {
				return ((LabelView) v).getRightSubSupShiftX();
			}
		}
		return new EquationView.SubSupShift(0, 0);
	}

	public SubSupShift getLeftSubSupShiftX() {
		int ind = getViewIndex(getStartOffset(), Position.Bias.Forward);
		if (ind >= 0) {
			View v = getView(ind);
			if (v instanceof LabelView)
				return ((LabelView) v).getLeftSubSupShiftX();
		}
		return new EquationView.SubSupShift(0, 0);
	}

	public Point2D getOverShift() {
		// Over and under shifts come from the first child only; other kinds give a zero shift.
		View v = getView(0);
		if (v instanceof LabelView)
			return ((LabelView) v).getOverShift();
		else
			return new Point2D.Float(0, 0);
	}

	public Point2D getUnderShift() {
		View v = getView(0);
		if (v instanceof LabelView)
			return ((LabelView) v).getUnderShift();
		else
			return new Point2D.Float(0, 0);
	}
}
