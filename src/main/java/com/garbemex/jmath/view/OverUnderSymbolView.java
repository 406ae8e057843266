/*
 * Lays out one body cell together with one operator glyph placed over it, under it, or as a left
 * or right superscript or subscript beside it, and paints that glyph after the body. The glyph's
 * outline bounds are measured lazily on the first layout, together with an offset taken from the
 * body's first leaf for over and under, and cached until a document update clears the init flag.
 * layoutCells then starts from the grid's own sizing and widens the column, grows the row and
 * moves the body cell. It also records the glyph origin and the vertical alignment, which paint
 * and getAlignment read afterwards.
 */
package com.garbemex.jmath.view;

import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.StyleConstantsExt;
import com.garbemex.jmath.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * 2D group representation of some symbols used with over or under objects
 * This 2D group is not a pure 2D group - this is a group with custom layout
 * But this custom layout is used to place cell in appropriate place
 */
public class OverUnderSymbolView extends GridView {
  /**
   * Child view index of the body row group; the constructor sets it to 0, so getBodyView reads the
   * first child.
   */
  protected int bodyIndex = -1;
  protected int totalHeight = 0;
  /**
   * Fraction of the total height at which this view's baseline sits; recomputed by layoutCells and
   * returned by getAlignment for the Y axis.
   */
  protected float vAlign = 0.5f;
  /**
   * Cleared by each document update so the next layout measures the glyph and shift again.
   */
  protected boolean init = false;
  /**
   * Glyph box origin relative to the allocation, set by layoutCells; the box width and height come
   * from the glyph outline bounds.
   */
  protected int symbolX;
  protected int symbolY;
  protected int symbolW;
  protected int symbolH;
  /**
   * Outline bounds of the glyph relative to its drawing origin; paintOp subtracts their x and y so
   * the outline's top-left corner lands on symbolX, symbolY.
   */
  protected Rectangle opBounds;
  /**
   * Share of the glyph height counted above the reference line in the super and sub cases;
   * calculateShift sets it to 1.
   */
  protected float opAlign;
  /**
   * Horizontal centre of the glyph measured from the body's left edge, and extra vertical distance
   * from the body; both are read from the body's first leaf view.
   */
  protected float shiftX = 0f;
  protected float shiftY = 0f;

  AbstractGridView.GridCell bodyCell;

  public OverUnderSymbolView(Element elem) {
    super(elem, 1, 1);
    bodyIndex = 0;
    setColumn(0, 0, SM_MINIMUM);
    setRow(0, 0, SM_MINIMUM);
    Insets margins = new Insets(0,0,0,0);
    // One cell with no margins, pinned left and top, so that layoutCells alone decides where the
    // body sits.
    setCell(0, 0, 0, margins, HA_LEFT, VA_TOP);

    // Kept so getCellAtPoint can test hits against the body without indexing the grid.
    bodyCell = cells[0][0];
  }

  public int getOpCode() {
    return StyleConstantsExt.getOpCode(getAttributes());
  }

  public boolean isMLarge() {
    char c = (char) getOpCode();
    return (c == StyleConstantsExt.OP_OVERLINE || c == StyleConstantsExt.OP_DOUBLE_OVERLINE
        || c == StyleConstantsExt.OP_LEFT_ARROW || c == StyleConstantsExt.OP_RIGHT_ARROW
        || c == StyleConstantsExt.OP_RIGHT_SINGLE_ARROW || c == StyleConstantsExt.OP_LEFT_SINGLE_ARROW
        || c == StyleConstantsExt.OP_LEFT_RIGHT_ARROW || c == StyleConstantsExt.OP_LEFT_RIGHT_ARROW);
  }

  /**
   * Return the text string containing glyph code of the character
   * @return the character
   */
  protected String getOpText() {
    return "" + (char) getOpCode();
  }

