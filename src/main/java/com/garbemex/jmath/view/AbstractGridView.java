package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.CompositeView;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Grid of child views laid out in rows and columns. A subclass fills the axes and cells, places
 * cells in layoutCells, and reports its own preferred span.
 */
public abstract class AbstractGridView extends CompositeView implements EquationView {

	/**
	 * Number of visible grid columns.
	 */
	protected int ncols;
	/**
	 * Number of visible rows.
	 */
	protected int nrows;
	/**
	 * Grid columns.
	 */
	protected GridAxis[] columns;
	/**
	 * Grid rows.
	 */
	protected GridAxis[] rows;
	/**
	 * Grid cells
	 */
	protected GridCell[][] cells;

	protected boolean layoutValid = false;

	/**
	 * Reusable rectangle for child painting.
	 */
	Rectangle tempRect = new Rectangle();

	protected class GridAxis {
		/**
		 * Size value
		 */
		public float size;
		/**
		 * Actual size, in pixels
		 */
		public int actSize;
		/**
		 * Mode (one of SM_FIXED, SM_PERCENT, SM_MINIMUM)
		 */
		public int mode;
		/**
		 * Total ascent value, for determining axis alignment for rows
		 */
		public float totalAscent;
		/**
		 * Total descent value, for determining axis alignment for rows
		 */
		public float totalDescent;
		/**
		 * Get axis alignment
		 */
		public float getAlignment() {
			// With no baseline cells the result is 1.0, which aligns on the bottom edge. An ascent
			// of 12 and a descent of 4 give 0.75.
			float align = 1.0f;
			if(totalAscent + totalDescent > 0)
				align = totalAscent / (totalAscent + totalDescent);
			return align;
		}
		/**
		 * Creates new grid axis
		 * @param size
		 * @param mode
		 */
		public GridAxis(float size, int mode) {
			this.size = size;
			this.mode = mode;
		}
	}
	protected class GridCell {
		/**
		 * Row #
		 */
		public int row;
		/**
		 * Column #
		 */
		public int col;
		/**
		 * Sub-view number
		 */
		public int viewNo;
		/**
		 * Area margins
		 */
		public Insets margins;
		/**
		 * Child view left coordinate
		 */
		public int viewX;
		/**
		 * Child view top coordinate
		 */
		public int viewY;
		public int x;
		public int y;
		/**
		 * Child view width
		 */
		public int viewWidth;
		/**
		 * Child view height
		 */
		public int viewHeight;
		/**
		 * Horizontal alignment of view within cell (one of HA_LEFT, HA_CENTER, HA_RIGHT)
		 */
		public int halign;
		/**
		 * Vertical alignment of view within cell (one of VA_TOP, VA_CENTER, VA_BOTTOM, VA_BASELINE)
		 */
		public int valign;
		public int width;
		public int height;

		public GridCell(int viewNo, Insets margins, int halign, int valign, int r, int c) {
			this.viewNo = viewNo;
			this.margins = margins;
			this.halign = halign;
			this.valign = valign;
			this.row = r;
			this.col = c;
		}
	}
	/**
	 * Axis size model - Fixed
	 */
	public static final int SM_FIXED = 0;
	/**
	 * Axis size model - Percent, i.e. relative to whole area size
	 */
	public static final int SM_PERCENT = 1;
	/**
	 * Axis size model - Minimum
	 */
	public static final int SM_MINIMUM = 2;
	/**
	 * Horizontal alignment for grid cells - Left
	 */
	public static final int HA_LEFT = 0;
	/**
	 * Horizontal alignment for grid cells - Center
	 */
	public static final int HA_CENTER = 1;
	/**
	 * Horizontal alignment for grid cells - Right
	 */
	public static final int HA_RIGHT = 2;
	/**
	 * Vertical alignment for grid cells - Top
	 */
	public static final int VA_TOP = 0;
	/**
	 * Vertical alignment for grid cells - Center
	 */
	public static final int VA_CENTER = 1;
	/**
	 * Vertical alignment for grid cells - Bottom
	 */
	public static final int VA_BOTTOM = 2;
	/**
	 * Vertical alignment for grid cells - Baseline
	 */
	public static final int VA_BASELINE = 3;

	public AbstractGridView(Element elem, int rows, int cols) {
		super(elem);
		initCells(rows, cols);
	}

	/**
	 * Allocates necessary grid arrays
	 * @param rows Number of rows in grid
	 * @param cols Number of columns in grid
	 */
	protected void initCells(int rows, int cols) {
		nrows = rows;
		ncols = cols;
		columns = new GridAxis[ncols];
		this.rows = new GridAxis[nrows];
		// Cells are indexed column first, as cells[col][row]. setCell takes (row, col) but getCell
		// takes (col, row).
		cells = new GridCell[ncols][nrows];
	}

