package com.garbemex.jmath;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Writes the body of an SVG document: shapes as filled paths, text as text elements in the
 * families of the @font-face rules when EquationKit.SVG_USE_WEB_FONTS is on, else as outlines.
 */
public class SvgGraphics extends VectorGraphics
{
	private final StringBuilder d = new StringBuilder();

	public SvgGraphics(Graphics2D g, Writer out)
	{
		super(g, out);
	}

	/** Flushes the document body; the writer stays open. */
	public void end() throws IOException
	{
		out.flush();
	}

	protected void startPath(Shape device)
	{
		d.setLength(0);
	}

	protected void segment(int type, float[] c)
	{
		d.append("MLQCZ".charAt(type));
		for (int i = 0; i < coords(type); i++)
			d.append(i > 0 ? " " : "").append(num(c[i]));
	}

	protected void fillPath()
	{
		write("<path d=\"" + d + "\" fill=\"" + rgb() + "\""
				+ (windingRule == PathIterator.WIND_EVEN_ODD ? " fill-rule=\"evenodd\"" : "") + "/>\n");
	}

	public void drawString(String str, float x, float y)
	{
		if (!EquationKit.SVG_USE_WEB_FONTS)
		{
			super.drawString(str, x, y);
			return;
		}
		AffineTransform t = new AffineTransform(transform);
		t.translate(x, y);
		t.concatenate(font.getTransform());
		write(String.format(Locale.ROOT, "<text xml:space=\"preserve\" transform=\"matrix(%.4f %.4f %.4f %.4f %.2f %.2f)\"",
				t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(), t.getTranslateX(), t.getTranslateY())
				+ " font-family=\"'" + Utils.encodeXML(font.getFamily())
				+ "'\" font-weight=\"" + (font.isBold() ? "bold" : "normal") + "\" font-style=\""
				+ (font.isItalic() ? "italic" : "normal") + "\" font-size=\"" + num(font.getSize2D()) + "\" fill=\""
				+ rgb() + "\">" + Utils.encodeXML(str) + "</text>\n");
	}

	private String rgb()
	{
		return "#" + Utils.toRgb(color.getRGB());
	}
}
