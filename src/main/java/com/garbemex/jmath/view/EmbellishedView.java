/*
 * Lays out up to two child views of an equation element in a one-column, five-row grid and draws
 * decorations such as bars, braces, parentheses, brackets, tildes, ramps, crosses and arrows
 * above, between and below them. Rows 0, 2 and 4 hold no child and are sized in the constructor
 * from the element's EmStyle top, middle and bottom codes, while rows 1 and 3 hold the upper and
 * lower children when the style asks for them. After GridView lays out the cells, layoutCells
 * turns the row heights into a vertical alignment fraction, which getAlignment reports for the Y
 * axis. paint then draws each set decoration into its row's cell. Every size comes from
 * EquationKit metrics, switched to script values when isScript() holds, and caret moves are routed
 * between the two children.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EmStyle;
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
import java.awt.geom.GeneralPath;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Embelished view.
 * <ul>
 * <li>bar
 * <li>double bar
 * <li>tilde
 * <li>ramp
 * <li>arrows
 * <li>double arrows
 * <li>curly braces
 * <li>brackets
 * <li>parenthases
 * </ul>
 *
 */
public class EmbellishedView extends GridView
{
    /**
     * Index of child view serving as the upper limit.
     */
    protected int upperIndex = -1;

    /**
     * Index of child view serving as the lower limit.
     */
    protected int lowerIndex = -1;

    /** total height */
    protected int totalHeight = 0;

    /** vertical alignment */
    protected float vAlign = 0.5f;

    /**
     * Is initialization complete?
     */
    protected boolean init = false;

    /** the jig located to act as the upper limit */
    GridCell upperCell;

    /** the jig located to act as the lower limit */
    GridCell lowerCell;

    /** width, in multiples of the curly brace height, above which the big parenthesis form is painted */
    public static float BIG_FENCE_THRESHOLD = 10f;

    /**
     * Constructs an EmbellishedView for the given element.
     *
     * @param elem the element that this view is responsible for
     */
    public EmbellishedView(Element elem)
    {
        // Five rows in one column: rows 0, 2 and 4 carry the top, middle and bottom decorations,
        // rows 1 and 3 the upper and lower children.
        super(elem, 5, 1);

        // ind counts children as they are given cells, so the upper child, when present, is index
        // 0 and the lower child takes the next index: 0 with no upper child, else 1.
        int ind = 0;
        // The gap is truncated to whole units before it is used for row sizes and insets.
        int gap = (int)getEmbellishGap();
        // The column and all five rows start at size 0, so a row only gains height when a
        // decoration below is set for it or a child is placed in it.
        setColumn(0, 0, SM_MINIMUM);
        for (int i = 0; i < 5; i++)
            setRow(i, 0, SM_MINIMUM);

        // The style is read once here; the column takes the largest width, and the child insets
        // the largest overhang, of the decorations that are set.
        EmStyle embellish = getEmbelishmentStyle();
        Insets mc = new Insets(0,0,0,0);
        int hoh = 0;
        int voh = 0;
        // The top row is the decoration height plus one gap, and the gap goes into the cell's
        // bottom inset so it separates the decoration from the upper child below. A child index of
        // -1 places no view in the cell.
        if (embellish.top != EmStyle.NONE)
        {
            rows[0].size = getEmbellishHeight(embellish.top)+gap;
            setCell(0, 0, -1, new Insets(0,0,gap,0), HA_CENTER, VA_TOP);
            // Only the fixed-width ramp and the triangle report a width, so for other codes this
            // leaves the column width unchanged.
            columns[0].size = Math.max(columns[0].size, getEmbellishWidth(embellish.top));
            hoh = (int)Math.max(hoh, getHorizontalOverHang(embellish.top));
            voh = (int)Math.max(voh, getVerticalOverHang(embellish.top));
        }
        if (embellish.middle != EmStyle.NONE)
        {
            rows[2].size = getEmbellishHeight(embellish.middle);
            // Each side of the middle decoration gets the full gap next to a CELL_LARGE child and
            // half the gap otherwise; e.g. gap 40 with a large upper and a small lower child gives
            // insets 40 and 20 and adds 60 to the row height.
            int g1 = embellish.upperCell == EmStyle.CELL_LARGE ? gap : gap/2;
            int g2 = embellish.lowerCell == EmStyle.CELL_LARGE ? gap : gap/2;
            rows[2].size += g1+g2;
            setCell(2, 0, -1, new Insets(g1,0,g2,0), HA_CENTER, VA_CENTER);
            columns[0].size = Math.max(columns[0].size, getEmbellishWidth(embellish.middle));
            hoh = (int)Math.max(hoh, getHorizontalOverHang(embellish.middle));
            voh = (int)Math.max(voh, getVerticalOverHang(embellish.middle));
        }
        if (embellish.bottom != EmStyle.NONE)
        {
            // Mirrors the top row: the gap sits in the top inset, between the lower child and the
            // decoration.
            rows[4].size = getEmbellishHeight(embellish.bottom)+gap;
            setCell(4, 0, -1, new Insets(gap,0,0,0), HA_CENTER, VA_BOTTOM);
            columns[0].size = Math.max(columns[0].size, getEmbellishWidth(embellish.bottom));
            hoh = (int)Math.max(hoh, getHorizontalOverHang(embellish.bottom));
            voh = (int)Math.max(voh, getVerticalOverHang(embellish.bottom));
        }

        // Both child cells share one inset: the vertical overhang (from crosses) above and below,
        // the horizontal overhang (from long arrows) left and right, so those decorations reach
        // past the child's content.
        mc = new Insets(voh,hoh,voh,hoh);
        // Children are placed only for cell sizes other than CELL_NONE; otherwise upperIndex and
        // lowerIndex stay -1, which the caret methods test.
        if (hasUpper())
        {
            setCell(1, 0, ind, mc, HA_CENTER, VA_TOP);
            upperIndex = ind;
            ind++;
        }

        if (hasLower())
        {
            setCell(3, 0, ind, mc, HA_CENTER, VA_TOP);
            lowerIndex = ind;
            ind++;
        }

        // The grid's cells array is indexed by column, then row, so these are the cells of rows 1
        // and 3. They are kept for hit testing and for the alignment math in layoutCells.
        upperCell = cells[0][1];
        lowerCell = cells[0][3];
    }

