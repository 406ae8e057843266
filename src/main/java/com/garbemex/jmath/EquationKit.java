package com.garbemex.jmath;

import com.garbemex.jmath.view.DocumentView;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.PNGEncodeParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extends the RTF kit but replaces its read and write paths: the overridden read and write methods
 * use an XHTML page that carries the equation XML, and RTF output comes only from writeRTF, as an
 * embedded picture. Most state here is static and shared by every kit and editor in the JVM. Only
 * currentLeaf, currentRow, the input attribute set and its tracker belong to one instance.
 */
public class EquationKit extends RTFEditorKit {
    
    /**
     * License state is static, so the last check run by any constructor decides it for every kit.
     * isDemo is set when the demo class is found in checkLicense, or when no key is present in
     * checkAppLicense.
     */
    private static boolean isDemo = false;
    /**
     * Defaults that checkLicense replaces with the matching child elements of the license file.
     * When the decoded key does not match they are reset to demo values, with licType set to Eval
     * rather than back to Demo.
     */
    public static String licCompany = "Demo";
    public static String licSerial = "Demo";
    /**
     * The encoded key. checkAppLicense reads this field directly, so in application mode it has to
     * be set before a kit is constructed.
     */
    public static String licKey = "";
    public static String licType = "Demo";
    public static String licSite = "vendor.example";
    /**
     * Read by isLicensed. It starts false and only turns true when a key passes one of the two
     * checks, or on Linux in application mode.
     */
    private static boolean licValid = false;
    
    /**
     * Chooses the check the constructor runs: false reads the license file, true judges licKey and
     * the evaluation period instead.
     */
    public static boolean isApp = false;
    /**
     * Evaluation start as read by checkAppLicense: the year in the first four characters, the
     * month in the next two and the day in the two after. When no key is set and this is empty,
     * the evaluation counts as ended.
     */
    public static String evalStart = "";
    /**
     * Set by checkAppLicense once more than thirty days have passed since evalStart, or at once
     * when evalStart is empty; nothing here clears it again.
     */
    public static boolean endOfEval = false;

    /**
     * Only recorded, not applied. loadStyleSettings assigns it by name match without touching any
     * font, while setTheme applies the theme's faces first and then stores it here.
     */
    public static Theme theme = null;
    /**
     * Fonts loaded by cacheFont, keyed by the face name they were registered under.
     * isFontAvailable and setDepoFont look here when the system has no family of that name. A
     * concurrent map, so reads and puts from different threads need no extra locking.
     */
    public static Map<String, Font> fontCache = new ConcurrentHashMap<String, Font>();

    /**
     * Checked by install. When false, no property file from APP_FOLDER is read and the static
     * defaults stay in force.
     */
    public static boolean LOAD_SETTINGS_FROM_FILE = true;
    public static boolean SVG_USE_WEB_FONTS = true;
    public static String WEB_FONT_FOLDER = "";
    /**
     * The current directory until a kit is constructed. Each constructor overwrites it with the
     * per-user folder, and every settings loader builds its file path from it.
     */
    public static String APP_FOLDER = ".";
    /**
     * Set from dpi_for_png by loadImpexSettings, but writePNG takes its resolution as a parameter,
     * so a caller has to pass this value on itself.
     */
    public static int PNG_DPI = 300;
    /**
     * Passed unchanged to EmfGraphics by getEMFBytes, so it affects both writeEMF and writeRTF.
     */
    public static boolean EMF_TEXT_TO_PATH = true;

