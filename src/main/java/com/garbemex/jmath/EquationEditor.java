/*
 * Declares what an equation editing component must offer: caret and selection queries, clipboard
 * operations, document, view and geometry access, key bindings, colour and selection styling,
 * caret and property listeners, and undo and redo. Many signatures match those of Swing's
 * JTextComponent, so an implementation extending it inherits most methods and must add only the
 * rest, such as setColor, setSelectionStyle, getDocumentView, undo and redo.
 */
package com.garbemex.jmath;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;

import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.View;

public interface EquationEditor
{
	int getCaretPosition();
	int getMarkPosition();
	int getSelectionEnd();
	int getSelectionStart();
	void cut();
	void copy();
	void paste();

	void moveCaretPosition(int startPos);
	void setCaretPosition(int startPos);
	void select(int start, int end);
	void selectAll();
	Document getDocument();
	MutableAttributeSet getInputAttributes();
	void requestFocus();
	Keymap getKeymap();
	void setKeymap(Keymap keymap);
	boolean isEditable();
	boolean isEnabled();
	Caret getCaret();

	javax.swing.text.NavigationFilter getNavigationFilter();
	View getDocumentView();
	/**
	 * The checked BadLocationException lets an implementation reject a model offset it cannot map
	 * to screen coordinates, so every caller must handle it.
	 */
	Rectangle modelToView(int i) throws BadLocationException;
	Rectangle getBounds();
	Insets getInsets();

	Color getSelectionColor();
	void setColor(Color c);
	void setSelectionStyle(String name);
	void addCaretListener(CaretListener caretListener);

	void removeCaretListener(CaretListener caretListener);
	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
	EditorKit getEditorKit();

	void redo();
	void undo();

}
