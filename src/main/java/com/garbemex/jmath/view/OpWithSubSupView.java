/*
 * Lays out a large operator glyph together with an optional superscript, an optional subscript and
 * a body, using a 3x3 grid. The constructor gives child views their indices in a fixed order
 * (superscript, subscript, body) and places them in cells. On the first layout, calculateShift
 * measures the glyph, and its size fixes the operator column and row. layoutCells then stacks
 * every cell around one shared baseline. It stores totalHeight and vAlign, which getPreferredSpan
 * and getAlignment report for the Y axis. paint draws the child views first and the glyph last.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;
import com.garbemex.jmath.Utils;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * View for elements that are drawn as large chars. They have top (optional)
 * and bottom (optional) items, and a body.
 */
public class OpWithSubSupView extends ColumnGridView {
	/**
	 * Child-view indices, -1 when the part is absent. With only a subscript, subIndex is 0 and
	 * bodyIndex is 1.
	 */
	protected int subIndex = -1;
	protected int supIndex = -1;
	protected int bodyIndex = -1;

	/**
	 * Set by layoutCells and returned as the Y-axis span and alignment.
	 */
	protected int totalHeight = 0;
	protected float vAlign = 0.5f;

	/**
	 * Guards calculateShift so it runs on the first layout only.
	 */
	protected boolean init = false;

	/**
	 * How far the subscript and superscript cells move left to tuck under the glyph's overhang.
	 * Derived from the glyph outline in calculateShift.
	 */
	protected int subShiftX = 0;
	protected int supShiftX = 0;
	/**
	 * Glyph outline bounds, null until calculateShift runs, so getOpHeight, getOpWidth and the
	 * shift getters need layout first.
	 */
	protected Rectangle opBounds;
	protected float opAlign = 1f;
	protected Font font;

	public OpWithSubSupView(Element elem) {
		super(elem, 3, 3);
		setColumn(0, 0, SM_MINIMUM);
		setColumn(1, 0, SM_MINIMUM);
		setColumn(2, 0, SM_MINIMUM);

		setRow(0, 0, SM_MINIMUM);
		setRow(1, 0, SM_MINIMUM);
		setRow(2, 0, SM_MINIMUM);

		Insets margins = new Insets(0, 0, 0, 0);

		// Cells are read later as cells[column][row], so the superscript goes to row 0 / column 1,
		// the subscript to row 2 / column 1 and the body to row 1 / column 2.
		int ind = 0;
		if (hasSup()) {
			supIndex = ind;
			setCell(0, 1, ind, margins, HA_LEFT, VA_CENTER);
			ind++;
		}

		if (hasSub()) {
			subIndex = ind;
			setCell(2, 1, ind, margins, HA_LEFT, VA_CENTER);
			ind++;
		}
		int gaps = getGap();
		Insets gap = new Insets(0, 0, 0, gaps);
		setCell(1, 2, ind, margins, HA_LEFT, VA_CENTER);
		// The operator cell holds no child (-1). Its right margin carries the gap, which then
		// counts in the column-0 width set in layout.
		setCell(1, 0, -1, gap, HA_LEFT, VA_CENTER);
		bodyIndex = ind;
	}

	protected int getGap() {
		return (int) EquationKit.SP_OPWITHSUBSUPGAP.getTwips(getOpSize());
	}

	@Override
	protected void layout(int width, int height) {
		// Column 0 and row 1 are widened to the glyph plus the operator cell's margins before the
		// grid computes its sizes.
		if (!init) {
			calculateShift();
			GridCell op = cells[0][1];
			setColumn(0, getOpWidth() + op.margins.left + op.margins.right,
					SM_MINIMUM);
			setRow(1, getOpHeight() + op.margins.top + op.margins.bottom,
					SM_MINIMUM);
			init = true;
		}
		super.layout(width, height);
	}

