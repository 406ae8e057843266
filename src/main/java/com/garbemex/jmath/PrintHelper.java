/*
 * Prints the editor's equation as a single page. The constructor collapses the selection; if the
 * editor uses an EquationKit, it also keeps the kit and revalidates the editor. print then draws
 * the DocumentView scaled by 0.05 from the imageable corner. The Pageable methods report one page
 * and return this object and the stored format for any index.
 */
package com.garbemex.jmath;

import com.garbemex.jmath.view.DocumentView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public class PrintHelper implements Printable, Pageable
{
	private PageFormat pageFormat;
	private JMathEditor editorPane;
	boolean isPaginated=false;
	EquationKit kit;
	
	
	public PrintHelper(PageFormat pf, JMathEditor pane)
	{
		this.pageFormat =pf;
		this.editorPane =pane;
		pane.select(0, 0);
		
		if(editorPane.getEditorKit() instanceof EquationKit)
		{
			isPaginated=true; 
			kit=(EquationKit)editorPane.getEditorKit();
			editorPane.revalidate();
		}
	}
	
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		Graphics2D g2d = (Graphics2D)g;
		double zoomFactor=0.05;
		// The hint is set before the page check, so it is set even on calls that return
		// NO_SUCH_PAGE.
		g2d.setRenderingHint(PRINT_KEY, Boolean.TRUE);    	   
		// Only index 0 exists, matching getPageCount.
		if (pageIndex > 0)
			return Printable.NO_SUCH_PAGE;
		
		
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		Rectangle rect=new Rectangle(0,0,20000,20000);
		DocumentView view=editorPane.getDocumentView();
		g2d.setColor(Color.red);
		if(view!=null)
		{
			view.paintScaled(g2d, rect, zoomFactor);
		}
		
		return Printable.PAGE_EXISTS;
	}
	
	public int getPageCount()
	{
		return 1;
	}
	
	@Override
	public int getNumberOfPages() {
		return getPageCount();
	}
	
	@Override
	public PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		return pageFormat;
	}
		
	@Override
	public Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException {
		return this;
	}
	
	/**
	 * RenderingHints.Key rejects a second key of the same class with the same id, so only this one
	 * PrintKey(0) can be created.
	 */
	public static final PrintKey PRINT_KEY=new PrintKey(0);

	public static class PrintKey extends RenderingHints.Key
	{
		protected PrintKey(int privateKey)
		{
			super(privateKey);
		}

		@Override
		public boolean isCompatibleValue(Object val) 
		{
			// Accepting every value lets setRenderingHint take the Boolean used in print without
			// an IllegalArgumentException.
			return true;
		}
	}

}
