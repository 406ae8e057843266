/*
 * Stand-in for the JAI codec class of the same name, which no Maven registry serves.
 * It holds only what EquationKit.writePNG calls: the default parameters for an image and
 * the physical pixel size written into the PNG's pHYs chunk.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;

public class PNGEncodeParam
{
	int xPixelsPerUnit, yPixelsPerUnit, unitSpecifier;
	boolean physicalDimensionSet;

	public static PNGEncodeParam getDefaultEncodeParam(RenderedImage im)
	{
		return new PNGEncodeParam();
	}

	/**
	 * Pixels per unit along x and y; unit 1 is the metre, 0 leaves the unit unknown.
	 */
	public void setPhysicalDimension(int xPixelsPerUnit, int yPixelsPerUnit, int unitSpecifier)
	{
		this.xPixelsPerUnit = xPixelsPerUnit;
		this.yPixelsPerUnit = yPixelsPerUnit;
		this.unitSpecifier = unitSpecifier;
		physicalDimensionSet = true;
	}
}
