/*
 * Lays out one or two equation bodies between left, optional middle and right fences, and paints
 * those fences. The view is a one-row, five-column grid: fences sit in columns 0, 2 and 4, and the
 * bodies in columns 1 and 3. The first layout measures each fence and sets the minimum column
 * widths and row height. Later layouts widen curly-brace and parenthesis columns once the row
 * grows tall. layoutCells then makes the row symmetric about the math axis and sets vAlign. paint
 * draws brackets, bars, angles and tall braces or parentheses as filled paths, and any other fence
 * as a stretched font glyph.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.FenceStyle;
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
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Child view 0 goes in cells[1][0] and, when a middle fence exists, child view 1 goes in
 * cells[3][0]; cells is indexed [column][row].
 */
public class FenceView extends GridView {

    /**
     * Child-view indexes of the two bodies; a negative index makes getBodyView1/getBodyView2
     * return null.
     */
    protected int bIndex1 = -1, bIndex2 = -1;
    /**
     * Row height computed by layoutCells; paintFence uses it to scale glyph fences vertically.
     */
    protected int totalHeight = 0;
    /**
     * Fraction of the height above the alignment point, returned for the Y axis; layoutCells
     * recomputes it, so 0.5 holds only before the first cell layout.
     */
    protected float vAlign = 0.5f;
    /**
     * Set after the first layout so that calculateBounds and the base column and row sizes run
     * only once per view.
     */
    protected boolean init = false;
    /**
     * References into the grid cells; layoutCells reads their viewHeight and margins, and body2 is
     * read only when isDouble is true.
     */
    GridCell body1, body2;
    /**
     * Width is the fence column width; height is the measured glyph height including overhang, or
     * 0 for fences drawn as shapes, and serves as the base for the size thresholds.
     */
    Rectangle leftBounds, rightBounds, middleBounds;

    /**
     * A middle fence turns the view into two bodies with a divider, so this also decides whether
     * the second body cell is set up and measured.
     */
    protected boolean isDouble() {
        FenceStyle fs = getFenceStyle();
        if (fs.middle != FenceStyle.NONE) return true;
        return false;
    }

    public FenceStyle getFenceStyle() {
        return StyleConstantsExt.getFence(getAttributes());
    }


    /**
     * All five columns and the single row start at a zero minimum; the real fence widths need the
     * font and are applied in layout.
     */
    public FenceView(Element elem) {
        super(elem, 1, 5);

        bIndex1 = 0;
        bIndex2 = 1;

        setColumn(0, 0, SM_MINIMUM);
        setColumn(1, 0, SM_MINIMUM);
        setColumn(2, 0, SM_MINIMUM);
        setColumn(3, 0, SM_MINIMUM);
        setColumn(4, 0, SM_MINIMUM);

        setRow(0, 0, SM_MINIMUM);

        // The overhang becomes the top and bottom margin of each body cell, clamped at zero, so an
        // overhang of -20 gives margins of 0; the gap pads each body on the left and right.
        int oh = getFenceOverhang();
        int gap = getFenceGap();
        Insets margins = new Insets( (oh > 0 ? oh : 0), gap, (oh > 0 ? oh : 0), gap);
        setCell(0, 1, 0, margins, HA_CENTER, VA_BASELINE);
        // Only a middle fence creates the second body cell; otherwise column 3 keeps its zero
        // minimum and stays empty.
        if (isDouble())
            setCell(0, 3, 1, margins, HA_CENTER, VA_BASELINE);

        body1 = cells[1][0];
        body2 = cells[3][0];
    }

    /**
     * Both spacings scale with the font size and are truncated to whole units by the int cast.
     */
    protected int getFenceGap(){ return (int)EquationKit.SP_FENCEGAP.getTwips(getFontSize());}
    protected int getFenceOverhang(){ return (int)EquationKit.SP_FENCEOVERHANG.getTwips(getFontSize());}

    /**
     * Gives the glyph used when a left fence is measured or painted from the font; any style other
     * than parenthesis or curly brace maps to a single space.
     */
    protected String getLeftFence() {
        int fs = getFenceStyle().left;
        if (fs == FenceStyle.PARENTHESIS)
            return "(";
        else if (fs == FenceStyle.CURLYBRACE)
            return "{";
        else
            return " ";
    }

    protected String getRightFence() {
        int fs = getFenceStyle().right;
        if (fs == FenceStyle.PARENTHESIS)
            return ")";
        else if (fs == FenceStyle.CURLYBRACE)
            return "}";
        else
            return " ";
    }

    /**
     * Middle fences that are not bars have no glyph; this returns the empty string.
     */
    protected String getMiddleFence() {
        return "";
    }

    /**
     * Measures the first glyph's outline with this view's render context, so the rectangle is
     * relative to the baseline and y is negative above it. A positive overhang is added above and
     * below: a 200-unit glyph with an overhang of 30 gives a height of 260. paintFence later
     * subtracts x and y to put the glyph's ink at the cell origin.
     */
    protected Rectangle calculateBound(Font f, String fence) {
        GlyphVector gv = f.createGlyphVector(Utils.getFontRenderContext(this), fence);

        Shape outline = gv.getGlyphOutline(0);
        Rectangle r = outline.getBounds();
        int oh = getFenceOverhang();
        if (oh > 0)
            r.height += 2 * oh;
        return r;
    }

    /**
     * Fence glyphs use the operator font for the current script level, not the body font.
     */
    protected Font getOpFont() {
        return EquationKit.getDepoFont("op", getScriptLevel());
    }

