/*
 * Starts the HTTP service on a new equation and calls its routes over loopback as the add-in does.
 * The first test types, empties the equation with newDocument, and builds a fraction. getRTF
 * answers NOT_READY until File > Close is clicked, and after the reply the editor starts a new
 * document. The JME2 payload taken from that RTF is then posted to openDocument before each of the
 * other get routes. The second test closes the window while the document is locked and checks that
 * the lock is released.
 */
package com.garbemex.jmath.srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garbemex.jmath.EditorFixture;
import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Main;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HttpServiceTest
{
	/**
	 * Read from the preferences in startService; every request goes to it.
	 */
	private int port;

	@Test
	void routesHandTheEditedEquationToTheAddIn() throws Exception
	{
		JMathEditor edit = startService();

		String empty = xml(edit);
		EditorFixture.edt(() -> { edit.replaceSelection("b"); return null; });
		// newDocument empties the equation just typed into, giving back the empty XML.
		assertEquals("NEWDOC_OK", get("/newDocument"));
		assertEquals(empty, xml(edit));
		EditorFixture.edt(() -> {
			EquationKit.actFractionFraction.actionPerformed(new ActionEvent(edit, 0, ""));
			edit.replaceSelection("a");
			return null;
		});
		String equation = xml(edit);
		// The equation is not handed over until it is closed; File > Close makes getRTF answer
		// with the picture.
		assertEquals("NOT_READY", get("/getRTF"));
		close();
		String rtf = get("/getRTF");
		assertTrue(rtf.contains("\\emfblip"));
		// A get route hands the equation on, then starts a new document.
		for( int i=0; i<50 && !xml(edit).equals(empty); i++ )
			Thread.sleep(100);
		// Polled above for up to 50 times 100 ms, since the new document comes after the reply.
		assertEquals(empty, xml(edit));

		// Takes the JME2 payload from the RTF's \sv group, the form the add-in keeps the equation
		// in.
		Matcher m = Pattern.compile("\\{\\\\sv (JME2:[^}]*)\\}").matcher(rtf);
		assertTrue(m.find());
		// A hand-built multipart form body with one field, eq, between the boundary lines.
		String body = "-ooo-boundary\r\nContent-Disposition: form-data; name=\"eq\"\r\n\r\n" + m.group(1) + "\r\n-ooo-boundary--\r\n";
		for( String route : new String[] { "/getXHTML", "/getEPS", "/getEMF" } )
		{
			// Each pass reopens the equation, closes it so the route is ready, and fetches one
			// format.
			assertEquals("OPENDOC_OK", post("/openDocument", body));
			assertEquals(equation, xml(edit));
			close();
			byte[] data = send(route, null);
			String text = new String(data, StandardCharsets.ISO_8859_1);
			if( route.equals("/getXHTML") )
				assertTrue(text.contains("<mfrac"), text);
			else if( route.equals("/getEPS") )
				assertTrue(text.startsWith("%!PS-Adobe") && text.contains("%%EOF"), text);
			else
				assertEquals(1, data[0]);
		}
	}

	@Test
	void closingTheWindowWhileLockedUnlocks() throws Exception
	{
		JMathEditor edit = startService();
		assertEquals("NEWDOC_OK", get("/newDocument"));
		// isApp is static, so it is set back in finally for the other tests; while true, closing
		// the window goes the application's way.
		EquationKit.isApp = true;
		try
		{
			EditorFixture.edt(() -> {
				Main.mainFrame.dispatchEvent(new WindowEvent(Main.mainFrame, WindowEvent.WINDOW_CLOSING));
				return null;
			});
		}
		finally
		{
			EquationKit.isApp = false;
		}
		assertFalse(Main.httpService.isDocumentLocked());
		// The window is not disposed by the close.
		assertTrue(Main.mainFrame.isDisplayable());
	}

	/** A new equation, and the service on it started as JMathEditApp does; the port as the add-in reads it. */
	private JMathEditor startService() throws Exception
	{
		JMathEditor edit = EditorFixture.newEquation();
		Main.httpService = new HttpService(edit);
		Main.httpService.init();
		// The port as the service recorded it under this preferences node; 0 if absent.
		port = Preferences.userRoot().node("com.garbemex.jmath.JMathEditApp").getInt("servicePort", 0);
		return edit;
	}

	@AfterEach
	void restoreWindow()
	{
		// Close iconifies the window, and the other tests lay the equation out on screen.
		EditorFixture.edt(() -> { Main.mainFrame.setState(Frame.NORMAL); return null; });
	}

	private void close()
	{
		EditorFixture.edt(() -> {
			JMenu file = Main.mainFrame.getJMenuBar().getMenu(0);
			// Clicks the File menu's first item titled Close, as a user would.
			Arrays.stream(file.getMenuComponents()).map(c -> (JMenuItem)c)
				.filter(i -> i.getText().equals("Close")).findFirst().get().doClick();
			return null;
		});
	}

	private String xml(JMathEditor edit)
	{
		return EditorFixture.edt(() -> ((EquationKit)edit.getEditorKit()).toXML((EquationDocument)edit.getDocument()));
	}

	private String get(String route) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so binary replies survive as text.
		return new String(send(route, null), StandardCharsets.ISO_8859_1);
	}

	private String post(String route, String body) throws Exception
	{
		return new String(send(route, body), StandardCharsets.ISO_8859_1);
	}

	/** Calls a route as the add-in does, then lets the editor run what the route handed it. */
	private byte[] send(String route, String body) throws Exception
	{
		// Loopback by numeric address, so the name never needs resolving.
		URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, route);
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		if( body!=null )
		{
			// With output enabled HttpURLConnection sends a POST; without a body the request is a
			// GET.
			c.setDoOutput(true);
			try( OutputStream out = c.getOutputStream() )
			{
				out.write(body.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		byte[] data;
		try( InputStream in = c.getInputStream() )
		{
			data = in.readAllBytes();
		}
		// invokeAndWait of an empty task returns only after the events queued before it have run.
		EditorFixture.edt(() -> null);
		return data;
	}
}