  protected void calculateShift() {

    Font f = getOpFont();
    String opTxt = getOpText();
    // The outline of the first glyph gives tight ink bounds rather than the font's line metrics.
    GlyphVector gv = f.createGlyphVector(Utils.getFontRenderContext(this), opTxt);
    Shape outline = gv.getGlyphOutline(0);
    opBounds = outline.getBounds();
    symbolH = opBounds.height;
    symbolW = opBounds.width;
    int pos = getSymbolPos();
    RowGroupView bodyView = getBodyView();
    // Expects the body to hold at least one row with at least one child; only a SimpleView leaf
    // supplies a shift, otherwise shiftX and shiftY keep their previous values (0 initially).
    View firstView = ((RowView) bodyView.getView(0)).getView(0);
    // 0 - symbol over the body, 1 - symbol under the body
    if (pos == StyleConstantsExt.SP_OVER && firstView instanceof SimpleView) {
      Point2D shift = ((SimpleView) firstView).getOverShift();
      shiftX = (float) shift.getX();
      shiftY = (float) shift.getY();
    } else if (pos == StyleConstantsExt.SP_UNDER && firstView instanceof SimpleView) {
      Point2D shift = ((SimpleView) firstView).getUnderShift();
      shiftX = (float) shift.getX();
      shiftY = (float) shift.getY();
    }

    opAlign = 1f;
  }

