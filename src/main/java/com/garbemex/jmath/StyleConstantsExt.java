/*
 * Defines the attribute keys for equation elements and static helpers that read and write them in
 * Swing attribute sets. It also holds integer codes for element types, positions, alignments and
 * units, and character codes for operators, fences and accents. Each key is an EquationConstants
 * instance carrying a short name. Getters cast the stored value and return a default when it is
 * absent, and object-valued attributes pass through clone() on both set and get. elementTypes maps
 * type codes to names, and keys lists all twelve keys.
 */
package com.garbemex.jmath;

import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;

public class StyleConstantsExt 
{
	/**
	 * Neither this class nor EquationConstants overrides equals, so attribute lookups match only
	 * these exact instances. The string given to each is what getRepresentation returns, e.g.
	 * "type" for ElementType.
	 */
	public static final EquationConstants ElementType=new EquationConstants("type");
	public static final EquationConstants OpCode =new EquationConstants("opcode");
	public static final EquationConstants SubSuperPosition=new EquationConstants("subsuppos");
	public static final EquationConstants LargeOp=new EquationConstants("largeop");
	public static final EquationConstants Script=new EquationConstants("script");
	public static final EquationConstants Fence=new EquationConstants("fence");
	public static final EquationConstants Embellish=new EquationConstants("embellish");
	public static final EquationConstants SymbolPosition=new EquationConstants("symbolpos");
	public static final EquationConstants Matrix=new EquationConstants("matrix");
	public static final EquationConstants SpaceWidth=new EquationConstants("width");
	public static final EquationConstants SpaceHeight=new EquationConstants("height");
	public static final EquationConstants SpacedOp=new EquationConstants("spacedop");
	
	/**
	 * Element type codes are grouped by tens: operators with limits in the tens, scripts in the
	 * twenties, divisions and fractions in the thirties, roots in the forties, then fences,
	 * embellishments, symbols and matrices. getElementType returns 0 when nothing is set, and 0 is
	 * none of these codes.
	 */
	public static final int E_OPWITHSUB=10;
	public static final int E_OPWITHSUP=11;
	public static final int E_OPWITHSUBSUP=12;
	public static final int E_OPWITHOVER=13;
	public static final int E_OPWITHUNDER=14;
	public static final int E_OPWITHOVERUNDER=15;
	public static final int E_OPWITHNONE=16;

	public static final int E_SUB=20;
	public static final int E_SUP=21;
	public static final int E_SUBSUP=22;
	public static final int E_SUBONLY=23;
	public static final int E_SUPONLY=24;
	public static final int E_SUBSUPONLY=25;
	public static final int E_UNDER=26;
	public static final int E_OVER=27;
	public static final int E_OVERUNDER=28;
	public static final int E_DIVISION=30;
	public static final int E_SMALLDIVISION=31;
	public static final int E_FRACTION=32;
	public static final int E_SMALLFRACTION=33;
	public static final int E_SLASHFRACTION=34;
	public static final int E_DIVISIONNOBAR=35;
	public static final int E_ROOT=40;
	public static final int E_ROOTN=41;
	public static final int E_LONGDIVISION=42;
	public static final int E_FENCE=50;
	public static final int E_EMBELLISHED=60;
	public static final int E_OVERUNDERSYMBOL=65;
	public static final int E_MATRIX=66;
	
	/**
	 * Public and mutable, with exactly one name per E_ code; finding a code from a name means
	 * scanning the values.
	 */
	public static HashMap<Integer,String> elementTypes = new HashMap<Integer,String>();   	
	


