/*
 * Builds the Swing view for each element of the equation document by matching the element's name
 * exactly, case included, against a fixed list. Each match returns a new view of the class for
 * that kind, and "section" becomes a DocumentView stacked along the Y axis. A null or unlisted
 * name falls through to LabelView, so create never returns null.
 */
package com.garbemex.jmath;

import com.garbemex.jmath.view.DocumentView;
import com.garbemex.jmath.view.EmbellishedView;
import com.garbemex.jmath.view.FenceView;
import com.garbemex.jmath.view.FractionView;
import com.garbemex.jmath.view.LabelView;
import com.garbemex.jmath.view.MatrixView;
import com.garbemex.jmath.view.OpWithOverUnderView;
import com.garbemex.jmath.view.OpWithSubSupView;
import com.garbemex.jmath.view.OverUnderSymbolView;
import com.garbemex.jmath.view.OverUnderView;
import com.garbemex.jmath.view.ParagraphView;
import com.garbemex.jmath.view.RootView;
import com.garbemex.jmath.view.RowGroupView;
import com.garbemex.jmath.view.RowView;
import com.garbemex.jmath.view.SimpleView;
import com.garbemex.jmath.view.SpaceView;
import com.garbemex.jmath.view.SubSupView;
import com.garbemex.jmath.view.SymbolView;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Default view factory.
 * 
 */
public class ViewFactory implements javax.swing.text.ViewFactory
{

	
  
  /**
   * Creates the equation view matching the element's name,
   * falling back to a <code>LabelView</code>.
   *
   */
  @Override
  public View create(Element elem)
  {
  	// Names are compared with equals in chain order. A new element kind needs its own branch here,
  	// or it is drawn as a LabelView.
  	String kind = elem.getName();
    // A null name skips the whole chain and gets the default LabelView.
    if (kind != null) {
    	// "content" builds the same LabelView class as the fallback. The import also resolves
    	// LabelView to com.garbemex.jmath.view, not Swing's.
    	if (kind.equals("content"))
    	{
    		// Each call builds a new view, so no view object is shared between elements.
    		return new com.garbemex.jmath.view.LabelView(elem);
    	}
    	else if (kind.equals("paragraph"))
    		return new ParagraphView(elem);
    	else if (kind.equals("section"))
    		return new DocumentView(elem,View.Y_AXIS);
      else if (kind.equals("simple"))
    		return new SimpleView(elem);
      else if (kind.equals("row"))     	
      	return new RowView(elem);
      else if (kind.equals("rowgroup"))     	
      	return new RowGroupView(elem);
      else if (kind.equals("opWithSubSup"))     	
       	return new OpWithSubSupView(elem);
      else if(kind.equals("subsuper"))     	
      	return new SubSupView(elem );
      else if(kind.equals("overunder"))     	
       	return new OverUnderView(elem);      	 
      else if (kind.equals("opWithOverUnder"))     	
      	return new OpWithOverUnderView(elem);
      else if(kind.equals("fraction"))     	
       	return new FractionView(elem);
      else if(kind.equals("root"))     	
       	return new RootView(elem);
      else if(kind.equals("fence"))
      	return new FenceView(elem);
      else if (kind.equals("embellished"))
      	return new EmbellishedView(elem);
      else if (kind.equals("overundersymbol"))
      	return new OverUnderSymbolView(elem);
      else if (kind.equals("matrix"))
      	return new MatrixView(elem);
      else if (kind.equals("space"))
      	return new SpaceView(elem);
      else if (kind.equals("symbol"))
      	return new SymbolView(elem);
    }
    	
    // default to text display
    return new LabelView(elem);
  }

}