  protected void layout(int width, int height) {
    // The glyph is measured once per document change rather than on every pass, and before
    // super.layout, because layoutCells reads the measured values.
    if (!init) {
      calculateShift();
      init = true;
    }
    super.layout(width, height);
  }

  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
    // An attribute change may alter the operator, its position or the font, so the cached
    // measurements are dropped.
    init = false;
    super.changedUpdate(e, a, f);
  }

  public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
    init = false;
    super.insertUpdate(e, a, f);
  }

  public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
    init = false;
    super.removeUpdate(e, a, f);
  }

  protected float getFontSize() {
    return getFont().getSize();
  }

  protected RowGroupView getBodyView() {
    if (bodyIndex >= 0) {
      return (RowGroupView) getView(bodyIndex);
    }
    return null;
  }

  public float getAlignment(int axis) {
    if (axis == X_AXIS) {
      return super.getAlignment(axis);
    } else {
      return vAlign;
    }
  }

  protected int getSymbolPos() {
    return StyleConstantsExt.getSymbolPosition(getAttributes());
  }

  /**
   * The sub and super shifts are derived from the body cell's view height, so they depend on
   * super.layoutCells having already sized that cell.
   */
  protected int getSubShift() {
    return (int) EquationKit.SP_SUBSUPSUBSHIFT.getTwips(cells[0][0].viewHeight);
  }

  protected int getSupShift() {
    return (int) EquationKit.SP_SUBSUPSUPERSHIFT.getTwips(cells[0][0].viewHeight);
  }

  protected int getOverUnderGap() {
    return (int) EquationKit.SP_OVERUNDERGAP.getTwips(getFontSize());
  }

  protected int getSubSupGap() {
    return (int) EquationKit.SP_OPWITHSUBSUPGAP.getTwips(getFontSize());
  }

  protected void layoutCells() {
    super.layoutCells();
    int pos = getSymbolPos();
    float bodyAlign = getBodyView().getAlignment(Y_AXIS);
    // Body ascent and descent split at the body's own alignment; e.g. height 30 and alignment 0.7
    // give 21 and 9, truncated to whole pixels.
    float cellAsc = (int) (cells[0][0].viewHeight * bodyAlign);
    float cellDesc = (int) (cells[0][0].viewHeight * (1 - bodyAlign));
    int gap = getOverUnderGap();
    int gapH = getSubSupGap();
    GridCell cell = cells[0][0];
    // symbol over (0) or under (1) the body: center it horizontally around the shift
    if (pos == StyleConstantsExt.SP_OVER ||
    pos == StyleConstantsExt.SP_UNDER) {
      // Glyph edges when its centre sits at shiftX. Example: shiftX 3 and width 10 give left -2
      // and right 8; over a 30-wide body the fourth branch makes the column 32, moves the body
      // right by 2 and puts the glyph at 0.
      int shiftRight = (int) (shiftX + symbolW / 2f);
      int shiftLeft = (int) (shiftX - symbolW / 2f);
      // With no shift the column takes the wider of glyph and body and the glyph is centred; e.g.
      // width 10 over a 30-wide body gives symbolX 10.
      if (shiftX == 0f) {
        columns[0].actSize = Math.max(symbolW, cell.viewWidth);
        cell.x = 0;
        symbolX = (columns[0].actSize - symbolW) / 2;
      } else if (shiftRight <= cell.viewWidth && shiftLeft >= 0) {
        symbolX = shiftLeft;
        cell.x = 0;
      } else if (shiftRight > cell.viewWidth && shiftLeft >= 0) {
        columns[0].actSize = shiftRight;
        cell.x = 0;
        symbolX = shiftLeft;
      } else if (shiftRight <= cell.viewWidth && shiftLeft < 0) {
        symbolX = 0;
        columns[0].actSize = cell.viewWidth - shiftLeft;
        cell.x = -shiftLeft;
      } else if (shiftRight > cell.viewWidth && shiftLeft < 0) {
        columns[0].actSize = symbolW;
        cell.x = -shiftLeft;
        symbolX = 0;
      }
    }

    if (pos == StyleConstantsExt.SP_OVER) {
      // The glyph bottom sits gap plus shiftY above the body's baseline. Example: ascent 20,
      // shiftY 0, gap 2 and glyph height 25 give -7, so the row grows by 7, the body moves down 7
      // and vAlign becomes 27 over the new row height.
      symbolY = (int) (cellAsc - shiftY - gap - symbolH);
      if (symbolY < 0) {
        rows[0].actSize = rows[0].actSize - symbolY;
        cells[0][0].y = -symbolY;
        vAlign = (cellAsc - symbolY) / rows[0].actSize;
        symbolY = 0;
      } else {
        cells[0][0].y = 0;
        vAlign = cellAsc / rows[0].actSize;
      }
    } else if (pos == StyleConstantsExt.SP_UNDER) {
      cells[0][0].y = 0;
      // The glyph top sits gap plus shiftY below the body's baseline, and the body stays at the
      // top.
      symbolY = (int) (cellAsc + gap + shiftY);
      // The row grows only when the symbol reaches past the body's descent, and by that overflow.
      if (shiftY + gap + symbolH > cellDesc) {
        rows[0].actSize = (int) (rows[0].actSize + (shiftY + gap + symbolH - cellDesc));
      }
      vAlign = cellAsc / rows[0].actSize;
    } else if (pos == StyleConstantsExt.SP_SUPER ||
        pos == StyleConstantsExt.SP_LEFTSUPER) {
      // symbol raised beside the body
      int py = (int) (symbolH * opAlign + getSupShift());
      // py is how far the glyph top reaches above the body baseline: the full glyph height
      // (opAlign is 1) plus the super shift. If it exceeds the ascent, the row grows by the excess
      // and the body moves down so the glyph top lands at 0.
      if (py > cellAsc) {
        rows[0].actSize = (int) (rows[0].actSize + (py - cellAsc));
        cells[0][0].y = (int) (py - cellAsc);
        // For the left variant the body moves right by the glyph width so the glyph fits at x 0.
        cells[0][0].x = (pos == StyleConstantsExt.SP_SUPER) ? 0 : symbolW;
        symbolY = 0;
        vAlign = py / (float) rows[0].actSize;
      } else {
        cells[0][0].y = 0;
        cells[0][0].x = pos == StyleConstantsExt.SP_SUPER ? 0 : symbolW;
        symbolY = (int) (cellAsc - py);
        vAlign = bodyAlign;
      }
      symbolX = (pos == StyleConstantsExt.SP_SUPER) ?
          cells[0][0].viewWidth + gapH : 0;
      // The glyph width plus the gap is added to the column in every super or sub case.
      columns[0].actSize =  columns[0].actSize + symbolW + gapH;
    } else if (pos == StyleConstantsExt.SP_SUB ||
        pos == StyleConstantsExt.SP_LEFTSUB) {
      // symbol lowered beside the body
      int py = (int) (symbolH * (1 - opAlign) + getSubShift());
      cells[0][0].y = 0;
      cells[0][0].x = pos == StyleConstantsExt.SP_SUB ? 0 : symbolW;
      // With opAlign 1, py is just the sub shift, the depth the glyph bottom reaches below the
      // baseline; only a depth beyond the body's descent grows the row.
      if (py > cellDesc) {
        rows[0].actSize = (int) (rows[0].actSize + (py - cellDesc));
        vAlign = cellAsc / (float) rows[0].actSize;
      } else {
        vAlign = bodyAlign;
      }
      symbolY = (int) (cellAsc + getSubShift() - (symbolH * opAlign));
      symbolX = (pos == StyleConstantsExt.SP_SUB) ?
          cells[0][0].viewWidth + gapH : 0;
      columns[0].actSize =  columns[0].actSize + symbolW + gapH;
    }
    // Recorded after every growth step above, so it is the row's final height.
    totalHeight = rows[0].actSize;
  }

  protected GridCell getCellAtPoint(int x, int y) {
    // Only the body is a hit target; points on the glyph return null.
    if (bodyCell.x <= x && bodyCell.y <= y &&
        bodyCell.x + bodyCell.width >= x &&
        bodyCell.y + bodyCell.height >= y) {
      return bodyCell;
    } else {
      return null;
    }
  }

  public boolean isArrow() {
    char c = (char) getOpCode();
    return c == StyleConstantsExt.OP_LEFT_ARROW || c == StyleConstantsExt.OP_RIGHT_ARROW ||
        c == StyleConstantsExt.OP_RIGHT_SINGLE_ARROW || c == StyleConstantsExt.OP_LEFT_SINGLE_ARROW ||
        c == StyleConstantsExt.OP_LEFT_RIGHT_ARROW || c == StyleConstantsExt.OP_LEFT_RIGHT_ARROW;
  }

  /**
   * Returns font used to display operator symbol
   * @return font of operator symbol
   */
  protected Font getOpFont() {
    int scr = getScriptLevel();
    // Arrows use a font one script level above the view's own level.
    if (isArrow()) scr++;
    return EquationKit.getDepoFont("op", scr);
  }

  public float getLeftSpace() {
    int pos = getSymbolPos();
    if (pos == StyleConstantsExt.SP_LEFTSUB ||
        pos == StyleConstantsExt.SP_LEFTSUPER) {
      // Extra space is reserved only on the side where the glyph sits beside the body.
      return getBasicSpace();
    } else
      return 0;
  }

  public float getRightSpace() {
    int pos = getSymbolPos();
    if (pos == StyleConstantsExt.SP_SUB ||
        pos == StyleConstantsExt.SP_SUPER) {
      return getBasicSpace();
    } else
      return 0;
  }

  protected void paintOp(Graphics2D g2d, Rectangle alloc) {
    Rectangle symbolRect = new Rectangle(alloc.x + symbolX,
        alloc.y + symbolY,
        symbolW,
        symbolH);
    g2d.setFont(getOpFont());
    // The hints are restored afterwards so later painting with the same Graphics is unaffected.
    RenderingHints old = g2d.getRenderingHints();
    Utils.setRenderingHints(g2d);
    g2d.setColor(getColor());
    // drawString takes the baseline origin, so subtracting the outline offset puts the ink's
    // top-left corner at the glyph box.
    g2d.drawString(getOpText(), symbolRect.x - opBounds.x, symbolRect.y - opBounds.y);
    g2d.setRenderingHints(old);
  }

  public void paint(Graphics g, Shape allocation) {
    Graphics2D g2d = (Graphics2D) g;
    Rectangle alloc = allocation instanceof Rectangle ?
        (Rectangle) allocation : allocation.getBounds();
    // The body is painted first and the glyph on top of it; the stroke is restored after both.
    super.paint(g, allocation);
    Stroke oldStroke = g2d.getStroke();
    g2d.setColor(Color.black);
    paintOp(g2d, alloc);
    g2d.setStroke(oldStroke);
  }
}
