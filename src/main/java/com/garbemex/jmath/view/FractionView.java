/*
 * Lays out and paints a fraction element in one of three shapes: a stacked division with a
 * horizontal bar, a slanted fraction whose numerator sits up-left of the denominator, or a side
 * division with numerator and denominator on one row. The constructor picks the shape from the
 * element type, sizes the grid and records the two cells as numCell and denCell. layoutCells then
 * places those cells and computes vAlign, which getAlignment returns on the Y axis. The paint
 * method draws the children through the superclass and adds the matching bar. The caret navigation
 * methods move between the numerator and the denominator.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;
import com.garbemex.jmath.Utils;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.LineMetrics;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * View of a fraction element: a stacked division, a slanted fraction or a
 * side division.
 * 
 */
public class FractionView extends ColumnGridView {

    /**
     * Child view index of the numerator; it stays -1 until the constructor sets it, and getNumView
     * returns null while it is negative.
     */
    protected int numIndex = -1;

    protected int denomIndex = -1;

    /**
     * Combined height of the laid-out cells, recomputed by layoutCells and used as the divisor for
     * vAlign.
     */
    protected int totalHeight = 0;

    /**
     * Vertical alignment returned for the Y axis; it stays 0.5 until layoutCells first computes
     * it.
     */
    protected float vAlign = 0.5f;

    protected boolean init = false;

    protected Rectangle opBounds;

    GridCell numCell;
    GridCell denCell;

    /**
     * Horizontal run of the slanted fraction bar per unit of height, used both to widen the
     * columns and to draw the bar.
     */
    public static final float FRACTION_SLANT = 0.4f;
    public static final float SIDEDIVISION_SLANT = 3.0f;

