/*
 * A highlighter that widens a range before passing it to DefaultHighlighter, so the highlight does
 * not cut through a compound part of an equation. When the two ends lie in different branches, it
 * finds their common parent. Under a RowGroup or a Row, each end grows to cover the whole child it
 * falls in, unless that child is a SimpleElement. Under any other non-simple parent, the range
 * becomes the parent's full span. addHighlight and changeHighlight apply this same rule. install
 * must run first because both read the document through component.
 */
package com.garbemex.jmath;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class EquationHilighter extends DefaultHighlighter
{
   /**
    * Set by install. Both highlight methods read the document from it, so calling them before
    * install throws NullPointerException.
    */
   protected JEditorPane component;

   /**
    * Also prints the requested offsets to standard output on each call.
    */
   public Object addHighlight(int p0, int p1, Highlighter.HighlightPainter p)
         throws BadLocationException
   {
      final EquationDocument doc = (EquationDocument) (component.getDocument());
      Element r1 = doc.getBranchAt(p0);
      Element r2 = doc.getBranchAt(p1);
      System.out.println("EquationHilighter::addHilight:p0=" + p0 + " p1=" + p1);
      // When both ends share a branch, the range passes through unchanged.
      if (r1 != r2)
      {
         Element common = doc.findCommonParent(p0, p1);
         // Each offset is looked up twice: first to find the row that holds it, then to find the
         // child within that row.
         if (common instanceof EquationDocument.RowGroup)
         {
            int ind = common.getElementIndex(p0);
            Element row0 = common.getElement(ind);
            ind = common.getElementIndex(p1);
            Element row1 = common.getElement(ind);
            ind = row0.getElementIndex(p0);
            Element e0 = row0.getElement(ind);
            ind = row1.getElementIndex(p1);
            Element e1 = row1.getElement(ind);
            // For example, if p0 is 14 inside a non-simple element spanning 10 to 20, it becomes
            // 10. A p1 of 33 inside an element spanning 30 to 40 becomes 40.
            if (!(e0 instanceof EquationDocument.SimpleElement))
            {
               p0 = e0.getStartOffset();
            }
            if (!(e1 instanceof EquationDocument.SimpleElement))
            {
               p1 = e1.getEndOffset();
            }
         }
         else if (common instanceof EquationDocument.Row)
         {
            int ind = common.getElementIndex(p0);
            Element e0 = common.getElement(ind);
            ind = common.getElementIndex(p1);
            Element e1 = common.getElement(ind);
            if (!(e0 instanceof EquationDocument.SimpleElement))
            {
               p0 = e0.getStartOffset();
            }
            if (!(e1 instanceof EquationDocument.SimpleElement))
            {
               p1 = e1.getEndOffset();
            }
         }
         else if (!(common instanceof EquationDocument.SimpleElement))
         {
            p0 = common.getStartOffset();
            p1 = common.getEndOffset();
         }
      }
      return super.addHighlight(p0, p1, p);
   }

   /**
    * Repeats the widening in addHighlight without the print. The two copies must stay in step, or
    * a moved highlight would cover a different span than a new one.
    */
   public void changeHighlight(Object tag, int p0, int p1)
         throws BadLocationException
   {
      final EquationDocument doc = (EquationDocument) (component.getDocument());
      Element r1 = doc.getBranchAt(p0);
      Element r2 = doc.getBranchAt(p1);
      if (r1 != r2)
      {
         Element common = doc.findCommonParent(p0, p1);
         if (common instanceof EquationDocument.RowGroup)
         {
            int ind = common.getElementIndex(p0);
            Element row0 = common.getElement(ind);
            ind = common.getElementIndex(p1);
            Element row1 = common.getElement(ind);
            ind = row0.getElementIndex(p0);
            Element e0 = row0.getElement(ind);
            ind = row1.getElementIndex(p1);
            Element e1 = row1.getElement(ind);
            if (!(e0 instanceof EquationDocument.SimpleElement))
            {
               p0 = e0.getStartOffset();
            }
            if (!(e1 instanceof EquationDocument.SimpleElement))
            {
               p1 = e1.getEndOffset();
            }
         }
         else if (common instanceof EquationDocument.Row)
         {
            int ind = common.getElementIndex(p0);
            Element e0 = common.getElement(ind);
            ind = common.getElementIndex(p1);
            Element e1 = common.getElement(ind);
            if (!(e0 instanceof EquationDocument.SimpleElement))
            {
               p0 = e0.getStartOffset();
            }
            if (!(e1 instanceof EquationDocument.SimpleElement))
            {
               p1 = e1.getEndOffset();
            }
         }
         else if (!(common instanceof EquationDocument.SimpleElement))
         {
            p0 = common.getStartOffset();
            p1 = common.getEndOffset();
         }
      }
      super.changeHighlight(tag, p0, p1);
   }

   /**
    * The cast requires a JEditorPane; any other component throws ClassCastException. component is
    * set before super.install, and all highlights are then cleared.
    */
   public void install(JTextComponent c)
   {
      component = (JEditorPane) c;
      super.install(c);
      removeAllHighlights();
   }
}
