/*
 * Callback interface for editor events: errors, zoom ratio changes, document edits and caret
 * moves.
 */
package com.garbemex.jmath;

import java.awt.Color;

import javax.swing.event.DocumentEvent;

public interface EditorStateListener
{

   public void error(String str);

   public void zoomRatioChanged(double ratio);

   public void documentChanged(DocumentEvent e);

   public void caretMoved(int pos, int line, Color c, String text);
   
}
