package com.garbemex.jmath;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Editor kit on top of Swing's RTFEditorKit. Every field here is static, so settings, layout
 * constants, fonts and action registries are shared by all editors in the JVM, and changing one
 * affects every open editor.
 */
public class EquationKit extends RTFEditorKit {
    
    private static boolean isDemo = false;
    public static String licCompany = "Demo";
    public static String licSerial = "Demo";
    public static String licKey = "";
    public static String licType = "Demo";
    public static String licSite = "vendor.example";
    private static boolean licValid = false;
    
    public static boolean isApp = false;
    public static String evalStart = "";
    public static boolean endOfEval = false;

    /**
     * Null until assigned elsewhere; readers must handle the unset case.
     */
    public static Theme theme = null;
    /**
     * ConcurrentHashMap lets several threads share the cache, but it rejects null keys and values,
     * so a font that failed to load cannot be cached as null.
     */
    public static Map<String, Font> fontCache = new ConcurrentHashMap<String, Font>();
    
    public static boolean LOAD_SETTINGS_FROM_FILE = true;
    public static boolean SVG_USE_WEB_FONTS = true;
    public static String WEB_FONT_FOLDER = "";
    public static String APP_FOLDER = ".";
    public static int PNG_DPI = 300;
    public static boolean EMF_TEXT_TO_PATH = true;

    // spacing values; the second argument selects how the first one is interpreted
    public static Dimension
            SP_OPWITHSUBSUPGAP = new Dimension(16f, 7),
            SP_OPWITHSUBSUPSUPERSHIFT = new Dimension(0.5f, 6),
            SP_OPWITHSUBSUPSUBSHIFT = new Dimension(0.45f, 6),
            SP_SUBSUPSUPERSHIFT = new Dimension(0.55f, 6),
            SP_SUBSUPSUBSHIFT = new Dimension(0.4f, 6),
            SP_SUBSUPMAXGAP = new Dimension(0.08f, 6),
            SP_OPWITHOVERUNDERGAP = new Dimension(20f, 7),
            SP_OVERUNDERGAP = new Dimension(18f, 7),
            SP_FRACTIONGAP = new Dimension(0.2f, 6),
            SP_SLASHGAP = new Dimension(0.1f, 6),
            SP_FRACTIONOVERHANG = new Dimension(0.08f, 6),
            SP_FRACTIONTHICKNESS = new Dimension(8f, 7),
            SP_SUBFRACTIONTHICKNESS = new Dimension(5f, 7),
            SP_ROOTTOP = new Dimension(0.25f, 6),
            SP_ROOTLEFT = new Dimension(0.05f, 6),
            SP_ROOTBOTTOM = new Dimension(0.01f, 6),
            SP_ROOTRIGHT = new Dimension(0.05f, 6),
            SP_ROOTWIDTH = new Dimension(157f, 7),
            SP_SUBROOTWIDTH = new Dimension(70f, 7),
            SP_LONGDIVISIONWIDTH = new Dimension(30f, 7),
            SP_SUBLONGDIVISIONWIDTH = new Dimension(15f, 7),
            SP_LONGDIVISIONBOTTOM = new Dimension(0.15f, 6),
            SP_ROOTNWIDTHLARGE = new Dimension(0.38f, 6),
            SP_ROOTNWIDTHSMALL = new Dimension(0.15f, 6),
            SP_ROOTNHEIGHTLARGE = new Dimension(0.38f, 6),
            SP_ROOTNHEIGHTSMALL = new Dimension(0.05f, 6),
            SP_ROOTNRIGHT = new Dimension(0.5f, 6),
            SP_ROOTNBOTTOM = new Dimension(0.2f, 6),

            SP_ROOTTHICKNESS = new Dimension(15f, 7),
            SP_SUBROOTTHICKNESS = new Dimension(10f, 7),
            SP_FENCEOVERHANG = new Dimension(0f, 6),
            SP_FUNCTIONSPACE = new Dimension(25f, 7),
            SP_FENCEGAP = new Dimension(0.1f, 6),
            SP_FENCETHICKNESS = new Dimension(18f, 7),
            SP_SUBFENCETHICKNESS = new Dimension(10f, 7),
            SP_BRACKETWIDTH = new Dimension(70f, 7),
            SP_SUBBRACKETWIDTH = new Dimension(35f, 7),
            SP_CURLYWIDTH = new Dimension(100f, 7),
            SP_SUBCURLYWIDTH = new Dimension(40f, 7),
            
