/*
 * Finds the grid cell under a point and reports preferred spans, laying the grid out first with
 * zero width and height whenever layoutValid is false; width sums the columns' actual sizes.
 */
package com.garbemex.jmath.view;

import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * Represents column-oriented grid.
 *
 */
public abstract class ColumnGridView extends AbstractGridView {
	public ColumnGridView(Element elem, int rows, int cols) {
		super(elem, rows, cols);
	}

	protected GridCell getCellAtPoint(int x, int y) {
		for(int c = 0; c < ncols; c++) {
			for(int r = 0; r < nrows; r++) {
				GridCell cell = getCell(c, r);
				if(cell == null)
					continue;
				// Edges are inclusive, so a point on a shared border returns the first cell
				// scanned, column by column.
				if(cell.x <= x && cell.y <= y && cell.x + cell.width >= x && cell.y + cell.height >= y)
					return cell;
			}
		}
		return null;			
	}
	public float getPreferredSpan(int axis) {
		int w = 0;
		if(!layoutValid)
			layout(0, 0);
		if(axis == View.X_AXIS) {
			for(int i = 0; i < ncols; i++) {
				w += columns[i].actSize;
			}
		}
		else {
			// Vertical.
			for(int c = 0; c < ncols; c++) {
				for(int r = 0; r < nrows; r++) {
					GridCell cell = getCell(c, r);
					if(cell == null)
						continue;
					// Height is the lowest cell bottom, not a sum of row sizes.
					w = Math.max(w, getCellY(cell) + cell.height);
				}
			}
		}
		return w;
	}
}
