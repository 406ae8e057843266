/*
 * Declares an empty nested marker interface, EquationAttribute, with no methods of its own.
 */
package com.garbemex.jmath;

public interface AttributeSetExt
{
   public static interface EquationAttribute
   {
   };	
}
