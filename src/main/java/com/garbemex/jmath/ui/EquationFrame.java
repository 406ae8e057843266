/*
 * Builds the main window of an equation editor: a menu bar, two vertical symbol palettes on the
 * left, a style, zoom and color toolbar on top, and tabs holding the editor and read-only LaTeX,
 * MathML, SVG and EPS views. One JMathEditor, created first, is shared by all of it. Palette
 * pop-ups hold EquationKit actions, a caret listener copies the style and color at the caret into
 * the toolbar, and each text view is refilled from the editor when its tab is selected. File
 * commands choose a reader or writer of the kit by extension and show errors in a dialog. Most
 * widgets are built lazily by getters that cache them in fields.
 */
package com.garbemex.jmath.ui;

import com.garbemex.jmath.EditorStateListener;
import com.garbemex.jmath.EquationDocument;
import com.garbemex.jmath.EquationKit;
import com.garbemex.jmath.JMathEditor;
import com.garbemex.jmath.Main;
import com.garbemex.jmath.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Keeps a reference to every lazily built widget, so each getter can return the cached one and
 * listeners can reach the combos and views later.
 */
public class EquationFrame extends JFrame
{
	/**
	 * Built by createMenuBar and installed by the constructor with setJMenuBar, so it must be
	 * built before that call.
	 */
	JMenuBar menuBar;
	
	/**
	 * toolBarPanel holds toolBar1 and toolBar2 side by side on the west, and topToolBarPanel holds
	 * toolBar3 at the top; both stay null until their getter first runs.
	 */
	JPanel toolBarPanel, topToolBarPanel;
	JToolBar toolBar1;
	JToolBar toolBar2;
	JToolBar toolBar3;
	
	/**
	 * Palette buttons, each created on first use by its getter; a click shows the matching pop-up
	 * menu just below the button.
	 */
	JButton fenceGrp;
	JButton fractionGrp;
	JButton subSupGrp;
	JButton embellishGrp;
	JButton shortArrowGrp;
	JButton longArrowGrp;
	JButton largeOpGrp;
	JButton integralGrp;
    JButton overSymbolGrp;
    JButton matrixGrp;
    JButton symbolGrkGrp;
    JButton spaceGrp;
    JButton symbolGrkLargeGrp;
    JButton symbolArrowGrp;
    JButton symbolShapeGrp;
    JButton symbolOpGrp;
    JButton symbolOpGrp2;
    JButton symbolLetterGrp;
    JButton functionGrp;
    JButton functionGrp2;
    /**
     * Zoom choices in percent, built by getZoomBox, which reads the editor's zoom and so needs
     * edit to exist already.
     */
    JComboBox zoomBox;

	/**
	 * Pop-up palettes, each built on its first click and reused afterwards, so their EquationKit
	 * actions are added only once.
	 */
	JPopupMenu fenceMenu;
	JPopupMenu fractionMenu;
	JPopupMenu subSupMenu;
	JPopupMenu embellishMenu;
	JPopupMenu shortArrowMenu;
	JPopupMenu longArrowMenu;
	JPopupMenu largeOpMenu;
	JPopupMenu integralMenu;
    JPopupMenu overSymbolMenu;
    JPopupMenu matrixMenu;
    JPopupMenu symbolGrkMenu;
    JPopupMenu spaceMenu;
    JPopupMenu symbolGrkLargeMenu;
    JPopupMenu symbolArrowMenu;
    JPopupMenu symbolShapeMenu;
    JPopupMenu symbolOpMenu;
    JPopupMenu symbolOpMenu2;
    JPopupMenu symbolLetterMenu;
    JPopupMenu functionMenu;
    JPopupMenu functionMenu2;
    /**
     * Lists styleMenuItems in array order, so a selected index is also an index into
     * styleMenuItems.
     */
    JComboBox styleCombo;
    /**
     * A small button whose background shows the color at the caret or the color last picked.
     */
    JButton colorCombo;
    Color foreColor;

	/**
	 * Read-only output views that get their text only when their tab is selected. They stay null
	 * until getEditArea has built the tabs.
	 */
	JTextArea mathmlView;
	JTextArea svgView;
	JTextArea epsView;
	JTextArea latexView;
    JTabbedPane editArea;
    /**
     * The single editor every command acts on. It is created in createTextComponent, which the
     * constructor calls before anything that reads it.
     */
    JMathEditor edit;

    /**
     * Pairs an internal style name with a label. The combo renders an entry through toString, so
     * only text is visible, while name is what the editor receives and what the caret listener
     * compares.
     */
    protected class SymbolMenuItem
	{
		public String name;
		public String text;

		public SymbolMenuItem(String aName, String aText)
		{
			name = aName;
			text = aText;
		}
		
		public String toString()
		{
			return text;
		}
	}
	
    /**
     * The array order fixes the combo indices: index 0, "default", is selected at start, and the
     * caret listener matches document style names against name.
     */
    SymbolMenuItem styleMenuItems[]=
	{
		new SymbolMenuItem("default", "Auto"), new SymbolMenuItem("text", "Text"), 
		new SymbolMenuItem("function", "Function"), new SymbolMenuItem("identifier", "Identifier"), 
		new SymbolMenuItem("string", "String")
	};
    
    /**
     * Runs for the window close button, because automatic closing is turned off. In application
     * mode with a locked document, closing only unlocks it through fileClose and the window stays
     * open; in every other case the process ends.
     */
    private void handleWindowClosing()
    {
    	if (EquationKit.isApp && Main.httpService.isDocumentLocked())
    		fileClose();
    	else
    		System.exit(0);
    }
    
    /**
     * Raised while the caret listener moves the style combo, so the combo's action listener skips
     * setSelectionStyle and a caret move never restyles the selection.
     */
    boolean suppressStyleMenu=false;
    /**
     * Loads a PNG from the images folder of this package on the class path; for example "jme32"
     * resolves to /com/garbemex/jmath/ui/images/jme32.png.
     */
    public static ImageIcon getIcon(String name)
    {
       	URL imageUrl = EquationFrame.class.getResource("/com/garbemex/jmath/ui/images/" + name+".png");
    	
    	return new ImageIcon(imageUrl,"icon");
    }
    
