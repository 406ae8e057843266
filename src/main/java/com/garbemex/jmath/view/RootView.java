/*
 * Lays out and paints a radical or long-division sign over a radicand, with an index only for the
 * nth-root element type. The constructor picks which child views exist and places them in a
 * two-column grid. layoutCells sizes column 0 for the sign or index and column 1 for the radicand,
 * then derives totalHeight and the vertical alignment. paint draws the children, then the sign,
 * using the column sizes and totalHeight from the last layoutCells call.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.text.Element;
import javax.swing.text.View;

public class RootView extends ColumnGridView {
    /**
     * Child view indices; -1 marks a child this element type lacks, which getNView and
     * getRadicalView turn into null.
     */
    protected int
            nIndex     = -1,
            radicalIndex = -1;
    protected int totalHeight = 0;
    /**
     * Baseline position as a fraction of the height; it stays 0.5 until layoutCells first runs.
     */
    protected float vAlign = 0.5f;
    protected boolean init = false;
    /**
     * Both cells are fetched for every element type, but nCell is read only behind an isRootN()
     * check.
     */
    GridCell nCell;
    GridCell radicalCell;

    /*
    * actual root element type
    */
    protected boolean isRootN(){
        int eType = getElementType();
        if( eType == StyleConstantsExt.E_ROOTN )
            return true;
        return false;
    }

    protected boolean isLongDivision(){
        int eType = getElementType();
        if( eType == StyleConstantsExt.E_LONGDIVISION )
            return true;
        return false;
    }

    public RootView(Element elem) {
        super(elem, 1, 2);

        // Element type E_ROOTN has an index at view 0 and the radicand at view 1. Every other type has
        // only the radicand, at view 0.
        if( isRootN() ){
            nIndex = 0;
            radicalIndex = 1;
            setColumn(0, 0, SM_MINIMUM);
            setColumn(1, 0, SM_MINIMUM);
            setRow(0, 0, SM_MINIMUM);
            Insets margins = new Insets(0,0, getNBottomGap(), getNRightGap());
            setCell(0, 0, nIndex, margins, HA_CENTER, 
                    VA_TOP);
            Insets marginsD = new Insets(getTopGap(), getLeftGap(), 
                    getBottomGap(), getRightGap());
            setCell(0, 1, radicalIndex, marginsD, HA_CENTER, 
                    VA_BOTTOM );
        } else {
            nIndex = -1;
            radicalIndex = 0;
            setColumn(0, 0, SM_MINIMUM);
            setColumn(1, 0, SM_MINIMUM);
            setRow(0, 0, SM_MINIMUM);
            Insets marginsD = new Insets(getTopGap(), getLeftGap(), 
                    getBottomGap(), getRightGap());
            setCell(0, 1, radicalIndex, marginsD, HA_CENTER, 
                    VA_BOTTOM );            
        }
        nCell = cells[0][0];
        radicalCell = cells[1][0];
    }

    protected void layout(int width, int height) {
    super.layout(width, height);
    }

    protected float getFontSize(){
        return getFont().getSize();
    }

    protected EquationDocument.Root getRoot(){
        return (EquationDocument.Root)getElement();
    }

    protected RowGroupView getNView(){
        if( nIndex >= 0 )
            return (RowGroupView)getView(nIndex);
        return null;
    }

    protected RowGroupView getRadicalView(){
        if( radicalIndex >= 0 )
            return (RowGroupView)getView(radicalIndex);
        return null;
    }

    public float getAlignment(int axis) {
        if( axis == View.X_AXIS )
            return super.getAlignment(axis);
        return vAlign;
    }

    /**
     * One of four constants, picked by script level and by long division; unlike the gaps below,
     * it passes 0 rather than the font size to getTwips.
     */
    protected float getRadicalWidth(){
        if( isScript() )
            if( isLongDivision() )
                return EquationKit.SP_SUBLONGDIVISIONWIDTH.getTwips(0);
            else 
                return EquationKit.SP_SUBROOTWIDTH.getTwips(0);
        else 
            if( isLongDivision() )
                return EquationKit.SP_LONGDIVISIONWIDTH.getTwips(0);
            else
                return EquationKit.SP_ROOTWIDTH.getTwips(0);
    }

    /**
     * Raw fractions: the two heights scale totalHeight and the two leg widths scale
     * getRadicalWidth() when the outline is built.
     */
    protected float getNHeight(){
        return EquationKit.SP_ROOTNHEIGHTLARGE.value;
    }

    protected float getNHeightSmall(){
        return EquationKit.SP_ROOTNHEIGHTSMALL.value;
    }

    protected float getLegWidthLarge(){
        return EquationKit.SP_ROOTNWIDTHLARGE.value;
    }

    protected float getLegWidthSmall(){
        return EquationKit.SP_ROOTNWIDTHSMALL.value;
    }

    protected int getRootThickness(){
        if( isScript() )
            return (int)EquationKit.SP_SUBROOTTHICKNESS.getTwips(0);
        else 
            return (int)EquationKit.SP_ROOTTHICKNESS.getTwips(0);
    }

    protected int getTopGap(){
        return (int)EquationKit.SP_ROOTTOP.getTwips(getFontSize());     
    }

    protected int getLeftGap(){
        return (int)EquationKit.SP_ROOTLEFT.getTwips(getFontSize());        
    }

    protected int getBottomGap(){
        if( isLongDivision() )
            return (int)EquationKit.SP_LONGDIVISIONBOTTOM.getTwips(getFontSize());
        return (int)EquationKit.SP_ROOTBOTTOM.getTwips(getFontSize());
    }

    protected int getRightGap(){
        return (int)EquationKit.SP_ROOTRIGHT.getTwips(getFontSize());
    }

    protected int getNBottomGap(){
        return (int)EquationKit.SP_ROOTNBOTTOM.getTwips(getFontSize());     
    }

    protected int getNRightGap(){
        return (int)EquationKit.SP_ROOTNRIGHT.getTwips(getFontSize());      
    }

    /*
    * places the index and radicand cells, sets column sizes and computes
    * the total height and vertical alignment of the root.
    */
    protected void layoutCells(){
        int
        nw, 
        nh;
        if( isRootN() ){
            nw = nCell.viewWidth+nCell.margins.left+ nCell.margins.right;
            nh = nCell.viewHeight+nCell.margins.top+ nCell.margins.bottom;
        } else {
            nw = 0;
            nh = 0;
        }
        int
        rh = radicalCell.viewHeight+radicalCell.margins.top+radicalCell.margins.bottom,
        rw = radicalCell.viewWidth+radicalCell.margins.left+radicalCell.margins.right;

        // Column 0 fits the wider of the index (0 when absent) and the sign; the radicand starts
        // right after it.
        columns[0].actSize = (int)Math.max(nw, getRadicalWidth() );
        columns[1].actSize = rw;

        if( isRootN() ){
            nCell.x = 0;
            nCell.y = 0;
            nCell.width = nw;
            nCell.height = nh;
        }

        radicalCell.x = columns[0].actSize;
        radicalCell.y = 0;
        radicalCell.width = rw;
        radicalCell.height = rh;

        // The index is raised by a fraction of the radicand's height. For a factor of 0.5, rh 400
        // and nh 300: nhplus is 200, totalHeight is max(400, 500) = 500, the index y is 0 and the
        // radicand y is 100.
        int nhplus = (int)( getNHeight()*rh );
        totalHeight =  Math.max( rh, nhplus+nh );
        
        // The index is placed from the bottom so it ends just above the band. Its y is 0 only when
        // the index itself sets the total height. The radicand ends at the bottom too, where the
        // alignment below takes its baseline from.
        if( isRootN() )
             nCell.y = totalHeight -nhplus-nh;
        radicalCell.y = totalHeight -rh;
        
        // The radicand's bottom margin ends at totalHeight, so its baseline lies viewHeight*(1-a)
        // plus that margin above the bottom. With totalHeight 500, viewHeight 360, a 0.75 and
        // margin 20 this gives (500-90-20)/500 = 0.78.
        float a = getRadicalView().getAlignment(View.Y_AXIS);
        vAlign = ( totalHeight-radicalCell.viewHeight*(1-a )-
                                   radicalCell.margins.bottom )/totalHeight;
    }

    /**
     * Edges are inclusive and the index is tried first, so a point on a shared edge goes to the
     * index; null means neither cell holds the point.
     */
    protected GridCell getCellAtPoint(int x, int y){
        if( isRootN() && nCell.x<=x && nCell.y<=y && 
                nCell.x+nCell.width >=x && nCell.y+nCell.height >=y )
            return nCell;
        if( radicalCell.x<=x && radicalCell.y<=y && 
                radicalCell.x+radicalCell.width >=x && radicalCell.y+radicalCell.height >=y )
            return radicalCell;
        return null;
    }

    /**
     * Builds the radical as one filled polygon so that its strokes can differ in width. Left to
     * right, the centre line runs through Q5 (tip of the short leg), Q4 (its top), Q3 (the
     * bottom), Q2 (foot of the overbar at column 0's right edge) and Q1 (the overbar's end). The x
     * positions split getRadicalWidth() by the two leg fractions.
     */
    protected void paintRadical(Graphics2D g2d, Rectangle alloc){
        int
        c0 = columns[0].actSize,
        c1 = columns[1].actSize;
        float a = getRootThickness()/2.0F;

        Point2D
        Q1,Q2,Q3,Q4,Q5;
        Q1 = new Point2D.Double(c0+c1, a);
        Q2 = new Point2D.Double(c0, a);
        Q3 = new Point2D.Double(
                    c0-getRadicalWidth()*(1-getLegWidthLarge()- getLegWidthSmall() ), 
                    totalHeight-a
                );
        Q4 = new Point2D.Double(
                    c0-getRadicalWidth()*( 1-getLegWidthSmall() ), 
                    (totalHeight-2*a )*(1-getNHeight() ));
        Q5 = new Point2D.Double(
                    c0-getRadicalWidth(), 
                    (totalHeight-2*a)*(1-getNHeight()+ getNHeightSmall() )
                );
        // a is the half-width of the rising stroke and overbar, b = 1.5a that of the down stroke
        // and c = 0.5a that of the short leg, so the down stroke is thickest and the short leg
        // thinnest.
        float
            b = a*3f/2,
            c = a/2;

        /*
        * tan and sin of middle and final strokes slope
            */
        double ta, sa, tb, sb, tc, sc;

        // Each t is a stroke's rise over its run (rising stroke, down stroke, short leg) and each
        // s is its sine, so a/sa is the horizontal shift of an edge lying a away from the centre
        // line.
        ta = totalHeight/(getRadicalWidth()*(1-getLegWidthLarge()-getLegWidthSmall()) );
        sa = Math.sin(Math.atan(ta));
        tb = totalHeight*getNHeight()/(getRadicalWidth()*getLegWidthLarge() );
        sb = Math.sin(Math.atan(tb));
        tc = totalHeight*getNHeightSmall()/
            (getRadicalWidth()*getLegWidthSmall() );
        sc = Math.sin(Math.atan(tc));

        /*
        * outline of the radical sign as a closed polygon
        */
        Point2D p[] = new Point2D.Double[11];

        // The outline runs from p[0] to p[4] along the upper side, from the overbar's right end to
        // the short leg's tip, then from p[5] to p[10] back along the lower side.
        p[0] = new Point2D.Double(Q1.getX(), Q1.getY()-a);
        p[10] = new Point2D.Double( Q1.getX(), Q1.getY()+a );
        p[1] = new Point2D.Double( Q2.getX()-a/sa+a/ta, Q2.getY()-a);
        p[9] = new Point2D.Double( Q2.getX()+a/sa-a/ta, Q2.getY()+a);
        // x3, y3 offset Q3 to the crossing of the down stroke's and rising stroke's edges; x4, y4
        // offset Q4 to the crossing of the down stroke's and short leg's edges.
        double x3 = (b*tb/sb-a*ta/sa)/(ta+tb );

        double y3 = ( x3 + a/sa )*ta;
        double x4, y4;
        x4 = (b*tb/sb-c*tc/sc)/(tc+tb );
        y4 = (-x4+b/sb )*tb;

        p[3] = new Point2D.Double( Q4.getX()+x4, Q4.getY()-y4 );
        p[6] = new Point2D.Double( Q4.getX()-x4, Q4.getY()+y4 );
        p[2] = new Point2D.Double( Q3.getX()+x3, Q3.getY()-y3 );
        p[7] = new Point2D.Double( Q3.getX()-x3, Q3.getY()+y3 );
        // p[7] and p[8] move to where the lines from p[6] and from p[9] through p[7] meet y =
        // totalHeight, which cuts the sign's bottom flat on the view's lower edge.
        double x7 = p[6].getX()+(p[7].getX()-p[6].getX() )*
                (totalHeight-p[6].getY() )/(p[7].getY()-p[6].getY() );
        double x8 = (p[7].getX()-p[9].getX() )*(totalHeight-p[9].getY() )/
            (p[7].getY()-p[9].getY() )+p[9].getX();
        p[7].setLocation(x7, totalHeight );
        p[8] = new Point2D.Double( x8, totalHeight );

        /*
        * intermediate segment parameters
        */
        double x5, y5;

        x5 = -c*sc;
        y5 = c*tc/sc;
        p[4] = new Point2D.Double( 
                Q5.getX() + x5, 
                Q5.getY() - y5
            );
        p[5] = new Point2D.Double(  
                Q5.getX() - x5,  
                Q5.getY() + y5
            );

        GeneralPath gp = new GeneralPath();
        // Points are relative to the view; the allocation's origin is added only here.
        gp.moveTo( p[0].getX()+alloc.x, p[0].getY()+alloc.y);
        for( int i=1; i<11; i++ )
            gp.lineTo( p[i].getX()+alloc.x, p[i].getY()+alloc.y);
        gp.closePath();

        g2d.fill(gp);
    }

    /**
     * Stroked rather than filled: a top line runs from the radicand column's right end to the left
     * edge, then a quadratic curve goes to the bottom left. Its control point (c0, h) makes the
     * curve bulge right by at most c0/2.
     */
    protected void paintLongDivision(Graphics2D g2d, Rectangle alloc){
        int
        c0 = columns[0].actSize,
        c1 = columns[1].actSize;
        // Halving is done in integers: a totalHeight of 501 gives h 250, so the curve ends at 500.
        double h = totalHeight/2;
        double w = c0;

        g2d.setStroke(new BasicStroke(getRootThickness() ));
        GeneralPath gp = new GeneralPath();
        gp.moveTo(alloc.x + c0+c1, alloc.y );
        gp.lineTo(alloc.x, alloc.y );
        gp.quadTo(alloc.x+w, alloc.y+h,
            alloc.x, alloc.y+h*2 );
        g2d.draw(gp);
    }

    /**
     * Children are painted first, then the sign on top in the view's colour; the stroke is saved
     * because paintLongDivision replaces it.
     */
    public void paint(Graphics g, Shape allocation){
        Graphics2D g2d = (Graphics2D)g;
        Rectangle alloc = ( allocation instanceof Rectangle )?
                (Rectangle)allocation:
                allocation.getBounds();
        super.paint(g, allocation); 
        Stroke oldStroke = g2d.getStroke();
        g2d.setColor(getColor());
        if( isLongDivision() )
            paintLongDivision( g2d, alloc );
        else 
            paintRadical(g2d, alloc);
        g2d.setStroke(oldStroke);
    }
}
