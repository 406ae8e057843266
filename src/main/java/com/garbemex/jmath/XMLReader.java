/*
 * Builds a ContentTree from a DOM tree of row, rowgroup, simple, text, symbol and space elements,
 * then inserts it into an EquationDocument at a given offset. read looks at the root's children to
 * choose one of three paths: several rows built as row nodes, one row unwrapped into its children,
 * or one simple element inserted as characters only. handleNode dispatches on element names and
 * recurses through handleChildren, and handleAttributes turns XML attributes into a
 * SimpleAttributeSet. The fields data, textFlag, lastCharAttr and isSimple carry state between
 * these calls, so read must run first.
 */
package com.garbemex.jmath;

import java.awt.Color;
import java.util.Iterator;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XMLReader class transforms XML document to
 * EquationDocument object.
 */
public class XMLReader {

	/**
	 * Tree under construction; read replaces it on every call.
	 */
	private ContentTree data;
	/**
	 * Target document, set by read; addDummy and handleAttributes look up its styles.
	 */
	private EquationDocument doc;
	/**
	 * Attributes of the latest text run in the current simple element, reused for its closing
	 * newline; null means no run was seen yet.
	 */
	private SimpleAttributeSet lastCharAttr=null;
	/**
	 * True once a text, symbol or space run was added since the last reset; rows and compound
	 * elements check it to decide whether a dummy simple element is needed.
	 */
	private boolean textFlag=false;
	/**
	 * True when the input is one row holding one simple element; then characters are inserted with
	 * insertCharContent and no closing newline is added.
	 */
	private boolean isSimple = false;
	
	/**
	 * Element names compared with DOM node names; the first six are the names getElementType maps
	 * to 0.
	 */
	public final static String ROW     = "row";
	public final static String ROWGROUP= "rowgroup";
	public final static String SIMPLE  = "simple";
	public final static String TEXT    = "text";
	public final static String SYMBOL  = "symbol";
	public final static String SPACE   = "space";
	public final static String MTR     = "mtr";
	public final static String MTD     = "mtd";

	/**
	 * Read xml document and write the equation to the specified 
	 * position in the equation document.
	 * @param dom - input xml document
	 * @param doc - equation document
	 * @param pos - position to write
	 */
	public void read(Document dom, EquationDocument doc, int pos){
	
        this.doc = doc;
        data = new ContentTree();
		// The document's first child is taken as the root whose children are scanned.
		Node node = dom.getFirstChild();

		NodeList nl = node.getChildNodes();
		if (nl == null) return;
		int rows=0; Node firstRow=null;
		Node firstSimple=null;
		for (int i = 0; i < nl.getLength() ; i++){
			Node nd = nl.item(i);
			// Counts row children and remembers the first; other children are ignored here.
			if (nd.getNodeName().equals(ROW)){
				if (++rows == 1) firstRow = nd;
			}
		}
		int simple=0, nonsimple=0;
		if (firstRow != null){
			NodeList nlF = firstRow.getChildNodes();
			for (int i = 0; i < nlF.getLength() ; i++){
				Node nd = nlF.item(i);
				if (nd.getNodeName().equals(SIMPLE)){
					if (++simple == 1) firstSimple = nd;
				}else {
					// Whitespace between tags appears as #text nodes, which are not counted; any
					// other child, element or not, makes the row non-simple.
					if (!nd.getNodeName().equals("#text"))
						nonsimple++;
				}
			}
		}
		// For example, a root holding one row that holds one simple element gives rows=1,
		// simple=1, nonsimple=0, so isSimple is true.
		isSimple = (simple == 1)&&(nonsimple == 0) && (rows == 1);
		
		int r = 0;
		// handleNode builds a row only when its parent is named rowgroup, so the root's name
		// decides whether these rows appear.
		if (rows != 1){
			for (int i = 0; i < nl.getLength() ; i++){
				Node nd = nl.item(i);
				if (nd.getNodeName().equals(ROW)) handleNode(nd,++r == rows);
			}
		}else{
			// A single row is unwrapped: only its children, or those of its one simple element, go
			// into the tree, so no new row node is inserted.
			if (isSimple){
				handleChildren(firstSimple);
			} else{
				handleChildren(firstRow);
			}				
		}
		try{
			EquationDocument.Row row = (EquationDocument.Row)doc.getRowAt(pos);
			EquationDocument.RowGroup rowg = (EquationDocument.RowGroup) row.getParentElement();
			// Measured before insertion, because insertion shifts the group's offsets; the span is
			// 1 when, for example, the group starts at 10 and ends at 11.
			boolean removeLast=(rows > 1) && (rowg.getEndOffset() - rowg.getStartOffset() == 1);
			if (!isSimple)
				doc.insertContent(pos, data);
			else
				doc.insertCharContent(pos, data);
			// Looked up again because insertion changed the element structure at pos.
			row = (EquationDocument.Row)doc.getRowAt(pos);
	        rowg = (EquationDocument.RowGroup) row.getParentElement();
	        
			// Merges the last two rows of the group that contains pos.
			if (removeLast) doc.joinRows(
					rowg.getElement(rowg.getElementCount()-2),
					rowg.getElement(rowg.getElementCount()-1)
					);
		}catch (BadLocationException e){
			// A bad offset is only printed, and read returns normally.
			e.printStackTrace();
		}
	}

