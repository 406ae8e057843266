/*
 * Provides the Swing text component that edits equations. It installs EquationKit as its editor
 * kit and its own transfer handler, navigation filter, highlighter, caret and undo manager. Every
 * export and load goes through the kit and the current EquationDocument, while layout queries walk
 * the view tree down from the root's DocumentView. Registered EditorStateListeners receive error
 * messages and document changes. On first focus, a one-time check of the kit's license state
 * either reports a message and pauses or opens an ActivationDialog.
 */
package com.garbemex.jmath;

import com.garbemex.jmath.ui.ActivationDialog;
import com.garbemex.jmath.view.DocumentView;
import com.garbemex.jmath.view.RowGroupView;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.undo.UndoManager;

public class JMathEditor
extends JTextPane
{
  //************************************************************************
  // Constants
  //************************************************************************
  public static double DEFAULT_ZOOM = 1.0/15;

  /**
   * Starts at twice DEFAULT_ZOOM, 2/15 or about 0.133; setZoomFactor replaces it.
   */
  protected double zoomFactor = DEFAULT_ZOOM * 2d;

  private UndoManager undoManager;

	public final static String VERSION = "2.2.6";
	public final static String MAIN_VERSION="2";
	public ArrayList<EditorStateListener> stateListenerList;
	public final static Color selectColor = new Color(184, 204, 228);
  static {
  	// Maps the native clipboard name MATHML to the application/mathml+xml data flavor on the
  	// default flavor map, once when the class loads.
  	SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
  	DataFlavor[] eqnFlavor = new DataFlavor[1];
    try {
			eqnFlavor[0]=new DataFlavor( "application/mathml+xml" );
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
  	map.setFlavorsForNative("MATHML", eqnFlavor);
  }
  
  public JMathEditor()
  {
  	super();
  	
  	// Assigned only after super() returns; showErrorMessage and documentChanged check for null to
  	// cover calls made before this point.
  	stateListenerList = new ArrayList<EditorStateListener>();
  	
    setCaretColor(Color.black);
    setSelectionColor(selectColor);
    setSelectedTextColor(Color.black); 

    // One-time license check when the editor first gets focus
    addFocusListener(new FocusListener(){
		@Override
		public void focusGained(FocusEvent e) {
			// Outside the application, the message goes to the state listeners and the handler
			// then sleeps 4000 ms before returning. In the application, an ActivationDialog opens,
			// with EquationKit.endOfEval passed as init's second argument.
			if( !((EquationKit)getEditorKit()).isLicensed() )
			{
		    if( !EquationKit.isApp )
		    {
		      showErrorMessage("JMathEdit evaluation copy (waits 5s after OK)");
		      try
		      {
						Thread.sleep(4000);
					} catch (InterruptedException e1)
					{
					}
		    }
		    else
		    {
		      if( EquationKit.endOfEval )
		      {
		        ActivationDialog dialog = new ActivationDialog();
		        dialog.init(JMathEditor.this, true);
		        dialog.pack();
		        dialog.setVisible(true);
		      }
		      else
		      {
		        ActivationDialog dialog = new ActivationDialog();
		        dialog.init(JMathEditor.this, false);
		        dialog.pack();
		        dialog.setVisible(true);
		      }
		    }
			}
			
			// Removing itself after the first focus gain makes the check run once per editor,
			// whether licensed or not.
			removeFocusListener(this);
		}

		@Override
		public void focusLost(FocusEvent e) {
			
		}
    	
    });
    
    setTransferHandler( new EquationTransferHandler() );

    setNavigationFilter(new NavigationFilter(this));
    setHighlighter( new EquationHilighter() );
    setCaret( new EquationCaret() );
    undoManager = new EquationUndoManager();
    // The document that super() set came before the undo manager, so it is joined to it here.
    setDocumentUndoManager(getDocument());
  }
  
  /**
   * JTextPane calls this to create its kit, so getEditorKit returns an EquationKit, which the
   * casts throughout this class depend on.
   */
  protected EditorKit createDefaultEditorKit()
  {
    return new EquationKit();
  }

  /**
   * Sends the message to each listener in order; with no listeners, nothing is shown. Main adds a
   * listener that turns it into an error dialog.
   */
  protected void showErrorMessage(String message)
  {
    if (stateListenerList==null)
      return;
    for( int i=0; i<stateListenerList.size(); i++ )
    {
      EditorStateListener li = stateListenerList.get(i);
      li.error(message);
    }
  }

  public ArrayList<EditorStateListener> getStateListenerList()
  {
  	return( stateListenerList );
  }

/**
   * Returns the leaf view representing the given position in
   * the model.
   *
   * @param pos   the position >= 0
   * @return  the leaf view representing the given position, or
   *   null if no view represents that position
   */
  public View getLeafViewAt(int pos, Position.Bias bias)
  {
    // Descends one level at a time, taking the child that getViewIndex reports for the position,
    // until it reaches a view with no children. A negative index at any level ends the search with
    // null.
    View v = getDocumentView();
    int ind;
    while (v.getViewCount() > 0)
    {
      ind = v.getViewIndex(pos, bias);
      if (ind >= 0)
      {
        v = v.getView(ind);
      }
      else
      {
        return null;
      }
    }
    return v;
  }

  public double getZoomFactor()
  {
    return zoomFactor;
  }

  public DocumentView getDocumentView()
  {
    // The DocumentView is expected as the root view's first child; any other view type gives null.
    View v = getUI().getRootView(this).getView(0);
    if( v instanceof DocumentView )
    	return( (DocumentView)v );
    return( null );
  }
  
  public void undo()
  {
  	// Beeps instead of failing when there is nothing to undo; redo does the same.
  	if( undoManager.canUndo() )
  		undoManager.undo();
  	else
  		Toolkit.getDefaultToolkit().beep();
  }
  
  public void redo()
  {
  	if( undoManager.canRedo() )
  		undoManager.redo();
  	else
  		Toolkit.getDefaultToolkit().beep();
  }
  
  public void setZoomFactor(double zoomFactor)
  {
    this.zoomFactor = zoomFactor;
    // Giving the root view the component's current size again lets the view tree lay out with the
    // new factor.
    getUI().getRootView(this).setSize(getWidth(), getHeight());
  }

  public void repaint(int x, int y, int width, int height)
  {
    // Ignores the requested area and repaints the whole component, so any partial repaint redraws
    // everything.
    super.repaint(0, 0, getWidth(), getHeight());
  }

  public void addEditorStateListener(EditorStateListener li)
  {
    stateListenerList.add(li);
  }

  public void removeEditorStateListener(EditorStateListener li)
  {
    stateListenerList.remove(li);
  }

  public void documentChanged(DocumentEvent e)
  {
    if (stateListenerList==null)
      return;
    for( int i=0; i<stateListenerList.size(); i++ )
    {
      EditorStateListener li = stateListenerList.get(i);
      li.documentChanged(e);
    }
  }

  public void setSelectionStyle(String styleName)
  {
  	// An unknown style name does nothing. With an empty selection the length is 0, so the style is
  	// also set as the resolve parent of the input attributes and applies to the text typed next.
  	EquationDocument doc = (EquationDocument)getDocument();
  	Style style = doc.getStyle(styleName);
  	if( style==null )
  		return;
  	doc.setCharacterStyle(getSelectionStart(), getSelectionEnd()-getSelectionStart(), style);
  	if( getSelectionStart()==getSelectionEnd() )
  	{
    	MutableAttributeSet inputAttributes = getInputAttributes();
    	inputAttributes.addAttribute(StyleConstants.ResolveAttribute, style);
  	}
  }

  public void setColor(Color c)
  {
  	// Sets the foreground on the selection; with an empty selection it also goes into the input
  	// attributes for the next typed text.
  	EquationDocument doc = (EquationDocument)getDocument();
  	SimpleAttributeSet attrs = new SimpleAttributeSet();
  	StyleConstants.setForeground(attrs, c);
  	doc.setEquationAttributes(getSelectionStart(), getSelectionEnd()-getSelectionStart(), attrs);
  	if( getSelectionStart()==getSelectionEnd() )
  	{
    	MutableAttributeSet inputAttributes = getInputAttributes();
    	inputAttributes.addAttributes(attrs);
  	}
  }
  
  protected void setDocumentUndoManager( Document doc )
  {
  	// Each document this editor holds gets the undo manager as an undoable-edit listener;
  	// setDocument calls this for every replacement document.
  	doc.addUndoableEditListener(undoManager);
  }
  
  public void setDocument( Document doc )
  {
    super.setDocument(doc);
    setDocumentUndoManager(doc);
  }
  
  public boolean print()
  {
    PageFormat pf;
    PrinterJob pJob = PrinterJob.getPrinterJob();

    try
    {
      // Prints only if the user confirms the dialog, with the printer's default page format and
      // PrintHelper as the Pageable. The method returns true whether the dialog was cancelled or
      // printing failed, and a PrinterException is only written to standard output.
      if (pJob.printDialog())
      {
        pf = pJob.defaultPage();  // Retrieve data about page to print
        pJob.defaultPage(pf);
        PrintHelper pagePrinter = new PrintHelper(pf, this);
        pJob.setPageable(pagePrinter);
        pJob.print();
      }
    }
    catch (PrinterException ex)
    {
      System.out.println("JMathEditor:print:exception="+ex);
    }
    return true;
  }
  
  public RowGroupView getRowGroupView()
  {
    // Expects the DocumentView's first child to be the RowGroupView; any other layout gives null.
    View v = getUI().getRootView(this).getView(0);
    if( v instanceof DocumentView )
    {
    	v = v.getView(0);
    	if( v instanceof RowGroupView )
    		return( (RowGroupView)v );
    	return( null );
    }
    return( null );
  }

  public Rectangle2D getMaxBounds()
  {
  	// The bounds start at the origin and use the row group's preferred width and height.
  	RowGroupView rg = getRowGroupView();
  	float w = rg.getPreferredSpan(View.X_AXIS);
  	float h = rg.getPreferredSpan(View.Y_AXIS);
  	return( new Rectangle2D.Float(0, 0, w, h) );
  }
  
  public String getMathMLData()
  {
    // On an IOException or BadLocationException the trace is printed and whatever was written so
    // far is returned, possibly the empty string; the LaTeX export handles errors the same way.
    EquationKit kit = (EquationKit) getEditorKit();
    StringWriter writer = new StringWriter();
    try {
			kit.write(writer, (EquationDocument) getDocument());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
    return writer.getBuffer().toString();
  }

  public String getMathMLOnlyData()
  {
    EquationKit kit = (EquationKit) getEditorKit();
    return kit.toMathML((EquationDocument) getDocument());
  }

  public String getLaTeXData()
  {
    EquationKit kit = (EquationKit) getEditorKit();
    StringWriter writer = new StringWriter();
    try {
			kit.writeLaTeX(writer, (EquationDocument) getDocument());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
    return writer.getBuffer().toString();
  }

  /**
   * The SVG, EPS and RTF exports pass the editor itself to the kit and catch only IOException.
   */
  public String getSVGData()
  {
    EquationKit kit = (EquationKit) getEditorKit();
    StringWriter writer = new StringWriter();
    try {
			kit.writeSVG(writer, (EquationDocument) getDocument(), this);
		} catch (IOException e) {
			e.printStackTrace();
		}
    return writer.getBuffer().toString();
  }

  public String getEPSData()
  {
    EquationKit kit = (EquationKit) getEditorKit();
    StringWriter writer = new StringWriter();
    try {
			kit.writeEPS(writer, (EquationDocument) getDocument(), this);
		} catch (IOException e) {
			e.printStackTrace();
		}
    return writer.getBuffer().toString();
  }

  public String getRTFData()
  {
    EquationKit kit = (EquationKit) getEditorKit();
    StringWriter writer = new StringWriter();
    try {
			kit.writeRTF(writer, (EquationDocument) getDocument(), this);
		} catch (IOException e) {
			e.printStackTrace();
		}
    return writer.getBuffer().toString();
  }

  public byte[] getEMFPict()
  {
    // Collects the kit's binary output in memory; after an IOException the array holds only the
    // bytes written before it.
    EquationKit kit = (EquationKit) getEditorKit();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
			kit.writeEMF(out, (EquationDocument) getDocument(), this);
		} catch (IOException e) {
			e.printStackTrace();
		}
    return out.toByteArray();
  }

  public byte[] getPNGPict(int dpi)
  {
    EquationKit kit = (EquationKit) getEditorKit();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
			// The dpi value goes unchanged to the kit's PNG writer.
			kit.writePNG(out, (EquationDocument) getDocument(), this, dpi);
		} catch (IOException e) {
			e.printStackTrace();
		}
    return out.toByteArray();
  }

  public void loadMathMLData(String math)
  {
    EquationKit kit = (EquationKit) getEditorKit();
    // Parses into a fresh document rather than the current one, then installs it with setDocument,
    // which also attaches the undo manager. The swap happens even when reading failed, so the
    // editor then shows whatever was parsed.
    EquationDocument dnew = (EquationDocument)kit.createDefaultDocument();
    StringReader reader = new StringReader( math );
    try {
			kit.read(reader, dnew, 0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		setDocument(dnew);
  }

  public float getAlignment()
  {
    DocumentView view = getDocumentView();
    View rowg = view.getView(0);
    // With more than one child under the document view the alignment is 0.5 (centred); with one,
    // it is the first row group's vertical alignment.
    return view.getViewCount()>1 ? 0.5f : rowg.getAlignment(View.Y_AXIS);
  }

}