	/**
	 * Sets column properties.
	 * @param column Column number
	 * @param size Size value
	 * @param mode Size mode (one of SM_XXX options)
	 */
	protected void setColumn(int column, int size, int mode) {
		// An out-of-range index is silently ignored. Each call replaces the axis, which resets
		// actSize and the baseline totals.
		if(column < 0 || column >= ncols)
			return;
		columns[column] = new GridAxis(size, mode);
	}
	protected float getBasicSpace() {
		float ret;
		if(isScript())
			ret = EquationKit.SP_SCRIPTSPACE;
		else
			ret = EquationKit.SP_BASICSPACE;
		return ret;
	}
	/* (non-Javadoc)
	 * @see com.garbemex.jmath.view.EquationView#getLeftSpace()
	 */
	public float getLeftSpace() {
		return getBasicSpace();
	}
	/* (non-Javadoc)
	 * @see com.garbemex.jmath.view.EquationView#getRightSpace()
	 */
	public float getRightSpace() {
		return getBasicSpace();
	}
	/* (non-Javadoc)
	 * @see com.garbemex.jmath.view.EquationView#isLeftSpaceFixed()
	 */
	public boolean isLeftSpaceFixed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.garbemex.jmath.view.EquationView#isRightSpaceFixed()
	 */
	public boolean isRightSpaceFixed() {
		return false;
	}

	public boolean isScript() {
		boolean ret = false;
		// Only levels above 1 count as script, so level 1 uses the basic spacing.
		if(((EquationDocument.EquationElement)getElement()).getScriptLevel() > 1)
			ret = true;
		return ret;
	}

	public int getScriptLevel() {
		return ((EquationDocument.EquationElement)getElement()).getScriptLevel();
	}
	/**
	 * Sets row properties.
	 * @param row Row number
	 * @param size Size value
	 * @param mode Size mode (one of SM_XXX options)
	 */
	protected void setRow(int row, int size, int mode) {
		if(row < 0 || row >= nrows)
			return;
		rows[row] = new GridAxis(size, mode);
	}
	public void setSize(float width, float height) {
		super.setSize(width, height);
		// Sizes are truncated to int, and layout reruns on every resize.
		layout((int)width, (int)height);
	}
	/**
	 * viewWidth and viewHeight still hold the values from the last layoutColumns and layoutRows.
	 * On the first pass they are zero.
	 */
	protected void updateChildSizes() {
		for(int c = 0; c < ncols; c++) {
			for(int r = 0; r < nrows; r++) {
				GridCell cell = cells[c][r];
				if(cell == null || cell.viewNo < 0)
					continue;
				View v = getView(cell.viewNo);
				if(v != null)
					v.setSize(cell.viewWidth, cell.viewHeight);
			}
		}
	}
	/**
	 * Lays out grid columns.
	 * @param width Total width of grid area
	 */
	protected void layoutColumns(int width) {
		// Every column must have been set through setColumn before layout, and every cell with
		// viewNo >= 0 needs margins. Otherwise this throws NullPointerException.
		for(int c = 0; c < ncols; c++) {
			GridAxis axis = columns[c];
			if(axis.mode == SM_FIXED)
				axis.actSize = (int) axis.size;
			else if(axis.mode == SM_MINIMUM) {
				// For SM_MINIMUM, size is a floor and grows to the widest child plus its side
				// margins. Size 5 with a preferred width of 20.7 and margins of 2 and 2 gives
				// viewWidth 20 and actSize 24.
				int size = (int) axis.size;
				for(int r = 0; r < nrows; r++) {
					GridCell cell = cells[c][r];
					if(cell == null || cell.viewNo < 0)
						continue;
					View v = getView(cell.viewNo);
					float vSize = v.getPreferredSpan(View.X_AXIS);
					cell.viewWidth = (int)vSize;
					vSize += cell.margins.left + cell.margins.right;
					size = Math.max((int)vSize, size);
				}
				axis.actSize = size;
			}
		}
	}