	/**
	 * Runs when the class loads, so the map is filled before any static method here can be
	 * reached.
	 */
	static
	{
		elementTypes.put(E_OPWITHSUB,"opsub");
		elementTypes.put(E_OPWITHSUP,"opsup");
		elementTypes.put(E_OPWITHSUBSUP,"opsubsup");
		elementTypes.put(E_OPWITHOVER,"opover");
		elementTypes.put(E_OPWITHUNDER,"opunder");
		elementTypes.put(E_OPWITHOVERUNDER,"opoverunder");
		elementTypes.put(E_OPWITHNONE,"oponly");

		elementTypes.put(E_SUB,"sub");
		elementTypes.put(E_SUP,"sup");
		elementTypes.put(E_SUBSUP,"subsup");		
		elementTypes.put(E_SUBONLY,"subonly");
		elementTypes.put(E_SUPONLY,"suponly");
		elementTypes.put(E_SUBSUPONLY,"subsuponly");
		elementTypes.put(E_UNDER,"under");
		elementTypes.put(E_OVER,"over");
		elementTypes.put(E_OVERUNDER,"overunder");		
		elementTypes.put(E_DIVISION,"div");
		elementTypes.put(E_SMALLDIVISION,"sdiv");
		elementTypes.put(E_FRACTION,"frac");
		elementTypes.put(E_SMALLFRACTION,"sfrac");
		elementTypes.put(E_SLASHFRACTION,"slashfrac");
		elementTypes.put(E_DIVISIONNOBAR,"divnobar");
		elementTypes.put(E_ROOT,"root");
		elementTypes.put(E_ROOTN,"rootn");		
		elementTypes.put(E_LONGDIVISION,"longdiv");
		elementTypes.put(E_FENCE,"fence");
		elementTypes.put(E_EMBELLISHED,"em");
		elementTypes.put(E_OVERUNDERSYMBOL,"ousymbol");
		elementTypes.put(E_MATRIX,"matrix");
	
	}
    

	/**
	 * Given as decimal char values; a char widens to int, so these can be passed straight to
	 * setOpCode and compared with getOpCode.
	 */
	public static final char OP_SUM=(char)8721; 	//summation
	public static final char OP_INTEGRAL=(char)8747;
	public static final char OP_PRODUCT=(char)8719;  	
	public static final char OP_UNION=(char)8899;
	public static final char OP_INTERSECT=(char)8898;
	public static final char OP_COPRODUCT=(char)8720;  	
	public static final char OP_LOGICAND=(char)8896;
	public static final char OP_LOGICOR=(char)8897;
	public static final char OP_DOUBLE_INTEGRAL=(char)8748;
	public static final char OP_TRIPLE_INTEGRAL=(char)8749;
	public static final char OP_LINE_INTEGRAL=(char)8750;
	public static final char OP_DOUBLE_LINE_INTEGRAL=(char)8751;
	public static final char OP_TRIPLE_LINE_INTEGRAL=(char)8752;
	public static final char OP_CLOCKWISE_CONTOUR_INTEGRAL=(char)8754;
	public static final char OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL=(char)8755;

	public static final char OP_LEFTPARANTHESIS='(';
	public static final char OP_LEFTBRACKET='[';		
	public static final char OP_LEFTBRACKETTOP=(char)0x20;
	public static final char OP_LEFTBRACKETBOTTOM=(char)0x21;
	public static final char OP_LEFTCURLYBRACE='{';
	public static final char OP_LEFTDOUBLEBRACKET=(char)0x3A3;		


	public static final char OP_RIGHTPARANTHESIS=')';		
	public static final char OP_RIGHTBRACKET=']';		
	public static final char OP_RIGHTBRACKETTOP=(char)0x26;
	/**
	 * Same value as OP_LEFTDOUBLEBRACKET, so an equality test matches either name, and a switch
	 * cannot list both as separate cases.
	 */
	public static final char OP_RIGHTDOUBLEBRACKET=(char)0x3A3;			
	public static final char OP_RIGHTBRACKETBOTTOM=(char)0x28;
	public static final char OP_RIGHTCURLYBRACE='}';

	public static final char OP_VERTICALBAR=(char)9474;
	public static final char OP_DOUBLEVERTICALBAR=(char)9553;
	
	public static final char OP_RINGABOVE=(char)0x2DA;  	
	
	public static final char OP_PRIME=(char)8242;  	
	public static final char OP_DOUBLE_PRIME=(char)8243;  
	public static final char OP_TRIPLE_PRIME=(char)8244;
	public static final char OP_REVERSED_PRIME=(char)8245;  	

	public static final char OP_1DOT=(char)0x307;  	
	public static final char OP_2DOT=(char)0x308;  	
	public static final char OP_3DOT=(char)0x22EF;  	
	public static final char OP_4DOT=(char)0x20DC;  	

	public static final char OP_OVERLINE=(char)0x305;  	
	public static final char OP_DOUBLE_OVERLINE=(char)0x33F;  	

	public static final char OP_TILDE=(char)0x303;  	
	public static final char OP_REVERSE_BREVE=(char)0x311;  	
	public static final char OP_BREVE=(char)0x306;  	
	public static final char OP_CAP=(char)0x302;  	
	public static final char OP_REVERSE_CAP=(char)0x30C;  	

