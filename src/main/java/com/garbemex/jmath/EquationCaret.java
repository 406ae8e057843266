/*
 * A caret that draws nothing when Utils.isPrinter reports the Graphics2D as a printer, and paints
 * normally otherwise.
 */
package com.garbemex.jmath;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.text.DefaultCaret;

public class EquationCaret extends DefaultCaret
{
   public void paint(Graphics g)
   {
      // A Graphics that is not a Graphics2D throws ClassCastException here.
      if(Utils.isPrinter((Graphics2D)g))
         return;
      super.paint(g);
   }	
}