	protected int getElementType() {
		return ((EquationDocument.EquationElement)getElement()).getElementType();
	}
	/**
	 * Lays out grid rows.
	 * @param height Total height of grid area
	 */
	protected void layoutRows(int height) {
		for(int r = 0; r < nrows; r++) {
			GridAxis axis = rows[r];
			// Totals are reset on every pass so that baseline extents don't build up across
			// layouts.
			axis.totalAscent = axis.totalDescent = 0;
			if(axis.mode == SM_FIXED)
				axis.actSize = (int) axis.size;
			else if(axis.mode == SM_MINIMUM) {
				int size = (int) axis.size;
				for(int c = 0; c < ncols; c++) {
					GridCell cell = cells[c][r];
					if(cell == null || cell.viewNo < 0)
						continue;
					View v = getView(cell.viewNo);
					float vSize = v.getPreferredSpan(View.Y_AXIS);
					cell.viewHeight = (int)vSize;
					vSize += cell.margins.top + cell.margins.bottom;
					size = Math.max((int)vSize, size);
					// Baseline cells share one line, so the row must hold the largest ascent plus
					// the largest descent. Take a 10-high view aligned at 0.8 (8 up, 2 down) and
					// another aligned at 0.2 (2 up, 8 down). Together they need 16.
					if(cell.valign == VA_BASELINE) {
						float align = getView(cell.viewNo).getAlignment(View.Y_AXIS);
						axis.totalAscent = Math.max(axis.totalAscent, align * cell.viewHeight);
						axis.totalDescent = Math.max(axis.totalDescent, (1.0f - align) * cell.viewHeight);
						size = Math.max(size, (int)(axis.totalAscent + axis.totalDescent));
					}
				}
				axis.actSize = size;
			}
		}
	}

	protected abstract void layoutCells();

	/**
	 * Returns alignment for row objects.
	 * @param r Row number
	 * @return Alignment for the given row
	 */
	public float getRowAlign(int r) {
		float ret;
		// r must be in range. The result matches GridAxis.getAlignment.
		GridAxis row = rows[r];
		if(row.totalAscent + row.totalDescent > 0.0f)
			ret = row.totalAscent / (row.totalAscent + row.totalDescent);
		else
			ret = 1.0f;
		return ret;
	}

	protected void layoutChildren() {
		for(int c = 0; c < ncols; c++) {
			for(int r = 0; r < nrows; r++) {
				GridCell cell = cells[c][r];
				if(cell == null)
					continue;
				// Horizontal placement
				if(cell.halign == HA_LEFT)
					cell.viewX = cell.margins.left;
				else if(cell.halign == HA_CENTER)
					cell.viewX = (cell.width - cell.margins.left - cell.margins.right - cell.viewWidth) / 2 + cell.margins.left;
				else // HA_RIGHT
					cell.viewX = cell.width - cell.margins.right - cell.viewWidth;

				// Vertical placement
				if(cell.valign == VA_TOP)
					cell.viewY = cell.margins.top;
				else if(cell.valign == VA_CENTER)
					cell.viewY = (cell.height - cell.margins.top - cell.margins.bottom - cell.viewHeight) / 2 + cell.margins.top;
				else if(cell.valign == VA_BOTTOM)
					cell.viewY = cell.height - cell.margins.bottom - cell.viewHeight;
				else if(cell.viewNo >= 0) {
					// BASELINE, for a cell holding a view
					// Get row alignment.
					float rowAlign = getRowAlign(r);
					// The view's own alignment point is put at the row's alignment fraction of the
					// inner row height. actSize 20, no margins and rowAlign 0.75 give 15. A view 8
					// high aligned at 0.5 then starts at 11.
					float span = rowAlign * (rows[r].actSize - cell.margins.top - cell.margins.bottom);
					float viewAlign = getView(cell.viewNo).getAlignment(View.Y_AXIS);
					float y = span - viewAlign * cell.viewHeight + cell.margins.top;
					cell.viewY = (int) y;
				}
			}
		}
	}

	/**
	 * Order matters. Children get sizes from the previous pass, then columns and rows compute
	 * actSize. Next layoutCells must fill each cell's x, y, width and height, because
	 * layoutChildren places views inside those values.
	 */
	protected void layout(int width, int height) {
		updateChildSizes();
		layoutColumns(width);
		layoutRows(height);
		layoutCells();
		layoutChildren();
	}

