package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.MatrixStyle;
import com.garbemex.jmath.StyleConstantsExt;
import com.garbemex.jmath.Utils;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Grid of matrix cells whose size, margins and alignment come from the element's MatrixStyle.
 */
public class MatrixView extends GridView {

	protected boolean init = false;	
	
	public MatrixView(Element elem) {
		super(elem, 1, 1);
	}
	
	protected MatrixStyle getMatrixStyle() {
		return StyleConstantsExt.getMatrix(getAttributes());
	}
	  
	  protected Rectangle2D getVisualBounds(Font font, String txt) {
	    	GlyphVector gv = font.createGlyphVector(Utils.getFontRenderContext(this), txt);
	    	return gv.getVisualBounds();
		}
	  
	  /**
	   * Returns the alignment along the axis direction.
	   *
	   * @param axis may be either View.X_AXIS or View.Y_AXIS
	   * @return the desired alignment, where 0.0 indicates the origin
	   *   and 1.0 the full span away from the origin; an alignment of 0.5
	   *   would be the center of the view
	   */
	  public float getAlignment(int axis) {
	    if (axis == View.Y_AXIS) {
	    	// Reads row 0 first, so there must be at least one row.
	    	float firstAlign = rows[0].getAlignment(); 
	    	if (nrows == 1) {
				GridAxis row = rows[0];
				// A single row with real content keeps its own baseline.
				if ((row.totalAscent + row.totalDescent) > 0) {
					return firstAlign;
				}
			}
			float h = 0f;
			for (int i=0; i<nrows; i++) {
				h += rows[i].actSize;
			}
			Font font = getFont();
			LineMetrics lm = font.getLineMetrics("1", Utils.getFontRenderContext(this));
			float st = lm.getStrikethroughOffset();
			// Centres the total row height on the strikethrough line. The offset is negative above
			// the baseline. Example: h=40 and st=-4 give (40+8)/80=0.6, so the centre sits 4 above
			// the baseline.
			return (h - 2*st) / (2*h);
	    }
	    return super.getAlignment(axis);
	  }
	  
