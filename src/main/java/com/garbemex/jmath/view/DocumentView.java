package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.ViewFactory;

/**
 * Root view scaled by the editor zoom. The container must be a JMathEditor.
 */
public class DocumentView extends BoxView {
	public DocumentView(Element elem, int axis) {
		super(elem, axis);
	}
	public double getZoomFactor() {
		JMathEditor ed = (JMathEditor) getContainer();
		return ed.getZoomFactor();
	}
	public int viewToModel(float x, float y, Shape shape, Position.Bias[] bias) {
		double zoomFactor = getZoomFactor();
		Rectangle alloc = (shape instanceof Rectangle) ? (Rectangle)shape : shape.getBounds();
		// The point and the allocation's size are converted to unzoomed units. With zoom 2, x 100
		// becomes 50. The origin stays, as in paintScaled and modelToView. A Rectangle argument is
		// changed in place, and compound division truncates.
		x /= zoomFactor;
		y /= zoomFactor;
		alloc.width /= zoomFactor;
		alloc.height /= zoomFactor;
		return super.viewToModel(x, y, alloc, bias);
	}
	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
		double zoomFactor = getZoomFactor();
		Rectangle alloc = (a instanceof Rectangle) ? (Rectangle)a : a.getBounds();
		// The document's length, past the closing newline, is answered as the position before
		// that newline, the last that the views represent and where the caret is kept.
		if(pos == getDocument().getLength())
			pos--;
		// A null result is returned unchanged. Otherwise the result is scaled back to screen
		// units.
		Shape s = super.modelToView(pos, alloc, b);
		if(s == null)
			return s;
		else
			alloc = s.getBounds();
		alloc.x *= zoomFactor;
		alloc.y *= zoomFactor;
		alloc.width *= zoomFactor;
		alloc.height *= zoomFactor;
		return alloc;	
	}
	public void paintScaled(Graphics2D g2d, Shape alloc, double zoomFactor) {
		AffineTransform old = g2d.getTransform();
		g2d.scale(zoomFactor, zoomFactor);
		super.paint(g2d, alloc);
		// Restoring the transform keeps later painting unscaled.
		g2d.setTransform(old);
	}
	public void paint(Graphics g, Shape allocation) {
		Graphics2D g2d = (Graphics2D) g;
		RenderingHints old = g2d.getRenderingHints();
		Utils.setRenderingHints(g2d);
		double zoomFactor = getZoomFactor();
		paintScaled(g2d, allocation, zoomFactor);
		// The caller's rendering hints are restored after painting.
		g2d.setRenderingHints(old);	
	}
	protected void layout(int width, int height) {
		double zoomFactor = getZoomFactor();
		// Children lay out in unzoomed units. Width 800 at zoom 2 lays out as 400.
		super.layout((int)(width / zoomFactor), (int)(height / zoomFactor));
	}

	public void recreate(EquationKit kit) {
		int n = getViewCount();
		// All children are dropped and rebuilt from the kit's view factory.
		replace(0, n, null);
		loadChildren(kit.getViewFactory());
	}
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.changedUpdate(e, a, f);
		JMathEditor ed = (JMathEditor) getContainer();
		// The editor is told only after the view has processed the change.
		ed.documentChanged(e);
	}
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.insertUpdate(e, a, f);
		JMathEditor ed = (JMathEditor) getContainer();
		ed.documentChanged(e);
	}
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.removeUpdate(e, a, f);
		JMathEditor ed = (JMathEditor) getContainer();
		ed.documentChanged(e);
	}
}
