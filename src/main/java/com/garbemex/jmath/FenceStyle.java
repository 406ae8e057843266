/*
 * Describes the delimiters around part of an equation: a fence shape for the left, middle and
 * right positions, plus a side alignment for the two outer ones. getMathMLCode and getLaTeXCode
 * take a position, map it through getActualType using the stored alignment, and translate the
 * shape into markup. toXML and fromXML keep all five fields in a compact text form, using
 * getXMLCode and getAlignCode on the way out and getFenceFromXML and getAlignFromXML on the way
 * back.
 */
package com.garbemex.jmath;

import java.io.Serializable;

public class FenceStyle
implements Serializable, Cloneable, EquationAttributeValue
{
  /**
   * Fence shape codes from NONE through DOUBLEBRACKET; an unknown code gives empty markup and is
   * written to XML as "none".
   */
  public int left;
  public int right;
  public int middle;
  /**
   * Each holds FA_NORMAL, FA_LEFT or FA_RIGHT; the middle fence has no alignment and is always
   * rendered as FA_NORMAL.
   */
  public int leftAlign;
  public int rightAlign;

  /**
   * Fence shapes; NONE (0) makes hasLeft, hasRight and hasMiddle return false.
   */
  public static final int NONE=0;
  public static final int PARENTHESIS=1;
  public static final int CURLYBRACE=2;
  public static final int ANGLEBRACE=3;
  public static final int BRACKET=4;
  public static final int SINGLEBAR=5;
  public static final int DOUBLEBAR=6;
  public static final int BRACKETTOP=7;
  public static final int BRACKETBOTTOM=8;
  public static final int DOUBLEBRACKET=9;

  /**
   * Fence positions for getMathMLCode and getLaTeXCode. RIGHT is 3, not 2, so LEFT and RIGHT share
   * their values with NONE and ANGLEBRACE, which getActualType's comparisons depend on.
   */
  public static final int LEFT=0;
  public static final int MIDDLE=1;
  public static final int RIGHT=3;

  /**
   * Side alignments, written to XML as normal, left and right.
   */
  public static final int FA_NORMAL=0;
  public static final int FA_LEFT=1;
  public static final int FA_RIGHT=2;

  /**
   * Constructs FenceStyle with normal left&right alignment.
   */
  public FenceStyle(int left, int right, int middle)
  {
    this.left=left;
    this.right=right;
    this.middle=middle;
    leftAlign=FA_NORMAL;
    rightAlign=FA_NORMAL;
  }

  /**
   * Constructs FenceStyle with specified left&right alignment.
   */
  public FenceStyle(int left, int right, int middle, int leftAlign, int rightAlign)
  {
    this.left=left;
    this.right=right;
    this.middle=middle;
    this.leftAlign=leftAlign;
    this.rightAlign=rightAlign;
  }

  /**
   * Copies fields with Object.clone; every field is a primitive, so the copy shares no state with
   * the original. The class implements Cloneable, so the catch branch cannot be reached.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    } catch (CloneNotSupportedException e)
    {
      throw new InternalError();
    }
  }

  /**
   * True for the four square-bracket shapes: plain, top (ceiling), bottom (floor) and double.
   */
  public static boolean isBracket(int fenceType)
  {
    if( fenceType==FenceStyle.BRACKET
      || fenceType==FenceStyle.BRACKETTOP
      || fenceType==FenceStyle.BRACKETBOTTOM
      || fenceType==FenceStyle.DOUBLEBRACKET
     )
      return true;
    return false;
  }

  /**
   * True only for SINGLEBAR and DOUBLEBAR, the shapes whose glyph is the same at every position.
   */
  public static boolean isBar(int fenceType)
  {
    if( fenceType==FenceStyle.SINGLEBAR
      || fenceType==FenceStyle.DOUBLEBAR
     )
      return true;
    return false;
  }

  public boolean hasLeft()
  {
    if( this.left!=NONE )
      return true;
    return false;
  }

  public boolean hasRight()
  {
    if( this.right!=NONE )
      return true;
    return false;
  }

  public boolean hasMiddle()
  {
    if( this.middle!=NONE )
      return true;
    return false;
  }

  /**
   * Takes a position rather than a shape and returns the position whose glyph is drawn. Because
   * RIGHT equals ANGLEBRACE (3) and LEFT equals NONE (0), a right fence with FA_LEFT yields 0 and
   * is drawn with its left glyph. A left fence with FA_RIGHT yields 3 and is drawn with its right
   * glyph. Example: right=PARENTHESIS with rightAlign=FA_LEFT produces "(". MIDDLE and FA_NORMAL
   * pass through unchanged.
   */
  private int getActualType(int fenceType, int align)
  {
    if( fenceType==ANGLEBRACE && align==FA_LEFT )
      return NONE;
    if( fenceType==NONE && align==FA_RIGHT )
      return ANGLEBRACE;
    return fenceType;
  }
  
  /**
   * Paired shapes give a glyph only for the LEFT or RIGHT position, so a paired shape in MIDDLE
   * falls through to the empty string. Both bar shapes return their glyph at any position. Glyphs
   * beyond plain ASCII are written as named MathML entities.
   */
  private String mathMLCode(int style, int fenceType, int align)
  {
    fenceType=getActualType(fenceType, align);
    if( style==PARENTHESIS )
    {
      if( fenceType==LEFT )
        return "(";
      else if( fenceType==RIGHT )
        return ")";
    }
    else if( style==CURLYBRACE )
    {
      if( fenceType==LEFT )
        return "{";
      else if( fenceType==RIGHT )
        return "}";
    }
    else if( style==ANGLEBRACE )
    {
      if( fenceType==LEFT )
        return "&LeftAngleBracket;";
      else if( fenceType==RIGHT )
        return "&RightAngleBracket;";
    }
    else if( style==BRACKET )
    {
      if( fenceType==LEFT )
        return "[";
      else if( fenceType==RIGHT )
        return "]";
    }
    else if( style==SINGLEBAR )
    {
      return "|";
    }
    else if( style==DOUBLEBAR )
    {
      return "&par;";
    }
    else if( style==BRACKETTOP )
    {
      if( fenceType==LEFT )
        return "&LeftCeiling;";
      else if( fenceType==RIGHT )
        return "&RightCeiling;";
    }
    else if( style==BRACKETBOTTOM )
    {
      if( fenceType==LEFT )
        return "&LeftFloor;";
      else if( fenceType==RIGHT )
        return "&RightFloor;";
    }
    else if( style==DOUBLEBRACKET )
    {
      if( fenceType==LEFT )
        return "&LeftDoubleBracket;";
      else if( fenceType==RIGHT )
        return "&RightDoubleBracket;";
    }
    return "";
  }

  /**
   * Same mapping as mathMLCode in LaTeX syntax. Command names end in a space so that a following
   * letter is not read as part of the command, and braces are escaped because bare braces group in
   * LaTeX.
   */
  private String LaTeXCode(int style, int fenceType, int align)
  {
    fenceType=getActualType(fenceType, align);
    if( style==PARENTHESIS )
    {
      if( fenceType==LEFT )
        return "(";
      else if( fenceType==RIGHT )
        return ")";
    }
    else if( style==CURLYBRACE )
    {
      if( fenceType==LEFT )
        return "\\{";
      else if( fenceType==RIGHT )
        return "\\}";
    }
    else if( style==ANGLEBRACE )
    {
      if( fenceType==LEFT )
        return "\\langle ";
      else if( fenceType==RIGHT )
        return "\\rangle ";
    }
    else if( style==BRACKET )
    {
      if( fenceType==LEFT )
        return "[";
      else if( fenceType==RIGHT )
        return "]";
    }
    else if( style==SINGLEBAR )
    {
      return "|";
    }
    else if( style==DOUBLEBAR )
    {
      return "\\|";
    }
    else if( style==BRACKETTOP )
    {
      if( fenceType==LEFT )
        return "\\lceil ";
      else if( fenceType==RIGHT )
        return "\\rceil ";
    }
    else if( style==BRACKETBOTTOM )
    {
      if( fenceType==LEFT )
        return "\\lfloor ";
      else if( fenceType==RIGHT )
        return "\\rfloor ";
    }
    else if( style==DOUBLEBRACKET )
    {
      if( fenceType==LEFT )
        return "\\llbracket ";
      else if( fenceType==RIGHT )
        return "\\rrbracket ";
    }
    // Anything without a glyph, including NONE and a paired shape in MIDDLE, becomes ".", which
    // LaTeX reads as an invisible delimiter after \left or \right.
    return ".";
  }

  /**
   * Gets the MathML code for the fence
   */
  public String getMathMLCode(int fenceType)
  {
    // Left and right use their stored alignment, and the middle always uses FA_NORMAL, so it is
    // never swapped. A value that is not a position, such as 2, gives the empty string.
    if( fenceType==LEFT )
      return mathMLCode(left, LEFT, leftAlign);
    else if( fenceType==RIGHT )
      return mathMLCode(right, RIGHT, rightAlign);
    else if( fenceType==MIDDLE )
      return mathMLCode(middle, MIDDLE, FA_NORMAL);
    return "";
  }

  /**
   * Gets the LaTeX code for the fence
   */
  public String getLaTeXCode(int fenceType)
  {
    // Same dispatch as getMathMLCode; an unknown position gives the empty string here, not ".".
    if( fenceType==LEFT )
      return LaTeXCode(left, LEFT, leftAlign);
    else if( fenceType==RIGHT )
      return LaTeXCode(right, RIGHT, rightAlign);
    else if( fenceType==MIDDLE )
      return LaTeXCode(middle, MIDDLE, FA_NORMAL);
    return "";
  }

  /**
   * Out-of-range codes are written as "none", so they read back as NONE.
   */
  public String getXMLCode(int fence)
  {
    String xml;
    switch( fence )
    {
      case NONE:
        xml="none";
        break;
      case PARENTHESIS:
        xml="par";
        break;
      case CURLYBRACE:
        xml="curly";
        break;
      case ANGLEBRACE:
        xml="angle";
        break;
      case BRACKET:
        xml="bracket";
        break;
      case SINGLEBAR:
        xml="bar";
        break;
      case DOUBLEBAR:
        xml="dbar";
        break;
      case BRACKETTOP:
        xml="brtop";
        break;
      case BRACKETBOTTOM:
        xml="brbottom";
        break;
      case DOUBLEBRACKET:
        xml="dbracket";
        break;
      default:
        xml="none";
        break;
    }
    return( xml );
  }

  /**
   * Unknown alignment values are written as "normal".
   */
  public String getAlignCode(int align)
  {
    String xml;
    switch( align )
    {
      case FenceStyle.FA_NORMAL:
        xml="normal";
        break;
      case FenceStyle.FA_LEFT:
        xml="left";
        break;
      case FenceStyle.FA_RIGHT:
        xml="right";
        break;
      default:
        xml="normal";
        break;
    }
    return( xml );
  }

  /**
   * Inverse of getXMLCode. Matching is exact and case-sensitive, any other token gives NONE, and a
   * null value throws NullPointerException from equals.
   */
  public int getFenceFromXML(String value)
  {
    if( value.equals("none") )
      return NONE;
    else if( value.equals("par") )
      return PARENTHESIS;
    else if( value.equals("curly") )
      return CURLYBRACE;
    else if( value.equals("angle") )
      return ANGLEBRACE;
    else if( value.equals("bracket") )
      return BRACKET;
    else if( value.equals("bar") )
      return SINGLEBAR;
    else if( value.equals("dbar") )
      return DOUBLEBAR;
    else if( value.equals("brtop") )
      return BRACKETTOP;
    else if( value.equals("brbottom") )
      return BRACKETBOTTOM;
    else if( value.equals("dbracket") )
      return DOUBLEBRACKET;
    return NONE;
  }

  /**
   * Only "left" and "right" are recognised; anything else, including "normal", gives FA_NORMAL.
   */
  public int getAlignFromXML(String value)
  {
    if( value.equals("left") )
      return FA_LEFT;
    else if( value.equals("right") )
      return FA_RIGHT;
    return FA_NORMAL;
  }

  public String toXML()
  {
    // Produces five tokens in the order left;leftAlign middle right;rightAlign. Example: left and
    // right PARENTHESIS, middle NONE and both alignments normal give "par;normal none par;normal".
    return getXMLCode(this.left)+";"+getAlignCode(this.leftAlign)+" "+getXMLCode(this.middle)+" "+getXMLCode(this.right)+";"+getAlignCode(rightAlign);
  }

  public void fromXML(String value)
  {
    // Splitting on either a space or a semicolon turns the toXML example into [par, normal, none,
    // par, normal], so indexes 0 to 4 are left, leftAlign, middle, right and rightAlign.
    String[] tokens = value.split("[ ;]");
    // With fewer than five tokens no field changes; tokens past the fifth are ignored.
    if( tokens.length<5 )
      return;
    this.left = getFenceFromXML(tokens[0]);
    this.middle = getFenceFromXML(tokens[2]);
    this.right = getFenceFromXML(tokens[3]);
    this.leftAlign = getAlignFromXML(tokens[1]);
    this.rightAlign = getAlignFromXML(tokens[4]);
  }
}