	@Override
	protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b, Shape a,
			int direction, Position.Bias[] biasRet) throws BadLocationException {
		// use body as current..
		RowGroupView body = getBodyView();
		// A position of -1 means the caret enters from outside, so it lands in the body from the
		// side it came from.
		if (pos == -1 && direction == SwingConstants.EAST)
			return body.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST,
					biasRet);
		else if (pos == -1 && direction == SwingConstants.WEST)
			return body.getNextVisualPositionFrom(-1, b, a, SwingConstants.WEST,
					biasRet);

		int viewInd = getViewIndex(pos, b);
		if (viewInd < 0) {
			return -1;
		}
		// Moving west from the body's first offset returns -1, which lets the caret leave this
		// view rather than jump into a script.
		if (viewInd == bodyIndex && direction == SwingConstants.WEST
				&& pos == body.getStartOffset()) {
			return -1;
		}
		return super.getNextEastWestVisualPositionFrom(pos, b, a, direction,
				biasRet);
	}

	@Override
	protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape a,
			int direction, Position.Bias[] biasRet) throws BadLocationException {
		RowGroupView sub = getSubView();
		RowGroupView sup = getSuperView();
		RowGroupView body = getBodyView();
		if (pos == -1) {
			return body.getStartOffset();
		}
		int viewInd = getViewIndex(pos, b);
		if (viewInd < 0) {
			return -1;
		}

		// The child view gets the first chance. Only when it cannot move does the caret hop
		// between the scripts and the body.
		int childPos = getView(viewInd).getNextVisualPositionFrom(pos, b, a,
				direction, biasRet);
		if (childPos >= 0) {
			return childPos;
		}

		// Going south runs superscript to body to subscript. Each jump enters at the target's
		// start and biases forward.
		if (direction == SwingConstants.SOUTH) {
			if (viewInd == supIndex) {
				biasRet[0] = Position.Bias.Forward;
				return body.getNextVisualPositionFrom(-1, b, a,
						SwingConstants.EAST, biasRet);
			} else if (viewInd == bodyIndex) {
				if (subIndex < 0)
					return -1;
				biasRet[0] = Position.Bias.Forward;
				return sub.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST,
						biasRet);
			} else {
				return -1;
			}
		}
		if (direction == SwingConstants.NORTH) {
			if (viewInd == subIndex) {
				biasRet[0] = Position.Bias.Forward;
				return body.getNextVisualPositionFrom(-1, b, a,
						SwingConstants.EAST, biasRet);
			} else if (viewInd == bodyIndex) {
				if (supIndex < 0)
					return -1;
				biasRet[0] = Position.Bias.Forward;
				return sup.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST,
						biasRet);
			} else {
				return -1;
			}
		}
		return super.getNextNorthSouthVisualPositionFrom(pos, b, a, direction,
				biasRet);
	}

	public int getOpCode() {
		int op = StyleConstantsExt.getOpCode(getAttributes());
		Font f = getOpFont();
		return Utils.getOpCode(op, f);
	}

	protected String getOpText() {
		// Turns the code from getOpCode into a one-character string.
		return "" + (char) getOpCode();
	}

	protected Font getOpFont() {
		return EquationKit.getDepoFont("largeop", getScriptLevel());
	}

	protected Font getBaseFont() {
		return EquationKit.getDepoFont("default", getScriptLevel());
	}

	protected boolean hasSub() {
		EquationDocument.OpWithSubSup el = (EquationDocument.OpWithSubSup) getElement();
		return el.isHasSub();
	}

	protected boolean hasSup() {
		EquationDocument.OpWithSubSup el = (EquationDocument.OpWithSubSup) getElement();
		return el.isHasSup();
	}

	protected int getSubShift() {
		return (int) EquationKit.SP_OPWITHSUBSUPSUBSHIFT
				.getTwips(getOpHeight());
	}

	protected int getSupShift() {
		return (int) EquationKit.SP_OPWITHSUBSUPSUPERSHIFT
				.getTwips(getOpHeight());
	}

	protected float getOpAlignment() {
		return EquationKit.SP_LARGEOPALIGNMENT;
	}

	protected RowGroupView getSuperView() {
		if (supIndex >= 0)
			return (RowGroupView) getView(supIndex);
		return null;
	}

	protected RowGroupView getSubView() {
		if (subIndex >= 0)
			return (RowGroupView) getView(subIndex);
		return null;

	}

	protected RowGroupView getBodyView() {
		return (RowGroupView) getView(bodyIndex);
	}

	protected int getOpHeight() {
		return opBounds.height;
	}

	protected int getOpWidth() {
		return opBounds.width;
	}

	public float getAlignment(int axis) {
		if (axis == View.X_AXIS)
			return super.getAlignment(axis);
		return vAlign;
	}

	public float getPreferredSpan(int axis) {
		if (axis == View.X_AXIS)
			return super.getPreferredSpan(axis);
		return totalHeight;
	}

	protected void layoutCells() {
		// Ps and Ss come from the glyph height. Pa, Sa and Ba are the children's Y alignments, and
		// an absent script counts as 0.
		int Ps = getSupShift();
		int Ss = getSubShift();
		int Oph = getOpHeight();
		int Bh = cells[2][1].viewHeight;
		float OpA = getOpAlignment();

		RowGroupView subV = getSubView();
		RowGroupView supV = getSuperView();
		RowGroupView bodyV = getBodyView();

		float Pa = supV != null ? supV.getAlignment(View.Y_AXIS) : 0;
		float Sa = subV != null ? subV.getAlignment(View.Y_AXIS) : 0;
		float Ba = bodyV.getAlignment(View.Y_AXIS);

		GridCell supCell = cells[1][0];
		GridCell subCell = cells[1][2];

		Font f = getFont();
		View prnt = getParent();
		if (prnt instanceof SimpleView)
			f = ((SimpleView) prnt).getFont();
		LineMetrics lm = f.getLineMetrics("1", Utils.getFontRenderContext(this));
		vAlign = (rows[0].actSize - lm.getStrikethroughOffset())
				/ totalHeight;
		// Moves the glyph's alignment point by the strikethrough offset. OpA 0.5, Oph 40 and
		// offset -4 give (20+4)/40 = 0.6.
		OpA = (OpA * Oph - lm.getStrikethroughOffset()) / Oph;

		// The script column is as wide as the wider script, less its left shift, so the scripts
		// can overlap the glyph's overhang.
		columns[1].actSize = Math.max(
				supCell != null
						? supCell.viewWidth + supCell.margins.left
								+ supCell.margins.right - supShiftX
						: 0,
				subCell != null
						? subCell.viewWidth + subCell.margins.left
								+ subCell.margins.right - subShiftX
						: 0);
		int x = 0;
		// Columns are laid left to right, and every cell in a column takes that column's width and
		// its own view height plus margins.
		for (int i = 0; i < ncols; i++) {
			for (int j = 0; j < nrows; j++) {
				if (cells[i][j] != null) {
					cells[i][j].x = x;
					cells[i][j].width = columns[i].actSize;
					cells[i][j].height = cells[i][j].viewHeight
							+ cells[i][j].margins.top + cells[i][j].margins.bottom;
				}
			}
			x += columns[i].actSize;
		}

		int Py = 0;
		int Sy = 0;
		int Ph = 0;
		int Sh = 0;
		// Py is the superscript's top above the baseline. If its bottom would fall below
		// Oph*(OpA-0.5), it is raised to sit there. For Ps 2, Ph 12, Pa 0.5, Oph 40 and OpA 0.6:
		// 2-6 < 4, so Py becomes 16 instead of 8.
		if (hasSup()) {
			Ph = cells[1][0].viewHeight;
			Py = (int) (Ps + Ph * Pa);
			if (Ps - Ph * (1 - Pa) < Oph * (OpA - 0.5f)) {
				Py = (int) (Ph + Oph * (OpA - 0.5f));
			}
		}
		// Sy is the subscript's bottom below the baseline. When Sh*Sa exceeds Ss+Oph*(OpA-0.5), Sy
		// is reset so the subscript's top rises no higher than Oph*(OpA-0.5) above the line.
		if (hasSub()) {
			Sh = cells[1][2].viewHeight;
			Sy = (int) (Ss + Sh * (1 - Sa));
			if (Sh * Sa > Ss + Oph * (OpA - 0.5f)) {
				Sy = (int) (Sh - Oph * (OpA - 0.5f));
			}
		}

		// The shared baseline sits at maxAscent from the top, the largest rise among the glyph,
		// the superscript and the body.
		int maxAscent = Math.max((int) (Oph * OpA), Py);
		maxAscent = Math.max(maxAscent, (int) (Bh * Ba));

		int maxDescent = Math.max((int) (Oph * (1 - OpA)), Sy);
		maxDescent = Math.max(maxDescent, (int) (Bh * (1 - Ba)));

		totalHeight = maxAscent + maxDescent;

		// A zero height gives alignment 0 rather than a division by zero.
		vAlign = totalHeight > 0 ? (float) maxAscent / totalHeight : 0;

		cells[0][1].y = maxAscent - (int) (Oph * OpA);
		cells[0][1].viewHeight = getOpHeight();
		cells[0][1].viewWidth = getOpWidth();

		// The scripts move left by the shift measured from the glyph outline.
		if (supCell != null) {
			supCell.x -= supShiftX;
			supCell.y = maxAscent - Py;
		}
		if (subCell != null) {
			subCell.x -= subShiftX;
			subCell.y = maxAscent + Sy - Sh;
		}

		cells[2][1].y = maxAscent - (int) (Bh * Ba);
		// The body moves right by the gap, and column 2 grows to match.
		cells[2][1].x += getGap();
		columns[2].actSize += getGap();
	}

	protected void calculateShift() {
		Font f = getOpFont();
		Font fbase = getBaseFont();
		fbase = fbase.deriveFont(EquationKit.SZ_LARGEOP * fbase.getSize());
		int[] glyphs = new int[]{getOpCode()};
		FontRenderContext frc = Utils.getFontRenderContext(this);
		LineMetrics lm = fbase.getLineMetrics("Ajq", frc);
		Rectangle sumBox = Utils.getSymbolBounds(Utils.getOpCode(StyleConstantsExt.OP_SUM, f),
				f, frc);

		// scale the op font so the summation sign fits the base line height
		float height = lm.getAscent() + lm.getDescent();
		// When the base line height is below the sum sign's height, the op font shrinks by
		// ascent+descent over that height. Height 20, size 30 and sum height 40 give size 15.
		if (lm.getHeight() < sumBox.getHeight()) {
			font = f.deriveFont(
					(float) (height * f.getSize() / sumBox.getHeight()));
		} else
			font = f;

		sumBox = Utils.getSymbolBounds(Utils.getOpCode(StyleConstantsExt.OP_SUM, f), f, frc);

		GlyphVector gv = font.createGlyphVector(frc, glyphs);
		Shape outline = gv.getGlyphOutline(0);

		opBounds = outline.getBounds();

		// opAlign is the glyph's ascent over its height, since the outline's y is negative above
		// the baseline.
		opAlign = (float) (-opBounds.getY() / opBounds.getHeight());
		// try to locate 'hook' of integral sign
		Rectangle up = Utils.getUpperHalfBound(outline, opBounds.height / 3);
		Rectangle lw = Utils.getLowerHalfBound(outline, opBounds.height / 3);

		// Each shift is the gap between the glyph's right edge and the right edge of the bound
		// Utils returns for the upper or lower part (a third of the height passed in). It locates
		// the hook of an integral.
		supShiftX = opBounds.x + opBounds.width - up.width - up.x;
		subShiftX = opBounds.x + opBounds.width - lw.width - lw.x;
	}

	protected GridCell getCellAtPoint(int x, int y) {
		GridCell op = cells[0][1];
		GridCell sub = cells[1][2];
		GridCell sup = cells[1][0];
		GridCell base = cells[2][1];
		// Edges count as inside, and the scripts are tested before the body and the glyph. Where a
		// shifted script overlaps the glyph cell, the script wins.
		if (sub != null && sub.x <= x && sub.y <= y && sub.x + sub.width >= x
				&& sub.y + sub.height >= y)
			return sub;
		else if (sup != null && sup.x <= x && sup.y <= y && sup.x + sup.width >= x
				&& sup.y + sup.height >= y)
			return sup;
		else if (base.x <= x && base.y <= y && base.x + base.width >= x
				&& base.y + base.height >= y)
			return base;
		else if (op.x <= x && op.y <= y && op.x + op.width >= x
				&& op.y + op.height >= y)
			return op;
		else
			return null;
	}

	protected void paintOp(Graphics2D g2d, Rectangle alloc) {
		GridCell cell = getCell(0, 1);

		Rectangle a = new Rectangle(alloc.x + cell.x + cell.viewX,
				alloc.y + cell.y + cell.viewY, cell.viewWidth, cell.viewHeight);
		g2d.setFont(font);
		RenderingHints old = g2d.getRenderingHints();
		Utils.setRenderingHints(g2d);
		g2d.setColor(getColor());
		int glyphs[] = new int[]{getOpCode()};
		FontRenderContext frc = g2d.getFontRenderContext();
		GlyphVector gv = g2d.getFont().createGlyphVector(frc, glyphs);
		// Offsetting by the outline's x and y puts its top-left corner at the cell's view origin.
		// The saved rendering hints are restored afterwards.
		g2d.drawGlyphVector(gv, a.x - opBounds.x, a.y - opBounds.y);
		g2d.setRenderingHints(old);
	}

	public int getOpSize() {
		return getOpFont().getSize();
	}

	public void paint(Graphics g, Shape allocation) {
		Graphics2D g2d = (Graphics2D) g;
		// The glyph is drawn after the children, so it paints over any overlap.
		super.paint(g, allocation);

		paintOp(g2d, allocation.getBounds());
	}
}
