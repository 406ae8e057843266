package com.garbemex.jmath.view;

import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.SizeRequirements;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
* gives an "empty" row a minimum width
*/
public class RowView extends SimpleView {
    /**
     * Preferred width of a row whose range covers only one position.
     */
    public static final int MIN_WIDTH = 100;

    public RowView(Element elem){
        super(elem);
    }

    /**
     * Only the child at pos is asked. When that child has no position in the given direction, this
     * returns -1 instead of trying the neighbouring children.
     */
    protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape a, 
            int direction, Position.Bias[] biasRet)
            throws BadLocationException {
        int viewInd = getViewIndex(pos, b);
        if( viewInd < 0 )
            return -1;
        View v = getView(viewInd);
        int childPos = v.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
        if(childPos >= 0) {
            return childPos;
        }
        return -1;
    }

    public float getPreferredSpan(int axis) {
        if( axis == View.X_AXIS && getEndOffset()-getStartOffset()==1)
            return MIN_WIDTH;
        else
            return super.getPreferredSpan(axis); 
    }

    /**
     * Determines the desired alignment for this view along an axis.  This is
     * implemented to align to the origin along the x axis, and to use the
     * default along the y axis.
     *
     * @param axis  may be either X_AXIS or Y_AXIS
     * @return the desired alignment, where 0.0 indicates the origin and 1.0
     *  the full span away from the origin 
     */
    public float getAlignment(int axis) {
        if (axis == View.X_AXIS) {
            return 0;
        }
        return super.getAlignment(axis);
    }

    /*
     * shifts the children by the leading space of the first child
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets,
                int[] spans){
        // Every child moves right by the first child's leading space.
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
        int
            extra = 0;

        // The row must have at least one child view.
        View st = getView(0);
        if( st instanceof SimpleView )
            extra+= ( (SimpleView)st ).getLeading();
        for( int i=0; i<offsets.length; i++ )
            offsets[i] += extra;
    }

    protected SizeRequirements calculateMajorAxisRequirements(int axis,
            SizeRequirements r){
        // Adds the first child's leading and the last child's trailing space, so the row's size
        // covers the shift made in layoutMajorAxis plus the trailing gap.
        SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
        int
            extra = 0, 
            vc = getViewCount();
        
        View st = getView(0);
        if( st instanceof SimpleView )
            extra+= ( (SimpleView)st ).getLeading();

        View en = getView(vc-1 );
        if( en instanceof SimpleView )
            extra+= ( (SimpleView)en ).getTrailing();
        req.maximum            += extra;
        req.minimum            += extra;
        req.preferred        += extra;   
        return req;
    }

    public void paint(Graphics g, Shape a){
        super.paint(g,a);
    }
}