    /**
     * 
     * @return true if this view represents a division element (numerator
     *         stacked above denominator)
     */
    protected boolean isDivision() {
        int eType = getElementType();
        if ((eType == StyleConstantsExt.E_DIVISION)
                || (eType == StyleConstantsExt.E_SMALLDIVISION)
                || (eType == StyleConstantsExt.E_DIVISIONNOBAR)) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return true if this view represents a fraction (not a division)
     */
    protected boolean isFraction() {
        int eType = getElementType();
        if ((eType == StyleConstantsExt.E_FRACTION) || (eType == StyleConstantsExt.E_SMALLFRACTION)) {
            return true;
        }
        return false;
    }

    /**
     * Small divisions and small fractions get the thinner bar and the narrower gap.
     */
    protected boolean isSmall() {
        int eType = getElementType();
        if ((eType == StyleConstantsExt.E_SMALLDIVISION)
                || (eType == StyleConstantsExt.E_SMALLFRACTION)) {
            return true;
        }
        return false;
    }

    /**
     * Only the slash-fraction element type gets the side-by-side layout.
     */
    protected boolean isSideDivision() {
        int eType = getElementType();
        if (eType == StyleConstantsExt.E_SLASHFRACTION) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new instance of FractionView
     * 
     * @param elem
     */
    public FractionView(Element elem) {
        super(elem, 2, 1);

        // The gap is read before the grid is set up, so isScript and the element type must already
        // be answerable here.
        int gap = getFractionGap();
        int oh = getOverhang();

        numIndex = 0;
        denomIndex = 1;

        // element type 35 is a division drawn without a bar
        boolean nobar = (getElementType() == StyleConstantsExt.E_DIVISIONNOBAR);
        
        if (isDivision()) {
            if (nobar)
                gap = gap/2;
            // Stacked division: one column with the numerator above the denominator. The gap goes
            // under the numerator and over the denominator, and the overhang widens both sides
            // past the bar.
            setColumn(0, 0, SM_MINIMUM);
            setRow(0, 0, SM_MINIMUM);
            setRow(1, 0, SM_MINIMUM);

            Insets margins = new Insets(
                    0, oh, gap, oh);
            setCell(0, 0, 0, margins, HA_CENTER, VA_TOP);

            Insets marginsD = new Insets(gap, oh, 0, oh);
            setCell(1, 0, 1, marginsD, HA_CENTER, VA_BOTTOM);

            numCell = cells[0][0];
            denCell = cells[0][1];
        } else if (isFraction()) {
            // Slanted fraction: a 2x2 grid in which only the diagonal cells hold views. The
            // numerator is right-aligned at the top left and the denominator left-aligned at the
            // bottom right, each padded by the gap toward the bar.
            initCells(2, 2); // empty cells for the column and row setters

            setColumn(0, 0, SM_MINIMUM);
            setColumn(1, 0, SM_MINIMUM);
            setRow(0, 0, SM_MINIMUM);
            setRow(1, 0, SM_MINIMUM);

            Insets margins = new Insets(0, 0, 0, gap);
            setCell(0, 0, 0, margins, HA_RIGHT, VA_TOP);

            Insets marginsD = new Insets(0, gap, 0, 0);
            setCell(1, 1, 1, marginsD, HA_LEFT, VA_BOTTOM);

            numCell = cells[0][0];
            denCell = cells[1][1];
        } else if (isSideDivision()) {
            // Side division: three columns in one row. The middle column stays empty and
            // layoutCells sizes it to hold the slanted bar.
            initCells(1, 3);

            setColumn(0, 0, SM_MINIMUM);
            setColumn(1, 100, SM_MINIMUM);
            setColumn(2, 0, SM_MINIMUM);
            setRow(0, 0, SM_MINIMUM);

            Insets margins = new Insets(0, 0, 0, oh);
            setCell(0, 0, 0, margins, HA_LEFT, VA_TOP);

            Insets marginsD = new Insets(0, oh, 0, 0);
            setCell(0, 2, 1, marginsD, HA_RIGHT, VA_TOP);

            numCell = cells[0][0];
            denCell = cells[2][0];

        }
    }

    @Override
	protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias bias,
            Shape shape, int direction, Position.Bias[] biasRet)
            throws BadLocationException {
        RowGroupView num = getNumView();

        // A position of -1 means the caret is entering from outside. Going east it lands at the
        // start of the numerator, and going west it lands on the numerator's last offset.
        if ((pos == -1) && (direction == EAST)) {
            return num.getStartOffset();
        }

        if ((pos == -1) && (direction == WEST)) {
            return num.getEndOffset() - 1;
        }

        int viewInd = getViewIndex(pos, bias);

        // A position that maps to no child view cannot be moved from here, so -1 hands the move
        // back to the parent.
        if (viewInd < 0) {
            return -1;
        }

        if ((viewInd == numIndex) && (direction == WEST)
                && (pos == num.getStartOffset())) {
            // moving west from the start of the numerator leaves this view
            return -1;
        }

        return super.getNextEastWestVisualPositionFrom(pos, bias, shape,
                direction, biasRet);
    }

    /**
     * @param pos
     *            the &gt;= 0 starting position
     * @param bias
     *            the starting bias for pos
     * @param shape
     *            the allocated region to render into
     * @param direction
     *            the direction from the current position that can be thought of
     *            as the arrow keys typically found on a keyboard; this will be
     *            one of the following values:
     *            <ul>
     *            <li>SwingConstants.WEST
     *            <li>SwingConstants.EAST
     *            <li>SwingConstants.NORTH
     *            <li>SwingConstants.SOUTH
     *            </ul>
     * @param biasRet
     *            an array of Position.Bias objects that contains the bias of
     *            the returned position
     * @return the location within the model that best represents the position
     *         visually one would see if navigating the veiw in the given
     *         direction.
     * @exception BadLocationException
     *                Thrown if <code>pos</code> isn't a valid offset in the
     *                model
     */
    @Override
	protected int getNextNorthSouthVisualPositionFrom(int pos,
            Position.Bias bias, Shape shape, int direction,
            Position.Bias[] biasRet) throws BadLocationException {
        RowGroupView num = getNumView();

        RowGroupView denom = getDenomView();

        // When entering vertically from outside, the caret always starts at the beginning of the
        // numerator.
        if (pos == -1) {

            return num.getStartOffset();
        }

        int viewInd = getViewIndex(pos, bias);
        if (viewInd < 0) {
            return -1;
        }

        // The child view gets the first chance to move within its own rows; only when it returns a
        // negative value does the caret jump between numerator and denominator.
        int childPos = getView(viewInd).getNextVisualPositionFrom(pos, bias,
                shape, direction, biasRet);

        if (childPos >= 0) {
            return childPos;
        }

        if (direction == SOUTH) {
            if (viewInd == numIndex) {
                // Going south from the numerator enters the denominator as if from the west, so
                // the caret lands at the denominator's first position. Going south from the
                // denominator returns -1 and leaves the view.
                biasRet[0] = Position.Bias.Forward;
                return denom.getNextVisualPositionFrom(-1, bias, shape, EAST,
                        biasRet);
            } else if (viewInd == denomIndex) {
                return -1;
            }
        } else if (direction == NORTH) {
            if (viewInd == denomIndex) {
                biasRet[0] = Position.Bias.Forward;
                return num
                        .getNextVisualPositionFrom(-1, bias, shape, EAST,
                                biasRet);
            } else if (viewInd == numIndex) {
                return -1;
            }

        }

        return super.getNextNorthSouthVisualPositionFrom(pos, bias, shape,
                direction, biasRet);
    }

    /**
     * Performs layout for the view.
     * 
     * @param width
     *            The width >= 0
     * @param height
     *            The height >= 0
     */
    @Override
	protected void layout(int width, int height) {
        super.layout(width, height);
    }

    protected float getFontSize() {
        return getFont().getSize();
    }

    protected EquationDocument.Fraction getFraction() {
        return (EquationDocument.Fraction) getElement();
    }

    /**
     * Fractions, small forms and scripts use the slash gap; the other forms use the larger
     * fraction gap.
     */
    protected int getFractionGap() {
        if (isFraction() || isSmall() || isScript()) {
            return (int) EquationKit.SP_SLASHGAP.getTwips(getFontSize());
        } else {
            return (int) EquationKit.SP_FRACTIONGAP.getTwips(getFontSize());
        }
    }

    protected int getOverhang() {
        return (int) EquationKit.SP_FRACTIONOVERHANG.getTwips(getFontSize());
    }

    protected int getFractionThickness() {
        EquationDocument.Fraction fr = getFraction();
        // Sub-fractions, scripts, small forms and slanted fractions get the sub-fraction
        // thickness; the other forms get the full thickness.
        if (fr.isSubFraction() || isScript() || isSmall() || isFraction()) {
            return (int) EquationKit.SP_SUBFRACTIONTHICKNESS.getTwips(0.0f);
        } else {
            return (int) EquationKit.SP_FRACTIONTHICKNESS.getTwips(0.0f);
        }
    }

    protected RowGroupView getNumView() {
        if (numIndex >= 0) {
            return (RowGroupView) getView(numIndex);
        }
        return null;
    }

    protected RowGroupView getDenomView() {
        if (denomIndex >= 0) {
            return (RowGroupView) getView(denomIndex);
        }
        return null;
    }

    @Override
	public float getAlignment(int axis) {
        if (axis == View.X_AXIS) {
            return super.getAlignment(axis);
        } else {
            return vAlign;
        }
    }

    @Override
	protected void layoutCells() {

        // The parent's font is preferred when the parent is a SimpleView, so the bar lines up with
        // the strikethrough line of the surrounding text rather than with this view's own font.
        Font f = getFont();
        View prnt = getParent();
        if (prnt instanceof SimpleView) {
            f = ((SimpleView) prnt).getFont();
        }
        LineMetrics lm = f.getLineMetrics("1", Utils.getFontRenderContext(this));

        if (isDivision()) {

            // The single column is as wide as the wider of numerator and denominator, margins
            // included, so the bar can span both.
            columns[0].actSize = Math.max(numCell.viewWidth + numCell.margins.left + numCell.margins.right, denCell.viewWidth + denCell.margins.left + denCell.margins.right);

            numCell.x = 0;
            numCell.y = 0;
            numCell.width = columns[0].actSize;
            numCell.height = numCell.viewHeight + numCell.margins.top + numCell.margins.bottom;
            
            denCell.x = 0;
            denCell.y = numCell.height;
            denCell.width = columns[0].actSize;
            denCell.height = denCell.viewHeight + denCell.margins.top + denCell.margins.bottom;
            
            totalHeight = rows[0].actSize + rows[1].actSize;
            // vAlign places the division bar on the strikethrough line of the
            // font, based on the allocated height of the numerator
            vAlign = ((float) rows[0].actSize - lm.getStrikethroughOffset()) / totalHeight;
        } else if (isFraction()) {

            int hn = numCell.viewHeight + numCell.margins.top + numCell.margins.bottom;
            int hd = denCell.viewHeight + denCell.margins.top + denCell.margins.bottom;

            // Each column must also fit the bar's horizontal run across the other cell's height.
            // For example, with hn = 20 and hd = 30, column 0 is at least 0.4 * 30 = 12 and column
            // 1 is at least 0.4 * 20 = 8.
            columns[0].actSize = Math.max(numCell.viewWidth + numCell.margins.left + numCell.margins.right, (int) (FRACTION_SLANT * hd));
            columns[1].actSize = Math.max(denCell.viewWidth + denCell.margins.left + denCell.margins.right, (int) (FRACTION_SLANT * hn));

            numCell.x = 0;
            numCell.y = 0;
            numCell.width = columns[0].actSize;
            numCell.height = hn;

            denCell.x = columns[0].actSize;
            denCell.y = numCell.height;
            denCell.width = columns[1].actSize;
            denCell.height = hd;

            totalHeight = numCell.height + denCell.height;

            vAlign = ((float) numCell.height - lm.getStrikethroughOffset()) / totalHeight;
            
        } else if (isSideDivision()) {

            int hn = numCell.viewHeight + numCell.margins.top + numCell.margins.bottom;
            int hd = denCell.viewHeight + denCell.margins.top + denCell.margins.bottom;

            // Both cells take the taller height, and the middle column is a third of it. For
            // example, with h = 30 the gap is 5, so column 1 is 10 wide; paintSideDivisionBar
            // derives the same 10 from denCell.height.
            int h = Math.max(hn, hd);
            
            int gap = (int) ((float) h / 6.0f);
            
            columns[0].actSize = numCell.viewWidth + numCell.margins.left + numCell.margins.right;
            columns[1].actSize = 2 * gap;
            columns[2].actSize = denCell.viewWidth + denCell.margins.left + denCell.margins.right;

            numCell.x = 0;
            numCell.y = 0;
            numCell.width = columns[0].actSize;
            numCell.height = h;

            denCell.x = columns[0].actSize + columns[1].actSize;
            denCell.y = 0;
            denCell.width = columns[2].actSize;
            denCell.height = h;
            
            totalHeight = h;

            // A side division sits on one row, so it takes the numerator's own vertical alignment
            // instead of a strikethrough-based value.
            vAlign = getNumView().getAlignment(View.Y_AXIS);
        }
    }

    @Override
	public float getLeftSpace() {
        return 2 * getBasicSpace();
    }

    @Override
	public float getRightSpace() {
        return 2 * getBasicSpace();
    }

    @Override
	protected GridCell getCellAtPoint(int x, int y) {

        // Edges are inclusive and the numerator is tested first, so a point on a shared edge goes
        // to the numerator. A point outside both cells yields null.
        if ((numCell.x <= x) && (numCell.y <= y)
                && (numCell.x + numCell.width >= x)
                && (numCell.y + numCell.height >= y)) {
            return numCell;
        }

        if ((denCell.x <= x) && (denCell.y <= y)
                && (denCell.x + denCell.width >= x)
                && (denCell.y + denCell.height >= y)) {
            return denCell;
        }

        return null;
    }

    /**
     * Paint the slanted bar of a fraction
     * 
     * @param g2d
     *            Graphics surface
     * @param alloc
     *            Allocated rendering bounds
     */
    protected void paintFractionBar(Graphics2D g2d, Rectangle alloc) {

        int x = denCell.x;
        int y = denCell.y;
        int hD = denCell.height;

        // The bar starts at the top, offset right of the denominator's left edge by the slant
        // times the numerator height, and ends at the bottom, offset left by the slant times the
        // denominator height. For example, with denCell.x = 25, hn = 20 and hd = 30, it runs from
        // (33, 0) to (13, 50).
        int x1 = (int) (x + (FRACTION_SLANT * y));
        int y1 = 0;
        int x2 = (int) (x - (FRACTION_SLANT * hD));
        int y2 = y + hD;
        g2d.drawLine(alloc.x + x1, alloc.y + y1, alloc.x + x2, alloc.y + y2);
    }
    
    
    /**
     * Paint the slanted bar of a side division
     * 
     * @param g2d
     *            Graphics surface
     * @param alloc
     *            Allocated rendering bounds
     */
    protected void paintSideDivisionBar(Graphics2D g2d, Rectangle alloc) {

        int x = denCell.x;
        int y = denCell.y;
        int h = denCell.height;
        int gap = (int) ((float) h / 6.0f);

        int x1 = x;
        int y1 = 0;
        // The bar runs from the top at the denominator's left edge down to the numerator column's
        // right edge, crossing the 2 * gap middle column. For example, with h = 30 it goes from
        // (x, 0) to (x - 10, 30).
        int x2 = x - 2*gap;
        int y2 = y + h;
        g2d.drawLine(alloc.x + x1, alloc.y + y1, alloc.x + x2, alloc.y + y2);
    }
    
    /**
     * Paint division bar - horizontal. In between numerator and denominator.
     * @param g2d Graphics surface
     * @param alloc  Allocated rendering bounds
     */
    protected void paintDivisionBar(Graphics2D g2d, Rectangle alloc) {
        
        if (getElementType() == StyleConstantsExt.E_DIVISIONNOBAR)
            return;
        
        float t = (float)getFractionThickness() / (float)2.0;
        // The rectangle is centered on the boundary between numerator and denominator and spans
        // the full allocation width. For example, with a thickness of 2 it starts at
        // numCell.height - 1 and is 2 tall.
        g2d.fillRect(alloc.x, (int)(alloc.y + numCell.height - t), alloc.width, (int)((float)2.0 * t));
    }

    @Override
	public void paint(Graphics g, Shape allocation) {
        Graphics2D g2d = (Graphics2D) g;

        Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation
                : allocation.getBounds();

        // Children are painted first so the bar is drawn over them. The stroke is saved and
        // restored afterward, but the color set here is not restored.
        super.paint(g, allocation);
        
        Stroke oldStroke = g2d.getStroke();
        g2d.setColor(getColor());
        g2d.setStroke(new BasicStroke(getFractionThickness()));
        
        if (isDivision()) {
            paintDivisionBar(g2d, alloc);
        } else if (isFraction()) {
            paintFractionBar(g2d, alloc);
        } else {
            // Any type that is neither a division nor a fraction gets the side-division bar.
            paintSideDivisionBar(g2d, alloc);
        }
        
        g2d.setStroke(oldStroke);
    }
}
