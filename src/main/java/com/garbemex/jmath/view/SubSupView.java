/*
 * Lays out a base expression with a superscript above and a subscript below, or the scripts alone
 * when there is no base, in a grid of two columns and three rows. The constructor places each
 * child view into a cell. layout records the size of the neighbouring view when there is no base.
 * layoutCells then sets the cell positions, the total height and the vertical alignment.
 * getPreferredSpan and getAlignment report those figures. Caret moves pass between base and
 * scripts through the two visual-position overrides, and getCellAtPoint maps clicks to cells.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;
import com.garbemex.jmath.Utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.font.LineMetrics;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

public class SubSupView extends ColumnGridView {
	/**
	 * Child view indices: superscript first, then subscript, then base. A script that is absent
	 * keeps -1.
	 */
	protected int subIndex = -1;
	protected int supIndex = -1;
	protected int bodyIndex = -1;

	/**
	 * Set by layoutCells and returned as the Y span. It stays 0 until the first layout.
	 */
	protected int totalHeight = 0;
	protected float vAlign = 0.5f;
	protected boolean init = false;

	/**
	 * Horizontal script offsets copied from a neighbouring EquationView. They stay 0 unless layout
	 * finds one.
	 */
	protected int subShiftX = 0;
	protected int supShiftX = 0;
	protected int neighborHeight = 0;
	protected float neighborAlign = 0;

	public SubSupView(Element elem) {
		// Cells are addressed as cells[column][row]. Row 0 holds the superscript, row 1 the base
		// and row 2 the subscript.
		super(elem,3,2);
		//columns
		setColumn(0, 0, SM_MINIMUM);
		setColumn(1, 0, SM_MINIMUM);
		//rows
		setRow(0,0,SM_MINIMUM);
		setRow(1,0,SM_MINIMUM);
		setRow(2,0,SM_MINIMUM);

		int gaps = getGap();
		// The gap sits on the side of the script cell that faces the base. That is the right side
		// when the scripts are left-aligned, and the left side otherwise.
		Insets gap = (isLeftAligned()) ? new Insets(0,0, 0, gaps) : new Insets(0,gaps, 0, 0);		
		//row index
		int ind = 0;
		//column index and column alignment
		int scriptCol = 1, bodyCol = 0;
		int defaultAlign = HA_LEFT;
		//if left aligned send script to the left and align to the right
		if (isLeftAligned()) {
			scriptCol = 0; bodyCol = 1;
			defaultAlign = HA_RIGHT;
		}
		// With no base, the scripts use column 0 only and column 1 stays empty.
		if (isOnly())
			scriptCol = 0;
		
		if (hasSuper()) {
			supIndex = ind;
			// The third argument is the child view index. A subscript alone therefore becomes
			// child 0.
			setCell(0,scriptCol,ind,gap,defaultAlign,VA_CENTER);
			ind++;
		}
		if (hasSub()) {
			subIndex = ind;
			setCell(2,scriptCol,ind,gap,defaultAlign,VA_CENTER);
			ind++;
		}
		if (!isOnly())
			setCell(1,bodyCol,ind,gap,HA_CENTER,VA_CENTER);
		// Set even when there is no base. It then equals the script count and is not a valid
		// child, which is why getBodyView returns null in that case.
		bodyIndex = ind;
	}

	protected boolean isLeftAligned() {
		if (StyleConstantsExt.getSubSuperPosition(getAttributes()) == StyleConstantsExt.SSP_LEFT)
			return true;
		return false;
	}

	protected boolean isOnly() {
		int elementType = getElementType();
		if (elementType == StyleConstantsExt.E_SUBONLY ||
				elementType == StyleConstantsExt.E_SUPONLY ||
				elementType == StyleConstantsExt.E_SUBSUPONLY)
			return true;
		return false;
	}

	protected int getGap() {
		return (int)EquationKit.SP_OPWITHSUBSUPGAP.getTwips(getFont().getSize());
	}

	protected GridCell getSup() {
		if (isLeftAligned() || isOnly())
			return cells[0][0];
		return cells[1][0];
	}

	protected GridCell getSub() {
		if (isLeftAligned() || isOnly())
			return cells[0][2];
		return cells[1][2];
	}

	protected GridCell getBody() {
		if (isOnly())
			return null;
		if (isLeftAligned())
			return cells[1][1];
		return cells[0][1];
	}

	protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
		RowGroupView body = getBodyView();
		//entering this view from outside
		if (pos == -1 && direction == SwingConstants.EAST && !isOnly())
			return body.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
		if (pos == -1 && direction == SwingConstants.WEST && !isOnly())
			return body.getNextVisualPositionFrom(-1, b, a, SwingConstants.WEST, biasRet);
		if (pos == -1) {
			return getView(0).getNextVisualPositionFrom(-1, b, a, SwingConstants.WEST, biasRet);
		}

		int viewInd = getViewIndex(pos, b);
		if (viewInd < 0)
			return -1;
		//if this is the body and it asks how to get outside left, we're not allowed to do that
		if (viewInd == bodyIndex && direction == SwingConstants.WEST && pos == body.getStartOffset())
			return -1;
		return super.getNextEastWestVisualPositionFrom(pos, b, a, direction, biasRet);
	}

	protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) throws BadLocationException {
		RowGroupView sub = getSubView();
		RowGroupView sup = getSupView();
		RowGroupView body = getBodyView();

		if (pos == -1) {
			// Without a body the first script is entered.
			return (isOnly()) ? getView(0).getStartOffset() : body.getStartOffset();
		}
		int viewInd = getViewIndex(pos, b);
		if (viewInd < 0)
			return -1;
		//ask the child first
		int childPos = getView(viewInd).getNextVisualPositionFrom(pos, b, a, direction, biasRet);
		//got inside the child
		if (childPos >= 0)
			return childPos;
		//we are on the edge of the child
		if (direction == SwingConstants.SOUTH) {
			//we were in the superscript
			if (viewInd == supIndex) {
				biasRet[0] = Position.Bias.Forward;
				// From the superscript, moving south goes to the base if there is one, otherwise
				// to the subscript.
				if (!isOnly())
					return body.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
				if (subIndex >= 0)
					return sub.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
				//can't go anywhere
				return -1;
			} else if (viewInd == bodyIndex) {
				//we were in the body and we can go to the subscript
				if (subIndex < 0)
					return -1;
				biasRet[0] = Position.Bias.Forward;
				return sub.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
			} else
				//we were in the subscript - can't go anywhere
				return -1;
		} else if (direction == SwingConstants.NORTH) {
			//we were in the subscript
			if (viewInd == subIndex) {
				biasRet[0] = Position.Bias.Forward;
				if (!isOnly())
					return body.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
				if (supIndex >= 0)
					return sup.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
				//can't go anywhere
				return -1;
			} else if (viewInd == bodyIndex) {
				//we were in the body and we can go to the superscript
				if (supIndex < 0)
					return -1;
				biasRet[0] = Position.Bias.Forward;
				return sup.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
			} else
				//we were in the superscript - can't go anywhere
				return -1;
		} else 
			return super.getNextNorthSouthVisualPositionFrom(pos, b, a, direction, biasRet);
	}

	protected void layout(int width, int height) {
		// With no base, the neighbour's height and alignment stand in for the base in layoutCells.
		// With no neighbour, the font height and centre alignment are used.
		if (isOnly()) {
			View neighborView = getNeighbor();
			if (neighborView == null) {
				neighborHeight = (int)getBaseHeight();
				neighborAlign = 0.5f;
			} else {
				// These values are captured before super.layout so that layoutCells reads them in
				// the same pass.
				neighborHeight = (int)neighborView.getPreferredSpan(View.Y_AXIS);
				neighborAlign = neighborView.getAlignment(View.Y_AXIS);
				if (neighborView instanceof EquationView) {
					EquationView.SubSupShift shift = (isLeftAligned()) ? ((EquationView)neighborView).getLeftSubSupShiftX() : ((EquationView)neighborView).getRightSubSupShiftX();
					subShiftX = shift.subShift;
					supShiftX = shift.superShift;
				}
			}
			init = true;
		}
		super.layout(width, height);
	}

	protected boolean hasSub() {
		EquationDocument.SubSupElement el = (EquationDocument.SubSupElement)getElement();
		return el.isHasSub();
	}

	protected boolean hasSuper() {
		EquationDocument.SubSupElement el = (EquationDocument.SubSupElement)getElement();
		return el.isHasSup();
	}

	protected RowGroupView getSupView() {
		if (supIndex >= 0)
			return (RowGroupView)getView(supIndex);
		return null;
	}

	protected RowGroupView getSubView() {
		if (subIndex >= 0)
			return (RowGroupView)getView(subIndex);
		return null;
	}

	protected RowGroupView getBodyView() {
		if (isOnly())
			return null;
		return (RowGroupView)getView(bodyIndex);
	}

	public float getAlignment(int axis) {
		if (axis == View.X_AXIS) {
			return super.getAlignment(axis);
		}
		return vAlign;
	}

	//returns real font's height
	protected float getBaseHeight() {
		// Height of the current font's line metrics, measured on a sample string.
		LineMetrics lm = getFont().getLineMetrics("mA", Utils.getFontRenderContext(this));
		return lm.getHeight();
	}

	protected int getSubShift(int base) {
		return (int)EquationKit.SP_SUBSUPSUBSHIFT.getTwips(base);
	}
	protected int getSupShift(int base) {
		return (int)EquationKit.SP_SUBSUPSUPERSHIFT.getTwips(base);
	}

	//finds the neighbor to the left or to the right
	protected View getNeighbor() {
		View parent = getParent();
		if (!(parent instanceof RowView))
			parent = parent.getParent();
		// Right-hand scripts attach to what precedes them, so the lookup uses the offset before
		// the start. Left-hand scripts look past the end and use forward bias.
		int p = getStartOffset() - 1;
		if (isLeftAligned())
			p = getEndOffset() + 1;
		int ind = parent.getViewIndex(p, isLeftAligned() ? Position.Bias.Forward : Position.Bias.Backward);
		if (ind < 0)
			return null;
		return parent.getView(ind);
	}

	protected void layoutCells() {
		GridCell body = getBody();
		GridCell sub = getSub();
		GridCell sup = getSup();

		int Oph = (int)getBaseHeight();
		boolean isOnly = isOnly();
		if (isOnly)
			Oph = neighborHeight;
		int Bh = (isOnly) ? 0 : body.viewHeight;
		int scriptCol = 1, bodyCol = 1;

		RowGroupView subV = getSubView();
		RowGroupView supV = getSupView();
		RowGroupView bodyV = getBodyView();

		float Pa = (supV != null) ? supV.getAlignment(View.Y_AXIS) : .5f;
		float Sa = (subV != null) ? subV.getAlignment(View.Y_AXIS) : .5f;
		// Ba is the fraction of the base height above its alignment line. With no base it starts
		// at 1 and is then replaced by neighborAlign.
		float Ba = (isOnly) ? 1f : bodyV.getAlignment(View.Y_AXIS);
		
		if (hasSub()) {
			sub.width = sub.viewWidth + sub.margins.left + sub.margins.right;
			sub.height = sub.viewHeight + sub.margins.top + sub.margins.bottom;
		}
		if (hasSuper()) {
			sup.width = sup.viewWidth + sup.margins.left + sup.margins.right;
			sup.height = sup.viewHeight + sup.margins.top + sup.margins.bottom;
		}
		if (!isOnly) {
			body.width = body.viewWidth + body.margins.left + body.margins.right;
			body.height = body.viewHeight + body.margins.top + body.margins.bottom;
		} else {
			Ba = neighborAlign;
			Bh = Oph;
			scriptCol = 0;
		}
		//if left aligned send script to the left and align to the right
		if (isLeftAligned()) {
			scriptCol = 0; bodyCol = 1;
		}

		//shifts are based on the body's ascent
		int Ps = getSupShift((int)(Bh*Ba));
		int Ss = getSubShift((int)(Bh*Ba));

		//find maximum width
		int subw = (sub != null)? sub.width : 0;
		int supw = (sup != null)? sup.width : 0;
		if (isOnly)
			columns[scriptCol].actSize = Math.max(supw - supShiftX, subw - subShiftX);
		else {
			int shft = Math.max(subShiftX, supShiftX);
			columns[scriptCol].actSize = Math.max(subw, supw) + shft;
		}

		int x = 0;
		// Each column takes the next x and gives its full width to every cell in it. Heights are
		// reset to the view height plus margins.
		for (int i=0;i<ncols;i++) {
			for (int j=0;j<nrows; j++) {
				if (cells[i][j] != null) {
					cells[i][j].x = x;
					cells[i][j].width = columns[i].actSize;
					cells[i][j].height = cells[i][j].viewHeight + cells[i][j].margins.top + cells[i][j].margins.bottom;
				}
			}
			x+= columns[i].actSize;
		}

		int Py = 0, Sy = 0, Ph = 0, Sh = 0;
		int maxAscent = 0, maxDescent = 0;
		if (hasSuper()) {
			Ph = sup.viewHeight;
			// Py is the distance from the alignment line up to the superscript top. Example: Ps=6,
			// Ph=10 and Pa=0.8 give 14. But 6-2=4 is below Bh*(Ba-.5)=5, so Py becomes 15. The
			// superscript bottom then sits exactly at the base's midpoint and never below it.
			Py = (int)(Ps + Ph*Pa);
			if (Ps - Ph*(1 - Pa) < Bh*(Ba - .5f))
				Py = (int)(Ph + Bh*(Ba - .5f));
		}
		if (hasSub()) {
			Sh = sub.viewHeight;
			// Sy is the distance from the alignment line down to the subscript bottom. When the
			// subscript top would rise above the base midpoint, Sy is clamped so that the top
			// meets that midpoint.
			Sy = (int)(Ss + Sh*(1f - Sa));
			if (Sh*(Sa) > Ss + Bh*(Ba - .5f))
				Sy = (int)(Sh - Bh*(Ba - .5f));
		}
		//max ascent is the bigger of Py and Y position of body
		maxAscent = Py;
		if (!isOnly)
			maxAscent = Math.max(maxAscent, (int)(Bh*Ba));
		maxDescent = Sy;
		if (!isOnly)
			maxDescent = Math.max(maxDescent, (int)(Bh*(1f - Ba)));
		totalHeight = maxAscent + maxDescent;
		// Example: ascent 15 and descent 9 give a height of 24 and vAlign 0.625. A zero height
		// yields 0 rather than dividing by zero.
		vAlign = (totalHeight > 0) ? (float)maxAscent/totalHeight : 0f;

		//position body correctly
		if (!isOnly)
			body.y = maxAscent - (int)(Bh*Ba);
		else
			rows[1].actSize = Bh;
		//align sub/super scripts
		if (isOnly) {			
			int dir = (isLeftAligned()) ? -1 : 1;
			// For right-side scripts, dir=1 moves them left by their shift toward the neighbour.
			// Left-side scripts move right.
			if (sup != null) sup.x-= dir*supShiftX;
			if (sub != null) sub.x-= dir*subShiftX;
		} else {
			int shft = Math.max(subShiftX, supShiftX);	
			// With a base, both scripts move right by the larger shift, matching the extra column
			// width added above.
			if (sub != null) sub.x+= shft; 
			if (sup != null) sup.x+= shft;
		}
		if (sup != null) sup.y = maxAscent - Py;
		if (sub != null) sub.y = maxAscent + Sy - Sh;
	}

	protected GridCell getCellAtPoint(int x, int y) {
		GridCell body = getBody();
		GridCell sub = getSub();
		GridCell sup = getSup();
		//order is important to avoid selecting the body and then sub/superscripts
		if (sub != null && 
				sub.x <= x && sub.y <= y && 
				(sub.x + sub.width) >= x && (sub.y + sub.height) >= y)
			return sub;
		if (sup != null && 
				sup.x <= x && sup.y <= y && 
				(sup.x + sup.width) >= x && (sup.y + sup.height) >= y)
			return sup;
		if (!isOnly() &&
				body.x <= x && body.y <= y && 
				(body.x + body.width) >= x && (body.y + body.height) >= y)
			return body;
		return null;
	}

	
	public void paint(Graphics g, Shape allocation) {
		Graphics2D g2d = (Graphics2D)g;
		
		super.paint(g2d, allocation);
	}

	public float getPreferredSpan(int axis) {
		if (axis == View.X_AXIS) {
			return super.getPreferredSpan(axis);
		}
		// Returns the height from the last layoutCells, not one computed anew.
		return totalHeight;
	}

	public float getLeftSpace() {
		// Extra spacing is added only on the side where the scripts stick out.
		if (!hasSub() && !hasSuper())
			return 0f;
		if (isLeftAligned())
			return getBasicSpace();
		return 0f;
	}

	public float getRightSpace() {
		if (!hasSub() && !hasSuper())
			return 0f;
		if (!isLeftAligned())
			return getBasicSpace();
		return 0f;
	}

	public boolean isLeftSpaceFixed() {
		// Spacing is fixed only for scripts with no base, and only on their script side.
		if (isOnly() && isLeftAligned())
			return true;
		return false;
	}

	public boolean isRightSpaceFixed() {
		if (isOnly() && !isLeftAligned())
			return true;
		return false;
	}
}
