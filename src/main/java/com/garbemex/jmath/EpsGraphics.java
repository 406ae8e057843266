package com.garbemex.jmath;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

/**
 * Writes the page of an EPS document in PostScript Level 2: shapes and text as filled paths. The
 * caller's 0.05 scale makes one unit a twip.
 */
public class EpsGraphics extends VectorGraphics
{
	private static final String[] OPS = {"moveto", "lineto", "", "curveto", "closepath"};

	public EpsGraphics(Graphics2D g, Writer out)
	{
		super(g, out);
	}

	/** Puts the origin at the top left of the bounds with y running down, as in the views. */
	public void init(Rectangle bounds)
	{
		write(-bounds.x + " " + (bounds.y + bounds.height) + " translate 1 -1 scale\n");
	}

	/** Undoes the caller's save and ends the page; the writer stays open. */
	public void end() throws IOException
	{
		write("restore\nshowpage\n%%EOF\n");
		out.flush();
	}

	protected void startPath(Shape device)
	{
		float[] c = color.getRGBColorComponents(null);
		write(String.format(Locale.ROOT, "%.3f %.3f %.3f setrgbcolor newpath\n", c[0], c[1], c[2]));
	}

	protected void segment(int type, float[] c)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < coords(type); i++)
			b.append(num(c[i])).append(' ');
		write(b.append(OPS[type]).append('\n').toString());
	}

	protected void fillPath()
	{
		write(windingRule == PathIterator.WIND_EVEN_ODD ? "eofill\n" : "fill\n");
	}
}
