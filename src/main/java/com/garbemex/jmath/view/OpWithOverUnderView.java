/*
 * Lays out and paints a large operator glyph with optional scripts above and below it and a body
 * to its right, as a grid of three rows and two columns. The constructor gives child view indices
 * to whichever of over, under and body exist. On the first layout, calculateShift picks the
 * operator font and measures the glyph outline, which sizes the operator cell. layoutCells then
 * stacks the scripts around the operator, levels the operator's alignment line with the body's,
 * and records totalHeight and vAlign, which getPreferredSpan and getAlignment report for the Y
 * axis. Caret moves step between over, body and under, and paint draws the child views before the
 * operator glyph.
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

public class OpWithOverUnderView extends GridView{

	/**
	 * Child view indices of the scripts, or -1 when the element has no such script.
	 */
	protected int underIndex=-1;	
	protected int overIndex=-1;	
	
	protected int bodyIndex=-1;	
	
	/**
	 * Set by layoutCells; it stays 0 until the first cell layout runs.
	 */
	protected int totalHeight=0;
	
	protected float vAlign=0.5f;
	
	/**
	 * Guards the one-time glyph measurement and operator cell sizing in layout.
	 */
	protected boolean init=false;
	
	/**
	 * Outline bounds of the operator glyph relative to its baseline origin; null until
	 * calculateShift runs.
	 */
	protected Rectangle opBounds;
	protected float opAlign=1.0f;
	protected Font font;
	
	/**
	 * Horizontal offsets of the centres of the glyph's upper and lower parts from the centre of
	 * its whole outline, used to place the over and under scripts.
	 */
	protected float overShiftX=0.0f;
	protected float underShiftX=0.0f;
	
	public OpWithOverUnderView(Element elem) {
		super(elem,3,2);
		
		// Both columns and all three rows start at zero size; layout later sizes column 0 and row
		// 1 from the measured glyph.
		this.setColumn(0,0,SM_MINIMUM);
		this.setColumn(1,0,SM_MINIMUM);
				
		this.setRow(0,0,SM_MINIMUM);
		this.setRow(1,0,SM_MINIMUM);
		this.setRow(2,0,SM_MINIMUM);
		
		int gaps=getGap();
		
		// The over script gets a gap below it, the under script a gap above it, and the operator a
		// gap on its right before the body.
		Insets over=new Insets(0, 0, gaps, 0);
		Insets under=new Insets(gaps, 0, 0, 0);

		// Indices are handed out in the order over, under, body, so with no over script the under
		// view is child 0.
		int ind=0;

		if(hasOver()){
			overIndex=ind;
			this.setCell(0, 0,ind ,over,HA_CENTER,VA_CENTER);
			ind++;
		}
		if(hasUnder()){
			underIndex=ind;
			this.setCell(2, 0,ind ,under,HA_CENTER,VA_CENTER);
			ind++;
		}
		
		
		Insets gap=new Insets(0,0,0,gaps);
		
		
		
		this.setCell(1, 1,ind ,new Insets(0, 0, 0, 0),HA_LEFT,VA_CENTER);
		// The operator cell has no child view (index -1); its glyph is drawn directly by paintOp.
		this.setCell(1, 0,-1 ,gap,HA_LEFT,VA_TOP);
		
		this.bodyIndex=ind;
		
	}
	
	protected int getGap(){
		return (int)EquationKit.SP_OPWITHOVERUNDERGAP.getTwips(this.getOpSize());
	}
	
	/**
	 * Cells are indexed by column first, then row, the reverse of the setCell argument order.
	 */
	protected GridCell getOver(){
		return this.cells[0][0];
	}

	protected GridCell getUnder(){
		return this.cells[0][2];
	}

	protected GridCell getOp(){
		return this.cells[0][1];
	}

	protected GridCell getBody(){
		return this.cells[1][1];
	}

	
		
	public float getPreferredSpan(int axis){
		if(axis==View.X_AXIS){
			return super.getPreferredSpan(axis);
		}else{
			return totalHeight;
		}
	}
	
	protected void layout(int width, int height){  
		// calculateShift must run before the operator column and row can be sized, because
		// getOpWidth and getOpHeight read opBounds.
		if(!this.init){
			this.calculateShift();
			GridCell op=getOp();
			this.setColumn(0,getOpWidth()+op.margins.left+op.margins.right,SM_MINIMUM);
			this.setRow(1,getOpHeight()+op.margins.top+op.margins.bottom,SM_MINIMUM);
                        init=true;
		}
		super.layout(width, height);
	}	
	
	/**
	 * Maps the element's operator code to a value suitable for the large-operator font.
	 */
	public int getOpCode(){    
		int op=StyleConstantsExt.getOpCode(getAttributes());   
		Font f=this.getOpFont();
		return Utils.getOpCode(op,f);
	}	
	
	protected String getOpText(){ 
		return String.valueOf((char)getOpCode());
	}      
	
		
		
	protected Font getOpFont(){
		return EquationKit.getDepoFont("largeop",this.getScriptLevel());
	}
	 
	
	protected Font getBaseFont(){
		return EquationKit.getDepoFont("default",this.getScriptLevel());
	}
	
	protected boolean hasUnder(){
		EquationDocument.OpWithOverUnder el=(EquationDocument.OpWithOverUnder)this.getElement();
		return el.isHasUnder();
	}		    

	protected boolean hasOver(){
		EquationDocument.OpWithOverUnder el=(EquationDocument.OpWithOverUnder)this.getElement();
		return el.isHasOver();
	}	
	
	protected int getUnderShift(){
		return (int)EquationKit.SP_OPWITHSUBSUPSUBSHIFT.getTwips(this.getOpHeight());
	}		

	protected int getOverShift(){
		return (int)EquationKit.SP_OPWITHSUBSUPSUPERSHIFT.getTwips(this.getOpHeight());
	}		

	protected float getOpAlignment(){
		return EquationKit.SP_LARGEOPALIGNMENT;
	}	
	 
	protected RowGroupView getOverView(){			
		return overIndex>=0?(RowGroupView)this.getView(overIndex):null;
	}

	protected RowGroupView getUnderView(){			
		return underIndex>=0?(RowGroupView)this.getView(underIndex):null;
	}

	protected RowGroupView getBodyView(){			
		return (RowGroupView)this.getView(bodyIndex);
	}	
	

	protected int getOpHeight(){
		return this.opBounds.height;
	}	
	
	protected int getOpWidth(){
		return this.opBounds.width;
	}		
	
	
	/**
	 * Entering from either side puts the caret in the body; moving west from the body's start
	 * offset returns -1, so the caret leaves this view.
	 */
	protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b,java.awt.Shape a, int direction,Position.Bias[] biasRet) throws BadLocationException{
		RowGroupView body=this.getBodyView();
		
		// Entering from outside goes straight into the body.
		if(pos==-1&&direction==SwingConstants.EAST)
			return body.getNextVisualPositionFrom(-1, b, a,SwingConstants.EAST, biasRet);
		if(pos==-1&&direction==SwingConstants.WEST)
			return body.getNextVisualPositionFrom(-1, b, a,SwingConstants.WEST, biasRet);
		
		int viewInd=getViewIndex(pos,b);
		if(viewInd<0) return -1;
		
		if(viewInd==bodyIndex&&direction==SwingConstants.WEST&&pos==body.getStartOffset()){
			return -1;
		}
		
		return super.getNextEastWestVisualPositionFrom(pos, b, a, direction, biasRet);
	}
	
	
	protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b,java.awt.Shape a, int direction,Position.Bias[] biasRet) throws BadLocationException{
		RowGroupView under=this.getUnderView();
		RowGroupView over=this.getOverView();
		RowGroupView body=this.getBodyView();		
		if(pos==-1) return body.getStartOffset();
		
		
		int viewInd=getViewIndex(pos,b);
		if(viewInd<0) return -1;
		

		
		// The child that holds the caret gets the first chance to move it; only when it returns a
		// negative value does the caret jump to a neighbouring part.
		int childPos=this.getView(viewInd).getNextVisualPositionFrom(pos, b, a, direction, biasRet);
		
		if(childPos>=0) return childPos;
		
		// South goes from over to body and from body to under; north goes the other way. A missing
		// script, or a move out of the outermost part, returns -1.
		if(direction==SwingConstants.SOUTH){
			if(viewInd==overIndex){
				biasRet[0]=Position.Bias.Forward;
				return body.getNextVisualPositionFrom(-1, b, a,SwingConstants.EAST, biasRet);
			}else if (viewInd==bodyIndex){
				if(underIndex<0) return -1;	
				biasRet[0]=Position.Bias.Forward;
				return under.getNextVisualPositionFrom(-1, b, a,SwingConstants.EAST, biasRet);
			}
			return -1;
		}else if(direction==SwingConstants.NORTH){
			if(viewInd==underIndex){
				biasRet[0]=Position.Bias.Forward;
				return body.getNextVisualPositionFrom(-1, b, a,SwingConstants.EAST, biasRet);
			}else if (viewInd==bodyIndex){	
				if(overIndex<0) return -1;
				biasRet[0]=Position.Bias.Forward;
				return over.getNextVisualPositionFrom(-1, b, a,SwingConstants.EAST, biasRet);	
			}
			return -1;
		}			
		
		return super.getNextNorthSouthVisualPositionFrom(pos, b, a, direction, biasRet);
	}		

	public float getAlignment(int axis){
		if(axis==View.X_AXIS){
			return super.getAlignment(axis);
		}else{
			return vAlign;
		}
	}	
	
	
	protected void layoutCells(){
		GridCell over=getOver();
		GridCell under=getUnder();	
		GridCell body=getBody();		
		GridCell op=getOp();
		
		int Oph=getOpHeight();
		int Bh=body.viewHeight;
		// Fraction of the operator's height that lies above its alignment line.
		float OpA=this.getOpAlignment();
		
		RowGroupView bodyV=getBodyView();
		

		float Ba=bodyV.getAlignment(Y_AXIS);
		
		op.height=Oph+op.margins.top+op.margins.bottom;
		op.width=getOpWidth()+op.margins.left+op.margins.right;
	
		this.rows[1].actSize=op.height;		
		
		// Inside a parent SimpleView, the parent's font supplies the metrics, so the operator
		// lines up with the surrounding text.
		Font f=this.getFont();
		View prnt=this.getParent();
		if(prnt instanceof SimpleView){// Common display text
			f=((SimpleView)prnt).getFont();
		}		
		
		LineMetrics lm = f.getLineMetrics("1", Utils.getFontRenderContext(this));		
		
		vAlign=(rows[0].actSize-lm.getStrikethroughOffset())/totalHeight;
		
		// LineMetrics reports the strikethrough offset as a negative distance above the baseline,
		// so this moves the operator's alignment point down by that distance. With Oph=40, OpA=0.5
		// and an offset of -4: (20+4)/40 = 0.6.
		OpA=(Oph*OpA-lm.getStrikethroughOffset())/Oph;
				
		if(over!=null){
			over.width=this.columns[0].actSize;
			over.height=rows[0].actSize;			
			over.x=(int)overShiftX;
			over.y=0;
		}

		if(under!=null){
			under.width=this.columns[0].actSize;
			under.height=rows[2].actSize;			
			under.x=(int)underShiftX;
			under.y=rows[0].actSize+op.height;
		}

		op.x=0;
		op.y=this.rows[0].actSize;	
		
		// The ascent is the larger of the distance from the top of the over row to the operator's
		// alignment line and the body's part above its own line. With rows[0]=10, Oph=40, OpA=0.6,
		// Bh=60 and Ba=0.7: max(34, 42) = 42, so down = 8.
		float ascent=Math.max(rows[0].actSize+Oph*OpA ,Bh*Ba );
		float descend=Math.max(rows[2].actSize+Oph*(1f-OpA) ,Bh*(1f-Ba) );
		// A body reaching higher than the operator and its upper script moves the operator and
		// its scripts down by the difference, so the two alignment lines stay level.
		int down=(int)(ascent-rows[0].actSize-Oph*OpA);
		op.y+=down;
		if(over!=null) over.y+=down;
		if(under!=null) under.y+=down;
		
		totalHeight=(int)(ascent+descend);
		
		this.vAlign=ascent/(totalHeight);
		
		body.width=this.columns[1].actSize;
		body.height=body.viewHeight+body.margins.top+body.margins.bottom;
		body.x=this.columns[0].actSize;
		// Places the body's top so that its alignment line falls at the shared ascent.
		body.y=(int)(ascent-Bh*Ba);
		
	}	
	
	/**
	 * Here we calculate actual glyph shift relative to its outline. 
	 */
	protected void calculateShift(){
		Font f=getOpFont();
		Font fbase=this.getBaseFont();
		// The base font is scaled to large-operator size, and its line height is the limit the
		// summation glyph's height is checked against.
		fbase=fbase.deriveFont(EquationKit.SZ_LARGEOP*fbase.getSize());
		
		int[] glyphs=new int[1];
		glyphs[0]=this.getOpCode();
		
        FontRenderContext frc = Utils.getFontRenderContext(this);
		LineMetrics lm=fbase.getLineMetrics("Ajq",frc);
		
    	Rectangle sumBox=Utils.getSymbolBounds(Utils.getOpCode(StyleConstantsExt.OP_SUM,f), f,frc);        	
		
    	float height=lm.getAscent()+lm.getDescent();
		// If the summation glyph is taller than the scaled base line, the operator font is shrunk
		// so that the glyph's height matches ascent plus descent. Otherwise the operator font is
		// used unchanged.
		if(lm.getHeight()<sumBox.getHeight()){
			font=f.deriveFont((float)(height *f.getSize()/sumBox.getHeight()));
		}else{
			font=f;
		}
		
		 sumBox=Utils.getSymbolBounds(Utils.getOpCode(StyleConstantsExt.OP_SUM,f), f,frc);

		GlyphVector gv=font.createGlyphVector(frc, glyphs);
		
		Shape outline=gv.getGlyphOutline(0);
		
		this.opBounds=outline.getBounds();
		// Outline y is negative above the baseline, so this gives the fraction of the glyph that
		// lies above the baseline.
		opAlign=-(float)(opBounds.getY()/opBounds.getHeight());
		float middle=opBounds.x+opBounds.width/2f;
		// The scripts are centred over the middle of the glyph's upper and lower parts rather than
		// over the whole outline.
		Rectangle up=Utils.getUpperHalfBound(outline, (int)(opBounds.getHeight()*0.05f));
		this.overShiftX=up.x+up.width/2f-middle;
		Rectangle dn=Utils.getLowerHalfBound(outline, (int)(opBounds.getHeight()*0.05f));
		this.underShiftX=dn.x+dn.width/2f-middle;
	}
	
	protected GridCell getCellAtPoint(int x,int y){
		GridCell op=this.getOp();
		GridCell sub=this.getUnder();
		GridCell sup=this.getOver();
		GridCell base=this.getBody();
		// Scripts are tested before the body and the operator, and edges count as inside, so a
		// point on a shared border goes to the earlier cell. Returns null outside all cells.
		if(sub!=null&&sub.x<=x&&sub.y<=y&&sub.x+sub.width>=x&&sub.y+sub.height>=y){
			return sub;
		}else if(sup!=null&&sup.x<=x&&sup.y<=y&&sup.x+sup.width>=x&&sup.y+sup.height>=y){
			return sup;
		}else if(base.x<=x&&base.y<=y&&base.x+base.width>=x&&base.y+base.height>=y){
			return base;
		}else if(op.x<=x&&op.y<=y&&op.x+op.width>=x&&op.y+op.height>=y){
			return op;
		}else{
			return null;
		}
	}	
	
	public int getOpSize(){
		return getOpFont().getSize();
	}	
	
	
	protected void paintOp(Graphics2D g2d,java.awt.Rectangle alloc){
		GridCell cell=this.getOp();
		Rectangle a=new Rectangle(alloc.x+cell.x+cell.viewX,alloc.y+cell.y+cell.viewY,cell.viewWidth,cell.viewHeight);		
		
		// Uses the font chosen by calculateShift, so layout must have run before painting.
		g2d.setFont(this.font);
        
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		g2d.setColor(getColor());
		
		int[] glyphs=new int[1];
		glyphs[0]=this.getOpCode();
		
		FontRenderContext frc=g2d.getFontRenderContext();
		GlyphVector gv=g2d.getFont().createGlyphVector(frc, glyphs);
		// Subtracting the outline's offset from the baseline origin puts the glyph's top-left
		// corner at the operator cell's view origin.
		g2d.drawGlyphVector(gv, a.x-opBounds.x,a.y-opBounds.y );
		
	}	
	
	public void paint(Graphics g,Shape allocation){
		Graphics2D g2d=(Graphics2D)g;
		// Child views are painted first, then the operator glyph is drawn over them.
		super.paint(g2d, allocation);
		this.paintOp(g2d, allocation.getBounds());
	}			
	
	
}