            SP_PARENTHESISWIDTH = new Dimension(100f, 7),
            SP_SUBPARENTHESISWIDTH = new Dimension(50f, 7),
            
            SP_PARENTHESISCAPWIDTH = new Dimension(10f, 7),
            
            SP_BARTHICKNESS = new Dimension(10f, 7),             
            SP_BARWIDTH = new Dimension(60f, 7),             
            SP_DOUBLEBARGAP = new Dimension(40f, 7),             
            SP_SUBBARWIDTH = new Dimension(30f, 7),             
            SP_SUBDOUBLEBARGAP = new Dimension(20f, 7),             
            SP_BASICLINETHICKNESS = new Dimension(10f, 7),    
            SP_CURLYBRACETHICKNESS = SP_FENCETHICKNESS, 
            SP_SUBCURLYBRACETHICKNESS = SP_SUBFENCETHICKNESS,             
            SP_CURLYBRACECAPWIDTH = new Dimension(12f, 7),             

            SP_EMBELLISHGAP = new Dimension(30f, 7),
            
            SP_EMBARTHICKNESS = new Dimension(15f, 7),          
            SP_EMSUBBARTHICKNESS = new Dimension(8f, 7),          
            SP_EMDOUBLEBARHEIGHT = new Dimension(60f, 7),            
            SP_EMCURLYBRACEHEIGHT = new Dimension(70f, 7),             
            
            SP_EMTILDEHEIGHT = new Dimension(80f, 7),            
            
            SP_EMRAMPHEIGHT = new Dimension(80f, 7),            
            SP_EMRAMPWIDTH = new Dimension(300f, 7),            
            
            SP_EMARROWHEADWIDTH = new Dimension(50f, 7),
            SP_EMARROWHEADDEPTH = new Dimension(12f, 7),
            SP_EMARROWHEADHEIGHT = new Dimension(16f, 7),
            SP_EMARROWTHICKNESS = new Dimension(8f, 7),
            SP_EMLONGARROWOVERHANG = new Dimension(150f, 7),
            
            SP_EMSHORTARROWUNDERHANG = new Dimension(90f, 7),

            SP_EMDUOARROWHEADHEIGHT = new Dimension(80f, 7),            
            SP_EMDUOARROWHEADWIDTH = new Dimension(60f, 7),            
            SP_EMDUOARROWTAILHEIGHT = new Dimension(50f, 7),            
            SP_EMCROSSOVERHANG = new Dimension(5f, 7),       
            SP_MATRIXROWMARGIN = new Dimension(0.2f, 6),
            SP_MATRIXCOLUMNMARGIN = new Dimension(1.5f, 6),
            SP_ROWMARGIN = new Dimension(0.8f, 6);

    public static float
            SP_ANGLEBRACERATIO = 4.8f,
            SP_GENERALSUBRATIO = 0.5f,
            SP_LARGEOPALIGNMENT = 0.5f, 
            // sizes
            SZ_FULL = 240f,
            SZ_LARGEOP = 1.35f,
            SZ_LARGE = 1.35f,
            SZ_SCRIPT1 = 0.7f,
            SZ_SCRIPT2 = 0.5f,
            SP_BASICSPACE = 30f,
            SP_SCRIPTSPACE = 5f;
    
    // fonts
    public static Font[]
    F_DEFAULT, F_TEXT, F_LARGEOP, F_OP, F_FUNCTION, F_IDENTIFIER, F_NUMBER, F_STRING, F_LETTER;
    
    /**
     * Consecutive values from 0 (largest) to 3 (smallest), so code can step one level smaller by
     * adding 1; keep the order if levels are added.
     */
    public final static short FS_LARGE = 0;
    public final static short FS_NORMAL = 1;
    public final static short FS_SUBSCRIPT = 2;
    public final static short FS_SUBSUBSCRIPT = 3;
    
    /**
     * These action fields have no initializers, so each stays null until assigned; calling one
     * earlier throws NullPointerException.
     */
    public static FenceAction[] actFence;
    public static FractionAction actFractionFraction,
        actFractionDivision,
        actFractionDivisionNoBar,
        actFractionSlashFraction,
        actFractionSmallDivision,
        actFractionSmallFraction;
    public static RootAction actRootRoot,
        actRootRootN,
        actRootLongDivision;   
    public static SubSupAction 
        actSubSupSub,
        actSubSupSuper,
        actSubSupSubSuper,