    /**
     * Bracket, bar and angle fences are checked first, so they get a fixed width and zero height
     * and no glyph is ever measured for them. Only the remaining styles are measured from the
     * font. A side with no fence leaves its rectangle unassigned.
     */
    protected void calculateBounds() {
        Font f = getOpFont();
        FenceStyle fs = getFenceStyle();
        if (FenceStyle.isBracket(fs.left))
            leftBounds = new Rectangle((int) getBracketWidth(), 0);
        else if (FenceStyle.isBar(fs.left))
            leftBounds = new Rectangle((int) getBarWidth(), 0);
        else if (fs.left == FenceStyle.ANGLEBRACE)
            leftBounds = new Rectangle((int) getAngleWidth(), 0);
        else if (fs.hasLeft())
            leftBounds = calculateBound(f, getLeftFence());
        if (FenceStyle.isBar(fs.middle))
            middleBounds = new Rectangle((int) getBarWidth(), 0);
        else if (fs.hasMiddle())
            middleBounds = calculateBound(f, getMiddleFence());
        if (FenceStyle.isBracket(fs.right))
            rightBounds = new Rectangle((int) getBracketWidth(), 0);
        else if (FenceStyle.isBar(fs.right))
            rightBounds = new Rectangle((int) getBarWidth(), 0);
        else if (fs.right == FenceStyle.ANGLEBRACE)
            rightBounds = new Rectangle((int) getAngleWidth(), 0);
        else if (fs.hasRight())
            rightBounds = calculateBound(f, getRightFence());

    }

    /**
     * The first call sets the fence columns and sets the row minimum to the tallest fence glyph.
     * Every call then compares rows[0].actSize, read before super.layout and so holding the size
     * from an earlier pass, with FENCE_THRESHOLD times the glyph height. Above that, curly braces
     * and parentheses are drawn as paths and their columns switch to the drawn width. The width is
     * written into the bounds rectangle, so it persists into later passes.
     */
    protected void layout(int width, int height) {
        FenceStyle fs = getFenceStyle();
        if (!init) {
            calculateBounds();
            int h = 0;
            if (fs.hasLeft()) {
                setColumn(0, leftBounds.width, SM_MINIMUM);
                h = leftBounds.height;
            }
            if (fs.hasRight()) {
                setColumn(4, rightBounds.width, SM_MINIMUM);
                h = Math.max(h, rightBounds.height);
            }
            if (fs.hasMiddle()) {
                setColumn(2, middleBounds.width, SM_MINIMUM);
                h = Math.max(h, middleBounds.height);
            }
            setRow(0, h, SM_MINIMUM);
            init = true;
        }
        // Curly width example: with a glyph height of 300 and a row of 500, 500 exceeds 420 but is
        // under 600, so the width is 0.7 times the curly width; a row of 700 gets the full width.
        if (fs.left == FenceStyle.CURLYBRACE && rows[0].actSize > FENCE_THRESHOLD * leftBounds.height) {
            float ratio = 1;
            if (rows[0].actSize < FENCE_THRESHOLD2 * leftBounds.height) ratio = FENCE_NARROW_RATIO;
            leftBounds.width = (int) (ratio * getCurlyWidth());
            setColumn(0, leftBounds.width, SM_MINIMUM);
        }
        if (fs.right == FenceStyle.CURLYBRACE && rows[0].actSize > FENCE_THRESHOLD * rightBounds.height) {
            float ratio = 1;
            if (rows[0].actSize < FENCE_THRESHOLD2 * rightBounds.height) ratio = FENCE_NARROW_RATIO;
            rightBounds.width = (int) (ratio * getCurlyWidth());
            setColumn(4, rightBounds.width, SM_MINIMUM);
        }

        // Parentheses have no narrow step: past the threshold the column takes the full drawn
        // width.
        if (fs.left == FenceStyle.PARENTHESIS && rows[0].actSize > FENCE_THRESHOLD * leftBounds.height) {
            leftBounds.width = (int) getParenthesisWidth();
            setColumn(0, leftBounds.width, SM_MINIMUM);
        }
        if (fs.right == FenceStyle.PARENTHESIS && rows[0].actSize > FENCE_THRESHOLD * rightBounds.height) {
            rightBounds.width = (int) getParenthesisWidth();
            setColumn(4, rightBounds.width, SM_MINIMUM);
        }

        // Super's layout runs last, so the column and row minimums set above take effect in this
        // same pass.
        super.layout(width, height);
    }

    /**
     * Point size of the view font, used as the base for the twips spacings.
     */
    protected float getFontSize() {
        return getFont().getSize();
    }

    protected EquationDocument.Fence getFence() {
        return (EquationDocument.Fence) getElement();
    }

    /**
     * Casts the child at bIndex1 to RowGroupView; layoutCells reads its Y alignment.
     */
    protected RowGroupView getBodyView1() {
        if (bIndex1 >= 0)
            return (RowGroupView) getView(bIndex1);
        return null;
    }

    protected RowGroupView getBodyView2() {
        if (bIndex2 >= 0)
            return (RowGroupView) getView(bIndex2);
        return null;
    }

    /**
     * Horizontal alignment is inherited, while vertical alignment uses vAlign so the fence's
     * centre lines up with the surrounding text's math axis.
     */
    public float getAlignment(int axis) {
        if (axis == X_AXIS)
            return super.getAlignment(axis);
        return vAlign;
    }

    /**
     * Every row reports the same alignment, keeping the bodies on the axis that layoutCells
     * centres the fences on.
     */
    public float getRowAlign(int r) {
        return vAlign;
    }

