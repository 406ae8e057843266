/*
 * Shapes, outlines and glyphs are all turned into one filled path per call: fill maps the shape
 * through the current transform, walks it with a PathIterator, turns quadratic segments into
 * cubics, and hands the subclass the calls startPath, then segment once per segment, then
 * fillPath, in that order. draw and the text methods only build an outline and pass it to fill.
 * Colour, background, stroke, font, composite and hints are copied from the caller's graphics at
 * construction, while transform and clip start empty. create gives a shallow clone with its own
 * transform and hints, so a child's translate or hint changes leave the parent as it was.
 */
package com.garbemex.jmath;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.AttributedCharacterIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Graphics2D state shared by the SVG, EPS and EMF writers. Every shape, stroked outline and glyph
 * reaches the subclass as a filled path in device space (the user space of the caller's first
 * transform, twips), made of move, line, cubic and close segments. Images are not drawn: the views
 * paint none.
 */
abstract class VectorGraphics extends Graphics2D implements Cloneable
{
	protected final Graphics2D g;		// the caller's graphics, for font metrics and the device
	protected final Writer out;			// null for EMF, which keeps records of its own
	/**
	 * Starts as the identity and is not taken from g, so coordinates reach the subclass exactly as
	 * the caller passes them until translate, scale and the like change this transform.
	 */
	protected AffineTransform transform = new AffineTransform();
	protected Color color;
	protected Color background;
	protected Stroke stroke;
	protected Font font;
	protected Composite composite;
	protected RenderingHints hints;
	protected Shape clip;				// device space, null for none
	protected int windingRule;			// of the path being written

	/**
	 * The transform and clip are not copied from g; only the painting attributes are.
	 */
	protected VectorGraphics(Graphics2D g, Writer out)
	{
		this.g = g;
		this.out = out;
		color = g.getColor();
		background = g.getBackground();
		stroke = g.getStroke();
		font = g.getFont();
		composite = g.getComposite();
		hints = g.getRenderingHints();
	}

	/** Starts a path that is filled with the current colour by windingRule. */
	protected abstract void startPath(Shape device);

	/** SEG_MOVETO, SEG_LINETO, SEG_CUBICTO or SEG_CLOSE as PathIterator gives them; no quadratics. */
	protected abstract void segment(int type, float[] c);

	/**
	 * Ends the path begun by startPath, after its last segment, using the current windingRule.
	 */
	protected abstract void fillPath();