	protected void setCell(int row, int col, int viewNo, Insets margins, int halign, int valign) {
		if(row < 0 || row >= nrows || col < 0 || col >= ncols)
			return;
		cells[col][row] = new GridCell(viewNo, margins, halign, valign, row , col);
	}
	/**
	 * Returns GridCell associated with specified view.
	 * @param index View index
	 * @return The cell holding the view, or null if none
	 */
	protected GridCell getViewCell(int index) {
		// Linear scan. The first cell holding the view wins.
		for(int c = 0; c < ncols; c++) {
			for(int r = 0; r < nrows; r++) {
				GridCell cell = cells[c][r];
				if(cell == null)
					continue;
				if(cell.viewNo == index)
					return cell;
			}
		}
		return null;
	}
	protected int getCellX(GridCell cell) {
		return cell.x;
	}
	protected int getCellY(GridCell cell) {
		return cell.y;
	}
	protected int getCellWidth(int col) {
		int ret = 0;
		if(col >= 0 && col < ncols)
			ret = columns[col].actSize;
		return ret;
	}
	protected int getCellHeight(int row) {
		int ret = 0;
		if(row >= 0 && row < nrows)
			ret = rows[row].actSize;
		return ret;
	}
	protected GridCell getCell(int col, int row) {
		if(row < 0 || row >= nrows || col < 0 || col >= ncols)
			return null;
		return cells[col][row];
	}
	/**
	 * alloc is shifted in place and left unchanged when the view has no cell. Unlike paint, no
	 * insets are added here.
	 */
	protected void childAllocation(int index, Rectangle alloc) {
		// Find associated grid cell.
		GridCell cell = getViewCell(index);
		if(cell == null)
			return;
		int cellX = getCellX(cell);
		int cellY = getCellY(cell);

		alloc.x += cellX + cell.viewX;
		alloc.y += cellY + cell.viewY;
		alloc.width = cell.viewWidth;
		alloc.height = cell.viewHeight;
	}
	/**
	 * Swing passes a null allocation for a child not laid out yet; that gives null, as in BoxView.
	 */
	public Shape getChildAllocation(int index, Shape a) {
		if(a == null)
			return null;
		return super.getChildAllocation(index, a);
	}
	protected abstract GridCell getCellAtPoint(int x, int y);
	protected View getViewAtPoint(int x, int y, Rectangle alloc) {
		View ret = null;
		// Cells are looked up in coordinates relative to the allocation origin.
		GridCell cell = getCellAtPoint(x - alloc.x, y - alloc.y);
		if(cell != null && cell.viewNo >= 0) {
			childAllocation(cell.viewNo, alloc);
			ret = getView(cell.viewNo);
		}
		return ret;
	}
	public int viewToModel(float x, float y, Shape shape, Position.Bias[] bias) {
		return super.viewToModel(x, y, shape, bias);
	}
	protected boolean isAfter(int x, int y, Rectangle innerAlloc) {
		boolean ret = false;
		// Only x is tested. y is ignored.
		if(x > innerAlloc.width + innerAlloc.x)
			ret = true;
		return ret;
	}
	protected boolean isBefore(int x, int y, Rectangle innerAlloc) {
		boolean ret = false;
		if(x < innerAlloc.x)
			ret = true;
		return ret;
	}
	public abstract float getPreferredSpan(int axis);
	@Override
	public float getMaximumSpan(int axis) {
		// Minimum and maximum both equal the preferred span, so the grid never stretches or
		// shrinks.
		return getPreferredSpan(axis);
	}
	@Override
	public float getMinimumSpan(int axis) {
		return getPreferredSpan(axis);
	}
	/* (non-Javadoc)
	 * @see com.garbemex.jmath.view.EquationView#getRightSubSupShiftX()
	 */
	public SubSupShift getRightSubSupShiftX() {
		return new SubSupShift(0, 0);
	}
	/* (non-Javadoc)
	 * @see com.garbemex.jmath.view.EquationView#getLeftSubSupShiftX()
	 */
	public SubSupShift getLeftSubSupShiftX() {
		return new SubSupShift(0, 0);
	}
	/**
	 * Paints child view to the given coordinates.
	 * @param g Graphics interface
	 * @param alloc Drawing area coordinates
	 * @param index Child view index
	 */
	protected void paintChild(Graphics g, Rectangle alloc, int index) {
		View child = getView(index);
		child.paint(g, alloc);
	}
	protected void paintBorders(Graphics g, Rectangle alloc) {
		g.setColor(Color.LIGHT_GRAY);
		for(int c = 0; c < ncols; c++) {
			for(int r = 0; r < nrows; r++) {
				GridCell cell = getCell(c, r);
				if(cell == null)
					continue;
				// drawRect covers width+1 by height+1 pixels, so borders of neighbouring cells
				// overlap.
				g.drawRect(alloc.x + cell.x, alloc.y + cell.y, cell.width, cell.height);
			}
		}
	}
	protected void paintRowColBorders(Graphics g, Rectangle alloc) {
		int w = 0, h = 0;
		g.setColor(Color.LIGHT_GRAY);
		for(int c = 0; c < ncols; c++) {
			// Each line sits on the right or bottom edge of the running total. No line is drawn at
			// the left or top edge.
			w += columns[c].actSize;
			g.drawLine(alloc.x + w, alloc.y, alloc.x + w, alloc.y + alloc.height);
		}
		for(int r = 0; r < nrows; r++) {
			h += rows[r].actSize;
			g.drawLine(alloc.x, alloc.y + h, alloc.x + alloc.width, alloc.y + h);
		}
	}
	public Color getColor() {
		Color ret;
		AttributeSet attrs = getAttributes();
		Object c = attrs.getAttribute(StyleConstants.Foreground);
		if(c != null)
			ret = (Color) c;
		else {
			View v = getParent();
			// Foreground is inherited from enclosing equation views up to DocumentView. Black is
			// the fallback.
			if(v != null && !(v instanceof DocumentView) && v instanceof EquationView)
				ret = ((EquationView)v).getColor();
			else
				ret = Color.black;
		}
		return ret;
	}
	public void paint(Graphics g, Shape allocation) {
		Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle)allocation : allocation.getBounds();
		Container c = getContainer();
		Highlighter hl;
		Color backColor = null;
		Color foreColor = getColor();
		if(foreColor == null)
			foreColor = Color.black;
		Graphics2D g2d = (Graphics2D) g;
		if(c instanceof JTextComponent) {
			JTextComponent tc = (JTextComponent) c;
			hl = tc.getHighlighter();
			if(hl instanceof LayeredHighlighter) {
				Highlighter.Highlight[] highlights = hl.getHighlights();
				for(int i = 0; i < highlights.length; i++) {
					Highlighter.Highlight hi = highlights[i];
					// Tinting happens only when this element lies wholly inside one highlight.
					// Partial overlap leaves the background as is.
					if(getStartOffset() >= hi.getStartOffset() && getEndOffset() <= hi.getEndOffset()) {
						backColor = tc.getSelectionColor();
					}
				}
			}
		}
		if(backColor != null) {
			g2d.setColor(backColor);
			g2d.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
		}
		// Child coordinates are offset by this view's left and top insets.
		int x = alloc.x + getLeftInset();
		int y = alloc.y + getTopInset();
		Rectangle clip = g.getClipBounds();
		int cellX = 0, cellY = 0;

