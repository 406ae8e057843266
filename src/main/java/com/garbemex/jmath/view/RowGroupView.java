/*
 * Stacks an equation element's rows vertically with a fixed margin between them and, for a
 * section, an inset on all sides. paint shades the background according to whether the caret's
 * deepest row group encloses this view, and outlines single-position rows. Caret moves up or down
 * try the current row first, then neighbouring rows.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.SizeRequirements;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
* View which contains the view of its subelements.
* This class can operate both as whole document view and as section
* view.
*/
public class RowGroupView extends BoxView {
    /**
     * True from script level 2 up.
     */
    public boolean isScript(){
        if( ( (EquationDocument.EquationElement)getElement() ).getScriptLevel() >1 )
            return true;
        return false;
    }

    protected float getRowMargin(){
        if( isScript() )
            return EquationKit.SP_ROWMARGIN.getTwips(EquationKit.SZ_SCRIPT1*EquationKit.SZ_FULL);
        else 
            return EquationKit.SP_ROWMARGIN.getTwips(EquationKit.SZ_FULL );
    }

    /**
     * Child i moves down by i margins, so only the gaps between rows are added: with a margin of
     * 20, three rows shift by 0, 20 and 40.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets,
          int[] spans) {
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
        int sp = (int) getRowMargin();
        int addon = 0;
        for( int i=0; i<offsets.length; i++ ){
        offsets[i] += addon;
            addon +=sp;
        }
    }

    public RowGroupView(Element elem){
        super(elem, View.Y_AXIS);
        // A null grandparent means elem sits directly under the root, i.e. it is a section;
        // getAlignment repeats these 1.5-basic-space insets.
        if( elem.getParentElement().getParentElement()==null ){
            // elem is section
            short m = (short) (int) (EquationKit.SP_BASICSPACE*1.5d);
            setInsets(m, m, m, m);
        }
    }

    private static Font licWarn = new Font("Arial", Font.PLAIN, 100);

    private static Color licColor = new Color(255,200,200);

    public void paint(Graphics g, Shape allocation){
        Rectangle bounds = allocation.getBounds();
        JMathEditor edit = (JMathEditor)getContainer();
        int caret = edit.getCaretPosition();
        EquationDocument doc = (EquationDocument)edit.getDocument();
        EquationDocument.RowGroup rg = (doc).getDeepestRowGroup(caret, caret);
        // The fill is white when this view's range lies inside the caret's deepest row group and
        // light grey otherwise; printing gets no fill.
        if( !Utils.isPrinter( (Graphics2D)g ) ){
            if( getStartOffset() >= rg.getStartOffset() &&
                    getEndOffset() <= rg.getEndOffset() ){
                g.setColor(Color.white);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            } else {
                g.setColor(new Color(230, 230, 230) );
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
        // The notice appears only on printed output of an unlicensed kit, for a row group whose
        // parent is a DocumentView, at x 0 and one text height below its top.
        if( !( (EquationKit)edit.getEditorKit() ).isLicensed() && getParent() instanceof DocumentView &&
                Utils.isPrinter( (Graphics2D)g ) )
        {
            String str = "JMathEdit [Evaluation Copy]";
            g.setColor(licColor);
            g.setFont(licWarn);
            Rectangle2D r = g.getFontMetrics().getStringBounds(str, g);
            g.drawString(str, 0, bounds.y+(int)r.getHeight() );
        }
        super.paint(g, allocation);
        // A single-position row is outlined in blue unless it is the row group holding the caret.
        if( getEndOffset()-getStartOffset() == 1 && getElement() != rg ){
            Rectangle alloc = ( allocation instanceof Rectangle )?
                    (Rectangle)allocation:
                    allocation.getBounds();
            g.setColor(new Color(28, 100, 255) );
            g.drawRect(alloc.x, alloc.y, alloc.width, alloc.height);
        }
    }

    protected SizeRequirements calculateMajorAxisRequirements(int axis,
            SizeRequirements r) {
        SizeRequirements req = super.calculateMajorAxisRequirements(axis, r);
        int sp = (int)getRowMargin();
        int vc = getViewCount();
        // Matches the count-1 gaps that layoutMajorAxis inserts, so the requested height covers
        // the shifted rows.
        int extra = sp*(vc-1);
        req.maximum            += extra;
        req.minimum            += extra;
        req.preferred        += extra;   
        return req;
    
    }

    /**
     * If the child holding pos cannot move, this steps row by row in the given direction, entering
     * each row by moving east from -1, i.e. at its start. It returns -1 when the rows run out so
     * the parent can move on.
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
        while(childPos < 0) {
            if( direction == SwingConstants.SOUTH )
                viewInd++;
            else
                viewInd--;
            if( viewInd<0 || viewInd>=getViewCount() )
                return -1;
            v = getView(viewInd);
            childPos = v.getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
        }
        return childPos;
    }

    public String getStyleName(){
        Element prnt = getElement().getParentElement();
        AttributeSet a = prnt.getAttributes();
        Style st;
        
        // The style the parent element resolves through; "" when it has none.
        st = (Style)a.getAttribute(StyleConstants.ResolveAttribute);
        if( st == null )
            return "";
        return st.getName();
    }

    public Font getFont(){
        Element parent = getElement().getParentElement();
        // The font follows the parent's style and this element's script level; other parents get
        // the default style at level 1.
        if( parent instanceof EquationDocument.EquationElement ){
            int lvl = ( (EquationDocument.EquationElement)getElement() ).getScriptLevel();
            String style = getStyleName();
            return EquationKit.getDepoFont(style, lvl);
        } else {
            return EquationKit.getDepoFont("default", 1);
        }
    }

    public float getAlignment(int axis) {
        if( axis == View.Y_AXIS ){
            float h = getPreferredSpan(View.Y_AXIS);
        // For several rows, or none, the baseline lies the strikethrough offset below the middle.
        // That offset is negative above the baseline, so h 100 and an offset of -8 give 0.58.
        // Without a Graphics it returns 0.5.
        if( getViewCount()!=1 ){
            Graphics2D gr = (Graphics2D)getGraphics();
            if( gr == null )
                    return 0.5f;
                LineMetrics lm = getFont().
                    getLineMetrics("1", gr.getFontRenderContext());
                gr.dispose();
                
                return ( h/2.0F-
                    lm.getStrikethroughOffset() )/h;
                
            } else {
                View child = getView(0);
                short m = 0;
                if( getElement().getParentElement().getParentElement()==null ){
                    m = (short) (int) (EquationKit.SP_BASICSPACE*1.5);
                }
                // With one row, its alignment applies inside the section inset m: h 200, m 15 and
                // alignment 0.6 give (170*0.6+15)/200 = 0.585.
                float asc = (h-2*m)*child.getAlignment(axis);
                return (asc+m)/h;
            }
        }
        return super.getAlignment(axis);
    }
}
