/*
 * An UndoManager whose addEdit just delegates to the superclass under this object's lock.
 */
package com.garbemex.jmath;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class EquationUndoManager extends UndoManager
{
   public synchronized boolean addEdit(UndoableEdit anEdit)
   {
      return super.addEdit(anEdit);
   }
}
