/*
 * Stand-in for the JAI codec class of the same name, which no Maven registry serves.
 * Its PNG encoder writes through javax.imageio and adds the pHYs chunk that
 * PNGEncodeParam.setPhysicalDimension asked for.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes only PNG, via javax.imageio, taking just the pixel size from the parameters; other
 * format names give null, whereas JAI also encodes BMP, JPEG and TIFF.
 */
public abstract class ImageCodec
{
	public static ImageEncoder createImageEncoder(String name, OutputStream dst, PNGEncodeParam param)
	{
		if( !"PNG".equalsIgnoreCase(name) )
			return null;
		return im -> {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
			IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(im), null);
			if( param!=null && param.physicalDimensionSet )
			{
				IIOMetadataNode phys = new IIOMetadataNode("pHYs");
				phys.setAttribute("pixelsPerUnitXAxis", Integer.toString(param.xPixelsPerUnit));
				phys.setAttribute("pixelsPerUnitYAxis", Integer.toString(param.yPixelsPerUnit));
				phys.setAttribute("unitSpecifier", param.unitSpecifier==1 ? "meter" : "unknown");
				IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
				root.appendChild(phys);
				meta.mergeTree("javax_imageio_png_1.0", root);
			}
			try( ImageOutputStream ios = ImageIO.createImageOutputStream(dst) )
			{
				writer.setOutput(ios);
				writer.write(new IIOImage(im, null, meta));
			}
			finally
			{
				writer.dispose();
			}
		};
	}
}