		if(foreColor != null)
			g2d.setColor(foreColor);
		for(int c1 = 0; c1 < ncols; c1++) {
			for(int r1 = 0; r1 < nrows; r1++) {
				GridCell cell = cells[c1][r1];
				if(cell == null || cell.viewNo < 0)
					continue;
				cellX = getCellX(cell);
				cellY = getCellY(cell);
				// tempRect is shared across children, so paintChild must not keep the rectangle.
				tempRect.x = cellX + x + cell.viewX;
				tempRect.y = cellY + y + cell.viewY;
				tempRect.width = cell.viewWidth;
				tempRect.height = cell.viewHeight;
				// Check if the view is visible.
				int trx0, try0, trx1, try1;
				int crx0, cry0, crx1, cry1;
				trx0 = tempRect.x;
				trx1 = trx0 + tempRect.width;
				try0 = tempRect.y;
				try1 = try0 + tempRect.height;
				crx0 = clip.x;
				crx1 = crx0 + clip.width;
				cry0 = clip.y;
				cry1 = cry0 + clip.height;
				// Check if tempRect intersects with clip
				if(trx1 >= crx0 && try1 >= cry0 && crx1 >= trx0 && cry1 >= try0) {
					paintChild(g, tempRect, cell.viewNo);
				}
			}
		}
	}
	public void preferenceChanged(View child, boolean width, boolean height) {
		// Marked stale before forwarding, so the next preferred span query lays the grid out
		// again.
		layoutValid = false;
		super.preferenceChanged(child, width, height);
	}

	public String getStyleName() {
		AttributeSet attrs = getAttributes();
		Style st = (Style) attrs.getAttribute(StyleConstants.ResolveAttribute);
		// With no resolving style the name is empty.
		if(st == null)
			return "";
		return st.getName();
	}

	public Font getFont() {
		Element elem = getElement();
		if(elem instanceof EquationDocument.EquationElement) {
			// Font depends on style name and script level. Other elements use "default" at level
			// 1.
			int lvl = ((EquationDocument.EquationElement)elem).getScriptLevel();
			String style = getStyleName();
			return EquationKit.getDepoFont(style, lvl);
		}
		else
			return EquationKit.getDepoFont("default", 1);
	}
}
