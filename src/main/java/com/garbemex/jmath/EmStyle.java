/*
 * Describes the decorations drawn around an equation cell. Three decoration codes are kept for the
 * top, middle and bottom positions, and two size codes for the upper and lower cells. Static
 * helpers sort the codes into arrow and cross families. Other helpers map each code to a MathML
 * entity reference, a LaTeX command name and an XML word. toXML writes the five fields as five
 * space-separated words, and fromXML reads them back using getStyleFromXMLCode.
 */
package com.garbemex.jmath;

import java.io.Serializable;

public class EmStyle implements Serializable,Cloneable,EquationAttributeValue
   {
      /**
       * top, middle and bottom hold decoration codes from the list below.
       */
      public int top;
      public int middle;
      public int bottom;
      /**
       * upperCell and lowerCell hold CELL_ codes.
       */
      public int upperCell;
      public int lowerCell;
      
      /**
       * toXML writes CELL_LARGE as large and CELL_SMALL as small. Any other value is written as
       * none.
       */
      public static final int CELL_NONE = 0;
      public static final int CELL_SMALL = 1;
      public static final int CELL_LARGE = 2;

  	   /**
  	    * The decoration codes run from 0 to 24 and then from 32 to 43. The values 25 to 31 are not
  	    * assigned.
  	    */
  	   public static final int NONE=0;
      public static final int SINGLEBAR = 1;
      public static final int DOUBLEBAR = 2;
      public static final int CURLYUP=3;
      public static final int CURLYDN=4;
      public static final int PARENTHESISUP=5;
      public static final int PARENTHESISDN=6;
      public static final int BRACKETUP=7;
      public static final int BRACKETDN=8;
      public static final int TILDE=9;
      public static final int RAMP=10;
      public static final int CONSTANTRAMP=11;
      public static final int TRIANGLE=12;
      public static final int SHORTLEFTARROW=13;
      public static final int SHORTRIGHTARROW=14;
      public static final int SHORTLEFTRIGHTARROW=15;
      public static final int SHORTLEFTSINGLEARROW=16;
      public static final int SHORTRIGHTSINGLEARROW=17;
      public static final int CROSSHORIZ=18;
      public static final int CROSSVERTICAL=19;
      public static final int CROSSHORIZDOUBLE=20;
      public static final int CROSSVERTICALDOUBLE=21;
      public static final int CROSS=22;
      public static final int SLASH=23;
      public static final int BACKSLASH=24;
 	   /**
 	    * Codes 32 to 43 form the long and duo arrow family that isLongArrow accepts.
 	    */
 	   public static final int LONGLEFTARROW = 32;
      public static final int LONGRIGHTARROW = 33;
      public static final int LONGLEFTRIGHTARROW = 34;
      public static final int LONGSHORTARROW = 35;
      public static final int SHORTLONGARROW = 36;
      public static final int LONGLONGARROW = 37;
      public static final int LONGSHORTSINGLEARROW = 38;
      public static final int SHORTLONGSINGLEARROW = 39;
      public static final int LONGLONGSINGLEARROW = 40;
      public static final int LEFTDUOARROW = 41;
      public static final int RIGHTDUOARROW = 42;
      public static final int LEFTRIGHTDUOARROW = 43;
  	      
      /**
       * Values are stored without checks. Out-of-range codes are written as none by toXML and read
       * back as NONE or CELL_NONE.
       */
      public EmStyle(int top,int middle,int bottom,int upperCell,int lowerCell)
      {
    	  this.top = top;
    	  this.middle = middle;
    	  this.bottom = bottom;
    	  this.upperCell = upperCell;
    	  this.lowerCell = lowerCell;
      }
      
      /**
       * True exactly for codes 13 to 17.
       */
      public static boolean isShortArrow(int property)
      {
      	if(	property==EmStyle.SHORTLEFTARROW ||
      		property==EmStyle.SHORTLEFTRIGHTARROW ||
      		property==EmStyle.SHORTRIGHTARROW  ||
      		property==EmStyle.SHORTLEFTSINGLEARROW  ||
      		property==EmStyle.SHORTRIGHTSINGLEARROW)
      		return true;
      	return false;
      }
      
      /**
       * Also accepts the duo arrows through isDuoArrow, so every code from 32 to 43 returns true.
       */
      public static boolean isLongArrow(int property)
      {
      	if(property==EmStyle.LONGLEFTARROW ||
         	property==EmStyle.LONGRIGHTARROW ||
      		property==EmStyle.LONGLEFTRIGHTARROW ||
      		property==EmStyle.LONGSHORTARROW ||
            property==EmStyle.SHORTLONGARROW ||
            property==EmStyle.LONGLONGARROW ||
            property==EmStyle.LONGSHORTSINGLEARROW ||
            property==EmStyle.SHORTLONGSINGLEARROW ||
            property==EmStyle.LONGLONGSINGLEARROW ||
      		isDuoArrow(property))
      		return true;
      	return false;
      }

      /**
       * True for codes 35 to 37, a subset of isLongArrow.
       */
      public static boolean isDoubleDoubleArrow(int property)
      {
      	if(property==EmStyle.LONGSHORTARROW ||
            property==EmStyle.SHORTLONGARROW ||
            property==EmStyle.LONGLONGARROW )
      		return true;
      	return false;
      }
      
      /**
       * True for codes 38 to 40, also a subset of isLongArrow.
       */
      public static boolean isDoubleSingleArrow(int property)
      {
      	if(property==EmStyle.LONGSHORTSINGLEARROW ||
            property==EmStyle.SHORTLONGSINGLEARROW ||
            property==EmStyle.LONGLONGSINGLEARROW )
      		return true;
      	return false;
      }
      
      /**
       * True for codes 41 to 43.
       */
      public static boolean isDuoArrow(int property)
      {
      	if(property==EmStyle.RIGHTDUOARROW ||
            property==EmStyle.LEFTDUOARROW ||
            property==EmStyle.LEFTRIGHTDUOARROW )
      		return true;
      	return false;
      }
      
      /**
       * Covers codes 18 to 24. getMathMLCode returns its default for them; their MathML is a
       * menclose notation.
       */
      public static boolean isCross(int property)
      {
      	if(property==EmStyle.CROSSHORIZ ||
         	property==EmStyle.CROSSVERTICAL ||
         	property==EmStyle.CROSSHORIZDOUBLE ||
         	property==EmStyle.CROSSVERTICALDOUBLE ||
  	      	property==EmStyle.CROSS ||
 	      	property==EmStyle.SLASH ||
  	      	property==EmStyle.BACKSLASH)
  	      	return true;
  	      return false;
      }
      
       /**
        * All fields are ints, so the copy is independent. Since the class implements Cloneable,
        * the catch only turns the checked exception into an error.
        */
       public Object clone()
  	      {
  	         try
  	         {
  	        	 return super.clone();
  	         }
  	         catch(CloneNotSupportedException e)
  	         {
  	            throw new InternalError();
  	         }	
  	      } 
       
       
   /**
    * Returns an entity reference, either named or numeric, for use inside MathML markup. The
    * mapping is many-to-one. Short and long arrows of the same direction share an entity, and the
    * three double-headed variants share another. The result therefore cannot tell those variants
    * apart.
    */
   public static String getMathMLCode(int op) {
	  
      switch (op) {
         // SINGLEBAR and DOUBLEBAR get different entities here, while getLaTeXCode gives both the
         // same command.
         case EmStyle.SINGLEBAR:
            return "&OverBar;";
         case EmStyle.DOUBLEBAR:
            return "&#x033f;";
         case EmStyle.CURLYUP:
            return "&OverBrace;";
         case EmStyle.CURLYDN:
            return "&UnderBrace;";
         case EmStyle.PARENTHESISUP:
            return "&OverParenthesis;";
         case EmStyle.PARENTHESISDN:
            return "&UnderParenthesis;";
         case EmStyle.BRACKETUP:
            return "&OverBracket;";
         case EmStyle.BRACKETDN:
            return "&UnderBracket;";
         case EmStyle.TILDE:
            return "&#x2dc;";
         case EmStyle.RAMP:
            return "&#x302;";
         case EmStyle.CONSTANTRAMP:
            return "&#x2227;";
         case EmStyle.TRIANGLE:
            return "&#x25b3;";
         // Each short arrow returns the same entity as the long arrow of the same direction
         // further down.
         case EmStyle.SHORTLEFTARROW:
        	 return "&#x2190;";
         case EmStyle.SHORTRIGHTARROW:
         	return "&#x2192;";
         case EmStyle.SHORTLEFTRIGHTARROW:
         	return "&#x2194;";
         case EmStyle.SHORTLEFTSINGLEARROW:
        	 return "&#x21bc;";
         case EmStyle.SHORTRIGHTSINGLEARROW:
         	return "&#x21c0;";
         case EmStyle.LONGLEFTARROW:
        	 return "&#x2190;";
         case EmStyle.LONGRIGHTARROW:
        	 return "&#x2192;";
         case EmStyle.LONGLEFTRIGHTARROW:
        	 return "&#x2194;";
         // LONGSHORTARROW, SHORTLONGARROW and LONGLONGARROW all return one entity. The three
         // single-barbed variants below share another.
         case EmStyle.LONGSHORTARROW:
        	 return "&#x21c4;";
         case EmStyle.SHORTLONGARROW:
        	 return "&#x21c4;";
         case EmStyle.LONGLONGARROW:
        	 return "&#x21c4;";
         case EmStyle.LONGSHORTSINGLEARROW:
        	 return "&#x21cb;";
         case EmStyle.SHORTLONGSINGLEARROW:
        	 return "&#x21cb;";
         case EmStyle.LONGLONGSINGLEARROW:
        	 return "&#x21cb;";
         case EmStyle.LEFTDUOARROW:
        	 return "&#x21c7;";
         case EmStyle.RIGHTDUOARROW:
        	 return "&#x21c9;";
         case EmStyle.LEFTRIGHTDUOARROW:
        	 return "&#x21d4;";
         // Gives an empty string for NONE, for the cross codes 18 to 24 and for any unlisted
         // value.
         default: 
        	 return "";
      }
   }
   
   /**
    * Returns a LaTeX command name without its leading backslash. Several styles collapse to one
    * command, e.g. SINGLEBAR and DOUBLEBAR both give overline. NONE and unlisted codes give an
    * empty string.
    */
   public static String getLaTeXCode(int op) {
	      switch (op) {
	         case EmStyle.SINGLEBAR:
	            return "overline";
	         case EmStyle.DOUBLEBAR:
	            return "overline";
	         case EmStyle.CURLYUP:
	            return "overbrace";
	         case EmStyle.CURLYDN:
	            return "underbrace";
	         // Parentheses map to the same bracket commands as the bracket styles.
	         case EmStyle.PARENTHESISUP:
	            return "overbracket";
	         case EmStyle.PARENTHESISDN:
	            return "underbracket";
	         case EmStyle.BRACKETUP:
	            return "overbracket";
	         case EmStyle.BRACKETDN:
	            return "underbracket";
	         case EmStyle.TILDE:
	            return "widetilde";
	         case EmStyle.RAMP:
	            return "widehat";
	         case EmStyle.CONSTANTRAMP:
	            return "widehat";
	         case EmStyle.TRIANGLE:
	            return "triangle";
	         // The single-barbed short arrows reuse the ordinary over-arrow commands.
	         case EmStyle.SHORTLEFTARROW:
	        	 return "overleftarrow";
	         case EmStyle.SHORTRIGHTARROW:
	         	return "overrightarrow";
	         case EmStyle.SHORTLEFTRIGHTARROW:
	         	return "overleftrightarrow";
	         case EmStyle.SHORTLEFTSINGLEARROW:
	        	 return "overleftarrow";
	         case EmStyle.SHORTRIGHTSINGLEARROW:
	         	return "overrightarrow";
	         // The horizontal, vertical, double and slash cross styles all give cancel. Only CROSS
	         // and BACKSLASH get separate commands.
	         case EmStyle.CROSSHORIZ:
	        	 return "cancel";
	         case EmStyle.CROSSVERTICAL:
	        	 return "cancel";
	         case EmStyle.CROSSHORIZDOUBLE:
	        	 return "cancel";
	         case EmStyle.CROSSVERTICALDOUBLE:
	        	 return "cancel";
	         case EmStyle.CROSS:
	        	 return "xcancel";
	         case EmStyle.SLASH:
	        	 return "cancel";
	         case EmStyle.BACKSLASH:
	        	 return "bcancel";
	         // Long arrows map to the x-prefixed extensible commands, while the short arrows above
	         // use over-arrow commands.
	         case EmStyle.LONGLEFTARROW:
	        	 return "xleftarrow";
	         case EmStyle.LONGRIGHTARROW:
	        	 return "xrightarrow";
	         case EmStyle.LONGLEFTRIGHTARROW:
	        	 return "xleftrightarrow";
	         // The three double-headed variants share one command, and the three single-barbed
	         // ones below share another.
	         case EmStyle.LONGSHORTARROW:
	        	 return "xleftrightarrow";
	         case EmStyle.SHORTLONGARROW:
	        	 return "xleftrightarrow";
	         case EmStyle.LONGLONGARROW:
	        	 return "xleftrightarrow";
	         case EmStyle.LONGSHORTSINGLEARROW:
	        	 return "xrightleftharpoons";
	         case EmStyle.SHORTLONGSINGLEARROW:
	        	 return "xrightleftharpoons";
	         case EmStyle.LONGLONGSINGLEARROW:
	        	 return "xrightleftharpoons";
	         // Duo arrows use the capitalised double-line forms.
	         case EmStyle.LEFTDUOARROW:
	        	 return "xLeftarrow";
	         case EmStyle.RIGHTDUOARROW:
	        	 return "xRightarrow";
	         case EmStyle.LEFTRIGHTDUOARROW:
	        	 return "xLeftrightarrow";
	         default: 
	        	 return "";
	      }
	   }
   
   /**
    * Each listed style gets its own name, which getStyleFromXMLCode maps back. Unlisted codes are
    * written as none and so read back as NONE.
    */
   public static String getXMLCode(int op) {
	    switch (op) {
	         // No name contains a space. toXML relies on this, since it joins the names with
	         // single spaces and fromXML splits on them.
	         case EmStyle.SINGLEBAR:
	            return "singlebar";
	         case EmStyle.DOUBLEBAR:
	            return "doublebar";
	         case EmStyle.CURLYUP:
	            return "curlyup";
	         case EmStyle.CURLYDN:
	            return "curlydn";
	         case EmStyle.PARENTHESISUP:
	            return "parenthesisup";
	         case EmStyle.PARENTHESISDN:
	            return "parenthesisdn";
	         case EmStyle.BRACKETUP:
	            return "bracketup";
	         case EmStyle.BRACKETDN:
	            return "bracketdn";
	         case EmStyle.TILDE:
	            return "tilde";
	         case EmStyle.RAMP:
	            return "ramp";
	         case EmStyle.CONSTANTRAMP:
	            return "constantramp";
	         case EmStyle.TRIANGLE:
	            return "triangle";
	         case EmStyle.SHORTLEFTARROW:
	        	 return "shortleftarrow";
	         case EmStyle.SHORTRIGHTARROW:
	         	return "shortrightarrow";
	         case EmStyle.SHORTLEFTRIGHTARROW:
	         	return "shortleftrightarrow";
	         case EmStyle.SHORTLEFTSINGLEARROW:
	        	 return "shortleftsinglearrow";
	         case EmStyle.SHORTRIGHTSINGLEARROW:
	         	return "shortrightsinglearrow";
	         case EmStyle.CROSSHORIZ:
	        	 return "crosshoriz";
	         case EmStyle.CROSSVERTICAL:
	        	 return "crossvertical";
	         case EmStyle.CROSSHORIZDOUBLE:
	        	 return "crosshorizdouble";
	         case EmStyle.CROSSVERTICALDOUBLE:
	        	 return "crossverticaldouble";
	         case EmStyle.CROSS:
	        	 return "cross";
	         case EmStyle.SLASH:
	        	 return "slash";
	         case EmStyle.BACKSLASH:
	        	 return "backslash";
	         case EmStyle.LONGLEFTARROW:
	        	 return "longleftarrow";
	         case EmStyle.LONGRIGHTARROW:
	        	 return "longrightarrow";
	         case EmStyle.LONGLEFTRIGHTARROW:
	        	 return "longleftrightarrow";
	         case EmStyle.LONGSHORTARROW:
	        	 return "longshortarrow";
	         case EmStyle.SHORTLONGARROW:
	        	 return "shortlongarrow";
	         case EmStyle.LONGLONGARROW:
	        	 return "longlongarrow";
	         case EmStyle.LONGSHORTSINGLEARROW:
	        	 return "longshortsinglearrow";
	         case EmStyle.SHORTLONGSINGLEARROW:
	        	 return "shortlongsinglearrow";
	         case EmStyle.LONGLONGSINGLEARROW:
	        	 return "longlongsinglearrow";
	         case EmStyle.LEFTDUOARROW:
	        	 return "leftduoarrow";
	         case EmStyle.RIGHTDUOARROW:
	        	 return "rightduoarrow";
	         case EmStyle.LEFTRIGHTDUOARROW:
	        	 return "leftrightduoarrow";
	         default: 
	        	 return "none";
	      }
	   }
   
   /**
    * Reads no fields, although it is an instance method. Matching is exact and case-sensitive, so
    * "cross" never matches "crosshoriz". The word none, and any unknown word, give NONE. A null
    * argument throws NullPointerException.
    */
   public int getStyleFromXMLCode(String val) {
	   if(val.equals("singlebar"))
	      return SINGLEBAR;
	   if(val.equals("doublebar"))
	      return DOUBLEBAR;
	   if(val.equals("curlyup"))
		      return CURLYUP;
	   if(val.equals("curlydn"))
		      return CURLYDN;
	   if(val.equals("parenthesisup"))
		      return PARENTHESISUP;
	   if(val.equals("parenthesisdn"))
		      return PARENTHESISDN;
	   if(val.equals("bracketup"))
		      return BRACKETUP;
	   if(val.equals("bracketdn"))
		      return BRACKETDN;
	   if(val.equals("tilde"))
		      return TILDE;
	   if(val.equals("ramp"))
		      return RAMP;
	   if(val.equals("constantramp"))
		      return CONSTANTRAMP;
	   if(val.equals("triangle"))
	      return TRIANGLE;
	   if(val.equals("shortleftarrow"))
	      return SHORTLEFTARROW;
	   if(val.equals("shortrightarrow"))
		  return SHORTRIGHTARROW;
	   if(val.equals("shortleftrightarrow"))
		   return SHORTLEFTRIGHTARROW;
	   if(val.equals("shortleftsinglearrow"))
		   return SHORTLEFTSINGLEARROW;
	   if(val.equals("shortrightsinglearrow"))
		   return SHORTRIGHTSINGLEARROW;
	   if(val.equals("crosshoriz"))
		   return CROSSHORIZ;
	   if(val.equals("crossvertical"))
		   return CROSSVERTICAL;
	   if(val.equals("crosshorizdouble"))
		   return CROSSHORIZDOUBLE;
	   if(val.equals("crossverticaldouble"))
		   return CROSSVERTICALDOUBLE;
	   if(val.equals("cross"))
		   return CROSS;
	   if(val.equals("slash"))
		   return SLASH;
	   if(val.equals("backslash"))
		   return BACKSLASH;
	   if(val.equals("longleftarrow"))
		   return LONGLEFTARROW;
	   if(val.equals("longrightarrow"))
		   return LONGRIGHTARROW;
	   if(val.equals("longleftrightarrow"))
		   return LONGLEFTRIGHTARROW;
	   if(val.equals("longshortarrow"))
		   return LONGSHORTARROW;
	   if(val.equals("shortlongarrow"))
		   return SHORTLONGARROW;
	   if(val.equals("longlongarrow"))
		   return LONGLONGARROW;
	   if(val.equals("longshortsinglearrow"))
		   return LONGSHORTSINGLEARROW;
	   if(val.equals("shortlongsinglearrow"))
		   return SHORTLONGSINGLEARROW;
	   if(val.equals("longlongsinglearrow"))
		   return LONGLONGSINGLEARROW;
	   if(val.equals("leftduoarrow"))
		   return LEFTDUOARROW;
	   if(val.equals("rightduoarrow"))
		   return RIGHTDUOARROW;
	   if(val.equals("leftrightduoarrow"))
		   return LEFTRIGHTDUOARROW;
	   return EmStyle.NONE;
   }
 
   /*
    * (non-Javadoc)
    * @see com.garbemex.jmath.EquationAttributeValue#toXML()
    */
   public String toXML()
   {
      // Always produces five words. For example, top SINGLEBAR, middle NONE, bottom TILDE,
      // upperCell CELL_LARGE and lowerCell CELL_NONE give "singlebar none tilde large none".
      String val = getXMLCode(top)+" "+getXMLCode(middle)+" "+getXMLCode(bottom);
      // Any other upperCell value, including an out-of-range one, is written as none.
      if(upperCell==EmStyle.CELL_LARGE)
         val +=" large";
      else if(upperCell==EmStyle.CELL_SMALL)
         val +=" small";
      else
         val +=" none";
      if(lowerCell==EmStyle.CELL_LARGE)
         val +=" large";
      else if(lowerCell==EmStyle.CELL_SMALL)
         val +=" small";
      else
         val +=" none";
      return val;
   }
   
   /*
    * (non-Javadoc)
    * @see com.garbemex.jmath.EquationAttributeValue#fromXML(java.lang.String)
    */
   public void fromXML(String val)
   {
      // Fewer than five words leaves the object unchanged, and extra words are ignored. Two spaces
      // in a row give an empty word, which reads as NONE and shifts the later fields.
      String split[] = val.split(" ");
      if(split.length<5)
         return;
      top = getStyleFromXMLCode(split[0]);
      middle = getStyleFromXMLCode(split[1]);
      bottom = getStyleFromXMLCode(split[2]);
      // The cell sizes are reset first, so a word other than large or small gives CELL_NONE rather
      // than the old value.
      upperCell = EmStyle.CELL_NONE;
      lowerCell = EmStyle.CELL_NONE;
      if(split[3].equals("large"))
    	  upperCell = EmStyle.CELL_LARGE;
      else if(split[3].equals("small"))
    	  upperCell = EmStyle.CELL_SMALL;
      if(split[4].equals("large"))
    	  lowerCell = EmStyle.CELL_LARGE;
      else if(split[4].equals("small"))
    	  lowerCell = EmStyle.CELL_SMALL;
   }
}
