package com.garbemex.jmath;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an Enhanced Metafile in logical units of twips: filled shapes as paths with a solid brush
 * per colour, and text as paths too when textToPath, else as text records in the font's face.
 */
public class EmfGraphics extends VectorGraphics
{
	private static final int EMR_HEADER = 1, EMR_POLYBEZIERTO = 5, EMR_SETWINDOWEXTEX = 9,
			EMR_SETVIEWPORTEXTEX = 11, EMR_EOF = 14, EMR_SETMAPMODE = 17, EMR_SETBKMODE = 18,
			EMR_SETPOLYFILLMODE = 19, EMR_SETTEXTALIGN = 22, EMR_SETTEXTCOLOR = 24, EMR_MOVETOEX = 27,
			EMR_SELECTOBJECT = 37, EMR_CREATEBRUSHINDIRECT = 39, EMR_LINETO = 54, EMR_BEGINPATH = 59,
			EMR_ENDPATH = 60, EMR_CLOSEFIGURE = 61, EMR_FILLPATH = 62, EMR_EXTCREATEFONTINDIRECTW = 82,
			EMR_EXTTEXTOUTW = 84;
	private final boolean textToPath;
	private final List<byte[]> records = new ArrayList<>();
	private final Map<Object, Integer> objects = new HashMap<>();	// brushes by colour, fonts
	private int[] pathBounds;

	public EmfGraphics(Graphics2D g, boolean textToPath)
	{
		super(g, null);
		this.textToPath = textToPath;
	}

	/** Text records are transparent and placed by their baseline. */
	public void init()
	{
		if (!textToPath)
		{
			add(EMR_SETBKMODE, 1);
			add(EMR_SETTEXTALIGN, 24);
		}
	}

	public void end()
	{
		add(EMR_EOF, 0, 16, 20);
	}

	/**
	 * The whole file: a header for a picture of dw x dh device units on a reference device of scr
	 * pixels at dpi, the twip window w x h mapped onto that viewport, and the records painted.
	 */
	public byte[] getEMFBytes(int w, int h, int dw, int dh, Dimension scr, int dpi)
	{
		List<byte[]> all = new ArrayList<>(List.of(record(EMR_SETMAPMODE, 8),	// MM_ANISOTROPIC
				record(EMR_SETWINDOWEXTEX, w, h), record(EMR_SETVIEWPORTEXTEX, dw, dh)));
		all.addAll(records);
		int size = 88;
		for (byte[] r : all)
			size += r.length;
		all.add(0, record(EMR_HEADER, 0, 0, dw - 1, dh - 1, 0, 0, dw * 2540 / dpi - 1, dh * 2540 / dpi - 1,
				0x464D4520, 0x10000, size, all.size() + 1, objects.size() + 1, 0, 0, 0,
				scr.width, scr.height, scr.width * 254 / dpi / 10, scr.height * 254 / dpi / 10));
		ByteArrayOutputStream b = new ByteArrayOutputStream(size);
		all.forEach(b::writeBytes);
		return b.toByteArray();
	}

	protected void startPath(Shape device)
	{
		Rectangle r = device.getBounds();
		pathBounds = new int[] {r.x, r.y, r.x + r.width, r.y + r.height};
		select(color, EMR_CREATEBRUSHINDIRECT, 0, 0, colorRef(), 0);	// BS_SOLID
		add(EMR_BEGINPATH);
	}

	protected void segment(int type, float[] c)
	{
		int[] p = new int[coords(type)];
		for (int i = 0; i < p.length; i++)
			p[i] = java.lang.Math.round(c[i]);
		if (type == PathIterator.SEG_MOVETO)
			add(EMR_MOVETOEX, p);
		else if (type == PathIterator.SEG_LINETO)
			add(EMR_LINETO, p);
		else if (type == PathIterator.SEG_CUBICTO)
			add(EMR_POLYBEZIERTO, pathBounds[0], pathBounds[1], pathBounds[2], pathBounds[3], 3,
					p[0], p[1], p[2], p[3], p[4], p[5]);
		else
			add(EMR_CLOSEFIGURE);
	}

	protected void fillPath()
	{
		add(EMR_ENDPATH);
		add(EMR_SETPOLYFILLMODE, windingRule == PathIterator.WIND_EVEN_ODD ? 1 : 2);	// ALTERNATE, WINDING
		add(EMR_FILLPATH, pathBounds);
	}

	/** Text records take no shear, rotation or stretch: such text goes as paths. */
	public void drawString(String str, float x, float y)
	{
		if (textToPath || font.isTransformed() || (transform.getType()
				& ~(AffineTransform.TYPE_TRANSLATION | AffineTransform.TYPE_UNIFORM_SCALE)) != 0)
		{
			super.drawString(str, x, y);
			return;
		}
		double scale = transform.getScaleX();
		int n = str.length();
		int[] lf = new int[24];
		lf[1] = -(int)java.lang.Math.round(font.getSize2D() * scale);	// em height
		lf[5] = font.isBold() ? 700 : 400;
		lf[6] = (font.isItalic() ? 1 : 0) | 1 << 24;						// DEFAULT_CHARSET
		String face = font.getFamily();
		for (int i = 0; i < face.length() && i < 31; i++)
			lf[8 + i / 2] |= face.charAt(i) << (i % 2 * 16);
		select(font.deriveFont((float)(font.getSize2D() * scale)), EMR_EXTCREATEFONTINDIRECTW, lf);
		add(EMR_SETTEXTCOLOR, colorRef());
		int[] v = new int[17 + (n + 1) / 2 + n];
		Point2D p = transform.transform(new Point2D.Float(x, y), null);
		v[4] = 1;					// GM_COMPATIBLE
		v[7] = (int)java.lang.Math.round(p.getX());
		v[8] = (int)java.lang.Math.round(p.getY());
		v[9] = n;
		v[10] = 76;					// the string, after the record's fixed part
		v[16] = 76 + (n + 1) / 2 * 4;	// the advances, after the string
		for (int i = 0; i < n; i++)
			v[17 + i / 2] |= str.charAt(i) << (i % 2 * 16);
		for (int i = 0, x0 = 0; i < n; i++)
		{
			int x1 = (int)java.lang.Math.round(scale
					* font.getStringBounds(str, 0, i + 1, getFontRenderContext()).getWidth());
			v[17 + (n + 1) / 2 + i] = x1 - x0;
			x0 = x1;
		}
		add(EMR_EXTTEXTOUTW, v);
	}

	private int colorRef()
	{
		return color.getRed() | color.getGreen() << 8 | color.getBlue() << 16;
	}

	/** Selects the object made by the given record, making it on first use; v[0] takes its handle. */
	private void select(Object key, int type, int... v)
	{
		Integer h = objects.get(key);
		if (h == null)
		{
			objects.put(key, h = objects.size() + 1);
			v[0] = h;
			add(type, v);
		}
		add(EMR_SELECTOBJECT, h);
	}

	private void add(int type, int... v)
	{
		records.add(record(type, v));
	}

	/** A record of 32-bit little-endian values. */
	private static byte[] record(int type, int... v)
	{
		ByteBuffer b = ByteBuffer.allocate(8 + 4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(type).putInt(b.capacity());
		for (int i : v)
			b.putInt(i);
		return b.array();
	}
}
