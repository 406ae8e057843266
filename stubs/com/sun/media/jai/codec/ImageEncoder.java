/*
 * Stand-in for the JAI codec interface of the same name, which no Maven registry serves.
 * Only encode, the one member EquationKit.writePNG calls.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder
{
	void encode(RenderedImage im) throws IOException;
}