	public void handleNode(Node node, boolean isLast){
		String nname = node.getNodeName();
		String parent = node.getParentNode().getNodeName();
		// Null when the type attribute or node name matches no known element type, as for #text
		// nodes.
		SimpleAttributeSet attrs = handleAttributes(node);
        if (nname.equals(ROWGROUP)){
            data.startNode(attrs, ROWGROUP);
            handleChildren(node);
            data.endNode();
        }else if (nname.equals(ROW)){
            // A row outside a rowgroup is skipped together with its children.
            if (parent.equals(ROWGROUP)){
            	data.startNode(attrs, ROW);
            	// Reset so that a row with no text run still gets a dummy simple element.
            	textFlag = false;
                handleChildren(node);
                if (!textFlag) addDummy();
                textFlag = false;
                data.endNode();
            }
        }else if (nname.equals(SIMPLE)){
            data.startNode(attrs, SIMPLE);
            // Cleared so the closing newline takes the attributes of this element's last text run,
            // or an empty set if it had none.
            lastCharAttr = null;        
            handleChildren(node);
            if (lastCharAttr == null) lastCharAttr = new SimpleAttributeSet();
            if (!isSimple) 
            	data.addContent(lastCharAttr,"\n");
            data.endNode();            
        }else if (nname.equals(TEXT)){
            handleText(node, "content", attrs);
        }else if (nname.equals(SYMBOL)){
            handleText(node, "symbol", attrs);
        }else if (nname.equals(SPACE)){
        	// The element's own text is replaced by one space before it is read.
        	node.setTextContent(" ");
            handleText(node, "space", attrs);
        }else if (nname.equals(MTR) || nname.equals(MTD)){
            // mtr and mtd add no node of their own; their children go straight into the enclosing
            // node.
            handleChildren(node); 
        }
        else{
        	// Any other element is kept only when handleAttributes found a known type; if no text
        	// run came since the last reset, a dummy simple element is placed before it.
        	if(attrs!=null){
	        	if (!textFlag) addDummy();
	        	// Reset before the children, so after endNode the flag reflects only text inside
	        	// this element.
	        	textFlag = false;
	        	data.startNode(attrs, nname);
	        	handleChildren(node);
	            data.endNode();
        	}
        }
	}

    /**
     * Tags the run with its kind under $ename and strips newlines, so the only newlines in the
     * content are the ones the reader adds for simple elements.
     */
    private void handleText(Node node, String elementType,SimpleAttributeSet attrs) {
		attrs.addAttribute("$ename", elementType);
		String txt = node.getTextContent().replaceAll("\n","");
		data.addContent(attrs, txt);
        lastCharAttr = attrs;
    	textFlag=true;
	}

	/**
	 * Adds a simple element holding one newline whose resolve parent is the document's default
	 * style; it needs doc, so it works only during read.
	 */
	private void addDummy(){
    	SimpleAttributeSet dummyAttr = new SimpleAttributeSet();
    	dummyAttr.addAttribute(StyleConstants.ResolveAttribute,doc.getStyle("default"));
    	data.startNode(new SimpleAttributeSet(), SIMPLE);        
	    data.addContent(dummyAttr,"\n");       
	    data.endNode();    	
    }
	
	/**
	 * Returns 0 for the built-in names and the empty string, the matching key of
	 * StyleConstantsExt.elementTypes for other names, and -1 for null or no match; for example,
	 * row gives 0 and an unlisted name gives -1.
	 */
	private int getElementType(String typeStr){
		if (typeStr == null) return -1;
		if ((!typeStr.equals(ROWGROUP))&&
				(!typeStr.equals(ROW))&&
				(!typeStr.equals(SIMPLE))&&
				(!typeStr.equals(TEXT))&&
				(!typeStr.equals(SPACE))&&
				(!typeStr.equals(SYMBOL))&&
				(!typeStr.equals("") )){
			// Reverse lookup by linear scan; if two keys held the same value, the first in the key
			// set's iteration order wins.
			Set<Integer> keys = StyleConstantsExt.elementTypes.keySet();
			Iterator<Integer> it = keys.iterator();
			while (it.hasNext()){
				Integer k = it.next();
				String val = StyleConstantsExt.elementTypes.get(k);
				if (val.equals(typeStr))
					return k.intValue();
			}
			return -1;
		}else
			return 0;			
	}