    /**
     * Angle columns are sized from the row height before super lays out the cells, so an angle
     * brace widens as it grows taller. For example, a ratio of 3 and a row of 600 give a column of
     * 200.
     */
    protected void layoutCells() {
        FenceStyle fs = getFenceStyle();
        if (fs.left == FenceStyle.ANGLEBRACE)
            columns[0].actSize = (int) (rows[0].actSize/EquationKit.SP_ANGLEBRACERATIO);
        if (fs.right == FenceStyle.ANGLEBRACE)
            columns[4].actSize = (int) (rows[0].actSize/EquationKit.SP_ANGLEBRACERATIO);
        super.layoutCells();
        Font f = getFont();
        View prnt = getParent();
        // The axis height comes from the parent's font when the parent is a SimpleView, so the
        // fence centres on the text it sits in.
        if (prnt instanceof SimpleView) f = ((SimpleView) prnt).getFont();
        LineMetrics lm = f.getLineMetrics("1", Utils.getFontRenderContext(this));
        // LineMetrics reports the strikethrough offset as negative above the baseline; negating it
        // gives the math axis height above the baseline.
        float so = -lm.getStrikethroughOffset();
        totalHeight = rows[0].actSize;
        float a1 = getBodyView1().getAlignment(Y_AXIS);
        float a2 = 0;
        // The half-height needed to cover body 1 symmetrically about the axis is the larger of its
        // extent above and below the axis. For a viewHeight of 400, an alignment of 0.75 and so =
        // 60, the part above the axis is 240 and the part below is 160, so h1 = 240.
        float h1 = Math.max(a1 * body1.viewHeight - so, (1 - a1) * body1.viewHeight + so);
        float h2 = 0;
        if (isDouble()) {
            a2 = getBodyView2().getAlignment(Y_AXIS);
            h2 = Math.max(a2 * body2.viewHeight - so, (1 - a2) * body2.viewHeight + so);
        }
        float h = Math.max(h1, h2);
        // Continuing the example with margins of 30 each, totalHeight = 480 + 60 = 540. Only
        // body1's margins are used, which match body2's because the constructor gives both cells
        // the same Insets.
        totalHeight = (int) (2*h + body1.margins.top + body1.margins.bottom);

        rows[0].actSize = totalHeight;
        // This puts the alignment point so below the vertical centre, so the centre sits on the
        // axis: (270 + 60) / 540 ≈ 0.611.
        vAlign = ( (float)totalHeight/2 + so)/totalHeight;
        rows[0].actSize = totalHeight;
    }

    /**
     * Column width for drawn brackets; script-level views use the smaller SUB metric.
     */
    protected float getBracketWidth() {
        if (isScript())
            return EquationKit.SP_SUBBRACKETWIDTH.getTwips(0);
        else
            return EquationKit.SP_BRACKETWIDTH.getTwips(0);
    }

    /**
     * Full drawn curly-brace width; layout may scale it by FENCE_NARROW_RATIO.
     */
    protected float getCurlyWidth() {
        if (isScript())
            return EquationKit.SP_SUBCURLYWIDTH.getTwips(0);
        else
            return EquationKit.SP_CURLYWIDTH.getTwips(0);
    }

    /**
     * Column width used once a parenthesis switches from a glyph to a drawn path.
     */
    protected float getParenthesisWidth() {
        if (isScript())
            return EquationKit.SP_SUBPARENTHESISWIDTH.getTwips(0);
        else
            return EquationKit.SP_PARENTHESISWIDTH.getTwips(0);
    }


    /**
     * Bar column width; it must leave room for the bar gap when a double bar is drawn.
     */
    protected float getBarWidth() {
        if (isScript())
            return EquationKit.SP_SUBBARWIDTH.getTwips(0);
        else
            return EquationKit.SP_BARWIDTH.getTwips(0);
    }

    /**
     * Initial angle width, taken from the bar metrics; layoutCells replaces the angle column's
     * actual size with a height-derived value.
     */
    protected float getAngleWidth() {
        if (isScript())
            return EquationKit.SP_SUBBARWIDTH.getTwips(0);
        else
            return EquationKit.SP_BARWIDTH.getTwips(0);
    }

    /**
     * Offset from the start of one bar of a double bar to the start of the next, not the empty
     * space between them.
     */
    protected float getBarGap() {
        if (isScript())
            return EquationKit.SP_SUBDOUBLEBARGAP.getTwips(0);
        else
            return EquationKit.SP_DOUBLEBARGAP.getTwips(0);
    }

    /**
     * Stem thickness of drawn brackets; paintLeftBracket and paintRightBracket halve it for the
     * serifs and for double brackets.
     */
    protected int getBracketThickness() {
        if (isScript())
            return (int) EquationKit.SP_SUBFENCETHICKNESS.getTwips(0);
        else
            return (int) EquationKit.SP_FENCETHICKNESS.getTwips(0);
    }

    /**
     * Stroke thickness shared by curly braces and by both parenthesis shapes.
     */
    protected int getCurlyBraceThickness() {
        if (isScript())
            return (int) EquationKit.SP_SUBCURLYBRACETHICKNESS.getTwips(0);
        else
            return (int) EquationKit.SP_CURLYBRACETHICKNESS.getTwips(0);
    }

    /**
     * Length of the brace tips, halved for script levels; _curlyCurve also uses it to shape the
     * pointed middle.
     */
    protected int getCurlyBraceCap() {
        if (isScript())
            return (int) (EquationKit.SP_CURLYBRACECAPWIDTH.getTwips(0) * .5);
        else
            return (int) EquationKit.SP_CURLYBRACECAPWIDTH.getTwips(0);
    }

    /**
     * End thickness of the normal parenthesis, halved in scripts; the big parenthesis ignores it.
     */
    protected int getParenthesisCap() {
        if (isScript())
            return (int) (EquationKit.SP_PARENTHESISCAPWIDTH.getTwips(0) * .5);
        else
            return (int) EquationKit.SP_PARENTHESISCAPWIDTH.getTwips(0);
    }

