/*
 * Builds one equation from XML and checks that its SVG, EPS, EMF and RTF exports agree with its
 * PNG export. Before each test the equation is read into the shared editor and painted once so it
 * is laid out. It is then exported as PNG at 1440 dpi, and the bounding box of its pure red pixels
 * gives where the red z sits, in twips. Each vector test collects the points of the red shapes
 * from its own format, converts them to twips with y pointing down, and compares their box with
 * that one within two twips.
 */
package com.garbemex.jmath;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The vector exports of an equation with a fence, a sum, a fraction and red text: each parses, and
 * its red shapes lie in twips where the PNG export at 1440 dpi, one pixel a twip, paints the red
 * text. The sum sets back the rendering hints it changed, and the fraction after it must still be
 * painted as for a printer.
 */
public class ExportGraphicsTest
{
	/**
	 * The sum's three rows are filled k, n, k, and only the last simple element carries a colour,
	 * so every red shape comes from z.
	 */
	private static final String EQUATION = "<rowgroup><row>"
			+ "<fence fence=\"par;normal none par;normal\" style=\"default\" type=\"fence\">" + row("x") + "</fence>"
			+ "<opWithSubSup style=\"default\" opcode=\"8721\" type=\"opsubsup\">" + row("k") + row("n") + row("k") + "</opWithSubSup>"
			+ "<fraction style=\"default\" type=\"div\">" + row("1") + row("2") + "</fraction>"
			+ "<simple><text color=\"#ff0000\" style=\"default\">z</text></simple>"
			+ "</row></rowgroup>";

	private JMathEditor edit;
	/**
	 * The equation's bounds from getMaxBounds, in twips; the EPS and EMF checks use them for
	 * sizes, and the EPS check uses them to flip y.
	 */
	private Rectangle2D bounds;
	/**
	 * Union of the pure red pixels of the PNG; it stays null if no pixel is pure red.
	 */
	private Rectangle2D red;

	private static String row(String text)
	{
		// Wraps one text run in rowgroup, row and simple elements in the default style, the form
		// that each slot of the fence, the sum and the fraction takes.
		return "<rowgroup><row><simple><text style=\"default\">" + text + "</text></simple></row></rowgroup>";
	}

	@BeforeEach
	void open() throws Exception
	{
		edit = EditorFixture.newEquation();
		EditorFixture.edt(() -> {
			EquationKit kit = (EquationKit)edit.getEditorKit();
			// Reads into the new empty document at offset 0.
			kit.readXML(new ByteArrayInputStream(EQUATION.getBytes(StandardCharsets.UTF_8)),
					(EquationDocument)edit.getDocument(), 0);
			return null;
		});
		// Shown once, as the user sees it before exporting, which lays the views out.
		EditorFixture.edt(() -> {
			edit.paintImmediately(edit.getVisibleRect());
			return null;
		});
		// Taken after the paint above, which lays the views out.
		bounds = EditorFixture.edt(edit::getMaxBounds);
		// At 1440 dpi one pixel is one twip, so pixel coordinates compare directly with the vector
		// outlines.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(EditorFixture.edt(() -> edit.getPNGPict(1440))));
		red = null;
		// The alpha byte is masked off so only the colour counts; each red pixel adds a 1 by 1
		// square, so the box's max edge lies one past the last red pixel, as an outline's edge
		// does.
		for (int y = 0; y < png.getHeight(); y++)
			for (int x = 0; x < png.getWidth(); x++)
				if ((png.getRGB(x, y) & 0xffffff) == 0xff0000)
					red = add(red, x, y, 1);
	}

	private static Rectangle2D add(Rectangle2D r, double x, double y, double size)
	{
		// A size of 0 gives a point, and the union of points is their bounding box: points (3,5)
		// and (8,2) give x from 3 to 8 and y from 2 to 5.
		Rectangle2D p = new Rectangle2D.Double(x, y, size, size);
		return r == null ? p : r.createUnion(p);
	}

