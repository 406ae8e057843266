/*
 * Stacks an optional over part, a body and an optional under part in three centred rows of a
 * single-column grid, and moves the caret among them. Child views are indexed in element order:
 * over first if present, then under, then the body last, while the rows run over, body, under.
 * After the grid lays out, the vertical alignment is set to the body's baseline measured from the
 * top of the whole stack. Caret moves go to the child first and cross to a neighbouring part only
 * when the child cannot move further.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * Special class for OverUnder elements
 * Over and under RowGroupViews are placed in different rows in 2D group
 * allowing vertical alignment between cells
 */
public class OverUnderView extends GridView {
  /**
   * Child view indices, -1 when that part is absent; bodyIndex is always the last child.
   */
  protected int underIndex = -1;
  protected int overIndex = -1;
  protected int bodyIndex = -1;
  protected int totalHeight = 0;
  protected float vAlign = 0.5f;
  protected boolean init = false;

  public OverUnderView(Element elem) {
    super(elem, 3, 1);
    setColumn(0, 0, SM_MINIMUM);
    setRow(0, 0, SM_MINIMUM);
    setRow(1, 0, SM_MINIMUM);
    setRow(2, 0, SM_MINIMUM);
    int gaps = getGap();
    // The gap separates the body from the over and under parts; it is applied as the body cell's
    // top and bottom margin rather than in the other rows.
    Insets gap = new Insets(gaps, 0, gaps, 0);
    int index = 0;
    if (hasOver()) {
      overIndex = index;
      setCell(0, 0, index++, new Insets(0,0,0,0), HA_CENTER, VA_CENTER);
    }
    if (hasUnder()) {
      underIndex = index;
      setCell(2, 0, index++, new Insets(0,0,0,0), HA_CENTER, VA_CENTER);
    }
    // The body goes in the middle row and takes the next free child index, e.g. 2 when both over
    // and under exist, 0 when neither does.
    setCell(1, 0, index, gap, HA_CENTER, VA_CENTER);
    bodyIndex = index;
  }

  protected int getGap() {
    return (int) EquationKit.SP_OVERUNDERGAP.getTwips(getFont().getSize());
  }

  /**
   * Cells are indexed column then row: row 0 is over, row 1 the body, row 2 under.
   */
  protected GridCell getOver() {
    return cells[0][0];
  }

  protected GridCell getUnder() {
    return cells[0][2];
  }

  protected GridCell getBody() {
    return cells[0][1];
  }

  protected void layout(int width, int height) {
    super.layout(width, height);
  }

  protected boolean hasUnder() {
    EquationDocument.OverUnderElement el = (EquationDocument.OverUnderElement) getElement();
    return el.isHasUnder();
  }

  protected boolean hasOver() {
    EquationDocument.OverUnderElement el = (EquationDocument.OverUnderElement) getElement();
    return el.isHasOver();
  }

  protected int getNextEastWestVisualPositionFrom(int pos, Position.Bias b, Shape a,
                                                  int direction, Position.Bias[] biasRet)
      throws BadLocationException {
    RowGroupView body = getBodyView();
    // Entering from outside (-1) eastward or westward lands in the body; any other direction
    // enters the first child moving west.
    if (pos == -1 && direction == EAST) {
      return body.getNextVisualPositionFrom(-1, b, a, EAST, biasRet);
    } else if (pos == -1 && direction == WEST) {
      return body.getNextVisualPositionFrom(-1, b, a, WEST, biasRet);
    } else if (pos == -1) {
      return getView(0).getNextVisualPositionFrom(-1, b, a, WEST, biasRet);
    }
    int viewInd = getViewIndex(pos, b);
    if (viewInd < 0) {
      return -1;
    }
    // Moving west from the body's first position returns -1 so the caret leaves the group.
    if (viewInd == bodyIndex && direction == WEST &&
        pos == body.getStartOffset()) {
      return -1;
    }
    return super.getNextEastWestVisualPositionFrom(pos, b, a, direction, biasRet);
  }

  protected int getNextNorthSouthVisualPositionFrom(int pos, Position.Bias b, Shape a,
                                                    int direction, Position.Bias[] biasRet)
      throws BadLocationException {
    RowGroupView underView = getUnderView();
    RowGroupView overView = getOverView();
    RowGroupView body = getBodyView();
    if (pos == -1) {
      return body.getStartOffset();
    }
    int viewInd = getViewIndex(pos, b);
    if (viewInd < 0) {
      return -1;
    }
    // The child handles moves inside itself; a negative result means it reached its edge and the
    // move crosses to a neighbouring part.
    int childPos = getView(viewInd).getNextVisualPositionFrom(pos, b, a, direction, biasRet);
    if (childPos >= 0) {
      return childPos;
    } else {
      if (direction == SOUTH) {
        // South goes from over to body to under and north the reverse; each target is entered from
        // its start, moving east with forward bias, and a missing part ends the move with -1.
        if (viewInd == overIndex) {
          biasRet[0] = Position.Bias.Forward;
          return body.getNextVisualPositionFrom(-1, b, a, EAST, biasRet);
        } else if (viewInd == bodyIndex) {
          if (underIndex < 0) return -1;  // no under
          biasRet[0] = Position.Bias.Forward;
          return underView.getNextVisualPositionFrom(-1, b, a, EAST, biasRet);
        } else {
          return -1;
        }
      } else if (direction == NORTH) {
        if (viewInd == underIndex) {
          biasRet[0] = Position.Bias.Forward;
          return body.getNextVisualPositionFrom(-1, b, a, EAST, biasRet);
        } else if (viewInd == bodyIndex) {
          if (overIndex < 0) return -1; // no over
          biasRet[0] = Position.Bias.Forward;
          return overView.getNextVisualPositionFrom(-1, b, a, EAST, biasRet);
        } else {
          return -1;
        }
      }
    }
    return super.getNextNorthSouthVisualPositionFrom(pos, b, a, direction, biasRet);
  }

  protected RowGroupView getOverView() {
    if (overIndex >= 0) {
      return (RowGroupView) getView(overIndex);
    }
    return null;
  }

  protected RowGroupView getUnderView() {
    if (underIndex >= 0) {
      return (RowGroupView) getView(underIndex);
    }
    return null;
  }

  protected RowGroupView getBodyView() {
    return (RowGroupView) getView(bodyIndex);
  }

  public float getAlignment(int axis) {
    if (axis == X_AXIS) {
      return super.getAlignment(axis);
    } else {
      return vAlign;
    }
  }

  protected void layoutCells() {
    super.layoutCells();
    totalHeight = rows[0].actSize + rows[1].actSize + rows[2].actSize;
    float bodyAlign = getBodyView().getAlignment(Y_AXIS);
    GridCell body = getBody();
    // Body baseline from the top: the over row height plus the body's top margin plus its ascent.
    // Example: rows 10, 24 and 8, gap 2, body height 20 and alignment 0.75 give (15+2+10)/42,
    // about 0.64.
    vAlign = (body.viewHeight * bodyAlign + body.margins.top + rows[0].actSize) / totalHeight;
  }

  protected GridCell getCellAtPoint(int x, int y) {
    return super.getCellAtPoint(x, y);
  }

  public void paint(java.awt.Graphics g, Shape allocation) {
    Graphics2D g2d = (Graphics2D) g;
    super.paint(g2d, allocation);
  }

  /**
   * Adds no extra horizontal space on either side.
   */
  public float getLeftSpace() {
    return 0;
  }

  public float getRightSpace() {
    return 0;
  }
}