    /**
     * Bar and angle line thickness, with no script-level variant.
     */
    protected int getBarThickness() {
        return (int) (EquationKit.SP_BARTHICKNESS.getTwips(0));
    }
    /**
     * Row-to-glyph height ratio above which curly braces and parentheses are drawn as paths
     * instead of glyphs; layout and paint both test it.
     */
    public static float FENCE_THRESHOLD = 1.4f;
    /**
     * Below this ratio a drawn curly brace uses the narrow width.
     */
    public static float FENCE_THRESHOLD2 = 2.0f;
    /**
     * Width factor for curly braces between the two thresholds.
     */
    public static float FENCE_NARROW_RATIO = .7f;
    /**
     * Above this ratio paint switches parentheses to the shape with a straight middle.
     */
    public static float PARENTHESIS_THRESHOLD = 5.0f;


    /**
     * Left bars hug the cell's left edge and right bars its right edge, with any second bar placed
     * g inward. A middle pair is centred: with w = 100, t = 10 and g = 30, the bars start at 30
     * and 60 and span 30 to 70, centred at 50.
     */
    protected void paintBar(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h, int fence, boolean doubleBar) {
        int t = getBarThickness();
        int g = (int) getBarGap();
        if (fence == FenceStyle.LEFT) {
            g2d.fillRect(alloc.x + x, alloc.y + y, t, h);
            if (doubleBar)
                g2d.fillRect(alloc.x + x + g , alloc.y + y, t, h);
        } else if ( fence == FenceStyle.RIGHT) {
            g2d.fillRect(alloc.x + x + w - t, alloc.y + y, t, h);
            if (doubleBar)
                g2d.fillRect(alloc.x + x + w - g - t, alloc.y + y, t, h);
        } else {
            if (doubleBar){
                g2d.fillRect(alloc.x + x + (w - g - t)/2, alloc.y + y, t, h);
                g2d.fillRect(alloc.x + x + (w - g - t)/ 2 + g, alloc.y + y, t, h);
            }else {
                g2d.fillRect(alloc.x + x + (w - t)/2 , alloc.y + y, t, h);
            }
        }
    }
    /**
     * Draws two stroked lines meeting at mid-height on the pointed side. The stroke is centred on
     * each line, so half the thickness reaches past the cell edges. The stroke stays changed until
     * paint restores it.
     */
    protected void paintAngleBrace(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h, boolean isleft) {
        int t = getBarThickness();
        g2d.setStroke(new BasicStroke(t, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        if (isleft){
            g2d.drawLine(alloc.x + x + w,  alloc.y + y, alloc.x + x , alloc.y + y + h/2);
            g2d.drawLine(alloc.x + x, alloc.y + y + h/2, alloc.x + x + w, alloc.y + y + h);
        }else{
            g2d.drawLine(alloc.x + x, alloc.y + y, alloc.x + x + w , alloc.y + y + h/2);
            g2d.drawLine(alloc.x + x + w, alloc.y + y + h/2, alloc.x + x , alloc.y + y + h);
        }
    }


    /**
     * Fills one outline: a stem of width t2 down the left edge, plus serifs of thickness t1 = t2/2
     * along the top and bottom when those edges are requested. With both edges the path runs
     * (w,0), (0,0), (0,h), (w,h), (w,h-t1), (t2,h-t1), (t2,t1), (w,t1). A double bracket halves
     * the stem, so t2 = 20 gives a stem 10 wide plus a second 10-wide stem at x = 30, running from
     * y = 10 for h - 20.
     */
    protected void paintLeftBracket(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h, boolean topEdge, boolean bottomEdge, boolean isDouble) {
        float t2 = getBracketThickness();
        float t1 = t2 / 2f;
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        if (isDouble) t2 = t1;
        GeneralPath gp = new GeneralPath();
        if (topEdge)
            gp.moveTo(ax + w, ay);
        else
            gp.moveTo(ax + t2, ay);
        gp.lineTo(ax, ay);
        gp.lineTo(ax, ay + h);
        if (bottomEdge) {
            gp.lineTo(ax + w, ay + h);
            gp.lineTo(ax + w, ay + h - t1);
            gp.lineTo(ax + t2, ay + h - t1);
        } else
            gp.lineTo(ax + t2, ay + h);
        if (topEdge){
            gp.lineTo(ax + t2, ay + t1);
            gp.lineTo(ax + w, ay + t1);
            gp.closePath();
        }else
            gp.closePath();
        g2d.fill(gp);
        if (isDouble)
            g2d.fillRect((int) (ax + 2 * t2 + t1), (int)(ay + t1), (int)t2, (int)(h - 2 * t2));
    }

    /**
     * Mirror of paintLeftBracket along the right edge, except that the half thickness is an int,
     * so a thickness of 21 gives serifs of 10 rather than 10.5. The second stem of a double
     * bracket spans w - 4·t1 to w - 3·t1.
     */
    protected void paintRightBracket(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h, boolean topEdge, boolean bottomEdge, boolean isDouble) {
        int t2 = getBracketThickness();
        int t1 = (int) (t2 / 2f);
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        if (isDouble) t2 = t1;
        GeneralPath gp = new GeneralPath();
        if (topEdge)
            gp.moveTo(ax, ay);
        else
            gp.moveTo(ax + w - t2, ay);
        gp.lineTo(ax + w, ay);
        gp.lineTo(ax + w, ay + h);
        if (bottomEdge) {
            gp.lineTo(ax, ay + h);
            gp.lineTo(ax, ay + h - t1);
            gp.lineTo(ax + w - t2, ay + h - t1);
        } else
            gp.lineTo(ax + w - t2, ay + h);
        if (topEdge) {
            gp.lineTo(ax + w - t2, ay + t1);
            gp.lineTo(ax, ay + t1);
            gp.closePath();
        }else
            gp.closePath();
        g2d.fill(gp);
        if (isDouble)
            g2d.fillRect(ax + w - 3 * t2 - t1, ay + t1, t2, h - 2 * t2);
    }

    /**
     * Appends a whole brace outline to a path that the caller has started at the top tip. The
     * outer edge runs down to the bottom tip, and the inner edge comes back up to cap below the
     * top tip. The stem sits w1 = w·122/310 from the pointed side. The curved ends and the pointed
     * middle scale with wp = w - w1, not with h, so extra height only lengthens the straight
     * stretches between h1 and h3.
     */
    protected void _curlyCurve(GeneralPath gp, float w, float h, float ax, float ay, float gap, float t, float cap, boolean right) {
        // outer edge, from the top down to the bottom tip
        float w1 = w * 122 / 310;
        float wp = w - w1;
        float h2 = (h - gap) / 2;
        float c1x = wp * 118 / 187;
        float c1y = wp * 34 / 187;
        float c2y = wp * 117 / 187;
        float c3x = wp * 80 / 187;
        float h1 = wp * 221 / 187;
        float h3 = h2 - wp * 187 / 187;
        gp.curveTo(right ? ax + c1x : ax + w - c1x, ay + c1y,
                   right ? ax + w - w1 : ax + w1, ay + h1 - c2y,
                   right ? ax + w - w1 : ax + w1, ay + h1);
        gp.lineTo(right ? ax + w - w1 : ax + w1, ay + h3);
        gp.curveTo(right ? ax + w - w1 : ax + w1, ay + h3 + c2y,
                   right ? ax + w - c3x : ax + c3x, ay + h2,
                   right ? ax + w : ax, ay + h2);

        // The outer point is a vertical flat of length gap, centred on mid-height because h2 was
        // taken from h - gap.
        gp.lineTo(right ? ax + w : ax, ay + h2 + gap);
        gp.curveTo(right ? ax + w - c3x : ax + c3x, ay + h2 + gap,
                   right ? ax + w - w1 : ax + w1, ay + h - h3 - c2y,
                   right ? ax + w - w1 : ax + w1, ay + h - h3);
        gp.lineTo(right ? ax + w - w1 : ax + w1, ay + h - h1);
        gp.curveTo(right ? ax + w - w1 : ax + w1, ay + h - h1 + c2y,
                   right ? ax + c1x : ax + w - c1x, ay + h - c1y,
                   right ? ax : ax + w, ay + h);

        // inner edge, from the bottom back up to the top
        gp.lineTo(right ? ax : ax + w, ay + h - cap);
        // The inner edge is thinner by t, but it keeps the outer h1 and h3 so its straight
        // stretches end at the same heights as the outer ones.
        wp = w - w1 - t; c1x = wp * 118 / 187; c1y = wp * 34 / 187; c2y = wp * 117 / 187;
        c3x = wp * 65 / 187; float c3y = wp * 25 / 187;
        w1 = w1 + t;
        // With gap set to 0 the inner point meets at exactly h/2, set t + cap/3 in from the
        // pointed side.
        gap = 0;
        h2 = (h - gap) / 2;
        float w4 = t + cap / 3;

        gp.curveTo(right ? ax + c1x : ax + w - c1x, ay + h - c1y - cap,
                   right ? ax + w - w1 : ax + w1, ay + h - h1 + c2y,
                   right ? ax + w - w1 : ax + w1, ay + h - h1);
        gp.lineTo(right ? ax + w - w1 : ax + w1, ay + h - h3);
        gp.curveTo(right ? ax + w - w1 : ax + w1, ay + h - h3 - c2y,
                   right ? ax + w - w4 - c3x : ax + w4 + c3x, ay + h2 + gap + c3y,
                   right ? ax + w - w4 : ax + w4, ay + h2 + gap);
        gp.lineTo(right ? ax + w - w4 : ax + w4, ay + h2);
        gp.curveTo(right ? ax + w - w4 - c3x : ax + w4 + c3x, ay + h2 - c3y,
                   right ? ax + w - w1 : ax + w1, ay + h3 + c2y,
                   right ? ax + w - w1 : ax + w1, ay + h3);

        gp.lineTo(right ? ax + w - w1 : ax + w1, ay + h1);
        gp.curveTo(right ? ax + w - w1 : ax + w1, ay + h1 - c2y,
                right ? ax + c1x : ax + w - c1x , ay + c1y + cap,
                   right ? ax : ax + w, ay + cap);
        return;
    }

    /**
     * Starts at the top tip on the right and closes there; the middle flat is 0.7 of the cap
     * length.
     */
    protected void paintLeftCurlyBrace(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        int cap = getCurlyBraceCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax + w, ay);
        _curlyCurve(gp, w, h, ax, ay, cap * .7f, t, cap, false);
        gp.lineTo(ax + w, ay);
        g2d.fill(gp);
    }

    /**
     * Same shape as paintLeftCurlyBrace with the pointed side on the right, started and closed at
     * the top-left tip.
     */
    protected void paintRightCurlyBrace(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        int cap = getCurlyBraceCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax, ay);
        _curlyCurve(gp, w, h, ax, ay, cap * .7f, t, cap, true);

        gp.lineTo(ax, ay);
        g2d.fill(gp);
    }

