/*
 * Holds a matrix layout: row and column counts plus one row and one column alignment code. It
 * converts that layout to and from a text value of four space-separated tokens, such as "2 3
 * center left". clone returns an independent copy because every field is a primitive int.
 */
package com.garbemex.jmath;

import java.io.Serializable;

public class MatrixStyle implements  Serializable, Cloneable,EquationAttributeValue
{
	public int rows;
	public int columns;
	public int rowAlign;
	public int columnAlign;

	public static final int RA_TOP = 0;
	public static final int RA_BASELINE= 1;
	public static final int RA_CENTER = 2;
	public static final int RA_BOTTOM = 3;

	public static final int CA_LEFT = 0;
	public static final int CA_CENTER= 1;
	public static final int CA_RIGHT = 2;

	public MatrixStyle(int rows,int  columns, int rowAlign,int columnAlign)
	{
		this.rows =rows;
		this.columns = columns;
		this.rowAlign =rowAlign;
		this.columnAlign =columnAlign;
	}
	
	@Override
	public Object clone()
	{
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}		
		
	}

	@Override
	public String toXML() 
	{		
		// Array order matches the constant values, so RA_CENTER (2) gives "center"; a code outside
		// 0..3 or 0..2 throws ArrayIndexOutOfBoundsException.
		String[] rowAlignList={"top","baseline","center","bottom"};
		String[] colAlignList={"left","center","right"};
		
		return rows+" "+columns+
				" "+rowAlignList[rowAlign]+" "+colAlignList[columnAlign];
		
	}

	@Override
	public void fromXML(String value) 
	{		
		String[] tokens=value.split(" ");
		// Fewer than four tokens leaves every field unchanged; non-numeric counts throw
		// NumberFormatException.
		if(tokens.length<4 ) return;
		rows=Integer.parseInt(tokens[0]);
		columns=Integer.parseInt(tokens[1]);
		
		// Unknown words fall back to baseline here and to left below, so "2 2 middle x" gives
		// RA_BASELINE and CA_LEFT.
		rowAlign=RA_BASELINE;
		if(tokens[2].equals("top"))
			rowAlign=RA_TOP;
		else if(tokens[2].equals("bottom"))
			rowAlign=RA_BOTTOM;
		if(tokens[2].equals("center"))
			rowAlign=RA_CENTER;
		
		columnAlign=CA_LEFT;
		if(tokens[3].equals("center"))
			columnAlign=CA_CENTER;
		else if(tokens[3].equals("right"))
			columnAlign=CA_RIGHT;

	}
	
}
