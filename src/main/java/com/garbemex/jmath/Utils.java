/*
 * Holds static helpers used across the program. The static initializer builds tables that
 * translate key codes to names and back, and that map characters to LaTeX command names; the
 * encoders below read those tables. Two contour scanners walk a glyph outline's path, turning each
 * quadratic curve into six points, to find how far the outline spreads sideways inside a top or
 * bottom band. A two-way text scrambler packs a string into 8-byte blocks, masks them with a
 * random seed, runs a 32-round block transform whose results pass through the static w0 and w1,
 * and emits hex; tinyDec undoes each stage in reverse. Smaller helpers convert colors and hex
 * strings, escape XML and LaTeX, build key strokes, look up large-operator glyph codes and place
 * dialogs.
 */
package com.garbemex.jmath;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.text.View;

/**
 * Miscellaneous functions:
 * Quad bezier spline tesselator, accelerated contour bounds detection
 * Tiny encoder/descrambler, LaTeX and XML encoding,
 * hex color string transforms, key code translators
 *
 */
public class Utils
{
	/**
	 * Each call of tinyEncOne or tinyDecOne stores its left and right result words here, and the
	 * caller reads them right away. Two scrambler calls must therefore never run at the same time.
	 */
	public static int w0;	//Tiny encoder/descrambler working vars
	public static int w1;
	/**
	 * Filled once by the static initializer and read by laTeXEncode. It is public and mutable, so
	 * entries put in from elsewhere also change laTeXEncode's output.
	 */
	public static HashMap<Character, String> latexMap = new HashMap<Character, String> ();

	
	/**
	 * Maps a key code to its display name, e.g. VK_F5 to "F5" and VK_NUMPAD3 to "NUMPAD3".
	 * keyCodeMap_ below is its inverse, built after the last put.
	 */
	private static HashMap<Integer, String> keyCodeMap = new HashMap<Integer, String> ();
	private static HashMap<String, Integer> keyCodeMap_ = new HashMap<String, Integer> ();
	/**
	 * Runs once at class load. Repeated puts of one key only overwrite it with the same value. In
	 * latexMap, later loops overwrite earlier ones for a shared character (177 is set by both the
	 * op4 and the basic tables), so the order of the loops fixes the final name. Reading
	 * EquationKit's symbol arrays here ties this class's initialization to EquationKit's.
	 */
	static 
	{
		// VK_0..VK_9 and VK_A..VK_Z equal the ASCII codes of '0'..'9' and 'A'..'Z', so each code
		// cast to char is its own name.
		for (int i = KeyEvent.VK_0; i <= KeyEvent.VK_9; i++)
			keyCodeMap.put(i, String.valueOf((char) i));

		for (int i = KeyEvent.VK_A; i <= KeyEvent.VK_Z; i++)
			keyCodeMap.put(i, String.valueOf((char) i));
		
		// Every code from VK_F1 up to VK_F24 gets "F" plus its offset from VK_F1 plus one, so
		// VK_F1 is "F1" and VK_F5 is "F5".
		for (int i = KeyEvent.VK_F1; i <= KeyEvent.VK_F24; i++)
			keyCodeMap.put(i, "F" + (i - KeyEvent.VK_F1 + 1) );
		
		// Numpad names count from 0: VK_NUMPAD0 is "NUMPAD0".
		for (int i = KeyEvent.VK_NUMPAD0; i <= KeyEvent.VK_NUMPAD9; i++)
			keyCodeMap.put(i, "NUMPAD" + (i - KeyEvent.VK_NUMPAD0) );
		
		// Punctuation keys are named by their character where that is plain and by a word
		// otherwise. These puts run after the range loops, so they replace any range name for the
		// same code.
		keyCodeMap.put(KeyEvent.VK_COMMA,"," );
		keyCodeMap.put(KeyEvent.VK_PERIOD,"." );
		keyCodeMap.put(KeyEvent.VK_SLASH,"SLASH" );
		keyCodeMap.put(KeyEvent.VK_SEMICOLON,";" );
		keyCodeMap.put(KeyEvent.VK_EQUALS,"=" );
		keyCodeMap.put(KeyEvent.VK_OPEN_BRACKET,"[" );
		keyCodeMap.put(KeyEvent.VK_BACK_SLASH,"BACK_SLASH" );
		keyCodeMap.put(KeyEvent.VK_CLOSE_BRACKET,"]" );
		keyCodeMap.put(KeyEvent.VK_OPEN_BRACKET,"[" );
		keyCodeMap.put(KeyEvent.VK_BACK_QUOTE,"BACK_QUOTE" );
		keyCodeMap.put(KeyEvent.VK_QUOTE,"QUOTE" );
		keyCodeMap.put(KeyEvent.VK_DEAD_ACUTE,"DEAD_ACUTE" );
		keyCodeMap.put(KeyEvent.VK_DEAD_CIRCUMFLEX,"DEAD_CIRCUMFLEX" );
		keyCodeMap.put(KeyEvent.VK_DEAD_TILDE,"DEAD_TILDE" );
		keyCodeMap.put(KeyEvent.VK_AMPERSAND,"&" );
		keyCodeMap.put(KeyEvent.VK_DEAD_BREVE,"DEAD_BREVE" );
		keyCodeMap.put(KeyEvent.VK_ASTERISK,"*" );
		keyCodeMap.put(KeyEvent.VK_AMPERSAND,"&" );
		keyCodeMap.put(KeyEvent.VK_QUOTEDBL,"QUOTEDBL" );
		keyCodeMap.put(KeyEvent.VK_LESS,"LESS" );
		keyCodeMap.put(KeyEvent.VK_GREATER,"GREATER" );
		keyCodeMap.put(KeyEvent.VK_QUOTEDBL,"QUOTEDBL" );		
		keyCodeMap.put(KeyEvent.VK_BRACELEFT,"{" );
		keyCodeMap.put(KeyEvent.VK_BRACERIGHT,"}" );		
		keyCodeMap.put(KeyEvent.VK_AT,"@" );
		keyCodeMap.put(KeyEvent.VK_BRACERIGHT,"}" );		
		keyCodeMap.put(KeyEvent.VK_CIRCUMFLEX,"CIRCUMFLEX" );
		keyCodeMap.put(KeyEvent.VK_BRACERIGHT,"}" );		
		keyCodeMap.put(KeyEvent.VK_DOLLAR,"$" );
		keyCodeMap.put(KeyEvent.VK_EURO_SIGN,"€" );
		keyCodeMap.put(KeyEvent.VK_BRACERIGHT,"}" );
		keyCodeMap.put(KeyEvent.VK_EXCLAMATION_MARK,"!" );
		keyCodeMap.put(KeyEvent.VK_BRACERIGHT,"}" );
		keyCodeMap.put(KeyEvent.VK_LEFT_PARENTHESIS,"(" );
		keyCodeMap.put(KeyEvent.VK_RIGHT_PARENTHESIS,")" );
		keyCodeMap.put(KeyEvent.VK_NUMBER_SIGN,"#" );
		keyCodeMap.put(KeyEvent.VK_MINUS,"-" );
		keyCodeMap.put(KeyEvent.VK_PLUS,"+" );
		keyCodeMap.put(KeyEvent.VK_UNDERSCORE,"_" );
		
		
		// Built from the final forward map. If two codes ever shared a name, the one the HashMap
		// iteration visits last would win.
		for (Integer code: keyCodeMap.keySet())
		{
			String val = keyCodeMap.get(code);			
			keyCodeMap_.put(val, code);
		}
		
		// These values already carry their backslash, so laTeXEncode emits them without adding
		// another or a trailing space.
		latexMap.put('%', "\\%");
		latexMap.put('$', "\\$");
		latexMap.put('{', "\\{");
		latexMap.put('}', "\\}");
		latexMap.put('#', "\\#");
		latexMap.put('&', "\\&");
		
		// Index i maps to character 945 + i, so alpha lands on 945 and each following name on the
		// next code point. The empty trailing entries also get code points of their own.
		String [] grk = {"alpha",    "beta",    "gamma",   "delta",       "epsilon",
				"zeta", "eta", "theta",     "iota",        "kappa",
				"lambda",   "mu",      "nu",   "xi",     "o",	
				"pi",    "rho",     "sigma",   "sigma",      "tau",      
				"upsilon",    "phi",    "chi",   "psi",         "omega",	
				"",	"",		"",	"",	"",	"",	""};
		for (int i=0; i < grk.length; i++)
		{
			latexMap.put((char)(945+i), grk[i]);
		}
		// Same layout from 913. Capitals that look like Latin letters map to that single letter,
		// which laTeXEncode copies as it is; e.g. 913 becomes "A".
		String [] Grk = {"A",     "B",    "Gamma",   "Delta",       "E",
						   "Z",       "H",    "Theta",      "I",        "K",
						   "Lambda",  "M",    "N",   "Xi",     "O",	
						   "Pi",      "P",    "Sigma",   "Sigma",   "T",      
						   "Upsilon", "Phi",  "X",   "Psi",   "Omega",	
						   "",	"",		"",	"",	"",	"",	""};
		for (int i=0; i < Grk.length; i++)
		{
			latexMap.put((char)(913+i), Grk[i]);
		}
		
		String arrow[] = {"leftarrow","uparrow","rightarrow","shortdownarrow","leftrightarrow","updownarrow",
		                  "nwarrow","nearrow","searrow","swarrow","nleftarrow","nrightarrow","leftsquigarrow",
		                  "rightsquigarrow","twoheadleftarrow","twoheaduparrow","twoheadrightarrow","twoheaddownarrow",
		                  "leftarrowtail","rightarrowtail","mapsfrom","mapsup","mapsto","mapsdown","updownarrowbar",
		                  "hookleftarrow","hookrightarrow","looparrowleft","looparrowright","leftrightsquigarrow",
		                  "nleftrightarrow","downzigzagarrow","Lsh","Rsh","Ldsh","Rdsh","linefeed",
		                  "carriagereturn","curvearrowleft","curvearrowright","barovernorthwestarrow",
		                  "barleftarrowrightarrowbar","acwopencirclearrow","cwopencirclearrow","leftharpoonup",
		                  "leftharpoondown","upharpoonright","upharpoonleft","rightharpoonup","rightharpoondown",
		                  "downharpoonright","downharpoonleft","rightleftarrows","updownarrows","leftrightarrows",
		                  "leftleftarrows","upuparrows","rightrightarrows","downdownarrows","leftrightharpoons",
		                  "rightleftharpoons","nLeftarrow","nLeftrightarrow","nRightarrow","Leftarrow","Uparrow",
		                  "Rightarrow","Downarrow","Leftrightarrow","Updownarrow","Nwarrow","Nearrow","Searrow",
		                  "Swarrow","Lleftarrow","Rrightarrow","leftzigzagarrow","rightzigzagarrow","nHuparrow",
		                  "nHdownarrow","leftdasharrowhead","updasharrow","rightdasharrowhead","downdasharrow",
		                  "barleftarrow","rightarrowbar","leftwhitearrow","upwhitearrow","rightwhitearrow","downwhitearrow"};

		// The fixed bound 90 equals the arrow array's length. Changing the array without changing
		// the bound either throws ArrayIndexOutOfBoundsException or drops names.
		for (int i=0; i<90; i++)
		{
			latexMap.put((char)(8592+i), arrow[i]);          
		}
		
		String[] shape = {"house","blacksquare","square","smblksquare","smwhtsquare","hrectangleblack",
						 "hrectangle","parallelogramblack","parallelogram","blacktriangleup","triangle",
						 "mdlgblkdiamond","Diamond","lozenge","mdlgwhtcircle","dottedcircle","mdlgblkcircle",
						 "squareleftblack","smiley","triangleright","sun","spadesuit","clubsuit","heartsuit","diamondsuit"};
				         		
		// Names pair by index with EquationKit.actSymbolShape, whose opCode supplies the
		// character. That array needs at least shape.length entries.
		for (int i=0; i<shape.length; i++)
		{
			latexMap.put((char)EquationKit.actSymbolShape[i].opCode, shape[i]);          
		}
		
		String op1[] = {"forall","complement","partial","exists","nexists","emptyset","increment","nabla",
		           "in","notin","smallin","ni","nni","smallni","QED","prod","coprod","sum","-","mp",
		           "dotplus","slash","setminus","ast","circ","bullet","sqrt","cuberoot","fourthroot",
		           "propto","infty","rightangle","angle","measuredangle","sphericalangle","mid",
		           "nmid","parallel","nparallel","wedge","vee","cap","cup"};
		// Consecutive code points from 8704. Single-character entries such as "-" are copied
		// unchanged by laTeXEncode.
		for (int i=0; i < op1.length; i++)
		{
			latexMap.put((char)(8704+i), op1[i]);          		
		}
		
		String op4[]= {"pm","O","div","o","therefore","because","colon","Colon",
				               "kernelcontraction","sim","backsim","nsim","eqsim",
				               "simeq","nsime","cong","simneqq","ncong","approx","napprox",
				               "approxeq","approxident","backcong","asymp","triangleq","vartriangleleft",
				               "vartriangleright","wedge","vee","cap","cup","diamond","cdot","star",
				               "backsimeq"};        
		// Pairs by index with op4, so both arrays must keep the same length and order.
		int op4Chars[] = {177,216,247,248,8756,8757,8758,8759,8763,8764,8765,8769,8770,8771,8772,
		             8773,8774,8775,8776,8777,8778,8779,8780,8781,8796,8882,8883,8896,8897,8898,8899,
		             8900,8901,8902,8909};
		for (int i=0; i<op4.length; i++)
		{
			latexMap.put((char)op4Chars[i], op4[i]);          		
		}

		String op2[] = {"ne","equiv","nequiv","Equiv","leq","geq","leqq","geqq","lneqq","gneqq","ll","gg",
				           "between","nasymp","nless","ngtr","nleq","ngeq","lesssim","gtrsim","nlesssim",
				           "ngtrsim","lessgtr","gtrless","nlessgtr","ngtrless","prec","succ","preccurlyeq",
				           "succcurlyeq","precsim","succsim","nprec","nsucc","subset","supset","nsubset",
				           "nsupset","subseteq","supseteq","nsubseteq","nsupseteq","subsetneq","supsetneq"};
		for (int i=0; i<op2.length; i++)
		{
			latexMap.put((char)(8800+i), op2[i]);		
		}
		
		String op3[] = {"oplus","ominus","otimes","oslash","odot","circledcirc","circledast","circledequal",
				       "circleddash","boxplus","boxminus","boxtimes","boxdot"};
		for (int i=0; i<op3.length; i++)
		{
			latexMap.put((char)(8853+i), op3[i]);          
		}
		
		String basic[] = {"+","-","times","div","pm","?","=","/","<",">"};
		// Pairs by index with basic. "?" and "=" are one character long and map 63 and 61 to
		// themselves.
		int basicChars[] = {43,8722,215,247,177,63,61,47,60,62};
		for (int i=0; i<basic.length; i++)
		{
			latexMap.put((char)basicChars[i], basic[i]);
		}
          
		String letter[] = {"mathbb{C}","?","?","mathcal{H}","mathfrak{H}","mathbb{H}","Planckconst","hslash","mathcal{l}","lm","mathcal{L}","mathbb{N}","wp","mathbb{P}","mathbb{Q}",
		"mathcal{R}","Re","mathbb{R}","mathbb{Z}","ohm","mho","mathfrak{Z}","?","Angstrom","mathcal{B}","mathfrak{C}","textestimated","mathcal{e}","mathcal{E}","mathcal{F}",
		"Finv","mathcal{M}","mathcal{o}","aleph"};
		// Pairs by index with EquationKit.actSymbolLetters. The "?" entries are one character
		// long, so laTeXEncode writes a bare question mark for them.
		for (int i=0; i<letter.length; i++)
		{
			latexMap.put((char)EquationKit.actSymbolLetters[i].opCode, letter[i]);          
		}        
	}
	
	
	//Performs tesselation into line-run
	private static void fillQuadBezierSplines(double lastX, double lastY, double[] coords)
	{
		// The start, control and end points are read before any element of coords is overwritten.
		// This order is required because the loop below reuses coords as its output.
		double P0x = lastX;
	    double P0y = lastY;
	    double P1x = coords[0];
	    double P1y = coords[1];
	    double P2x = coords[2];
	    double P2y = coords[3];
		
	    // With the 12-element buffer from the bound scanners, c is 5 and delta is 1/6. Slots 0..4
	    // receive the curve at t = 1/6 .. 5/6 and slot 5 receives the end point, giving six points
	    // that are absolute when the start point is absolute.
	    final int c = coords.length / 2  - 1;
	    float delta = 1f / (c + 1);
        float t = 0;
        for (int i = 0; i < c; i++) 
        {
        	t = (i + 1) * delta;
        	// Quadratic Bezier formula. For P0=(0,0), P1=(2,4), P2=(4,0) at t=0.5 (i=2) it yields
        	// (2,2).
        	coords[i * 2]     = ((1 - t) * (1 - t) * P0x + 2 * (1 - t) * t * P1x + t * t * P2x);
        	coords[i * 2 + 1] = ((1 - t) * (1 - t) * P0y + 2 * (1 - t) * t * P1y + t * t * P2y);
        }
        // The loop stops short of t = 1, so the end point is copied in exactly as the final pair.
        coords[coords.length - 2] = P2x;
        coords[coords.length - 1] = P2y;
	}
	
