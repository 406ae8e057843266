/*
 * Starts the editor window. It caches three bundled math fonts, picks an EquationKit theme from
 * the OS name, sets the look and feel, then builds and shows an EquationFrame titled by the kit's
 * license state. In application mode it starts an HttpService on the frame's editor. Otherwise it
 * adds a state listener that shows errors as dialogs and ignores the other events.
 */
package com.garbemex.jmath;

import com.garbemex.jmath.srv.HttpService;
import com.garbemex.jmath.ui.EquationFrame;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

public class Main
{
	public static EquationFrame mainFrame;
	public static HttpService httpService;
	
	public static void launch(String[] args)
	{
		EquationKit.cacheFont("Latin Modern Math", "latinmodern-math.otf");
		EquationKit.cacheFont("TeX Gyre Pagella Math", "texgyrepagella-math.otf");
		EquationKit.cacheFont("TeXGyrePagella", "texgyrepagella-regular.otf");
		// Matching is by substring of the lower-cased os.name, tested in the order windows, mac,
		// linux; any other system keeps TimesLatin.
		String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		EquationKit.Theme theme = EquationKit.Theme.TimesLatin;
		if( os.indexOf("windows") >= 0 )
			theme = EquationKit.Theme.WindowsCambria;
		else if( os.indexOf("mac") >= 0 )
			theme = EquationKit.Theme.MacOSTimes;
		else if( os.indexOf("linux") >= 0 )
			theme = EquationKit.Theme.TimesTeX;
		EquationKit.setTheme(theme);
    // Uses the Plastic3D look and feel when that class is on the classpath, otherwise the system
    // one; a failure is printed and startup continues.
    try 
    {
      // set the JGoodies Look and Feel
    	if( Utils.classExists("com.jgoodies.looks.plastic.Plastic3DLookAndFeel") )
        UIManager.setLookAndFeel("com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
    	else
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    EquationFrame mf = new EquationFrame();
    if( ((EquationKit)mf.getEdit().getEditorKit()).isLicensed() )
    	mf.setTitle("JMathEdit");
    else
    	mf.setTitle("JMathEdit [Evaluation Copy]");
    mf.setVisible(true);
    mf.getEdit().requestFocus();
    // Set before the error listener is added, so that listener's dialogs are parented to this
    // frame.
    mainFrame = mf;
    if( EquationKit.isApp )
    {
	    httpService = new HttpService(mf.getEdit());
	    try {
				httpService.init();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    
    }
    else
    {
    	mf.getEdit().addEditorStateListener(new EditorStateListener(){
				@Override
				public void zoomRatioChanged(double value)
				{
				}

				@Override
				public void caretMoved(int dot, int mark, Color c, String style)
				{
				}

				@Override
				public void documentChanged(DocumentEvent e)
				{
				}

				@Override
				public void error(String message)
				{
          JOptionPane.showMessageDialog(mainFrame, message, "Error", JOptionPane.ERROR_MESSAGE);
				}
    		
    	});
    }
	}
	
  public static void main(String[] args)
  {
  	try
  	{
  		// Any exception during startup is shown in a dialog and its stack trace saved to a log
  		// file.
  		launch(args);
  	}
  	catch(Exception e)
  	{
  		JOptionPane.showMessageDialog(null, e.getMessage());
  		try
  		{
  			// The file is created relative to the working directory and overwritten on each
  			// failure.
  			PrintWriter pw = new PrintWriter(new File("log.txt"));
  			e.printStackTrace(pw);
  			pw.close();
  		} catch (IOException e1)
  		{
  			e1.printStackTrace();
  		}
  	}
  }
}
