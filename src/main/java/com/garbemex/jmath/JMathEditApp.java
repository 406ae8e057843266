/*
 * Starts the desktop application. It reads a license key from the per-user preferences or, failing
 * that, an encoded evaluation start stamp, and puts the result in EquationKit's static fields. It
 * then sets isApp and hands off to Main.launch.
 */
package com.garbemex.jmath;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

public class JMathEditApp
{
	  public JMathEditApp()
	  {
	  }

	  public static void main(String[] args)
	  {

	//Load settings from the per-user preferences, not the program folder 
	//or install folder.
	    Preferences prefs = Preferences.userRoot().node(JMathEditApp.class.getName());
	    // A non-empty stored key skips the evaluation stamp entirely.
	    String key = prefs.get("license", "");
	    if( key!=null && key.length()>0 )
	    {
	      EquationKit.licKey = key;
	    }
	    else
	    {
	      String evalStart = prefs.get("me", "");
	      if( evalStart!=null && evalStart.length()>0 )
	      {
	        evalStart = Utils.tinyDec(evalStart);
	        // If decoding gives nothing, a fixed stamp string is used instead.
	        if( evalStart!=null && evalStart.length()>0 )
	          EquationKit.evalStart = evalStart;
	        else
	          EquationKit.evalStart = "19700000";
	      }
	      else
	      {
	        // On first run the stamp is the year followed by two-digit Calendar month and day
	        // fields. It is kept plain in EquationKit and stored only in tinyEnc form under the
	        // key "me".
	        Date now = new Date();
	        Calendar cal = Calendar.getInstance();
	        NumberFormat nf = NumberFormat.getIntegerInstance();
	        nf.setMinimumIntegerDigits(2);
	        nf.setMaximumFractionDigits(0);
	        cal.setTime(now);
	        String ev = "";
	        ev += cal.get(Calendar.YEAR);
	        ev += nf.format(cal.get(Calendar.MONTH));
	        ev += nf.format(cal.get(Calendar.DAY_OF_MONTH));
	        EquationKit.evalStart = ev;
	        ev = Utils.tinyEnc(ev);
	        prefs.put("me", ev);
	      }
	    }
	    // Must be set before Main.launch, which reads it to choose between HttpService and the
	    // error-dialog listener.
	    EquationKit.isApp=true;
	    Main.launch(args);
	  }
}
