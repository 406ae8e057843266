package com.garbemex.jmath;

import com.garbemex.jmath.view.DocumentView;
import java.awt.Font;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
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
import javax.swing.text.Keymap;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EquationKit extends RTFEditorKit {

    private static boolean isDemo = false;

    public static Theme theme = null;
    public static Map<String, Font> fontCache = new ConcurrentHashMap<>();
    public static boolean SVG_USE_WEB_FONTS = true;
    public static String WEB_FONT_FOLDER = "";
    public static String APP_FOLDER = ".";
    public static int PNG_DPI = 300;
    public static float SZ_FULL = 240.0F;
    public static float SZ_LARGEOP = 1.35F;
    public static float SZ_LARGE = 1.35F;
    public static float SZ_SCRIPT1 = 0.7F;
    public static float SZ_SCRIPT2 = 0.5F;

    public EquationKit() {
        // The license check runs before the input attributes and the app folder are set up.
        if (!isApp)
            checkLicense();
        else
            checkAppLicense(licKey);

        createInputAttributeUpdated();
        createInputAttributes();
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

        // APP_FOLDER is set even if the directory cannot be created. In that case the settings
        // loaders simply find no files.
        APP_FOLDER = workingDirectory + File.separator + ".jmathedit";

        File appData = new File(workingDirectory + File.separator + ".jmathedit");
        if (!appData.exists()) {
            if (!appData.mkdirs()) {
                System.err.println("Can't create app data:" + appData.getPath());
            }
        }
    }

    private void loadKeyMap(JEditorPane editor) {
        Properties prop = new Properties();
        InputStream input = null;
        Keymap kmap = editor.getKeymap();
        try {
            HashMap<String, Action> actions = new HashMap<String, Action>();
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
                    // A value that is not a number throws NumberFormatException, which the
                    // IOException handler below does not catch. Unknown names are ignored.
                    setting.setValue(Float.valueOf(value));
                }
            }

            resetDepoFonts();
            // The editor must be a JMathEditor and its kit an EquationKit, or these casts throw
            // ClassCastException.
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

    private void loadStyleSettings(JEditorPane edit) {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(APP_FOLDER + File.separator + "style.properties");
            prop.load(input);

            String themeName = (String) prop.get("Theme");
            // A theme name with no match leaves theme as it was.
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
                    // Flags are matched as case-sensitive substrings, so "bold" is ignored.
                    if (val.indexOf("ITALIC") >= 0)
                        st = st | Font.ITALIC;
                    if (val.indexOf("BOLD") >= 0)
                        st = st | Font.BOLD;
                    // Index 2 takes the symbol face, 3 the large-operator face, 1 the text face,
                    // and the rest the default face. A missing face key gives null, and that style
                    // then stays unchanged.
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

    private void loadSettings(JEditorPane edit) {
        loadKeyMap(edit);
        // Sizes load before styles so that the fonts built in loadStyleSettings already use the
        // new size factors. Each step that succeeds rebuilds the fonts and recreates the view.
        loadSizeSettings(edit);
        loadStyleSettings(edit);
        loadImpexSettings(edit);
    }

    public static boolean isApp = false;

    public static String licCompany = "Demo";
    public static String licSerial = "Demo";
    public static String licKey = "";
    public static String licType = "Demo";
    public static String licSite = "vendor.example";
    private static boolean licValid = false;
    public static String evalStart = "";
    public static boolean endOfEval = false;

    private void checkAppLicense(String code) {
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        // On Linux, the app is always licensed without reading the key.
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
            if (evalStart != null && evalStart.length() > 0) {
                // evalStart is read as yyyyMMdd from its first eight characters. An empty value
                // counts as an expired evaluation.
                int yr = Integer.parseInt(evalStart.substring(0, 4));
                int mn = Integer.parseInt(evalStart.substring(4, 6));
                int dy = Integer.parseInt(evalStart.substring(6, 8));
                calStart.set(Calendar.YEAR, yr);
                calStart.set(Calendar.MONTH, mn);
                calStart.set(Calendar.DATE, dy);
                long millis = cal.getTimeInMillis() - calStart.getTimeInMillis();
                // The long literal matters because 30 days is 2,592,000,000 ms, which overflows
                // int (maximum 2,147,483,647).
                if (millis > 30L * 24 * 3600 * 1000) {
                    endOfEval = true;
                }
            } else
                endOfEval = true;
            return;
        } else {
            String key = Utils.tinyDec(licKey);
            if (key == null || key.equals("")) {
                return;
            }
            if (!key.startsWith("JMATHEDIT2"))
                return;
            // The decoded key needs the marker after position 0. The serial is everything after
            // the six characters of "SERIAL".
            int p = key.indexOf("SERIAL");
            if (p <= 0)
                return;
            licSerial = key.substring(p + 6);
            isDemo = false;
            licValid = true;
        }
    }

    public boolean isLicensed() {
        return licValid;
    }

    private void checkLicense() {
        try {
            // When the demo class is on the classpath, demo mode is set and the license file is
            // never read.
            Class checkD = Class.forName("com.garbemex.jmath.demo.CheckDemo");
            if (checkD != null)
                isDemo = true;
        } catch (Exception e1) {
            isDemo = false;
        }

        if (isDemo)
            return;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External DTDs and entities are turned off, so parsing reads only the local file.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            dbf.setNamespaceAware(false);
            dbf.setIgnoringComments(false);
            dbf.setIgnoringElementContentWhitespace(false);
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The path is relative to the process working directory. If it cannot be read, this
            // method returns with the default fields and licValid left false.
            Document dom = db.parse("jmath.lic.xml");
            // The first child of the document is taken as the root. Comments are kept, so the file
            // must begin with the root element.
            Node node = dom.getFirstChild();
            // from the root node extract all info
            NodeList nl = node.getChildNodes();
            if (nl == null)
                return;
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
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fields are joined with "@" and end in "V2". The comparison ignores case.
        String all = licSerial + "@" + licType + "@" + licCompany + "@" + licSite + "@V2";
        String key = Utils.tinyDec(licKey);
        if (!key.equalsIgnoreCase(all)) {
            // On any mismatch, every license field goes back to demo values and the type becomes
            // "Eval".
            licCompany = "Demo";
            licSerial = "Demo";
            licKey = "";
            licType = "Eval";
            licValid = false;
        } else {
            licValid = true;
        }
    }

    public static Font[] F_DEFAULT;
    public static Font[] F_TEXT;
    public static Font[] F_LARGEOP;
    public static Font[] F_OP;
    public static Font[] F_FUNCTION;
    public static Font[] F_IDENTIFIER;
    public static Font[] F_NUMBER;
    public static Font[] F_STRING;
    public static Font[] F_LETTER;

    /**
     * Rebuilds every style from its current slot-0 family and style, so that changed SZ_* factors
     * take effect. It must run after size values change.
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
     * The AWT Font constructor substitutes a fallback family for an unknown name, so comparing
     * families tells whether the face is installed. Fonts loaded into fontCache also count.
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

    public static boolean setTextFont(String face) {
        if (!isFontAvailable(face))
            return false;
        setDepoFont("text", getDepoFont("text", 1).getStyle(), face);
        return true;
    }

    /**
     * Changes six styles but leaves text, op and largeop alone. Returns false, with nothing
     * changed, when the face is unavailable.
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
     * A setter that rejects its face leaves that group as it was, but the theme is recorded
     * anyway.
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
     * The style must be one of the nine known names and its array must already hold four slots.
     * Any other name leaves depo null, and the writes below then throw NullPointerException. A
     * null face returns before any slot changes.
     */
    public static void setDepoFont(String style, int fontStyle, String face) {
        Font depo[] = null;

        if (face == null)
            return;

        boolean islarge = false;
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

        // For large operators the base size is scaled before the cast truncates it. For example,
        // 240 * 1.35 gives 324, so slot 0 becomes 437.4 and slot 3 becomes 162.
        int fs = (int) ((islarge ? (SZ_FULL * SZ_LARGEOP) : SZ_FULL));
        Font f = new Font(face, fontStyle, fs);
        // fall back to a cached (loaded) font when the system has no such family
        if (!f.getFamily().equals(face)) {
            Font f2 = fontCache.get(face);
            if (f2 != null)
                f = f2.deriveFont(fontStyle, fs);
        }
        // Slot order is fixed: 0 is the enlarged size, 1 the base size, 2 first script level and 3
        // second script level. With SZ_FULL 240 the four sizes are 324, 240, 168 and 120 points.
        depo[0] = f.deriveFont(f.getSize() * SZ_LARGE);
        depo[1] = f;
        depo[2] = f.deriveFont(f.getSize() * SZ_SCRIPT1);
        depo[3] = f.deriveFont(f.getSize() * SZ_SCRIPT2);
    }

    @Override
    public javax.swing.text.Document createDefaultDocument() {
        StyleContext ctx = new StyleContext();
        Style defStyle = ctx.getStyle(StyleContext.DEFAULT_STYLE);

        // The document's default style uses the base-size default family, with SZ_FULL truncated
        // to int.
        StyleConstants.setFontFamily(defStyle, getDepoFont("default", 1).getFamily());
        StyleConstants.setFontSize(defStyle, (int) SZ_FULL);

        return new EquationDocument(ctx);
    }

    @Override
    public javax.swing.text.ViewFactory getViewFactory() {
        return new ViewFactory();
    }

    public static abstract class EquationAction extends StyledEditorKit.StyledTextAction {
        public static ArrayList<Action> ALL = new ArrayList<Action>();

        public EquationAction(String arg0) {
            super(arg0);
            URL imageUrl = this.getClass().getResource("/com/garbemex/jmath/ui/images/" + arg0 + ".png");
            if (imageUrl == null)
                return;
            ImageIcon icon = new ImageIcon(imageUrl, "icon");
            if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) {
                putValue(Action.SMALL_ICON, icon);
            }
            // Only actions that have an icon resource reach this line, so only they can be bound
            // from keymap.properties. An icon that fails to load still registers the action, just
            // without SMALL_ICON.
            ALL.add(this);
        }

        /**
         * Returns null when the action's editor is not a JMathEditor.
         */
        public JMathEditor getEquationEditor(ActionEvent e) {
            JMathEditor edit = null;
            JEditorPane editor = getEditor(e);
            if (editor instanceof JMathEditor) {
                edit = (JMathEditor) editor;
            }
            return edit;
        }
    };

    public static Font getDepoFont(String style, int scriptLevel) {

        // A null or unrecognised style name falls back to the default fonts.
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

        // The level is clamped to 0..3, so level 1 is the base size. The setters read level 1 to
        // keep the current bold or italic style.
        return depo[scriptLevel];
    }
}
