package com.garbemex.jmath;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * EquationKit is an editor kit, built on {@link RTFEditorKit}, that supplies the
 * actions used to insert equation elements into a {@link JMathEditor}.
 */
public class EquationKit extends RTFEditorKit {
	
	/* Assorted Actions */
	public static class SubSupSumAction extends OpWithSubSupAction {
		/**
		 * Each constructor appends the new instance here, and nothing here removes entries, so the
		 * list grows by one with every construction. This list is separate from the lists in the
		 * sibling action classes.
		 */
		public static ArrayList<Action> ALL = new ArrayList<Action>();
		public SubSupSumAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
			ALL.add(this);
		}
	}
	public static class OverUnderSumAction extends OpWithOverUnderAction {
		/**
		 * Holds only OverUnderSumAction instances. It is filled by the constructor in creation
		 * order, so constructing the same action twice lists it twice.
		 */
		public static ArrayList<Action> ALL = new ArrayList<Action>();
		public OverUnderSumAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
			ALL.add(this);
		}
	}	
	public static class SubSupIntegralAction extends OpWithSubSupAction {
		public static ArrayList<Action> ALL = new ArrayList<Action>();
		public SubSupIntegralAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
			ALL.add(this);
		}
	}
	public static class OverUnderIntegralAction extends OpWithOverUnderAction {
		public static ArrayList<Action> ALL = new ArrayList<Action>();
		public OverUnderIntegralAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
			ALL.add(this);
		}
	}	
	/**
	 * Inserts a matrix of the configured MatrixStyle at the caret position of the editor that
	 * fired the event.
	 */
	public static class MatrixAction extends EquationAction {
		protected MatrixStyle style;
		public static ArrayList<Action> ALL = new ArrayList<Action>();
		
		public MatrixAction(String name, MatrixStyle style) {
			super(name);
			this.style = style;
			ALL.add(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The action can fire without an editor in reach. It then does nothing.
			JMathEditor edit = getEquationEditor(e);
			if (edit == null) return;
			EquationDocument doc = (EquationDocument)edit.getDocument();
			try {
				int p = edit.getCaretPosition();
	            // A fresh attribute set is built so that only the foreground colour of the current
	            // input attributes carries into the matrix. Other styling at the caret is left
	            // out.
	            SimpleAttributeSet attrs = new SimpleAttributeSet();
	            StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				doc.insertMatrix(p, attrs, 66, style);
				// This is reached only if insertMatrix did not throw. The caret then moves to one
				// past the insertion point, for example from 10 to 11.
				edit.setCaretPosition(p + 1);
				edit.requestFocus();
			} catch (BadLocationException ex) {
				// On a bad position the stack trace is printed and swallowed. The caret and focus
				// stay as they were, and the caller sees no error.
				ex.printStackTrace();
			}
		}
		
	}
	public static class FunctionWithUnderAction extends FunctionAction {
		protected String function;
		protected String texName;
    	public static ArrayList<Action> ALL = new ArrayList<Action>();
		
        public FunctionWithUnderAction(String name, String function) {
        	super(name, function);
            // The function text is kept in this class as well as handed to the superclass
            // constructor. actionPerformed reads this copy.
            this.function = function;
			ALL.add(this);
        }

        /**
         * The operation to perform when this action is triggered. 
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // A missing editor makes the action a no-op.
            JMathEditor edit = getEquationEditor(e);
            if (edit == null) return; 
            EquationDocument doc = (EquationDocument)edit.getDocument();
            try {
            	int p = edit.getCaretPosition();
	            SimpleAttributeSet fattrs = new SimpleAttributeSet();
	            // As in MatrixAction, only the foreground colour of the input attributes is
	            // carried into the inserted function.
	            StyleConstants.setForeground(fattrs, StyleConstants.getForeground(edit.getInputAttributes()));
	            // The two trailing arguments are passed as the empty string and "x" on every call.
	            // Unlike MatrixAction, the caret is not moved afterwards, so it stays at p.
	            doc.insertFunctionWithUnder(p, fattrs, function, "", "x");
	            edit.requestFocus();
            } catch (BadLocationException e1) {
            	// The failure is printed and swallowed, and focus is not requested.
            	e1.printStackTrace();
            }
        }
    }
	public static OverUnderSumAction actCoproductWithOverUnder;
	public static SubSupSumAction actAndWithNone;
	public static SubSupSumAction actAndWithSub;
	public static SubSupSumAction actAndWithSup;
	public static SubSupSumAction actAndWithSubSup;
	public static OverUnderSumAction actAndWithOver;
	public static OverUnderSumAction actAndWithUnder;
	public static OverUnderSumAction actAndWithOverUnder;
	public static SubSupSumAction actOrWithNone;
	public static SubSupSumAction actOrWithSub;
	public static SubSupSumAction actOrWithSup;
	public static SubSupSumAction actOrWithSubSup;
	public static OverUnderSumAction actOrWithOver;
	public static OverUnderSumAction actOrWithUnder;
	public static OverUnderSumAction actOrWithOverUnder;
	public static SubSupIntegralAction actIntegralWithNone;
	public static SubSupIntegralAction actIntegralWithSub;
	public static SubSupIntegralAction actIntegralWithSup;
	public static SubSupIntegralAction actIntegralWithSubSup;
	public static OverUnderIntegralAction actIntegralWithOver;	
	public static OverUnderIntegralAction actIntegralWithUnder;
	public static OverUnderIntegralAction actIntegralWithOverUnder;
	public static SubSupIntegralAction actDoubleIntegralWithNone;
	public static SubSupIntegralAction actDoubleIntegralWithSub;
	public static SubSupIntegralAction actDoubleIntegralWithSup;
	public static SubSupIntegralAction actDoubleIntegralWithSubSup;
	public static OverUnderIntegralAction actDoubleIntegralWithOver;
	public static OverUnderIntegralAction actDoubleIntegralWithUnder;
	public static OverUnderIntegralAction actDoubleIntegralWithOverUnder;
	public static SubSupIntegralAction actTripleIntegralWithNone;
	public static SubSupIntegralAction actTripleIntegralWithSub;
	public static SubSupIntegralAction actTripleIntegralWithSup;
	public static SubSupIntegralAction actTripleIntegralWithSubSup;
	public static OverUnderIntegralAction actTripleIntegralWithOver;
	public static OverUnderIntegralAction actTripleIntegralWithUnder;
	public static OverUnderIntegralAction actTripleIntegralWithOverUnder;
	public static SubSupIntegralAction actLineIntegralWithNone;
	public static SubSupIntegralAction actLineIntegralWithSub;
	public static SubSupIntegralAction actLineIntegralWithSup;
	public static SubSupIntegralAction actLineIntegralWithSubSup;
	public static OverUnderIntegralAction actLineIntegralWithOver;
	public static OverUnderIntegralAction actLineIntegralWithUnder;
	public static OverUnderIntegralAction actLineIntegralWithOverUnder;
	public static SubSupIntegralAction actDoubleLineIntegralWithNone;
	public static SubSupIntegralAction actDoubleLineIntegralWithSub;
	public static SubSupIntegralAction actDoubleLineIntegralWithSup;
	public static SubSupIntegralAction actDoubleLineIntegralWithSubSup;
	public static OverUnderIntegralAction actDoubleLineIntegralWithOver;
	public static OverUnderIntegralAction actDoubleLineIntegralWithUnder;
	public static OverUnderIntegralAction actDoubleLineIntegralWithOverUnder;
	public static SubSupIntegralAction actTripleLineIntegralWithNone;
	public static SubSupIntegralAction actTripleLineIntegralWithSub;
	public static SubSupIntegralAction actTripleLineIntegralWithSup;
	public static SubSupIntegralAction actTripleLineIntegralWithSubSup;
	public static OverUnderIntegralAction actTripleLineIntegralWithOver;
	public static OverUnderIntegralAction actTripleLineIntegralWithUnder;
	public static OverUnderIntegralAction actTripleLineIntegralWithOverUnder;
	public static SubSupIntegralAction actClockwiseContourIntegralWithNone;
	public static SubSupIntegralAction actClockwiseContourIntegralWithSub;
	public static SubSupIntegralAction actClockwiseContourIntegralWithSup;
	public static SubSupIntegralAction actClockwiseContourIntegralWithSubSup;
	public static OverUnderIntegralAction actClockwiseContourIntegralWithOver;
	public static OverUnderIntegralAction actClockwiseContourIntegralWithUnder;
	public static OverUnderIntegralAction actClockwiseContourIntegralWithOverUnder;
	public static SubSupIntegralAction actCounterClockwiseContourIntegralWithNone;
	public static SubSupIntegralAction actCounterClockwiseContourIntegralWithSub;
	public static SubSupIntegralAction actCounterClockwiseContourIntegralWithSup;
	public static SubSupIntegralAction actCounterClockwiseContourIntegralWithSubSup;
	public static OverUnderIntegralAction actCounterClockwiseContourIntegralWithOver;
	public static OverUnderIntegralAction actCounterClockwiseContourIntegralWithUnder;
	public static OverUnderIntegralAction actCounterClockwiseContourIntegralWithOverUnder;
	public static OverUnderSymbolAction[] actOverUnderSymbol;
	public static MatrixAction actMatrix1x2;
	public static MatrixAction actMatrix2x1;
	public static MatrixAction actMatrix2x2;
	public static MatrixAction actMatrix1x3;
	public static MatrixAction actMatrix3x1;
	public static MatrixAction actMatrix3x3;
	public static MatrixAction actMatrix1x4;
	public static MatrixAction actMatrix4x1;
	public static MatrixAction actMatrix4x4;
	public static MatrixAction actMatrix2x3;
	public static MatrixAction actMatrix3x2;
	public static MatrixAction actMatrix3x4;
	public static MatrixAction actMatrix4x3;
	public static SpaceAction actSpace3;
	public static SpaceAction actSpace4;
	public static SpaceAction actSpace5;
	public static SpaceAction actSpaceNeg3;
	public static SpaceAction actSpace18;
	public static SpaceAction actSpace36;
	public static FunctionWithUnderAction limx;
	public static FunctionWithUnderAndBraceAction lim_x_;
	public static SymbolAction[] actSymbolGrkSmall;
	public static SymbolAction[] actSymbolGrkLarge;
	public static SymbolAction[] actSymbolArrow;
	public static SymbolAction[] actSymbolShape;
	public static SymbolAction[] actSymbolOp;
	public static SymbolAction[] actSymbolOpBasic;
	public static SymbolAction[] actSymbolOpBasic2;
	public static SymbolAction[] actSymbolLetters;
	/**
	 * As a static final field this must be assigned exactly once while the class initializes.
	 * Otherwise the class does not compile.
	 */
	private static final Action[] defaultActions;
	/* elements at the current position */
	Element currentLeaf;
	Element currentRow;
	
	/* object representing the attributes of the incoming text */
	MutableAttributeSet inputAttributes;
	
	/* updater that keeps the input attributes current */
	private AttributeTracker inputAttributeUpdater;

}
