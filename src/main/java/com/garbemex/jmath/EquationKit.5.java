package com.garbemex.jmath;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.rtf.RTFEditorKit;

public class EquationKit extends RTFEditorKit {

    /**
     * This is read only in install, so changing it affects later installs only.
     */
    public static boolean LOAD_SETTINGS_FROM_FILE = true;

    /**
     * The arrays must be filled before install, because the keymap reads fixed indices from them:
     * up to 9 in actSymbolOpBasic, 7 in actSymbolOpBasic2, 23 in the Greek arrays and 32 in
     * actOverUnderSymbol.
     */
    public static FenceAction[] actFence;
    public static FractionAction actFractionDivision;
    public static RootAction actRootRoot;
    public static SubSupAction actSubSupSub;
    public static SubSupAction actSubSupSuper;
    public static OverUnderAction actOverUnderOver;
    public static OverUnderAction actOverUnderUnder;
    public static OverUnderSumAction actSumWithOverUnder;
    public static OverUnderIntegralAction actIntegralWithOverUnder;
    public static OverUnderSymbolAction[] actOverUnderSymbol;
    public static MatrixAction actMatrix3x3;

    public static SymbolAction[] actSymbolGrkSmall;
    public static SymbolAction[] actSymbolGrkLarge;
    public static SymbolAction[] actSymbolOpBasic;
    public static SymbolAction[] actSymbolOpBasic2;

    MutableAttributeSet inputAttributes;
    private AttributeTracker inputAttributeUpdater;

    Element currentLeaf;
    Element currentRow;
    // The set of Actions supported by this EditorKit.
    private static final Action[] defaultActions;

    @Override
    public Action[] getActions() {
        // augmentList lets actions here replace same-named actions from the superclass.
        return TextAction.augmentList(super.getActions(), defaultActions);
    }

    @Override
    protected void createInputAttributes(Element element, MutableAttributeSet set) {
        // Removing the set's own attributes empties it before it is refilled from the element.
        set.removeAttributes(set);
        set.addAttributes(element.getAttributes());
        // Component, icon, name and composed-text attributes are tied to one element and must not
        // carry over to newly typed text.
        set.removeAttribute(StyleConstants.ComponentAttribute);
        set.removeAttribute(StyleConstants.IconAttribute);
        set.removeAttribute("$ename");
        set.removeAttribute(StyleConstants.ComposedTextAttribute);
        Style st = (Style) element.getAttributes().getAttribute(StyleConstants.ResolveAttribute);
        String style = st != null ? st.getName() : "";
        // Symbols, spaces and "number"-styled text drop their resolving style. Text typed next to
        // them then does not inherit that style.
        if (element instanceof EquationDocument.SymbolElement
                || element instanceof EquationDocument.SpaceElement
                || style.equals("number")) {
            set.removeAttribute(StyleConstants.ResolveAttribute);
        }
    }

