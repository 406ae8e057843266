/*
 * Holds a name, an integer value and an optional label; toString shows the label when set and
 * falls back to the name otherwise.
 */
package com.garbemex.jmath;

public class ListValue
{
	public String name;
	public int value;
	public String label;
	
	public ListValue(String name, int value, String label)
	{
		this.name=name;
		this.value=value;
		this.label=label;
	}
	
	public ListValue(String nm, int val)
	{
		name=nm;
		value=val;
	}
	
	public String toString()
	{
		if( label==null )
			return( name );
		return( label );
	}
}
