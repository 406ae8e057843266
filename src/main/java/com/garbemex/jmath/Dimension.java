/*
 * Holds a length as a number plus a unit code. getTwips converts it to twips, using a
 * caller-supplied base for relative units. toXML and fromXML turn it to and from text for the
 * EquationAttributeValue contract. Most units are written as integer hundredths followed by a
 * space and a unit word, while em values are written as the raw float with em appended.
 */
package com.garbemex.jmath;

/**
 * A length as a float plus one of the StyleConstantsExt UNIT_ codes.
 */
public class Dimension implements Cloneable,EquationAttributeValue
{
   public float value;
   // one of the StyleConstantsExt UNIT_ codes
   public int unit;

   public Dimension(float value,int unit)
   {
      this.value = value;
      this.unit = unit;
   }
   
   /**
    * Both fields are primitives, so the copy shares no state with the original.
    */
   public Object clone()
   {
      try
      {
         return super.clone();
      }
      catch(CloneNotSupportedException e)
      {
         return new InternalError();
      }	
   }
   
   public String toString()
   {
      // Only percent gets a percent sign; every other unit prints as px, so 2.5 cm shows as 2.5px.
      return ""+value+(unit==StyleConstantsExt.UNIT_PERCENT?"%":"px");
   }
   
   /**
    * Uses 1440 twips per inch: 2.54 cm gives 1440 and 25.4 mm gives 1440. Pixels and points both
    * use 20 per unit. Percent and em multiply base by value directly, so base 240 with value 0.5
    * gives 120. An unlisted unit returns value unchanged.
    */
   public float getTwips(float base)
   {
	   switch(unit)
	   {
	   case StyleConstantsExt.UNIT_INCH:
		   return 1440*value;
	   case StyleConstantsExt.UNIT_CM:
		   return 1440*value/2.54f;
	   case StyleConstantsExt.UNIT_MM:
		   return 1440*value/25.4f;
	   case StyleConstantsExt.UNIT_PIX:
		   return 20*value;
	   case StyleConstantsExt.UNIT_PT:
		   return 20*value;
	   case StyleConstantsExt.UNIT_PERCENT:
		   return base*value;
	   case StyleConstantsExt.UNIT_EM:
		   return base*value;
	   }
	   return value;
   }
   
   /*
    * (non-Javadoc)
    * @see com.garbemex.jmath.EquationAttributeValue#toXML()
    */
   public String toXML()
   {
      // Stored as hundredths, rounded: 1.05 becomes 105 and 12.345 becomes 1235. Em values are
      // written as fromXML reads them, the number followed directly by em.
      long v = java.lang.Math.round(value*100);
      // The default means an unlisted unit code is written with the percent word.
      String ustr = "%";
      switch(unit)
      {
      case StyleConstantsExt.UNIT_PERCENT:
         ustr = "%";
         break;
      case StyleConstantsExt.UNIT_INCH:
         ustr = "inch";
         break;
      case StyleConstantsExt.UNIT_CM:
         ustr = "cm";
         break;
      case StyleConstantsExt.UNIT_MM:
         ustr = "mm";
         break;
      case StyleConstantsExt.UNIT_PIX:
         ustr = "pix";
         break;
      case StyleConstantsExt.UNIT_PT:
         ustr = "pt";
         break;
      case StyleConstantsExt.UNIT_EM:
         // Returns early, so em values skip the rounding to hundredths.
         return ""+value+"em";
      } 
      return ""+v+" "+ustr;
   }
   
   /*
    * (non-Javadoc)
    * @see com.garbemex.jmath.EquationAttributeValue#fromXML(java.lang.String)
    */
   public void fromXML(String val)
   {
      // This check comes first because the em form has no space to split on.
      if(val.contains("em"))
      {
         String split[] = val.split("em");
         this.value = Float.parseFloat(split[0]);
         this.unit = StyleConstantsExt.UNIT_EM;
         return;
      }
      String split[] = val.split(" ");
      // Text without a space leaves both fields unchanged.
      if(split.length<2)
         return;
      // The hundredths must parse as an integer, or parseInt throws NumberFormatException. For
      // example, "105 cm" gives 1.05. An unknown unit word updates the value but keeps the
      // previous unit.
      this.value = Integer.parseInt(split[0])/100.0f;
      if(split[1].equals("%"))
         unit = StyleConstantsExt.UNIT_PERCENT;
      else if(split[1].equals("inch"))
         unit = StyleConstantsExt.UNIT_INCH;
      else if(split[1].equals("cm"))
         unit = StyleConstantsExt.UNIT_CM;
      else if(split[1].equals("mm"))
         unit = StyleConstantsExt.UNIT_MM;
      else if(split[1].equals("pix"))
         unit = StyleConstantsExt.UNIT_PIX;
      else if(split[1].equals("pt"))
         unit = StyleConstantsExt.UNIT_PT;
   }
   
}
