package com.garbemex.jmath;

/**
 * Inside package com.garbemex.jmath, the simple name Math refers to this class, not java.lang.Math.
 */
public class Math
{
  public static void main(String[] args)
  {
    System.out.println("Hello Math!");
  }
}