	/** Within two twips, the pixels' edges against the outlines. */
	private void assertRed(Rectangle2D shapes)
	{
		assertEquals(red.getMinX(), shapes.getMinX(), 2);
		assertEquals(red.getMinY(), shapes.getMinY(), 2);
		assertEquals(red.getMaxX(), shapes.getMaxX(), 2);
		assertEquals(red.getMaxY(), shapes.getMaxY(), 2);
	}

	@Test
	void svgHasPathsInTwipsAndTextInTheWebFonts() throws Exception
	{
		Document svg = svg();
		// The first style element holds the font faces; every text element must name a family
		// declared there.
		String fontFaces = svg.getElementsByTagName("style").item(0).getTextContent();
		NodeList texts = svg.getElementsByTagName("text");
		boolean z = false;
		for (int i = 0; i < texts.getLength(); i++)
		{
			Element t = (Element)texts.item(i);
			assertTrue(fontFaces.contains("font-family:" + t.getAttribute("font-family") + ";"));
			// Set once any text is the red z at full size, with the size written through
			// VectorGraphics.num as the export writes numbers.
			z |= t.getTextContent().equals("z") && t.getAttribute("fill").equals("#ff0000")
					&& t.getAttribute("font-size").equals(VectorGraphics.num(EquationKit.SZ_FULL));
		}
		assertTrue(z);

		// SVG_USE_WEB_FONTS is static and shared with the other tests, so finally sets it back
		// even if the export throws; with it off, text is drawn as outlines and no text element
		// may remain.
		EquationKit.SVG_USE_WEB_FONTS = false;
		try
		{
			svg = svg();
		}
		finally
		{
			EquationKit.SVG_USE_WEB_FONTS = true;
		}
		assertEquals(0, svg.getElementsByTagName("text").getLength());
		Rectangle2D shapes = null;
		NodeList paths = svg.getElementsByTagName("path");
		for (int i = 0; i < paths.getLength(); i++)
		{
			Element p = (Element)paths.item(i);
			// No editor background and no on-screen shading of the row groups.
			assertFalse(p.getAttribute("fill").matches("#ffffff|#e6e6e6"));
			// Takes each space-separated x y pair from the path data; only red paths feed the box.
			Matcher m = Pattern.compile("-?[0-9.]+ -?[0-9.]+").matcher(p.getAttribute("d"));
			while (p.getAttribute("fill").equals("#ff0000") && m.find())
			{
				String[] xy = m.group().split(" ");
				shapes = add(shapes, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0);
			}
		}
		assertRed(shapes);
	}

