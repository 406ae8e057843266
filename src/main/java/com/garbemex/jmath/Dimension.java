package com.garbemex.jmath;

/**
 * A length as a float plus one of the unit codes listed on unit.
 */
public class Dimension implements Cloneable,EquationAttributeValue
{
   public float value;
   // unit codes: 1 inch, 2 cm, 3 mm, 4 pix, 5 pt, 6 percent, 8 em
   public int unit;

   public Dimension(float value,int unit)
   {
      this.value = value;
      this.unit = unit;
   }
   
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
      return ""+value+(unit==6?"%":"px");
   }
   
   /**
    * Converts to twips, at 1440 per inch: 2.54 cm gives 1440 and 12 pt gives 240. Pixels use the
    * same 20 per unit as points. Percent and em scale base instead, so 1.5 with base 240 gives
    * 360. Unknown codes return value unchanged.
    */
   public float getTwips(float base)
   {
	   switch(unit)
	   {
	   case 1:
		   return 1440*value;
	   case 2:
		   return 1440*value/2.54f;
	   case 3:
		   return 1440*value/25.4f;
	   case 4:
		   return 20*value;
	   case 5:
		   return 20*value;
	   case 6:
		   return base*value;
	   case 8:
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
      String ustr = "%";
      switch(unit)
      {
      case 6:
         ustr = "%";
         break;
      case 1:
         ustr = "inch";
         break;
      case 2:
         ustr = "cm";
         break;
      case 3:
         ustr = "mm";
         break;
      case 4:
         ustr = "pix";
         break;
      case 5:
         ustr = "pt";
         break;
      case 8:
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
      // Em values are the number followed directly by em, as 1.5em, and skip the hundredths
      // scaling.
      if(val.contains("em"))
      {
         String split[] = val.split("em");
         this.value = Float.parseFloat(split[0]);
         this.unit = 8;
         return;
      }
      String split[] = val.split(" ");
      // Input with no space-separated unit leaves this unchanged. An unknown unit word still
      // updates value but keeps the old unit, and a non-integer count throws
      // NumberFormatException.
      if(split.length<2)
         return;
      this.value = Integer.parseInt(split[0])/100.0f;
      if(split[1].equals("%"))
         unit = 6;
      else if(split[1].equals("inch"))
         unit = 1;
      else if(split[1].equals("cm"))
         unit = 2;
      else if(split[1].equals("mm"))
         unit = 3;
      else if(split[1].equals("pix"))
         unit = 4;
      else if(split[1].equals("pt"))
         unit = 5;
   }
   
}