    /**
     * Builds the editor first, because the toolbars and tabs read edit. It then adds the palettes
     * on the west and the style, zoom and color toolbar on top, and finally sets the window icons
     * and the tabbed center.
     */
    public EquationFrame() throws HeadlessException
    {
    	this.setSize(700, 500);

    	createMenuBar();
    	setJMenuBar(menuBar);
    	
    	// The caret listener added here uses colorCombo and styleCombo, which the two toolbar
    	// panels below create.
    	this.createTextComponent();

		// getToolbarPanel also builds a toolBar3, and getTopToolbarPanel then builds another one.
		// The cached combos and color button move into the second toolbar, which is the one shown.
		getContentPane().add(getToolbarPanel(), BorderLayout.WEST);

		getContentPane().add(getTopToolbarPanel(), BorderLayout.PAGE_START);
		
		// Closing is routed through the window listener below, so handleWindowClosing decides
		// between unlocking the document and exiting.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowListener() {
            public void windowOpened(final WindowEvent e)
            {
            }
            public void windowIconified(final WindowEvent e)
            {
            }
            public void windowDeiconified(final WindowEvent e)
            {
            }
            public void windowDeactivated(final WindowEvent e)
            {
            }
            public void windowClosing(final WindowEvent e)
            {
            	handleWindowClosing();
            }
            public void windowClosed(final WindowEvent e)
            {
            }
            public void windowActivated(final WindowEvent e)
            {
            }
        });
		
		// Three sizes of the same icon let the platform choose the one that fits the title bar,
		// task bar or window switcher.
		ArrayList<Image> icons =new ArrayList<Image>();
		
		icons.add(getIcon("jme64").getImage());
		icons.add(getIcon("jme32").getImage());
		icons.add(getIcon("jme16").getImage());
		setIconImages(icons);
        
		// A 1 by 1 grid stretches the tab pane to fill the center, and the empty border leaves a 5
		// pixel margin around it.
		JPanel center = new JPanel(new GridLayout(1, 1));

        center.add(getEditArea());
        center.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(center, BorderLayout.CENTER);
    }
    
    /**
     * Opens a ColorPicker just under component b, with x at b's left edge on screen and y at b's
     * bottom. For a button at screen position (300, 40) that is 20 high, the picker opens at (300,
     * 60). getLocationOnScreen throws if b is not showing.
     */
    protected ColorPicker createColorPicker(Window base, JComponent b, ColorPicker.ColorSelectionListener listener)
    {
        Point p1 = b.getLocationOnScreen();
        ColorPicker cp = new ColorPicker(base, "Auto", "Others", p1.x, b.getBounds().height + p1.y);
        cp.setListener(listener);
        cp.show();
        return cp;
    }
    
    /**
     * Each chosen color is applied later on the event thread. The editor color is set, the button
     * background copies it, and focus returns to the editor so typing continues there.
     */
    public void onSetFontColor()
    {
        this.createColorPicker((Window)colorCombo.getTopLevelAncestor(), colorCombo, new ColorPicker.ColorSelectionListener()
		{
			public void valueChanged(final Color c)
			{
				   SwingUtilities.invokeLater(new Runnable()
			        {
						public void run()
						{
							EquationFrame.this.edit.setColor(c);
			                EquationFrame.this.colorCombo.setBackground(c); 
							EquationFrame.this.edit.requestFocus();
						}
			        });
			}
        });
    }
	
	/**
	 * Creates the view and stores it in latexView as a side effect. showLaTeX relies on that
	 * field, so getEditArea must have run this first.
	 */
	private JTextArea getLaTeXView()
	{
		latexView=new JTextArea();
		latexView.setEditable(false);
		latexView.setLineWrap(false);
		return latexView;
	}
	
	private JComponent getEditorTab() 
    {
		// The editor sits in a scroll pane so that large equations, or equations at high zoom, can
		// be scrolled.
		JScrollPane editView=new JScrollPane(edit);
        
		JPanel tab = new JPanel(new BorderLayout());
        tab.add(editView, BorderLayout.CENTER);
        
        return tab;
    }
	
	private JComponent getLaTeXTab() 
    {
		// Copy acts on this text area, the LaTeX text, not on the editor.
		final JTextArea view=getLaTeXView();
		
		JPanel tab = new JPanel(new BorderLayout());
        
        JToolBar tb=new JToolBar();
        
        JButton cpy=new JButton("Copy");
        cpy.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent e)
                    {
                    	// Selecting all first makes copy put the whole text on the clipboard
                    	// rather than only a part the user selected; the selection stays
                    	// highlighted afterwards.
                    	view.selectAll();
            			view.copy();
                    }
                });
        
        tb.add(cpy);
        
        tab.add(tb,BorderLayout.NORTH);
		
        JScrollPane scr=new JScrollPane(view);
        
        tab.add(scr, BorderLayout.CENTER);
        
        return tab;
    }
	
	/**
	 * Follows the same pattern as getLaTeXView: the new area is kept in svgView for showSVG.
	 */
	private JTextArea getSVGView()
	{
		svgView=new JTextArea();
		svgView.setLineWrap(false);
		svgView.setEditable(false);
		
		return svgView;
	}
	
	private JTextArea getEPSView()
	{
		epsView=new JTextArea();
		epsView.setLineWrap(false);
		epsView.setEditable(false);
		
		return epsView;
	}
	
	/**
	 * Builds the SVG tab, with a Copy button above the text that copies the whole text area.
	 */
	private JComponent getSVGTab() 
    {
		final JTextArea view=getSVGView();
		
		JPanel tab = new JPanel(new BorderLayout());
        
        JToolBar tb=new JToolBar();
        
        JButton cpy=new JButton("Copy");
        cpy.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent e)
                    {
                    	view.selectAll();
            			view.copy();
                    }
                });
        
        tb.add(cpy);
        
        tab.add(tb,BorderLayout.NORTH);
		
        JScrollPane scr=new JScrollPane(view);
        
        tab.add(scr, BorderLayout.CENTER);
        
        return tab;
    }
	
	/**
	 * Builds the EPS tab the same way as the SVG tab.
	 */
	private JComponent getEPSTab() 
    {
		final JTextArea view=getEPSView();
		
		JPanel tab = new JPanel(new BorderLayout());
        
        JToolBar tb=new JToolBar();
        
        JButton cpy=new JButton("Copy");
        cpy.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent e)
                    {
                    	view.selectAll();
            			view.copy();
                    }
                });
        
        tb.add(cpy);
        
        tab.add(tb,BorderLayout.NORTH);
		
        JScrollPane scr=new JScrollPane(view);
        
        tab.add(scr, BorderLayout.CENTER);
        
        return tab;
    }
	
	/**
	 * Builds the MathML tab, again with a Copy button that copies the whole text.
	 */
	private JComponent getMathMLTab() 
    {
		final JTextArea view=getMathMLView();
		
		JPanel tab = new JPanel(new BorderLayout());
        
        JToolBar tb=new JToolBar();
        
        JButton cpy=new JButton("Copy");
        
        cpy.addActionListener(new ActionListener()
                {
                    public void actionPerformed(final ActionEvent e)
                    {
                    	view.selectAll();
            			view.copy();
                    }
                });
        
        tb.add(cpy);
        
        tab.add(tb,BorderLayout.NORTH);
		
        JScrollPane scr=new JScrollPane(view);
        
        tab.add(scr, BorderLayout.CENTER);
        
        return tab;
    }
	
	private JTextArea getMathMLView()
	{
		mathmlView=new JTextArea();
		mathmlView.setLineWrap(false);
		mathmlView.setEditable(false);
		
		return mathmlView;
	}
	
	/**
	 * Regenerates the LaTeX from the current document on each call, so the tab shows the document
	 * as it was when the tab was selected, not a live view.
	 */
	public void showLaTeX()
	{
		String ltx=edit.getLaTeXData();
		latexView.setText(ltx);
		latexView.requestFocus();
	}
	
	public void showSVG()
	{
		String svg=edit.getSVGData();
		svgView.setText(svg);
		svgView.requestFocus();
	}
	
	public void showEPS()
	{
		String eps=edit.getEPSData();
		epsView.setText(eps);
		epsView.requestFocus();
	}
	
	/**
	 * Fills the MathML tab from the editor's MathML-only export.
	 */
	public void showMathML()
	{
		String mml=edit.getMathMLOnlyData();
		mathmlView.setText(mml);
		mathmlView.requestFocus();
	}
	
    /**
     * Builds the tabs once and returns the same pane afterwards. The change listener maps the
     * selected index to a refresh: 1 is LaTeX, 2 MathML, 3 SVG and 4 EPS, while index 0, the
     * editor, needs none. Reordering the addTab calls means changing these numbers too.
     */
    public JTabbedPane getEditArea()
    {
        if (editArea != null)
        {
            return editArea;
        }
        
        editArea = new JTabbedPane();
        editArea.addTab("Equation", this.getEditorTab());
        editArea.addTab("LaTeX", this.getLaTeXTab());
        editArea.addTab("MathML", this.getMathMLTab());
        editArea.addTab("SVG", this.getSVGTab());
        editArea.addTab("EPS", this.getEPSTab());
        editArea.addChangeListener(new ChangeListener()
        {
			public void stateChanged(ChangeEvent e) 
			{
				int ind=editArea.getSelectedIndex();
				
				// Example: picking the "SVG" tab gives index 3, which calls showSVG; that reads
				// getSVGData and fills svgView.
				if (ind==1)
					showLaTeX();
				else if (ind==2)
					showMathML();
				else if (ind==3)
					showSVG();
				else if (ind==4)
					showEPS();
			}
        });
        return editArea;
    }
	
    /**
     * Creates the editor with an EquationKit and attaches the caret listener. The listener keeps
     * the toolbar and any registered EditorStateListeners in step with the text at the caret.
     */
    protected JMathEditor createTextComponent()
   	{
    	edit = new JMathEditor();
		edit.setEditorKit(new EquationKit());
		
		edit.addCaretListener(new CaretListener()
		{
			public void caretUpdate(final CaretEvent e)
			{
				// The selection bounds are read first, so every listener receives the same start
				// and end.
				int start=edit.getSelectionStart();
				int end=edit.getSelectionEnd();
				
				EquationDocument doc = (EquationDocument) edit.getDocument();
				
				Color c=null;
				
				int pos=e.getDot();
		    		
		    	// The attributes come from the character before the caret, unless the caret is at
		    	// the start of its row. Example: in a row starting at offset 10, a caret at 14
		    	// reads the leaf at 13, while a caret at 10 reads the leaf at 10, since the row
		    	// has no earlier character.
		    	Element row = doc.getRowAt(pos);
		    	
		    	if (pos > row.getStartOffset())
		    		pos--;
		    	Element leaf = doc.getLeafElement(pos);
		    	AttributeSet at = leaf.getAttributes();
		    	
		    	// The leaf's resolving parent is taken as its named style; when there is none, the
		    	// name is the empty string.
		    	Style st = (Style) at.getAttribute(StyleConstants.ResolveAttribute);
		    	
		    	final String style = (st != null ? st.getName() : "");
		    	
		    	// The foreground color at the caret is shown on the color button and passed to the
		    	// listeners.
		    	c=StyleConstants.getForeground(at);
		    	
		    	colorCombo.setBackground(c); 
		    	
		    	// A name that matches no entry, such as the empty string, leaves the combo on its
		    	// previous choice. A match is selected with suppressStyleMenu raised, so the
		    	// combo's listener does not apply the style back to the selection.
		    	if (style != null)
		    	{
		    	  for (int i = 0; i < styleMenuItems.length; i++)
		    	   {
		    		if (styleMenuItems[i].name.equals(style))
		    		{
		    			suppressStyleMenu = true;
		    		    styleCombo.getModel().setSelectedItem(styleMenuItems[i]);
		    		    suppressStyleMenu = false;
		    		}
		    	   }
		    	}
		    	
		    	// A null list means no listeners, and the update ends after the toolbar. Otherwise
		    	// each listener gets start, end, color and style, in list order.
		    	ArrayList<EditorStateListener> esl=edit.getStateListenerList();
		    	
		    	if (esl==null)
		    		return;
		    	
		    	for (int i=0;i<esl.size();i++)
		    	{
		    		EditorStateListener li=esl.get(i);
		    		li.caretMoved(start, end, c, style);
		    	}
			}
		});
		
    	return edit;
   	}

    /**
     * Builds the left panel on the first call: a one-row grid places toolBar1 and toolBar2 as two
     * equal-width columns. It also runs createToolBar3, whose toolbar getTopToolbarPanel later
     * replaces.
     */
    protected JPanel getToolbarPanel()
    {
        if (toolBarPanel == null)
        {
            toolBarPanel = new JPanel(new GridLayout(1, 0, 0, 0));
            createToolBar1();
            createToolBar2();
            createToolBar3();
            toolBarPanel.add(toolBar1);
            toolBarPanel.add(toolBar2);
        }
        
        return toolBarPanel;
    }
    
    /**
     * Builds the top panel on the first call. It creates a fresh toolBar3 and shows it in a
     * one-column grid; showToolbar(3, ...) later removes it from this panel and adds it back.
     */
    protected JPanel getTopToolbarPanel()
    {
        if (topToolBarPanel == null)
        {
            topToolBarPanel = new JPanel(new GridLayout(0, 1, 0, 0));
            createToolBar3();
            topToolBarPanel.add(toolBar3);
        }
        
        return topToolBarPanel;
    }
    
	/**
	 * Builds the File, Edit, Options and Help menus. Each item's listener only forwards to a
	 * protected method, so a subclass can change a command by overriding that method.
	 */
	protected void createMenuBar()
	{
        menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.setMnemonic('F');
		// The action handlers below reach the editor through editCut() and the other edit methods.
		JMenu editMenu=new JMenu("Edit");
		editMenu.setMnemonic('E');
		JMenu options=new JMenu("Options");
		options.setMnemonic('O');
		JMenu help=new JMenu("Help");
		help.setMnemonic('H');
		
		JMenuItem fOpen=new JMenuItem("Open");
		fOpen.setMnemonic('O');
		fOpen.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				fileOpen();
			}
		});
		
		JMenuItem fNew=new JMenuItem("New");
		fNew.setMnemonic('N');
		fNew.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				fileNew();
			}
		});
		
		JMenuItem fSave=new JMenuItem("Save");
		fSave.setMnemonic('S');
		// Save, Print, Cut, Copy, Paste, Select All and Undo get Ctrl accelerators. The other
		// items have at most a mnemonic.
		fSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
		fSave.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				fileSave();
			}
		});
		
		JMenuItem fTest=new JMenuItem("Test");
		fTest.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				testEMF();
			}
		});
		
		JMenuItem fExport=new JMenuItem("Export");
		fExport.setMnemonic('E');
		fExport.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				fileExport();
			}
		});
		
		JMenuItem fPrint=new JMenuItem("Print");
		fPrint.setMnemonic('P');
		fPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));
		fPrint.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				filePrint();
			}
		});
		
		JMenuItem fClose=new JMenuItem("Close");
		fClose.setMnemonic('C');
		fClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				fileClose();
			}
		});
		
		JMenuItem fExit=new JMenuItem("Exit");
		fExit.setMnemonic('X');
		fExit.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				fileExit();
			}
		});
		
		// Items appear in the order they are added, not the order they were created: New, Open,
		// Close, Save, Export, Print, Exit, Test.
		file.add(fNew);
		file.add(fOpen);
		file.add(fClose);
		file.add(fSave);
		file.add(fExport);
		file.add(fPrint);
		file.add(fExit);
		file.add(fTest);
		
		JMenuItem fCut=new JMenuItem("Cut");
		fCut.setMnemonic('C');
		fCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
		fCut.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				editCut();
			}
		});
		
		JMenuItem fCopy=new JMenuItem("Copy");
		fCopy.setMnemonic('y');
		fCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
		fCopy.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				editCopy();
			}
		});
		
		JMenuItem fPaste=new JMenuItem("Paste");
		fPaste.setMnemonic('P');
		fPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
		fPaste.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				editPaste();
			}
		});
		
		JMenuItem fSelect=new JMenuItem("Select All");
		fSelect.setMnemonic('S');
		fSelect.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
		fSelect.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				editSelectAll();
			}
		});
		
		JMenuItem fUndo=new JMenuItem("Undo");
		fUndo.setMnemonic('U');
		fUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		fUndo.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				editUndo();
			}
		});
		
		JMenuItem fRedo=new JMenuItem("Redo");
		fRedo.setMnemonic('R');
		fRedo.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				editRedo();
			}
		});
		
		editMenu.add(fCut);
		editMenu.add(fCopy);
		editMenu.add(fPaste);
		editMenu.add(fSelect);
		editMenu.add(fUndo);
		editMenu.add(fRedo);
		
		JMenuItem fSize=new JMenuItem("Size settings");
		fSize.setMnemonic('S');
		
		fSize.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				optSizeSettings();
			}
		});
		
		JMenuItem fStyle=new JMenuItem("Style settings");
		fStyle.setMnemonic('t');

		fStyle.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				optStyleSettings();
			}
		});
		
		JMenuItem fKeyMap=new JMenuItem("Keyboard shortcuts");
		fKeyMap.setMnemonic('K');

		fKeyMap.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				optKeyMap();
			}
		});
		
		JMenuItem fImpex=new JMenuItem("Import/Export Settings");

		fImpex.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				optImpex();
			}
		});
		
		options.add(fSize);
		options.add(fStyle);
		options.add(fKeyMap);
		options.add(fImpex);
		
		JMenuItem fAbout=new JMenuItem("About");

		fAbout.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				helpAbout();
			}
		});
		
		help.add(fAbout);
		
		menuBar.add(file);
		menuBar.add(editMenu);
		menuBar.add(options);
		menuBar.add(help);
	}
	
	/**
	 * Only unlocks the document through the shared HTTP service; the window and the editor are
	 * left as they are.
	 */
	protected void fileClose()
	{
		Main.httpService.unlockDocument();
	}
	
	/**
	 * Lets the user pick a file and reads it into a fresh document of the kit. That document is
	 * installed only if reading succeeds, so on any error the editor keeps its current document.
	 */
	protected void fileOpen()
	{
        JFileChooser fChooser = new JFileChooser();
        
        fChooser.addChoosableFileFilter(mathmlFilter);
        fChooser.addChoosableFileFilter(texFilter);
        
        // This starting value differs from APPROVE_OPTION, so if the dialog throws, nothing is
        // read.
        int returnVal=-999;
        
        try
        {
        	returnVal = fChooser.showOpenDialog(EquationFrame.this);
        }
        catch (Exception ex)
        {
        }
        
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
        	fChooser.getSelectedFile();
            String filePath = fChooser.getSelectedFile().getPath();
            
            try
    		{
            	EquationDocument dnew = (EquationDocument) edit.getEditorKit()
            	.createDefaultDocument();
            	
        		// The extension is taken after the last dot of the whole path. Example:
        		// "C:\eq\sum.TeX" gives "TeX", which is read as LaTeX because the test ignores
        		// case. A path whose only dot is in a folder name yields text with a separator in
        		// it, and the file is refused.
        		int place=filePath.lastIndexOf(".");
        		String fType="";
        		
        		if (place >= 0)
        			fType=filePath.substring(place+1);

        		// Any other extension, such as html that the MathML filter lists, is refused and
        		// the current document is kept.
        		if (fType.equalsIgnoreCase("xhtml")) //mathml
        		{
        			((EquationKit)edit.getEditorKit()).read(filePath, dnew, 0);
        		}
        		else if (fType.equalsIgnoreCase("tex"))
        		{
        			((EquationKit)edit.getEditorKit()).readLaTeX(filePath, dnew, 0);
        		}
        		else
        			throw new IOException("Not an XHTML or LaTeX file: " + fChooser.getSelectedFile().getName());
        		
        		// The document is swapped only here, so a half-read file never reaches the editor.
        		edit.setDocument(dnew);
    		}
    		catch (Exception ex)
    		{
    			// The error is printed, and its message is shown as the dialog text.
    			ex.printStackTrace(System.err);
    			JOptionPane.showMessageDialog(null, ex.getMessage(),
    					"Reading error!", JOptionPane.ERROR_MESSAGE);
    		}
        }
	}
	
	/**
	 * Hands the work to the kit, which sets up the new document for this editor.
	 */
	protected void fileNew()
	{
		EquationKit kit=(EquationKit)edit.getEditorKit();
		
		kit.newDocument(edit);
	}
	
	/**
	 * Saves as MathML (XHTML) or LaTeX. With the accept-all filter off, getFileFilter returns one
	 * of the two Filter objects, which the cast below requires.
	 */
	protected void fileSave()
	{
        JFileChooser fChooser = new JFileChooser();
        
        fChooser.addChoosableFileFilter(mathmlFilter);
        fChooser.addChoosableFileFilter(texFilter);
        fChooser.setAcceptAllFileFilterUsed(false);
        
        int returnVal = fChooser.showSaveDialog(EquationFrame.this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
        	File file=fChooser.getSelectedFile();
            String filePath = fChooser.getSelectedFile().getPath();
            
            String fs=file.getName();
            
            // The extension comes from the file name only, not from the folder path.
            int place=fs.lastIndexOf(".");
            String fType="";
            
            if (place >= 0)
            	fType=fs.substring(place+1);
            
            Filter filter=(Filter)fChooser.getFileFilter();
            
            // The chosen filter decides the format. Example: "eq.txt" saved with the LaTeX filter
            // becomes "eq.txt.tex", while "eq.TEX" is kept because the comparison ignores case.
            if (!fType.equalsIgnoreCase(filter.getExt()))
            {
            	fType=filter.getExt();
                filePath += "." + fType;
            }
            
            try
            {
			   EquationDocument doc = (EquationDocument) edit.getDocument();
			   // Only "xhtml" and "tex" are written, whatever the case of the name's extension.
			   if (fType.equalsIgnoreCase("xhtml"))
			   {
			     // try-with-resources closes the writer even when the kit's write throws; the
			     // exception then reaches the catch below.
			     try (FileWriter out = new FileWriter(filePath))
			     {
			       EquationKit kit = (EquationKit)edit.getEditorKit();
			       kit.write(out, doc);
			     }
			   }
			   else if (fType.equalsIgnoreCase("tex"))
			   {
				   try (FileWriter out = new FileWriter(filePath))
				   {
				     EquationKit kit = (EquationKit)edit.getEditorKit();
				     kit.writeLaTeX(out, doc);
				   }
			   }
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, ex.getMessage(),
						"Writing error!", JOptionPane.ERROR_MESSAGE);
			}
        }
	}
	
	/**
	 * Exports to RTF, SVG, EMF, PNG or EPS, using the same extension rule as fileSave. Text
	 * formats go through a FileWriter, while EMF and PNG are written as bytes through a
	 * FileOutputStream.
	 */
	protected void fileExport()
	{
        JFileChooser fChooser = new JFileChooser();
        
        fChooser.addChoosableFileFilter(rtfFilter);
        fChooser.addChoosableFileFilter(svgFilter);
        fChooser.addChoosableFileFilter(emfFilter);
        fChooser.addChoosableFileFilter(pngFilter);
        fChooser.addChoosableFileFilter(epsFilter);
        fChooser.setAcceptAllFileFilterUsed(false);

        int returnVal = fChooser.showSaveDialog(EquationFrame.this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
        	File file=fChooser.getSelectedFile();
            String filePath = fChooser.getSelectedFile().getPath();
            
            String fs=file.getName();
            
            int place=fs.lastIndexOf(".");
            String fType="";
            
            if (place >= 0)
            	fType=fs.substring(place+1);
            
            // With the accept-all filter off, this cast always gets one of the five export
            // filters.
            Filter filter=(Filter)fChooser.getFileFilter();
            
            if (!fType.equalsIgnoreCase(filter.getExt()))
            {
            	fType=filter.getExt();
                filePath += "." + fType;
            }
            
            try
            {
			   EquationDocument doc = (EquationDocument) edit.getDocument();
			   
			   if (fType.equalsIgnoreCase("svg"))
			   {
			     try (FileWriter out = new FileWriter(filePath))
			     {
			       EquationKit kit = (EquationKit)edit.getEditorKit();
			       kit.writeSVG(out, doc, edit);
			     }
			   }
			   else if (fType.equalsIgnoreCase("emf"))
			   {
			     try (FileOutputStream out = new FileOutputStream(filePath))
			     {
			       EquationKit kit = (EquationKit)edit.getEditorKit();
			       kit.writeEMF(out, doc, edit);
			     }
				 System.out.println("A="+edit.getAlignment());
			   }
			   else if (fType.equalsIgnoreCase("eps"))
			   {
			     try (FileWriter out = new FileWriter(filePath))
			     {
			       EquationKit kit = (EquationKit)edit.getEditorKit();
			       kit.writeEPS(out, doc, edit);
			     }
			   }
			   else if (fType.equalsIgnoreCase("rtf"))
			   {
			     try (FileWriter out = new FileWriter(filePath))
			     {
			       EquationKit kit = (EquationKit)edit.getEditorKit();
			       kit.writeRTF(out, doc, edit);
			     }
			   }
			   else if (fType.equalsIgnoreCase("tex"))
			   {
				   try (FileWriter out = new FileWriter(filePath))
				   {
				     EquationKit kit = (EquationKit)edit.getEditorKit();
				     kit.writeLaTeX(out, doc);
				   }
			   }
			   else if (fType.equalsIgnoreCase("png"))
			   {
				   try (FileOutputStream out = new FileOutputStream(filePath))
				   {
				     EquationKit kit = (EquationKit)edit.getEditorKit();
				     // PNG is rendered at the fixed resolution EquationKit.PNG_DPI.
				     kit.writePNG(out, doc, edit, EquationKit.PNG_DPI);
				   }
			   }
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, ex.getMessage(),
						"Writing error!", JOptionPane.ERROR_MESSAGE);
			}
        }
	}
	
	/**
	 * Writes the current document as EMF to a fixed path. Any exception is only printed to
	 * standard output; no dialog is shown.
	 */
	protected void testEMF()
	{
		try
		{
			FileOutputStream out = new FileOutputStream("c:\\temp\\emfplus2.emf");
			EquationKit kit = (EquationKit)edit.getEditorKit();
			kit.writeEMF(out, (EquationDocument) edit.getDocument(), edit);
			out.close();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Printing is handed entirely to the editor's print method.
	 */
	protected void filePrint()
	{
		edit.print();
	}
	
	/**
	 * Ends the process at once, without the lock check that handleWindowClosing makes.
	 */
	protected void fileExit()
	{
		System.exit(0);
	}
	
	/**
	 * The Edit menu commands forward to the editor's own cut, copy, paste and select-all.
	 */
	protected void editCut()
	{
		edit.cut();
	}
	
	protected void editCopy()
	{
		edit.copy();
	}
	
	protected void editPaste()
	{
		edit.paste();
	}
	
	protected void editSelectAll()
	{
		edit.selectAll();
	}
	
	/**
	 * Undo is posted to the event queue and runs after the current event finishes, whereas Redo
	 * below runs at once.
	 */
	protected void editUndo()
	{
		SwingUtilities.invokeLater(new Runnable()
        {
			public void run()
			{
				edit.undo();

			}
        });
	}
	
	protected void editRedo()
	{
		edit.redo();
	}
	
	/**
	 * Each option dialog follows the same order: create, init, pack, center on this frame, then
	 * show. Packing first means the dialog has its packed size when Utils.centerDialog is called.
	 */
	protected void optStyleSettings()
	{
		StyleDialog dialog = new StyleDialog();
        // The style and import/export dialogs also get this frame in init; the size and key-map
        // dialogs get only the editor.
        dialog.init(EquationFrame.this,edit);
        dialog.pack();
        Utils.centerDialog(EquationFrame.this, dialog,0,0);
        dialog.setVisible(true);
	}
	
	protected void optSizeSettings()
	{
		SettingsDialog dialog = new SettingsDialog();
        dialog.init(edit);
        dialog.pack();
        Utils.centerDialog(EquationFrame.this, dialog,0,0);
        dialog.setVisible(true);
	}
	
	protected void optKeyMap()
	{
		KeyMapDialog dialog = new KeyMapDialog();
        dialog.init(edit);
        dialog.pack();
        Utils.centerDialog(EquationFrame.this, dialog,0,0);
        dialog.setVisible(true);
	}
	
	protected void optImpex()
	{
		ImportExportSettingsDialog dialog = new ImportExportSettingsDialog();
        dialog.init(EquationFrame.this,edit);
        dialog.pack();
        Utils.centerDialog(EquationFrame.this, dialog,0,0);
        dialog.setVisible(true);
	}
	
	/**
	 * The About dialog is modal, so setVisible blocks until it is closed.
	 */
	protected void helpAbout()
	{
		AboutDialog dialog = new AboutDialog();
        dialog.setModal(true);
        dialog.init();
        dialog.pack();
        Utils.centerDialog(EquationFrame.this, dialog,0,0);
        dialog.setVisible(true);
	}
	
    /**
     * The values array is rebuilt on every call but used only on the first, when the combo is
     * made. The starting value is the editor zoom as a percent of DEFAULT_ZOOM, cut to an int: a
     * factor of 1.5 times DEFAULT_ZOOM selects 150. A percent that is not in the list, such as
     * 110, matches no item, and the non-editable combo ignores it.
     */
    protected JComboBox getZoomBox()
    {
        Integer[] values=new Integer[]
        {
        		800,700,600,500,400,350,300,280,250,200,180,150,120,100,
        		90,75,50,25
        };
        
        if (zoomBox == null)
        {
        	zoomBox = new JComboBox(values);
        	
        	zoomBox.setSelectedItem((int)(edit.getZoomFactor() * 100.0/JMathEditor.DEFAULT_ZOOM));
            // The listener is added after the first selection, so setting the starting value does
            // not change the zoom. Picking 75 sets the factor to 0.75 times DEFAULT_ZOOM, then
            // repaints the editor and gives it focus.
            zoomBox
                    .addActionListener(new ActionListener()
                    {
                        public void actionPerformed(final ActionEvent e)
                        {
    		                Integer val=(Integer)zoomBox.getSelectedItem();
    		                edit.setZoomFactor(JMathEditor.DEFAULT_ZOOM * val/100.0);
    		                edit.repaint();
    		                edit.requestFocus();
                        }
                    });
        }
        
        return zoomBox;
    }

	/**
	 * Builds the left column of palettes: fences, fractions and roots, scripts, embellishments,
	 * spaces, short arrows, two Greek sets, arrows and shapes.
	 */
	protected void createToolBar1()
    {
        toolBar1 = new JToolBar(JToolBar.VERTICAL);
        toolBar1.setFloatable(false);
        toolBar1.add(getFenceGrp());
        toolBar1.add(getFractionGrp());
        toolBar1.add(getSubSupGrp());
        toolBar1.add(getEmbellishGrp());
        toolBar1.add(getSpaceGrp());
        toolBar1.add(getShortArrowGrp());
        toolBar1.add(getSymbolGrkGrp());
        toolBar1.add(getSymbolGrkLargeGrp());
        toolBar1.add(getSymbolArrowGrp());
        toolBar1.add(getSymbolShapeGrp());
    }
	
	/**
	 * Builds the right column: long arrows, large operators, integrals, over symbols, matrices,
	 * letters, two operator palettes and two function palettes.
	 */
	protected void createToolBar2()
    {
        toolBar2 = new JToolBar(JToolBar.VERTICAL);
        toolBar2.setFloatable(false);
        toolBar2.add(getLongArrowGrp());
        toolBar2.add(getLargeOpGrp());
        toolBar2.add(getIntegralGrp());
        toolBar2.add(getOverSymbolGrp());
        toolBar2.add(getMatrixGrp());
        toolBar2.add(getSymbolLetterGrp());
        toolBar2.add(getSymbolOpGrp());
        toolBar2.add(getSymbolOpGrp2());
        toolBar2.add(getFunctionGrp());
        toolBar2.add(getFunctionGrp2());
    }
	
	/**
	 * Builds a horizontal toolbar with the labeled style combo, zoom box and color button, packed
	 * to the left with no gaps. Each call makes a new toolbar, but the three controls come from
	 * lazy getters, so the same instances move into it.
	 */
	protected void createToolBar3()
    {
        toolBar3 = new JToolBar(JToolBar.HORIZONTAL);
        toolBar3.setFloatable(false);
        toolBar3.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        toolBar3.add(new JLabel("Style:"));
        toolBar3.add(getStyleCombo());
        toolBar3.addSeparator(new Dimension(20, 20));
        toolBar3.add(new JLabel("Zoom(%):"));
        toolBar3.add(getZoomBox());
        toolBar3.addSeparator(new Dimension(20, 20));
        toolBar3.add(new JLabel("Color:"));
        toolBar3.add(getColorCombo());
    }
	
	/**
	 * Toggles a toolbar by number. 2 hides or shows toolBar2, 3 removes toolBar3 from the top
	 * panel or adds it back, and any other number acts on toolBar1.
	 */
	public void showToolbar(int no, boolean value)
	{
		JToolBar tb=toolBar1;
		
		if (no==2)
			tb=toolBar2;
		else if (no==3)
		{
			// toolBar3 is removed rather than hidden, so the panel gives up its height. revalidate
			// and repaint make the change show at once.
			if (!value)
				getTopToolbarPanel().remove(this.toolBar3);
			else
				getTopToolbarPanel().add(this.toolBar3);
			getTopToolbarPanel().revalidate();
			getTopToolbarPanel().repaint();
				
			return;
		}

		tb.setVisible(value);
	}
	
	/**
	 * Builds a 20 by 20 button that starts black; a click opens the color picker under it.
	 */
	protected JButton getColorCombo()
	{
		if (colorCombo != null)
			return colorCombo;
		
		colorCombo=new JButton(" ");
		
		colorCombo.setMinimumSize(new Dimension(20,20));
		colorCombo.setPreferredSize(new Dimension(20,20));
		colorCombo.setBackground(Color.black); 
		
		colorCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				onSetFontColor();
			}
		});

		return colorCombo;
	}
	
	/**
	 * Created once. Index 0, Auto, is selected before the listener is added, so no style is
	 * applied at start.
	 */
	protected JComboBox getStyleCombo()
	{
		if (styleCombo!=null)
			return styleCombo;
		
		styleCombo=new JComboBox(styleMenuItems);
		styleCombo.setMaximumSize(new Dimension(100,20));
		styleCombo.setSelectedIndex(0);
		styleCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
		        EquationDocument doc = (EquationDocument)edit.getDocument();
		        
		        doc.getStyleAt(edit.getCaretPosition());
		        
		        // The selected index works as an index into styleMenuItems because the combo was
		        // built from that array.
		        String style = styleMenuItems[styleCombo.getSelectedIndex()].name;

		        if (!suppressStyleMenu)
		        {
		           edit.setSelectionStyle(style);
		           edit.requestFocus();
		        }
			}
		});
		return styleCombo;
	}

	/**
	 * Fence palette button; a click pops the fence menu up just below the button, with their left
	 * edges aligned.
	 */
	protected JButton getFenceGrp()
	{
		if (fenceGrp==null)
		{
			fenceGrp=new JButton(getIcon("grp_fence"));
			fenceGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					// getFenceMenu builds the menu only on the first click; later clicks reuse it.
					getFenceMenu().show(fenceGrp, 0, fenceGrp.getHeight());
				}
			});
		}
		
		return fenceGrp;
	}
	
	protected JButton getFractionGrp()
	{
		if (fractionGrp==null)
		{
			fractionGrp=new JButton(getIcon("grp_fraction"));
			fractionGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getFractionMenu().show(fractionGrp, 0, fractionGrp.getHeight());
				}
			});
		}
		
		return fractionGrp;
	}
	
	protected JButton getSubSupGrp()
	{
		if (subSupGrp==null)
		{
			subSupGrp=new JButton(getIcon("grp_subsup"));
			subSupGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSubSupMenu().show(subSupGrp, 0, subSupGrp.getHeight());
				}
			});
		}
		
		return subSupGrp;
	}
	
	protected JButton getEmbellishGrp()
	{
		if (embellishGrp==null)
		{
			embellishGrp=new JButton(getIcon("grp_embellish"));
			embellishGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getEmbellishMenu().show(embellishGrp, 0, embellishGrp.getHeight());
				}
			});
		}
		
		return embellishGrp;
	}
	
	protected JButton getShortArrowGrp()
	{
		if (shortArrowGrp==null)
		{
			shortArrowGrp=new JButton(getIcon("grp_shortarrow"));
			shortArrowGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getShortArrowMenu().show(shortArrowGrp, 0, shortArrowGrp.getHeight());
				}
			});
		}
		
		return shortArrowGrp;
	}
	
	protected JButton getLongArrowGrp()
	{
		if (longArrowGrp==null)
		{
			longArrowGrp=new JButton(getIcon("grp_long_arrow"));
			longArrowGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getLongArrowMenu().show(longArrowGrp, 0, longArrowGrp.getHeight());
				}
			});
		}
		
		return longArrowGrp;
	}
	
	protected JButton getLargeOpGrp()
	{
		if (largeOpGrp==null)
		{
			largeOpGrp=new JButton(getIcon("grp_largeop"));
			largeOpGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getLargeOpMenu().show(largeOpGrp, 0, largeOpGrp.getHeight());
				}
			});
		}
		
		return largeOpGrp;
	}
	
	protected JButton getIntegralGrp()
	{
		if (integralGrp==null)
		{
			integralGrp=new JButton(getIcon("grp_integral"));
			integralGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getIntegralMenu().show(integralGrp, 0, integralGrp.getHeight());
				}
			});
		}
		
		return integralGrp;
	}
	
	protected JButton getOverSymbolGrp()
	{
		if (overSymbolGrp==null)
		{
			overSymbolGrp=new JButton(getIcon("grp_oversymbol"));
			overSymbolGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getOverSymbolMenu().show(overSymbolGrp, 0, overSymbolGrp.getHeight());
				}
			});
		}
		
		return overSymbolGrp;
	}
	
	protected JButton getMatrixGrp()
	{
		if (matrixGrp==null)
		{
			matrixGrp=new JButton(getIcon("grp_matrix"));
			matrixGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getMatrixMenu().show(matrixGrp, 0, matrixGrp.getHeight());
				}
			});
		}
		
		return matrixGrp;
	}
	
	protected JButton getSpaceGrp()
	{
		if (spaceGrp==null)
		{
			spaceGrp=new JButton(getIcon("grp_space"));
			spaceGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSpaceMenu().show(spaceGrp, 0, spaceGrp.getHeight());
				}
			});
		}
		
		return spaceGrp;
	}

	protected JButton getSymbolGrkGrp()
	{
		if (symbolGrkGrp==null)
		{
			symbolGrkGrp=new JButton(getIcon("grp_grksmall"));
			symbolGrkGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSymbolGrkMenu().show(symbolGrkGrp, 0, symbolGrkGrp.getHeight());
				}
			});
		}
		
		return symbolGrkGrp;
	}
	
	protected JButton getSymbolGrkLargeGrp()
	{
		if (symbolGrkLargeGrp==null)
		{
			symbolGrkLargeGrp=new JButton(getIcon("grp_grklarge"));
			symbolGrkLargeGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSymbolGrkLargeMenu().show(symbolGrkLargeGrp, 0, symbolGrkLargeGrp.getHeight());
				}
			});
		}
		
		return symbolGrkLargeGrp;
	}
	
	protected JButton getSymbolArrowGrp()
	{
		if (symbolArrowGrp==null)
		{
			symbolArrowGrp=new JButton(getIcon("grp_symbol_arrow"));
			symbolArrowGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSymbolArrowMenu().show(symbolArrowGrp, 0, symbolArrowGrp.getHeight());
				}
			});
		}
		
		return symbolArrowGrp;
	}
	
	protected JButton getSymbolShapeGrp()
	{
		if (symbolShapeGrp==null)
		{
			symbolShapeGrp=new JButton(getIcon("grp_symbol_shape"));
			symbolShapeGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSymbolShapeMenu().show(symbolShapeGrp, 0, symbolShapeGrp.getHeight());
				}
			});
		}
		
		return symbolShapeGrp;
	}
	
	protected JButton getSymbolOpGrp()
	{
		if (symbolOpGrp==null)
		{
			symbolOpGrp=new JButton(getIcon("grp_symbol_op"));
			symbolOpGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSymbolOpMenu().show(symbolOpGrp, 0, symbolOpGrp.getHeight());
				}
			});
		}
		
		return symbolOpGrp;
	}
	
	protected JButton getSymbolOpGrp2()
	{
		if (symbolOpGrp2==null)
		{
			symbolOpGrp2=new JButton(getIcon("grp_symbol_op2"));
			symbolOpGrp2.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					// The second operator button opens the menu holding the rest of actSymbolOp.
					getSymbolOpMenu2().show(symbolOpGrp2, 0, symbolOpGrp2.getHeight());
				}
			});
		}
		
		return symbolOpGrp2;
	}
	
	protected JButton getSymbolLetterGrp()
	{
		if (symbolLetterGrp==null)
		{
			symbolLetterGrp=new JButton(getIcon("grp_letter"));
			symbolLetterGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getSymbolLetterMenu().show(symbolLetterGrp, 0, symbolLetterGrp.getHeight());
				}
			});
		}
		
		return symbolLetterGrp;
	}
	
	protected JButton getFunctionGrp()
	{
		if (functionGrp==null)
		{
			functionGrp=new JButton(getIcon("grp_function"));
			functionGrp.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					getFunctionMenu().show(functionGrp,0,functionGrp.getHeight());
				}
			});
		}
		return functionGrp;
	}
	
	protected JButton getFunctionGrp2()
	{
		if (functionGrp2==null)
		{
			functionGrp2=new JButton(getIcon("grp_function2"));
			functionGrp2.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					// Opens the second function palette, which holds rows 6 to 13.
					getFunctionMenu2().show(functionGrp2,0,functionGrp2.getHeight());
				}
			});
		}
		return functionGrp2;
	}
	
	/**
	 * A three-column grid with one item for each entry of EquationKit.actFence, in array order.
	 */
	protected JPopupMenu getFenceMenu()
	{
		if (fenceMenu==null)
		{
			fenceMenu = new JPopupMenu();
			fenceMenu.setLayout(new GridLayout(0,3));
			
			for (int i=0;i<EquationKit.actFence.length;i++)
				fenceMenu.add(EquationKit.actFence[i]);
			
			setIconOnly(fenceMenu);
		}
		
		return fenceMenu;
	}
	
	/**
	 * Turns each item that has an icon into an icon-only cell. The action's text is hidden and the
	 * item is sized to its icon plus 15 pixels each way, so a 24 by 24 icon gives a 39 by 39 cell.
	 * Items without icons keep their text. The cast needs every child to be a JMenuItem.
	 */
	protected void setIconOnly(JPopupMenu menu)
	{
		for (int i=0;i<menu.getComponentCount();i++)
		{
			JMenuItem item=(JMenuItem)menu.getComponent(i);
			if (item.getIcon()!=null)
			{
				item.setHideActionText(true);
				item.setIconTextGap(0);
				Icon ico=item.getIcon();
				int w=ico.getIconWidth()+15,h=ico.getIconHeight()+15;
				item.setMinimumSize(new Dimension(w,h));
				item.setPreferredSize(new Dimension(w,h));
			}
		}
		// pack makes the pop-up take on the new sizes of its items.
		menu.pack();
	}
	
	/**
	 * Nine items in two columns, giving five rows: six fraction forms, then three root forms.
	 */
	protected JPopupMenu getFractionMenu()
	{
		if (fractionMenu==null)
		{
			fractionMenu =new JPopupMenu();
			fractionMenu.setLayout(new GridLayout(0,2));
			fractionMenu.add(EquationKit.actFractionFraction);
			fractionMenu.add(EquationKit.actFractionDivision);
			fractionMenu.add(EquationKit.actFractionDivisionNoBar);
			fractionMenu.add(EquationKit.actFractionSlashFraction);
			fractionMenu.add(EquationKit.actFractionSmallDivision);
			fractionMenu.add(EquationKit.actFractionSmallFraction);
			
			fractionMenu.add(EquationKit.actRootRoot);
			fractionMenu.add(EquationKit.actRootRootN);
			fractionMenu.add(EquationKit.actRootLongDivision);
			setIconOnly(fractionMenu);
		}
		
		return fractionMenu;
	}
	
	/**
	 * Eighteen items in three columns, six rows in all: four triples of sub, super and both forms,
	 * then two triples of over, under and both.
	 */
	protected JPopupMenu getSubSupMenu()
	{
		if (subSupMenu==null)
		{
			subSupMenu=new JPopupMenu();
			subSupMenu.setLayout(new GridLayout(0,3));
			
			subSupMenu.add(EquationKit.actSubSupSub);
			subSupMenu.add(EquationKit.actSubSupSuper);
			subSupMenu.add(EquationKit.actSubSupSubSuper);
			subSupMenu.add(EquationKit.actSubSupSubOnly);
			subSupMenu.add(EquationKit.actSubSupSuperOnly);
			subSupMenu.add(EquationKit.actSubSupSubSuperOnly);
			subSupMenu.add(EquationKit.actSubSupLeftSubOnly);
			subSupMenu.add(EquationKit.actSubSupLeftSuperOnly);
			subSupMenu.add(EquationKit.actSubSupLeftSubSuperOnly);
			subSupMenu.add(EquationKit.actSubSupSubLarge);
			subSupMenu.add(EquationKit.actSubSupSuperLarge);
			subSupMenu.add(EquationKit.actSubSupSubSuperLarge);
			subSupMenu.add(EquationKit.actOverUnderOver);
			subSupMenu.add(EquationKit.actOverUnderUnder);
			subSupMenu.add(EquationKit.actOverUnderOverUnder);
			subSupMenu.add(EquationKit.actOverUnderOverLarge);
			subSupMenu.add(EquationKit.actOverUnderUnderLarge);
			subSupMenu.add(EquationKit.actOverUnderOverUnderLarge);
			setIconOnly(subSupMenu);
		}
		return subSupMenu;
	}
	
	/**
	 * Twenty-seven embellishments in three columns, giving nine rows. The groups of four and the
	 * final group of seven do not line up with the columns.
	 */
	protected JPopupMenu getEmbellishMenu()
	{
		if (embellishMenu==null)
		{
			embellishMenu=new JPopupMenu();
			embellishMenu.setLayout(new GridLayout(0,3));
			
			embellishMenu.add(EquationKit.actEmbellishedTopBar);
			embellishMenu.add(EquationKit.actEmbellishedTopDoubleBar);
			embellishMenu.add(EquationKit.actEmbellishedBottomBar);
			embellishMenu.add(EquationKit.actEmbellishedBottomDoubleBar);
			
			embellishMenu.add(EquationKit.actEmbellishedTopCurly);
			embellishMenu.add(EquationKit.actEmbellishedMiddleCurlyUp);
			embellishMenu.add(EquationKit.actEmbellishedMiddleCurlyDn);
			embellishMenu.add(EquationKit.actEmbellishedBottomCurly);
			
			embellishMenu.add(EquationKit.actEmbellishedTopPrnt);
			embellishMenu.add(EquationKit.actEmbellishedMiddlePrntUp);
			embellishMenu.add(EquationKit.actEmbellishedMiddlePrntDn);
			embellishMenu.add(EquationKit.actEmbellishedBottomPrnt);
			
			embellishMenu.add(EquationKit.actEmbellishedTopBracket);
			embellishMenu.add(EquationKit.actEmbellishedMiddleBracketUp);
			embellishMenu.add(EquationKit.actEmbellishedMiddleBracketDn);
			embellishMenu.add(EquationKit.actEmbellishedBottomBracket);
			
			embellishMenu.add(EquationKit.actEmbellishedTopTilde);
			embellishMenu.add(EquationKit.actEmbellishedTopConstRamp);
			embellishMenu.add(EquationKit.actEmbellishedTopRamp);
			embellishMenu.add(EquationKit.actEmbellishedTopTriangle);
			
			embellishMenu.add(EquationKit.actEmbellishedTopCross);
			embellishMenu.add(EquationKit.actEmbellishedTopCrossHoriz);
			embellishMenu.add(EquationKit.actEmbellishedTopCrossHorizDouble);
			embellishMenu.add(EquationKit.actEmbellishedTopCrossVert);
			embellishMenu.add(EquationKit.actEmbellishedTopCrossVertDouble);
			embellishMenu.add(EquationKit.actEmbellishedTopCrossSlash);
			embellishMenu.add(EquationKit.actEmbellishedTopCrossBackSlash);
			
			setIconOnly(embellishMenu);
		}
		
		return embellishMenu;
	}
	
	/**
	 * Ten arrows in two columns: five placed over the argument, then five placed under it.
	 */
	protected JPopupMenu getShortArrowMenu()
	{
		if (shortArrowMenu==null)
		{
			shortArrowMenu= new JPopupMenu();
			shortArrowMenu.setLayout(new GridLayout(0,2));
			
			shortArrowMenu.add(EquationKit.actEmbellishedTopShortLeftArrow);
			shortArrowMenu.add(EquationKit.actEmbellishedTopShortRightArrow);
			
			shortArrowMenu.add(EquationKit.actEmbellishedTopShortLeftRightArrow);
			shortArrowMenu.add(EquationKit.actEmbellishedTopShortLeftSingleArrow);
			shortArrowMenu.add(EquationKit.actEmbellishedTopShortRightSingleArrow);
			
			shortArrowMenu.add(EquationKit.actEmbellishedBottomShortLeftArrow);
			shortArrowMenu.add(EquationKit.actEmbellishedBottomShortRightArrow);
			
			shortArrowMenu.add(EquationKit.actEmbellishedBottomShortLeftRightArrow);
			shortArrowMenu.add(EquationKit.actEmbellishedBottomShortLeftSingleArrow);
			shortArrowMenu.add(EquationKit.actEmbellishedBottomShortRightSingleArrow);
			
			setIconOnly(shortArrowMenu);
		}
		
		return shortArrowMenu;
	}
	
	/**
	 * Thirty items in ten columns, one row each for the top, bottom and middle positions. Each row
	 * holds the same ten arrow kinds in the same order.
	 */
	protected JPopupMenu getLongArrowMenu()
	{
		if (longArrowMenu==null)
		{
			longArrowMenu= new JPopupMenu();
			longArrowMenu.setLayout(new GridLayout(0,10));
			
			longArrowMenu.add(EquationKit.actEmbellishedTopLongLeftArrow);
            longArrowMenu.add(EquationKit.actEmbellishedTopLongRightArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedTopLongLeftRightArrow);
            longArrowMenu.add(EquationKit.actEmbellishedTopLongLongArrow);
            longArrowMenu.add(EquationKit.actEmbellishedTopLongShortArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedTopLongLongSingleArrow);
            longArrowMenu.add(EquationKit.actEmbellishedTopLongShortSingleArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedTopLongLeftDuoArrow);
            longArrowMenu.add(EquationKit.actEmbellishedTopLongRightDuoArrow);
            longArrowMenu.add(EquationKit.actEmbellishedTopLongLeftRightDuoArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongLeftArrow);
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongRightArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongLeftRightArrow);
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongLongArrow);
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongShortArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongLongSingleArrow);
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongShortSingleArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongLeftDuoArrow);
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongRightDuoArrow);
            longArrowMenu.add(EquationKit.actEmbellishedBottomLongLeftRightDuoArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongLeftArrow);
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongRightArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongLeftRightArrow);
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongLongArrow);
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongShortArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongLongSingleArrow);
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongShortSingleArrow);
            
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongLeftDuoArrow);
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongRightDuoArrow);
            longArrowMenu.add(EquationKit.actEmbellishedMiddleLongLeftRightDuoArrow);
			
            setIconOnly(longArrowMenu);
		}
		
		return longArrowMenu;
	}
	
	/**
	 * Seven operators with seven limit variants each, giving a 7 by 7 grid. Each row is one
	 * operator, with none, sub, sup, sub-sup, over, under and over-under.
	 */
	protected JPopupMenu getLargeOpMenu()
	{
		if (largeOpMenu==null)
		{
			largeOpMenu=new JPopupMenu();
			largeOpMenu.setLayout(new GridLayout(0,7));
			
			largeOpMenu.add(EquationKit.actSumWithNone);
			largeOpMenu.add(EquationKit.actSumWithSub);
			largeOpMenu.add(EquationKit.actSumWithSup);
			largeOpMenu.add(EquationKit.actSumWithSubSup);
			largeOpMenu.add(EquationKit.actSumWithOver);
			largeOpMenu.add(EquationKit.actSumWithUnder);
			largeOpMenu.add(EquationKit.actSumWithOverUnder);

			largeOpMenu.add(EquationKit.actProductWithNone);
			largeOpMenu.add(EquationKit.actProductWithSub);
			largeOpMenu.add(EquationKit.actProductWithSup);
			largeOpMenu.add(EquationKit.actProductWithSubSup);
			largeOpMenu.add(EquationKit.actProductWithOver);
			largeOpMenu.add(EquationKit.actProductWithUnder);
			largeOpMenu.add(EquationKit.actProductWithOverUnder);

			largeOpMenu.add(EquationKit.actCoproductWithNone);
			largeOpMenu.add(EquationKit.actCoproductWithSub);
			largeOpMenu.add(EquationKit.actCoproductWithSup);
			largeOpMenu.add(EquationKit.actCoproductWithSubSup);
			largeOpMenu.add(EquationKit.actCoproductWithOver);
			largeOpMenu.add(EquationKit.actCoproductWithUnder);
			largeOpMenu.add(EquationKit.actCoproductWithOverUnder);

			largeOpMenu.add(EquationKit.actUnionWithNone);
			largeOpMenu.add(EquationKit.actUnionWithSub);
			largeOpMenu.add(EquationKit.actUnionWithSup);
			largeOpMenu.add(EquationKit.actUnionWithSubSup);
			largeOpMenu.add(EquationKit.actUnionWithOver);
			largeOpMenu.add(EquationKit.actUnionWithUnder);
			largeOpMenu.add(EquationKit.actUnionWithOverUnder);
			
			largeOpMenu.add(EquationKit.actIntersectWithNone);
			largeOpMenu.add(EquationKit.actIntersectWithSub);
			largeOpMenu.add(EquationKit.actIntersectWithSup);
			largeOpMenu.add(EquationKit.actIntersectWithSubSup);
			largeOpMenu.add(EquationKit.actIntersectWithOver);
			largeOpMenu.add(EquationKit.actIntersectWithUnder);
			largeOpMenu.add(EquationKit.actIntersectWithOverUnder);
			
			largeOpMenu.add(EquationKit.actAndWithNone);
			largeOpMenu.add(EquationKit.actAndWithSub);
			largeOpMenu.add(EquationKit.actAndWithSup);
			largeOpMenu.add(EquationKit.actAndWithSubSup);
			largeOpMenu.add(EquationKit.actAndWithOver);
			largeOpMenu.add(EquationKit.actAndWithUnder);
			largeOpMenu.add(EquationKit.actAndWithOverUnder);
			
			largeOpMenu.add(EquationKit.actOrWithNone);
			largeOpMenu.add(EquationKit.actOrWithSub);
			largeOpMenu.add(EquationKit.actOrWithSup);
			largeOpMenu.add(EquationKit.actOrWithSubSup);
			largeOpMenu.add(EquationKit.actOrWithOver);
			largeOpMenu.add(EquationKit.actOrWithUnder);
			largeOpMenu.add(EquationKit.actOrWithOverUnder);
			
			setIconOnly(largeOpMenu);
		}
		
		return largeOpMenu;
	}
	
	/**
	 * Uses the same seven-variant rows as the large-operator menu, for eight integral kinds, so
	 * the grid has eight rows.
	 */
	protected JPopupMenu getIntegralMenu()
	{
		if (integralMenu==null)
		{
			integralMenu = new JPopupMenu();
			integralMenu.setLayout(new GridLayout(0,7));
			
			integralMenu.add(EquationKit.actIntegralWithNone);
			integralMenu.add(EquationKit.actIntegralWithSub);
			integralMenu.add(EquationKit.actIntegralWithSup);
			integralMenu.add(EquationKit.actIntegralWithSubSup);
			integralMenu.add(EquationKit.actIntegralWithOver);
			integralMenu.add(EquationKit.actIntegralWithUnder);
			integralMenu.add(EquationKit.actIntegralWithOverUnder);

			integralMenu.add(EquationKit.actDoubleIntegralWithNone);
			integralMenu.add(EquationKit.actDoubleIntegralWithSub);
			integralMenu.add(EquationKit.actDoubleIntegralWithSup);
			integralMenu.add(EquationKit.actDoubleIntegralWithSubSup);
			integralMenu.add(EquationKit.actDoubleIntegralWithOver);
			integralMenu.add(EquationKit.actDoubleIntegralWithUnder);
			integralMenu.add(EquationKit.actDoubleIntegralWithOverUnder);

			integralMenu.add(EquationKit.actTripleIntegralWithNone);
			integralMenu.add(EquationKit.actTripleIntegralWithSub);
			integralMenu.add(EquationKit.actTripleIntegralWithSup);
			integralMenu.add(EquationKit.actTripleIntegralWithSubSup);
			integralMenu.add(EquationKit.actTripleIntegralWithOver);
			integralMenu.add(EquationKit.actTripleIntegralWithUnder);
			integralMenu.add(EquationKit.actTripleIntegralWithOverUnder);
			
			integralMenu.add(EquationKit.actLineIntegralWithNone);
			integralMenu.add(EquationKit.actLineIntegralWithSub);
			integralMenu.add(EquationKit.actLineIntegralWithSup);
			integralMenu.add(EquationKit.actLineIntegralWithSubSup);
			integralMenu.add(EquationKit.actLineIntegralWithOver);
			integralMenu.add(EquationKit.actLineIntegralWithUnder);
			integralMenu.add(EquationKit.actLineIntegralWithOverUnder);

			integralMenu.add(EquationKit.actDoubleLineIntegralWithNone);
			integralMenu.add(EquationKit.actDoubleLineIntegralWithSub);
			integralMenu.add(EquationKit.actDoubleLineIntegralWithSup);
			integralMenu.add(EquationKit.actDoubleLineIntegralWithSubSup);
			integralMenu.add(EquationKit.actDoubleLineIntegralWithOver);
			integralMenu.add(EquationKit.actDoubleLineIntegralWithUnder);
			integralMenu.add(EquationKit.actDoubleLineIntegralWithOverUnder);
			
			integralMenu.add(EquationKit.actTripleLineIntegralWithNone);
			integralMenu.add(EquationKit.actTripleLineIntegralWithSub);
			integralMenu.add(EquationKit.actTripleLineIntegralWithSup);
			integralMenu.add(EquationKit.actTripleLineIntegralWithSubSup);
			integralMenu.add(EquationKit.actTripleLineIntegralWithOver);
			integralMenu.add(EquationKit.actTripleLineIntegralWithUnder);
			integralMenu.add(EquationKit.actTripleLineIntegralWithOverUnder);
			
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithNone);
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithSub);
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithSup);
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithSubSup);
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithOver);
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithUnder);
			integralMenu.add(EquationKit.actClockwiseContourIntegralWithOverUnder);
			
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithNone);
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithSub);
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithSup);
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithSubSup);
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithOver);
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithUnder);
			integralMenu.add(EquationKit.actCounterClockwiseContourIntegralWithOverUnder);
			
			setIconOnly(integralMenu);
		}
		
		return integralMenu;
	}

	protected JPopupMenu getOverSymbolMenu()
	{
		if (overSymbolMenu==null)
		{
			overSymbolMenu = new JPopupMenu();
			overSymbolMenu.setLayout(new GridLayout(0,5));
		
		    // Null entries in actOverUnderSymbol are skipped, so the five-column grid closes up
		    // without gaps.
		    for (int i=0;i<EquationKit.actOverUnderSymbol.length;i++)
		      if (EquationKit.actOverUnderSymbol[i]!=null)
		        overSymbolMenu.add(EquationKit.actOverUnderSymbol[i]);
			
			setIconOnly(overSymbolMenu);
		}
		
		return overSymbolMenu;
	}
	
	/**
	 * Thirteen matrix sizes in three columns, giving five rows with one item in the last.
	 */
	protected JPopupMenu getMatrixMenu()
	{
		if (matrixMenu==null)
		{
		   matrixMenu = new JPopupMenu();
		   matrixMenu.setLayout(new GridLayout(0,3));
		   
           matrixMenu.add(EquationKit.actMatrix1x2);
           matrixMenu.add(EquationKit.actMatrix2x1);
           matrixMenu.add(EquationKit.actMatrix2x2);
		   matrixMenu.add(EquationKit.actMatrix1x3);
           matrixMenu.add(EquationKit.actMatrix3x1);
           matrixMenu.add(EquationKit.actMatrix3x3);
		   matrixMenu.add(EquationKit.actMatrix1x4);
           matrixMenu.add(EquationKit.actMatrix4x1);
           matrixMenu.add(EquationKit.actMatrix4x4);
		   
		   matrixMenu.add(EquationKit.actMatrix2x3);
           matrixMenu.add(EquationKit.actMatrix3x2);
		   matrixMenu.add(EquationKit.actMatrix3x4);
           matrixMenu.add(EquationKit.actMatrix4x3);
           
           setIconOnly(matrixMenu);
		}
		
		return matrixMenu;
	}
	
	/**
	 * Six spacing actions in four columns, giving two rows.
	 */
	protected JPopupMenu getSpaceMenu()
	{
		if (spaceMenu==null)
		{		   
		    spaceMenu = new JPopupMenu();
		    
			spaceMenu.setLayout(new GridLayout(0,4));
			
		    spaceMenu.add(EquationKit.actSpace3);
		    spaceMenu.add(EquationKit.actSpace4);
		    spaceMenu.add(EquationKit.actSpace5);
		    spaceMenu.add(EquationKit.actSpace18);
		    spaceMenu.add(EquationKit.actSpace36);
		    spaceMenu.add(EquationKit.actSpaceNeg3);
		    
			setIconOnly(spaceMenu);
		}
		
		return spaceMenu;
	}
	
	/**
	 * Small Greek letters in four columns, one item for each array entry.
	 */
	protected JPopupMenu getSymbolGrkMenu()
	{
		if (symbolGrkMenu==null)
		{
			symbolGrkMenu =new JPopupMenu();
			symbolGrkMenu.setLayout(new GridLayout(0,4));
			
			for (int i=0;i<EquationKit.actSymbolGrkSmall.length;i++)
				symbolGrkMenu.add(EquationKit.actSymbolGrkSmall[i]);

			setIconOnly(symbolGrkMenu);
		}
		
		return symbolGrkMenu;
	}
	
	protected JPopupMenu getSymbolGrkLargeMenu()
	{
		if (symbolGrkLargeMenu==null)
		{
		   symbolGrkLargeMenu =new JPopupMenu();
			
		   symbolGrkLargeMenu.setLayout(new GridLayout(0,4));
		
			
		   for (int i=0;i<EquationKit.actSymbolGrkLarge.length;i++)
				symbolGrkLargeMenu.add(EquationKit.actSymbolGrkLarge[i]);

			setIconOnly(symbolGrkLargeMenu);
		}
		
		return symbolGrkLargeMenu;
	}
	
	/**
	 * Arrow symbols in eight columns, one item for each array entry.
	 */
	protected JPopupMenu getSymbolArrowMenu()
	{
		if (symbolArrowMenu==null)
		{
			symbolArrowMenu =new JPopupMenu();
			
			symbolArrowMenu.setLayout(new GridLayout(0,8));
			
			for (int i=0;i<EquationKit.actSymbolArrow.length;i++)
				symbolArrowMenu.add(EquationKit.actSymbolArrow[i]);

			setIconOnly(symbolArrowMenu);
		}
		
		return symbolArrowMenu;
	}
	
	protected JPopupMenu getSymbolShapeMenu()
	{
		if (symbolShapeMenu==null)
		{
		   symbolShapeMenu =new JPopupMenu();
		   symbolShapeMenu.setLayout(new GridLayout(0,4));
		   
		   for (int i=0;i<EquationKit.actSymbolShape.length;i++)
				symbolShapeMenu.add(EquationKit.actSymbolShape[i]);

			setIconOnly(symbolShapeMenu);
		}
		
		return symbolShapeMenu;
	}
	
	/**
	 * Fills exactly 56 cells, seven rows of eight: all basic operators, then the first 56 minus
	 * that many entries of actSymbolOp. Example: 10 basic operators leave room for actSymbolOp[0]
	 * to [45]. getSymbolOpMenu2 starts at the same split, so every operator appears in exactly one
	 * of the two menus.
	 */
	protected JPopupMenu getSymbolOpMenu()
	{
		if (symbolOpMenu==null)
		{
		   symbolOpMenu =new JPopupMenu();
		   symbolOpMenu.setLayout(new GridLayout(0,8));
		   
		   for (int i=0;i<EquationKit.actSymbolOpBasic.length;i++)
		        symbolOpMenu.add(EquationKit.actSymbolOpBasic[i]);
		   for (int i=0;i<56 - EquationKit.actSymbolOpBasic.length;i++)
			    symbolOpMenu.add(EquationKit.actSymbolOp[i]);

			setIconOnly(symbolOpMenu);
		}
		
		return symbolOpMenu;
	}
	
	protected JPopupMenu getSymbolOpMenu2()
	{
		if (symbolOpMenu2==null)
		{
		   symbolOpMenu2 =new JPopupMenu();
			
		   symbolOpMenu2.setLayout(new GridLayout(0,8));
			
		   // Starts where the first menu stopped and runs to the end of actSymbolOp; with 10 basic
		   // operators it begins at index 46.
		   for (int i=56 - EquationKit.actSymbolOpBasic.length;i<EquationKit.actSymbolOp.length;i++)
			    symbolOpMenu2.add(EquationKit.actSymbolOp[i]);

			setIconOnly(symbolOpMenu2);
		}
		
		return symbolOpMenu2;
	}
	
	protected JPopupMenu getSymbolLetterMenu()
	{
		if (symbolLetterMenu==null)
		{
			symbolLetterMenu =new JPopupMenu();
		   symbolLetterMenu.setLayout(new GridLayout(0,4));
		   
		   // setIconOnly runs after every add, each time over all items so far; the final layout
		   // matches a single call at the end.
		   for (int i=0;i<EquationKit.actSymbolLetters.length;i++)
		   {
				symbolLetterMenu.add(EquationKit.actSymbolLetters[i]);
				setIconOnly(symbolLetterMenu);
		   }
		}
		
		return symbolLetterMenu;
	}
	
	/**
	 * Builds six rows of eight cells. Each row holds plain function i*8, super forms i*3 to i*3+2,
	 * brace form i, and super-and-brace forms i*3 to i*3+2. Example: row i=2 uses plain 16, super
	 * 6 to 8, brace 2 and super-and-brace 6 to 8. Only every eighth plain function appears.
	 */
	protected JPopupMenu getFunctionMenu()
	{
		if (functionMenu==null)
		{
			functionMenu = new JPopupMenu();
			functionMenu.setLayout(new GridLayout(0,8));
			
			for (int i=0;i<6;i++)
			{
				functionMenu.add(EquationKit.FunctionAction.ALL.get(i*8));
				functionMenu.add(EquationKit.FunctionWithSuperAction.ALL.get(i*3));
				functionMenu.add(EquationKit.FunctionWithSuperAction.ALL.get(i*3+1));
				functionMenu.add(EquationKit.FunctionWithSuperAction.ALL.get(i*3+2));
				
				functionMenu.add(EquationKit.FunctionWithBraceAction.ALL.get(i));
				
				functionMenu.add(EquationKit.FunctionWithSuperAndBraceAction.ALL.get(i*3));
				functionMenu.add(EquationKit.FunctionWithSuperAndBraceAction.ALL.get(i*3+1));
				functionMenu.add(EquationKit.FunctionWithSuperAndBraceAction.ALL.get(i*3+2));
			}
	
			// Then every under and under-and-brace function is added, filling further rows of
			// eight.
			for (int i=0;i<EquationKit.FunctionWithUnderAction.ALL.size() ;i++)
					functionMenu.add(EquationKit.FunctionWithUnderAction.ALL.get(i));
				
		    for (int i=0;i<EquationKit.FunctionWithUnderAndBraceAction.ALL.size() ;i++)
					functionMenu.add(EquationKit.FunctionWithUnderAndBraceAction.ALL.get(i));
				
		    setIconOnly(functionMenu);
		}
		return functionMenu;
	}
	
	protected JPopupMenu getFunctionMenu2()
	{
		if (functionMenu2==null)
		{
		   functionMenu2 =new JPopupMenu();
		   functionMenu2.setLayout(new GridLayout(0,8));
			
		   // Rows 6 to 13 continue the layout of getFunctionMenu. For i=6 the row is plain 48,
		   // super 18-20, brace 6, super-and-brace 18-20. This needs at least 42 entries in both
		   // super lists and 14 brace entries.
		   for (int i=6;i<14;i++)
			{
				// For i=13 the plain index is 104, so FunctionAction.ALL needs at least 105
				// entries.
				functionMenu2.add(EquationKit.FunctionAction.ALL.get(i*8));
				functionMenu2.add(EquationKit.FunctionWithSuperAction.ALL.get(i*3));
				functionMenu2.add(EquationKit.FunctionWithSuperAction.ALL.get(i*3+1));
				functionMenu2.add(EquationKit.FunctionWithSuperAction.ALL.get(i*3+2));
				
				functionMenu2.add(EquationKit.FunctionWithBraceAction.ALL.get(i));
				
				functionMenu2.add(EquationKit.FunctionWithSuperAndBraceAction.ALL.get(i*3));
				functionMenu2.add(EquationKit.FunctionWithSuperAndBraceAction.ALL.get(i*3+1));
				functionMenu2.add(EquationKit.FunctionWithSuperAndBraceAction.ALL.get(i*3+2));
			}
	
		   setIconOnly(functionMenu2);
		}
		return functionMenu2;
	}
	
	// File filters
	protected Filter mathmlFilter=new Filter("xhtml","MathML (XHTML)");
	/**
	 * Filters shared by the choosers: MathML and LaTeX for open and save, and RTF, SVG, EMF, PNG
	 * and EPS for export. Each ext decides the extension that is added on save.
	 */
	protected Filter rtfFilter=new Filter("rtf","Rich Text File (RTF)");
	protected Filter svgFilter=new Filter("svg","Scalable Vector Graphics (SVG)");
	protected Filter emfFilter=new Filter("emf","Enhanced Windows Metafile (EMF)");
	protected Filter pngFilter=new Filter("png","Portable Network Graphics (PNG)");
	protected Filter texFilter=new Filter("tex","LaTeX");
	protected Filter epsFilter=new Filter("eps","Encapsulated Postscript (EPS)");
	
	// File filter accepting directories and files whose extension matches
	public class Filter extends FileFilter
	{
		/**
		 * The extension without its dot, compared without case by fileSave and fileExport.
		 */
		private String ext;
		private String desc;
		
		public Filter(String ext, String desc)
		{
			this.ext=ext;
			this.desc=desc;
		}
		
	  	/**
	  	 * Directories are always accepted, so the user can browse. A file passes when its
	  	 * lowercased extension occurs anywhere inside ext: for ext "xhtml", both "xhtml" and
	  	 * "html" are found, so .html files show under the MathML filter. A null extension is
	  	 * rejected.
	  	 */
	  	public boolean accept(File f)
	  	{
	  		if (f.isDirectory())
	  		{
	  			return true;
	  		}
	  		
	  		String extension = Utils.getExtension(f);

	  		if (extension != null)
	  		{
	  			if (ext.indexOf(extension.toLowerCase()) >=0)
	  			{
	  				return true;
	  			}
	  			else
	  				return false;
	  		}
	  		
	  		return false;
	  	}
	
		/**
		 * fileSave and fileExport use this to pick the format and to add ".ext" when the typed
		 * name lacks it.
		 */
		public String getExt()
		{
			return ext;
		}
	  	
	  	//The description of this filter
	  	public String getDescription()
	  	{
	  		return desc;
	  	}
	}

	/**
	 * Returns the editor that this frame created and that all its commands use.
	 */
	public JMathEditor getEdit() {
		return edit;
	}
}