	public static final char OP_LEFT_ARROW=(char)0x2190;  	
	public static final char OP_RIGHT_ARROW=(char)0x2192;
	public static final char OP_LEFT_RIGHT_ARROW=(char)0x2194;
	public static final char OP_LEFT_SINGLE_ARROW=(char)8636;
	public static final char OP_RIGHT_SINGLE_ARROW=(char)8640;

	public static final char OP_GRK_ALPHA=(char)0x3B1;  		
	public static final char OP_GRK_BETA=(char)0x3B2;  	

	
	
	// HORIZONTAL ALIGNMENT In a row group 
	public static final int HA_LEFT = 0;
	/**
	 * Each value is its predecessor plus one, giving 0, 1, 2; inserting a constant in the chain
	 * shifts every later value.
	 */
	public static final int HA_CENTER = HA_LEFT +1;
	public static final int HA_RIGHT = HA_CENTER +1;
	
	// Sub Super scripts location 
	public static final int SSP_LEFT=0;
	public static final int SSP_RIGHT=SSP_LEFT+1;

	// Overunder top/bottom location
	public static final int SP_OVER=0;
	/**
	 * Chained like the alignments, so SP_OVER through SP_LEFTSUB take 0 through 5 in declaration
	 * order.
	 */
	public static final int SP_UNDER=SP_OVER+1;
	public static final int SP_SUPER=SP_UNDER+1;
	public static final int SP_SUB=SP_SUPER+1;
	public static final int SP_LEFTSUPER=SP_SUB+1;
	public static final int SP_LEFTSUB=SP_LEFTSUPER+1;


	/**
	 * Unit codes run 1 through 8, so 0 is never a valid unit.
	 */
	public static final int UNIT_INCH=1;
	public static final int UNIT_CM=2;
	public static final int UNIT_MM=3;
	public static final int UNIT_PIX=4;
	public static final int UNIT_PT=5;
	public static final int UNIT_PERCENT=6;
	public static final int UNIT_TWIPS=7;
	public static final int UNIT_EM=8;
	
	/**
	 * Defaults to SSP_RIGHT when unset. A stored value that is not an Integer throws
	 * ClassCastException, as in every getter here.
	 */
	public static int getSubSuperPosition(AttributeSet attributes)
	{
		Integer value=(Integer)attributes.getAttribute(SubSuperPosition);
		if(value!=null )
			return value.intValue();
		return SSP_RIGHT;
	}
	
	public static void setSubSuperPosition(MutableAttributeSet attributes,int ssp)
	{
		attributes.addAttribute(SubSuperPosition,new Integer(ssp));
	}

	/**
	 * Returns 0 when unset, which no E_ code uses, so callers can tell an untyped element apart.
	 */
	public static int getElementType(AttributeSet attributes)
	{
		Integer value=(Integer)attributes.getAttribute(ElementType);
		if(value!=null )
			return value.intValue();
		return 0;
	}

	public static void setSymbolPosition(MutableAttributeSet attributes,int pos)
	{
		attributes.addAttribute(SymbolPosition,new Integer(pos));
	}

	/**
	 * Returns 0 when unset, the same value as SP_OVER, so an unset position reads as over.
	 */
	public static int getSymbolPosition(AttributeSet attributes)
	{
		Integer value=(Integer)attributes.getAttribute(SymbolPosition);
		if(value!=null )
			return value.intValue();
		return 0;
	}

	public static void setElementType(MutableAttributeSet attributes,int elementType)
	{
		attributes.addAttribute(ElementType,new Integer(elementType));
	}

	/**
	 * Stores fence.clone() rather than the argument itself; a null fence throws
	 * NullPointerException.
	 */
	public static void setFence(MutableAttributeSet attributes,FenceStyle fence)
	{
		attributes.addAttribute(Fence,fence.clone());
	}

	/**
	 * Returns null when absent, otherwise the result of clone() on the stored value, as do the
	 * other style getters below.
	 */
	public static FenceStyle getFence(AttributeSet attributes)
	{
		FenceStyle fence=(FenceStyle)attributes.getAttribute(Fence);
		if(fence==null) return null;
		return(FenceStyle)fence.clone();
	}
	
