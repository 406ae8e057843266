/*
 * Runs a small HTTP server on the loopback address that lets another local process drive the
 * editor: create a new document, open a Base64-encoded XML equation, and fetch the current
 * equation as EPS, EMF, RTF or XHTML. Handlers run on the server's threads, while document changes
 * are queued to the Swing event thread with invokeLater. The documentLocked flag links the two
 * sides: newDocument and openDocument set it, unlockDocument clears it, and export requests answer
 * NOT_READY while it is set. init must be called before any request can arrive.
 */
package com.garbemex.jmath.srv;

import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditApp;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class HttpService{
	private HttpServer server;
	private JMathEditor editor;
	/**
	 * Exchange and handler of the latest export request; unlockDocument calls resume on
	 * currentHandler.
	 */
	private HttpExchange currentRequest;
	private GetDocumentHandler currentHandler;
	private int port;
	/**
	 * Volatile because it is written and read by server handler threads and by whichever thread
	 * calls unlockDocument.
	 */
	private volatile boolean documentLocked=false;
	
	public HttpService(JMathEditor editor){
		this.editor = editor;
	}
	
	public void init() throws IOException {
		// Port 0 lets the system pick a free port, and binding to the loopback address accepts
		// only local connections.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0) , 0);
		port = server.getAddress().getPort();
		System.out.println("Service Port="+port);

		Preferences prefs = Preferences.userRoot().node(JMathEditApp.class.getName());
		// The chosen port is stored under servicePort so a client on the same machine can find it.
		prefs.putInt("servicePort",port);
		server.createContext("/newDocument", new NewDocumentHandler());
		server.createContext("/openDocument", new OpenDocumentHandler());
		server.createContext("/getEPS", new GetDocumentHandler("EPS"));
		server.createContext("/getEMF", new GetDocumentHandler("EMF"));
		server.createContext("/getRTF", new GetDocumentHandler("RTF"));
		server.createContext("/getXHTML", new GetDocumentHandler("XHTML"));
		
		server.setExecutor(null); // creates a default executor
		server.start();		
	}
	
	/**
	 * Clears the lock so export requests return data, resumes the latest export handler and
	 * iconifies the main window.
	 */
	public void unlockDocument(){
		System.out.println("unlock:"+Thread.currentThread().getName());
			documentLocked = false;
			if (currentHandler != null) currentHandler.resume();	    
		Main.mainFrame.setState(JFrame.ICONIFIED);
	}

	/**
	 * Only shows and raises the window; the flag itself is set by the new and open handlers.
	 */
	public void lockDocument(){
		Main.mainFrame.setState(JFrame.NORMAL);
		Main.mainFrame.toFront();
	}

	
	public class NewDocumentHandler implements HttpHandler {
	    public void handle(HttpExchange exchange) throws IOException {
	    	System.out.println("HttpService:newDocument");
	    	// Locked before the Swing task is queued, so an export arriving before the new
	    	// document exists answers NOT_READY.
	    	documentLocked = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					EquationKit kit = (EquationKit)editor.getEditorKit();
					kit.newDocument(editor);
					lockDocument();
				}
			});
	        // The reply is sent at once, without waiting for the queued task to run.
	        byte[] data = "NEWDOC_OK".getBytes();
	        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
	        OutputStream os = exchange.getResponseBody();
	        os.write(data);
	        os.close();	        
	        exchange.close();
	    }
	}

	
	public class OpenDocumentHandler implements HttpHandler {
	    public void handle(HttpExchange exchange) throws IOException {
	    	documentLocked = true;
	        InputStream in = exchange.getRequestBody();
	        String newLine = System.getProperty("line.separator");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line; boolean pastFirstLine = false;
            // skip multipart boundary and header lines
            while ((line = reader.readLine()) != null) {
               // pastFirstLine turns true after the first line whether or not it was kept, so the
               // result can begin with a separator, which trim removes below.
               if((!line.startsWith("-ooo-")) && (!line.startsWith("Content")) && (!line.trim().equals("")))
            	   result.append(pastFirstLine? newLine: "").append(line);
               pastFirstLine = true;
            }
            // The JME2: marker is removed wherever it occurs, and the remaining text is decoded as
            // Base64.
            String xml = result.toString().trim().replaceAll("JME2:", "");
	        byte[] data = Base64.getDecoder().decode(xml);
	        final ByteArrayInputStream bis = new ByteArrayInputStream(data);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					EquationKit kit = (EquationKit)editor.getEditorKit();
					EquationDocument dnew;
					try{
					 // If reading fails, the error is printed and the editor keeps its current
					 // document; the window is shown either way.
					 dnew = (EquationDocument)kit.createDefaultDocument();
					kit.readXML(bis,dnew, 0);
					bis.close();
					editor.setDocument(dnew);
					}catch (Exception e){
						System.out.println(e.toString());
					}
					lockDocument();
				}
			});
	        byte[] retData = "OPENDOC_OK".getBytes();
	        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, retData.length);
	        OutputStream os = exchange.getResponseBody();
	        os.write(retData);
	        os.close();	        
	        exchange.close();
	    }
	}
	
	
	public class GetDocumentHandler implements HttpHandler {
		private boolean suspended=true;
		private String format;
		
		public GetDocumentHandler(String format){
			this.format = format;
		}
	    public void handle(HttpExchange exchange) throws IOException {
	    	// Recorded so unlockDocument can reach the handler that served the latest export
	    	// request.
	    	currentRequest = exchange;
	    	currentHandler = this;
	    	System.out.println("handle:"+Thread.currentThread().getName());
	    	suspended = true;
	    	// Requests for the same format are handled one at a time; handlers for different
	    	// formats hold different locks.
	    	synchronized (this) {
			suspended = true;
	        byte[] data = null; 
	        // While locked, the reply is NOT_READY, and a 100 ms pause gives an unlock time to
	        // arrive before the flag is checked again.
	        if (documentLocked){
		        data = "NOT_READY".getBytes();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        // If the lock was cleared during the pause, the export replaces NOT_READY; text
	        // formats are encoded with the platform charset.
	        if (!documentLocked){
    		    if ("EPS".equals(format)){
    		    	String eps= editor.getEPSData();
    		        data = eps.getBytes();
    		    }else
	    	        if ("RTF".equals(format)) {
	    	        	String rtf = editor.getRTFData();
	    	    		data = rtf.getBytes();
	    	        }
	    	        else if ("XHTML".equals(format)){
	    		    	String xhtml= editor.getMathMLData();
	    		        data = xhtml.getBytes();
	    	    	} else if ("EMF".equals(format)){
		    			data = editor.getEMFPict();
		    		}
	        }
    	    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
	        OutputStream os = exchange.getResponseBody();
	        os.write(data);
	        os.close();	        
	        exchange.close();

	        // For example, openDocument locks, polls to getEPS answer NOT_READY, and after
	        // unlockDocument the next poll returns EPS and the editor is reset to a new document.
	        if (!documentLocked) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						EquationKit kit = (EquationKit)editor.getEditorKit();
						kit.newDocument(editor);
					}
				});
		    }
	        } // synchronized end
	    }
	    
	    public void resume(){
	    	System.out.println("resume:"+Thread.currentThread().getName());
	    	suspended = false;
	    }
	}

	public boolean isDocumentLocked() {
		return documentLocked;
	}
	
}