    /**
     * Fetches the next view index and bias representing a visual position on the
     * next "line", where "line" is determined by the nature of the particular view.
     *
     * @param pos the position to convert
     * @param b the bias for the position
     * @param alloc the allocated region used to render into
     * @param direction either SwingConstants.EAST or SwingConstants.WEST
     * @param biasRet used to return the bias of the position if there are two positions
     *   mapping to same visual location.
     *
     * @return the position
     * @exception BadLocationException for a bad location within a document model
     */
    protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b, Shape alloc, int direction, Position.Bias[] biasRet) throws BadLocationException
    {
        // A position of -1 means the caret is entering this view from outside. With both children
        // present, the upper child is asked first and any result above 0 is taken; otherwise the
        // lower child answers. Every other case uses GridView's handling.
        if (pos == -1 && upperIndex >= 0 && lowerIndex >= 0)
        {
            int childPos = getView(upperIndex).getNextVisualPositionFrom(pos, b, alloc, direction, biasRet);
            if (childPos > 0) return childPos;
            return getView(lowerIndex).getNextVisualPositionFrom(pos, b, alloc, direction, biasRet);
        }
        return super.getNextEastWestVisualPositionFrom(pos, b, alloc, direction, biasRet);
    }

    /**
     * Fetches the next view index and bias representing a visual position on the
     * next "line", where "line" is determined by the nature of the particular view.
     *
     * @param pos the position to convert
     * @param b the bias for the position
     * @param alloc the allocated region used to render into
     * @param direction either SwingConstants.NORTH or SwingConstants.SOUTH
     * @param biasRet used to return the bias of the position if there are two positions mapping to the same visual location.
     *
     * @return the position
     *
     * @exception BadLocationException for a bad location within a document model
     */
    protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape alloc, int direction, Position.Bias[] biasRet) throws BadLocationException
    {
        // rowViews lists child indexes from top to bottom, upper then lower, and rowCnt says how
        // many of its two slots are filled.
        int[] rowViews = new int[2];
        int rowCnt = 0;
        int row = 0;
        if (upperIndex >= 0)
        {
            rowViews[0] = upperIndex;
            rowCnt = 1;
        }

        if (lowerIndex >= 0)
        {
            rowViews[rowCnt] = lowerIndex;
            rowCnt++;
        }

        // Entering from outside goes to the start offset of the first listed child, whatever the
        // direction.
        if (pos == -1) return getView(rowViews[0]).getStartOffset();

        // Find the logical row the given position is in.
        int viewInd = getViewIndex(pos, b);
        // A negative index means pos lies in no child, so no vertical move is possible.
        if (viewInd < 0) return -1;

        // The child first tries to move within itself; only a negative result means the caret hit
        // its top or bottom edge.
        int     childPos = getView(viewInd).
                getNextVisualPositionFrom(pos, b, alloc, direction, biasRet);
        if (childPos >= 0) return childPos;

        while (childPos < 0)
        {
            // Going SOUTH out of the upper child steps to the next index, which is the lower child
            // because the constructor numbers them in a row. Going NORTH out of the second listed
            // child steps back by one. Any other case gives -1.
            if (direction == SwingConstants.SOUTH && viewInd == rowViews[0])
            {
                // Move from upper to lower.
                viewInd++;
            }
            else if (direction == SwingConstants.NORTH && rowCnt > 0 && viewInd == rowViews[1])
            {
                // Move from lower to upper
                viewInd--;
            }
            else
            {
                viewInd = -1;
            }

            if (viewInd < 0 || viewInd >= getViewCount()) return -1;

            View        view = getView(viewInd);
            // The new child is entered from -1 moving EAST, which asks for its first visual
            // position. If that also fails, the loop runs again, the else branch applies because
            // viewInd has changed, and the method returns -1.
            childPos = view.getNextVisualPositionFrom(-1, b, alloc, SwingConstants.EAST, biasRet);
        }
        return childPos;
    }

    protected float getEmbellishHeight(int embellishType)
    {
        // Arrows are sized in units of the arrow head height H: a short arrow is 2H, a single long
        // arrow 4H, a long pair with one-sided heads 6H and a long pair with full heads 8H. E.g. H
        // = 30 gives 60, 120, 180 and 240. The predicates are tested in this order, so a code that
        // passes an earlier test never reaches a later one.
        if (EmStyle.isShortArrow(embellishType))
            return 2*getArrowHeadHeight();
        if (EmStyle.isLongArrow(embellishType))
        {
            if (EmStyle.isDoubleDoubleArrow(embellishType))
                return 4*2*getArrowHeadHeight();
            if (EmStyle.isDoubleSingleArrow(embellishType))
                return 3*2*getArrowHeadHeight();
            return 2*2*getArrowHeadHeight();
        }
        if (EmStyle.isDuoArrow(embellishType))
            return getDuoArrowHeadHeight();

        // Parentheses take the curly brace height, and brackets take getBracketHeight, which reads
        // the same curly brace metric. Any code without a case here adds no row height.
        switch(embellishType)
        {
            case EmStyle.SINGLEBAR: return getBarThickness();
            case EmStyle.DOUBLEBAR: return getDoubleBarHeight();

            case EmStyle.CURLYUP: return getCurlyBraceHeight();
            case EmStyle.CURLYDN: return getCurlyBraceHeight();
            case EmStyle.PARENTHESISUP:
            case EmStyle.PARENTHESISDN: return getCurlyBraceHeight();
            case EmStyle.BRACKETUP:
            case EmStyle.BRACKETDN: return getBracketHeight();
            case EmStyle.TILDE: return getTildeHeight();

            case EmStyle.RAMP:
            case EmStyle.CONSTANTRAMP:
            case EmStyle.TRIANGLE: return getRampHeight();

            default:
                return 0f;
        }
    }

    /**
     * Returns the gap between an embellishment and the adjacent content.
     * @return gap
     */
    protected float getEmbellishGap()
    {
        // In a script the gap is the base metric taken at size 0, scaled by SP_GENERALSUBRATIO and
        // truncated to whole units. Otherwise it is taken at the view's font size and may keep a
        // fraction, which the constructor drops.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMBELLISHGAP.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return EquationKit.SP_EMBELLISHGAP.getTwips(getFontSize());
    }

    protected float getHorizontalOverHang(int embellishType)
    {
        // Only long arrows reach sideways past the child; the constructor turns this value into
        // the left and right insets of the child cells.
        if (EmStyle.isLongArrow(embellishType))
            return getLongArrowOverHang();
        return 0;
    }

    protected float getVerticalOverHang(int embellishType)
    {
        // Only cross codes reach above and below the child; the constructor uses this value as the
        // child cells' top and bottom insets.
        if (EmStyle.isCross(embellishType))
            return getCrossOverhang();
        return 0;
    }

    protected float getEmbellishWidth(int embellishType)
    {
        // Only the constant ramp and the triangle are drawn at the fixed getRampWidth, so only
        // they need a minimum column width. A plain RAMP stretches across the whole cell and needs
        // none.
        switch(embellishType)
        {
            case EmStyle.CONSTANTRAMP:
            case EmStyle.TRIANGLE: return getRampWidth();
            default: return 0;
        }
    }

    protected float getRampWidth()
    {
        // Like the metric getters that follow, the script form scales the size-0 metric by
        // SP_GENERALSUBRATIO. Both forms truncate to a whole number although a float is returned.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMRAMPWIDTH.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMRAMPWIDTH.getTwips(0);
    }

    protected float getArrowHeadHeight()
    {
        // H, the unit for arrow heights: paintArrow draws a short arrow 2H tall and a large one 4H
        // tall.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMARROWHEADHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMARROWHEADHEIGHT.getTwips(0);
    }

    protected float getArrowHeadWidth()
    {
        // Length of each arrow head along the shaft in paintArrow and the one-sided arrows. It is
        // doubled for large arrows.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMARROWHEADWIDTH.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMARROWHEADWIDTH.getTwips(0);
    }

    protected float getShortArrowUnderHang()
    {
        // Width taken off the shorter arrow of a stacked pair, split evenly between its two ends.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMSHORTARROWUNDERHANG.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMSHORTARROWUNDERHANG.getTwips(0);
    }

    protected float getLongArrowOverHang()
    {
        // Sideways reach of long arrows past the child, used as the child cells' left and right
        // insets.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMLONGARROWOVERHANG.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMLONGARROWOVERHANG.getTwips(0);
    }


    protected float getDuoArrowHeadHeight()
    {
        // Full height of a hollow duo arrow head, and the row height for duo arrow codes.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMDUOARROWHEADHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMDUOARROWHEADHEIGHT.getTwips(0);
    }

    protected float getDuoArrowHeadWidth()
    {
        // Length of a duo arrow head along the shaft.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMDUOARROWHEADWIDTH.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMDUOARROWHEADWIDTH.getTwips(0);
    }

    protected float getDuoArrowTailHeight()
    {
        // Height of the hollow shaft drawn between a duo arrow's heads.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMDUOARROWTAILHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMDUOARROWTAILHEIGHT.getTwips(0);
    }

    protected float getArrowHeadDepth()
    {
        // How far the shaft's joins lie toward the tip from the back corners of the barbs in
        // paintArrow, giving the barbs their swept-back shape.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMARROWHEADDEPTH.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMARROWHEADDEPTH.getTwips(0);
    }

    protected float getDoubleBarHeight()
    {
        // Distance from the top edge of the first bar to the bottom edge of the second bar in
        // paintDoubleBar.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMDOUBLEBARHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMDOUBLEBARHEIGHT.getTwips(0);
    }

    protected float getCurlyBraceHeight()
    {
        if (isScript())
        {
            return (int)(EquationKit.SP_EMCURLYBRACEHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMCURLYBRACEHEIGHT.getTwips(0);
    }

    protected float getBracketHeight()
    {
        // Reads the curly brace metric, so brackets are exactly as tall as braces and parentheses.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMCURLYBRACEHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMCURLYBRACEHEIGHT.getTwips(0);
    }

    protected float getCrossOverhang()
    {
        // Extra room above and below the children when a cross is set, used as their top and
        // bottom insets.
        if (isScript())
        {
            return (int)(EquationKit.SP_EMCROSSOVERHANG.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMCROSSOVERHANG.getTwips(0);
    }

    protected float getTildeHeight()
    {
        if (isScript())
        {
            return (int)(EquationKit.SP_EMTILDEHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMTILDEHEIGHT.getTwips(0);
    }

    protected float getRampHeight()
    {
        if (isScript())
        {
            return (int)(EquationKit.SP_EMRAMPHEIGHT.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        }
        return (int)EquationKit.SP_EMRAMPHEIGHT.getTwips(0);
    }

    protected EmStyle getEmbelishmentStyle()
    {
        // Read from the element attributes on every call, so hasUpper, hasLower, layoutCells and
        // paint all see the current attributes.
        return StyleConstantsExt.getEmbelish(getAttributes());
    }

    protected boolean hasUpper()
    {
        EmStyle embelish = getEmbelishmentStyle();
        // Any cell size other than CELL_NONE, large or small, counts as having an upper child.
        if (embelish.upperCell != EmStyle.CELL_NONE)
            return true;
        return false;
    }

    protected boolean hasLower()
    {
        EmStyle embelish = getEmbelishmentStyle();
        // As in hasUpper, any size other than CELL_NONE counts as having a lower child.
        if (embelish.lowerCell != EmStyle.CELL_NONE)
            return true;
        return false;
    }

    protected void layout(int width, int height)
    {
        super.layout(width, height);
    }

    protected float getFontSize()
    {
        // The font's integer point size, used by getEmbellishGap for the non-script gap.
        return getFont().getSize();
    }

    /**
     * Fetches the alignment to use for the given axis.
     *
     * @param axis either <CODE>X_AXIS</CODE> or <CODE>Y_AXIS</CODE>
     * @returns the desired alignment, where 0.0 indicates the origin
     *     and 1.0 the full span away from the origin
     */
    public float getAlignment(int axis)
    {
        // Horizontal alignment is left to GridView. Vertical alignment is vAlign, which stays 0.5
        // until layoutCells first computes it.
        if (axis == X_AXIS)
        {
            return super.getAlignment(axis);
        }
        return vAlign;
    }

    protected int getCurlyBraceThickness()
    {
        // Script braces use their own SP_SUB constant instead of scaling by the general ratio.
        if (isScript())
            return (int)EquationKit.SP_SUBCURLYBRACETHICKNESS.getTwips(0);
        return (int)EquationKit.SP_CURLYBRACETHICKNESS.getTwips(0);
    }

    protected int getCurlyBraceCap()
    {
        // Script caps are half the normal width, truncated; e.g. 51 becomes 25.
        if (isScript())
            return (int)(EquationKit.SP_CURLYBRACECAPWIDTH.getTwips(0)*.5);
        return (int)EquationKit.SP_CURLYBRACECAPWIDTH.getTwips(0);
    }

    protected int getBracketThickness()
    {
        // Script brackets use their own SP_SUB constant rather than the general ratio.
        if (isScript())
            return (int)EquationKit.SP_SUBFENCETHICKNESS.getTwips(0);
        return (int)EquationKit.SP_FENCETHICKNESS.getTwips(0);
    }

    protected int getBasicThickness()
    {
        // Line thickness for ramps, crosses and duo arrows, scaled by the general ratio in a
        // script.
        if (isScript())
            return (int)(EquationKit.SP_BASICLINETHICKNESS.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        return (int)EquationKit.SP_BASICLINETHICKNESS.getTwips(0);
    }

    protected int getArrowThickness()
    {
        // Shaft thickness for filled arrows. It is not doubled for large arrows, unlike the head
        // sizes.
        if (isScript())
            return (int)(EquationKit.SP_EMARROWTHICKNESS.getTwips(0)*EquationKit.SP_GENERALSUBRATIO);
        return (int)EquationKit.SP_EMARROWTHICKNESS.getTwips(0);
    }

    protected int getBarThickness()
    {
        // Script bars use their own SP_SUB constant rather than the general ratio.
        if (isScript())
            return (int)EquationKit.SP_EMSUBBARTHICKNESS.getTwips(0);
        return (int)EquationKit.SP_EMBARTHICKNESS.getTwips(0);
    }

    protected void layoutCells()
    {
        // GridView fills each row's actSize first; totalHeight sums all five rows, and vAlign is
        // set as a fraction of that height, measured from the top.
        super.layoutCells();

        totalHeight = rows[0].actSize + rows[1].actSize + rows[2].actSize + rows[3].actSize + rows[4].actSize;

        EmStyle em = getEmbelishmentStyle();
        // With a long arrow, the arrow's centre line is lined up with the strikethrough line of
        // the text. Metrics come from the parent's font when the parent is a SimpleView, else from
        // this view's own font.
        if (EmStyle.isLongArrow(em.top) || EmStyle.isLongArrow(em.middle) || EmStyle.isLongArrow(em.bottom))
        {
            Font f = getFont();
            View prnt = getParent();
            if (prnt instanceof SimpleView) f = ((SimpleView)prnt).getFont();
            LineMetrics lm = f.getLineMetrics("1",Utils.getFontRenderContext(this));
            // center over baseline
            int h = 0;
            GridCell cell;
            // Only the topmost row that holds a long arrow is used. h adds up the rows above that
            // cell, then the cell's top inset and half its content height, which is where the
            // arrow's centre line lies.
            if (EmStyle.isLongArrow(em.top))
            {
                cell = cells[0][0];
            }
            else if (EmStyle.isLongArrow(em.middle))
            {
                cell = cells[0][2];
                h += rows[0].actSize + rows[1].actSize;
            }
            else
            {
                cell = cells[0][4];
                h += rows[0].actSize + rows[1].actSize + rows[2].actSize + rows[3].actSize;
            }
            h += (cell.height-cell.margins.top-cell.margins.bottom)/2+cell.margins.top;
            // getStrikethroughOffset is measured from the baseline and is negative for a line
            // above it, so subtracting it puts the alignment point that far below the arrow
            // centre. E.g. h = 300, offset -80 and totalHeight 600 give 380/600 ≈ 0.63.
            vAlign = (h - lm.getStrikethroughOffset())/totalHeight;
        }
        else
        {
            // An upper child standing alone, or a large upper child over a small lower one, sets
            // the alignment at its own alignment point, below row 0 and the cell's top inset. E.g.
            // row 0 = 100, inset 0, a child span of 400 with alignment 0.75 and a total of 800
            // give (0 + 300 + 100)/800 = 0.5.
            if ((hasUpper() && !hasLower()) || ((em.upperCell == EmStyle.CELL_LARGE) && (em.lowerCell == EmStyle.CELL_SMALL))) // isolated upper
            {
                View v = getView(upperIndex);
                float align = v.getAlignment(Y_AXIS);
                float h = v.getPreferredSpan(Y_AXIS);
                vAlign = (upperCell.margins.top + h*align + rows[0].actSize)/totalHeight;
            }
            else if ((hasLower() && !hasUpper()) || ((em.upperCell == EmStyle.CELL_SMALL) && (em.lowerCell == EmStyle.CELL_LARGE))) // isolated lower
            {
                // Same for a lone lower child or a large lower child under a small upper one, with
                // rows 0 to 2 added above it.
                View v = getView(lowerIndex);
                float align = v.getAlignment(Y_AXIS);
                float h = v.getPreferredSpan(Y_AXIS);
                vAlign =  (lowerCell.margins.top + h*align + rows[0].actSize + rows[1].actSize + rows[2].actSize)/totalHeight;
            }
            else
            {
                // In every other case, including no children at all, the centre of the middle row
                // is placed on the strikethrough line of this view's own font.
                LineMetrics lm = getFont().getLineMetrics("1",Utils.getFontRenderContext(this));
                totalHeight = rows[0].actSize + rows[1].actSize + rows[2].actSize + rows[3].actSize + rows[4].actSize;
                vAlign = (rows[0].actSize + rows[1].actSize + (rows[2].actSize/2.0f)-lm.getStrikethroughOffset())/totalHeight;
            }
        }
    }

    protected GridCell getCellAtPoint(int x, int y)
    {
        // Bounds include all four edges, and the upper cell is tested first, so it wins a point on
        // an edge shared by both cells. Points in decoration rows, or in a cell with no child,
        // give null.
        if (hasUpper() && upperCell.x <= x && upperCell.y <= y &&
            upperCell.x + upperCell.width >= x && upperCell.y + upperCell.height >= y)
            return upperCell;

        if (hasLower() && lowerCell.x <= x && lowerCell.y <= y &&
            lowerCell.x + lowerCell.width >= x && lowerCell.y + lowerCell.height >= y)
            return lowerCell;

        return null;
    }

    protected void paintSingleBar(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // The stroke is centred on the line, so drawing t/2 below the content top puts the bar's
        // top edge at the top of the content. The row height from getBarThickness then holds
        // exactly one bar.
        float t = getBarThickness();
        g2d.setStroke( new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g2d.drawLine((int)(alloc.x+cell.x),
                     (int)(alloc.y+cell.y+cell.margins.top+t/2),
                     (int)(alloc.x+cell.width),
                     (int)(alloc.y+cell.y+cell.margins.top+t/2));
    }

    protected void paintDoubleBar(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Two bars of the bar thickness: the first with its top edge at the content top, the
        // second with its bottom edge getDoubleBarHeight below that. The row height set from
        // getDoubleBarHeight spans both bars.
        float t = getBarThickness();
        g2d.setStroke( new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        int dbh = (int)getDoubleBarHeight();
        g2d.drawLine((int)(alloc.x+cell.x),
                     (int)(alloc.y+cell.y+cell.margins.top+t/2),
                     (int)(alloc.x+cell.width),
                     (int)(alloc.y+cell.margins.top+cell.y+t/2));
        g2d.drawLine((int)(alloc.x+cell.x),
                     (int)(alloc.y+cell.y+cell.margins.top+dbh-t/2),
                     (int)(alloc.x+cell.width),
                     (int)(alloc.y+cell.y+cell.margins.top+dbh-t/2));
    }

    protected void _curlyCurve(GeneralPath gp, float w, float h, float ax, float ay, float gap, float t, float cap, boolean right)
    {
        // The brace is built in a transposed frame. Every x coordinate comes from the parameter
        // named ay and every y from ax, w is the depth across the brace and h its length. Callers
        // pass (height, width, ay, ax) so the brace lies flat. When right is true, the brace ends
        // lie at ax + w and the centre point at ax.
        float w1 = w*122f/310f;
        float wp = w-w1;
        // w1 is 122/310 of the depth and places the straight arms; e.g. w = 310 gives w1 = 122 and
        // wp = 188. h2 is half the length less the central gap, so a flat gap units long sits at
        // the middle. The fixed ratios below scale the control points to wp.
        float h2 = (h-gap)/2;

        // relative near frontside curve points
        float c1x = wp*118f/187f;
        float c1y = wp*34f/187f;
        float c2y = wp*117f/187f;
        float c3x = wp*80f/187f;

        // relative bottom point
        float h1 = wp*221f/187f;

        // relative back to vertical
        float h3 = h2-wp*187f/187f;

        // Outer edge, starting from the caller's point at one end: an end curve, a straight arm to
        // h3, a curve into the centre, a flat of length gap, then the mirror image to the far end.
        // The last step goes cap back along the length to form the far end's cap.
        gp.curveTo(ay+c1y,      right ? ax+w-c1x : ax+c1x,    ay+h1-c2y,  right ? ax+w1:    ax+w-w1, ay+h1,    right ? ax+w1 :   ax+w-w1);
        gp.lineTo(ay+h3,                                                                    right ? ax+w1 :   ax+w-w1);
        gp.curveTo(ay+h3+c2y,   right ? ax+w1:    ax+w-w1, ay+h2,      right ? ax+c3x : ax+w-c3x, ay+h2,         right ? ax : ax+w);
        gp.lineTo(ay+h2+gap,                                                                right ? ax : ax+w);
        gp.curveTo(ay+h2+gap,   right ? ax+c3x : ax+w-c3x,ay+h-h3-c2y,right ? ax+w1:    ax+w-w1, ay+h-h3,  right ? ax+w1 :   ax+w-w1);
        gp.lineTo(ay+h-h1,                                                                  right ? ax+w1 :   ax+w-w1);
        gp.curveTo(ay+h-h1+c2y, right ? ax+w1:    ax+w-w1, ay+h-c1y,   right ? ax+w-c1x : ax+c1x,   ay+h,      right ? ax+w :    ax);
        gp.lineTo(ay+h-cap,                                                                 right ? ax+w :    ax);

        // Inner edge, running back toward the start: wp shrinks by t and w1 grows by t, so this
        // edge sits t inside the outer one and sets the ribbon's thickness. The centre is pointed
        // (gap 0), with its tip t + cap/3 from the side where the centre point lies.
        wp = w-w1-t;
        c1x = wp*118f/187f;
        c1y = wp*34f/187f;
        c2y = wp*117f/187f;
        c3x = wp*65f/187f;
        float c3y = wp*25f/187f;

        w1 = w1+t;
        gap=0;
        h2 = (h-gap)/2;
        float w4 = t+cap/3;

        // The last curve ends cap short of the starting end; the caller's lineTo then returns to
        // the first point, so fill paints the band between the two edges.
        gp.curveTo(ay+h-c1y-cap,    right ? ax+w-c1x : ax+c1x,    ay+h-h1+c2y, right ? ax+w1 :    ax+w-w1, ay+h-h1,      right ? ax+w1 :   ax+w-w1);
        gp.lineTo(ay+h-h3,                                                                                  right ? ax+w1 :   ax+w-w1);
        gp.curveTo(ay+h-h3-c2y ,    right ? ax+w1 :   ax+w-w1, ay+h2+gap+c3y,right ? ax+w4+c3x : ax+w-w4-c3x, ay+h2+gap,  right ? ax+w4 :   ax+w-w4);
        gp.lineTo(ay+h2,                                                                                   right ? ax+w4 :   ax+w-w4);
        gp.curveTo(ay+h2-c3y,       right ? ax+w4+c3x : ax+w-w4-c3x, ay+h3+c2y, right ? ax+w1 :   ax+w-w1, ay+h3,          right ? ax+w1 :   ax+w-w1);
        gp.lineTo(ay+h1,                                                                                 right ? ax+w1 :   ax+w-w1);
        gp.curveTo(ay+h1-c2y,       right ? ax+w1 :   ax+w-w1, ay+c1y+cap,      right ? ax+w-c1x : ax+c1x,   ay+cap,           right ? ax+w : ax);
    }

    protected void paintUpCurlyBrace(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // The height and width are passed in swapped order to suit _curlyCurve's transposed frame.
        // right = true puts the ends along the bottom of the row and the point at the top. cap
        // serves as both the central flat length and the end-cap width.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int w = (int)cell.width;
        int h = (int)getCurlyBraceHeight();
        int cap = getCurlyBraceCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h);
        _curlyCurve(gp, h, w, ay, ax, cap, t, cap, true);
        gp.lineTo(ax,ay+h);
        g2d.fill(gp);
    }

    protected void paintDnCurlyBrace(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // right = false mirrors the brace: the ends lie along ay and the point faces down toward
        // ay + h, with the path starting at the top-left end.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int w = (int)cell.width;
        int h = (int)getCurlyBraceHeight();
        int cap = getCurlyBraceCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay);
        _curlyCurve(gp, h, w, ay, ax, cap, t, cap, false);
        gp.lineTo(ax,ay);

        g2d.fill(gp);
    }

    protected void paintUpCurlyBraceOrg(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int w = (int)cell.width;
        int h = (int)getCurlyBraceHeight();
        // Quadratic-curve form of the upward brace. w2, the run of each curve along the length, is
        // half the height but at most a sixth of the width; e.g. height 60 gives 30, cut to 20
        // when the width is 120. The arm edges lie on the lines (h - t)/2 and (h + t)/2, t apart
        // around the row's centre.
        int w2 = h/2;
        int cap = getCurlyBraceCap();
        if (w2 > w/6) w2 = w/6;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h);
        gp.quadTo(ax,ay+(h-t)/2,   ax+w2,ay+(h-t)/2); // edge up front
        gp.lineTo(ax+w/2-w2,ay+(h-t)/2); // to front cap
        gp.quadTo(ax+w/2,ay+(h-t)/2,ax+w/2-cap,ay);  // cap curve front
        gp.lineTo(ax+w/2+cap,ay);
        gp.quadTo(ax+w/2,ay+(h-t)/2,ax+w/2+w2,ay+(h-t)/2); // back edge to flambe
        gp.lineTo(ax+w-w2,ay+(h-t)/2); // to back cap
        gp.quadTo(ax+w,ay+(h-t)/2,ax+w,ay+h); // back curve cap
        gp.lineTo(ax+w-cap,ay+h);
        gp.quadTo(ax+w,ay+(h+t)/2,ax+w-w2,ay+(h+t)/2); // edge back down here
        gp.lineTo(ax+w/2+w2,ay+(h+t)/2);
        gp.quadTo(ax+w/2,ay+(h+t)/2, ax+w/2,ay);// flambe cap curve back
        gp.quadTo(ax+w/2,ay+(h+t)/2, ax+w/2-w2,ay+(h+t)/2);// edge back down there
        gp.lineTo(ax+w2,ay+(h+t)/2);
        gp.quadTo(ax,ay+(h+t)/2, ax+cap,ay+h);
        gp.lineTo(ax,ay+h);

        g2d.fill(gp);
    }

    protected void paintDnCurlyBraceOrg(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int w = (int)cell.width;
        int h = (int)getCurlyBraceHeight();
        // Mirror of the upward quadratic form: the ends sit at ay and the centre point at ay + h,
        // with the same w2 limit and edge lines.
        int w2 = h/2;
        int cap = getCurlyBraceCap();
        if (w2 > w/6) w2 = w/6;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay);
        gp.quadTo(ax,ay+(h+t)/2,   ax+w2,ay+(h+t)/2); // edge up front
        gp.lineTo(ax+w/2-w2,ay+(h+t)/2);
        gp.quadTo(ax+w/2,ay+(h+t)/2, ax+w/2-cap,ay+h);// flambe cap curve front
        gp.lineTo(ax+w/2+cap,ay+h); // cap back
        gp.quadTo(ax+w/2,ay+(h+t)/2, ax+w/2+w2,ay+(h+t)/2);// edge back down there
        gp.lineTo(ax+w-w2,ay+(h+t)/2);
        gp.quadTo(ax+w,ay+(h+t)/2,ax+w,ay);
        gp.lineTo(ax+w-cap,ay); // cap back
        gp.quadTo(ax+w,ay+(h-t)/2,ax+w-w2,ay+(h-t)/2); // edge back down here
        gp.lineTo(ax+w/2+w2,ay+(h-t)/2);
        gp.quadTo(ax+w/2,ay+(h-t)/2,ax+w/2,ay+h); // flambe cap curve back
        gp.quadTo(ax+w/2,ay+(h-t)/2,ax+w/2-w2,ay+(h-t)/2); // edge back down here
        gp.lineTo(ax+w2,ay+(h-t)/2);
        gp.quadTo(ax,ay+(h-t)/2,ax+cap,ay);
        gp.lineTo(ax,ay);

        g2d.fill(gp);
    }

    protected void _paranthesisCurve(GeneralPath gp, float w, float h, float ax, float ay, boolean up, boolean right)
    {
        // relative near frontside curve points
        float c1x = w*.616f;
        // Uses the same transposed frame as _curlyCurve: x comes from ay, y from ax, w is the
        // bulge depth and h the length. Two cubic curves meet at mid-length (c3y). up reverses the
        // direction of travel so an outer edge and a returning inner edge can join. When right is
        // true, the ends lie at ax + w and the middle at ax.
        float c1y = h*.1167f;
        float c2y = h*.26f;
        float c3y = h*.5f;

        if (!up)
        {
            gp.curveTo(ay+c1y, !right ? ax+c1x : ax+w-c1x,  ay+c2y, !right ? ax+w : ax, ay+c3y, !right ? ax+w :ax);
            gp.curveTo(ay+h-c2y, !right ? ax+w : ax, ay+h-c1y, !right ? ax+c1x : ax+w-c1x, ay+h, !right ? ax :ax+w);
        }
        else
        {
            gp.curveTo(ay+h-c1y, !right ? ax+c1x : ax+w-c1x,  ay+h-c2y, !right ? ax+w : ax, ay+h-c3y, !right ? ax+w :ax);
            gp.curveTo(ay+c2y, !right ? ax+w : ax, ay+c1y, !right ? ax+c1x : ax+w-c1x, ay, !right ? ax :ax+w);
        }
    }

    protected void _paranthesisCurveBig(GeneralPath gp, float w, float h, float ax, float ay, float wp, boolean up, boolean right)
    {
        // relative near frontside curve points
        float c1x = wp*92f/118f;
        // The end curves are sized by wp, not by the length, and a straight run joins them. E.g.
        // wp = 118 gives curves 300 units long at each end, so the shape needs a length above
        // about 5.1 times wp. right is inverted first, so it has the same meaning as in
        // _paranthesisCurve.
        float c1y = wp*80f/118f;
        float c2y = wp*220f/118f;
        float c2x = wp*0f/118f;
        float c3y = wp*300f/118f;

        right = !right;
        if (!up)
        {
            gp.curveTo(ay+c1y, right ? ax+c1x : ax+w-c1x,  ay+c2y, right ? ax+w-c2x : ax+c2x, ay+c3y, right ? ax+w :ax);
            gp.lineTo(ay+h-c3y, right ? ax+w :ax);
            gp.curveTo(ay+h-c2y, right ? ax+w-c2x : ax+c2x, ay+h-c1y, right ? ax+c1x : ax+w-c1x, ay+h, right ? ax :ax+w);
        }
        else
        {
            gp.curveTo(ay+h-c1y, right ? ax+c1x : ax+w-c1x,  ay+h-c2y, right ? ax+w-c2x : ax+c2x, ay+h-c3y, right ? ax+w :ax);
            gp.lineTo(ay+c3y, right ? ax+w :ax);
            gp.curveTo(ay+c2y, right ? ax+w-c2x : ax+c2x, ay+c1y, right ? ax+c1x : ax+w-c1x, ay, right ? ax :ax+w);
        }
    }

    protected void paintUpParenthesis(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Outer edge: the full-depth arch from bottom-left to bottom-right, peaking at ay. Then
        // the path steps in by cap and returns along an inner arch of depth h - t and length w -
        // 2*cap that peaks at ay + t. The band is t thick at the top and cap wide at each foot.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int h = (int)getCurlyBraceHeight();
        int w2 = h*2;
        int w = (int)cell.width;
        int cap = getCurlyBraceCap();
        if (w2*2 > w/2) w2 = w/2;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h);
        _paranthesisCurve(gp, h, w, ay, ax, false, true);
        gp.lineTo(ax+w-cap,ay+h);
        _paranthesisCurve(gp, h-t, w-2*cap, ay+t, ax+cap, true, true);
        gp.lineTo(ax+cap,ay+h);
        g2d.fill(gp);
    }

    protected void paintDnParenthesis(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Mirror: the outer arch dips to ay + h, and the inner arch starts at ay with depth h - t,
        // so the bottom of the band is t thick.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int h = (int)getCurlyBraceHeight();
        int w2 = h*2;
        int w = (int)cell.width;
        int cap = getCurlyBraceCap();
        if (w2*2 > w/2) w2 = w/2;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay);
        _paranthesisCurve(gp, h, w, ay, ax,false, false);
        gp.lineTo(ax+w-cap,ay);
        _paranthesisCurve(gp, h-t, w-2*cap, ay, ax+cap,true, false);
        gp.lineTo(ax+cap,ay);
        g2d.fill(gp);
    }

    protected void paintUpParenthesisBig(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // The same band as paintUpParenthesis, drawn with _paranthesisCurveBig using the brace
        // height as wp. Its ends curve over a fixed distance and a straight flat joins them,
        // whatever the width.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int h = (int)getCurlyBraceHeight();
        int w2 = h*2;
        int w = (int)cell.width;
        int cap = getCurlyBraceCap();
        if (w2*2 > w/2) w2 = w/2;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h);
        _paranthesisCurveBig(gp, h, w, ay, ax, h, false, true);
        gp.lineTo(ax+w-cap,ay+h);
        _paranthesisCurveBig(gp, h-t, w-2*cap, ay+t, ax+cap, h, true, true);
        gp.lineTo(ax+cap,ay+h);
        g2d.fill(gp);
    }

    protected void paintDnParenthesisBig(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Downward mirror of the big form, built the same way as paintDnParenthesis.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int h = (int)getCurlyBraceHeight();
        int w2 = h*2;
        int w = (int)cell.width;
        int cap = getCurlyBraceCap();
        if (w2*2 > w/2) w2 = w/2;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay);
        _paranthesisCurveBig(gp, h, w, ay, ax, h, false, false);
        gp.lineTo(ax+w-cap,ay);
        _paranthesisCurveBig(gp, h-t, w-2*cap, ay, ax+cap, h, true, false);
        gp.lineTo(ax+cap,ay);
        g2d.fill(gp);
    }

    protected void paintUpParenthesisOrg(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Quadratic form: the outer edge goes from bottom-left up to ay, across, and down to
        // bottom-right, then the inner edge returns at ay + t/2. w2 sets how far each end curve
        // runs along the top.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int h = (int)getCurlyBraceHeight();
        int w2 = h*2;
        int w = (int)cell.width;
        if (w2*2 > w/2) w2 = w/2;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h);
        gp.quadTo(ax,ay,   ax+w2,ay); // edge up front
        gp.lineTo(ax+w-w2,ay); // to cap point
        gp.quadTo(ax+w,ay,ax+w,ay+h); // point
        gp.quadTo(ax+w,ay+t/2,ax+w-w2,ay+t/2); // edge back down here
        gp.lineTo(ax+w2,ay+t/2);
        gp.quadTo(ax,ay+t/2,ax,ay+h); // flambe point
        g2d.fill(gp);
    }

    protected void paintDnParenthesisOrg(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Mirror of the upward quadratic form; here ay includes the cell's top inset.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int h = (int)getCurlyBraceHeight();
        int w2 = h*2;
        int w = (int)cell.width;
        if (w2*2 > w/2) w2 = w/2;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay);
        gp.quadTo(ax,ay+h,   ax+w2,ay+h); // edge up front
        gp.lineTo(ax+w-w2,ay+h);
        gp.quadTo(ax+w,ay+h, ax+w,ay);// flambe point
        gp.quadTo(ax+w,ay+h-t/2, ax+w-w2,ay+h-t/2);// edge back down there
        gp.lineTo(ax+w2,ay+h-t/2);
        gp.quadTo(ax,ay+h-t/2,ax,ay);
        g2d.fill(gp);
    }

    protected void paintTilde(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // A filled wave: w2 = w/8 and h2 = h/8 set the control points and the end heights. E.g. w
        // = 400 and h = 80 start the wave at ay + 70 on the left and end it at ay + 10 on the
        // right. The upper and lower edges cross mid-width t apart, at (h ∓ t)/2.
        int t = getCurlyBraceThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int h = cell.height-cell.margins.top-cell.margins.bottom;
        int w2 = cell.width/8;
        int h2 = h/8;
        int w = (int)cell.width;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h-h2);
        gp.quadTo(ax+w2,ay, ax+w/2,ay+(h-t)/2); // edge up front
        gp.quadTo(ax+w-w2,ay+h-t, ax+w,ay+h2); // bottom over and top back
        gp.quadTo(ax+w-w2,ay+h, ax+w/2,ay+(h+t)/2); // bottom over again
        gp.quadTo(ax+w2,ay+h2, ax,ay+h-h2); // flambe point
        gp.closePath();
        g2d.fill(gp);
    }

    protected void paintUpBracket(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Filled outline of a bracket that opens downward: the outer top and sides, then inner
        // edges that leave a top bar t2 thick and legs t1 = t2/2 thick. E.g. a thickness of 20
        // gives a 20-unit bar and 10-unit legs.
        float t2 = getBracketThickness();
        float t1 = t2/2;
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int w = (int)cell.width;
        int h = (int)getCurlyBraceHeight();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay+h);
        gp.lineTo(ax,ay);
        gp.lineTo(ax+w,ay);
        gp.lineTo(ax+w,ay+h);
        gp.lineTo(ax+w-t1,ay+h);
        gp.lineTo(ax+w-t1,ay+t2);
        gp.lineTo(ax+t1,ay+t2);
        gp.lineTo(ax+t1,ay+h);
        gp.closePath();
        g2d.fill(gp);
    }

    protected void paintDnBracket(Graphics2D g2d, Rectangle alloc, GridCell cell)
    {
        // Mirror: the bar lies along ay + h with the legs rising to ay, so the bracket opens
        // upward.
        float t2 = getBracketThickness();
        float t1 = t2/2;
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int w = (int)cell.width;
        int h = (int)getCurlyBraceHeight();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax,ay);
        gp.lineTo(ax,ay+h);
        gp.lineTo(ax+w,ay+h);
        gp.lineTo(ax+w,ay);
        gp.lineTo(ax+w-t1,ay);
        gp.lineTo(ax+w-t1,ay+h-t2);
        gp.lineTo(ax+t1,ay+h-t2);
        gp.lineTo(ax+t1,ay);
        gp.closePath();
        g2d.fill(gp);
    }

    protected void paintRamp(Graphics2D g2d, Rectangle alloc, GridCell cell, boolean fixed, boolean close)
    {
        // A stroked peak with its apex at the cell's top centre. fixed narrows the base to
        // getRampWidth, centred in the cell; e.g. a cell 300 wide with a ramp width of 200 runs
        // from ax + 50 to ax + 250 with the apex at ax + 150. close adds the base for the
        // triangle.
        float t2 = getBasicThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y+cell.margins.top);
        int w = (int)(fixed ? getRampWidth() : cell.width);
        int h = cell.height-cell.margins.top-cell.margins.bottom;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax+(cell.width-w)/2,ay+h);
        gp.lineTo(ax+cell.width/2,ay);
        gp.lineTo(ax+(cell.width+w)/2,ay+h);
        if (close) gp.closePath();
        g2d.setStroke(new BasicStroke(t2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g2d.draw(gp);
    }

    protected void paintCross(Graphics2D g2d, Rectangle alloc, GridCell cell, boolean horizontal, boolean slash, boolean backslash, boolean vertical, boolean doubleline)
    {
        // Crosses use the whole view allocation rather than a cell, so they strike across every
        // row. Horizontal takes precedence over vertical when both are set. Double lines sit 2*t
        // either side of the centre; e.g. t = 10 puts them 20 units above and below it. The
        // diagonals run corner to corner and can be added to either line.
        float t2 = getBasicThickness();
        int ax = alloc.x;
        int ay = alloc.y;
        int w = alloc.width;
        int h = alloc.height;
        g2d.setStroke(new BasicStroke(t2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        if (horizontal)
        {
            if (doubleline)
            {
                g2d.drawLine(ax,(int)(ay+h/2-t2*2),ax+w,(int)(ay+h/2-t2*2));
                g2d.drawLine(ax,(int)(ay+h/2+t2*2),ax+w,(int)(ay+h/2+t2*2));
            }
            else
            {
                g2d.drawLine(ax,ay+h/2,ax+w,ay+h/2);
            }
        }
        else if (vertical)
        {
            if (doubleline)
            {
                g2d.drawLine((int)(ax+w/2-t2*2),ay,(int)(ax+w/2-t2*2),ay+h);
                g2d.drawLine((int)(ax+w/2+t2*2),ay,(int)(ax+w/2+t2*2),ay+h);
            }
            else
            {
                g2d.drawLine(ax+w/2,ay,ax+w/2,ay+h);
            }
        }
        if (backslash)
        {
            g2d.drawLine(ax,ay,ax+w,ay+h);
        }
        if (slash)
        {
            g2d.drawLine(ax+w,ay,ax,ay+h);
        }
    }

    protected void paintDuoArrow(Graphics2D g2d, Rectangle alloc, GridCell cell, boolean left, boolean right)
    {
        float t = getBasicThickness();
        int ax = (int)(alloc.x+cell.x);
        int ay = (int)(alloc.y+cell.y);
        int w = (int)cell.width;
        int h2 = (int)getDuoArrowTailHeight();
        int aw = (int)getDuoArrowHeadWidth();
        int h = (int)getDuoArrowHeadHeight();
        // w2 is where the shaft lines meet the head's sloped sides, by similar triangles: e.g.
        // head width 60, tail height 20 and head height 60 give 20. This integer division throws
        // when the duo head height is 0.
        int w2 = aw*h2/h;
        GeneralPath gp = new GeneralPath();
        // The shaft is traced as a closed outline from the lower-left join. A side with a head
        // goes to the tip and back to the upper line; a side without one ends in a short step and
        // a moveTo, leaving that end open.
        gp.moveTo(ax+w2,ay+(h+h2)/2);
        if (left)
        {
            gp.lineTo(ax,ay+h/2);
            gp.lineTo(ax+w2,ay+(h-h2)/2);
        }
        else
        {
            gp.lineTo(ax,ay+(h+h2)/2);
            gp.moveTo(ax,ay+(h-h2)/2);
        }
        gp.lineTo(ax+w-w2,ay+(h-h2)/2);
        if (right)
        {
            gp.lineTo(ax+w,ay+h/2);
            gp.lineTo(ax+w-w2,ay+(h+h2)/2);
        }
        else
        {
            gp.lineTo(ax+w,ay+(h-h2)/2);
            gp.moveTo(ax+w,ay+(h+h2)/2);
        }
        gp.lineTo(ax+w2,ay+(h+h2)/2);
        // The head's two sloped sides are added as separate strokes, from the head's back corners
        // to the tip.
        if (left)
        {
            gp.moveTo(ax+aw,ay+h);
            gp.lineTo(ax,ay+h/2);
            gp.lineTo(ax+aw,ay);
        }
        if (right)
        {
            gp.moveTo(ax+w-aw,ay);
            gp.lineTo(ax+w,ay+h/2);
            gp.lineTo(ax+w-aw,ay+h);
        }
        // The path is stroked, not filled, so the arrow is drawn as an outline.
        g2d.setStroke(new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g2d.draw(gp);
    }

    protected void paintArrow(Graphics2D g2d, Rectangle alloc, GridCell cell, boolean islarge, boolean left, boolean right, int ydelta, int widthDelta)
    {
        // ydelta moves the arrow down and widthDelta narrows it, centred in the cell, so callers
        // can stack two arrows. Large arrows double the head depth, width and height, but not the
        // shaft thickness t; e.g. H = 30 gives h = 60, or 120 when large.
        float t = getArrowThickness();
        int ax = (int)(alloc.x+cell.x+widthDelta/2);
        int ay = (int)(alloc.y+cell.y+ydelta+cell.margins.top);
        int w = (int)cell.width-widthDelta;
        int w2 = (int)getArrowHeadDepth();
        int aw = (int)getArrowHeadWidth();
        int h = (int)getArrowHeadHeight()*2;
        if (islarge)
        {
            w2 *= 2;
            aw *= 2;
            h *= 2;
        }
        GeneralPath gp = new GeneralPath();
        // The outline starts at the left tip, on the centre line. With a head, the path climbs to
        // the barb's back corner at aw and returns to the shaft top at aw - w2. Without one, it
        // rises t/2 to make a square end.
        gp.moveTo(ax,ay+h/2);
        if (left)
        {
            gp.lineTo(ax+aw,ay);
            gp.lineTo(ax+aw-w2,ay+(h-t)/2);
        }
        else
        {
            gp.lineTo(ax,ay+(h-t)/2);
        }
        // Along the shaft top to the right join, then either the right barb up to the tip, or
        // straight on to a square end. The lower half mirrors this back to the start.
        gp.lineTo(ax+w-aw+w2,ay+(h-t)/2);
        if (right)
        {
            gp.lineTo(ax+w-aw,ay);
        }
        else
        {
            gp.lineTo(ax+w,ay+(h-t)/2);
        }
        gp.lineTo(ax+w,ay+h/2);
        if (right)
        {
            gp.lineTo(ax+w-aw,ay+h);
        }
        else
        {
            gp.lineTo(ax+w,ay+(h+t)/2);
        }
        gp.lineTo(ax+w-aw+w2,ay+(h+t)/2);
        gp.lineTo(ax+aw-w2,ay+(h+t)/2);
        if (left)
        {
            gp.lineTo(ax+aw,ay+h);
        }
        else
        {
            gp.lineTo(ax,ay+(h+t)/2);
        }
        gp.lineTo(ax,ay+h/2);

        g2d.fill(gp);
    }

    protected void paintSingleArrowUp(Graphics2D g2d, Rectangle alloc, GridCell cell, boolean islarge, boolean left, boolean right, int ydelta, int widthDelta)
    {
        // One-sided arrow whose barbs rise above the shaft only: the outline covers from ay down
        // to the shaft bottom at (h + t)/2, and each tip lies on the shaft's lower edge.
        float t = getArrowThickness();
        int ax = (int)(alloc.x+cell.x+widthDelta/2);
        int ay = (int)(alloc.y+cell.y+ydelta+cell.margins.top);
        int w = (int)cell.width-widthDelta;
        int w2 = (int)getArrowHeadDepth();
        int aw = (int)getArrowHeadWidth();
        int h = (int)getArrowHeadHeight()*2;
        if (islarge)
        {
            w2 *= 2;
            aw *= 2;
            h *= 2;
        }
        GeneralPath gp = new GeneralPath();
        // Starts at the shaft's lower-left corner and goes round clockwise, adding the upper barb
        // at each end that has a head.
        gp.moveTo(ax,ay+(h+t)/2);
        if (left)
        {
            gp.lineTo(ax+aw,ay);
            gp.lineTo(ax+aw-w2,ay+(h-t)/2);
        }
        else
        {
            gp.lineTo(ax,ay+(h-t)/2);
        }

        gp.lineTo(ax+w-aw+w2,ay+(h-t)/2);

        if (right)
        {
            gp.lineTo(ax+w-aw,ay);
        }
        else
        {
            gp.lineTo(ax+w,ay+(h-t)/2);
        }

        gp.lineTo(ax+w,ay+(h+t)/2);
        gp.lineTo(ax,ay+(h+t)/2);

        g2d.fill(gp);
    }

    protected void paintSingleArrowDn(Graphics2D g2d, Rectangle alloc, GridCell cell, boolean islarge, boolean left, boolean right, int ydelta, int widthDelta)
    {
        // One-sided arrow whose barbs hang below the shaft only: the outline covers from the shaft
        // top at (h - t)/2 down to ay + h.
        float t = getArrowThickness();
        int ax = (int)(alloc.x+cell.x+widthDelta/2);
        int ay = (int)(alloc.y+cell.y+ydelta+cell.margins.top);
        int w = (int)cell.width-widthDelta;
        int w2 = (int)getArrowHeadDepth();
        int aw = (int)getArrowHeadWidth();
        int h = (int)getArrowHeadHeight()*2;
        if (islarge)
        {
            w2 *= 2;
            aw *= 2;
            h *= 2;
        }
        GeneralPath gp = new GeneralPath();
        // The shaft top runs straight to the right end. Barbs are added below at the ends that
        // have heads, and the shaft bottom joins them.
        gp.moveTo(ax,ay+(h-t)/2);
        gp.lineTo(ax+w,ay+(h-t)/2);
        if (right)
        {
            gp.lineTo(ax+w-aw,ay+h);
            gp.lineTo(ax+w-aw+w2,ay+(h+t)/2);
        }
        else
        {
            gp.lineTo(ax+w,ay+(h+t)/2);
        }

        gp.lineTo(ax+aw-w2,ay+(h+t)/2);

        if (left)
        {
            gp.lineTo(ax+aw,ay+h);
        }
        else
        {
            gp.lineTo(ax,ay+(h+t)/2);
        }

        gp.lineTo(ax,ay+(h-t)/2);

        g2d.fill(gp);
    }

    protected void paintEmbellish(Graphics2D g2d, Rectangle alloc, GridCell cell, int embellishType)
    {
        // Maps each decoration code to its painter; a code with no case draws nothing.
        switch(embellishType)
        {
            case EmStyle.SINGLEBAR:
            {
                paintSingleBar(g2d, alloc, cell);
                break;
            }
            case EmStyle.DOUBLEBAR:
            {
                paintDoubleBar(g2d, alloc, cell);
                break;
            }

            case EmStyle.CURLYUP:
            {
                paintUpCurlyBrace(g2d, alloc, cell);
                break;
            }
            case EmStyle.CURLYDN:
            {
                paintDnCurlyBrace(g2d, alloc, cell);
                break;
            }
            case EmStyle.PARENTHESISUP:
            {
                // Wide cells switch to the big form; e.g. a brace height of 60 and the threshold
                // of 10 use it for cells wider than 600.
                if (cell.width > BIG_FENCE_THRESHOLD*getCurlyBraceHeight())
                {
                    paintUpParenthesisBig(g2d, alloc, cell);
                }
                else
                {
                    paintUpParenthesis(g2d, alloc, cell);
                }
                break;
            }
            case EmStyle.PARENTHESISDN:
            {
                if (cell.width > BIG_FENCE_THRESHOLD*getCurlyBraceHeight())
                {
                    paintDnParenthesisBig(g2d, alloc, cell);
                }
                else
                {
                    paintDnParenthesis(g2d, alloc, cell);
                }
                break;
            }
            case EmStyle.BRACKETUP:
            {
                paintUpBracket(g2d, alloc, cell);
                break;
            }
            case EmStyle.BRACKETDN:
            {
                paintDnBracket(g2d, alloc, cell);
                break;
            }
            case EmStyle.TILDE:
            {
                paintTilde(g2d, alloc, cell);
                break;
            }

            case EmStyle.RAMP:
            {
                paintRamp(g2d, alloc, cell, false, false);
                break;
            }
            case EmStyle.CONSTANTRAMP:
            {
                paintRamp(g2d, alloc, cell, true, false);
                break;
            }
            case EmStyle.TRIANGLE:
            {
                paintRamp(g2d, alloc, cell, true, true);
                break;
            }
            case EmStyle.SHORTLEFTARROW:
            {
                paintArrow(g2d, alloc, cell, false, true, false, 0, 0);
                break;
            }
            case EmStyle.SHORTRIGHTARROW:
            {
                paintArrow(g2d, alloc, cell, false, false, true, 0, 0);
                break;
            }
            case EmStyle.SHORTLEFTRIGHTARROW:
            {
                paintArrow(g2d, alloc, cell, false, true, true, 0, 0);
                break;
            }
            case EmStyle.SHORTLEFTSINGLEARROW:
            {
                // The barb points up whenever any top decoration is set and down otherwise,
                // whichever row this arrow is painted in.
                if (getEmbelishmentStyle().top != EmStyle.NONE)
                {
                    paintSingleArrowUp(g2d, alloc, cell, false, true, false, 0, 0);
                }
                else
                {
                    paintSingleArrowDn(g2d, alloc, cell, false, true, false, 0, 0);
                }
                break;
            }
            case EmStyle.SHORTRIGHTSINGLEARROW:
            {
                if (getEmbelishmentStyle().top != EmStyle.NONE)
                {
                    paintSingleArrowUp(g2d, alloc, cell, false, false, true, 0, 0);
                }
                else
                {
                    paintSingleArrowDn(g2d, alloc, cell, false, false, true, 0, 0);
                }
                break;
            }
            case EmStyle.CROSSHORIZ:
            {
                paintCross(g2d, alloc, cell, true, false, false, false, false);
                break;
            }
            case EmStyle.CROSSVERTICAL:
            {
                paintCross(g2d, alloc, cell, false, false, false, true, false);
                break;
            }
            case EmStyle.CROSSHORIZDOUBLE:
            {
                paintCross(g2d, alloc, cell, true, false, false, false, true);
                break;
            }
            case EmStyle.CROSSVERTICALDOUBLE:
            {
                paintCross(g2d, alloc, cell, false, false, false, true, true);
                break;
            }
            case EmStyle.CROSS:
            {
                paintCross(g2d, alloc, cell, false, true, true, false, false);
                break;
            }
            case EmStyle.SLASH:
            {
                paintCross(g2d, alloc, cell, false, true, false, false, false);
                break;
            }
            case EmStyle.BACKSLASH:
            {
                paintCross(g2d, alloc, cell, false, false, true, false, false);
                break;
            }
            case EmStyle.LONGLEFTARROW:
            {
                paintArrow(g2d, alloc, cell, true, true, false, 0, 0);
                break;
            }
            case EmStyle.LONGRIGHTARROW:
            {
                paintArrow(g2d, alloc, cell, true, false, true, 0, 0);
                break;
            }
            case EmStyle.LONGLEFTRIGHTARROW:
            {
                paintArrow(g2d, alloc, cell, true, true, true, 0, 0);
                break;
            }
            case EmStyle.LONGSHORTARROW:
            {
                paintArrow(g2d, alloc, cell, true, true, false, 0, 0);
                // 4*getArrowHeadHeight() is the full height of a large arrow, so the second arrow
                // sits directly below the first. The underhang narrows it, centred; e.g. a 400
                // cell with underhang 60 gives a 340-wide arrow starting 30 in.
                paintArrow(g2d, alloc, cell, true, false, true, (int)(4*getArrowHeadHeight()), (int)getShortArrowUnderHang());
                break;
            }
            case EmStyle.SHORTLONGARROW:
            {
                // Same stack, but the upper right-pointing arrow is the narrowed one.
                paintArrow(g2d, alloc, cell, true, false, true, 0, (int)getShortArrowUnderHang());
                paintArrow(g2d, alloc, cell, true, true, false, (int)(4*getArrowHeadHeight()), 0);
                break;
            }
            case EmStyle.LONGLONGARROW:
            {
                // Both arrows span the full width: right-pointing above, left-pointing below.
                paintArrow(g2d, alloc, cell, true, false, true, 0, 0);
                paintArrow(g2d, alloc, cell, true, true, false, (int)(4*getArrowHeadHeight()), 0);
                break;
            }
            case EmStyle.LONGSHORTSINGLEARROW:
            {
                // A pair of one-sided arrows 3 head heights apart: an upper right arrow with its
                // barb above, and below it a narrowed left arrow with its barb below.
                paintSingleArrowUp(g2d, alloc, cell, true, false, true, 0, 0);
                paintSingleArrowDn(g2d, alloc, cell, true, true, false, (int)(3*getArrowHeadHeight()), (int)getShortArrowUnderHang());
                break;
            }
            case EmStyle.SHORTLONGSINGLEARROW:
            {
                // Same pair, with the upper arrow narrowed instead.
                paintSingleArrowUp(g2d, alloc, cell, true, false, true, 0, (int)getShortArrowUnderHang());
                paintSingleArrowDn(g2d, alloc, cell, true, true, false, (int)(3*getArrowHeadHeight()), 0);
                break;
            }
            case EmStyle.LONGLONGSINGLEARROW:
            {
                // Same pair, both at full width.
                paintSingleArrowUp(g2d, alloc, cell, true, false, true, 0, 0);
                paintSingleArrowDn(g2d, alloc, cell, true, true, false, (int)(3*getArrowHeadHeight()), 0);
                break;
            }
            case EmStyle.LEFTDUOARROW:
            {
                // Hollow arrows: the flags pick which ends carry a head.
                paintDuoArrow(g2d, alloc, cell, true, false);
                break;
            }
            case EmStyle.RIGHTDUOARROW:
            {
                paintDuoArrow(g2d, alloc, cell, false, true);
                break;
            }
            case EmStyle.LEFTRIGHTDUOARROW:
            {
                paintDuoArrow(g2d, alloc, cell, true, true);
                break;
            }
            default:
                break;
        }
    }

    public void paint(Graphics g, Shape allocation)
    {
        // The painters need strokes and shape fills, so Graphics is cast to Graphics2D; an
        // allocation that is not a Rectangle is reduced to its bounds.
        Graphics2D g2d = (Graphics2D)g;
        Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle)allocation : allocation.getBounds();

        // super.paint runs first, so the decorations are drawn on top of what it paints. The
        // stroke is saved because the painters replace it, and it is restored at the end; the
        // colour set from getColor is left in place.
        super.paint(g, allocation);
        Stroke oldStroke = g2d.getStroke();

        g2d.setColor(getColor());
        EmStyle embelish = getEmbelishmentStyle();
        // Each set slot is painted into its own row: top into row 0, middle into row 2, bottom
        // into row 4.
        if (embelish.top != EmStyle.NONE)
        {
            paintEmbellish(g2d, alloc, cells[0][0], embelish.top);
        }
        if (embelish.middle != EmStyle.NONE)
        {
            paintEmbellish(g2d, alloc, cells[0][2], embelish.middle);
        }
        if (embelish.bottom != EmStyle.NONE)
        {
            paintEmbellish(g2d, alloc, cells[0][4], embelish.bottom);
        }

        g2d.setStroke(oldStroke);
    }
}
