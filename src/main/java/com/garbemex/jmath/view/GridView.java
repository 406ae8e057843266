/*
 * Arranges child cells in a plain table: each column is as wide as its actSize, each row is as
 * tall as its actSize, and cells are indexed [column][row]. layoutCells assigns each cell its
 * position and size from cumulative column and row sizes. getCellAtPoint maps a point back to a
 * cell using those same sums. getPreferredSpan lays out first if needed and then returns the
 * summed sizes.
 */
package com.garbemex.jmath.view;

import javax.swing.text.Element;

public class GridView extends AbstractGridView {

    public GridView(Element elem, int rows, int cols) {
        super(elem, rows, cols);

    }

    @Override
	protected void layoutCells() {
        int h = 0;
        int w = 0;

        for (int i = 0; i < ncols; i++) {
            h = 0;
            for (int j = 0; j < nrows; j++) {
                // Null cells are skipped, but their row height still advances h, so later rows
                // keep their positions.
                if (cells[i][j] != null) {
                    cells[i][j].x = w;
                    cells[i][j].y = h;
                    cells[i][j].width = columns[i].actSize;
                    cells[i][j].height = rows[j].actSize;
                }
                h += rows[j].actSize;
            }
            w += columns[i].actSize;
        }
    }

    @Override
	protected GridCell getCellAtPoint(int x, int y) {
        int w = 0;
        int c = -1;
        int r = -1;

        // Picks the first column whose cumulative right edge passes x. For example, with column
        // widths 10 and 20, x = 15 gives column 1, and x = 40 matches none, so it is clamped to
        // the last column. A negative x falls in column 0.
        for (int i = 0; i < ncols; i++) {
            w += columns[i].actSize;
            if (w > x) {
                c = i;
                break;
            }
        }

        w = 0;
        for (int i = 0; i < nrows; i++) {
            w += rows[i].actSize;
            if (w > y) {
                r = i;
                break;
            }
        }

        if (c < 0) {
            c = ncols - 1;
        }
        
        if (r < 0) {
            r = nrows - 1;
        }

        // The result can be null when the grid has no cell at that position.
        return cells[c][r];
    }

    /**
     * Determines the preferred span for this view along the given axis.
     *
     * @param axis may be either X_AXIS or Y_AXIS
     * @return	 the preferred span >= 0
     */
    @Override
	public float getPreferredSpan(int axis) {
        int w;

        w = 0;

        // An invalid layout is recomputed with a zero size first, so the actSize values summed
        // below are current.
        if (!layoutValid) {
            layout(0, 0);
        }

        if (axis == X_AXIS) {
            for (int i = 0; i < ncols; i++) {
                w += columns[i].actSize;
            }
        } else {
            for (int i = 0; i < nrows; i++) {
                w += rows[i].actSize;
            }
        }

        return w;
    }
}