    // spacing values; the second argument selects how the first one is interpreted
    public static Dimension
            SP_OPWITHSUBSUPGAP = new Dimension(16f, StyleConstantsExt.UNIT_TWIPS),
            SP_OPWITHSUBSUPSUPERSHIFT = new Dimension(0.5f, StyleConstantsExt.UNIT_PERCENT),
            SP_OPWITHSUBSUPSUBSHIFT = new Dimension(0.45f, StyleConstantsExt.UNIT_PERCENT),
            SP_SUBSUPSUPERSHIFT = new Dimension(0.55f, StyleConstantsExt.UNIT_PERCENT),
            SP_SUBSUPSUBSHIFT = new Dimension(0.4f, StyleConstantsExt.UNIT_PERCENT),
            SP_SUBSUPMAXGAP = new Dimension(0.08f, StyleConstantsExt.UNIT_PERCENT),
            SP_OPWITHOVERUNDERGAP = new Dimension(20f, StyleConstantsExt.UNIT_TWIPS),
            SP_OVERUNDERGAP = new Dimension(18f, StyleConstantsExt.UNIT_TWIPS),
            SP_FRACTIONGAP = new Dimension(0.2f, StyleConstantsExt.UNIT_PERCENT),
            SP_SLASHGAP = new Dimension(0.1f, StyleConstantsExt.UNIT_PERCENT),
            SP_FRACTIONOVERHANG = new Dimension(0.08f, StyleConstantsExt.UNIT_PERCENT),
            SP_FRACTIONTHICKNESS = new Dimension(8f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBFRACTIONTHICKNESS = new Dimension(5f, StyleConstantsExt.UNIT_TWIPS),
            SP_ROOTTOP = new Dimension(0.25f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTLEFT = new Dimension(0.05f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTBOTTOM = new Dimension(0.01f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTRIGHT = new Dimension(0.05f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTWIDTH = new Dimension(157f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBROOTWIDTH = new Dimension(70f, StyleConstantsExt.UNIT_TWIPS),
            SP_LONGDIVISIONWIDTH = new Dimension(30f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBLONGDIVISIONWIDTH = new Dimension(15f, StyleConstantsExt.UNIT_TWIPS),
            SP_LONGDIVISIONBOTTOM = new Dimension(0.15f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTNWIDTHLARGE = new Dimension(0.38f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTNWIDTHSMALL = new Dimension(0.15f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTNHEIGHTLARGE = new Dimension(0.38f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTNHEIGHTSMALL = new Dimension(0.05f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTNRIGHT = new Dimension(0.5f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROOTNBOTTOM = new Dimension(0.2f, StyleConstantsExt.UNIT_PERCENT),

            SP_ROOTTHICKNESS = new Dimension(15f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBROOTTHICKNESS = new Dimension(10f, StyleConstantsExt.UNIT_TWIPS),
            SP_FENCEOVERHANG = new Dimension(0f, StyleConstantsExt.UNIT_PERCENT),
            SP_FUNCTIONSPACE = new Dimension(25f, StyleConstantsExt.UNIT_TWIPS),
            SP_FENCEGAP = new Dimension(0.1f, StyleConstantsExt.UNIT_PERCENT),
            SP_FENCETHICKNESS = new Dimension(18f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBFENCETHICKNESS = new Dimension(10f, StyleConstantsExt.UNIT_TWIPS),
            SP_BRACKETWIDTH = new Dimension(70f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBBRACKETWIDTH = new Dimension(35f, StyleConstantsExt.UNIT_TWIPS),
            SP_CURLYWIDTH = new Dimension(100f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBCURLYWIDTH = new Dimension(40f, StyleConstantsExt.UNIT_TWIPS),
            
            SP_PARENTHESISWIDTH = new Dimension(100f, StyleConstantsExt.UNIT_TWIPS),
            SP_SUBPARENTHESISWIDTH = new Dimension(50f, StyleConstantsExt.UNIT_TWIPS),
            
            SP_PARENTHESISCAPWIDTH = new Dimension(10f, StyleConstantsExt.UNIT_TWIPS),
            
            SP_BARTHICKNESS = new Dimension(10f, StyleConstantsExt.UNIT_TWIPS),             
            SP_BARWIDTH = new Dimension(60f, StyleConstantsExt.UNIT_TWIPS),             
            SP_DOUBLEBARGAP = new Dimension(40f, StyleConstantsExt.UNIT_TWIPS),             
            SP_SUBBARWIDTH = new Dimension(30f, StyleConstantsExt.UNIT_TWIPS),             
            SP_SUBDOUBLEBARGAP = new Dimension(20f, StyleConstantsExt.UNIT_TWIPS),             
            SP_BASICLINETHICKNESS = new Dimension(10f, StyleConstantsExt.UNIT_TWIPS),    
            SP_CURLYBRACETHICKNESS = SP_FENCETHICKNESS, 
            SP_SUBCURLYBRACETHICKNESS = SP_SUBFENCETHICKNESS,             
            SP_CURLYBRACECAPWIDTH = new Dimension(12f, StyleConstantsExt.UNIT_TWIPS),             

            SP_EMBELLISHGAP = new Dimension(30f, StyleConstantsExt.UNIT_TWIPS),
            
            SP_EMBARTHICKNESS = new Dimension(15f, StyleConstantsExt.UNIT_TWIPS),          
            SP_EMSUBBARTHICKNESS = new Dimension(8f, StyleConstantsExt.UNIT_TWIPS),          
            SP_EMDOUBLEBARHEIGHT = new Dimension(60f, StyleConstantsExt.UNIT_TWIPS),            
            SP_EMCURLYBRACEHEIGHT = new Dimension(70f, StyleConstantsExt.UNIT_TWIPS),             
            
            SP_EMTILDEHEIGHT = new Dimension(80f, StyleConstantsExt.UNIT_TWIPS),            
            
            SP_EMRAMPHEIGHT = new Dimension(80f, StyleConstantsExt.UNIT_TWIPS),            
            SP_EMRAMPWIDTH = new Dimension(300f, StyleConstantsExt.UNIT_TWIPS),            
            
            SP_EMARROWHEADWIDTH = new Dimension(50f, StyleConstantsExt.UNIT_TWIPS),
            SP_EMARROWHEADDEPTH = new Dimension(12f, StyleConstantsExt.UNIT_TWIPS),
            SP_EMARROWHEADHEIGHT = new Dimension(16f, StyleConstantsExt.UNIT_TWIPS),
            SP_EMARROWTHICKNESS = new Dimension(8f, StyleConstantsExt.UNIT_TWIPS),
            SP_EMLONGARROWOVERHANG = new Dimension(150f, StyleConstantsExt.UNIT_TWIPS),
            
            SP_EMSHORTARROWUNDERHANG = new Dimension(90f, StyleConstantsExt.UNIT_TWIPS),

            SP_EMDUOARROWHEADHEIGHT = new Dimension(80f, StyleConstantsExt.UNIT_TWIPS),            
            SP_EMDUOARROWHEADWIDTH = new Dimension(60f, StyleConstantsExt.UNIT_TWIPS),            
            SP_EMDUOARROWTAILHEIGHT = new Dimension(50f, StyleConstantsExt.UNIT_TWIPS),            
            SP_EMCROSSOVERHANG = new Dimension(5f, StyleConstantsExt.UNIT_TWIPS),       
            SP_MATRIXROWMARGIN = new Dimension(0.2f, StyleConstantsExt.UNIT_PERCENT),
            SP_MATRIXCOLUMNMARGIN = new Dimension(1.5f, StyleConstantsExt.UNIT_PERCENT),
            SP_ROWMARGIN = new Dimension(0.8f, StyleConstantsExt.UNIT_PERCENT);

    /**
     * Plain floats rather than Dimensions. SZ_FULL and SP_BASICSPACE are in twips, twenty per
     * point, as SizeSetting.setValue multiplies entered points by 20: 240 is 12 pt and 30 is 1.5
     * pt. The SZ_ ratios scale the base font for the four levels and for large operators; with the
     * defaults a subscript gets 240 × 0.7 = 168.
     */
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
     * Indices into each F_ font table as setDepoFont fills it: 0 is the base size times SZ_LARGE,
     * 1 the base, 2 the base times SZ_SCRIPT1 and 3 the base times SZ_SCRIPT2. getDepoFont clamps
     * any requested level into 0 to 3.
     */
    public final static short FS_LARGE = 0;
    public final static short FS_NORMAL = 1;
    public final static short FS_SUBSCRIPT = 2;
    public final static short FS_SUBSUBSCRIPT = 3;

    /**
     * The action fields below are created once in the static block and shared by every editor;
     * setKeymapForDefaultOps binds several of these same instances to keys.
     */
    public static FenceAction[] actFence;
    public static FractionAction actFractionFraction,
        actFractionDivision,
        actFractionDivisionNoBar,
        actFractionSlashFraction,
        actFractionSmallDivision,
        actFractionSmallFraction;
    /**
     * Three root forms that share RootAction and differ only in the element code handed to
     * insertRoot.
     */
    public static RootAction actRootRoot,
        actRootRootN,
        actRootLongDivision;   
    /**
     * Sub and superscript actions. The static block varies the element code, the large flag and
     * the left or right position between them.
     */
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

    /**
     * Three over/under element codes, each built once plain and once with the large flag set.
     */
    public static OverUnderAction
        actOverUnderOver,
        actOverUnderUnder,
        actOverUnderOverUnder,
        actOverUnderOverLarge,
        actOverUnderUnderLarge,
        actOverUnderOverUnderLarge;

    /**
     * 27 decorations built from EmStyle values. The short and long arrow groups below use
     * subclasses of EmbellishedAction that behave the same and keep their own lists as well.
     */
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
    /**
     * Ten short arrows, five above and five below.
     */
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
    /**
     * Thirty long arrows: the same ten shapes placed at the top, the bottom and the middle.
     */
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

    /**
     * Sub and superscript forms of the big operators. The And and Or families further down are
     * declared one per line but built the same way in the static block.
     */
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

    /**
     * Over and under forms of the same operators, built with OverUnderSumAction.
     */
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
	/**
	 * Integral forms. Each integral kind has seven actions, four sub/super and three over/under,
	 * matching the operator families above.
	 */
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
	/**
	 * 43 slots, two of which stay null; see the static block.
	 */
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
	/**
	 * Symbol tables filled by code-point loops or code lists in the static block. An entry's index
	 * is part of its action name, e.g. symbol_op_12, and so of its icon file name and any
	 * keymap.properties entry.
	 */
	public static SymbolAction[] actSymbolGrkSmall;
	public static SymbolAction[] actSymbolGrkLarge;
	public static SymbolAction[] actSymbolArrow;
	public static SymbolAction[] actSymbolShape;
	public static SymbolAction[] actSymbolOp;
	public static SymbolAction[] actSymbolOpBasic;
	public static SymbolAction[] actSymbolOpBasic2;
	public static SymbolAction[] actSymbolLetters;
	/**
	 * Merged into the inherited action list by getActions. The break and delete actions carry the
	 * standard action names, so they take the place of the default ones there.
	 */
	private static final Action[] defaultActions;

	/**
	 * Caret state of the editor this kit is installed in, updated by AttributeTracker and cleared
	 * by deinstall. currentRow is also the fallback for inputAttributes, so one kit installed in
	 * two editors would mix their rows.
	 */
	Element currentLeaf;
	Element currentRow;
	
	/* object representing the attributes of the incoming text */
	MutableAttributeSet inputAttributes;
	
	/* updater that keeps the input attributes current */
	private AttributeTracker inputAttributeUpdater;

    static {
        // Initialize size settings and fonts

        new SizeSetting(null, "General sub ratio", "sp_generalsubratio");
        // A setting with no Dimension names one of the static floats through its group string,
        // which SizeSetting.setValue and getValue switch on. The constructor reads the current
        // value as the factory default, before any settings file is loaded, and registers the
        // setting under its display name.
        new SizeSetting(null, "Base font size", "sz_full");
        new SizeSetting(null, "Large op size", "sz_largeop");
        new SizeSetting(null, "Large font size", "sz_large");
        new SizeSetting(null, "Subscript font size", "sz_script1");
        new SizeSetting(null, "Sub-subscript font size", "sz_script2");
        new SizeSetting(null, "Space width", "sp_basicspace");

        // Dimension-backed settings change the shared Dimension object in place, so every layout
        // that reads the field sees the new value. For them the group is only a label that
        // setValue ignores, and several entries share one, as these three do. Dimensions never
        // registered here, such as SP_SUBSUPMAXGAP, cannot be changed from size.properties.
        new SizeSetting(SP_OPWITHSUBSUPGAP, "Large op with sub/super gap",
                        "opwithsubsup");
        new SizeSetting(SP_OPWITHSUBSUPSUPERSHIFT,
                        "Large op with sub/super super-script shift",
                        "opwithsubsup");
        new SizeSetting(SP_OPWITHSUBSUPSUBSHIFT,
                        "Large op with sub/super sub-script shift",
                        "opwithsubsup");
        new SizeSetting(SP_SUBSUPSUPERSHIFT, "Super-script shift", "subsup");
        new SizeSetting(SP_SUBSUPSUBSHIFT, "Sub-script shift", "subsup");

        new SizeSetting(SP_OPWITHOVERUNDERGAP,
                        "Large op with over/under, over-under script gap",
                        "opwithoverunder");
        new SizeSetting(SP_OVERUNDERGAP, "Over-under script gap", "overunder");

        // Keys in size.properties are these display names, so renaming a setting here means a
        // saved value under the old name is no longer found.
        new SizeSetting(SP_FRACTIONGAP, "Fraction gap", "fraction");
        new SizeSetting(SP_FUNCTIONSPACE, "Function spacing", "function");
        new SizeSetting(SP_SLASHGAP, "Slash gap", "fraction");
        new SizeSetting(SP_FRACTIONOVERHANG, "Fraction overhang", "fraction");
        new SizeSetting(SP_FRACTIONTHICKNESS, "Fraction thickness", "fraction");
        new SizeSetting(SP_SUBFRACTIONTHICKNESS, "Sub-Fraction thickness", "fraction");

        new SizeSetting(SP_ROOTTOP, "Root top gap", "root");
        new SizeSetting(SP_ROOTLEFT, "Root left gap", "root");
        new SizeSetting(SP_ROOTBOTTOM, "Root bottom gap", "root");
        new SizeSetting(SP_ROOTRIGHT, "Root right gap", "root");
        new SizeSetting(SP_ROOTTHICKNESS, "Root thickness", "root");
        new SizeSetting(SP_SUBROOTTHICKNESS, "Sub-Root thickness", "root");

        new SizeSetting(SP_FENCEOVERHANG, "Fence overhang", "fence");
        new SizeSetting(SP_FENCEGAP, "Fence gap", "fence");
        new SizeSetting(SP_FENCETHICKNESS, "Fence thickness", "fence");
        new SizeSetting(SP_SUBFENCETHICKNESS, "Sub-Fence thickness", "fence");
        new SizeSetting(SP_BASICLINETHICKNESS, "Basic line thickness", "all");
        new SizeSetting(SP_EMBELLISHGAP, "Embellishment gap", "embellish");

        new SizeSetting(SP_MATRIXROWMARGIN, "Matrix row margin", "matrix");
        new SizeSetting(SP_MATRIXCOLUMNMARGIN, "Matrix column margin", "matrix");

        {
            // Each table has one slot per FS_ level. The tables must exist before the setDepoFont
            // calls at the end of this block, which fill all four slots of each.
            F_DEFAULT = new Font[4];
            F_TEXT = new Font[4];
            F_LARGEOP = new Font[4];
            F_OP = new Font[4];
            F_FUNCTION = new Font[4];
            F_IDENTIFIER = new Font[4];
            F_NUMBER = new Font[4];
            F_STRING = new Font[4];
            F_LETTER = new Font[4];

            // 33 fences, indices 0 to 32. The place of the argument that is not NONE matches the
            // word in the name: first for left, second for right and third for middle. Entries 0
            // to 15 set the first two together, and the last entry sets all three.
            actFence = new FenceAction[32 + 1];
            actFence[ 0] = new FenceAction("fence_parenthesis",
                            new FenceStyle(FenceStyle.PARENTHESIS, FenceStyle.PARENTHESIS, FenceStyle.NONE));
            actFence[ 1] = new FenceAction("fence_curlybrace",
                            new FenceStyle(FenceStyle.CURLYBRACE, FenceStyle.CURLYBRACE, FenceStyle.NONE));
            actFence[ 2] = new FenceAction("fence_anglebrace",
                            new FenceStyle(FenceStyle.ANGLEBRACE, FenceStyle.ANGLEBRACE, FenceStyle.NONE));
            actFence[ 3] = new FenceAction("fence_bracket",
                            new FenceStyle(FenceStyle.BRACKET, FenceStyle.BRACKET, FenceStyle.NONE));
            actFence[ 4] = new FenceAction("fence_single_bar",
                            new FenceStyle(FenceStyle.SINGLEBAR, FenceStyle.SINGLEBAR, FenceStyle.NONE));
            actFence[ 5] = new FenceAction("fence_double_bar",
                            new FenceStyle(FenceStyle.DOUBLEBAR, FenceStyle.DOUBLEBAR, FenceStyle.NONE));
            actFence[ 6] = new FenceAction("fence_bracket_top",
                            new FenceStyle(FenceStyle.BRACKETTOP, FenceStyle.BRACKETTOP, FenceStyle.NONE));
            actFence[ 7] = new FenceAction("fence_bracket_bottom",
                            new FenceStyle(FenceStyle.BRACKETBOTTOM, FenceStyle.BRACKETBOTTOM, FenceStyle.NONE));
            actFence[ 8] = new FenceAction("fence_double_bracket",
                            new FenceStyle(FenceStyle.DOUBLEBRACKET, FenceStyle.DOUBLEBRACKET, FenceStyle.NONE));
            actFence[ 9] = new FenceAction("fence_bracket_parenthesis",
                            new FenceStyle(FenceStyle.BRACKET, FenceStyle.PARENTHESIS, FenceStyle.NONE));
            actFence[10] = new FenceAction("fence_parenthesis_bracket",
                            new FenceStyle(FenceStyle.PARENTHESIS, FenceStyle.BRACKET, FenceStyle.NONE));
            actFence[11] = new FenceAction("fence_bar_angle_brace",
                            new FenceStyle(FenceStyle.SINGLEBAR, FenceStyle.ANGLEBRACE, FenceStyle.NONE));
            actFence[12] = new FenceAction("fence_angle_brace_bar",
                            new FenceStyle(FenceStyle.ANGLEBRACE, FenceStyle.SINGLEBAR, FenceStyle.NONE));
            // The two extra FenceStyle arguments, FA_LEFT or FA_RIGHT, are all that sets these
            // three entries apart; all three use the same bracket shape on both sides.
            actFence[13] = new FenceAction("fence_left_bracket_bracket",
                            new FenceStyle(FenceStyle.BRACKET, FenceStyle.BRACKET, FenceStyle.NONE, FenceStyle.FA_LEFT, FenceStyle.FA_LEFT));
            actFence[14] = new FenceAction("fence_right_bracket_bracket",
                            new FenceStyle(FenceStyle.BRACKET, FenceStyle.BRACKET, FenceStyle.NONE, FenceStyle.FA_RIGHT, FenceStyle.FA_RIGHT));
            actFence[15] = new FenceAction("fence_bracket_bracket_reverse",
                            new FenceStyle(FenceStyle.BRACKET, FenceStyle.BRACKET, FenceStyle.NONE, FenceStyle.FA_RIGHT, FenceStyle.FA_LEFT));

            actFence[16] = new FenceAction("fence_left_parenthesis",
                           new FenceStyle(FenceStyle.PARENTHESIS, FenceStyle.NONE, FenceStyle.NONE));
            actFence[17] = new FenceAction("fence_left_curly_brace",
                           new FenceStyle(FenceStyle.CURLYBRACE, FenceStyle.NONE, FenceStyle.NONE));
            actFence[18] = new FenceAction("fence_left_angle_brace",
                           new FenceStyle(FenceStyle.ANGLEBRACE, FenceStyle.NONE, FenceStyle.NONE));
            actFence[19] = new FenceAction("fence_left_bracket",
                           new FenceStyle(FenceStyle.BRACKET, FenceStyle.NONE, FenceStyle.NONE));
            actFence[20] = new FenceAction("fence_left_single_bar",
                           new FenceStyle(FenceStyle.SINGLEBAR, FenceStyle.NONE, FenceStyle.NONE));
            actFence[21] = new FenceAction("fence_left_double_bar",
                           new FenceStyle(FenceStyle.DOUBLEBAR, FenceStyle.NONE, FenceStyle.NONE));
            actFence[22] = new FenceAction("fence_left_double_bracket",
                           new FenceStyle(FenceStyle.DOUBLEBRACKET, FenceStyle.NONE, FenceStyle.NONE));
            actFence[23] = new FenceAction("fence_right_parenthesis",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.PARENTHESIS, FenceStyle.NONE));
            actFence[24] = new FenceAction("fence_right_curly_brace",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.CURLYBRACE, FenceStyle.NONE));
            actFence[25] = new FenceAction("fence_right_angle_brace",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.ANGLEBRACE, FenceStyle.NONE));
            actFence[26] = new FenceAction("fence_right_bracket",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.BRACKET, FenceStyle.NONE));
            actFence[27] = new FenceAction("fence_right_single_bar",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.SINGLEBAR, FenceStyle.NONE));
            actFence[28] = new FenceAction("fence_right_double_bar",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.DOUBLEBAR, FenceStyle.NONE));
            actFence[29] = new FenceAction("fence_right_double_bracket",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.DOUBLEBRACKET, FenceStyle.NONE));
            actFence[30] = new FenceAction("fence_middle_bar",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.NONE, FenceStyle.SINGLEBAR));
            actFence[31] = new FenceAction("fence_middle_double_bar",
                           new FenceStyle(FenceStyle.NONE, FenceStyle.NONE, FenceStyle.DOUBLEBAR));
            actFence[32] = new FenceAction("fence_angle_bar_angle",
                           new FenceStyle(FenceStyle.ANGLEBRACE, FenceStyle.ANGLEBRACE, FenceStyle.SINGLEBAR));

            // The element code goes unchanged to insertFraction, so these six actions differ only
            // in their name and that code.
            actFractionFraction = new FractionAction("fraction", StyleConstantsExt.E_FRACTION);
            actFractionDivision = new FractionAction("division", StyleConstantsExt.E_DIVISION);
            actFractionDivisionNoBar = new FractionAction("division_no_bar", StyleConstantsExt.E_DIVISIONNOBAR);
            actFractionSlashFraction = new FractionAction("slash_fraction", StyleConstantsExt.E_SLASHFRACTION);
            actFractionSmallDivision = new FractionAction("small_division", StyleConstantsExt.E_SMALLDIVISION);
            actFractionSmallFraction = new FractionAction("small_fraction", StyleConstantsExt.E_SMALLFRACTION);

            // As with fractions, only the element code passed to insertRoot tells these three
            // apart.
            actRootRoot = new RootAction("root", StyleConstantsExt.E_ROOT);
            actRootRootN = new RootAction("root_with_indice", StyleConstantsExt.E_ROOTN);
            actRootLongDivision = new RootAction("long_division", StyleConstantsExt.E_LONGDIVISION);

            // Sub/super codes are 20-25. The left variants reuse 23-25 with SSP_LEFT in place of
            // SSP_RIGHT. The large variants reuse 20-22 with true as the third argument.
            actSubSupSub = new SubSupAction("ss_subscript", StyleConstantsExt.E_SUB, false, StyleConstantsExt.SSP_RIGHT);
            actSubSupSuper = new SubSupAction("ss_superscript", StyleConstantsExt.E_SUP, false, StyleConstantsExt.SSP_RIGHT);
            actSubSupSubSuper = new SubSupAction("ss_sub_superscript", StyleConstantsExt.E_SUBSUP, false, StyleConstantsExt.SSP_RIGHT);
            actSubSupSubOnly = new SubSupAction("ss_subscript_only", StyleConstantsExt.E_SUBONLY, false, StyleConstantsExt.SSP_RIGHT);
            actSubSupSuperOnly = new SubSupAction("ss_superscript_only", StyleConstantsExt.E_SUPONLY, false, StyleConstantsExt.SSP_RIGHT);
            actSubSupSubSuperOnly = new SubSupAction("ss_sub_superscript_only", StyleConstantsExt.E_SUBSUPONLY, false, StyleConstantsExt.SSP_RIGHT);
            actSubSupLeftSubOnly = new SubSupAction("ss_left_subscript_only", StyleConstantsExt.E_SUBONLY, false, StyleConstantsExt.SSP_LEFT);
            actSubSupLeftSuperOnly = new SubSupAction("ss_left_superscript_only", StyleConstantsExt.E_SUPONLY, false, StyleConstantsExt.SSP_LEFT);
            actSubSupLeftSubSuperOnly = new SubSupAction("ss_left_sub_superscript_only", StyleConstantsExt.E_SUBSUPONLY, false, StyleConstantsExt.SSP_LEFT);
            actSubSupSubLarge = new SubSupAction("ss_subscript_large", StyleConstantsExt.E_SUB, true, StyleConstantsExt.SSP_RIGHT);
            actSubSupSuperLarge = new SubSupAction("ss_superscript_large", StyleConstantsExt.E_SUP, true, StyleConstantsExt.SSP_RIGHT);
            actSubSupSubSuperLarge = new SubSupAction("ss_sub_superscript_large", StyleConstantsExt.E_SUBSUP, true, StyleConstantsExt.SSP_RIGHT);

            // The boolean is the isLarge flag that OverUnderAction passes to insertOverUnder. Each
            // of the three codes appears once plain and once large.
            actOverUnderOver = new OverUnderAction("ou_over_script", StyleConstantsExt.E_OVER, false);
            actOverUnderUnder = new OverUnderAction("ou_under_script", StyleConstantsExt.E_UNDER, false);
            actOverUnderOverUnder = new OverUnderAction("ou_over_under_script", StyleConstantsExt.E_OVERUNDER, false);
            actOverUnderOverLarge = new OverUnderAction("ou_over_script_large", StyleConstantsExt.E_OVER, true);
            actOverUnderUnderLarge = new OverUnderAction("ou_under_script_large", StyleConstantsExt.E_UNDER, true);
            actOverUnderOverUnderLarge = new OverUnderAction("ou_over_under_script_large", StyleConstantsExt.E_OVERUNDER, true);

            // The first three EmStyle arguments hold one decoration: first for top names, second
            // for middle names and third for bottom names. The last two are cell sizes. Top and
            // bottom entries use CELL_LARGE then CELL_NONE. Middle entries use two cells,
            // CELL_SMALL then CELL_LARGE for names ending Up and the reverse for names ending Dn.
            actEmbellishedTopBar = new EmbellishedAction("em_top_bar",
                            new EmStyle(EmStyle.SINGLEBAR, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopDoubleBar = new EmbellishedAction("em_top_double_bar",
                            new EmStyle(EmStyle.DOUBLEBAR, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomBar = new EmbellishedAction("em_bottom_bar",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.SINGLEBAR, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomDoubleBar = new EmbellishedAction("em_bottom_double_bar",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.DOUBLEBAR, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCurly = new EmbellishedAction("em_top_curly",
                            new EmStyle(EmStyle.CURLYUP, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedMiddleCurlyUp = new EmbellishedAction("em_middle_curly_up",
                            new EmStyle(EmStyle.NONE, EmStyle.CURLYUP, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_LARGE));
            actEmbellishedMiddleCurlyDn = new EmbellishedAction("em_middle_curly_dn",
                            new EmStyle(EmStyle.NONE, EmStyle.CURLYDN, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_SMALL));
            actEmbellishedBottomCurly = new EmbellishedAction("em_bottom_curly",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.CURLYDN, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopPrnt = new EmbellishedAction("em_top_prnt",
                            new EmStyle(EmStyle.PARENTHESISUP, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedMiddlePrntUp = new EmbellishedAction("em_middle_prnt_up",
                            new EmStyle(EmStyle.NONE, EmStyle.PARENTHESISUP, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_LARGE));
            actEmbellishedMiddlePrntDn = new EmbellishedAction("em_middle_prnt_dn",
                            new EmStyle(EmStyle.NONE, EmStyle.PARENTHESISDN, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_SMALL));
            actEmbellishedBottomPrnt = new EmbellishedAction("em_bottom_prnt",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.PARENTHESISDN, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopBracket = new EmbellishedAction("em_top_bracket",
                            new EmStyle(EmStyle.BRACKETUP, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedMiddleBracketUp = new EmbellishedAction("em_middle_bracket_up",
                            new EmStyle(EmStyle.NONE, EmStyle.BRACKETUP, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_LARGE));
            actEmbellishedMiddleBracketDn = new EmbellishedAction("em_middle_bracket_dn",
                            new EmStyle(EmStyle.NONE, EmStyle.BRACKETDN, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_SMALL));
            actEmbellishedBottomBracket = new EmbellishedAction("em_bottom_bracket",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.BRACKETDN, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopTilde = new EmbellishedAction("em_top_tilde",
                            new EmStyle(EmStyle.TILDE, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopConstRamp = new EmbellishedAction("em_top_constant_ramp",
                            new EmStyle(EmStyle.CONSTANTRAMP, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopRamp = new EmbellishedAction("em_top_ramp",
                            new EmStyle(EmStyle.RAMP, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopTriangle = new EmbellishedAction("em_top_triangle",
                            new EmStyle(EmStyle.TRIANGLE, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));

            // The cross and slash entries use the top slot and the CELL_LARGE, CELL_NONE pair,
            // though their names mention neither top nor bottom.
            actEmbellishedTopCross = new EmbellishedAction("em_cross",
                            new EmStyle(EmStyle.CROSS, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCrossHoriz = new EmbellishedAction("em_cross_horizontal",
                            new EmStyle(EmStyle.CROSSHORIZ, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCrossHorizDouble = new EmbellishedAction("em_cross_horizontal_double",
                            new EmStyle(EmStyle.CROSSHORIZDOUBLE, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCrossVert = new EmbellishedAction("em_cross_vertical",
                            new EmStyle(EmStyle.CROSSVERTICAL, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCrossVertDouble = new EmbellishedAction("em_cross_vertical_double",
                            new EmStyle(EmStyle.CROSSVERTICALDOUBLE, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCrossSlash = new EmbellishedAction("em_cross_slash",
                            new EmStyle(EmStyle.SLASH, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopCrossBackSlash = new EmbellishedAction("em_cross_back_slash",
                            new EmStyle(EmStyle.BACKSLASH, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));

            // Short arrows differ from the decorations above only by class: each instance joins
            // ShortArrowAction.ALL as well as EmbellishedAction.ALL. All ten use CELL_LARGE as the
            // first cell.
            actEmbellishedTopShortLeftArrow = new ShortArrowAction("em_top_short_left_arrow",
                            new EmStyle(EmStyle.SHORTLEFTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopShortRightArrow = new ShortArrowAction("em_top_short_right_arrow",
                            new EmStyle(EmStyle.SHORTRIGHTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopShortLeftRightArrow = new ShortArrowAction("em_top_short_left_right_arrow",
                            new EmStyle(EmStyle.SHORTLEFTRIGHTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopShortLeftSingleArrow = new ShortArrowAction("em_top_short_left_single_arrow",
                            new EmStyle(EmStyle.SHORTLEFTSINGLEARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedTopShortRightSingleArrow = new ShortArrowAction("em_top_short_right_single_arrow",
                            new EmStyle(EmStyle.SHORTRIGHTSINGLEARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomShortLeftArrow = new ShortArrowAction("em_bottom_short_left_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.SHORTLEFTARROW, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomShortRightArrow = new ShortArrowAction("em_bottom_short_right_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.SHORTRIGHTARROW, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomShortLeftRightArrow = new ShortArrowAction("em_bottom_short_left_right_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.SHORTLEFTRIGHTARROW, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomShortLeftSingleArrow = new ShortArrowAction("em_bottom_short_left_single_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.SHORTLEFTSINGLEARROW, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));
            actEmbellishedBottomShortRightSingleArrow = new ShortArrowAction("em_bottom_short_right_single_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.SHORTRIGHTSINGLEARROW, EmStyle.CELL_LARGE, EmStyle.CELL_NONE));

            // Long arrows use CELL_SMALL as the first cell, unlike the short ones; the top and
            // bottom forms pair it with CELL_NONE.
            actEmbellishedTopLongLeftArrow = new LongArrowAction("em_top_long_left_arrow",
                            new EmStyle(EmStyle.LONGLEFTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongRightArrow = new LongArrowAction("em_top_long_right_arrow",
                            new EmStyle(EmStyle.LONGRIGHTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongLeftRightArrow = new LongArrowAction("em_top_long_left_right_arrow",
                            new EmStyle(EmStyle.LONGLEFTRIGHTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongLongArrow = new LongArrowAction("em_top_long_long_arrow",
                            new EmStyle(EmStyle.LONGLONGARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongShortArrow = new LongArrowAction("em_top_long_short_arrow",
                            new EmStyle(EmStyle.LONGSHORTARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongLongSingleArrow = new LongArrowAction("em_top_long_long_single_arrow",
                            new EmStyle(EmStyle.LONGLONGSINGLEARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongShortSingleArrow = new LongArrowAction("em_top_long_short_single_arrow",
                            new EmStyle(EmStyle.LONGSHORTSINGLEARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongLeftDuoArrow = new LongArrowAction("em_top_long_left_duo_arrow",
                            new EmStyle(EmStyle.LEFTDUOARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongRightDuoArrow = new LongArrowAction("em_top_long_right_duo_arrow",
                            new EmStyle(EmStyle.RIGHTDUOARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedTopLongLeftRightDuoArrow = new LongArrowAction("em_top_long_left_right_duo_arrow",
                            new EmStyle(EmStyle.LEFTRIGHTDUOARROW, EmStyle.NONE, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));

            actEmbellishedBottomLongLeftArrow = new LongArrowAction("em_bottom_long_left_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGLEFTARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongRightArrow = new LongArrowAction("em_bottom_long_right_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGRIGHTARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongLeftRightArrow = new LongArrowAction("em_bottom_long_left_right_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGLEFTRIGHTARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongLongArrow = new LongArrowAction("em_bottom_long_long_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGLONGARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongShortArrow = new LongArrowAction("em_bottom_long_short_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGSHORTARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongLongSingleArrow = new LongArrowAction("em_bottom_long_long_single_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGLONGSINGLEARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongShortSingleArrow = new LongArrowAction("em_bottom_long_short_single_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LONGSHORTSINGLEARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongLeftDuoArrow = new LongArrowAction("em_bottom_long_left_duo_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LEFTDUOARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongRightDuoArrow = new LongArrowAction("em_bottom_long_right_duo_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.RIGHTDUOARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));
            actEmbellishedBottomLongLeftRightDuoArrow = new LongArrowAction("em_bottom_long_left_right_duo_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.NONE, EmStyle.LEFTRIGHTDUOARROW, EmStyle.CELL_SMALL, EmStyle.CELL_NONE));

            // Middle long arrows put the arrow in the second slot and give both cells CELL_SMALL.
            actEmbellishedMiddleLongLeftArrow = new LongArrowAction("em_middle_long_left_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGLEFTARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongRightArrow = new LongArrowAction("em_middle_long_right_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGRIGHTARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongLeftRightArrow = new LongArrowAction("em_middle_long_left_right_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGLEFTRIGHTARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongLongArrow = new LongArrowAction("em_middle_long_long_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGLONGARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongShortArrow = new LongArrowAction("em_middle_long_short_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGSHORTARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongLongSingleArrow = new LongArrowAction("em_middle_long_long_single_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGLONGSINGLEARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongShortSingleArrow = new LongArrowAction("em_middle_long_short_single_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LONGSHORTSINGLEARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongLeftDuoArrow = new LongArrowAction("em_middle_long_left_duo_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LEFTDUOARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongRightDuoArrow = new LongArrowAction("em_middle_long_right_duo_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.RIGHTDUOARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));
            actEmbellishedMiddleLongLeftRightDuoArrow = new LongArrowAction("em_middle_long_left_right_duo_arrow",
                            new EmStyle(EmStyle.NONE, EmStyle.LEFTRIGHTDUOARROW, EmStyle.NONE, EmStyle.CELL_SMALL, EmStyle.CELL_SMALL));

            // Every operator family below uses the same seven codes: 16 none, 10 sub, 11 super, 12
            // sub and super, 13 over, 14 under, 15 over and under. The SubSup classes take 10-12
            // and 16, and the OverUnder classes take 13-15. The third argument, the operator,
            // is the only thing that tells the families apart.
            actSumWithNone = new SubSupSumAction("sum_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_SUM);
            actSumWithSub = new SubSupSumAction("sum_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_SUM);
            actSumWithSup = new SubSupSumAction("sum_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_SUM);
            actSumWithSubSup = new SubSupSumAction("sum_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_SUM);
            actSumWithOver = new OverUnderSumAction("sum_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_SUM);
            actSumWithUnder = new OverUnderSumAction("sum_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_SUM);
            actSumWithOverUnder = new OverUnderSumAction("sum_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_SUM);

            actUnionWithNone = new SubSupSumAction("union_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_UNION);
            actUnionWithSub = new SubSupSumAction("union_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_UNION);
            actUnionWithSup = new SubSupSumAction("union_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_UNION);
            actUnionWithSubSup = new SubSupSumAction("union_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_UNION);
            actUnionWithOver = new OverUnderSumAction("union_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_UNION);
            actUnionWithUnder = new OverUnderSumAction("union_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_UNION);
            actUnionWithOverUnder = new OverUnderSumAction("union_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_UNION);

            actIntersectWithNone = new SubSupSumAction("intersect_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_INTERSECT);
            actIntersectWithSub = new SubSupSumAction("intersect_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_INTERSECT);
            actIntersectWithSup = new SubSupSumAction("intersect_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_INTERSECT);
            actIntersectWithSubSup = new SubSupSumAction("intersect_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_INTERSECT);
            actIntersectWithOver = new OverUnderSumAction("intersect_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_INTERSECT);
            actIntersectWithUnder = new OverUnderSumAction("intersect_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_INTERSECT);
            actIntersectWithOverUnder = new OverUnderSumAction("intersect_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_INTERSECT);

            actProductWithNone = new SubSupSumAction("product_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_PRODUCT);
            actProductWithSub = new SubSupSumAction("product_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_PRODUCT);
            actProductWithSup = new SubSupSumAction("product_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_PRODUCT);
            actProductWithSubSup = new SubSupSumAction("product_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_PRODUCT);
            actProductWithOver = new OverUnderSumAction("product_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_PRODUCT);
            actProductWithUnder = new OverUnderSumAction("product_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_PRODUCT);
            actProductWithOverUnder = new OverUnderSumAction("product_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_PRODUCT);

            actCoproductWithNone = new SubSupSumAction("coproduct_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_COPRODUCT);
            actCoproductWithSub = new SubSupSumAction("coproduct_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_COPRODUCT);
            actCoproductWithSup = new SubSupSumAction("coproduct_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_COPRODUCT);
            actCoproductWithSubSup = new SubSupSumAction("coproduct_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_COPRODUCT);
            actCoproductWithOver = new OverUnderSumAction("coproduct_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_COPRODUCT);
            actCoproductWithUnder = new OverUnderSumAction("coproduct_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_COPRODUCT);
            actCoproductWithOverUnder = new OverUnderSumAction("coproduct_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_COPRODUCT);

            actAndWithNone = new SubSupSumAction("and_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_LOGICAND);
            actAndWithSub = new SubSupSumAction("and_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_LOGICAND);
            actAndWithSup = new SubSupSumAction("and_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_LOGICAND);
            actAndWithSubSup = new SubSupSumAction("and_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_LOGICAND);
            actAndWithOver = new OverUnderSumAction("and_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_LOGICAND);
            actAndWithUnder = new OverUnderSumAction("and_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_LOGICAND);
            actAndWithOverUnder = new OverUnderSumAction("and_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_LOGICAND);

            actOrWithNone = new SubSupSumAction("or_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_LOGICOR);
            actOrWithSub = new SubSupSumAction("or_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_LOGICOR);
            actOrWithSup = new SubSupSumAction("or_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_LOGICOR);
            actOrWithSubSup = new SubSupSumAction("or_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_LOGICOR);
            actOrWithOver = new OverUnderSumAction("or_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_LOGICOR);
            actOrWithUnder = new OverUnderSumAction("or_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_LOGICOR);
            actOrWithOverUnder = new OverUnderSumAction("or_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_LOGICOR);

            actIntegralWithNone = new SubSupIntegralAction("integral_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_INTEGRAL);
            actIntegralWithSub = new SubSupIntegralAction("integral_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_INTEGRAL);
            actIntegralWithSup = new SubSupIntegralAction("integral_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_INTEGRAL);
            actIntegralWithSubSup = new SubSupIntegralAction("integral_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_INTEGRAL);
            actIntegralWithOver = new OverUnderIntegralAction("integral_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_INTEGRAL);
            actIntegralWithUnder = new OverUnderIntegralAction("integral_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_INTEGRAL);
            actIntegralWithOverUnder = new OverUnderIntegralAction("integral_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_INTEGRAL);

            actDoubleIntegralWithNone = new SubSupIntegralAction("double_integral_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_DOUBLE_INTEGRAL);
            actDoubleIntegralWithSub = new SubSupIntegralAction("double_integral_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_DOUBLE_INTEGRAL);
            actDoubleIntegralWithSup = new SubSupIntegralAction("double_integral_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_DOUBLE_INTEGRAL);
            actDoubleIntegralWithSubSup = new SubSupIntegralAction("double_integral_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_DOUBLE_INTEGRAL);
            actDoubleIntegralWithOver = new OverUnderIntegralAction("double_integral_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_DOUBLE_INTEGRAL);
            actDoubleIntegralWithUnder = new OverUnderIntegralAction("double_integral_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_DOUBLE_INTEGRAL);
            actDoubleIntegralWithOverUnder = new OverUnderIntegralAction("double_integral_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_DOUBLE_INTEGRAL);

            actTripleIntegralWithNone = new SubSupIntegralAction("triple_integral_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_TRIPLE_INTEGRAL);
            actTripleIntegralWithSub = new SubSupIntegralAction("triple_integral_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_TRIPLE_INTEGRAL);
            actTripleIntegralWithSup = new SubSupIntegralAction("triple_integral_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_TRIPLE_INTEGRAL);
            actTripleIntegralWithSubSup = new SubSupIntegralAction("triple_integral_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_TRIPLE_INTEGRAL);
            actTripleIntegralWithOver = new OverUnderIntegralAction("triple_integral_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_TRIPLE_INTEGRAL);
            actTripleIntegralWithUnder = new OverUnderIntegralAction("triple_integral_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_TRIPLE_INTEGRAL);
            actTripleIntegralWithOverUnder = new OverUnderIntegralAction("triple_integral_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_TRIPLE_INTEGRAL);

            actLineIntegralWithNone = new SubSupIntegralAction("line_integral_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_LINE_INTEGRAL);
            actLineIntegralWithSub = new SubSupIntegralAction("line_integral_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_LINE_INTEGRAL);
            actLineIntegralWithSup = new SubSupIntegralAction("line_integral_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_LINE_INTEGRAL);
            actLineIntegralWithSubSup = new SubSupIntegralAction("line_integral_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_LINE_INTEGRAL);
            actLineIntegralWithOver = new OverUnderIntegralAction("line_integral_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_LINE_INTEGRAL);
            actLineIntegralWithUnder = new OverUnderIntegralAction("line_integral_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_LINE_INTEGRAL);
            actLineIntegralWithOverUnder = new OverUnderIntegralAction("line_integral_with_over_under", StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_LINE_INTEGRAL);

            actDoubleLineIntegralWithNone = new SubSupIntegralAction("double_line_integral_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);
            actDoubleLineIntegralWithSub = new SubSupIntegralAction("double_line_integral_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);
            actDoubleLineIntegralWithSup = new SubSupIntegralAction("double_line_integral_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);
            actDoubleLineIntegralWithSubSup = new SubSupIntegralAction("double_line_integral_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);
            actDoubleLineIntegralWithOver = new OverUnderIntegralAction("double_line_integral_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);
            actDoubleLineIntegralWithUnder = new OverUnderIntegralAction("double_line_integral_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);
            actDoubleLineIntegralWithOverUnder = new OverUnderIntegralAction("double_line_integral_with_over_under",
                                     StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL);

            actTripleLineIntegralWithNone = new SubSupIntegralAction("triple_line_integral_with_none", StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);
            actTripleLineIntegralWithSub = new SubSupIntegralAction("triple_line_integral_with_sub", StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);
            actTripleLineIntegralWithSup = new SubSupIntegralAction("triple_line_integral_with_super", StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);
            actTripleLineIntegralWithSubSup = new SubSupIntegralAction("triple_line_integral_with_sub_sup", StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);
            actTripleLineIntegralWithOver = new OverUnderIntegralAction("triple_line_integral_with_over", StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);
            actTripleLineIntegralWithUnder = new OverUnderIntegralAction("triple_line_integral_with_under", StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);
            actTripleLineIntegralWithOverUnder = new OverUnderIntegralAction("triple_line_integral_with_over_under",
                                     StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL);

            actClockwiseContourIntegralWithNone = new SubSupIntegralAction("clockwise_contour_integral_with_none",
                                     StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);
            actClockwiseContourIntegralWithSub = new SubSupIntegralAction("clockwise_contour_integral_with_sub",
                                     StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);
            actClockwiseContourIntegralWithSup = new SubSupIntegralAction("clockwise_contour_integral_with_super",
                                     StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);
            actClockwiseContourIntegralWithSubSup = new SubSupIntegralAction("clockwise_contour_integral_with_sub_sup",
                                     StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);
            actClockwiseContourIntegralWithOver = new OverUnderIntegralAction("clockwise_contour_integral_with_over",
                                     StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);
            actClockwiseContourIntegralWithUnder = new OverUnderIntegralAction("clockwise_contour_integral_with_under",
                                     StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);
            actClockwiseContourIntegralWithOverUnder = new OverUnderIntegralAction("clockwise_contour_integral_with_over_under",
                                     StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL);

            actCounterClockwiseContourIntegralWithNone = new SubSupIntegralAction("counter_clockwise_contour_integral_with_none",
                                     StyleConstantsExt.E_OPWITHNONE, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);
            actCounterClockwiseContourIntegralWithSub = new SubSupIntegralAction("counter_clockwise_contour_integral_with_sub",
                                     StyleConstantsExt.E_OPWITHSUB, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);
            actCounterClockwiseContourIntegralWithSup = new SubSupIntegralAction("counter_clockwise_contour_integral_with_super",
                                     StyleConstantsExt.E_OPWITHSUP, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);
            actCounterClockwiseContourIntegralWithSubSup = new SubSupIntegralAction("counter_clockwise_contour_integral_with_sub_sup",
                                     StyleConstantsExt.E_OPWITHSUBSUP, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);
            actCounterClockwiseContourIntegralWithOver = new OverUnderIntegralAction("counter_clockwise_contour_integral_with_over",
                                     StyleConstantsExt.E_OPWITHOVER, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);
            actCounterClockwiseContourIntegralWithUnder = new OverUnderIntegralAction("counter_clockwise_contour_integral_with_under",
                                     StyleConstantsExt.E_OPWITHUNDER, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);
            actCounterClockwiseContourIntegralWithOverUnder = new OverUnderIntegralAction("counter_clockwise_contour_integral_with_over_under",
                                     StyleConstantsExt.E_OPWITHOVERUNDER, StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL);

            // Slots 3 and 22 stay null, so any code that walks this array has to skip null
            // entries. The indices are fixed, since setKeymapForDefaultOps binds slot 32 by
            // number.
            actOverUnderSymbol = new OverUnderSymbolAction[43];
            // The position follows the name prefix throughout: SP_OVER on every over_ entry,
            // SP_UNDER on under_, SP_SUPER on super_, SP_SUB on sub_ and SP_LEFTSUPER on
            // left_super_. The same symbol is reused with different positions, e.g. OP_1DOT at
            // index 0 (over) and index 19 (under).
            actOverUnderSymbol[0] = new OverUnderSymbolAction("over_1dot",
                            StyleConstantsExt.OP_1DOT, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[1] = new OverUnderSymbolAction("over_2dot",
                            StyleConstantsExt.OP_2DOT, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[2] = new OverUnderSymbolAction("over_3dot",
                            StyleConstantsExt.OP_3DOT, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[3] = null;
            actOverUnderSymbol[4] = new OverUnderSymbolAction("super_prime",
                            StyleConstantsExt.OP_PRIME, StyleConstantsExt.SP_SUPER);
            actOverUnderSymbol[5] = new OverUnderSymbolAction("super_double_prime",
                            StyleConstantsExt.OP_DOUBLE_PRIME, StyleConstantsExt.SP_SUPER);
            actOverUnderSymbol[6] = new OverUnderSymbolAction("super_triple_prime",
                            StyleConstantsExt.OP_TRIPLE_PRIME, StyleConstantsExt.SP_SUPER);
            actOverUnderSymbol[7] = new OverUnderSymbolAction("over_prime",
                            StyleConstantsExt.OP_PRIME, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[8] = new OverUnderSymbolAction("over_double_prime",
                            StyleConstantsExt.OP_DOUBLE_PRIME, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[9] = new OverUnderSymbolAction("over_triple_prime",
                            StyleConstantsExt.OP_TRIPLE_PRIME, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[10] = new OverUnderSymbolAction("left_super_reverse_prime",
                            StyleConstantsExt.OP_REVERSED_PRIME, StyleConstantsExt.SP_LEFTSUPER);

            actOverUnderSymbol[11] = new OverUnderSymbolAction("over_tilde",
                       StyleConstantsExt.OP_TILDE, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[12] = new OverUnderSymbolAction("over_cap",
                       StyleConstantsExt.OP_CAP, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[13] = new OverUnderSymbolAction("over_reverse_cap",
                       StyleConstantsExt.OP_REVERSE_CAP, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[14] = new OverUnderSymbolAction("over_brever",
                       StyleConstantsExt.OP_BREVE, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[15] = new OverUnderSymbolAction("over_reverse_breve",
                       StyleConstantsExt.OP_REVERSE_BREVE, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[16] = new OverUnderSymbolAction("over_ring",
                       StyleConstantsExt.OP_RINGABOVE, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[17] = new OverUnderSymbolAction("super_ring",
                       StyleConstantsExt.OP_RINGABOVE, StyleConstantsExt.SP_SUPER);
            actOverUnderSymbol[18] = new OverUnderSymbolAction("sub_ring",
                       StyleConstantsExt.OP_RINGABOVE, StyleConstantsExt.SP_SUB);

            actOverUnderSymbol[19] = new OverUnderSymbolAction("under_1dot",
                    StyleConstantsExt.OP_1DOT, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[20] = new OverUnderSymbolAction("under_2dot",
                    StyleConstantsExt.OP_2DOT, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[21] = new OverUnderSymbolAction("under_3dot",
                    StyleConstantsExt.OP_3DOT, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[22] = null;

            actOverUnderSymbol[23] = new OverUnderSymbolAction("under_tilde",
                    StyleConstantsExt.OP_TILDE, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[24] = new OverUnderSymbolAction("under_cap",
                    StyleConstantsExt.OP_CAP, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[25] = new OverUnderSymbolAction("under_reverse_cap",
                    StyleConstantsExt.OP_REVERSE_CAP, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[26] = new OverUnderSymbolAction("under_brever",
                    StyleConstantsExt.OP_BREVE, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[27] = new OverUnderSymbolAction("under_reverse_breve",
                    StyleConstantsExt.OP_REVERSE_BREVE, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[28] = new OverUnderSymbolAction("under_ring",
                    StyleConstantsExt.OP_RINGABOVE, StyleConstantsExt.SP_UNDER);

            // Lines and arrows come in matching over/under pairs: indices 29-35 use SP_OVER and
            // indices 36-42 repeat the same seven symbols with SP_UNDER.
            actOverUnderSymbol[29] = new OverUnderSymbolAction("over_line",
                    StyleConstantsExt.OP_OVERLINE, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[30] = new OverUnderSymbolAction("over_double_line",
                    StyleConstantsExt.OP_DOUBLE_OVERLINE, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[31] = new OverUnderSymbolAction("over_left_arrow",
                    StyleConstantsExt.OP_LEFT_ARROW, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[32] = new OverUnderSymbolAction("over_right_arrow",
                    StyleConstantsExt.OP_RIGHT_ARROW, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[33] = new OverUnderSymbolAction("over_left_right_arrow",
                    StyleConstantsExt.OP_LEFT_RIGHT_ARROW, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[34] = new OverUnderSymbolAction("over_left_single_arrow",
                    StyleConstantsExt.OP_LEFT_SINGLE_ARROW, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[35] = new OverUnderSymbolAction("over_right_single_arrow",
                    StyleConstantsExt.OP_RIGHT_SINGLE_ARROW, StyleConstantsExt.SP_OVER);
            actOverUnderSymbol[36] = new OverUnderSymbolAction("under_line",
                    StyleConstantsExt.OP_OVERLINE, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[37] = new OverUnderSymbolAction("under_double_line",
                    StyleConstantsExt.OP_DOUBLE_OVERLINE, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[38] = new OverUnderSymbolAction("under_left_arrow",
                    StyleConstantsExt.OP_LEFT_ARROW, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[39] = new OverUnderSymbolAction("under_right_arrow",
                    StyleConstantsExt.OP_RIGHT_ARROW, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[40] = new OverUnderSymbolAction("under_left_right_arrow",
                    StyleConstantsExt.OP_LEFT_RIGHT_ARROW, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[41] = new OverUnderSymbolAction("under_left_single_arrow",
                    StyleConstantsExt.OP_LEFT_SINGLE_ARROW, StyleConstantsExt.SP_UNDER);
            actOverUnderSymbol[42] = new OverUnderSymbolAction("under_right_single_arrow",
                    StyleConstantsExt.OP_RIGHT_SINGLE_ARROW, StyleConstantsExt.SP_UNDER);

            // The first two MatrixStyle arguments match the digits of the name in order, e.g.
            // "matrix_2x3" gives (2,3). Every one aligns rows on the baseline and centres columns.
            actMatrix1x2 = new MatrixAction("matrix_1x2",
                    new MatrixStyle(1,2,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix2x1 = new MatrixAction("matrix_2x1",
                    new MatrixStyle(2,1,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix2x2 = new MatrixAction("matrix_2x2",
                    new MatrixStyle(2,2,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix1x3 = new MatrixAction("matrix_1x3",
                    new MatrixStyle(1,3,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix3x1 = new MatrixAction("matrix_3x1",
                    new MatrixStyle(3,1,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix3x3 = new MatrixAction("matrix_3x3",
                    new MatrixStyle(3,3,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix1x4 = new MatrixAction("matrix_1x4",
                    new MatrixStyle(1,4,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix4x1 = new MatrixAction("matrix_4x1",
                    new MatrixStyle(4,1,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix4x4 = new MatrixAction("matrix_4x4",
                    new MatrixStyle(4,4,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix2x3 = new MatrixAction("matrix_2x3",
                    new MatrixStyle(2,3,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix3x2 = new MatrixAction("matrix_3x2",
                    new MatrixStyle(3,2,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix3x4 = new MatrixAction("matrix_3x4",
                    new MatrixStyle(3,4,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));
            actMatrix4x3 = new MatrixAction("matrix_4x3",
                    new MatrixStyle(4,3,MatrixStyle.RA_BASELINE,MatrixStyle.CA_CENTER));

            // SpaceAction divides the size by 18 to get a width in ems. 3 gives 1/6 em, 18 gives 1
            // em, 36 gives 2 em, and -3 gives -1/6 em.
            actSpace3 = new SpaceAction("space3", 3);
            actSpace4 = new SpaceAction("space4", 4);
            actSpace5 = new SpaceAction("space5", 5);
            actSpaceNeg3 = new SpaceAction("space-3", -3);
            actSpace18 = new SpaceAction("space18", 18);
            actSpace36 = new SpaceAction("space36", 36);

            // Each of the 14 names yields eight actions, 112 in all, named like sin_x,
            // sin_inverse_x and sin(x). None is kept in a field; they stay reachable through the
            // ALL lists their constructors add them to. An empty superscript string gives a blank
            // script slot.
            String[] trigNames = { "sin", "cos", "tan", "cot","sec","csc",
                            "arcsin", "arccos", "arctan", "arccot",
                            "sinh", "cosh", "tanh", "coth"};
            for (String trig : trigNames) {
                new FunctionAction(trig+"_x", trig);
                new FunctionWithSuperAction(trig+"_inverse_x", trig, "-1");
                new FunctionWithSuperAction(trig+"_square_x", trig, "2");
                new FunctionWithSuperAction(trig+"_super_x", trig, "");
                new FunctionWithBraceAction(trig+"(x)", trig);
                new FunctionWithSuperAndBraceAction(trig+"_inverse(x)", trig, "-1");
                new FunctionWithSuperAndBraceAction(trig+"_square(x)", trig, "2");
                new FunctionWithSuperAndBraceAction(trig+"_super(x)", trig, "");
            }
            // The only under-script function actions. limx is a FunctionWithUnderAction, which is
            // also a FunctionAction, so both lists hold it.
            limx = new FunctionWithUnderAction("limx", "lim");
            lim_x_ = new FunctionWithUnderAndBraceAction("lim(x)", "lim");

            // 32 actions over consecutive code points starting at 0x3b1. letters[i] becomes the
            // texName of entry i, so the array must keep exactly 32 entries or the loop throws.
            // Entries 25 to 31 get an empty texName.
            actSymbolGrkSmall = new SymbolAction[32];
            String[] letters = {"alpha", "beta", "gamma","delta", "epsilon", "zeta", "eta",
                            "theta", "iota", "kappa", "lambda", "mu",
                            "nu", "xi", "omicron", "pi", "rho",
                            "sigma", "sigma", "tau", "upsilon",
                            "phi", "chi","psi", "omega", "", "", "",
                            "", "", "", ""};
            for (int i = 0; i < 32; i++) {
                actSymbolGrkSmall[i] = new SymbolAction(
                                "symbol_grk_small_"+i,
                                (char)(0x3b1+i), null, false,
                                letters[i]);
            }

            // 26 actions over consecutive code points starting at 0x391. They use the
            // four-argument constructor, so their texName is empty, and the null style makes them
            // take the style at the caret.
            actSymbolGrkLarge = new SymbolAction[26];
            for (int i = 0; i < 26; i++) {
                actSymbolGrkLarge[i] = new SymbolAction(
                                "symbol_grk_large_"+i,
                                (char)(0x391+i), null, false);
            }

            // 90 consecutive code points starting at 0x2190, all in the op style and all spaced.
            actSymbolArrow = new SymbolAction[90];
            for (int i = 0; i < 90; i++) {
                actSymbolArrow[i] = new SymbolAction(
                                "symbol_arrow_"+i,
                                (char)(0x2190+i), "op", true);
            }
            // Shape codes are written in decimal. Each becomes an op-style symbol without spacing,
            // named by its index in this list.
            int[] shapeCodes = new int[] {8962,
                            9632,9633,9642,9643,9644,9645,
                            9648,9649,9650,9651,9670,9671,9674,
                            9675,9676,9679,9702,9786,9655,9788,
                            9824,9827,9829,9830};
            actSymbolShape = new SymbolAction[shapeCodes.length];
            for (int i = 0; i < shapeCodes.length; i++) {
                actSymbolShape[i] = new SymbolAction(
                                "symbol_shape_"+i,
                                (char)shapeCodes[i], "op", false);
            }

            int[] opCodes = new int[] {0xb1,0xd8,0xf7,0xf8,
                            0x2234,0x2235,0x2236,0x2237,0x223b,
                            0x223c,0x223d,0x2241,0x2242,0x2243,
                            0x2244,0x2245,0x2246,0x2247,0x2248,
                            0x2249,0x224a,0x224b,0x224c,0x224d,
                            0x225c,0x22b2,0x22b3,0x22c0,0x22c1,
                            0x22c2,0x22c3,0x22c4,0x22c5,0x22c6,
                            0x22cd};
            // The length comes from the four inclusive ranges below plus the list. There are 35
            // list codes and range spans of 25, 13, 43 and 12. The 4 is added because each
            // inclusive range holds one code more than its span, which gives 132.
            actSymbolOp = new SymbolAction[opCodes.length+0x2219-0x2200+
                         0x222a-0x221d+0x228b-0x2260+0x22a1-0x2295+4
                        ];
            // idxOp runs across all five loops, so entries are numbered in fill order: 0 to 25
            // from the first range, 26 to 39 from the second, 40 to 74 from the list, 75 to 118
            // from the third range and 119 to 131 from the last. Reordering the loops renames
            // every later action and the icon each one looks up.
            int idxOp = 0;
            // Only the first eight codes, 0x2200 to 0x2207, are unspaced; the test c > 0x2207
            // makes the rest spaced.
            for (int c = 0x2200; c <= 0x2219; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", c>0x2207);
            }
            for (int c = 0x221d; c <= 0x222a; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", true);
                // Overrides the spacing of a single code after construction. The protected field
                // is reachable here because the nested class belongs to this outer class.
                if (c==0x221e) actSymbolOp[idxOp].isSpaced = false;
            }
            for (int i = 0; i < opCodes.length; i++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)opCodes[i], "op", true);
            }
            for (int c = 0x2260; c <= 0x228b; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", true);
            }
            for (int c = 0x2295; c <= 0x22a1; c++, idxOp++) {
                actSymbolOp[idxOp] = new SymbolAction(
                        "symbol_op_"+idxOp,
                        (char)c, "op", true);
            }

            // Ten codes. setKeymapForDefaultOps binds entries 0, 1 and 5 to 9 by index, so
            // reordering this list changes what those keys insert.
            int[] basicOpCodes = new int[] {0x2b,0x2212,0xd7,0xf7,
                           0xb1,0x3f,0x3d,0x2f,0x3c,0x3e};
            actSymbolOpBasic = new SymbolAction[basicOpCodes.length];
            int idxOpBasic = 0;
            for (int i = 0; i < basicOpCodes.length; i++, idxOpBasic++) {
                actSymbolOpBasic[idxOpBasic] = new SymbolAction(
                                "symbol_op_basic_"+idxOpBasic,
                                (char)basicOpCodes[i], "op", true);
            }

            // Eight codes, all unspaced. setKeymapForDefaultOps binds every one of them to a key
            // by index.
            int[] basicBracketCodes = new int[] {0x28,0x29,0x5b,0x5d,
                    0x3a,0x3b,0x7b,0x7d};
            actSymbolOpBasic2 = new SymbolAction[basicBracketCodes.length];
            int idxBracket = 0;
            for (int i = 0; i < basicBracketCodes.length; i++, idxBracket++) {
                actSymbolOpBasic2[idxBracket] = new SymbolAction(
                        "symbol_op_basic2_"+idxBracket,
                                (char)basicBracketCodes[i], "op", false);
            }

            // 34 codes, inserted unspaced in the op style.
            int[] letterCodes = new int[] {0x2102,0x2103,0x2109,0x210b,
                    0x210c,0x210d,0x210e,0x210f,0x2110,0x2111,
                    0x2112,0x2115,0x2118,0x2119,0x211a,0x211b,
                    0x211c,0x211d,0x2124,0x2126,0x2127,0x2128,
                    0x212a,0x212b,0x212c,0x212d,0x212e,0x212f,
                    0x2130,0x2131,0x2132,0x2133,0x2134,0x2135};
            actSymbolLetters = new SymbolAction[letterCodes.length];
            int idxLetter = 0;
            for (int i = 0; i < letterCodes.length; i++, idxLetter++) {
                actSymbolLetters[idxLetter] = new SymbolAction(
                        "symbol_letters_"+idxLetter,
                                (char)letterCodes[i], "op", false);
            }

            // Besides the three editing replacements, fences 0 and 1 are offered through
            // getActions.
            defaultActions = new Action[] {
                            new StyledInsertBreakAction(),
                            new DeletePrevCharAction(),
                            new DeleteNextCharAction(),
                            actFence[0],
                            actFence[1]
            };

            // Initial faces for all nine groups; setDepoFont builds four sizes for each from
            // SZ_FULL. fontCache is still empty at this point, so a face missing on the system
            // keeps whatever substitute family Java picks for it.
            setDepoFont("default", Font.ITALIC, "Times New Roman");
            setDepoFont("text", Font.PLAIN, "Times New Roman");
            setDepoFont("op", Font.PLAIN, "Lucida Sans Unicode");
            setDepoFont("largeop", Font.PLAIN, "Latin Modern Math");
            setDepoFont("function", Font.ITALIC, "Times New Roman");
            setDepoFont("identifier", Font.ITALIC, "Times New Roman");
            setDepoFont("number", Font.PLAIN, "Times New Roman");
            setDepoFont("string", Font.PLAIN, "Times New Roman");
            setDepoFont("letter", Font.PLAIN, "Times New Roman");
        }
    }
    
    /**
     * Inserts a fraction at the caret. The elementCode given at construction picks the layout
     * and is passed to the document unchanged.
     */
    public static class FractionAction extends EquationAction {
        protected int elementCode;
        public FractionAction(String name, int elementCode) {
            super(name);
            this.elementCode = elementCode;
            // The action lands in two lists: EquationAction.ALL, but only when its icon resource
            // exists, and FractionAction.ALL in every case.
            ALL.add(this);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Null when the event did not come from a JMathEditor; the action then does nothing.
            JMathEditor edit = getEquationEditor(e);
            if (edit == null) return;
            EquationDocument doc = (EquationDocument) edit.getDocument();
            try {
                int p = edit.getCaretPosition();
                // The inserted structure gets only the foreground colour of the current input
                // attributes; other attributes are left to the document.
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setForeground(attrs, 
                        StyleConstants.getForeground(edit.getInputAttributes()));
                doc.insertFraction(p, attrs, elementCode);
                // Moves the caret one offset past p. A BadLocationException is printed and
                // swallowed, which leaves the caret where it was and skips the focus request.
                edit.setCaretPosition(p + 1);
                edit.requestFocus();
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }

    /**
     * Same steps as FractionAction, but inserts a root; elementCode picks the root variant.
     */
    public static class RootAction extends EquationAction {
        protected int elementCode;
        public RootAction(String name, int elementCode) {
            super(name);
            this.elementCode = elementCode;
            ALL.add(this);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            JMathEditor edit = getEquationEditor(e);
            if (edit == null) return;

            EquationDocument doc = (EquationDocument) edit.getDocument();
            try {
                int p = edit.getCaretPosition();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setForeground(attrs, 
                        StyleConstants.getForeground(edit.getInputAttributes()));
                doc.insertRoot(p, attrs, elementCode);
                edit.setCaretPosition(p + 1);
                edit.requestFocus();
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }

    /**
     * Adds nothing to EmbellishedAction's behaviour. Each instance goes into this class's ALL and
     * into EmbellishedAction.ALL through the super constructor.
     */
    public static class ShortArrowAction extends EmbellishedAction {
        public ShortArrowAction(String name, EmStyle embStyle) {
            super(name, embStyle);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }
    /**
     * Same as ShortArrowAction, for the long arrows.
     */
    public static class LongArrowAction extends EmbellishedAction {
        public LongArrowAction(String name, EmStyle embStyle) {
            super(name, embStyle);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }
	
	/* Assorted Actions */
	public static class SubSupSumAction extends OpWithSubSupAction {
		/**
		 * Each instance is also in OpWithSubSupAction.ALL, which the super constructor fills, so
		 * the sum-like operators share that list with the integrals.
		 */
		public static ArrayList<Action> ALL = new ArrayList<Action>();
		public SubSupSumAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
			ALL.add(this);
		}
	}

    /**
     * The element code is one of the three over/under codes; insertOpWithOverUnder receives it
     * with the operator code.
     */
    public static class OverUnderSumAction extends OpWithOverUnderAction {
        public OverUnderSumAction(String name, int elementCode, int opCode) {
            super(name, elementCode, opCode);
            ALL.add(this);
        }
        public static ArrayList<Action> ALL = new ArrayList<Action>();
    }
    
    /**
     * Same insert path as SubSupSumAction; only the list an instance joins tells integrals apart
     * from sums.
     */
    public static class SubSupIntegralAction extends OpWithSubSupAction {

		public SubSupIntegralAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
		    ALL.add(this);
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    /**
     * The over/under counterpart of SubSupIntegralAction, on OpWithOverUnderAction's insert path.
     */
    public static class OverUnderIntegralAction extends OpWithOverUnderAction {

		public OverUnderIntegralAction(String name, int elementCode, int opCode) {
			super(name, elementCode, opCode);
		    ALL.add(this);
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
	/**
	 * Always inserts with E_MATRIX; rows, columns and alignment come from the MatrixStyle given at
	 * construction.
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
			JMathEditor edit = getEquationEditor(e);
			if (edit == null) return;
			EquationDocument doc = (EquationDocument)edit.getDocument();
			try {
				int p = edit.getCaretPosition();
	            SimpleAttributeSet attrs = new SimpleAttributeSet();
	            StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				// The MatrixStyle given at construction is passed to insertMatrix on every run of
				// this action.
				doc.insertMatrix(p, attrs, StyleConstantsExt.E_MATRIX, style);
				edit.setCaretPosition(p + 1);
				edit.requestFocus();
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
		
	}
	/**
	 * Inserts a function with an under script, passing an empty string and x as the two text
	 * arguments. Unlike the other function actions, it does not set the caret after the insert.
	 */
	public static class FunctionWithUnderAction extends FunctionAction {
		protected String function;
		protected String texName;
    	public static ArrayList<Action> ALL = new ArrayList<Action>();
		
        /**
         * function is assigned here as well as in the FunctionAction constructor, because this
         * class declares its own field of that name, which hides the inherited one.
         */
        public FunctionWithUnderAction(String name, String function) {
        	super(name, function);
            this.function = function;
			ALL.add(this);
        }

        /**
         * The operation to perform when this action is triggered. 
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            JMathEditor edit = getEquationEditor(e);
            if (edit == null) return; 
            EquationDocument doc = (EquationDocument)edit.getDocument();
            try {
            	int p = edit.getCaretPosition();
	            SimpleAttributeSet fattrs = new SimpleAttributeSet();
	            StyleConstants.setForeground(fattrs, StyleConstants.getForeground(edit.getInputAttributes()));
	            doc.insertFunctionWithUnder(p, fattrs, function, "", "x");
	            edit.requestFocus();
            } catch (BadLocationException e1) {
            	e1.printStackTrace();
            }
        }
    }

    /**
     * Runs a license check on every construction, which updates the shared static license fields,
     * then prepares the input attribute machinery and the per-user folder. The tracker and the
     * attribute set must exist before install, which registers the one and updates the other.
     */
    public EquationKit() {
        if (!isApp)
            checkLicense();
        else
            checkAppLicense(licKey);

        // The tracker is created before the attribute set; neither reads the other at this point,
        // but both must be ready before install is called.
        createInputAttributeUpdated();
        createInputAttributes();
        // On Windows the folder goes under the AppData environment variable, elsewhere under
        // user.home. The test is on the upper-cased os.name, so any name containing WIN counts as
        // Windows.
        String OS = (System.getProperty(
                "os.name")).toUpperCase();
        String workingDirectory;
        // to determine what the workingDirectory is.
        // if it is some version of Windows
        if (OS.contains("WIN")) {
            // it is simply the location of the "AppData" folder
            workingDirectory = System.getenv(
                    "AppData");
        }
        // Otherwise, we assume Linux or Mac
        else {
            // in either case, we would start in the user's home directory
            workingDirectory = System.getProperty("user.home");
        }

        // APP_FOLDER is set before the folder is checked. A failure to create it is only reported
        // on stderr; the loaders then find no files and skip.
        APP_FOLDER = workingDirectory + File.separator + ".jmathedit";

        File appData = new File(workingDirectory + File.separator + ".jmathedit");
        if (!appData.exists()) {
            if (!appData.mkdirs()) {
                System.err.println("Can't create app data:" + appData.getPath());
            }
        }
    }

    /**
     * Binds keys listed in keymap.properties. Each property key is an action name and its value a
     * keystroke string parsed by Utils.strokeFromStr. Only actions in EquationAction.ALL can be
     * bound, and that list holds only those whose icon resource was found. Unknown names are
     * skipped and a missing file is ignored.
     */
    private void loadKeyMap(JEditorPane editor) {
        Properties prop = new Properties();
        InputStream input = null;
        // By now the editor's keymap is the eqn map, since install calls setKeymapForDefaultOps
        // before loadSettings. Bindings from the file are added to that map and replace a default
        // on the same keystroke.
        Keymap kmap = editor.getKeymap();
        try {
            HashMap<String, Action> actions = new HashMap<String, Action>();
            // When two actions share a name, the one added later replaces the earlier in this map.
            for (Action act : EquationAction.ALL) {
                actions.put((String) act.getValue(Action.NAME), act);
            }
            input = new FileInputStream(APP_FOLDER + File.separator + "keymap.properties");
            prop.load(input);

            Enumeration<?> names = prop.propertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement().toString();
                Action act = actions.get(name);
                if (act != null) {
                    String value = prop.getProperty(name);
                    KeyStroke stroke = Utils.strokeFromStr(value);
                    kmap.addActionForKeyStroke(stroke, act);
                }
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads size.properties, whose keys are SizeSetting display names and whose values are in the
     * units getUnitStr reports. Fraction thickness=0.4 becomes 0.4 × 20 = 8 twips, and Fraction
     * gap=20 becomes 0.2. Spaces in keys need escaping in the properties format. Unknown keys are
     * ignored. A value that is not a number makes Float.valueOf throw NumberFormatException, which
     * is not caught here.
     */
    private void loadSizeSettings(JEditorPane edit) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(APP_FOLDER + File.separator + "size.properties");
            prop.load(input);

            Enumeration<?> names = prop.propertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement().toString();
                String value = prop.getProperty(name);
                SizeSetting setting = SizeSetting.ALL.get(name);
                if (setting != null) {
                    setting.setValue(Float.valueOf(value));
                }
            }

            // New sizes reach the fonts only once resetDepoFonts rebuilds them, and the screen
            // only once the view is recreated. The editor must be a JMathEditor for the cast.
            resetDepoFonts();
            DocumentView view = ((JMathEditor) edit).getDocumentView();
            view.recreate((EquationKit) edit.getEditorKit());
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Recognises three keys and ignores all others. dpi_for_png goes through Integer.valueOf,
     * which throws NumberFormatException on text that is not an integer. web_fonts_in_svg is true
     * only when the text is true, in any case.
     */
    private void loadImpexSettings(JEditorPane edit) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(APP_FOLDER + File.separator + "impex.properties");
            prop.load(input);
            Enumeration<?> names = prop.propertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement().toString();
                String value = prop.getProperty(name);
                if (name.equals("dpi_for_png"))
                    PNG_DPI = Integer.valueOf(value);
                else if (name.equals("web_fonts_in_svg"))
                    SVG_USE_WEB_FONTS = Boolean.valueOf(value);
                else if (name.equals("web_fonts_base_url"))
                    WEB_FONT_FOLDER = value;
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Reads style.properties. Theme names a theme to record, four keys give font families, and
     * keys named after font groups give styles. A group value containing ITALIC and/or BOLD gets
     * those styles, so BOLD ITALIC gives Font.BOLD | Font.ITALIC. When the matching face key is
     * missing, the face is null and setDepoFont leaves that group unchanged.
     */
    private void loadStyleSettings(JEditorPane edit) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(APP_FOLDER + File.separator + "style.properties");
            prop.load(input);

            String themeName = (String) prop.get("Theme");
            // The last theme whose name equals the value wins. With no Theme key nothing matches
            // and the field keeps its value. The theme's own faces are not applied here.
            for (Theme th : Theme.ALL) {
                if (th.name.equals(themeName))
                    theme = th;
            }
            String textFontFace = (String) prop.get("Text Font");
            String fontFace = (String) prop.get("Default Font");
            String extFontFace = (String) prop.get("Symbol Font");
            String largeOpFace = (String) prop.get("LargeOp Font");

            String[] items = new String[] { "default", "text", "op", "largeop", "function", "identifier", "number",
                    "string" };
            for (int i = 0; i < items.length; i++) {
                String val = prop.getProperty(items[i]);
                if (val != null) {
                    int st = Font.PLAIN;
                    if (val.indexOf("ITALIC") >= 0)
                        st = st | Font.ITALIC;
                    if (val.indexOf("BOLD") >= 0)
                        st = st | Font.BOLD;
                    // Index 2 is op and takes Symbol Font, 3 is largeop and takes LargeOp Font, 1
                    // is text and takes Text Font; every other group in items takes the Default
                    // Font face.
                    if (i == 2)
                        setDepoFont(items[i], st, extFontFace);
                    else if (i == 3)
                        setDepoFont(items[i], st, largeOpFace);
                    else if (i == 1) {
                        setDepoFont(items[i], st, textFontFace);
                    } else {
                        setDepoFont(items[i], st, fontFace);
                    }
                }
            }

            resetDepoFonts();
            DocumentView view = ((JMathEditor) edit).getDocumentView();
            view.recreate((EquationKit) edit.getEditorKit());
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Each loader opens its own file and silently skips it when absent, so any subset of the four
     * files may exist. Loading sizes and loading styles each rebuild the fonts and recreate the
     * view.
     */
    private void loadSettings(JEditorPane edit) {
        loadKeyMap(edit);
        loadSizeSettings(edit);
        loadStyleSettings(edit);
        loadImpexSettings(edit);
    }

    /**
     * Application-mode check. On Linux the kit is licensed outright, with key FREE. With no key it
     * runs as a demo whose evaluation state depends on evalStart. With a key, the decoded text
     * must start with the product prefix and contain the SERIAL marker past position 0; the text
     * after the marker becomes licSerial.
     */
    private void checkAppLicense(String code) {
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if (os.indexOf("linux") >= 0) {
            licValid = true;
            licKey = "FREE";
            isDemo = false;
            return;
        }
        if (licKey == null || licKey.length() <= 0) {
            isDemo = true;
            Date dt = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);

            Calendar calStart = Calendar.getInstance();
            calStart.setTime(dt);
            // evalStart needs at least eight digits. A shorter or non-numeric value throws from
            // substring or parseInt, and nothing here catches it.
            if (evalStart != null && evalStart.length() > 0) {
                int yr = Integer.parseInt(evalStart.substring(0, 4));
                int mn = Integer.parseInt(evalStart.substring(4, 6));
                int dy = Integer.parseInt(evalStart.substring(6, 8));
                calStart.set(Calendar.YEAR, yr);
                calStart.set(Calendar.MONTH, mn);
                calStart.set(Calendar.DATE, dy);
                long millis = cal.getTimeInMillis() - calStart.getTimeInMillis();
                // The limit is 30 days in milliseconds, 2,592,000,000. The L suffix keeps the
                // product in long arithmetic, since it exceeds the int maximum of 2,147,483,647.
                if (millis > 30L * 24 * 3600 * 1000) {
                    endOfEval = true;
                }
            } else
                endOfEval = true;
            return;
        } else {
            // A null or empty decoded key, or one that fails the prefix or marker test, returns
            // with licValid and isDemo left as they were.
            String key = Utils.tinyDec(licKey);
            if (key == null || key.equals("")) {
                return;
            }
            if (!key.startsWith("JMATHEDIT2"))
                return;
            int p = key.indexOf("SERIAL");
            if (p <= 0)
                return;
            // p + 6 skips the six letters of the marker, so the serial is everything after it.
            licSerial = key.substring(p + 6);
            isDemo = false;
            licValid = true;
        }
    }

    /**
     * Reports the shared static flag, so the answer is the same for every kit.
     */
    public boolean isLicensed() {
        return licValid;
    }

    /**
     * File-based check. If the demo class can be loaded, the kit is a demo and nothing more is
     * read. Otherwise jmath.lic.xml in the working directory supplies the license fields, and the
     * decoded key must equal those fields joined with @ and a fixed suffix.
     */
    private void checkLicense() {
        try {
            // Class.forName throws when the class is absent, which is the only way isDemo becomes
            // false here; when it succeeds, the result is never null.
            Class checkD = Class.forName("com.garbemex.jmath.demo.CheckDemo");
            if (checkD != null)
                isDemo = true;
        } catch (Exception e1) {
            isDemo = false;
        }

        if (isDemo)
            return;

        try {
            // External DTDs and external entities are switched off, so the parser reads only the
            // license file itself.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            dbf.setNamespaceAware(false);
            dbf.setIgnoringComments(false);
            dbf.setIgnoringElementContentWhitespace(false);
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse("jmath.lic.xml");
            // The document's first child must be the root element whose children hold the fields;
            // a comment or doctype placed before it would be taken instead.
            Node node = dom.getFirstChild();
            // from the root node extract all info
            NodeList nl = node.getChildNodes();
            if (nl == null)
                return;
            // Children with other names, including whitespace text nodes, are skipped. A repeated
            // element overwrites the earlier value.
            for (int i = 0; i < nl.getLength(); i++) {
                Node nd = nl.item(i);
                if (nd.getNodeName().equals("serial"))
                    licSerial = nd.getTextContent();
                else if (nd.getNodeName().equals("company"))
                    licCompany = nd.getTextContent();
                else if (nd.getNodeName().equals("key"))
                    licKey = nd.getTextContent();
                else if (nd.getNodeName().equals("type"))
                    licType = nd.getTextContent();
                else if (nd.getNodeName().equals("site"))
                    licSite = nd.getTextContent();
            }

        } catch (IOException e) {
            // A missing or unreadable file returns before the comparison, leaving licValid at its
            // previous value. Other parse failures are printed, and the comparison still runs on
            // whatever the fields hold.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Serial S1, type T, company C and site s give S1@T@C@s@V2; the comparison below ignores
        // case.
        String all = licSerial + "@" + licType + "@" + licCompany + "@" + licSite + "@V2";
        String key = Utils.tinyDec(licKey);
        // A mismatch resets all five fields to demo values and clears licValid.
        if (!key.equalsIgnoreCase(all)) {
            licCompany = "Demo";
            licSerial = "Demo";
            licKey = "";
            licType = "Eval";
            licValid = false;
        } else {
            licValid = true;
        }
    }

    /**
     * Rebuilds all nine font tables from their current family and style, so that changed SZ_ sizes
     * take effect. Level 0 is read only for its family and style, which all four levels share.
     * Every table must already be filled, or a null slot makes the style lookup throw.
     */
    public static void resetDepoFonts() {
        Font f;
        f = getDepoFont("default", 0);
        setDepoFont("default", f.getStyle(), f.getFamily());

        f = getDepoFont("text", 0);
        setDepoFont("text", f.getStyle(), f.getFamily());

        f = getDepoFont("op", 0);
        setDepoFont("op", f.getStyle(), f.getFamily());

        f = getDepoFont("largeop", 0);
        setDepoFont("largeop", f.getStyle(), f.getFamily());

        f = getDepoFont("function", 0);
        setDepoFont("function", f.getStyle(), f.getFamily());

        f = getDepoFont("identifier", 0);
        setDepoFont("identifier", f.getStyle(), f.getFamily());

        f = getDepoFont("number", 0);
        setDepoFont("number", f.getStyle(), f.getFamily());

        f = getDepoFont("string", 0);
        setDepoFont("string", f.getStyle(), f.getFamily());

        f = getDepoFont("letter", 0);
        setDepoFont("letter", f.getStyle(), f.getFamily());

    }

    /**
     * True when Java resolves the face to a family of exactly that name, or when cacheFont has
     * loaded it. Java substitutes another family for unknown names, which the equality test
     * detects. The names are compared case-sensitively.
     */
    public static boolean isFontAvailable(String face) {
        Font f = new Font(face, Font.PLAIN, 10);
        if (f.getFamily().equals(face))
            return true;

        if (fontCache != null) {
            f = fontCache.get(face);
            if (f != null)
                return true;
        }

        return false;
    }

    /**
     * Keeps the style of the normal level and swaps only the family. Returns false and changes
     * nothing when the face is unavailable.
     */
    public static boolean setTextFont(String face) {
        if (!isFontAvailable(face))
            return false;
        setDepoFont("text", getDepoFont("text", 1).getStyle(), face);
        return true;
    }

    /**
     * Applies one face to six groups: default, function, identifier, number, string and letter.
     * The text, op and largeop groups keep theirs.
     */
    public static boolean setDefaultFont(String face) {
        if (!isFontAvailable(face))
            return false;

        setDepoFont("default", getDepoFont("default", 1).getStyle(), face);
        setDepoFont("function", getDepoFont("function", 1).getStyle(), face);
        setDepoFont("identifier", getDepoFont("identifier", 1).getStyle(), face);
        setDepoFont("number", getDepoFont("number", 1).getStyle(), face);
        setDepoFont("string", getDepoFont("string", 1).getStyle(), face);
        setDepoFont("letter", getDepoFont("letter", 1).getStyle(), face);

        return true;
    }

    /**
     * Applies the theme's four faces through their own setters. Each setter skips a face that is
     * unavailable, so a theme may be applied only in part; the theme field is set either way.
     */
    public static void setTheme(Theme theme) {
        setDefaultFont(theme.defaultFont);
        setSymbolFont(theme.symbolFont);
        setTextFont(theme.textFont);
        setLargeOpFont(theme.largeOpFont);
        EquationKit.theme = theme;
    }

    public static boolean setSymbolFont(String face) {
        if (!isFontAvailable(face))
            return false;
        setDepoFont("op", getDepoFont("op", 1).getStyle(), face);
        return true;
    }

    public static boolean setLargeOpFont(String face) {
        if (!isFontAvailable(face))
            return false;
        setDepoFont("largeop", getDepoFont("largeop", 1).getStyle(), face);
        return true;
    }

    /**
     * Builds the four sizes of one group. The base size is SZ_FULL, or SZ_FULL × SZ_LARGEOP for
     * largeop: 240, or (int)(240 × 1.35) = 324, with the defaults. A null face returns at once. A
     * style name outside the nine groups leaves depo null, and the assignments below throw
     * NullPointerException.
     */
    public static void setDepoFont(String style, int fontStyle, String face) {
        Font depo[] = null;

        if (face == null)
            return;

        boolean islarge = false;
        // text is tested outside the chain below. No branch of the chain matches text, so depo
        // stays F_TEXT for it.
        if (style.equals("text"))
            depo = F_TEXT;
        if (style.equals("default"))
            depo = F_DEFAULT;
        else if (style.equals("op"))
            depo = F_OP;
        else if (style.equals("function"))
            depo = F_FUNCTION;
        else if (style.equals("identifier"))
            depo = F_IDENTIFIER;
        else if (style.equals("number"))
            depo = F_NUMBER;
        else if (style.equals("string"))
            depo = F_STRING;
        else if (style.equals("letter"))
            depo = F_LETTER;
        else if (style.equals("largeop")) {
            depo = F_LARGEOP;
            islarge = true;
        }

        int fs = (int) ((islarge ? (SZ_FULL * SZ_LARGEOP) : SZ_FULL));
        Font f = new Font(face, fontStyle, fs);
        // fall back to a cached (loaded) font when the system has no such family
        if (!f.getFamily().equals(face)) {
            // The cached font is derived to the requested style and size. When the face is in
            // neither place, the substitute family is kept.
            Font f2 = fontCache.get(face);
            if (f2 != null)
                f = f2.deriveFont(fontStyle, fs);
        }
        // With a base of 240 and the default ratios, the four levels get 324, 240, 168 and 120.
        depo[0] = f.deriveFont(f.getSize() * SZ_LARGE);
        depo[1] = f;
        depo[2] = f.deriveFont(f.getSize() * SZ_SCRIPT1);
        depo[3] = f.deriveFont(f.getSize() * SZ_SCRIPT2);
    }

    /**
     * Each document gets its own StyleContext. Its default style uses the family of the normal
     * default font at (int) SZ_FULL, which is 240 by default.
     */
    @Override
    public javax.swing.text.Document createDefaultDocument() {
        StyleContext ctx = new StyleContext();
        Style defStyle = ctx.getStyle(StyleContext.DEFAULT_STYLE);

        StyleConstants.setFontFamily(defStyle, getDepoFont("default", 1).getFamily());
        StyleConstants.setFontSize(defStyle, (int) SZ_FULL);

        return new EquationDocument(ctx);
    }

    /**
     * Returns a new instance of the package's ViewFactory on every call.
     */
    @Override
    public javax.swing.text.ViewFactory getViewFactory() {
        return new ViewFactory();
    }
    
    /**
     * Base class of the insert actions. The constructor loads an icon from the image folder named
     * after the action and registers the action in ALL only when that resource exists. Actions
     * without an icon are therefore missing from ALL and cannot be bound from keymap.properties.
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
			// An icon that fails to load is not attached, but the action is still registered,
			// since the resource was found.
			if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
				putValue(Action.SMALL_ICON, icon);
			}
		    ALL.add(this);
		}
		
		/**
		 * Returns the editor behind the event, or null when it is not a JMathEditor. Each action
		 * here that calls this returns early on null.
		 */
		public JMathEditor getEquationEditor(ActionEvent e) {
			JMathEditor edit = null;
			JEditorPane editor = getEditor(e);
			if (editor instanceof JMathEditor) {
				edit = (JMathEditor) editor;
			}
			return edit;
		}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }

    /**
     * Returns one level of a group's font table. A null or unknown style falls back to F_DEFAULT,
     * and the level is clamped, so getDepoFont("op", 7) gives F_OP[3] and level -1 gives level 0.
     */
    public static Font getDepoFont(String style, int scriptLevel) {

        Font[] depo = F_DEFAULT;
        if (style == null)
            depo = F_DEFAULT;
        else if (style.equals("text"))
            depo = F_TEXT;
        else if (style.equals("default"))
            depo = F_DEFAULT;
        else if (style.equals("op"))
            depo = F_OP;
        else if (style.equals("function"))
            depo = F_FUNCTION;
        else if (style.equals("identifier"))
            depo = F_IDENTIFIER;
        else if (style.equals("number"))
            depo = F_NUMBER;
        else if (style.equals("string"))
            depo = F_STRING;
        else if (style.equals("letter"))
            depo = F_LETTER;
        else if (style.equals("largeop"))
            depo = F_LARGEOP;

        if (scriptLevel < 0)
            scriptLevel = 0;
        if (scriptLevel > 3)
            scriptLevel = 3;

        return depo[scriptLevel];
    }

    /**
     * TextAction.augmentList lets the second list win on equal names, so defaultActions replace
     * the inherited insert-break and delete actions.
     */
    @Override
    public Action[] getActions() {
        return TextAction.augmentList(super.getActions(), defaultActions);
    }

    /**
     * Rebuilds the input attributes from the element next to the caret. Component, icon,
     * element-name and composed-text attributes are dropped so that new input does not copy them.
     * After a symbol, a space or a run in the number style, the resolve parent is dropped too, and
     * the set then falls back to the current row's attributes.
     */
    @Override
    protected void createInputAttributes(Element element, MutableAttributeSet set) {
        set.removeAttributes(set);
        set.addAttributes(element.getAttributes());
        set.removeAttribute(StyleConstants.ComponentAttribute);
        set.removeAttribute(StyleConstants.IconAttribute);
        set.removeAttribute("$ename");
        set.removeAttribute(StyleConstants.ComposedTextAttribute);
        Style st = (Style) element.getAttributes().getAttribute(StyleConstants.ResolveAttribute);
        // A missing resolve style counts as the empty name, which matches none of the tests below.
        String style = st != null ? st.getName() : "";
        if (element instanceof EquationDocument.SymbolElement
                || element instanceof EquationDocument.SpaceElement
                || style.equals("number")) {
            set.removeAttribute(StyleConstants.ResolveAttribute);
        }
    }

    /**
     * Creates the shared input set. A lookup that finds nothing locally goes to the current row's
     * attributes, and so does the resolve parent when none is set; with no current row, both end
     * in null.
     */
    private void createInputAttributes() {
        inputAttributes = new SimpleAttributeSet() {
            @Override
            public Object getAttribute(Object attrName) {
                Object value = super.getAttribute(attrName);
                if (value == null) {
                    AttributeSet attrs = currentRow != null ? currentRow.getAttributes() : null;
                    if (attrs != null) {
                        value = attrs.getAttribute(attrName);
                    }
                }
                return value;
            }

            @Override
            public AttributeSet getResolveParent() {
                AttributeSet parent = super.getResolveParent();
                if (parent == null && currentRow != null) {
                    parent = currentRow.getAttributes();
                }
                return parent;
            }

            @Override
            public Object clone() {
                // A clone is a plain SimpleAttributeSet copy, so it no longer falls back to the
                // row as the caret moves.
                return new SimpleAttributeSet(this);
            }
        };

    }

    /**
     * Order matters here. The tracker is registered and run once, so the input set matches the
     * caret before any key is pressed. The default keymap is built before loadSettings, so
     * keymap.properties adds to it.
     */
    @Override
    public void install(JEditorPane c) {
        c.addCaretListener(inputAttributeUpdater);
        c.addPropertyChangeListener(inputAttributeUpdater);
        Caret caret = c.getCaret();
        if (caret != null) {
            inputAttributeUpdater.updateInputAttributes(caret.getDot(), caret.getMark(),
                    c);
        }
        setKeymapForDefaultOps(c);
        if (LOAD_SETTINGS_FROM_FILE) {
            loadSettings(c);
        }
    }

    /**
     * Creates a keymap named eqn whose parent is the editor's current keymap, so keys not bound
     * here still reach the parent, and sets it on the editor. Typed characters such as + and ( are
     * bound by character, while structure shortcuts use pressed keystrokes such as control R.
     */
    private void setKeymapForDefaultOps(JEditorPane c) {
        Keymap ckmap = c.getKeymap();
        // addKeymap registers the map under the name eqn, replacing any map of that name from an
        // earlier install.
        Keymap kmap = JTextComponent.addKeymap("eqn", ckmap);
        //  basic ops
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('+'), actSymbolOpBasic[0]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('-'), actSymbolOpBasic[1]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('?'), actSymbolOpBasic[5]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('='), actSymbolOpBasic[6]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('/'), actSymbolOpBasic[7]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('<'), actSymbolOpBasic[8]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('>'), actSymbolOpBasic[9]);
        //  basic ops 2
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('('), actSymbolOpBasic2[0]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(')'), actSymbolOpBasic2[1]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('['), actSymbolOpBasic2[2]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(']'), actSymbolOpBasic2[3]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(':'), actSymbolOpBasic2[4]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(';'), actSymbolOpBasic2[5]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('{'), actSymbolOpBasic2[6]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('}'), actSymbolOpBasic2[7]);
        //  structures
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control R"), actRootRoot);
        // control R and control F insert a root and a division. The fence shortcuts use actFence
        // indices 0, 3 and 1, so renumbering that array changes what they insert.
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control F"), actFractionDivision);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control 8"), actFence[0]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control 9"), actFence[3]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control 7"), actFence[1]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control E"), actSumWithOverUnder);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("shift 3"), actSubSupSuper);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control O"), actOverUnderOver);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control U"), actOverUnderUnder);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control I"), actIntegralWithOverUnder);
        // Slot 32 is the over_right_arrow entry.
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control K"), actOverUnderSymbol[32]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control M"), actMatrix3x3);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control K"), actOverUnderSymbol[32]);
        //  small greek
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt A"), actSymbolGrkSmall[0]);
        // Small Greek keys index actSymbolGrkSmall directly; indices 13, 14, 17 and 23 get no key.
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt B"), actSymbolGrkSmall[1]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt G"), actSymbolGrkSmall[2]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt D"), actSymbolGrkSmall[3]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt E"), actSymbolGrkSmall[4]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt Z"), actSymbolGrkSmall[5]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt H"), actSymbolGrkSmall[6]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt T"), actSymbolGrkSmall[7]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt I"), actSymbolGrkSmall[8]);

        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt K"), actSymbolGrkSmall[9]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt L"), actSymbolGrkSmall[10]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt M"), actSymbolGrkSmall[11]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt N"), actSymbolGrkSmall[12]);

        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt P"), actSymbolGrkSmall[15]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt R"), actSymbolGrkSmall[16]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt S"), actSymbolGrkSmall[18]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt U"), actSymbolGrkSmall[19]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt Y"), actSymbolGrkSmall[20]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt F"), actSymbolGrkSmall[21]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt X"), actSymbolGrkSmall[22]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt O"), actSymbolGrkSmall[24]);
        //  large greek
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift A"), actSymbolGrkLarge[0]);
        // Capital Greek keys mirror the small ones with shift added, using the same indices into
        // actSymbolGrkLarge.
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift B"), actSymbolGrkLarge[1]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift G"), actSymbolGrkLarge[2]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift D"), actSymbolGrkLarge[3]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift E"), actSymbolGrkLarge[4]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift Z"), actSymbolGrkLarge[5]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift H"), actSymbolGrkLarge[6]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift T"), actSymbolGrkLarge[7]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift I"), actSymbolGrkLarge[8]);

        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift K"), actSymbolGrkLarge[9]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift L"), actSymbolGrkLarge[10]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift M"), actSymbolGrkLarge[11]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift N"), actSymbolGrkLarge[12]);

        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift P"), actSymbolGrkLarge[15]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift R"), actSymbolGrkLarge[16]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift S"), actSymbolGrkLarge[18]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift U"), actSymbolGrkLarge[19]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift Y"), actSymbolGrkLarge[20]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift F"), actSymbolGrkLarge[21]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift X"), actSymbolGrkLarge[22]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift O"), actSymbolGrkLarge[24]);
        //  subscript
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('_'), actSubSupSub);
        //  Numbers
        for (int i = 0; i < 10; i++) {
            // Digit keys get a fresh NumberAction on each install, named 0 to 9. Each one also
            // joins NumberAction.ALL, so that list grows with every install.
            kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(String.valueOf(i).charAt(0)), new NumberAction(i + ""));
        }
        // The new map takes effect only once it is set on the editor; deinstall later clears its
        // bindings.
        c.setKeymap(kmap);

    }

    private void createInputAttributeUpdated() {
        inputAttributeUpdater = new AttributeTracker();
    }

    @Override
    public MutableAttributeSet getInputAttributes() {
        return inputAttributes;
    }

    /**
     * Returns the same shared set as getInputAttributes; the document argument does not change the
     * result.
     */
    public MutableAttributeSet getInputAttributesNext(EquationDocument doc) {
        AttributeSet prnt = inputAttributes.getResolveParent();
        if (prnt instanceof Element) {
            prnt = ((Element) prnt).getAttributes().getResolveParent();
        }
        return inputAttributes;

    }

    /**
     * Detaches the tracker and clears the caret state, so inputAttributes no longer falls back to
     * a row. removeBindings empties the editor's current keymap, normally the eqn map from
     * install, while its parent keeps its bindings.
     */
    @Override
    public void deinstall(JEditorPane c) {
        c.removeCaretListener(inputAttributeUpdater);
        c.removePropertyChangeListener(inputAttributeUpdater);
        currentLeaf = null;
        currentRow = null;
        c.getKeymap().removeBindings();

    }

    /**
     * Wraps the MathML of each top-level element, one per line, inside a block math element and an
     * mstyle at script level 0 with display style on, after fixed generator comments. Every child
     * of the first root must be an EquationElement, or the cast fails.
     */
    public String toMathML(EquationDocument doc) {
        String ml = "<math display=\"block\" xmlns=\"http://www.w3.org/1998/Math/MathML\">\n";
        ml += "<!-- Generated By: JMathEdit2.2.6-->\n";
        ml += "<!-- Acme Tools Inc-->\n";
        ml += "<!-- http://www.vendor.example-->\n";
        ml += "<mstyle scriptlevel=\"0\" displaystyle=\"true\">\n";
        Element root = doc.getRootElements()[0];
        for (int i = 0; i < root.getElementCount(); i++) {
            ml += ((EquationDocument.EquationElement) root.getElement(i)).toMathML() + "\n";
        }
        ml += "</mstyle>\n";
        ml += "</math>\n";
        return ml;
    }

    /**
     * Joins the LaTeX of each top-level element with no separator and no math delimiters;
     * writeLaTeX adds those around it.
     */
    public String toLaTeX(EquationDocument doc) {
        Element root = doc.getRootElements()[0];
        String ml = "";
        for (int i = 0; i < root.getElementCount(); i++) {
            ml += ((EquationDocument.EquationElement) root.getElement(i)).toLaTeX();
        }
        return ml;
    }

    /**
     * Serialises only the range from start to start + length, through the deepest row group that
     * holds it: start 5 and length 3 ask the group for offsets 5 to 8.
     */
    public String toMathML(EquationDocument doc, int start, int length) {
        String ml = "<math display=\"block\" xmlns=\"http://www.w3.org/1998/Math/MathML\">\n";
        ml += "<!-- Generated By: JMathEdit2.2.6-->\n";
        ml += "<!-- Acme Tools Inc-->\n";
        ml += "<!-- http://www.vendor.example-->\n";
        ml += "<mstyle scriptlevel=\"0\" displaystyle=\"true\">\n";
        EquationDocument.RowGroup rowGrp = doc.getDeepestRowGroup(start, start + length);
        ml += rowGrp.toMathML(start, start + length) + "\n";
        ml += "</mstyle>\n";
        ml += "</math>\n";
        return ml;
    }

    /**
     * Serialises only the first child of the root element, unlike toMathML, which walks all of
     * them. writeXML, writeEPS, writeRTF and writeLaTeX all embed this form.
     */
    public String toXML(EquationDocument doc) {
        Element root = doc.getRootElements()[0];
        Element eq = root.getElement(0);
        StringBuffer buffer = new StringBuffer(200);
        ((EquationDocument.EquationElement) eq).toXML(buffer);
        return buffer.toString();
    }

    /**
     * Range form used by the XHTML writer: the deepest row group covering the range writes its
     * part into the buffer.
     */
    public String toXML(EquationDocument doc, int start, int length) {
        EquationDocument.RowGroup rowGrp = doc.getDeepestRowGroup(start, start + length);
        StringBuffer buffer = new StringBuffer(200);
        rowGrp.toXML(buffer, start, start + length);
        return buffer.toString();
    }

    /**
     * Gives the editor a fresh document from createDefaultDocument, whose font family and size
     * follow the current static settings.
     */
    public void newDocument(JMathEditor editor) {
        EquationDocument doc = (EquationDocument) createDefaultDocument();
        editor.setDocument(doc);
        editor.revalidate();
        editor.repaint();
    }

    /**
     * Loads a TrueType font from /fonts/ on the classpath and caches it under the given name. It
     * returns null without loading when the face is already available, from the system or the
     * cache. A failed load is printed and also returns null, so null alone does not tell the two
     * cases apart.
     */
    public static Font cacheFont(String name, String file) {
        String fname = "/fonts/" + file;
        Font font = null;
        if (isFontAvailable(name)) {
            return null;
        }
        try {
            InputStream is = EquationKit.class.getResourceAsStream(fname);
            font = Font.createFont(Font.TRUETYPE_FONT, is);
            fontCache.put(name, font);
            is.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println(name + " not loaded.");
        }
        return font;
    }

    /**
     * Writes an XHTML page that holds the equation twice: the jmath XML inside a script element of
     * type text/jmath, and the MathML in the body. The private read method looks for exactly that
     * script element, so the two must stay in step.
     */
    public void write(Writer out, EquationDocument doc, int start,
            int length) throws IOException, BadLocationException {
        String ml = toMathML(doc, start, length);
        String jxml = toXML(doc, start, length);
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The doctype names an external DTD. The readers turn external DTD loading off, so it is
        // not fetched when the page is read back.
        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0 plus SVG 1.1//EN\" \"http://www.w3.org/Math/DTD/mathml2/xhtml-math11-f.dtd\">\n");
        out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        out.write("<head>\n");
        out.write("</head>\n");
        // The script is a direct child of html, between head and body, which is the level at which
        // read searches.
        out.write("<script type=\"text/jmath\"><![CDATA[\n");
        out.write(jxml + "\n");
        out.write("]]></script>\n");
        out.write("<body>\n");
        out.write(ml);
        out.write("</body>\n</html>\n");
    }

    /**
     * Writes the whole document, offsets 0 to getLength.
     */
    public void write(Writer out, EquationDocument doc) throws IOException,
            BadLocationException {
        write(out, doc, 0, doc.getLength());
    }

    /**
     * Writes the XML declaration followed by toXML, the same form readXML parses.
     */
    public void writeXML(Writer out, EquationDocument doc) throws IOException,
            BadLocationException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        String xml = toXML(doc);
        out.write(xml);
    }
	
	/*
	 * Svg Printing
	 */
	
	private void writeSvgWebFontDefs(Writer out) throws IOException
	{
		//eliminate same font name (can be different styles)
		HashMap<String,Font> fonts=new HashMap<String,Font>();
		
		
		// Keyed by font name, so groups that share a font produce a single @font-face rule. Only
		// the largest level is used; the other levels share its family and style.
		fonts.put(F_DEFAULT[0].getFontName(), F_DEFAULT[0]);		
        fonts.put(F_FUNCTION[0].getFontName(), F_FUNCTION[0]);        
        fonts.put(F_IDENTIFIER[0].getFontName(), F_IDENTIFIER[0]);        
        fonts.put(F_LARGEOP[0].getFontName(), F_LARGEOP[0]);        
        fonts.put(F_LETTER[0].getFontName(), F_LETTER[0]);        
        fonts.put(F_NUMBER[0].getFontName(), F_NUMBER[0]);        
        fonts.put(F_OP[0].getFontName(), F_OP[0]);        
        fonts.put(F_STRING[0].getFontName(), F_STRING[0]);        
        fonts.put(F_TEXT[0].getFontName(), F_TEXT[0]);
				
		out.write("<defs>\r\n" + 
				"    <style type=\"text/css\">\r\n" + 
				"      <![CDATA[\r\n");
		// HashMap order is unspecified, so the order of the rules may differ between runs.
		for(String face:fonts.keySet())
		{
			// The file name is the lower-cased font name with spaces turned to hyphens, e.g. My
			// Font Bold becomes my-font-bold, placed straight after WEB_FONT_FOLDER with no
			// extension added.
			String facelw=face.toLowerCase(Locale.ENGLISH);
			facelw=facelw.replaceAll(" ", "-");
			Font f=fonts.get(face);
			out.write("@font-face{font-family:'"+f.getFamily()+"'; "+
				"font-weight: "+((f.isBold())?"bold":"normal")+ "; "+
				"font-style: "+((f.isItalic())?"italic":"normal")+ "; "+
				"src: url(\""+WEB_FONT_FOLDER+facelw+"\");}\r\n");
		}							
		out.write(
				"]]>\r\n" + 
				"   </style>\r\n"+
				"  </defs>\r\n");
	}
	
	/**
	 * Paints the document view into SvgGraphics at scale 1, so drawing coordinates stay in twips
	 * and the viewBox is the bounds in twips. Width and height are in pixels at 96 per inch: 2880
	 * twips wide gives 2880 × 96 / 1440 = 192. The editor needs a Graphics, as SvgGraphics is
	 * built on it.
	 */
	public void writeSVG(Writer out,EquationDocument doc,JMathEditor edit) throws IOException
	{				
		out.write("<?xml version=\"1.0\" standalone=\"no\"?>\n");
		out.write("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
		// getMaxBounds is in twips; writeSVG and writeEPS both convert from it, at 96 and 72 units
		// per 1440 twips.
		Rectangle2D bounds=edit.getMaxBounds();
		float w=(float)(bounds.getWidth()*96/1440.0);
		float h=(float)(bounds.getHeight()*96/1440.0);
		out.write("<!-- Generated By: JMathEdit2.2.6-->\n");
		out.write("<!-- Sample Vendor, Inc-->\n");
		out.write("<!-- http://www.vendor.example-->\n");
		out.write("<svg width=\""+w+"\" height=\""+h+"\" viewBox=\"0 0 "+
			bounds.getWidth()+" "+bounds.getHeight()+"\" "+
			"version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\">\n");
		// The font rules go into a defs block before any drawing is written.
		if(SVG_USE_WEB_FONTS)this.writeSvgWebFontDefs(out);
		SvgGraphics gr=new SvgGraphics((Graphics2D) edit.getGraphics(),out);
		gr.setRenderingHint(PrintHelper.PRINT_KEY,true);		
		// The selection is cleared before painting so that its highlight is not drawn into the
		// output, and restored afterwards. An exception while painting leaves it cleared.
		int start=edit.getSelectionStart();
		int end=edit.getSelectionEnd();
		edit.select(-1,-1);
		edit.getDocumentView().paintScaled(gr,bounds,1);
		edit.select(start,end);
		gr.end();
		out.write("</svg>\n");			
	}
	
	
	/**
	 * Writes an EPS header, the equation XML in Base64 on a %%JME2 line and an alignment line,
	 * then paints the view at scale 1 under a 0.05 scale, so twips become points. The bounding box
	 * is in points: 2880 × 1440 twips gives 144 × 72.
	 */
	public void writeEPS(Writer out,EquationDocument doc,JMathEditor edit) throws IOException
	{
		Rectangle2D bounds=edit.getMaxBounds();
		int w=(int)(bounds.getWidth()*72/1440);
		int h=(int)(bounds.getHeight()*72/1440);						
		String xml=this.toXML(doc);
		xml=Base64.getEncoder().encodeToString(xml.getBytes());		
		float align=edit.getAlignment();
		out.write("%!PS-Adobe-3.0 EPSF-3.0\n");
		out.write("%%Creator: JMathEdit2\n");
		out.write("%%Title:\n");
		out.write("%%CreationDate: [today]\n");
		out.write("%%DocumentData: Clean7Bit\n");
		out.write("%%Origin: 0 0\n");
		out.write("%%BoundingBox: 0 0 "+w+" "+h+"\n");
		out.write("%%LanguageLevel: 2\n");
		out.write("%%Pages: 1\n");
		out.write("%%Page: 1 1\n");
		out.write("%%JME2: "+xml+"\n");
		// The bounds height × (1 − alignment) × 35.28 / 20, rounded and cast to short. Height 400
		// with alignment 0.75 gives 400 × 0.25 × 35.28 / 20 = 176.4, written as 176.
		out.write("%%alignment: "+(short)java.lang.Math.round(bounds.getHeight()*(1-align)*35.28f/20.0)+"\n");

		out.write("save\n");
	    out.write("0.05 0.05 scale\n");// twips to points
		EpsGraphics gr=new EpsGraphics((Graphics2D) edit.getGraphics(),out);
		gr.init(bounds.getBounds());
		gr.setRenderingHint(PrintHelper.PRINT_KEY,true);
		
		int start=edit.getSelectionStart();
		int end=edit.getSelectionEnd();
		edit.select(-1,-1);
		edit.getDocumentView().paintScaled(gr,bounds,1);
		edit.select(start,end);
		
		gr.end();			
	}
	
	
	/**
	 * Paints the view into EmfGraphics and returns the EMF bytes. With dpi fixed at 1440, dw and
	 * dh equal w and h. The screen size passed along is replaced by 10 × dpi on each side, so the
	 * real screen does not matter. w and h must be positive, or the BufferedImage constructor
	 * throws.
	 */
	private byte[] getEMFBytes(EquationDocument doc,JMathEditor edit)
	{		    
		int dpi=1440;
	    java.awt.Dimension scr=Toolkit.getDefaultToolkit().getScreenSize();		    
	    Rectangle2D bounds=edit.getMaxBounds();
		int w=(int)bounds.getWidth();
		int h=(int)bounds.getHeight();				
		int dw=(int)(dpi*w/1440f);
		int dh=(int)(dpi*h/1440f);		
		scr.width=dpi*10;
		scr.height=dpi*10;		
		int start=edit.getSelectionStart();
		int end=edit.getSelectionEnd();
		edit.select(-1,-1);
						
		BufferedImage image=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D=image.createGraphics();
		// The image only gives EmfGraphics a Graphics2D to work from; its pixels are not part of
		// the result.
		EmfGraphics gr=new EmfGraphics(graphics2D,EMF_TEXT_TO_PATH);
		gr.setRenderingHint(PrintHelper.PRINT_KEY,true);
		gr.init();				
		DocumentView view=edit.getDocumentView();	
		view.paintScaled(gr,bounds,1);
				
		gr.end();
		    
		// The selection is restored only after the bytes are taken; an exception before this point
		// leaves it cleared.
		byte[] data=gr.getEMFBytes(w,h,dw,dh,scr,dpi);			
		edit.select(start,end);
		return data;
	}
	
	/**
	 * Writes the raw EMF bytes; the stream is neither flushed nor closed here.
	 */
	public void writeEMF(OutputStream out,EquationDocument doc,JMathEditor edit) throws IOException
	{
		out.write(getEMFBytes(doc,edit));
	}
	
	
	/**
	 * Renders at dpi by scaling twips by dpi / 1440: at 300 dpi a 2880 × 1440 twip equation
	 * becomes 600 × 300 pixels on a white background. The image is encoded to memory first and
	 * then copied to out, which is left open.
	 */
	public void writePNG(OutputStream out,EquationDocument doc,JMathEditor edit,int dpi) throws IOException
	{
		Rectangle2D bounds=edit.getMaxBounds();
		float w=(float)(bounds.getWidth()*dpi/1440.0);
		float h=(float)(bounds.getHeight()*dpi/1440.0);
		ByteArrayOutputStream os=new ByteArrayOutputStream();		
		BufferedImage bi=new BufferedImage((int)w,(int)h,BufferedImage.TYPE_INT_ARGB);
		PNGEncodeParam param=PNGEncodeParam.getDefaultEncodeParam(bi);
		// 300 dpi gives 300 × 100 / 2.54 = 11811 pixels per metre; the unit argument 1 marks the
		// value as per metre in the PNG physical size record.
		int ppm=(int)(dpi*100/2.54f);//dots per inch to dots per metre
		param.setPhysicalDimension(ppm,ppm,1);
		ImageEncoder pe=ImageCodec.createImageEncoder("PNG",os,param);     				
		Graphics2D g2d=(Graphics2D)bi.getGraphics();
		g2d.setClip(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
		g2d.setRenderingHint(PrintHelper.PRINT_KEY,true);
		Utils.setRenderingHints(g2d);
		g2d.setColor(Color.white);
		g2d.fillRect(0,0,(int)w,(int)h);
		DocumentView view=edit.getDocumentView();		
		int start=edit.getSelectionStart();
		int end=edit.getSelectionEnd();
		edit.select(-1,-1);
		// Scale dpi / 1440 maps twips to pixels, about 0.2083 at 300 dpi.
		view.paintScaled(g2d,bounds,dpi/1440f);
		edit.select(start,end);
		pe.encode(bi);    
		out.write(os.toByteArray());
	}
	
    
    /**
     * Writes a minimal RTF document holding one picture: the EMF from getEMFBytes as hex, its goal
     * size, the equation XML in Base64 in a picture property, and a \dn shift of height × (1 −
     * alignment) / 10 half-points. Height 400 with alignment 0.75 gives 10.
     */
    public void writeRTF(Writer writer,EquationDocument document,JMathEditor edit) throws IOException
    {
    	int dpi=600;
    	Rectangle2D bounds=edit.getMaxBounds();
		int w=(int)bounds.getWidth();
		int h=(int)bounds.getHeight();
		int dw=(int)(dpi*w/1440f);
		int dh=(int)(dpi*h/1440f);
		float align=edit.getAlignment();
        // The EMF and the XML are built before any text is written, so a failure there leaves the
        // writer untouched.
        byte[] data=this.getEMFBytes(document,edit);
        String xml=toXML(document);
		xml=Base64.getEncoder().encodeToString(xml.getBytes());
		
        //RTF start
        writer.write("{\\rtf1\\ansi\\ansicpg1254{\\fonttbl{\\f0\\fnil\\fcharset1\\fprq2 Arial;}\n");
        writer.write("{\\f1\\fnil\\fcharset1\\fprq2 Wingdings;}\n");
        writer.write("{\\f2\\fnil\\fcharset1\\fprq2 Monospaced;}\n");
        writer.write("}\n");
        writer.write("{\\colortbl;\\red255\\green255\\blue255;\n");
        writer.write("\\red0\\green0\\blue0;\n");
        writer.write("}\n");
        writer.write("{\\*\\listoverridetable}\n");
        writer.write("{\\*\\generator JMathEdit2;}\n");
        writer.write("{");
        // RTF measures \dn in half-points and a half-point is 10 twips, hence the division by 10.
        writer.write("\\dn"+(short)java.lang.Math.round(bounds.getHeight()*(1-align)/10.0));
        writer.write("\\pict");        
        // The XML goes in the picture's wzDescription shape property with a JME2: prefix, matching
        // the %%JME2 line in EPS.
        writer.write("{\\*\\picprop\\shplid1025{\\sp{\\sn wzDescription}{\\sv JME2:"+xml+"}}}");		
        // The picture's size in twips, without which a reader may give the picture no size.
        writer.write("\\picwgoal"+w+"\\pichgoal"+h);
        writer.write("\\picscalex100\\picscaley100");
        writer.write("\\emfblip");
        writer.write("\n");
        int len = data.length;
    	StringBuffer sb = new StringBuffer(len * 2);
    	// Each byte becomes two lower-case hex digits. Masking with 0xFF turns -1 into 255,
    	// written ff, and 10 into a, which is padded to 0a.
    	for(int i = 0; i < len; i++) {
    	    String sByte = Integer.toHexString(data[i]&0xFF);
    	    if(sByte.length() < 2) sb.append('0'+sByte);
    	    else sb.append(sByte);
    	}
        writer.write(sb.toString());
        writer.write("\n}\n");
    	writer.write("}\n");
    	//RTF end
    }
	
    /**
     * PrintWriter creates or truncates the file; closing in finally releases it even when writing
     * fails.
     */
    public void writeXML(String fileName,EquationDocument doc) throws IOException,BadLocationException
    {
    	Writer writer=new PrintWriter(fileName);
    	try {
    		this.writeXML(writer,doc);
    		writer.flush();
    	} finally {
    		writer.close();
    	}
    }
    
    /**
     * Same file handling as writeXML, for the LaTeX page.
     */
    public void writeLaTeX(String fileName,EquationDocument doc) throws IOException,BadLocationException
    {
    	Writer writer=new PrintWriter(fileName);
    	try {
    		this.writeLaTeX(writer,doc);
    		writer.flush();
    	} finally {
    		writer.close();
    	}
    }
    
    /**
     * Writes a standalone article that loads a fixed set of packages, a comment line starting %
     * JME2: with the XML in Base64, and the formula in a $$ display block. readLaTeX reads only
     * that comment line, so its prefix must stay exactly as written.
     */
    public void writeLaTeX(Writer out,EquationDocument doc) throws IOException,BadLocationException
    {
    	String xml=this.toXML(doc);
		xml=Base64.getEncoder().encodeToString(xml.getBytes());
		
		
		out.write("\\documentclass{article}\n");
		out.write("\\usepackage{mathtools}\n");
		out.write("\\usepackage{amssymb}\n");
		out.write("\\usepackage{accents}\n");
		out.write("\\usepackage{units}\n");
		out.write("\\usepackage{leftidx}\n");
		out.write("\\usepackage{cancel}\n");
		out.write("\\usepackage{stmaryrd}\n");
		out.write("\\begin{document}\n");
		out.write("% Generated By JMathEdit2.2.6\n");
		out.write("% Sample Vendor,Inc\n");
		out.write("% http://www.vendor.example\n");
		out.write("% JME2: "+xml+"\n");
		out.write("$$\n");
		
		String ltx=this.toLaTeX(doc);
		out.write(ltx+"\n");
		
		out.write("$$\n");
		out.write("\\end{document}\n");			
    }
    
    /**
     * Writes the whole document as the XHTML page, closing the file in finally.
     */
    public void write(String fileName,EquationDocument doc) throws IOException,BadLocationException
    {
    	Writer writer=new PrintWriter(fileName);
    	try {
    		this.write(writer, doc, 0, doc.getLength());
    		writer.flush();
    	} finally {
    		writer.close();
    	}
    }

    /**
     * Wraps the stream in a PrintWriter and closes it, which also closes the caller's stream. doc
     * must be an EquationDocument.
     */
    @Override
    public void write(OutputStream out, javax.swing.text.Document doc, int pos, int len) 
	 throws IOException,BadLocationException{
	 		Writer writer=new PrintWriter(out);
	 		write(writer,(EquationDocument)doc, pos, len);
	 		writer.flush();
	    	writer.close();
	}

    /**
     * Delegates to the typed range writer; the document must be an EquationDocument for the cast.
     */
    @Override
    public void write(Writer out, javax.swing.text.Document doc, int pos, int len) 
    	 throws IOException,BadLocationException
		{		        	
			this.write(out, (EquationDocument)doc, pos, len);    	
		}
    
    /**
     * Pulls the jmath XML out of a page written by write and inserts it at pos. The document's
     * first child is taken to be the doctype and its next sibling the html element, the order
     * write produces. The script must be a direct child of html with type text/jmath. With no such
     * script nothing is inserted; with several, the last one wins.
     */
    private void read(Document dom,DocumentBuilder db,javax.swing.text.Document doc,int pos) throws SAXException,
    	IOException{
    	Node node=dom.getFirstChild();
		node=node.getNextSibling();
		NodeList nl=node.getChildNodes();
		if(nl==null)return;
		String xml=null;
		for(int i=0;i<nl.getLength();i++)
		{
			Node nd=nl.item(i);
			if(!nd.getNodeName().equals("script"))continue;
			NamedNodeMap nnp=nd.getAttributes();
			Node n=nnp.getNamedItem("type");
			if(n!=null&&n.getNodeValue().equals("text/jmath"))
			{
				xml=nd.getTextContent();	
			}
		}
		if(xml!=null)
		{
			InputStream stream;
		    // The script text is parsed again as a separate XML document by the same builder, and
		    // XMLReader then inserts it into the EquationDocument.
		    stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		    Document scriptDom=db.parse(stream);
		    XMLReader reader=new XMLReader();
		    reader.read(scriptDom,(EquationDocument)doc,pos);
		}
    }
    
    /**
     * Parser setup failures and malformed XML are rethrown as IOException, with the original as
     * cause.
     */
    @Override
    public void read(InputStream in, javax.swing.text.Document doc, int pos) throws IOException,BadLocationException
    {    	   
    	try{
        // Step 1: create a DocumentBuilderFactory
    	DocumentBuilderFactory dbf  =
          DocumentBuilderFactory.newInstance();

        // Step 2: create a DocumentBuilder that satisfies the constraints
        // specified by the DocumentBuilderFactory
        
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        	dbf.setNamespaceAware(false);
            dbf.setIgnoringComments(false);
            dbf.setIgnoringElementContentWhitespace(false);
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom=db.parse(in);        
            read(dom,db,doc,pos);
            return;
        }
        catch(ParserConfigurationException e){
        	throw new IOException(e);
        }
        catch(SAXException e1){
        	throw new IOException(e1);
        }
    }

    /**
     * Reads the whole input into memory, looping until read returns -1, then re-encodes the text
     * as UTF-8 for the parser. The reader is not closed here.
     */
    @Override
    public void read(Reader in, javax.swing.text.Document doc, int pos) throws IOException,BadLocationException
    {
    	
        try{
        	  	
        	StringBuffer buf=new StringBuffer(100);
        	char[] cbuf= new char[1024];        	
        	int bytes=0;
        	while(bytes>=0)
        	{
        		bytes=in.read(cbuf);
        		if(bytes>0)buf.append(cbuf,0,bytes);
        	}        	        	        	        	
        	// Step 1: create a DocumentBuilderFactory
        	DocumentBuilderFactory dbf  =
              DocumentBuilderFactory.newInstance();

            // Step 2: create a DocumentBuilder that satisfies the constraints
            // specified by the DocumentBuilderFactory
            
            	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
            	dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            	dbf.setNamespaceAware(false);
                dbf.setIgnoringComments(false);
                dbf.setIgnoringElementContentWhitespace(false);
                dbf.setValidating(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream stream;
			    stream = new ByteArrayInputStream(buf.toString().getBytes("UTF-8"));
			    Document dom=db.parse(stream);        
                read(dom,db,doc,pos);
                return;
            }
            catch(ParserConfigurationException e){
            	throw new IOException(e);
            }
            catch(SAXException e1){
            	throw new IOException(e1);
            }
    }
    
    /**
     * Opens the file as bytes, hands it to the stream reader and closes it in finally.
     */
    public void read(String fileName,EquationDocument doc,int pos) throws ParserConfigurationException,SAXException,IOException,BadLocationException
    {  
    	FileInputStream fin=new FileInputStream(fileName);  	
    	try {
    		read(fin,doc,pos);  
    	} finally {
    		fin.close();
    	}
    }
    
    /**
     * Parses a bare jmath XML file, as written by writeXML, and hands it straight to XMLReader.
     * Unlike read, there is no page around it, and parser exceptions are thrown as they are.
     */
    public void readXML(String fileName,EquationDocument doc,int pos) throws ParserConfigurationException,SAXException,IOException{
    	// Step 1: create a DocumentBuilderFactory
    	DocumentBuilderFactory dbf  =
          DocumentBuilderFactory.newInstance();

        // Step 2: create a DocumentBuilder that satisfies the constraints
        // specified by the DocumentBuilderFactory
        
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        	dbf.setNamespaceAware(false);
            dbf.setIgnoringComments(false);
            dbf.setIgnoringElementContentWhitespace(false);
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom=db.parse(fileName);
            XMLReader reader=new XMLReader();
            reader.read(dom,doc,pos);
        
    }
    
    /**
     * Closes the file reader in finally, whatever readLaTeX does.
     */
    public void readLaTeX(String fileName,EquationDocument doc,int pos) throws ParserConfigurationException,SAXException,IOException,BadLocationException
    {
    	FileReader fin=new FileReader(fileName);
    	try {
    		readLaTeX(fin,doc,pos);
    	} finally {
    		fin.close();    
    	}
    }
    
    /**
     * Only comment lines beginning % JME2: are used; the LaTeX formula itself is not parsed. Each
     * such line is decoded from Base64 after its eight-character prefix and inserted at pos, so a
     * file with two payload lines inserts twice. Bad Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public void readLaTeX(Reader reader,EquationDocument doc,int pos) throws ParserConfigurationException,SAXException,IOException,BadLocationException
    {
    	String ln="";
    	BufferedReader br=new BufferedReader(reader);
    	while(ln!=null)
    	{
    		ln=br.readLine();
    		if(ln!=null&&ln.startsWith("% JME2: "))
    		{
    			String xml=ln.substring(8,ln.length());
    			byte[] xmlData=Base64.getDecoder().decode(xml);
    			InputStream bin =new ByteArrayInputStream(xmlData);
    			this.readXML(bin,doc,pos);
    		}
    	}
    }
    
    
    /**
     * Same parser setup as the file variant, for a stream; readLaTeX uses it for each decoded
     * payload.
     */
    public void readXML(InputStream in,EquationDocument doc,int pos) throws ParserConfigurationException,SAXException,IOException{
    	// Step 1: create a DocumentBuilderFactory
    	DocumentBuilderFactory dbf  =
          DocumentBuilderFactory.newInstance();

        // Step 2: create a DocumentBuilder that satisfies the constraints
        // specified by the DocumentBuilderFactory
        
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        	dbf.setNamespaceAware(false);
            dbf.setIgnoringComments(false);
            dbf.setIgnoringElementContentWhitespace(false);
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom=db.parse(in);
            
            XMLReader reader=new XMLReader();
            reader.read(dom,doc,pos);
        
    }
    
    /**
     * Follows caret moves and document replacement in the editor, sets currentRow and currentLeaf,
     * and rebuilds the shared input set whenever the element next to the caret changes.
     */
    class AttributeTracker implements CaretListener, PropertyChangeListener,
                                      Serializable {

        void updateInputAttributes(int dot, int mark, JTextComponent c) {
            javax.swing.text.Document aDoc = c.getDocument();
            if(!(aDoc instanceof EquationDocument)) return;
            // The lower end of any selection is the reference point.
            int start = java.lang.Math.min(dot, mark);
            
            EquationDocument doc = (EquationDocument)aDoc;
            // currentRow is refreshed on every call, even when the element stays the same.
            currentRow = doc.getRowAt(start);
            
            Element run;
            // At the start of a row, or with a selection, the element at start itself is used.
            // Otherwise the element just before the caret is used: a caret at 15 inside plain text
            // takes the leaf at 14.
            if (currentRow.getStartOffset() == start || dot != mark) {
            	run = doc.getLeafElement(start);
            } else {
            	Element br = doc.getBranchAt(start);
            	
                // Only reached with no selection and the caret past the row's start, so start − 1
                // still lies inside this row.
                if (br.getStartOffset() == start) {
                    // caret right after a nested element: take that element
                    Element rt = br.getParentElement();
                    int ind = rt.getElementIndex(java.lang.Math.max(start-1, 0));
                    run = rt.getElement(ind);                	
                } else {
                	run = doc.getLeafElement(java.lang.Math.max(start-1, 0));
                }            	
            }

            // Only a change of element rebuilds the set; moving within the same element keeps it
            // as it is.
            if (run != currentLeaf) {
                currentLeaf = run;
                createInputAttributes(currentLeaf, getInputAttributes());
            }
        }

        /**
         * Any property change whose new value is a Document, such as a new document being set,
         * restarts tracking from offset 0.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            Object newValue = evt.getNewValue();
            Object source = evt.getSource();

            if ((source instanceof JTextComponent)
                    && (newValue instanceof javax.swing.text.Document)) {
            	// Offsets 0 and 0 put the reference point at the start of the new document.
            	updateInputAttributes(0, 0, (JTextComponent)source);
            }
        }
        
        public void caretUpdate(CaretEvent e) {
            updateInputAttributes(e.getDot(), e.getMark(), (JTextComponent)e.getSource());
        }
    }
    
    /**
     * Replaces the default insert-break action: Enter asks the EquationDocument to insert a
     * newline at the caret. A read-only or disabled editor only gets the look and feel's error
     * feedback.
     */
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
                if (tempSet != null) {
                    tempSet.removeAttributes(tempSet);
                } else {
                    tempSet = new SimpleAttributeSet();
                }
                
                try {
					((EquationDocument)target.getDocument()).insertNewline(target.getCaretPosition());
					// setCaretPosition sets both dot and mark, so any selection left after the
					// insert collapses at the caret.
					target.setCaretPosition(target.getCaretPosition());
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
            }
        }

        public static ArrayList<Action> ALL = new ArrayList<>();
    }

    /**
     * Backspace, in this order. At a row start the row joins the one above and the caret moves
     * back one; on the first row nothing happens. At the start of a simple nested element, the
     * first press selects the element before it and the second deletes it. Otherwise a selection
     * is deleted, or else one character or surrogate pair before the caret. The join and select
     * cases return without feedback.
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
		    // This test runs before the selection test, so a caret whose dot is at a row start
		    // joins rows even when text is selected.
		    if (row != null && row.getStartOffset() == dot) {
		    	EquationDocument.RowGroup rg = (EquationDocument.RowGroup) row.getParentElement();
		    	int ind = rg.getElementIndex(row.getStartOffset());
		    	if (ind > 0) {
		    		// joinRows receives the two rows in document order; the caret then steps back
		    		// one offset.
		    		doc.joinRows(rg.getElement(ind-1), row);
		    		caret.setDot(dot-1);
		    	}
		    	return;
		    } else if (br instanceof EquationDocument.SimpleElement && br.getStartOffset() == dot) {
		    	Element r = br.getParentElement();
		    	int ind = r.getElementIndex(dot-1);
		    	Element prev = r.getElement(ind);
		    	// The second press is recognised by the selection matching prev exactly, with the
		    	// dot at its end and the mark at its start.
		    	if (prev != null &&
		    			(dot != prev.getEndOffset() || mark != prev.getStartOffset())) {
		    		target.setSelectionStart(prev.getStartOffset());
		    		target.setSelectionEnd(prev.getEndOffset());
		    	} else if (prev != null) {
	                // The selection equals prev here, so the removal deletes exactly that element.
	                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));		    		
		    	}
		    	return;
		    } else if (dot != mark) {
                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));
                beep = false;
		    } else if (dot > 0) {
			    int delChars = 1;
			    
			    // Two characters before the caret are needed to test for a pair, so a caret at 1
			    // deletes one char. With a supplementary character at offsets 7 and 8 and the
			    // caret at 9, both are removed by remove(7, 2).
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
	    if (beep) {
            UIManager.getLookAndFeel().provideErrorFeedback(target);
		}
	}

    }

    /**
     * Delete key. After the selection and row-end cases, a simple nested element is handled on its
     * own. A caret on its last offset selects the next sibling, and a caret at its end does
     * nothing. Elsewhere, one character or surrogate pair after the caret is removed. The join and
     * select cases return without feedback.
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
		    // A selection is removed wherever it ends. Without one, a caret on the row's last
		    // offset, before its end marker, joins the next row into this one; on the last row
		    // nothing happens.
		    if (dot != mark) {
                doc.remove(java.lang.Math.min(dot,mark), java.lang.Math.abs(dot - mark));
                beep = false;
		    } else if (row != null && row.getEndOffset()-1 == dot) {
		    	EquationDocument.RowGroup rg = (EquationDocument.RowGroup) row.getParentElement();
		    	int ind = rg.getElementIndex(row.getStartOffset());
		    	if (ind < rg.getElementCount()-1) {
		    		// The next row is joined into this one; on the last row ind equals the count
		    		// minus one and nothing changes.
		    		doc.joinRows(row, rg.getElement(ind+1));
		    	}
		    	return;
		    } else if (br instanceof EquationDocument.SimpleElement) {
		    	// getEndOffset() − 1 is the element's last offset. The following sibling is
		    	// selected rather than deleted; a second press removes it through the selection
		    	// test.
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
			    } else if (dot < (doc.getLength())) {
				    int delChars = 1;
				    
				    // The two-character look-ahead needs dot < length − 1; with length 10 and dot
				    // 9, only one char is removed.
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
     * Stores its FenceStyle in the insert attributes through StyleConstantsExt.setFence. Every
     * fence is inserted with E_FENCE, so the style alone tells the fences apart.
     */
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
				StyleConstants.setForeground(attrs, StyleConstants.getForeground(edit.getInputAttributes()));
				// The fence style travels in the same attribute set as the foreground colour and
				// reaches insertFence with it.
				StyleConstantsExt.setFence(attrs, fenceStyle);
				int p = edit.getCaretPosition();
				doc.insertFence(p, attrs, StyleConstantsExt.E_FENCE);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    /**
     * Passes the element code, the large flag and the left or right position to insertSubSup; the
     * left variants reuse the right-hand element codes.
     */
    public static class SubSupAction extends EquationAction {

    	protected int elementCode;
    	protected boolean isLarge;
    	protected int subSuperPosition;
    	
		public SubSupAction(String name, int elementCode, boolean isLarge, int subSuperPosition) {
			super(name);
			this.elementCode = elementCode;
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
				doc.insertSubSup(p, attrs, elementCode, isLarge, subSuperPosition);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    /**
     * Like SubSupAction without a position: the element code and large flag go to insertOverUnder.
     */
    public static class OverUnderAction extends EquationAction {

    	protected int elementCode;
    	protected boolean isLarge;
    	
		public OverUnderAction(String name, int elementCode, boolean isLarge) {
			super(name);
			this.elementCode = elementCode;
			this.isLarge = isLarge;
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
				doc.insertOverUnder(p, attrs, elementCode, isLarge);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    
    /**
     * Puts its EmStyle in the attributes and always inserts E_EMBELLISHED; ShortArrowAction and
     * LongArrowAction reuse this method unchanged.
     */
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
				doc.insertEmbellishedElement(p, attrs, StyleConstantsExt.E_EMBELLISHED);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }
    /**
     * Common insert path for big operators with scripts beside them: the element code picks which
     * scripts exist, and opCode the operator drawn.
     */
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
    
    /**
     * Over/under counterpart of OpWithSubSupAction, calling insertOpWithOverUnder with the same
     * two codes.
     */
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
    
    /**
     * Inserts an E_OVERUNDERSYMBOL with the operator and its position. The same opCode appears in
     * several instances with different positions.
     */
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
				doc.insertOverUnderSymbol(p, attrs, StyleConstantsExt.E_OVERUNDERSYMBOL, opCode, symbolPosition);
				edit.setCaretPosition(p+1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
    	}
    	
	    public static ArrayList<Action> ALL = new ArrayList<>();
    }

	/**
	 * Insert number action
	 */
	static public class NumberAction extends EquationAction {
		static public ArrayList<Action> ALL = new ArrayList<Action>();
		char opCode;

		public NumberAction(String name) {
			super(name);
			opCode = name.charAt(0);
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();
			Style s = (Style) edit.getInputAttributes().getAttribute(
					StyleConstants.ResolveAttribute);

			// With no resolve style at the caret the document's default style is assumed, which
			// selects the first branch below.
			if (s == null) {
				s = doc.getStyle("default");
			}

			int p = edit.getCaretPosition();

			try {
				// When the event has no command, or the style in effect is default, the digit goes
				// in with the number style as resolve parent and the caret moves past it.
				// Otherwise the command text is inserted with the current input attributes, and
				// the caret is left to the document.
				if ((e.getActionCommand() == null)
						|| (s.getName().equals("default"))) {
					String txt = new String(opCode + "");
					SimpleAttributeSet attrs = new SimpleAttributeSet();
					StyleConstants.setForeground(attrs, StyleConstants
							.getForeground(edit.getInputAttributes()));
					attrs.setResolveParent(doc
							.getStyle("number"));
					// insertString adds the digit as text carrying the number style, not as a
					// symbol element.
					doc.insertString(p, txt, attrs);
					edit.setCaretPosition(p + 1);
					edit.requestFocus();
				} else if (e.getActionCommand() != null) {
					doc.insertString(p, e.getActionCommand(), edit
							.getInputAttributes());
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	};// end Number Action

	/**
	 * Insert symbol action
	 */
	static public class SymbolAction extends EquationAction {
		protected int opCode;
		protected String styleName;
		protected boolean isSpaced;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public SymbolAction(String name, int opCode, String styleName,
				boolean isSpaced, String texName) {
			super(name);
			this.opCode = opCode;
			this.styleName = styleName;
			this.isSpaced = isSpaced;
			this.texName = texName;
			ALL.add(this);
		}

		public SymbolAction(String name, int opCode, String styleName,
				boolean isSpaced) {
			// texName defaults to an empty string.
			this(name, opCode, styleName, isSpaced, "");
		}

		public int getOpCode() {
			return opCode;
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();
			Style s = (Style) edit.getInputAttributes().getAttribute(
					StyleConstants.ResolveAttribute);

			if (s == null) {
				s = doc.getStyle("default");
			}

			int p = edit.getCaretPosition();

			try {
				if ((e.getActionCommand() == null)
						|| (s.getName().equals("default"))) {
					String style = styleName;
					if (style == null) {
						style = s.getName();
					}
					// Character.toChars turns a code point into one or two chars. Every code in
					// the tables here is below 0x10000, so one char is inserted and p + 1 lands
					// after it.
					char chrs[] = Character.toChars(opCode);
					String txt = new String(chrs);
					SimpleAttributeSet attrs = new SimpleAttributeSet();
					StyleConstants.setForeground(attrs, StyleConstants
							.getForeground(edit.getInputAttributes()));
					// insertSymbol receives the style by name and the spacing flag; only the
					// foreground travels in attrs.
					doc.insertSymbol(p, txt, style, isSpaced, attrs);
					edit.setCaretPosition(p + 1);
					edit.requestFocus();
				} else if (e.getActionCommand() != null) {
					doc.insertString(p, e.getActionCommand(), edit
							.getInputAttributes());
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	};// end SymbolAction

	/**
	 * Insert function action
	 */
	static public class FunctionAction extends EquationAction {
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionAction(String name, String function) {
			super(name);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			SimpleAttributeSet fattrs = new SimpleAttributeSet();
			StyleConstants.setForeground(fattrs, StyleConstants
					.getForeground(edit.getInputAttributes()));

			try {
				int p = edit.getCaretPosition();
				doc.insertFunction(p, fattrs, function, "x");
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionAction

	/**
	 * Insert super function action
	 */
	static public class FunctionWithSuperAction extends FunctionAction {
		/**
		 * Declares its own function field, hiding FunctionAction's; the constructor sets both to
		 * the same name.
		 */
		protected String function;
		protected String sup;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithSuperAction(String name, String function, String sup) {
			super(name, function);
			this.sup = sup;
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				// For sin with -1 the caret goes to p + 1 + 2 + 1 + 3 + 1 + 1 = p + 9; with an
				// empty script, p + 7.
				doc.insertFunctionWithSup(p, fattrs, function, sup, "x");
				// The script and the name come first, each ending in a newline, after the one
				// before the structure; the caret lands after the x.
				edit.setCaretPosition(p + 1 + sup.length() + 1 + function.length() + 1 + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithSuperAction

	/**
	 * Insert super function w/ brace action
	 */
	static public class FunctionWithSuperAndBraceAction extends FunctionAction {
		/**
		 * Declares its own function field like FunctionWithSuperAction; both copies hold the same
		 * name.
		 */
		protected String function;
		protected String sup;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithSuperAndBraceAction(String name, String function,
				String sup) {
			super(name, function);
			this.sup = sup;
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				// The argument text is empty. For sin with 2 the caret ends at p + 1 + 1 + 1 + 3 +
				// 1 = p + 7.
				doc.insertFunctionWithSupAndBrace(p, fattrs, function, sup, "");
				// Past the script and the name, into the parentheses.
				edit.setCaretPosition(p + 1 + sup.length() + 1 + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithSuperAndBraceAction
	

	/**
	 * Insert function w/ brace action
	 */
	static public class FunctionWithBraceAction extends FunctionAction {
		/**
		 * The parentheses form of FunctionAction, with an empty argument.
		 */
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithBraceAction(String name, String function) {
			super(name, function);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				// For cos the caret goes to p + 3 + 1 = p + 4.
				doc.insertFunctionWithBrace(p, fattrs, function, "");
				edit.setCaretPosition(p + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithBraceAction

	/**
	 * Insert under function w/ brace action
	 */
	static public class FunctionWithUnderAndBraceAction extends FunctionAction {
		/**
		 * lim with an under script and parentheses, both left empty.
		 */
		protected String function;
		protected String texName;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public FunctionWithUnderAndBraceAction(String name, String function) {
			super(name, function);
			this.function = function;
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();

			try {
				int p = edit.getCaretPosition();
				SimpleAttributeSet fattrs = new SimpleAttributeSet();
				StyleConstants.setForeground(fattrs, StyleConstants
						.getForeground(edit.getInputAttributes()));
				// For lim the caret ends at p + 1 + 1 + 3 + 1 = p + 6.
				doc.insertFunctionWithUnderAndBrace(p, fattrs, function, "",
						"");
				// Past the empty under script and the name, into the parentheses.
				edit.setCaretPosition(p + 1 + 1 + function.length() + 1);
				edit.requestFocus();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
	};// end FunctionWithUnderAndBraceAction

	/**
	 * Insert Space action
	 */
	static public class SpaceAction extends EquationAction {
		protected int size;
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public SpaceAction(String name, int size) {
			super(name);
			this.size = size;
			ALL.add(this);
		}

		public int getSize() {
			return size;
		}

		public void actionPerformed(ActionEvent e) {
			JMathEditor edit = getEquationEditor(e);
			if (edit == null)
				return;

			EquationDocument doc = (EquationDocument) edit.getDocument();
			Style s = (Style) edit.getInputAttributes().getAttribute(
					StyleConstants.ResolveAttribute);

			if (s == null) {
				s = doc.getStyle("default");
			}

			int p = edit.getCaretPosition();

			try {
				if ((e.getActionCommand() == null)
						|| (s.getName().equals("default"))) {
					SimpleAttributeSet attrs = new SimpleAttributeSet();
					StyleConstants.setForeground(attrs, StyleConstants
							.getForeground(edit.getInputAttributes()));

					// size is counted in eighteenths
					Dimension width = new Dimension((float) (size * 1.0 / 18.0), StyleConstantsExt.UNIT_EM);
					// 0.1666… em is 1/6 em, the same as 3/18.
					Dimension height = new Dimension(0.16666666666666666666666666666667f,
							StyleConstantsExt.UNIT_EM);
					// insertSpace takes just the two Dimensions, both in ems.
					doc.insertSpace(p, width, height);
					edit.setCaretPosition(p + 1);
					edit.requestFocus();
				} else if (e.getActionCommand() != null) {
					doc.insertString(p, e.getActionCommand(), edit
							.getInputAttributes());
				}
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}

	};// end Spaceaction

	/**
	 * Basic Operator action
	 */
	static public class BasicOpAction extends EquationAction {
		static public ArrayList<Action> ALL = new ArrayList<Action>();

		public BasicOpAction(String name) {
			super(name);
			ALL.add(this);
		}

		public void actionPerformed(ActionEvent e) {

		}
	};// end Opaction

	/**
	 * Font themes
	 */
	static public class Theme {
		public String name;
		public String defaultFont;
		public String symbolFont;
		public String textFont;
		public String largeOpFont;
		static public Theme WindowsCambria = new Theme(
				"Windows Cambria", "Cambria", "Cambria Math", "Cambria",
				"Cambria Math");
		static public Theme TimesTeX = new Theme("Times+TeX Gyre",
				"Times New Roman", "TeX Gyre Pagella Math", "Times New Roman",
				"TeX Gyre Pagella Math");
		static public Theme TimesLatin = new Theme("Times+Latin Modern",
				"Times New Roman", "Latin Modern Math", "Times New Roman",
				"Latin Modern Math");
		static public Theme LinuxTeX = new Theme("Linux+TeX Gyre",
				"Linux Libertine", "TeX Gyre Pagella Math", "Linux Libertine",
				"TeX Gyre Pagella Math");
		static public Theme LinuxLatin = new Theme("Linux+Latin Modern",
				"Linux Libertine", "Latin Modern Math", "Linux Libertine",
				"Latin Modern Math");
		static public Theme WindowsArial = new Theme("Windows Arial",
				"Arial", "Arial Unicode MS", "Arial", "TeX Gyre Pagella Math");
		static public Theme MacOSTimes = new Theme("MacOS Times",
				"Times New Roman", "Times New Roman", "Times New Roman",
				"TeX Gyre Pagella Math");
		/**
		 * Only themes in this array can be picked by name from style.properties.
		 */
		static public Theme[] ALL = { WindowsCambria, TimesTeX,
				TimesLatin, LinuxTeX, LinuxLatin, WindowsArial, MacOSTimes, };

		public Theme(String name, String defaultFont, String symbolFont,
				String textFont, String largeOpFont) {
			this.name = name;
			this.defaultFont = defaultFont;
			this.symbolFont = symbolFont;
			this.textFont = textFont;
			this.largeOpFont = largeOpFont;
		}

		/**
		 * The name is also the key loadStyleSettings matches against.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * Configuration variables
	 */
	static public class SizeSetting {
		public Dimension dimension;
		public String group;
		public String name;
		/**
		 * Keyed by display name; registering a second setting under the same name replaces the
		 * first.
		 */
		static public HashMap<String, SizeSetting> ALL = new HashMap<String, SizeSetting>();
		/**
		 * Captured from getValue at construction, in user units, so resetToFactory can restore the
		 * initial field value.
		 */
		private float defaultVal;

		public SizeSetting(Dimension dimension, String name, String group) {
			this.dimension = dimension;
			this.group = group;
			this.name = name;
			defaultVal = getValue();
			ALL.put(name, this);
		}

		/**
		 * Converts a user value to internal units. 12 for sz_full sets SZ_FULL to 240; 50 for a
		 * percent Dimension gives 0.5; 0.4 for a twips Dimension gives 8. Other units are stored
		 * unchanged. A null-dimension group matching none of the names is ignored. New sizes reach
		 * the fonts only after resetDepoFonts.
		 */
		public void setValue(float val) {
			if (dimension == null) {
				// global doc variables
				if (group.equalsIgnoreCase("sp_generalsubratio")) {
					SP_GENERALSUBRATIO = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_full")) {
					SZ_FULL = val * 20.0f;
				} else if (group.equalsIgnoreCase("sz_largeop")) {
					SZ_LARGEOP = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_large")) {
					SZ_LARGE = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_script1")) {
					SZ_SCRIPT1 = val / 100.0f;
				} else if (group.equalsIgnoreCase("sz_script2")) {
					SZ_SCRIPT2 = val / 100.0f;
				} else if (group.equalsIgnoreCase("sp_basicspace")) {
					SP_BASICSPACE = val * 20.0f;
				}
			} else {
				if (dimension.unit == StyleConstantsExt.UNIT_TWIPS) {
					dimension.value = val * 20.0f;
				} else if (dimension.unit == StyleConstantsExt.UNIT_PERCENT) {
					dimension.value = val / 100.0f;
				} else {
					dimension.value = val;
				}
			}
		}

		/**
		 * Inverse of setValue: SZ_FULL 240 reads back as 12, SP_FRACTIONTHICKNESS 8 twips as 0.4,
		 * SP_FRACTIONGAP 0.2 as 20. The null-dimension branches cover the seven groups registered
		 * in the static block; any other group would fall through to the Dimension branch with no
		 * Dimension and throw.
		 */
		public float getValue() {
			if (dimension == null) {
				// global doc variables
				if (group.equalsIgnoreCase("sp_generalsubratio")) {
					return SP_GENERALSUBRATIO * 100.0f;
				} else if (group.equalsIgnoreCase("sz_full")) {
					return SZ_FULL / 20.0f;
				} else if (group.equalsIgnoreCase("sz_largeop")) {
					return SZ_LARGEOP * 100.0f;
				} else if (group.equalsIgnoreCase("sz_large")) {
					return SZ_LARGE * 100.0f;
				} else if (group.equalsIgnoreCase("sz_script1")) {
					return SZ_SCRIPT1 * 100.0f;
				} else if (group.equalsIgnoreCase("sz_script2")) {
					return SZ_SCRIPT2 * 100.0f;
				} else if (group.equalsIgnoreCase("sp_basicspace")) {
					return SP_BASICSPACE / 20.0f;
				}
			}

			if (dimension.unit == StyleConstantsExt.UNIT_TWIPS) {
				return dimension.value / 20.0f;
			} else if (dimension.unit == StyleConstantsExt.UNIT_PERCENT) {
				return dimension.value * 100.0f;
			} else {
				return dimension.value;
			}
		}

		/**
		 * Twips report as pt because getValue shows them divided by 20. Of the global settings,
		 * the two twip values report pt and the five ratios report %.
		 */
		public String getUnitStr() {
			if (dimension == null) {
				if (group.equalsIgnoreCase("sz_full")) {
					return "pt";
				} else if (group.equalsIgnoreCase("sp_basicspace")) {
					return "pt";
				} else {
					return "%";
				}
			}

			if (dimension.unit == StyleConstantsExt.UNIT_CM) {
				return "cm";
			} else if (dimension.unit == StyleConstantsExt.UNIT_INCH) {
				return "inch";
			} else if (dimension.unit == StyleConstantsExt.UNIT_MM) {
				return "mm";
			} else if (dimension.unit == StyleConstantsExt.UNIT_PERCENT) {
				return "%";
			} else if (dimension.unit == StyleConstantsExt.UNIT_PIX) {
				return "pix";
			} else if (dimension.unit == StyleConstantsExt.UNIT_PT) {
				return "pt";
			} else if (dimension.unit == StyleConstantsExt.UNIT_TWIPS) {
				return "pt";
			}

			return "";
		}

		/**
		 * Goes through setValue, so the stored user value converts back: 0.4 becomes 8 twips
		 * again.
		 */
		public void resetToFactory() {
			setValue(defaultVal);
		}
	}
}