	    /**
	     * Gives a model location for a move from the given position, given a
	     * direction from the Position.Bias array.
	     *
	     * @param pos the position to convert, or -1 to enter the matrix
	     * @param a the allocated region to render into
	     * @param direction the direction from the current position that can
	     *  be thought of as the arrow keys typically found on a keyboard,
	     *  must be either <code>SwingConstants.WEST</code> or
	     * <code>SwingConstants.EAST</code>
	     * @param biasRet an array contain the bias that was checked
	     * @return the location within the model that best represents the next
	     *  location visual position, or -1 if the move leaves the row
	     * @exception BadLocationException
	     */
	  protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b,
	                                                  Shape a,
	                                                  int direction,
	                                                  Position.Bias[] biasRet)
			throws BadLocationException 
	{
		MatrixStyle matrix = getMatrixStyle();
		// Position -1 means entering from outside. EAST enters the first cell and WEST enters the
		// last cell.
		if (pos == -1 && direction == SwingConstants.EAST) {
			return getView(0).getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
		}
		if (pos == -1 && direction == SwingConstants.WEST) {
			return getView(getViewCount()-1).getNextVisualPositionFrom(-1, b, a, SwingConstants.WEST, biasRet);
		}
		int viewInd = getViewIndex(pos, b);
		if (viewInd < 0) {
			return -1;
		}
		// The cell handles the move itself first. Only a -1 from the cell moves on to a
		// neighbouring cell.
		int childPos = getView(viewInd).getNextVisualPositionFrom(pos, b, a, direction, biasRet);
		if (childPos >= 0) {
			return childPos;
		}
		// Cells are row-major, so the index modulo the column count is the column.
		int col = viewInd % matrix.columns;
		if (col == 0 && direction == SwingConstants.WEST ||
			col == matrix.columns - 1 && direction == SwingConstants.EAST) {
			return -1;
		}
		if (direction == SwingConstants.WEST) {
			viewInd--;
		} else {
			viewInd++;
		}
		return getView(viewInd).getNextVisualPositionFrom(-1, b, a, direction, biasRet);
	}

	  /**
	     * Gives a model location for a move from the given position, given a
	     * direction from the Position.Bias array.
	     *
	     * @param pos the position to convert
	     * @param a the allocated region to render into
	     * @param direction the direction from the current position that can
	     *  be thought of as the arrow keys typically found on a keyboard,
	     *  must be either <code>SwingConstants.NORTH</code> or
	     * <code>SwingConstants.SOUTH</code>
	     * @param biasRet an array contain the bias that was checked
	     * @return the location within the model that best represents the next
	     *  location visual position, or -1 if the move leaves the column
	     * @exception BadLocationException
	     */
	  protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b,
	                                                  Shape a,
	                                                  int direction,
	                                                  Position.Bias[] biasRet)
			throws BadLocationException 
	{
		MatrixStyle matrix = getMatrixStyle();
		int viewInd = getViewIndex(pos, b);
		if (viewInd < 0) {
			return -1;
		}
		int childPos = getView(viewInd).getNextVisualPositionFrom(pos, b, a, direction, biasRet);
		if (childPos >= 0) {
			return childPos;
		}
		int col = viewInd % matrix.columns;
		int row = viewInd / matrix.columns;
		if (row == 0 && direction == SwingConstants.NORTH ||
			row == matrix.rows - 1 && direction == SwingConstants.SOUTH) {
			return -1;
		}
		if (direction == SwingConstants.NORTH) {
			viewInd = viewInd - matrix.columns;
		} else {
			viewInd = viewInd + matrix.columns;
		}
		// The neighbouring cell in the same column is entered as if moving EAST, so the caret
		// lands at the start of that cell.
		return getView(viewInd).getNextVisualPositionFrom(-1, b, a, SwingConstants.EAST, biasRet);
	}

	  /**
	   * On the first layout builds the cell grid from the matrix style:
	   * cell margins and horizontal/vertical alignment of each cell.
	   */
	  protected void layout(int width, int height) {
		  // Only the first layout builds the grid. Once init is set, later changes to rows or
		  // columns are not applied here.
		  if (!init) {
			  MatrixStyle matrix = getMatrixStyle();
			  initCells(matrix.rows, matrix.columns);
			  for (int c=0; c<matrix.columns; c++) {
				  setColumn(c, 0, SM_MINIMUM);
			  }
			  for (int r=0; r<matrix.rows; r++) {
				  setRow(r, 0, SM_MINIMUM);
			  }
			  int ind=0;
			  // Each neighbour takes half the margin, so two adjacent cells together make the full
			  // gap. Example: a margin of 10 gives 5 on each side.
			  int rm = (int)(getRowMargin()/2f);
			  int cm = (int)(getColumnMargin()/2f);
			  Insets m = new Insets(rm,cm,rm,cm);
			  for (int r=0; r<matrix.rows; r++) {
				  for (int c=0; c<matrix.columns; c++) {
					  Insets mrg = m;
					  // outer cells get no margin on the matrix border
					  if (c == 0 || r == 0 || r == matrix.rows-1 || c == matrix.columns-1) {
						   mrg = new Insets(
								  r > 0 ? rm : 0,
								  c > 0 ? cm : 0,
								  r < matrix.rows-1 ? rm : 0,
								  c < matrix.columns-1 ? cm : 0
						  );
					  }
					  int halign = HA_LEFT;
					  int valign = VA_TOP;
					  // The column alignment code passes through for 1 and 2, and every other
					  // value becomes 0.
					  if (matrix.columnAlign == MatrixStyle.CA_CENTER) {
						  halign = HA_CENTER;
					  } else if (matrix.columnAlign == MatrixStyle.CA_RIGHT) {
						  halign = HA_RIGHT;
					  }
					  // The row alignment code is remapped as 3→2, 2→1, 1→3 and otherwise 0. Keep
					  // this table in step if either encoding changes.
					  if (matrix.rowAlign == MatrixStyle.RA_BOTTOM) {
						  valign = VA_BOTTOM;
					  } else if (matrix.rowAlign == MatrixStyle.RA_CENTER) {
						  valign = VA_CENTER;
					  } else if (matrix.rowAlign == MatrixStyle.RA_BASELINE) {
						  valign = VA_BASELINE;
					  }
					  // Cells are indexed row-major, which matches the % and / arithmetic used in
					  // navigation.
					  setCell(r, c, ind, mrg, halign, valign);
					  ind++;
				  }
			  }
			  init = true;
		  }
	    super.layout(width, height);
	  }
	  
	  protected int getColumnMargin() {
		  // Margins scale with the current font, from the width of "A" and the line height of
		  // "mjG", so script-level matrices get smaller gaps.
		  return (int)EquationKit.SP_MATRIXCOLUMNMARGIN.getTwips(getBasicWidth());
	  }
	  protected int getRowMargin() {
		  return (int)EquationKit.SP_MATRIXROWMARGIN.getTwips(getBasicHeight());
	  }

	  protected float getBasicWidth() {
			Rectangle2D r = getFont().getStringBounds("A", Utils.getFontRenderContext(this));
			return (float)r.getWidth();
		}
		
		protected float getBasicHeight() {
			LineMetrics lm = getFont().getLineMetrics("mjG", Utils.getFontRenderContext(this));
			return lm.getHeight();
		}

}
