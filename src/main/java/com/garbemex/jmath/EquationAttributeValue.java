/*
 * A contract for turning a value into text with toXML and reading that same text back into the
 * object with fromXML.
 */
package com.garbemex.jmath;

public interface EquationAttributeValue
{
   public String toXML();
   public void fromXML(String val);
}