	public static void setSpaceWidth(MutableAttributeSet attributes,Dimension width)
	{
		attributes.addAttribute(SpaceWidth,width.clone());
	}

	public static Dimension getSpaceWidth(AttributeSet attributes)
	{
		Dimension width=(Dimension)attributes.getAttribute(SpaceWidth);
		if(width==null) return null;
		return(Dimension)width.clone();
	}
	
	
	public static void setSpaceHeight(MutableAttributeSet attributes,Dimension height)
	{
		attributes.addAttribute(SpaceHeight,height.clone());
	}

	public static Dimension getSpaceHeight(AttributeSet attributes)
	{
		Dimension height=(Dimension)attributes.getAttribute(SpaceHeight);
		if(height==null) return null;
		return(Dimension)height.clone();
	}

	/**
	 * MatrixStyle.clone copies through Object.clone, so later changes to the argument's four ints
	 * leave the stored style untouched.
	 */
	public static void setMatrix(MutableAttributeSet attributes,MatrixStyle matrix)
	{
		attributes.addAttribute(Matrix,matrix.clone());
	}

	public static MatrixStyle getMatrix(AttributeSet attributes)
	{
		MatrixStyle matrix=(MatrixStyle)attributes.getAttribute(Matrix);
		if(matrix==null) return null;
		return(MatrixStyle)matrix.clone();
	}
	
	public static void setEmbelish(MutableAttributeSet attributes,EmStyle embelish)
	{
		attributes.addAttribute(Embellish,embelish.clone());
	}

	public static EmStyle getEmbelish(AttributeSet attributes)
	{
		EmStyle embelish=(EmStyle)attributes.getAttribute(Embellish);
		if(embelish==null) return null;
		return (EmStyle)embelish.clone();
	}
	
	
	/**
	 * Absent boolean attributes read as false, as in getSpacedOp and getScript.
	 */
	public static boolean getLargeOp(AttributeSet attributes)
	{
		Boolean value=(Boolean)attributes.getAttribute(LargeOp);
		if(value !=null)
			return value.booleanValue();
		return false;
	}

	public static void setLargeOp(MutableAttributeSet attributes,boolean value)
	{
		attributes.addAttribute(LargeOp,new Boolean(value));
	}

	public static boolean getSpacedOp(AttributeSet attributes)
	{
		Boolean value=(Boolean)attributes.getAttribute(SpacedOp);
		if(value !=null)
			return value.booleanValue();
		return false;
	}

	public static void setSpacedOp(MutableAttributeSet attributes,boolean value)
	{
		attributes.addAttribute(SpacedOp,new Boolean(value));
	}

	public static void setScript(MutableAttributeSet attributes,boolean value)
	{
		attributes.addAttribute(Script,new Boolean(value));
	}

	public static boolean getScript(AttributeSet attributes)
	{
		Boolean value=(Boolean)attributes.getAttribute(Script);
		if(value !=null)
			return value.booleanValue();
		return false;
	}

	/**
	 * Returns 0 when no operator code is set, which matches none of the OP_ characters.
	 */
	public static int getOpCode(AttributeSet attributes)
	{
		Integer value=(Integer)attributes.getAttribute(OpCode);
		if(value!=null )
			return value.intValue();
		return 0;
	}

	public static void setOpCode(MutableAttributeSet attributes,int opCode)
	{
		attributes.addAttribute(OpCode,new Integer(opCode));
	}


	/**
	 * Per-key name kept for getRepresentation; only the key instances above set it.
	 */
	private String representation;

	/**
	 * Package-private; within this class only EquationConstants calls it.
	 */
	StyleConstantsExt(String representation)
	{
		this.representation = representation;
	}

	public String getRepresentation()
	{
		return representation;
	}

	
	
	/**
	 * The private constructor lets only code in StyleConstantsExt create keys, so the twelve
	 * constants above are the only keys defined here.
	 */
	public static class EquationConstants extends StyleConstantsExt implements AttributeSetExt.EquationAttribute
	{
		private EquationConstants(String representation)
		{
			super(representation);
		}
	}


	/**
	 * Lists all twelve keys in declaration order; the array is package-private and its entries can
	 * be reassigned.
	 */
	static Object[] keys=
	{
		ElementType,OpCode,SubSuperPosition,LargeOp,Script,Fence,Embellish,SymbolPosition,Matrix,SpaceWidth,SpaceHeight,SpacedOp
	};

}