        actSubSupSubOnly,
        actSubSupSuperOnly,

        actSubSupSubSuperOnly,
        actSubSupLeftSubOnly,
        actSubSupLeftSuperOnly,
        actSubSupLeftSubSuperOnly,

        actSubSupSubLarge,
        actSubSupSuperLarge,
        actSubSupSubSuperLarge;

    public static OverUnderAction
        actOverUnderOver,
        actOverUnderUnder,
        actOverUnderOverUnder,
        actOverUnderOverLarge,
        actOverUnderUnderLarge,
        actOverUnderOverUnderLarge;

    public static EmbellishedAction 
        actEmbellishedTopBar,
        actEmbellishedTopDoubleBar,
        actEmbellishedBottomBar,
        actEmbellishedBottomDoubleBar,
        actEmbellishedTopCurly,
        actEmbellishedMiddleCurlyUp,
        actEmbellishedMiddleCurlyDn,
        actEmbellishedBottomCurly,
        actEmbellishedTopPrnt,
        actEmbellishedMiddlePrntUp,
        actEmbellishedMiddlePrntDn,
        actEmbellishedBottomPrnt,
        actEmbellishedTopBracket,
        actEmbellishedMiddleBracketUp,
        actEmbellishedMiddleBracketDn,
        actEmbellishedBottomBracket,
        actEmbellishedTopTilde,
        actEmbellishedTopConstRamp,
        actEmbellishedTopRamp,
        actEmbellishedTopTriangle,
        actEmbellishedTopCross,
        actEmbellishedTopCrossHoriz,
        actEmbellishedTopCrossHorizDouble,
        actEmbellishedTopCrossVert,
        actEmbellishedTopCrossVertDouble,
        actEmbellishedTopCrossSlash,
        actEmbellishedTopCrossBackSlash;
    public static ShortArrowAction
        actEmbellishedTopShortLeftArrow,
        actEmbellishedTopShortRightArrow,
        actEmbellishedTopShortLeftRightArrow,
        actEmbellishedTopShortLeftSingleArrow,
        actEmbellishedTopShortRightSingleArrow,
        actEmbellishedBottomShortLeftArrow,
        actEmbellishedBottomShortRightArrow,
        actEmbellishedBottomShortLeftRightArrow,
        actEmbellishedBottomShortLeftSingleArrow,
        actEmbellishedBottomShortRightSingleArrow;
    public static LongArrowAction
        actEmbellishedTopLongLeftArrow,
        actEmbellishedTopLongRightArrow,
        actEmbellishedTopLongLeftRightArrow,
        actEmbellishedTopLongLongArrow,
        actEmbellishedTopLongShortArrow,
        actEmbellishedTopLongLongSingleArrow,
        actEmbellishedTopLongShortSingleArrow,
        actEmbellishedTopLongLeftDuoArrow,
        actEmbellishedTopLongRightDuoArrow,
        actEmbellishedTopLongLeftRightDuoArrow,

        actEmbellishedBottomLongLeftArrow,
        actEmbellishedBottomLongRightArrow,
        actEmbellishedBottomLongLeftRightArrow,
        actEmbellishedBottomLongLongArrow,
        actEmbellishedBottomLongShortArrow,
        actEmbellishedBottomLongLongSingleArrow,
        actEmbellishedBottomLongShortSingleArrow,
        actEmbellishedBottomLongLeftDuoArrow,
        actEmbellishedBottomLongRightDuoArrow,
        actEmbellishedBottomLongLeftRightDuoArrow,

        actEmbellishedMiddleLongLeftArrow,
        actEmbellishedMiddleLongRightArrow,
        actEmbellishedMiddleLongLeftRightArrow,
        actEmbellishedMiddleLongLongArrow,
        actEmbellishedMiddleLongShortArrow,
        actEmbellishedMiddleLongLongSingleArrow,
        actEmbellishedMiddleLongShortSingleArrow,
        actEmbellishedMiddleLongLeftDuoArrow,
        actEmbellishedMiddleLongRightDuoArrow,
        actEmbellishedMiddleLongLeftRightDuoArrow;

    public static SubSupSumAction
        actSumWithNone,
        actSumWithSub,
        actSumWithSup,
        actSumWithSubSup,

        actUnionWithNone,
        actUnionWithSub,
        actUnionWithSup,
        actUnionWithSubSup,
        
        actIntersectWithNone,
        actIntersectWithSub,
        actIntersectWithSup,
        actIntersectWithSubSup,