	/**
	 * Graphics2D methods cannot throw checked exceptions, so write failures leave as
	 * UncheckedIOException; with out null, as for EMF, this must not be called.
	 */
	protected void write(String s)
	{
		try
		{
			out.write(s);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** How many coordinates a segment of the given type has. */
	protected static int coords(int type)
	{
		return type == PathIterator.SEG_CUBICTO ? 6 : type == PathIterator.SEG_CLOSE ? 0 : 2;
	}

	protected static String num(double v)
	{
		// Locale.ROOT keeps the decimal point a '.' whatever the default locale, so 1234.5 becomes
		// "1234.50".
		return String.format(Locale.ROOT, "%.2f", v);
	}

	public void fill(Shape s)
	{
		// The shape is transformed before iterating, and the iterator is asked for no further
		// transform, so subclasses receive device coordinates.
		Shape d = transform.createTransformedShape(s);
		PathIterator it = d.getPathIterator(null);
		// An empty shape writes nothing, not even the startPath part.
		if (it.isDone())
			return;
		float[] c = new float[6];
		// x, y hold the current point, which the quadratic conversion needs; mx, my hold the
		// subpath start, which a close returns to.
		float x = 0, y = 0, mx = 0, my = 0;
		// Set before startPath so that fillPath, and anything the subclass does on the way, sees
		// the rule of this path.
		windingRule = it.getWindingRule();
		startPath(d);
		for (; !it.isDone(); it.next())
		{
			int type = it.currentSegment(c);
			switch (type)
			{
			// Falls through so that a move also becomes the current point.
			case PathIterator.SEG_MOVETO:
				mx = c[0];
				my = c[1];
			case PathIterator.SEG_LINETO:
				x = c[0];
				y = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				// The same curve as a cubic: its control points lie two thirds of the way from
				// each end to the quadratic one.
				c[4] = c[2];
				// The order matters: the end point is copied to c[4], c[5] before c[2], c[3] are
				// overwritten, and c[0], c[1] change last because the second control point reads
				// them. Example: a quadratic from (0,0) through (3,3) to (6,0) gives controls
				// (2,2) and (4,2), ending at (6,0).
				c[5] = c[3];
				c[2] = c[4] + (c[0] - c[4]) * 2 / 3;
				c[3] = c[5] + (c[1] - c[5]) * 2 / 3;
				c[0] = x + (c[0] - x) * 2 / 3;
				c[1] = y + (c[1] - y) * 2 / 3;
				// Falls through so that the cubic's end becomes the current point, and segment
				// receives the cubic type.
				type = PathIterator.SEG_CUBICTO;
			case PathIterator.SEG_CUBICTO:
				x = c[4];
				y = c[5];
				break;
			// After a close, a quadratic measured from the current point starts from the subpath's
			// first point.
			case PathIterator.SEG_CLOSE:
				x = mx;
				y = my;
			}
			// c always has room for six values; the subclass reads only the first coords(type) of
			// them.
			segment(type, c);
		}
		fillPath();
	}

	public void draw(Shape s)
	{
		// The outline is built in user space and transformed by fill, so stroke widths scale with
		// the transform.
		fill(stroke.createStrokedShape(s));
	}

	/** The views' text and large operators come this way, and are always outlines. */
	public void drawGlyphVector(GlyphVector gv, float x, float y)
	{
		fill(gv.getOutline(x, y));
	}

	public void drawString(String str, float x, float y)
	{
		// This is the path that EMF and SVG fall back to when they do not write text as text.
		drawGlyphVector(font.createGlyphVector(getFontRenderContext(), str), x, y);
	}

	public void drawString(String str, int x, int y)
	{
		drawString(str, (float)x, (float)y);
	}

	public void drawString(AttributedCharacterIterator it, float x, float y)
	{
		// The layout paints itself back onto this graphics, so its text also ends up as filled
		// paths.
		new TextLayout(it, getFontRenderContext()).draw(this, x, y);
	}

	public void drawString(AttributedCharacterIterator it, int x, int y)
	{
		drawString(it, (float)x, (float)y);
	}

	/** Glyphs are measured and outlined free of any device grid. */
	public FontRenderContext getFontRenderContext()
	{
		// A null transform means identity, and antialiasing and fractional metrics are both on, so
		// the measured widths do not depend on zoom or pixel rounding.
		return new FontRenderContext(null, true, true);
	}

	public Graphics create()
	{
		try
		{
			// The clone shares colour, font, stroke and clip; only the mutable transform and hints
			// are copied.
			VectorGraphics c = (VectorGraphics)clone();
			c.transform = new AffineTransform(transform);
			c.hints = (RenderingHints)hints.clone();
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	/**
	 * Nothing is held to release; the writer is left for the caller to close.
	 */
	public void dispose()
	{
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height)
	{
		fill(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height)
	{
		// The colour is swapped for the background only for the duration of the fill.
		Color c = color;
		color = background;
		fillRect(x, y, width, height);
		color = c;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height)
	{
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height)
	{
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
	{
		// Each pair of points is stroked as its own line, so the stroke joins nothing across the
		// vertices; fewer than two points draw nothing.
		for (int i = 1; i < nPoints; i++)
			drawLine(xPoints[i - 1], yPoints[i - 1], xPoints[i], yPoints[i]);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
	{
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	/**
	 * Reports the image as complete so that no observer waits for it.
	 */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)
	{
		return true;
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
	{
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform)
	{
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform)
	{
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer)
	{
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
	{
		return true;
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
	{
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
	{
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
	{
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
	{
		return true;
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy)
	{
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke)
	{
		// The shape is compared in device space, where the rectangle is given.
		return transform.createTransformedShape(onStroke ? stroke.createStrokedShape(s) : s).intersects(rect);
	}

	public GraphicsConfiguration getDeviceConfiguration()
	{
		return g.getDeviceConfiguration();
	}

	public FontMetrics getFontMetrics(Font f)
	{
		return g.getFontMetrics(f);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		// A null colour is ignored and the previous one stays.
		if (c != null)
			color = c;
	}

	public Paint getPaint()
	{
		return color;
	}

	/** Only colours are painted. */
	public void setPaint(Paint p)
	{
		// Any other paint leaves the previous colour in force.
		if (p instanceof Color)
			color = (Color)p;
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color c)
	{
		background = c;
	}

	public Composite getComposite()
	{
		return composite;
	}

	public void setComposite(Composite c)
	{
		composite = c;
	}

	public void setPaintMode()
	{
	}

	public void setXORMode(Color c)
	{
	}

	public Stroke getStroke()
	{
		return stroke;
	}

	public void setStroke(Stroke s)
	{
		stroke = s;
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font f)
	{
		if (f != null)
			font = f;
	}

	public Object getRenderingHint(RenderingHints.Key key)
	{
		return hints.get(key);
	}

	public void setRenderingHint(RenderingHints.Key key, Object value)
	{
		hints.put(key, value);
	}

	public RenderingHints getRenderingHints()
	{
		// A copy, so the caller's changes do not reach this graphics.
		return (RenderingHints)hints.clone();
	}

	public void setRenderingHints(Map<?, ?> m)
	{
		// Replaces every hint, unlike addRenderingHints, which merges.
		hints = new RenderingHints(null);
		hints.putAll(m);
	}

	public void addRenderingHints(Map<?, ?> m)
	{
		hints.putAll(m);
	}

	public AffineTransform getTransform()
	{
		return new AffineTransform(transform);
	}

	public void setTransform(AffineTransform t)
	{
		transform = new AffineTransform(t);
	}

	public void transform(AffineTransform t)
	{
		// t is applied to user coordinates before the existing transform.
		transform.concatenate(t);
	}

	public void translate(int x, int y)
	{
		transform.translate(x, y);
	}

	public void translate(double x, double y)
	{
		transform.translate(x, y);
	}

	public void rotate(double theta)
	{
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y)
	{
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy)
	{
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy)
	{
		transform.shear(shx, shy);
	}

	/** The clip is kept for the views that read it; nothing is cut from the picture. */
	public Shape getClip()
	{
		try
		{
			// The clip is stored in device space and mapped back through the current transform, so
			// after translate(10, 0) it reads 10 further left; a transform that cannot be inverted
			// reads as no clip.
			return clip == null ? null : transform.createInverse().createTransformedShape(clip);
		}
		catch (NoninvertibleTransformException e)
		{
			return null;
		}
	}

	public void setClip(Shape s)
	{
		// It is kept in device space, so later transform changes do not move it.
		clip = s == null ? null : transform.createTransformedShape(s);
	}

	public void setClip(int x, int y, int width, int height)
	{
		setClip(new Rectangle(x, y, width, height));
	}

	public void clip(Shape s)
	{
		if (clip == null)
		{
			setClip(s);
			return;
		}
		// The intersection is formed in device space, where both shapes now lie.
		Area a = new Area(clip);
		a.intersect(new Area(transform.createTransformedShape(s)));
		clip = a;
	}

	public void clipRect(int x, int y, int width, int height)
	{
		clip(new Rectangle(x, y, width, height));
	}

	/** Never null: without a clip, a plane whose edges cannot overflow an int when added up. */
	public Rectangle getClipBounds()
	{
		Shape c = getClip();
		// Example: x = -1073741824 and width = 2147483647 give x + width = 1073741823, which stays
		// within the int range.
		return c != null ? c.getBounds() : new Rectangle(Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
}
