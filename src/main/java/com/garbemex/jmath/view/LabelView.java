/*
 * A Swing label view for runs of equation text that sizes itself from glyph outlines rather than
 * font line metrics, so its ascent, descent, height and Y alignment follow the visible ink. The
 * font comes from the parent equation element's script level and the run's resolved style name,
 * and the colour falls back to the enclosing equation view. Left and right spacing combine
 * function spacing with the shared painter's leading and trailing. The shift methods measure the
 * first or last glyph outline so that scripts and over/under marks line up with the drawn shape.
 * Visual bounds are cached per font and measured text.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class LabelView extends javax.swing.text.LabelView implements EquationView {

	/**
	 * One ScaledPainter is shared by all instances; it is created lazily in checkPainter and also
	 * supplies leading and trailing.
	 */
	static ScaledPainter defaultPainter;
	/**
	 * Cache used by getVisualBounds(); it is recomputed only when the font or the measured text
	 * differs from the previous call.
	 */
	Rectangle2D lastBounds;
	String lastText;
	Font lastFont;
	/**
	 * Sets a glyph painter only when none is installed, so repeated calls keep the existing one.
	 */
	protected void checkPainter() {
		if (getGlyphPainter() == null) {
			if (defaultPainter == null) {
				defaultPainter = new ScaledPainter();
			}
			setGlyphPainter(defaultPainter.getPainter(this,
								getStartOffset(), getEndOffset()));
		}
	}
	

	/**
	 * An explicit Foreground attribute wins. Otherwise the colour comes from an enclosing
	 * EquationView other than DocumentView, and black is the last fallback.
	 */
	public Color getColor() {
		AttributeSet attrs = getAttributes();
		if(attrs.isDefined(StyleConstants.Foreground)) {
		    return StyleConstants.getForeground(getAttributes());
		}
		View v = getParent();
		Color c = null;
		if(v != null && !(v instanceof DocumentView) && v instanceof EquationView) {
		    c = ((EquationView)v).getColor();
		}
		return(c == null) ? Color.black : c;
	}

	
	public Color getForeground() {
		return getColor();
	}

	public LabelView(Element elem) {
		super(elem);
	}
	
	/**
	 * Casts the resolve parent to Style and returns its name, or "" when there is none, which
	 * makes isFunction() false.
	 */
	protected String getStyleName() {
		AttributeSet attrs = getAttributes();
    	Style st = (Style)attrs.getAttribute(StyleConstants.ResolveAttribute);
    	if (st == null) {
    		return "";
    	}
    	return st.getName();
	}
	
	/**
	 * Inside an equation element, the same style yields a different font at each script level.
	 * Outside one, the plain LabelView font is used.
	 */
	public Font getFont() {
		Element parent = getElement().getParentElement();
		if (parent instanceof EquationDocument.EquationElement) {
			int lvl = ((EquationDocument.EquationElement)parent).getScriptLevel();
			String style = getStyleName();
			return EquationKit.getDepoFont(style, lvl);
		}
		return super.getFont();
	}
	
	/**
	 * An empty run or a lone newline is measured as "1", so an empty slot still gets a non-zero
	 * box.
	 */
	protected String getTextForSize() {
		String txt = getText(getStartOffset(), getEndOffset()).toString();
    	if (txt.length() == 0 ||
    		(txt.length() == 1 && txt.charAt(0) == '\n')) {
    		txt = "1";
    	}
    	return txt;
	}
	
	/**
	 * Returns the outline's bounds in font space, with the baseline at y = 0 and ink above it at
	 * negative y.
	 */
	protected Rectangle2D getVisualBounds(Font font, String txt) {
    	GlyphVector gv = font.createGlyphVector(Utils.getFontRenderContext(this), txt);
    	Shape shape = gv.getOutline();
    	return shape.getBounds2D();
	}
	
	protected Rectangle getVisualBounds() {
    	Font font = getFont();
    	String txt = getTextForSize();
    	if (lastFont == null ||
    			txt == null || !font.equals(lastFont) || !txt.equals(lastText)) {
        	Rectangle2D r1 = getVisualBounds(font, txt);
        	// Ascent and descent are widened to those of "Ajq", so short runs share a common
        	// height. Example: "-" spanning y -5..-4 with "Ajq" spanning -10..3 gives ascent 10,
        	// descent 3 and box (x, -10, w, 13).
        	Rectangle2D r2 = getVisualBounds(font, "Ajq");
        	double ascent = Math.max(-r1.getY(), -r2.getY());
        	double descent = Math.max(r1.getHeight() + r1.getY(), r2.getHeight() + r2.getY());
        	// x and width come from the text alone; the int casts truncate toward zero.
        	lastBounds = new Rectangle((int)r1.getX(), (int)-ascent, (int)r1.getWidth(), (int)(ascent + descent));
        	lastFont = font;
        	lastText = txt;
    	}
    	// Rectangle.getBounds returns a new Rectangle, so callers cannot alter the cached one.
    	return lastBounds.getBounds();
	}
	
    public float getLeading() {
      return defaultPainter.getLeading(this);
    }
    
    public float getTrailing() {
        return defaultPainter.getTrailing(this);
    }
    
    /**
     * A run counts as empty when it has no characters or holds only the paragraph newline.
     */
    public boolean isEmpty() {
    	String txt = getText(getStartOffset(), getEndOffset()).toString();
    	if (txt.length() != 0 && !(txt.length() == 1 && txt.charAt(0) == '\n')) {
    		return false;
    	}
    	return true;
    }
    
	/**
	 * @see com.garbemex.jmath.view.EquationView#getLeftSpace()
	 */
	public float getLeftSpace() {
		if (isEmpty()) {
			return 0f;
		}
		// An empty run gets no space; otherwise the larger of the function spacing (for "function"
		// style) and the painter's leading.
		float sp = isFunction() ? getFunctionSpace() : 0f;
		
		return Math.max(sp, getLeading());
	}
	
	protected float getBasicSpace() {
		if (isScript()) {
			return EquationKit.SP_SCRIPTSPACE;
		}
		return EquationKit.SP_BASICSPACE;
	}

	protected float getFunctionSpace() {
		if (isScript()) {
			// Inside scripts, function spacing is scaled by the general sub ratio.
			return EquationKit.SP_FUNCTIONSPACE.value * EquationKit.SP_GENERALSUBRATIO;
		}
		return EquationKit.SP_FUNCTIONSPACE.value;
	}
	
	public boolean isScript() {
		Element parent = getElement().getParentElement();
		if (parent instanceof EquationDocument.EquationElement) {
			int lvl = ((EquationDocument.EquationElement)parent).getScriptLevel();
			// Only levels above 1 count as script; views outside an equation element never do.
			if (lvl > 1) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isFunction() {
		if (getStyleName().equals("function")) {
			return true;
		}
		return false;
	}
	
	/**
	 * @see com.garbemex.jmath.view.EquationView#getRightSpace()
	 */
	public float getRightSpace() {
		if (isEmpty()) {
			return 0f;
		}
		
		float sp = isFunction() ? getFunctionSpace() : 0f;
		
		return Math.max(sp, getTrailing());
	}

	public boolean isLeftSpaceFixed() {
		return false;
	}

	public boolean isRightSpaceFixed() {
		return false;
	}
    
    /**
     * Ascent, descent and height below all derive from the cached visual bounds.
     */
    public float getAscent() {
    	Rectangle2D r = getVisualBounds();
    	return (float)-r.getY();
    }
    public float getDescent() {
    	Rectangle2D r = getVisualBounds();
    	return (float)(r.getHeight() + r.getY());
    }
    
    public float getVisualHeight() {
    	Rectangle2D r = getVisualBounds();
    	return (float)r.getHeight();
    }

	
    private float getLineLeading() {
    	String txt = getTextForSize();
    	LineMetrics lm = getFont().getLineMetrics(txt, Utils.getFontRenderContext(this));
    	return lm.getLeading();
	}
	
    
    /**
     * The Y span is the ink height, not the font line height; X is left to LabelView.
     */
    public float getPreferredSpan(int axis) {
		if (axis == View.Y_AXIS) {
			return getVisualHeight();
		}
	    return super.getPreferredSpan(axis);
	}
	
	public Shape modelToView(int pos, Shape shape, Position.Bias bias)
			throws BadLocationException {
		// The allocation is reduced to its bounding Rectangle before delegating.
		Rectangle bounds = shape.getBounds();
		return super.modelToView(pos, bounds, bias);
	}
	
	public float getMaximumSpan(int axis) {
		return getPreferredSpan(axis);
	}
	
	
	/**
	 * The minimum span uses LabelView's preferred span, so along Y it is the font-based height,
	 * not the visual height.
	 */
	public float getMinimumSpan(int axis) {
		return super.getPreferredSpan(axis);
	}
	
	public void paint(Graphics g, Shape shape) {
		Rectangle bounds = shape.getBounds();
		super.paint(g, bounds);
	}
	
		
	public void changedUpdate(DocumentEvent event, Shape shape, ViewFactory factory) {
		super.changedUpdate(event, shape, factory);
	}
	public void insertUpdate(DocumentEvent event, Shape shape, ViewFactory factory) {
		// Inserting or removing text changes the measured outline, so the parent is asked to
		// relayout on both axes.
		super.insertUpdate(event, shape, factory);
		preferenceChanged(null, true, true);
	}
	public void removeUpdate(DocumentEvent event, Shape shape, ViewFactory factory) {
		super.removeUpdate(event, shape, factory);
		preferenceChanged(null, true, true);
	}

	
	public float getAlignment(int axis) {
		if (axis == View.Y_AXIS) {
	    	Rectangle2D r2 = getVisualBounds();
	    	// Alignment is ascent divided by height, placing the baseline at that fraction.
	    	// Example: ascent 10, height 13 gives about 0.77.
	    	return (float)(-r2.getY() / r2.getHeight());
		}
		return super.getAlignment(axis);
	}

	protected int getSubShift(int base) {
		return (int)EquationKit.SP_SUBSUPSUBSHIFT.getTwips(base);
	}

	protected int getSupShift(int base) {
		return (int)EquationKit.SP_SUBSUPSUPERSHIFT.getTwips(base);
	}
	
  	/* (non-Javadoc)
  	 * @see com.garbemex.jmath.view.EquationView#getRightSubSupShiftX()
  	 */
  	public SubSupShift getRightSubSupShiftX() {
  		// Measures the last glyph, comparing the right edges of its upper and lower parts (cut at
  		// a third of its height) to decide how far each script tucks left.
  		Font font = getFont();
  		String txt = getText(getStartOffset(), getEndOffset()).toString();
    	if (txt.length() == 0 ||
    		(txt.length() == 1 && txt.charAt(0) == '\n')) {
    		txt = "1";
    	}
  		GlyphVector gv = font.createGlyphVector(Utils.getFontRenderContext(this), txt);
  		int pos = gv.getNumGlyphs()-1;
  		if (txt.charAt(txt.length() - 1) == '\n') {
  			// When the text ends in a newline, the newline's glyph is skipped so the last visible
  			// character is measured.
  			pos--;
  		}
  		Shape outline = gv.getGlyphOutline(pos);
		Rectangle opBounds = outline.getBounds();
		Rectangle up = Utils.getUpperHalfBound(outline, opBounds.height / 3);
		Rectangle lw = Utils.getLowerHalfBound(outline, opBounds.height / 3);
		// Each shift is the glyph's right edge minus that part's right edge. Example: a glyph at x
		// 1, width 10 and a lower part ending at 8 give subShift 3.
		SubSupShift shift = new SubSupShift(opBounds.x + opBounds.width - lw.width - lw.x,
				opBounds.x + opBounds.width - up.width - up.x);
  		
  		// считаем, какой должна быть шифтовка, чтобы с учетом наклона шрифта
  		// суб/супер не перекрывались
  		getTrailing();
  		float slant = font.getItalicAngle();
  		float baseH = getPreferredSpan(View.Y_AXIS);
  		float deltaH = getSubShift((int)baseH) + getSupShift((int)baseH);
  		// The italic angle is an inverse slope, so maxDelta is the horizontal lean over the total
  		// script offset. Example: deltaH 10, slant 0.2 gives 2; sub 6 and super 1 then differ by
  		// 5, so sub becomes 3.
  		double maxDelta = deltaH * slant;
  		if (Math.abs(shift.subShift - shift.superShift) > maxDelta && 
  				shift.subShift > shift.superShift) {
  			shift.subShift = (int)(maxDelta + shift.superShift); 
  		}

  		// надскрипт не сдвигаем правее субскрипта
  		if (shift.superShift > shift.subShift) {
  			shift.superShift = shift.subShift;
  		}
  		return shift;
  	}

  	/* (non-Javadoc)
  	 * @see com.garbemex.jmath.view.EquationView#getLeftSubSupShiftX()
  	 */
  	public SubSupShift getLeftSubSupShiftX() {
  		// The first glyph's lower and upper parts (cut at half height) give each shift as an
  		// offset from the glyph's left edge.
  		Font font = getFont();
  		// Only the first character counts. An empty text, a blank first character or a newline is
  		// measured as "1".
  		String txt = getText(getStartOffset(), getEndOffset()).toString();
  		if (txt.length() > 1)
  			txt = txt.substring(0, 1);
    	if (txt.trim().length() == 0 ||
        		(txt.length() == 1 && txt.charAt(0) == '\n')) {
        		txt = "1";
        	}
  		GlyphVector gv = font.createGlyphVector(Utils.getFontRenderContext(this), txt);
  			Shape outline = gv.getGlyphOutline(0);
  			Rectangle opBounds = outline.getBounds();
  			Rectangle up = Utils.getUpperHalfBound(outline, opBounds.height / 2);
  			Rectangle lw = Utils.getLowerHalfBound(outline, opBounds.height / 2);
  			SubSupShift shift = new SubSupShift(lw.x - opBounds.x, up.x - opBounds.x);
  			
  			EquationKit.SP_SUBSUPMAXGAP.getTwips(opBounds.width);
	  		return shift;
  	}
  	
  	protected Point2D getOverShift() {
  		Font font = getFont();
  		String txt = getText(getStartOffset(), getEndOffset()).toString();
    	// Glyph-based placement applies only to a single character, optionally followed by a
    	// newline.
    	if (txt.length() != 0 &&
    		!(txt.length() == 1 && txt.charAt(0) == '\n') &&
    		(txt.length() <= 1 || txt.charAt(1) == '\n')) {
    		GlyphVector gv = font.createGlyphVector(Utils.getFontRenderContext(this), txt.substring(0, 1));
    		Shape outline = gv.getGlyphOutline(0);
    		Rectangle2D opBounds = outline.getBounds2D();
    		// x is the centre of the glyph's topmost 5%, moved right by any negative left bearing;
    		// y is the glyph's ascent.
    		Rectangle up = Utils.getUpperHalfBound(outline, (int)(opBounds.getHeight() * 0.05f));
    		float shiftX = up.x + up.width/2f;
    		if (opBounds.getX() < 0) {
    			shiftX += -opBounds.getX();
    		}
    		float shiftY = (float)-opBounds.getY();
    		return new Point2D.Float(shiftX, shiftY);
    	}
    	// For other runs, height times alignment equals the visual ascent, since alignment is
    	// ascent over height.
    	float sy = getPreferredSpan(View.Y_AXIS);
    	float align = getAlignment(View.Y_AXIS);
  		return new Point2D.Float(0, sy*align);
  	}
  	
  	protected Point2D getUnderShift() {
  		Font font = getFont();
  		String txt = getText(getStartOffset(), getEndOffset()).toString();
    	if (txt.length() != 0 &&
    		!(txt.length() == 1 && txt.charAt(0) == '\n') &&
    		(txt.length() <= 1 || txt.charAt(1) == '\n')) {
    		GlyphVector gv = font.createGlyphVector(Utils.getFontRenderContext(this), txt.substring(0, 1));
    		Shape outline = gv.getGlyphOutline(0);
    		Rectangle2D opBounds = outline.getBounds2D();
    		// Mirrors getOverShift using the glyph's bottom 5%, with y set to the glyph's descent.
    		Rectangle dn = Utils.getLowerHalfBound(outline, (int)(opBounds.getHeight() * 0.05f));
    		float shiftX = dn.x + dn.width/2f;
    		if (opBounds.getX() < 0) {
    			shiftX += -opBounds.getX();
    		}
    		float shiftY = (float)(opBounds.getHeight() + opBounds.getY());
    		return new Point2D.Float(shiftX, shiftY);
    	}
    	float sy = getPreferredSpan(View.Y_AXIS);
    	float align = getAlignment(View.Y_AXIS);
  		// Height times (1 - alignment) equals the visual descent.
  		return new Point2D.Float(0, sy*(1f-align));
  	}
 }