        actProductWithNone,
        actProductWithSub,
        actProductWithSup,
        actProductWithSubSup,

        actCoproductWithNone,
        actCoproductWithSub,
        actCoproductWithSup,
        actCoproductWithSubSup;

    public static OverUnderSumAction
        actSumWithOver,
        actSumWithUnder,
        actSumWithOverUnder,
        
        actUnionWithOver,
        actUnionWithUnder,
        actUnionWithOverUnder,

        actIntersectWithOver,
        actIntersectWithUnder,
        actIntersectWithOverUnder,
        
        actProductWithOver,
        actProductWithUnder,
        actProductWithOverUnder,

        actCoproductWithOver,
        actCoproductWithUnder;
    
    /**
     * Inserts a fraction at the caret. The opCode given at construction picks the fraction layout
     * and is passed to the document unchanged.
     */
    public static class FractionAction extends EquationAction {
        protected int opCode;
        public FractionAction(String name, int opCode) {
            super(name);
            this.opCode = opCode;
            // Registers every instance in this class's own ALL list. Constructing the same action
            // twice lists it twice, and listed actions are never released.
            ALL.add(this);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing when the event cannot be tied to an equation editor.
            JMathEditor edit = getEquationEditor(e);
            if (edit == null) return;
            // The cast assumes the editor's document is an EquationDocument; any other document
            // type throws ClassCastException here.
            EquationDocument doc = (EquationDocument) edit.getDocument();
            try {
                // The caret is read before the insert, so p stays the insertion point however the
                // insert moves the caret.
                int p = edit.getCaretPosition();
                // Only the foreground colour is taken from the current input attributes; font,
                // size and other input styles are not passed to the new element.
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setForeground(attrs, 
                        StyleConstants.getForeground(edit.getInputAttributes()));
                doc.insertFraction(p, attrs, opCode);
                // The caret is placed one position past the insertion point, measured from p
                // rather than from where the insert left it.
                edit.setCaretPosition(p + 1);
                edit.requestFocus();
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
        /**
         * Each action subclass declares its own ALL. Inside that subclass's constructor the simple
         * name refers to its own list, so a fraction action is never added to another class's
         * list.
         */
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }

    /**
     * Same steps as FractionAction, but inserts a root; opCode picks the root variant.
     */
    public static class RootAction extends EquationAction {
        protected int opCode;
        public RootAction(String name, int opCode) {
            super(name);
            this.opCode = opCode;
            ALL.add(this);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            JMathEditor edit = getEquationEditor(e);
            // Does nothing when no equation editor is tied to the event.
            if (edit == null) return;

            EquationDocument doc = (EquationDocument) edit.getDocument();
            try {
                int p = edit.getCaretPosition();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setForeground(attrs, 
                        StyleConstants.getForeground(edit.getInputAttributes()));
                // The caret was read before this insert, so p + 1 below is measured from the
                // insertion point.
                doc.insertRoot(p, attrs, opCode);
                edit.setCaretPosition(p + 1);
                edit.requestFocus();
            } catch (BadLocationException ex) {
                // Failure is only printed; caret and focus stay unchanged.
                ex.printStackTrace();
            }
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }

    /**
     * Adds no behaviour to EmbellishedAction. It only keeps short-arrow actions in a separate ALL
     * list so they can be listed on their own.
     */
    public static class ShortArrowAction extends EmbellishedAction {
        public ShortArrowAction(String name, EmStyle embStyle) {
            super(name, embStyle);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }
    /**
     * Same as ShortArrowAction, but keeps long-arrow actions in their own list.
     */
    public static class LongArrowAction extends EmbellishedAction {
        public LongArrowAction(String name, EmStyle embStyle) {
            super(name, embStyle);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }

    /**
     * Adds no behaviour of its own. It keeps the big-operator sub/superscript actions in their own
     * ALL list, apart from other OpWithSubSupAction instances.
     */
    public static class SubSupSumAction extends OpWithSubSupAction {
        public SubSupSumAction(String name, int elementCode, int opCode) {
            super(name, elementCode, opCode);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }

    /**
     * Same as SubSupSumAction, but for over/under placement: it only adds registration in a
     * separate list.
     */
    public static class OverUnderSumAction extends OpWithOverUnderAction {
        public OverUnderSumAction(String name, int elementCode, int opCode) {
            super(name, elementCode, opCode);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }
}