	private Document svg() throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Turns off loading of an external DTD named by the doctype, so parsing needs no network
		// or file access.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(EditorFixture.edt(edit::getSVGData))));
	}

	/** Runs the page with the operators it may hold, Level 2 only; anything else fails to parse. */
	@Test
	void epsIsAPageOfPathsInsideTheBoundingBox() throws Exception
	{
		String eps = EditorFixture.edt(edit::getEPSData);
		// The bounding box is in points, one twentieth of the twips in bounds, cut to an int.
		assertTrue(eps.contains("%%BoundingBox: 0 0 " + (int)(bounds.getWidth() / 20) + " " + (int)(bounds.getHeight() / 20) + "\n"));
		assertTrue(eps.endsWith("restore\nshowpage\n%%EOF\n"));
		AffineTransform ctm = new AffineTransform();
		List<Double> args = new ArrayList<>();
		boolean isRed = false;
		Rectangle2D shapes = null;
		// Comments are stripped, then the tokens are read as a tiny interpreter: numbers pile up
		// in args and each operator uses and clears them, so a token that is neither a number nor
		// a listed operator throws from parseDouble.
		for (String t : eps.replaceAll("%.*", "").trim().split("\\s+"))
		{
			switch (t)
			{
			case "save", "restore", "newpath", "closepath", "fill", "eofill", "showpage":
				break;
			case "scale":
				// ctm follows scale and translate in the order they come, as PostScript
				// concatenates them onto the current matrix.
				ctm.scale(args.get(0), args.get(1));
				break;
			case "translate":
				ctm.translate(args.get(0), args.get(1));
				break;
			case "setrgbcolor":
				// Only 1 0 0 counts as red; any other colour ends the red run.
				isRed = args.equals(List.of(1.0, 0.0, 0.0));
				break;
			case "moveto", "lineto", "curveto":
				// Arguments come as x y pairs, so curveto's six numbers give three points, control
				// points included.
				for (int i = 0; i < args.size(); i += 2)
				{
					Point2D p = ctm.transform(new Point2D.Double(args.get(i), args.get(i + 1)), null);
					// Points, y up, back to twips, y down.
					if (isRed)
						shapes = add(shapes, p.getX() * 20, bounds.getHeight() - p.getY() * 20, 0);
				}
				break;
			default:
				args.add(Double.parseDouble(t));
				// continue skips the clear below and keeps the number for the next operator.
				continue;
			}
			args.clear();
		}
		assertRed(shapes);
	}

	@Test
	void emfRecordsFillTheRedTextWithARedBrushInTwips() throws Exception
	{
		byte[] emf = EditorFixture.edt(edit::getEMFPict);
		ByteBuffer b = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
		// The header record has type 1; offset 40 holds its signature and offset 48 the file size
		// in bytes.
		assertEquals(1, b.getInt(0));
		assertEquals(0x464D4520, b.getInt(40));
		assertEquals(emf.length, b.getInt(48));
		// The frame, in 0.01 mm, is the size of the bounds.
		assertEquals(bounds.getWidth() * 2540 / 1440, b.getInt(32) + 1, 2);
		assertEquals(bounds.getHeight() * 2540 / 1440, b.getInt(36) + 1, 2);
		Map<Integer, Integer> brushes = new HashMap<>();
		int brush = 0, records = 0, type = 0;
		Rectangle2D shapes = null;
		// Each record's size at p+4 steps to the next; a COLORREF keeps red in its low byte, so
		// brush 0x0000ff is pure red and only shapes drawn while it is selected are collected.
		for (int p = 0; p < emf.length; p += b.getInt(p + 4), records++)
		{
			type = b.getInt(p);
			if (type == 39)			// EMR_CREATEBRUSHINDIRECT: handle, style, colour
				brushes.put(b.getInt(p + 8), b.getInt(p + 16));
			else if (type == 37)	// EMR_SELECTOBJECT
				brush = brushes.get(b.getInt(p + 8));
			else if (brush == 0x0000ff && (type == 27 || type == 54))	// EMR_MOVETOEX, EMR_LINETO
				shapes = add(shapes, b.getInt(p + 8), b.getInt(p + 12), 0);
			else if (brush == 0x0000ff && type == 5)						// EMR_POLYBEZIERTO
				for (int i = 0; i < 3; i++)
					shapes = add(shapes, b.getInt(p + 28 + 8 * i), b.getInt(p + 32 + 8 * i), 0);
		}
		assertEquals(14, type);		// EMR_EOF
		// The header's record count at 52 must match the records walked.
		assertEquals(b.getInt(52), records);
		// The header's handle count at 56 includes the reserved handle 0, hence the brushes plus
		// one.
		assertEquals(brushes.size() + 1, b.getShort(56));
		assertRed(shapes);
	}

	@Test
	void rtfHoldsTheEmfAndTheEquation() throws Exception
	{
		String rtf = EditorFixture.edt(edit::getRTFData);
		// The picture's goal size is written in twips, the bounds cut to int.
		assertTrue(rtf.contains("\\picwgoal" + (int)bounds.getWidth() + "\\pichgoal" + (int)bounds.getHeight()));
		// Keeps only lowercase hex digits after the first \emfblip; they must decode to the same
		// bytes as a fresh EMF export.
		String hex = rtf.split("\\\\emfblip")[1].replaceAll("[^0-9a-f]", "");
		assertArrayEquals(EditorFixture.edt(edit::getEMFPict), HexFormat.of().parseHex(hex));
		// The JME2: payload runs to the next closing brace and is Base64 of the equation's XML in
		// UTF-8.
		Matcher m = Pattern.compile("JME2:([^}]*)}").matcher(rtf);
		assertTrue(m.find());
		EquationKit kit = (EquationKit)edit.getEditorKit();
		assertEquals(kit.toXML((EquationDocument)edit.getDocument()), new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8));
	}
}