    /**
     * A quadratic-curve brace: the stem is centred with thickness t between (w-t)/2 and (w+t)/2,
     * and each curved end spans h2 = w/2 vertically.
     */
    protected void paintLeftCurlyBraceOrg(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        int h2 = (int) (w / 2f);
        int cap = getCurlyBraceCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax + w, ay);

        gp.quadTo(ax + (w - t) / 2, ay, ax + (w - t) / 2, ay + h2);
        gp.lineTo(ax + (w - t) / 2, ay + h / 2 - h2);
        gp.quadTo(ax + (w - t) / 2, ay + h / 2, ax, ay + h / 2 - cap);
        gp.lineTo(ax, ay + h / 2 + cap);
        gp.quadTo(ax + (w - t) / 2, ay + h / 2, ax + (w - t) / 2, ay + h / 2 + h2);
        gp.lineTo(ax + (w - t) / 2, ay + h - h2);
        gp.quadTo(ax + (w - t) / 2, ay + h, ax + w, ay + h);
        gp.lineTo(ax + w, ay + h - cap);
        gp.quadTo(ax + (w + t) / 2, ay + h, ax + (w + t) / 2, ay + h - h2);
        gp.lineTo(ax + (w + t) / 2, ay + h / 2 + h2);
        gp.quadTo(ax + (w + t) / 2, ay + h / 2, ax, ay + h / 2);
        gp.quadTo(ax + (w + t) / 2, ay + h / 2, ax + (w + t) / 2, ay + h / 2 - h2);
        gp.lineTo(ax + (w + t) / 2, ay + h2);
        gp.quadTo(ax + (w + t) / 2, ay, ax + w, ay + cap);
        gp.lineTo(ax + w, ay);
        g2d.fill(gp);
    }

    /**
     * Mirror of paintLeftCurlyBraceOrg with the point on the right edge.
     */
    protected void paintRightCurlyBraceOrg(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        int h2 = (int) (w / 2f);
        int cap = getCurlyBraceCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax, ay);

        gp.quadTo(ax + w - (w - t) / 2, ay, ax + w - (w - t) / 2, ay + h2);
        gp.lineTo(ax + w - (w - t) / 2, ay + h / 2 - h2);
        gp.quadTo(ax + w - (w - t) / 2, ay + h / 2, ax + w, ay + h / 2 - cap);
        gp.lineTo(ax + w, ay + h / 2 + cap);
        gp.quadTo(ax + w - (w - t) / 2, ay + h / 2, ax + w - (w - t) / 2, ay + h / 2 + h2);
        gp.lineTo(ax + w - (w - t) / 2, ay + h - h2);
        gp.quadTo(ax + w - (w - t) / 2, ay + h, ax, ay + h);
        gp.lineTo(ax, ay + h - cap);
        gp.quadTo(ax + w - (w + t) / 2, ay + h, ax + w - (w + t) / 2, ay + h - h2);
        gp.lineTo(ax + w - (w + t) / 2, ay + h / 2 + h2);
        gp.quadTo(ax + w - (w + t) / 2, ay + h / 2, ax + w, ay + h / 2);
        gp.quadTo(ax + w - (w + t) / 2, ay + h / 2, ax + w - (w + t) / 2, ay + h / 2 - h2);
        gp.lineTo(ax + w - (w + t) / 2, ay + h2);
        gp.quadTo(ax + w - (w + t) / 2, ay, ax, ay + cap);
        gp.lineTo(ax, ay);
        g2d.fill(gp);
    }

    /**
     * Outline of a tall parenthesis whose curved ends have a fixed size set by wp, joined by a
     * straight line from c3y to h - c3y. For wp = 118 each end spans 300 units, so a straight part
     * exists only when h exceeds 600. With up false it traces top to bottom; with up true it
     * traces bottom to top.
     */
    protected void _paranthesisCurveBig(GeneralPath gp, float w, float h, float ax, float ay, float wp, boolean up, boolean right){
        float c1x = wp * 92 / 118, c1y = wp * 80/ 118;
        float c2y = wp * 220 / 118, c2x = wp * 0/ 118;
        float c3y = wp * 300 / 118;
        if (!up){
            gp.curveTo(right ? ax + c1x : ax + w - c1x, ay + c1y,
                    right ? ax + w - c2x : ax + c2x, ay + c2y,
                    right ? ax + w : ax, ay + c3y);
            gp.lineTo(right ? ax + w : ax, ay + h - c3y);
            gp.curveTo(right ? ax + w - c2x : ax + c2x, ay + h - c2y,
                    right ? ax + c1x : ax + w - c1x, ay + h - c1y,
                    right ? ax : ax + w, ay + h);
        }else {
            gp.curveTo(right ? ax + c1x : ax + w - c1x, ay + h - c1y,
                    right ? ax + w - c2x : ax + c2x, ay + h - c2y,
                    right ? ax + w : ax, ay + h - c3y);
            gp.lineTo(right ? ax + w : ax, ay + c3y);
            gp.curveTo(right ? ax + w - c2x: ax + c2x, ay + c2y,
                    right ? ax + c1x: ax + w - c1x, ay + c1y,
                    right ? ax : ax + w, ay);
        }
    }

    /**
     * The end thickness is forced to the stroke thickness, so getParenthesisCap has no effect
     * here. The inner edge is inset by t and shortened by the cap at each end. It still passes the
     * full w as wp, so its curved ends match the outer ones in length, and it finishes at the
     * start point for the fill.
     */
    protected void paintLeftParenthesisBig(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        float cap = getParenthesisCap();
        cap = t;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax + w, ay + cap);
        gp.lineTo(ax + w, ay);
        _paranthesisCurveBig(gp, w, h, ax, ay, w, false, false);
        gp.lineTo(ax + w, ay + h - cap);
        _paranthesisCurveBig(gp, w - t, h - 2 * cap, ax + t, ay + cap, w, true, false);
        g2d.fill(gp);
    }

    /**
     * Mirror of paintLeftParenthesisBig; the inner edge keeps ax and narrows from the right, so it
     * ends at (ax, ay + cap), the start point.
     */
    protected void paintRightParenthesisBig(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        float cap = getParenthesisCap();
        cap = t;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax, ay + cap);
        gp.lineTo(ax, ay);
        _paranthesisCurveBig(gp, w, h, ax, ay, w, false, true);
        gp.lineTo(ax, ay + h - cap);
        _paranthesisCurveBig(gp, w - t, h - 2 * cap, ax , ay + cap, w, true, true);
        g2d.fill(gp);
    }

    /**
     * Quadratic version of the big parenthesis: the ends curve over h2 = 2w, and the straight
     * inner stem is inset by t.
     */
    protected void paintLeftParenthesisBigOrg(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        int h2 = w * 2;
        int cap = getParenthesisCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax + w, ay + cap);
        gp.lineTo(ax + w, ay);
        gp.quadTo(ax, ay, ax, ay + h2);
        gp.lineTo(ax, ay + h - h2);
        gp.quadTo(ax, ay + h, ax + w, ay + h);
        gp.lineTo(ax + w, ay + h - cap);
        gp.quadTo(ax + t, ay + h, ax + t, ay + h - h2);
        gp.lineTo(ax + t, ay + h2);
        gp.quadTo(ax + t, ay, ax + w, ay + cap);
        g2d.fill(gp);
    }


    /**
     * Normal parenthesis outline: its control points are proportional to both w and h, so the
     * curve scales with height and has no straight part. Two cubic segments meet on the bulge side
     * at h/2. For h = 1000 the controls sit at y = 116.7 and 260, and the meeting point is at 500.
     */
    protected void _paranthesisCurve(GeneralPath gp, float w, float h, float ax, float ay, boolean up, boolean right){
        float c1x = w * 0.616f, c1y = h * 0.1167f;
        float c2y = h * 0.26f;
        float c3y = h * 0.5f;
        if (!up){
            gp.curveTo(right ? ax + c1x : ax + w - c1x, ay + c1y,
                    right ? ax + w : ax, ay + c2y,
                    right ? ax + w : ax, ay + c3y);
            gp.curveTo(right ? ax + w : ax, ay + h - c2y,
                    right ? ax + c1x : ax + w - c1x, ay + h - c1y,
                    right ? ax : ax + w, ay + h);
        }else {
            gp.curveTo(right ? ax + c1x : ax + w - c1x, ay + h - c1y,
                    right ? ax + w : ax, ay + h - c2y,
                    right ? ax + w : ax, ay + h - c3y);
            gp.curveTo(right ? ax + w : ax, ay + c2y,
                    right ? ax + c1x : ax + w - c1x, ay + c1y,
                    right ? ax : ax + w, ay);
        }
    }

    /**
     * Outer edge over the full cell, then an inner edge inset by t horizontally and by cap at each
     * end, traced upward. The final lineTo returns to the start before filling.
     */
    protected void paintLeftParenthesis(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        float cap = getParenthesisCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax + w, ay + cap);
        gp.lineTo(ax + w, ay);
        _paranthesisCurve(gp, w, h, ax, ay, false, false);
        gp.lineTo(ax + w, ay + h - cap);
        _paranthesisCurve(gp, w - t, h - 2 * cap, ax + t, ay + cap, true, false);
        gp.lineTo(ax + w, ay + cap);
        g2d.fill(gp);
    }

    /**
     * Mirror of paintLeftParenthesis; the inner edge keeps ax and narrows from the right.
     */
    protected void paintRightParenthesis(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        float cap = getParenthesisCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax, ay + cap);
        gp.lineTo(ax, ay);
        _paranthesisCurve(gp, w, h, ax, ay, false, true);
        gp.lineTo(ax, ay + h - cap);
        _paranthesisCurve(gp, w - t, h - 2 * cap, ax, ay + cap, true, true);
        gp.lineTo(ax, ay + cap);
        g2d.fill(gp);
    }

    /**
     * Mirror of paintLeftParenthesisBigOrg with the curves bulging to the right.
     */
    protected void paintRightParenthesisBigOrg(Graphics2D g2d, Rectangle alloc, int x, int y, int w, int h) {
        int t = getCurlyBraceThickness();
        int ax = alloc.x + x;
        int ay = alloc.y + y;
        int h2 = w * 2;
        int cap = getParenthesisCap();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(ax, ay + cap);
        gp.lineTo(ax, ay);
        gp.quadTo(ax + w, ay, ax + w, ay + h2);
        gp.lineTo(ax + w, ay + h - h2);
        gp.quadTo(ax + w, ay + h, ax, ay + h);
        gp.lineTo(ax, ay + h - cap);
        gp.quadTo(ax + w - t, ay + h, ax + w - t, ay + h - h2);
        gp.lineTo(ax + w - t, ay + h2);
        gp.quadTo(ax + w - t, ay, ax, ay + cap);
        g2d.fill(gp);
    }


    /**
     * Stretches the fence glyph only vertically, by totalHeight over the measured height, enlarged
     * by twice the overhang value. For example, 600 over 300 with a value of 0.1 gives 2.4.
     * alloc.y is divided by the ratio so the scale maps it back to its device position.
     * Subtracting bounds.y, which is negative above the baseline, puts the glyph's top at the
     * cell's top. The previous transform is restored afterwards.
     */
    protected void paintFence(Graphics2D g2d, Rectangle alloc, int x, int y, String fence, Rectangle bounds) {

        AffineTransform oldT = g2d.getTransform();
        AffineTransform newT = (AffineTransform)oldT.clone();
        float ratio = (float)totalHeight/bounds.height * (1 + 2f * EquationKit.SP_FENCEOVERHANG.value);
        newT.scale(1, ratio);
        g2d.setTransform(newT);
        Font f = getOpFont();
        g2d.setFont(f);
        g2d.drawString(fence, x + alloc.x - bounds.x,  (y +  alloc.y/ratio - bounds.y));
        g2d.setTransform(oldT);
    }

    /**
     * The bodies are painted first by super, then the fences on top in the view's colour.
     */
    public void paint(Graphics g, Shape allocation) {
        Graphics2D g2d = (Graphics2D) g;
        Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();
        super.paint(g, allocation);
        Stroke oldStroke = g2d.getStroke();

        g2d.setColor(getColor());
        FenceStyle fs = getFenceStyle();
        int x = 0;
        int oh = getFenceOverhang();
        // A positive overhang is already inside the row through the cell margins, so it is clamped
        // to zero here. A negative one insets the fence: with -20, y = 20 and H is the row height
        // minus 40.
        if (oh > 0) oh = 0;
        int y = -oh;

        int H = rows[0].actSize + 2*oh;
        int W = columns[0].actSize;
        if (fs.hasLeft()) {
            // BRACKETTOP drops the bottom serif and BRACKETBOTTOM drops the top one; a
            // right-aligned left fence draws the right-facing shape.
            if (FenceStyle.isBracket(fs.left)) {
                if (fs.leftAlign == FenceStyle.FA_RIGHT)
                    paintRightBracket(g2d, alloc, x, y, W, H, 
                                      fs.left != FenceStyle.BRACKETBOTTOM, 
                                      fs.left != FenceStyle.BRACKETTOP,
                                      fs.left == FenceStyle.DOUBLEBRACKET);
                else
                    paintLeftBracket(g2d, alloc, x, y, W, H, 
                                     fs.left != FenceStyle.BRACKETBOTTOM, 
                                     fs.left != FenceStyle.BRACKETTOP,
                                     fs.left == FenceStyle.DOUBLEBRACKET);
            } else if (FenceStyle.isBar(fs.left)) {
                paintBar(g2d, alloc, x, y, W, H, FenceStyle.LEFT, fs.left == FenceStyle.DOUBLEBAR);
            }else if (fs.left == FenceStyle.ANGLEBRACE){
                paintAngleBrace(g2d, alloc, x, y, W, H, fs.leftAlign != FenceStyle.FA_RIGHT);
            }else if (fs.left == FenceStyle.CURLYBRACE && H > FENCE_THRESHOLD *leftBounds.height) {
                if (fs.leftAlign == FenceStyle.FA_RIGHT)
                    paintRightCurlyBrace(g2d, alloc, x, y, W, H);
                else 
                    paintLeftCurlyBrace(g2d, alloc, x, y, W, H);
            }else if (fs.left == FenceStyle.PARENTHESIS && H > FENCE_THRESHOLD *leftBounds.height) {
                // Past PARENTHESIS_THRESHOLD the shape with a fixed end size and a straight middle
                // is used; between the two thresholds the proportionally scaled one is used.
                if (H > PARENTHESIS_THRESHOLD*leftBounds.height)
                    if (fs.leftAlign == FenceStyle.FA_RIGHT)
                        paintRightParenthesisBig(g2d, alloc, x, y, W, H);
                    else
                        paintLeftParenthesisBig(g2d, alloc, x, y, W, H);

                else{
                    if (fs.leftAlign == FenceStyle.FA_RIGHT)
                        paintRightParenthesis(g2d, alloc, x, y, W, H);
                    else
                        paintLeftParenthesis(g2d, alloc, x, y, W, H);
                }

            } else
                paintFence(g2d, alloc, x, y, getLeftFence(), leftBounds);
        }
        // Advances past the left fence and the first body to the middle column.
        x += columns[0].actSize + columns[1].actSize;
        W = columns[2].actSize;
        if (fs.hasMiddle()) {
            if (FenceStyle.isBar(fs.middle)) {
                paintBar(g2d, alloc, x, y, W, H, FenceStyle.MIDDLE, fs.middle == FenceStyle.DOUBLEBAR);
            } else
                paintFence(g2d, alloc, x, y, getMiddleFence(), middleBounds);
        }
        // Advances past the middle column and column 3; column 3 stays at its zero minimum when
        // there is no second body.
        x += columns[2].actSize + columns[3].actSize;
        W = columns[4].actSize;
        if (fs.hasRight()) {
            if (FenceStyle.isBracket(fs.right)) {
                if (fs.rightAlign == FenceStyle.FA_LEFT)
                    paintLeftBracket( g2d, alloc, x, y, W, H, 
                                      fs.right != FenceStyle.BRACKETBOTTOM, 
                                      fs.right != FenceStyle.BRACKETTOP,
                                      fs.right == FenceStyle.DOUBLEBRACKET);
                else
                    paintRightBracket(g2d, alloc, x, y, W, H,
                                      fs.right != FenceStyle.BRACKETBOTTOM,
                                      fs.right != FenceStyle.BRACKETTOP,
                                      fs.right == FenceStyle.DOUBLEBRACKET);

            } else if (FenceStyle.isBar(fs.right)) {
                paintBar(g2d, alloc, x, y, W, H, FenceStyle.RIGHT, fs.right == FenceStyle.DOUBLEBAR);
            }else if (fs.right == FenceStyle.ANGLEBRACE){
                // A right angle brace points left only when the fence is aligned FA_LEFT.
                paintAngleBrace(g2d, alloc, x, y, W, H, fs.rightAlign == FenceStyle.FA_LEFT);
            }else if (fs.right == FenceStyle.CURLYBRACE && H > FENCE_THRESHOLD *rightBounds.height) {
                if (fs.rightAlign == FenceStyle.FA_LEFT)
                    paintLeftCurlyBrace(g2d, alloc, x, y, W, H);
                else 
                    paintRightCurlyBrace(g2d, alloc, x, y, W, H);
            }else if (fs.right == FenceStyle.PARENTHESIS && H > FENCE_THRESHOLD *rightBounds.height) {
                if (H > PARENTHESIS_THRESHOLD*rightBounds.height)
                    if (fs.rightAlign == FenceStyle.FA_LEFT)
                        paintLeftParenthesisBig(g2d, alloc, x, y, W, H);
                    else
                        paintRightParenthesisBig(g2d, alloc, x, y, W, H);

                else{
                    if (fs.rightAlign == FenceStyle.FA_LEFT)
                        paintLeftParenthesis(g2d, alloc, x, y, W, H);
                    else
                        paintRightParenthesis(g2d, alloc, x, y, W, H);
                }
            } else
                paintFence(g2d, alloc, x, y, getRightFence(), rightBounds);
        }
        // Restores the stroke that paintAngleBrace replaces.
        g2d.setStroke(oldStroke);
    }
}