	/**
	 * Every child, text nodes included, goes to handleNode; a whitespace #text node gets null
	 * attributes and has no effect.
	 */
	private void handleChildren(Node node) {
		NodeList nl = node.getChildNodes();
		if (nl == null) return;
		for (int i = 0; i < nl.getLength() ; i++){
			Node nd = nl.item(i);
			handleNode(nd,i == nl.getLength() - 1);
		}				
	}

	/**
	 * A type attribute takes precedence over the node name when choosing the element type; null is
	 * returned for an unknown type.
	 */
	private SimpleAttributeSet handleAttributes(Node node) {
		Node typeNode=null;
		NamedNodeMap nnm=node.getAttributes();
		if (nnm != null)
			typeNode = nnm.getNamedItem("type");
		int elType=-1;
		if (typeNode != null)
			elType = getElementType(typeNode.getNodeValue());
		else{
			elType = getElementType(node.getNodeName());
		}
		if (elType < 0) return null;
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		// A type of 0 marks a built-in name, so no element type is stored.
		if (elType > 0) StyleConstantsExt.setElementType(attrs,elType);
		
		Node clr = nnm.getNamedItem("color");
		if (clr != null){
			Color color = Utils.fromRgb(clr.getNodeValue());
			StyleConstants.setForeground(attrs, color);
		}
		Node style = nnm.getNamedItem("style");
		if (style != null){
			// The named document style becomes the resolve parent.
			attrs.setResolveParent(doc.getStyle(style.getNodeValue()));
		}
		// Each recognised attribute name is parsed into its style key, and the rest, including
		// type, color and style, are passed over. Integer.parseInt throws NumberFormatException on
		// non-numeric text, and booleans are true only for the exact text true.
		for(int i=0;i<nnm.getLength();i++){
			Node val = nnm.item(i);
			String valName = val.getNodeName();
			if (valName.equals(StyleConstantsExt.OpCode.getRepresentation())){
				int op = Integer.parseInt(val.getNodeValue());
				StyleConstantsExt.setOpCode(attrs, op);
			}else if (valName.equals(StyleConstantsExt.Script.getRepresentation())){
				boolean script = val.getNodeValue().equals("true");
				StyleConstantsExt.setScript(attrs, script);
			}else if (valName.equals(StyleConstantsExt.SubSuperPosition.getRepresentation())){
				int pos = Integer.parseInt(val.getNodeValue());
				StyleConstantsExt.setSubSuperPosition(attrs, pos);
			}else if (valName.equals(StyleConstantsExt.LargeOp.getRepresentation())){
				boolean large = val.getNodeValue().equals("true");
				StyleConstantsExt.setLargeOp(attrs, large);
			}else if (valName.equals(StyleConstantsExt.SpacedOp.getRepresentation())){
				boolean spaced = val.getNodeValue().equals("true");
				StyleConstantsExt.setSpacedOp(attrs, spaced);
			}else if (valName.equals(StyleConstantsExt.Fence.getRepresentation())){
				// Composite styles start from default values, and fromXML then overwrites them
				// from the attribute text.
				FenceStyle d = new FenceStyle(FenceStyle.NONE,FenceStyle.NONE,FenceStyle.NONE);
				d.fromXML(val.getNodeValue());
				StyleConstantsExt.setFence(attrs, d);
			}else if (valName.equals(StyleConstantsExt.Embellish.getRepresentation())){
				EmStyle d = new EmStyle(EmStyle.NONE,EmStyle.NONE,EmStyle.NONE,EmStyle.CELL_NONE,EmStyle.CELL_NONE);
				d.fromXML(val.getNodeValue());
				StyleConstantsExt.setEmbelish(attrs, d);
			}else if (valName.equals(StyleConstantsExt.SymbolPosition.getRepresentation())){
				int pos = Integer.parseInt(val.getNodeValue());
				StyleConstantsExt.setSymbolPosition(attrs, pos);
			}else if (valName.equals(StyleConstantsExt.Matrix.getRepresentation())){
				MatrixStyle d = new MatrixStyle(1, 1, MatrixStyle.RA_BASELINE, MatrixStyle.CA_LEFT);
				d.fromXML(val.getNodeValue());
				StyleConstantsExt.setMatrix(attrs, d);
			}else if (valName.equals(StyleConstantsExt.SpaceWidth.getRepresentation())){
				Dimension d = new Dimension(0f,0);
				d.fromXML(val.getNodeValue());
				StyleConstantsExt.setSpaceWidth(attrs, d);
			}else if (valName.equals(StyleConstantsExt.SpaceHeight.getRepresentation())){
				Dimension d = new Dimension(0f,0);
				d.fromXML(val.getNodeValue());
				StyleConstantsExt.setSpaceHeight(attrs, d);
			}
		}
		
		return attrs;
	}

	
}
