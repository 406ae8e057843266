package com.garbemex.jmath;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * 
 * Cette classe permet la création d'un editeur d'equation
 * 
 *
 */
public class EquationKit extends RTFEditorKit {

	/**
	 * Both fields are written by AttributeTracker. currentLeaf holds the element whose attributes
	 * were last copied into the input attributes.
	 */
	Element currentLeaf;
	Element currentRow;
    
    /**
     * Keeps the editor's input attributes in step with the caret and with document replacement. It
     * does nothing for documents that are not EquationDocument.
     */
    class AttributeTracker implements CaretListener, PropertyChangeListener,
                                      Serializable {

        /**
         * Picks the element whose attributes new typing should inherit and copies them into the
         * input attributes. With a selection, the selection start is used; otherwise the element
         * just before the caret is used.
         */
        void updateInputAttributes(int dot, int mark, JTextComponent c) {
            javax.swing.text.Document aDoc = c.getDocument();
            if(!(aDoc instanceof EquationDocument)) return;
            int start = java.lang.Math.min(dot, mark);
            
            EquationDocument doc = (EquationDocument)aDoc;
            currentRow = doc.getRowAt(start);
            
            Element run;
            // At a row start, or with a selection, there is no preceding element in the row to
            // inherit from, so the leaf at the position itself is used.
            if (currentRow.getStartOffset() == start || dot != mark) {
            	run = doc.getLeafElement(start);
            } else {
            	Element br = doc.getBranchAt(start);
            	
                if (br.getStartOffset() == start) {
                    // caret right after a nested element: take that element
                    Element rt = br.getParentElement();
                    // The max guards offset 0, where start-1 would be negative.
                    int ind = rt.getElementIndex(java.lang.Math.max(start-1, 0));
                    run = rt.getElement(ind);                	
                } else {
                	run = doc.getLeafElement(java.lang.Math.max(start-1, 0));
                }            	
            }

            // Elements are compared by identity, so input attributes are rebuilt only when the
            // caret moves into a different element.
            if (run != currentLeaf) {
                currentLeaf = run;
                createInputAttributes(currentLeaf, getInputAttributes());
            }
        }

        /**
         * A new document invalidates the cached leaf and row, so they are recomputed from offset
         * 0.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            Object newValue = evt.getNewValue();
            Object source = evt.getSource();

            if ((source instanceof JTextComponent)
                    && (newValue instanceof javax.swing.text.Document)) {
            	updateInputAttributes(0, 0, (JTextComponent)source);
            }
        }
        
        public void caretUpdate(CaretEvent e) {
            updateInputAttributes(e.getDot(), e.getMark(), (JTextComponent)e.getSource());
        }
    }
    
    static class StyledInsertBreakAction extends StyledTextAction {

    	private SimpleAttributeSet tempSet;
    	
        StyledInsertBreakAction() {
            super(DefaultEditorKit.insertBreakAction);
        }

        /**
         * The operation to perform when this action is triggered.
         *
         * @param e the action event
         */
        public void actionPerformed(ActionEvent e) {
            JEditorPane target = getEditor(e);
            if (target != null) {
                if ((! target.isEditable()) || (! target.isEnabled())) {
                    UIManager.getLookAndFeel().provideErrorFeedback(target);
                    return;
                }
                EquationKit sek = (EquationKit) getStyledEditorKit(target);
                // The same attribute set is emptied and reused on each invocation instead of being
                // allocated again.
                if (tempSet != null) {
                    tempSet.removeAttributes(tempSet);
                } else {
                    tempSet = new SimpleAttributeSet();
                }
                
                try {
					((EquationDocument)target.getDocument()).insertNewline(target.getCaretPosition());
					// The caret position read after the insertion is set again on the editor.
					target.setCaretPosition(target.getCaretPosition());
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
            }
        }

        public static ArrayList<Action> ALL = new ArrayList<>();
    }

    /**
     * Backspace that treats rows and nested equation elements as units and keeps surrogate pairs
     * together.
     */
    static class DeletePrevCharAction extends TextAction {
    
	/**
	 * Creates a new DeletePrevCharAction.
	 */
	DeletePrevCharAction() {
	    super(DefaultEditorKit.deletePrevCharAction);
	}

	/**
	 * Deletes the character of content that precedes
	 * the current caret position.
         * @param e  the action event
	 */
	public void actionPerformed(ActionEvent e) {

	    JTextComponent target = getTextComponent(e);
	    boolean beep = true;
	    if ((target != null) && (target.isEditable())) {
		try {
            EquationDocument doc = (EquationDocument) target.getDocument();
		    Caret caret = target.getCaret();
		    int dot = caret.getDot();
		    int mark = caret.getMark();
		    EquationDocument.Row row = (EquationDocument.Row) doc.getRowAt(dot);
		    AbstractDocument.BranchElement br = (AbstractDocument.BranchElement)doc.getBranchAt(dot);
		    // Backspace at a row start joins the row with the previous one and moves the caret
		    // back by one. On the first row nothing happens. Either way the method returns without
		    // error feedback.
		    if (row != null && row.getStartOffset() == dot) {
		    	EquationDocument.RowGroup rg = (EquationDocument.RowGroup) row.getParentElement();
		    	int ind = rg.getElementIndex(row.getStartOffset());
		    	if (ind > 0) {
		    		doc.joinRows(rg.getElement(ind-1), row);
		    		caret.setDot(dot-1);
		    	}
		    	return;
		    } else if (br instanceof EquationDocument.SimpleElement && br.getStartOffset() == dot) {
		    	Element r = br.getParentElement();
		    	// dot-1 finds the sibling that ends at the caret rather than the nested element
		    	// starting there.
		    	int ind = r.getElementIndex(dot-1);
		    	Element prev = r.getElement(ind);
		    	if (prev != null &&
		    			(dot != prev.getEndOffset() || mark != prev.getStartOffset())) {
		    		target.setSelectionStart(prev.getStartOffset());
		    		target.setSelectionEnd(prev.getEndOffset());
		    	} else if (prev != null) {
	                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));		    		
		    	}
		    	return;
		    } else if (dot != mark) {
                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));
                beep = false;
		    } else if (dot > 0) {
			    int delChars = 1;
			    
			    // Two characters must precede the caret for the two-character read to stay inside
			    // the document.
			    if (dot > 1) {
			    	String dotChars = doc.getText(dot - 2, 2);
			    	char c0 = dotChars.charAt(0);
			    	char c1 = dotChars.charAt(1);
			    	// surrogate pair: delete both halves
			    	if (c0 >= 0xD800 && c0 <= 0xDBFF &&
			    			c1 >= 0xDC00 && c1 <= 0xDFFF) {
			    		delChars = 2;
			    	}
			    }
			    doc.remove(dot - delChars, delChars);
			    beep = false;
		    }
		} catch (BadLocationException bl) {
		}
	    }
	    // This is also reached when a BadLocationException was swallowed above, since beep is
	    // still true then.
	    if (beep) {
            UIManager.getLookAndFeel().provideErrorFeedback(target);
		}
	}

    }

    /**
     * Delete that mirrors DeletePrevCharAction: it joins the next row, steps over nested elements
     * by selecting them, and keeps surrogate pairs together.
     */
    static class DeleteNextCharAction extends TextAction {

	/**
	 * Creates a new DeleteNextCharAction.
	 */
	DeleteNextCharAction() {
	    super(DefaultEditorKit.deleteNextCharAction);
	}

	/**
	 * Deletes the character of content that follows the
	 * current caret position.
         * @param e  the action event
	 */
	public void actionPerformed(ActionEvent e) {

	    JTextComponent target = getTextComponent(e);
	    boolean beep = true;
	    if ((target != null) && (target.isEditable())) {
		try {
            EquationDocument doc = (EquationDocument) target.getDocument();
		    Caret caret = target.getCaret();
		    int dot = caret.getDot();
		    int mark = caret.getMark();
		    EquationDocument.Row row = (EquationDocument.Row) doc.getRowAt(dot);
		    AbstractDocument.BranchElement br = (AbstractDocument.BranchElement)doc.getBranchAt(dot);
		    // The caret sits on the row's last offset, before its end marker. Delete there joins
		    // the next row into this one; on the last row nothing happens.
		    if (row != null && row.getEndOffset()-1 == dot) {
		    	EquationDocument.RowGroup rg = (EquationDocument.RowGroup) row.getParentElement();
		    	int ind = rg.getElementIndex(row.getStartOffset());
		    	if (ind < rg.getElementCount()-1) {
		    		doc.joinRows(row, rg.getElement(ind+1));
		    	}
		    	return;
		    } else if (br instanceof EquationDocument.SimpleElement) {
		    	// Delete on the last offset of a nested element selects the following sibling
		    	// instead of removing anything. dot+1 looks past the element's end.
		    	if (br.getEndOffset()-1 == dot) {
			    	Element r = br.getParentElement();
			    	int ind = r.getElementIndex(dot+1);
			    	Element next = r.getElement(ind);
			    	if (next != null) {
			    		target.setSelectionStart(next.getStartOffset());
			    		target.setSelectionEnd(next.getEndOffset());
			    	}
			    	return;
		    	} else if (br.getEndOffset() == dot) {
		    		return;
		    	} else if (dot != mark) {
	                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));
	                beep = false;
			    } else if (dot < (doc.getLength())) {
				    int delChars = 1;
				    
				    // At least two characters must follow the caret before reading a possible
				    // surrogate pair.
				    if (dot < doc.getLength()-1) {
				    	String dotChars = doc.getText(dot, 2);
				    	char c0 = dotChars.charAt(0);
				    	char c1 = dotChars.charAt(1);
				    	// surrogate pair: delete both halves
				    	if (c0 >= 0xD800 && c0 <= 0xDBFF &&
				    			c1 >= 0xDC00 && c1 <= 0xDFFF) {
				    		delChars = 2;
				    	}
				    }
				    doc.remove(dot, delChars);
			        beep = false;
			    }
		    } else if (dot != mark) {
                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));
                beep = false;
		    } else if (dot < (doc.getLength())) {
			    int delChars = 1;
			    
			    if (dot < doc.getLength()-1) {
			    	String dotChars = doc.getText(dot, 2);
			    	char c0 = dotChars.charAt(0);
			    	char c1 = dotChars.charAt(1);
			    	// surrogate pair: delete both halves
			    	if (c0 >= 0xD800 && c0 <= 0xDBFF &&
			    			c1 >= 0xDC00 && c1 <= 0xDFFF) {
			    		delChars = 2;
			    	}
			    }
			    doc.remove(dot, delChars);
		        beep = false;
		    }
		} catch (BadLocationException bl) {
		}
	    }
	    if (beep) {
            UIManager.getLookAndFeel().provideErrorFeedback(target);
		}
	}

    }    
    
    /**
     * Base of the toolbar actions that insert equation constructs at the caret. It loads an
     * optional icon named after the action.
     */
    public abstract static class EquationAction extends StyledTextAction {

		public EquationAction(String name) {
			super(name);
			// The icon is looked up by the action name. For a name "frac", the path is
			// /com/garbemex/jmath/ui/images/frac.png.
			URL imageUrl = getClass().getResource("/com/garbemex/jmath/ui/images/" + name + ".png");
			if (imageUrl == null) {
				return;
			}
			ImageIcon icon = new ImageIcon(imageUrl, "icon");
			// The icon is attached only when loading finished completely, so a broken image leaves
			// the action without an icon instead of with a blank one.
			if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
				putValue(Action.SMALL_ICON, icon);
			}
		    // This is reached only when the icon resource exists, so an action without a matching
		    // image is never added to EquationAction.ALL. It is still added when the image fails
		    // to load.
		    ALL.add(this);
		}
		
		/**
		 * Returns null when the action's source editor is not a JMathEditor. Every action then
		 * does nothing.
		 */
		public JMathEditor getEquationEditor(ActionEvent e) {
			JMathEditor edit = null;
			JEditorPane editor = getEditor(e);
			if (editor instanceof JMathEditor) {
				edit = (JMathEditor) editor;
			}
			return edit;
		}
    	
	    /**
	     * Each action class declares its own static ALL, which hides the one of its parent. An
	     * unqualified ALL in a constructor names the list of the class where that constructor is
	     * written. So one instance is added to the list of every class in its constructor chain
	     * that calls ALL.add; a ShortArrowAction, for example, lands in three lists.
	     */
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class FenceAction extends EquationAction {

    	protected FenceStyle fenceStyle;
    	
		public FenceAction(String name, FenceStyle fenceStyle) {
			super(name);
			this.fenceStyle = fenceStyle;
		    ALL.add(this);
		}
		
		public FenceStyle getFenceStyle() {
			return fenceStyle;
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				// The new construct takes the foreground colour currently used for typing, so it
				// matches the surrounding text.
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				StyleConstantsExt.setFence(attrs, fenceStyle);
				int p = edit.getCaretPosition();
				doc.insertFence(p, attrs, 50);
				// The caret is placed one offset past the insertion point p. With p = 7 it ends at
				// 8, inside the inserted construct.
				edit.setCaretPosition(p+1);
				// Focus may have moved to the component that triggered the action, so it is given
				// back to the editor for further typing.
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class FractionAction extends EquationAction {

    	protected int opCode;
    	
		public FractionAction(String name, int opCode) {
			super(name);
			this.opCode = opCode;
		    ALL.add(this);
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertFraction(p, attrs, opCode);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class RootAction extends EquationAction {

    	protected int opCode;
    	
		public RootAction(String name, int opCode) {
			super(name);
			this.opCode = opCode;
		    ALL.add(this);
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertRoot(p, attrs, opCode);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class SubSupAction extends EquationAction {

    	protected int opCode;
    	protected boolean isLarge;
    	protected int subSuperPosition;
    	
		public SubSupAction(String name, int opCode, boolean isLarge, int subSuperPosition) {
			super(name);
			this.opCode = opCode;
			this.isLarge = isLarge;
			this.subSuperPosition = subSuperPosition;
		    ALL.add(this);
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertSubSup(p, attrs, opCode, isLarge, subSuperPosition);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class OverUnderAction extends EquationAction {

    	protected int opCode;
    	protected boolean isLarge;
    	
		public OverUnderAction(String name, int opCode, boolean isLarge) {
			super(name);
			this.opCode = opCode;
			this.isLarge = isLarge;
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertOverUnder(p, attrs, opCode, isLarge);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class EmbellishedAction extends EquationAction {

    	protected EmStyle embellish;
    	
		public EmbellishedAction(String name, EmStyle embellish) {
			super(name);
			this.embellish = embellish;
		    ALL.add(this);
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				StyleConstantsExt.setEmbelish(attrs, embellish);
				int p = edit.getCaretPosition();
				doc.insertEmbellishedElement(p, attrs, 60);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class ShortArrowAction extends EmbellishedAction {

		public ShortArrowAction(String name, EmStyle embellish) {
			super(name, embellish);
		    ALL.add(this);
		}

	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class LongArrowAction extends EmbellishedAction {

		public LongArrowAction(String name, EmStyle embellish) {
			super(name, embellish);
		    ALL.add(this);
		}

	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    public static class OpWithSubSupAction extends EquationAction {

    	protected int elementCode;
    	protected int opCode;
    	
		public OpWithSubSupAction(String name, int elementCode, int opCode) {
			super(name);
			this.elementCode = elementCode;
			this.opCode = opCode;
		    ALL.add(this);
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertOpWithSubSup(p, attrs, elementCode, opCode);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class SubSupSumAction extends OpWithSubSupAction {

		public SubSupSumAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
		    ALL.add(this);
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class OverUnderSumAction extends OpWithOverUnderAction {

		public OverUnderSumAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
		    ALL.add(this);
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class SubSupIntegralAction extends OpWithSubSupAction {

		public SubSupIntegralAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
		    ALL.add(this);
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class OverUnderIntegralAction extends OpWithOverUnderAction {

		public OverUnderIntegralAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
		    ALL.add(this);
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class OpWithOverUnderAction extends EquationAction {

    	protected int elementCode;
    	protected int opCode;
    	
		public OpWithOverUnderAction(String name, int elementCode, int opCode) {
			super(name);
			this.elementCode = elementCode;
			this.opCode = opCode;
		    ALL.add(this);
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertOpWithOverUnder(p, attrs, elementCode, opCode);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    public static class OverUnderSymbolAction extends EquationAction {

    	protected int opCode;
    	protected int symbolPosition;
    	
		public OverUnderSymbolAction(String name, int opCode, int symbolPosition) {
			super(name);
			this.opCode = opCode;
			this.symbolPosition = symbolPosition;
		    ALL.add(this);
		}
		
		public int getOpCode() {
			return opCode;
		}
    	
    	public void actionPerformed(ActionEvent e) {
    		JMathEditor edit = getEquationEditor(e);
    		if (edit == null) {
    			return;
    		}
    		EquationDocument doc = (EquationDocument) edit.getDocument();
    		
    		try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertOverUnderSymbol(p, attrs, 65, opCode, symbolPosition);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
}