	//Font render context of the view's host, whose graphics is disposed once it is read
	static public FontRenderContext getFontRenderContext(View v)
	{
		Graphics2D g = (Graphics2D) v.getGraphics();
		// The context is taken before dispose. FontRenderContext is immutable, so it stays usable
		// after the graphics is released.
		FontRenderContext frc = g.getFontRenderContext();
		g.dispose();
		return frc;
	}

	//Main rendering hints
	static public void setRenderingHints(Graphics2D g2d)
	{
		// Turns on fractional glyph metrics and antialiasing for both text and shapes. Other hints
		// on g2d are left as they are.
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);     
	}

	
	//Accelerated contour bounds detector
	public static Rectangle getUpperHalfBound(final Shape shape, final int band)
	{
		// Scans every segment end point of the outline in coordinates relative to its bounding
		// box, with y growing downward. It keeps the horizontal range of the part of the outline
		// that lies at or above the line y = band.
		Rectangle	 bounds = shape.getBounds();		
		final int bandY = band;
		PathIterator pit = shape.getPathIterator(null);
		// Holds six x/y pairs, so fillQuadBezierSplines can expand a quadratic segment in place
		// into six points.
		double coords[] = new double[6 * 2];
		double lastX = 0;
		double lastY = 0;
		double x=0, y=0;
		// minX starts at Integer.MAX_VALUE and maxX at 0. If no edge reaches the band, both keep
		// these values and the returned width is negative.
		double maxX = 0;
		double minX = Integer.MAX_VALUE;
		// The first segment has no previous point, so it only seeds lastX and lastY.
		boolean isFirst=true;
		while( ! pit.isDone( ) ) 
		{
			final int type = pit.currentSegment( coords );
			int loop = 1; 
			if (type == PathIterator.SEG_QUADTO)
			{
				// The segment's own coords are absolute, so the relative start point is shifted
				// back by the bounds origin. The six resulting points are made relative again in
				// the loop below.
				fillQuadBezierSplines(lastX+bounds.x, lastY+bounds.y, coords);
				loop =6;
			}			
			for (int i=0; i<loop;i++)
			{
				x= coords[0 + 2*i]-bounds.x;
				y= coords[1 + 2*i]-bounds.y;
				// True when both ends lie below the band line (larger y), so the edge adds
				// nothing. Move-to segments start a new subpath and are skipped as well.
				final boolean lowYtop = (y>bandY) && (lastY>bandY);
				if (!lowYtop && !isFirst && (type != PathIterator.SEG_MOVETO ))
				{
					double bx= x;
					// When the edge crosses the band line, the crossing point replaces the end
					// point, cutting off the part below the band. Example: from (0,0) to (20,20)
					// with band 10 crosses at x = 0 - (10-0)*(0-20)/(20-0) = 10. A crossing needs
					// y and lastY on opposite sides, so y - lastY is never zero here.
					if (((y <= bandY) && (lastY>bandY))  || ((y > bandY) && (lastY<=bandY)) )	
					{
						if (lastY<=bandY)
							bx = lastX - (bandY-lastY)*(lastX-x)/(y-lastY);
						else
							bx = x - (bandY-y)*(x-lastX)/(lastY-y);							
					}
					if ( bx > maxX)
						maxX = bx; 
					if (bx < minX)
						minX = bx; 			
				}
				// Every point, including skipped ones and move-to targets, becomes the previous
				// point for the next edge.
				lastX = x;
				lastY = y;
			}
			pit.next( );
			isFirst=false;
		}
		// The x range is shifted back to the shape's coordinates. The rectangle's y is 0 and its
		// height is the band.
		return new Rectangle((int)(minX + bounds.x),0,(int)(maxX-minX),bandY);
	}
	
	/**
	 * Mirror of getUpperHalfBound for the bottom band: edges lying wholly above the line y =
	 * height - band are skipped, and crossings are cut at that line. For a 30-pixel-tall outline
	 * and band 10 the line sits at y = 20, and the returned rectangle's height is that 20, not 10.
	 */
	public static Rectangle getLowerHalfBound(final Shape shape, final int band)
	{
		Rectangle bounds = shape.getBounds( );		
		final int bandY = bounds.height - band;
		
		PathIterator pit = shape.getPathIterator(null);
		double coords[] = new double[6 * 2];
		double lastX = 0;
		double lastY = 0;
		double x=0, y=0;
		double maxX = 0;
		double minX = Integer.MAX_VALUE;
		boolean isFirst = true;
		while( ! pit.isDone( ) ) 
		{
			final int type = pit.currentSegment( coords );
			int loop = 1;
			if (type == PathIterator.SEG_QUADTO)
			{
				fillQuadBezierSplines(lastX + bounds.x, lastY + bounds.y, coords);
				loop = 6;
			}			
			for (int i=0; i<loop;i++)
			{
				x= coords[0 + 2*i]-bounds.x;
				y= coords[1 + 2*i]-bounds.y;
				// Both ends strictly above the cut line means the edge lies outside the bottom
				// band.
				final boolean lowYtop = (y<bandY) && (lastY<bandY);
				if (!lowYtop && !isFirst && (type != PathIterator.SEG_MOVETO ))
				{
					double bx= x;
					if (((y >= bandY) && (lastY<bandY))  || ((y <bandY) && (lastY>=bandY)) )	
					{
						if (lastY>=bandY)
							bx = lastX - (bandY-lastY)*(lastX-x)/(y-lastY);
						else
							bx = x - (bandY-y)*(x-lastX)/(lastY-y);							
					}
					if ( bx > maxX)
						maxX = bx; 
					if (bx < minX)
						minX = bx; 			
				}
				lastX = x;
				lastY = y;
			}
			pit.next( );
			isFirst=false;
		}
		return new Rectangle((int)(minX + bounds.x),0,(int)(maxX-minX),bandY);
	}
	
	
	
	/**
	 * Returns the lower-cased text after the last dot of the file name. It returns null when there
	 * is no dot or when the dot is the first or last character: "Report.TXT" gives "txt", while
	 * ".profile" and "notes." give null.
	 */
	public static String getExtension(File f) 
	{
	    String ext = null;
	    String s = f.getName();
	    int i = s.lastIndexOf('.');
	    
	    if (i > 0 &&  i < s.length() - 1) 
	        ext = s.substring(i+1).toLowerCase();

	    return ext;
	}
	
    /**
     * Replaces control characters below 32, every char above 126, and the characters <, & and >
     * with decimal character references; e.g. "a<b" becomes "a&#60;b". Null input gives null.
     */
    public static String encodeXML(String text)	    
	{	    
	    if(text == null) 
	    	return null;
	
	    boolean anyCharactersProtected = false;
	
	    StringBuffer stringBuffer = new StringBuffer();
	    
	    for (int i = 0; i < text.length(); ++i)	    
	    {	    
	        char ch = text.charAt(i);
	        
	        boolean controlCharacter = ch < 32;
	        boolean unicodeButNotAscii = ch > 126;
	        boolean characterWithSpecialMeaningInXML = ch == '<' || ch == '&' || ch == '>';
	
	        if(controlCharacter || unicodeButNotAscii || characterWithSpecialMeaningInXML)	        
	        {
	            stringBuffer.append("&#").append((int)ch).append(";");
	            anyCharactersProtected = true;
	        } 
	        else 
	            stringBuffer.append(ch);	        
	    }
	   
	    // When nothing needed escaping, the input instance itself is returned instead of the
	    // buffer's copy.
	    if(anyCharactersProtected == false) 
	        return text;

	    return stringBuffer.toString();
	}

	/**
	 * Replaces each character found in latexMap. A name longer than one character without a
	 * leading backslash becomes a command followed by a space: α (945) becomes \alpha and × (215)
	 * becomes \times, each with a trailing space. "\%" and single-character names such as "A" or
	 * "+" are appended as they are. Characters not in the map pass through, and null gives null.
	 */
	public static String laTeXEncode(String text)
	{
		if(text == null) 
	    	return null;
	
	    StringBuffer stringBuffer = new StringBuffer();
	    
	    for (int i = 0; i < text.length(); ++i)	    
	    {	    
	        char ch = text.charAt(i);
	        
	        if (latexMap.containsKey(ch)) 
	        {
	        	String ltx = latexMap.get(ch);
	        	if (ltx.length()!=1 && ! ltx.startsWith("\\"))
	        		stringBuffer.append( "\\" + ltx +" ");
	        	else
	        		stringBuffer.append( ltx);	        	
	        }
	        else	        		        	
	            stringBuffer.append(ch);
	    }

	    return stringBuffer.toString();	
	}
	
	/**
	 * Returns two lowercase hex digits with a leading zero: 171 gives "ab" and 5 gives "05". Input
	 * must lie in 0..255; from 256 up the tenplus lookup goes out of range.
	 */
	public static String byteToHex(int num)
	{
		String [] tenplus={"a","b","c","d","e","f"};
		final int unum = num;
		final int rest = unum % 16;
		final int div = (unum - rest)/16;
		String outstr;
		if (div>=10)
			outstr= tenplus[div-10];
		else
			outstr= "" + div;
		if (rest>=10)
			outstr+= tenplus[rest-10];
		else
			outstr+= rest;
		return outstr;
	}
	
	/**
	 * Returns four uppercase hex digits for 0..65535, built by hex from the high and then the low
	 * byte. 4660 gives "12" and "34", so "1234"; hexToInt reverses it.
	 */
	public static String intToHex(int num)
	{
		String str="";
		int num2 = num/256;
		str += hex(num2);
		num2 = num - num2*256;
		str += hex(num2);
		return str;
	}
	
	//Six lowercase hex digits, without a leading '#'
	public static String toRgb(int color)
	{
		// Alpha bits are masked off. 0x00FF8000 gives r=255, g=128, b=0 and so "ff8000".
		final int r= (color & 0x00FF0000)>>16;
		final int g= (color & 0x0000FF00)>>8;
		final int b= (color & 0x000000FF);
		String rgb="";
		rgb+= byteToHex(r);
		rgb+= byteToHex(g);
		rgb+= byteToHex(b);
		return rgb;
	}
	
	/**
	 * Parses "#rrggbb" in either case after trimming; " #FF8000" gives (255,128,0). Any other
	 * length or a missing '#' gives black, a non-hex digit counts as 0, and val must not be null.
	 */
	public static Color fromRgb(String val)
	{
		 val = val.trim().toLowerCase(Locale.ENGLISH); 
		 if (val.length()!=7 || val.charAt(0)!='#')
		 	return Color.black;
		 final int r = hexToByte(val.substring(1, 3));
		 final int g = hexToByte(val.substring(3,5));
		 final int b = hexToByte(val.substring(5,7));
		 return new Color(r,g,b); 
	}

	/**
	 * Packs red into the lowest byte, green into the next and blue into the third, the reverse of
	 * toRgb's order. Pure red gives 0x0000FF and pure blue gives 0xFF0000; alpha is dropped.
	 */
	public static int fromRgbToRef(Color c)
	{
		int val  = 0x00000000;
		val      += (c.getBlue()<<16) + (c.getGreen()<<8) + c.getRed();		
		return val;
	}
	
	/**
	 * Returns 0..255 from the first two characters, each read through hexVal. str needs at least
	 * two characters and later ones are ignored: "8a" gives 16*8 + 10 = 138.
	 */
	public static int hexToByte(String str)
	{
		byte c1,c2;
		int low =0;
		int high=0;
		int ret=0;
		//00 - 255
		c1 = (byte) str.charAt(0);
		c2 = (byte) str.charAt(1);
		high = 16 * hexVal((char)c1)+	hexVal((char)c2);
		ret = high;
		return ret;
	}
	
	public static int hexVal(char ch)
	{
		int b;
		// The final else belongs to the isLowerCase test, despite its indentation. Digits are
		// handled first, lowercase letters are checked against a-f and everything else against
		// A-F, with 0 for any other character.
		if(Character.isDigit(ch))
			b= ch-'0';
		else
			if (Character.isLowerCase(ch))
			{
				if (ch >='a' && ch <= 'f')
					b = 10 + ch - 'a';
				else
					return 0;
			}
		else
			if (ch >='A' && ch <= 'F')
				b = 10 + ch - 'A';
			else
				return 0;
		return b;
	}
	
	/**
	 * Gives the same result as hexToByte for valid input but works on ASCII codes and returns a
	 * short. The first character counts 16 times plus the second, so "1F" gives 31.
	 */
	public static short intFromHex(String instr)
	{
		char m;
		short ret=0, asc_m, mul;
		final short asc_0 = 48, asc_9 = 57, asc_a = 97;
		final short asc_f = 102, asc_AC = 65, asc_FC = 70;
		mul = 16;
		m = instr.charAt(0); asc_m = (byte) m;
		if (asc_m<=asc_9 && asc_m>=asc_0)
			ret = (short) (mul * (asc_m - asc_0));
		else
			if (asc_m<=asc_f && asc_m>=asc_a)
				ret = (short) (mul * (asc_m - asc_a + 10));
			else
				if (asc_m<=asc_FC && asc_m>=asc_AC)
					ret = (short) (mul * (asc_m - asc_AC + 10));
				else
					ret = 0;
		// An invalid second character sets the whole result to 0, not only its own digit.
		m = instr.charAt(1); asc_m = (byte) m; mul=1;
		if (asc_m<=asc_9 && asc_m>=asc_0)
			ret = (short) (ret + mul*(asc_m - asc_0));
		else
			if (asc_m<=asc_f && asc_m>=asc_a)
				ret = (short) (ret + mul * (asc_m - asc_a + 10));
			else
				if (asc_m <= asc_FC && asc_m >= asc_AC)
					ret = (short) (ret + mul * (asc_m - asc_AC + 10));
				else
					ret = 0;
		return ret;
		
	}
	
	/**
	 * Reads exactly four hex digits as a high and a low byte: "1234" gives 18*256 + 52 = 4660.
	 * hexval needs at least four characters.
	 */
	public static int hexToInt(String hexval)
	{
		int num = (256 * intFromHex(hexval.substring(0, 2))+intFromHex(hexval.substring(2, 4)));
		return num;
	}

	
	public static boolean isPrinter(Graphics2D g)
	{
		// True only when the graphics carries PrintHelper.PRINT_KEY set to Boolean.TRUE. An absent
		// hint or any other value gives false.
		Object val = g.getRenderingHint(PrintHelper.PRINT_KEY);
		if (val !=null && val.equals(Boolean.TRUE))
			return true;
		return false;
	}
	
	private static void tinyDecOne(int left, int right, int[] key)
	{
		// Inverse of tinyEncOne: 32 rounds run the encoder's steps backwards, updating z before y
		// and subtracting delta from sum after each round. sum starts at 84941920, which is 32 *
		// 2654435, the value the encoder's sum holds after its last round.
		long sum = 84941920L;
		long delta = 2654435L;
		// Every intermediate is held in a long and trimmed to 0..2^32-1 by uSTrim, emulating
		// unsigned 32-bit arithmetic. Values stay non-negative, so / 32 acts as an unsigned shift
		// right by 5.
		long y = uSTrim(left);
		long z = uSTrim(right);
		long key0 = uSTrim(key[0]);
		long key1 = uSTrim(key[1]);
		long key2 = uSTrim(key[2]);
		long key3 = uSTrim(key[3]);
		short turns=32;
		while (turns>0)
		{
			// Subtracting the three terms the encoder added to z (y*16, key2 xor y, and (sum xor
			// y/32) + key3) undoes that step. This works because y still holds the value the
			// encoder used for it.
			z = uSTrim ( z - (y * 16));
			long lhs, rhs, xored, mix;
			lhs = key2;
			rhs = y;
			xored = lhs ^ rhs;
			mix = xored;		
			z = uSTrim( z - mix );
			lhs = sum;
			rhs = y / 32;
			xored = lhs ^ rhs;
			mix = xored;		
			z = uSTrim( z - (mix + key3 ));
			
			// y is restored next, from the already restored z, mirroring the encoder's order in
			// reverse.
			y = uSTrim ( y - z * 16);			
			lhs = key0;
			rhs = z;
			xored = lhs ^ rhs;
			mix = xored;		
			y = uSTrim( y - mix );
			lhs = sum;
			rhs = z / 32;
			xored = lhs ^ rhs;
			mix = xored;		
			y = uSTrim( y - (mix + key1 ));			
			
			sum = uSTrim(sum - delta);
			turns--;
		}
		w0 = (int) y;
		w1 = (int) z;
	}
	
	private static void tinyEncOne(int left, int right, int[] key)
	{
		// Transforms one 8-byte block, given as two 32-bit words, with a four-word key over 32
		// rounds. Each round first advances sum by delta, then adds (z*16) + (key0 xor z) + (sum
		// xor z/32) + key1 to y. It then adds the same shape, built from the new y, key2 and key3,
		// to z, all modulo 2^32 through uSTrim.
		long sum = 0;
		long delta = 2654435L;
		long y = uSTrim(left);
		long z = uSTrim(right);
		long key0 = uSTrim(key[0]);
		long key1 = uSTrim(key[1]);
		long key2 = uSTrim(key[2]);
		long key3= uSTrim(key[3]);
		short turns=32;
		while (turns>0)
		{
			sum = uSTrim(sum + delta);
			y = uSTrim ( y + (z * 16));
			long lhs, rhs, xored, mix;
			lhs = key0;
			rhs = z;
			xored = lhs ^ rhs;
			mix = xored;		
			y = uSTrim( y + mix );
			lhs = sum;
			rhs = z / 32;
			xored = lhs ^ rhs;
			mix = xored;		
			y = uSTrim( y + mix + key1);
			z = uSTrim( z + y * 16);
			lhs = key2;
			rhs = y;
			xored = lhs ^ rhs;
			mix = xored;		
			z = uSTrim( z + mix );
			lhs = sum;
			rhs = y / 32;
			xored = lhs ^ rhs;
			mix = xored;		
			z = uSTrim( z + mix + key3);		
			turns--;
		}
		w0 = (int) y;
		w1 = (int) z;
	}

	private static void writeToLog(String msg)
	{
		// Prints the message to standard output with a fixed prefix.
		System.out.println("Utils:log:"+msg);
	}
	
	public static String tinyDec(String instr)
	{
		// Reverses tinyEnc. Hex text is read four digits at a time into shorts, 8-byte blocks run
		// through tinyDecOne, the seed mask is removed, and the characters are rebuilt. Any
		// exception gives an empty string; e.g. fewer than 16 digits means n = 0, and the first
		// header read hits end of stream.
		short blblen =0;
		int[] scrwrd ={0, 0, 0, 0, 0, 0, 0, 0},
		scrwrd2={0, 0, 0, 0, 0, 0, 0, 0}, k;
		k = new int[4];
		
		String outstr="";
		ByteArrayOutputStream bout = new ByteArrayOutputStream(20);
		DataOutputStream dout = new DataOutputStream(bout);
		
		short strlen = (short)instr.length();
		try
		{
			// Only complete four-digit groups are read, and trailing digits that do not fill a
			// group are ignored. A 32-digit input gives 16 bytes and n = 2 blocks.
			for (short lix = 1; lix
					<= (short) (strlen / 4); lix++)
			{		
				short intval = (short) hexToInt(instr.substring((lix - 1) * 4, lix * 4));
				dout.writeShort(intval);
					
				blblen+=2;
			}
			short n = (short) (blblen/8);
			
			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			DataInputStream din = new DataInputStream(bin);
			bout = new ByteArrayOutputStream(20);
			dout = new DataOutputStream(bout);
			for (short lix=1; lix<=n; lix++)
			{
				// tinyEnc stored each encrypted word low half first, so every word is rebuilt as
				// low + 65536 * high.
				int v0 = uS(din.readShort()) +
					65536 * uS(din.readShort());			
				int v1 = uS(din.readShort()) +
					65536 * uS(din.readShort());
				// Key words rotate through scrwrd by block number exactly as in tinyEnc. Both must
				// pick the same entries for a block to decrypt.
				k[0] = scrwrd[(int)(lix % 8)]; k[1] = scrwrd[(int)((lix+1) % 8)]; 
				k[2] = scrwrd[(int)((lix+2) % 8)]; k[3]=scrwrd[(int)((lix+3)%8)];							
				w0 = 0; w1 = 0;
				tinyDecOne(v0, v1, k);				
				// Writing the low half and then the high half of each decrypted word reproduces
				// the byte stream tinyEnc had before its half-swapping pass.
				dout.writeShort((short) (w0 & 65535));
				dout.writeShort((short) ( (w0 & ~65535) >> 16));
				dout.writeShort((short) (w1 & 65535));
				dout.writeShort((short) ( (w1 & ~65535) >> 16));
			}
			bin = new ByteArrayInputStream(bout.toByteArray());
			din = new DataInputStream(bin);
			bout = new ByteArrayOutputStream(20);
			dout = new DataOutputStream(bout);
			// The first restored short is the text length, and the next two are the seed with its
			// low half first, matching the header tinyEnc wrote unmasked.
			strlen = (short) uS(din.readShort());
			int seed = uS(din.readShort()) + 65536 * uS(din.readShort());			
			// 2n - 2 words cover the bytes from the end of the 6-byte header up to the last two
			// bytes, the span tinyEnc masked. Xor with the seed removes the mask.
			for (short lix=1; lix <= 2 * n -2; lix++)
			{
				int p1 = uS(din.readShort()) + 65536 * uS(din.readShort());
				int p3 = p1 ^ seed;					
				dout.writeShort((short) (p3 & 65535));
				dout.writeShort((short) ( (p3 & ~65535) >> 16));					
			}
			byte [] barray = bout.toByteArray();
			outstr = new String("");
			// tinyEnc swapped each byte pair of the body. Even positions are therefore read from
			// the next byte and odd ones from the previous: character 0 comes from barray[1] and
			// character 1 from barray[0].
			for (int lix=0; lix<strlen; lix++)
				outstr+=(char) barray[lix + (1 - 2 *(lix % 2))]; 			
		}
		catch (Exception e)
		{			
			return "";
		}
		return outstr;
	}

	
	public static String tinyEnc(String instr)
	{
		// Writes a stream of the text length, a random seed and the ASCII text with a zero
		// terminator, then pads it to whole 8-byte blocks. It masks the body with the seed, swaps
		// 16-bit halves, runs each block through tinyEncOne and returns uppercase hex, 16 digits
		// per block. The random seed makes repeated calls on one string give different results,
		// and any exception gives an empty string.
		byte[] blb = new byte[1000];
		short blblen=6;
		int p1, p3, v0, v1, s1, s2;		
		int[] scrwrd ={0, 0, 0, 0, 0, 0, 0, 0},
		scrwrd2={0, 0, 0, 0, 0, 0, 0, 0}, k;
		k = new int[4];
		
		String outstr="";
		ByteArrayOutputStream bout = new ByteArrayOutputStream(20);
		DataOutputStream dout = new DataOutputStream(bout);
		
		short strlen = (short)instr.length();
		try
		{
			dout.writeShort(strlen);
			// s1 and s2 are below 32500, so seed is at most 32499 * 65535 + 32499 = 2129854464,
			// which stays a positive int.
			s1 = (int) (32500 * java.lang.Math.random());
			s2 = (int) (32500 * java.lang.Math.random());
			int seed =  s1 * 65535 + s2;			
			dout.writeShort((short) (seed & 65535));
			dout.writeShort((short) ( (seed & ~65535) >> 16));
			// Characters outside ASCII become the charset's replacement byte, so only ASCII text
			// comes back unchanged from tinyDec.
			dout.write(instr.getBytes("ASCII"));			
			dout.writeByte(0);
			// The header takes 6 bytes, so blblen is now 7 + strlen.
			blblen+=strlen+1;
			final short orglen = blblen;             
			// Pads with 4-byte words until the stream holds at least 16 bytes and passes the next
			// multiple of 8 above the original length. For "abc", blblen goes 10, 14, 18, giving n
			// = 2 blocks; bytes past 8n are never read.
			while (blblen<16 || blblen<8 * (orglen / 8 + 1))
			{
				p1 = scrwrd2[(int)(blblen % 8)];
				p3 = p1 ^ seed;
				dout.writeInt(p3);
				blblen+=4;
			}
			final short n = (short) (blblen/8);			
			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			DataInputStream din = new DataInputStream(bin);
			bout = new ByteArrayOutputStream(20);
			dout = new DataOutputStream(bout);
			// The 6-byte header is copied unmasked, and tinyDec reads it back directly.
			dout.writeShort(din.readShort());
			dout.writeShort(din.readShort());
			dout.writeShort(din.readShort());
			// Masks 2n - 2 body words. readLow takes each byte pair low byte first, so writing the
			// value back with writeShort swaps the pair, which tinyDec undoes at the end. With the
			// closing short copied after the loop, the stream is exactly 6 + 8(n-1) + 2 = 8n
			// bytes.
			for (short lix=1; lix < 2 * n - 1; lix++)
			{
				p1 = uS(readLow(din)) + 65536 * uS(readLow(din));
				p3 = p1 ^ seed;
				dout.writeShort((short) (p3 & 65535));
				dout.writeShort((short) ( (p3 & ~65535) >> 16));
			}			
			dout.writeShort(din.readShort());
			
			bin = new ByteArrayInputStream(bout.toByteArray());
			din = new DataInputStream(bin);
			bout = new ByteArrayOutputStream(20);
			dout = new DataOutputStream(bout);
			// Swaps the two 16-bit halves of every 32-bit word before encryption. tinyDec's
			// low-then-high writes restore the order.
			for (short lix=1; lix<=2*n; lix++)
			{
				p1 = din.readInt();
				dout.writeShort((short) (p1 & 65535));
				dout.writeShort((short) ( (p1 & ~65535) >> 16));
			}
			bin = new ByteArrayInputStream(bout.toByteArray());
			din = new DataInputStream(bin);
			bout = new ByteArrayOutputStream(20);
			dout = new DataOutputStream(bout);
			// Each block is two big-endian ints, encrypted with a key chosen by block number. Each
			// result word is written low half first.
			for (short lix=1; lix<=n; lix++)
			{
				v0 = din.readInt(); v1 = din.readInt();
				k[0] = scrwrd[(int)(lix % 8)]; k[1] = scrwrd[(int)((lix+1) % 8)]; 
				k[2] = scrwrd[(int)((lix+2) % 8)]; k[3]=scrwrd[(int)((lix+3)%8)];			
				w0 = 0; w1 = 0;
				tinyEncOne(v0, v1, k);
				dout.writeShort((short) (w0 & 65535));
				dout.writeShort((short) ( (w0 & ~65535) >> 16));
				dout.writeShort((short) (w1 & 65535));
				dout.writeShort((short) ( (w1 & ~65535) >> 16));
			}				
			
			bin = new ByteArrayInputStream(bout.toByteArray());
			din = new DataInputStream(bin);			
			// Only bout's bytes are hex-encoded. The input streams created just before are not
			// read.
			outstr= hexCode(bout.toByteArray());			
			
		}
		catch (Exception e)
		{			
			return "";
		}
		return outstr;
	}
	
	private static short readLow(DataInputStream din) throws IOException {
		// Combines two bytes little-endian: 0x12 then 0x34 gives 0x3412.
		return (short) (uS(din.readByte()) + uS(din.readByte()) * 256);
	}
	
	private static String hex(int num)
	{
		// Uppercase counterpart of byteToHex, also limited to 0..255: 10 gives "0A".
		String [] tenplus={"A","B","C","D","E","F"};
		final int unum = num;
		final int rest = unum % 16;
		final int div = (unum - rest)/16;
		String outstr;
		if (div>=10)
			outstr= tenplus[div-10];
		else
			outstr= "" + div;
		if (rest>=10)
			outstr+= tenplus[rest-10];
		else
			outstr+= rest;
		return outstr;
	}
	
	public static String hexCode(byte[] bytesin)
	{
		// Writes two uppercase hex digits per byte, each byte taken as 0..255 through uSbyte.
		// {0x0A, -1} gives "0AFF" and null gives an empty string.
		String outstr="";
		byte val=0;
		int odd = 0;
		if (bytesin==null) return "";
		final int n =  bytesin.length;
		ByteArrayInputStream bin = new ByteArrayInputStream(bytesin);
		DataInputStream din = new DataInputStream(bin);
		for (int lix=1; lix<=n; lix++)
		{
			try {
				val = (byte) din.readByte();
			} catch (IOException e) {}
			outstr+= hex(uSbyte(val));
		}
		return outstr;
	}
	
	private static int uS(short val)
	{
		// Reads a short as unsigned 0..65535; -1 gives -1 + 65536 = 65535. The double negations
		// leave the value unchanged.
		int ret;
		if (val>=0)
			ret = val;
		else
		{
			final int val2 = - -val;
			ret =  val2 - -65536;
		}
		return ret;
	}
	
	private static int uSbyte(byte val)
	{
		// Reads a byte as unsigned 0..255; -1 gives 255.
		int ret;
		if (val>=0)
			ret = val;
		else
			ret =  ~~val - -256;
		return ret;
	}
	
	private static long uSTrim(long val)
	{
		// Keeps the low 32 bits of val as an unsigned value in a long. The int cast drops the
		// higher bits and negative results get 2^32 added, so -1 becomes 4294967295 and 2^32 + 5
		// becomes 5.
		long ret;
		final int intval = (int) val;
		if (intval>=0)
			ret = intval;
		else
			ret = ~~intval - -(0xFFFFFFFFL+1);
		return ret;
	}
	
	//Transform java key codes to readable strings
	public static String keyCodeToString(int keyCode)
	{
		// Codes without a name give an empty string instead of null.
		String val = keyCodeMap.get(keyCode);
		return  (val != null) ? val: "";
	}
	
	//Reverse!
	public static int stringToKeyCode(String code)
	{
		// Unknown names give 0, which KeyEvent defines as VK_UNDEFINED. The lookup is
		// case-sensitive, so "a" does not find VK_A.
		Integer val = keyCodeMap_.get(code);
		if (val != null)
			return val;
		else
			return 0;
	}
	
	public static KeyStroke strokeFromStr(String str)
	{
		// Parses text such as "Ctrl+Shift+F5": the last token is the key name, and each earlier
		// token adds a modifier. That example gives VK_F5 with the CTRL and SHIFT masks. An empty
		// string splits to one empty token and "+" to none, and both return null; str must not be
		// null.
		String[] tokens = str.split("\\+");
		
		if (tokens.length==0)
			return null;
		
		if (tokens.length==1)
		{
			if (tokens[0].length() > 0) 
				return KeyStroke.getKeyStroke(Utils.stringToKeyCode(tokens[0]), 0);
			else
				return null;
		}
		
		int m = 0;
		for (int i = 0; i < tokens.length - 1; i++)
		{
			// Matching uses contains, so a token that includes the word counts, and unrecognized
			// tokens add nothing.
			if (tokens[i].contains("Ctrl")) m |= InputEvent.CTRL_MASK;
			if (tokens[i].contains("Alt"))  m |= InputEvent.ALT_MASK;
			if (tokens[i].contains("Shift")) m |= InputEvent.SHIFT_MASK;
			if (tokens[i].contains("Meta")) m |= InputEvent.META_MASK;
		}
		return KeyStroke.getKeyStroke(Utils.stringToKeyCode(tokens[tokens.length - 1]), m);
	}
	
	public static String strokeToStr(KeyStroke key)
	{
		// Writes modifiers in the fixed order Ctrl, Meta, Alt, Shift, followed by the key name,
		// testing both the old and the DOWN mask bits. A null stroke gives an empty string, and a
		// key without a name leaves only the modifier part.
		String str="";
		if (key == null) return str;
		int m = key.getModifiers();
		if ((m & (InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK)) != 0) str+="Ctrl+";
		if ((m & (InputEvent.META_MASK | InputEvent.META_DOWN_MASK)) != 0) str+="Meta+";
		if ((m & (InputEvent.ALT_MASK | InputEvent.ALT_DOWN_MASK)) != 0) str+="Alt+";
		if ((m & (InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0) str+="Shift+";
		str+=keyCodeToString(key.getKeyCode());
		return str;
	}
	
	public static Rectangle getSymbolBounds(final int symbol, final Font font, final FontRenderContext frc)
	{
		// symbol is passed as a glyph code, not a character, as
		// createGlyphVector(FontRenderContext, int[]) expects, which pairs it with getOpCode's
		// results. The bounds are those of the glyph outline at the font's size.
		GlyphVector gv = font.createGlyphVector(frc, new int[] {symbol});		
		Shape outline = gv.getGlyphOutline(0);
		return outline.getBounds();
	}
	
	//Glyph codes of the large operator variants in the known math fonts, 0 if none
	public static int getOpCode(final int symbol, Font f)
	{
		// Family names must match exactly. A differently named or derived family skips all three
		// tables.
		if (f.getFamily().equals("Latin Modern Math"))
		{
			switch (symbol)
			{
			case StyleConstantsExt.OP_PRODUCT:
				return 0xC03;
			case StyleConstantsExt.OP_COPRODUCT:
				return 0xC04;
			case StyleConstantsExt.OP_SUM:
				return 0xC02;
			case StyleConstantsExt.OP_INTEGRAL:
				return 0xBF7;
			case StyleConstantsExt.OP_DOUBLE_INTEGRAL:
				return 0xBF8;
			case StyleConstantsExt.OP_TRIPLE_INTEGRAL:
				return 0xBF9;
			case StyleConstantsExt.OP_LINE_INTEGRAL:
					return 0xBFB;
			case StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL:
				return 0xBFC;
			case StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL:
				return 0xBFD;
			case StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL:
				return 0xC00;
			case StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL:
				return 0xC01;
			case StyleConstantsExt.OP_LOGICAND:
				return 0xAD4;
			case StyleConstantsExt.OP_LOGICOR:
				return 0xAD6;
			case StyleConstantsExt.OP_INTERSECT:
				return 0xACE;
			case StyleConstantsExt.OP_UNION:
				return 0xAD0;
			default:
				break;
			}
		}
		if (f.getFamily().equals("Cambria Math"))
		{
			switch (symbol)
			{
			case StyleConstantsExt.OP_PRODUCT:
				return 0xdd1;
			case StyleConstantsExt.OP_COPRODUCT:
				return 0x1221;
			case StyleConstantsExt.OP_SUM:
				return 0xdcd;
			case StyleConstantsExt.OP_INTEGRAL:
				return 0xdb1;
			case StyleConstantsExt.OP_DOUBLE_INTEGRAL:
				return 0xdb5;
			case StyleConstantsExt.OP_TRIPLE_INTEGRAL:
				return 0xdb8;
			case StyleConstantsExt.OP_LINE_INTEGRAL:
					return 0xdbb;
			case StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL:
				return 0xdbe;
			case StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL:
				return 0xdc1;
			case StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL:
				return 0xdc7;
			case StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL:
				return 0xdca;
			case StyleConstantsExt.OP_LOGICAND:
				return 0x1225;
			case StyleConstantsExt.OP_LOGICOR:
				return 0x1227;
			case StyleConstantsExt.OP_INTERSECT:
				return 0x1229;
			case StyleConstantsExt.OP_UNION:
				return 0x122b;
			default:
				break;
			}
		}
		if (f.getFamily().equals("TeX Gyre Pagella Math"))
		{
			switch (symbol)
			{
			case StyleConstantsExt.OP_PRODUCT:
				return 0x1074;
			case StyleConstantsExt.OP_COPRODUCT:
				return 0x1075;
			case StyleConstantsExt.OP_SUM:
				return 0x1079;
			case StyleConstantsExt.OP_INTEGRAL:
				return 0x1041;
			case StyleConstantsExt.OP_DOUBLE_INTEGRAL:
				return 0x1042;
			case StyleConstantsExt.OP_TRIPLE_INTEGRAL:
				return 0x1043;
			case StyleConstantsExt.OP_LINE_INTEGRAL:
					return 0x1045;
			case StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL:
				return 0x1046;
			case StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL:
				return 0x1047;
			case StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL:
				return 0x104a;
			case StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL:
				return 0x104b;
			case StyleConstantsExt.OP_LOGICAND:
				return 0xef9;
			case StyleConstantsExt.OP_LOGICOR:
				return 0xefb;
			case StyleConstantsExt.OP_INTERSECT:
				return 0xef3;
			case StyleConstantsExt.OP_UNION:
				return 0xef5;
			default:
				break;
			}
		}
		
		return 0;
	}

	public static boolean classExists(String className)	
	{
		try	{
			// Class.forName also initializes the class when it is found, running its static
			// initializers. Only ClassNotFoundException is caught, so a failing initializer or a
			// linkage error propagates.
			Class.forName(className);
			return true;
		}
		catch (ClassNotFoundException exception){
			return false;
		}
	}
	
	/**
	 * Centers w over top, then shifts it by the offsets, using w's current size, so w must already
	 * be sized. With top at (100,50) sized 800x600, a 200x100 dialog and zero offsets, it lands at
	 * (400,300).
	 */
	public static void centerDialog(Window top, JDialog w, int offsetx, int offsety)
	{
		Point p = top.getLocation();
		w.setLocation(offsetx+p.x+(top.getWidth()-w.getWidth())/2,
				offsety+p.y+(top.getHeight()-w.getHeight())/2);		
	}
	
	
}