    private void createInputAttributes() {
        // Attributes missing here are looked up on the attributes of currentRow, so typed text
        // picks up the row's formatting. When currentRow is null, a missing attribute stays null.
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

            // The copy is a plain SimpleAttributeSet holding only the attributes stored here, so
            // it no longer falls back to currentRow.
            @Override
            public Object clone() {
                SimpleAttributeSet attr = new SimpleAttributeSet(this);
                return attr;
            }
        };

    }

    @Override
    public void install(JEditorPane c) {
        c.addCaretListener(inputAttributeUpdater);
        c.addPropertyChangeListener(inputAttributeUpdater);
        Caret caret = c.getCaret();
        if (caret != null) {
            // This first update makes the input attributes match the caret before it ever moves.
            // inputAttributeUpdater must already exist, because it is used here directly.
            inputAttributeUpdater.updateInputAttributes(caret.getDot(), caret.getMark(),
                    c);
        }
        setKeymapForDefaultOps(c);
        if (LOAD_SETTINGS_FROM_FILE) {
            loadSettings(c);
        }
    }

    private void setKeymapForDefaultOps(JEditorPane c) {
        Keymap ckmap = c.getKeymap();
        // The new keymap uses the pane's current keymap as its parent, so keys without a binding
        // here still reach the existing bindings. Adding it under the name "eqn" replaces any
        // keymap already registered under that name.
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
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control F"), actFractionDivision);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control 8"), actFence[0]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control 9"), actFence[3]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control 7"), actFence[1]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control E"), actSumWithOverUnder);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("shift 3"), actSubSupSuper);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control O"), actOverUnderOver);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control U"), actOverUnderUnder);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control I"), actIntegralWithOverUnder);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control K"), actOverUnderSymbol[32]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control M"), actMatrix3x3);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("control K"), actOverUnderSymbol[32]);
        //  small greek
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt A"), actSymbolGrkSmall[0]);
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
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt S"), actSymbolGrkSmall[17]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt U"), actSymbolGrkSmall[18]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt Y"), actSymbolGrkSmall[19]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt F"), actSymbolGrkSmall[20]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt X"), actSymbolGrkSmall[21]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt O"), actSymbolGrkSmall[23]);
        //  large greek
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift A"), actSymbolGrkLarge[0]);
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
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift S"), actSymbolGrkLarge[17]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift U"), actSymbolGrkLarge[18]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift Y"), actSymbolGrkLarge[19]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift F"), actSymbolGrkLarge[20]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift X"), actSymbolGrkLarge[21]);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke("alt shift O"), actSymbolGrkLarge[23]);
        //  subscript
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke('_'), actSubSupSub);
        //  Numbers
        for (int i = 0; i < 10; i++) {
            // For i from 0 to 9, String.valueOf(i).charAt(0) is the digit character itself, for
            // example 7 gives '7'. Each digit gets its own NumberAction carrying that digit as
            // text.
            kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(String.valueOf(i).charAt(0)), new NumberAction(i + ""));
        }
        c.setKeymap(kmap);

    }

    private void createInputAttributeUpdated() {
        inputAttributeUpdater = new AttributeTracker();
    }

    @Override
    public MutableAttributeSet getInputAttributes() {
        // This returns the shared instance, not a copy, so changes made by callers affect later
        // typing.
        return inputAttributes;
    }

    public MutableAttributeSet getInputAttributesNext(EquationDocument doc) {
        AttributeSet prnt = inputAttributes.getResolveParent();
        if (prnt instanceof Element) {
            prnt = ((Element) prnt).getAttributes().getResolveParent();
        }
        return inputAttributes;

    }

    @Override
    public void deinstall(JEditorPane c) {
        c.removeCaretListener(inputAttributeUpdater);
        c.removePropertyChangeListener(inputAttributeUpdater);
        // Dropping these stops the input attributes from falling back to rows of the removed pane.
        currentLeaf = null;
        currentRow = null;
        // This clears the bindings of the pane's current keymap, which after install is the "eqn"
        // map. Its parent is left untouched, so the original keys still work.
        c.getKeymap().removeBindings();

    }

    public String toMathML(EquationDocument doc) {
        String ml = "<math display=\"block\" xmlns=\"http://www.w3.org/1998/Math/MathML\">\n";
        ml += "<!-- Generated By: JMathEdit2.2.6-->\n";
        ml += "<!-- Acme Tools Inc-->\n";
        ml += "<!-- http://www.vendor.example-->\n";
        ml += "<mstyle scriptlevel=\"0\" displaystyle=\"true\">\n";
        // Every child of the first root element is cast to EquationElement, so any other child
        // type throws ClassCastException.
        Element root = doc.getRootElements()[0];
        for (int i = 0; i < root.getElementCount(); i++) {
            ml += ((EquationDocument.EquationElement) root.getElement(i)).toMathML() + "\n";
        }
        ml += "</mstyle>\n";
        ml += "</math>\n";
        return ml;
    }

    public String toLaTeX(EquationDocument doc) {
        Element root = doc.getRootElements()[0];
        String ml = "";
        for (int i = 0; i < root.getElementCount(); i++) {
            ml += ((EquationDocument.EquationElement) root.getElement(i)).toLaTeX();
        }
        return ml;
    }

    public String toMathML(EquationDocument doc, int start, int length) {
        String ml = "<math display=\"block\" xmlns=\"http://www.w3.org/1998/Math/MathML\">\n";
        ml += "<!-- Generated By: JMathEdit2.2.6-->\n";
        ml += "<!-- Acme Tools Inc-->\n";
        ml += "<!-- http://www.vendor.example-->\n";
        ml += "<mstyle scriptlevel=\"0\" displaystyle=\"true\">\n";
        // The range runs from start to start + length, for example start 4 and length 3 cover
        // offsets 4 to 7. Only the deepest row group enclosing that range is exported, and only
        // within those bounds.
        EquationDocument.RowGroup rowGrp = doc.getDeepestRowGroup(start, start + length);
        ml += rowGrp.toMathML(start, start + length) + "\n";
        ml += "</mstyle>\n";
        ml += "</math>\n";
        return ml;
    }

    public String toXML(EquationDocument doc) {
        Element root = doc.getRootElements()[0];
        // Only the first child of the root is exported, whereas toMathML walks every child.
        Element eq = root.getElement(0);
        StringBuffer buffer = new StringBuffer(200);
        ((EquationDocument.EquationElement) eq).toXML(buffer);
        return buffer.toString();
    }

    public String toXML(EquationDocument doc, int start, int length) {
        EquationDocument.RowGroup rowGrp = doc.getDeepestRowGroup(start, start + length);
        StringBuffer buffer = new StringBuffer(200);
        rowGrp.toXML(buffer, start, start + length);
        return buffer.toString();
    }

    public void newDocument(JMathEditor editor) {
        // createDefaultDocument must return an EquationDocument, or this cast throws.
        EquationDocument doc = (EquationDocument) createDefaultDocument();
        editor.setDocument(doc);
        editor.revalidate();
        editor.repaint();
    }
    /**
     * Fonts are keyed by the name passed to cacheFont, not by file name.
     */
    public static Map<String, Font> fontCache = new ConcurrentHashMap<>();

    /**
     * When a font with this name is already available, nothing is loaded and null is returned.
     * Otherwise the font is read from the /fonts/ resource folder. Any exception is printed and
     * null is returned. The cache only ever receives fonts that were created successfully.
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
     * The same range is written twice: as the internal XML inside a CDATA script block of type
     * text/jmath, and as MathML in the body.
     */
    public void write(Writer out, EquationDocument doc, int start,
            int length) throws IOException, BadLocationException {
        String ml = toMathML(doc, start, length);
        String jxml = toXML(doc, start, length);
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1 plus MathML 2.0 plus SVG 1.1//EN\" \"http://www.w3.org/Math/DTD/mathml2/xhtml-math11-f.dtd\">\n");
        out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        out.write("<head>\n");
        out.write("</head>\n");
        out.write("<script type=\"text/jmath\"><![CDATA[\n");
        out.write(jxml + "\n");
        out.write("]]></script>\n");
        out.write("<body>\n");
        out.write(ml);
        out.write("</body>\n</html>\n");
    }

    public void write(Writer out, EquationDocument doc) throws IOException,
            BadLocationException {
        // Covers the whole document, from offset 0 to getLength().
        write(out, doc, 0, doc.getLength());
    }

    public void writeXML(Writer out, EquationDocument doc) throws IOException,
            BadLocationException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // As in toXML, only the first equation is written.
        String xml = toXML(doc);
        out.write(xml);
    }
}
