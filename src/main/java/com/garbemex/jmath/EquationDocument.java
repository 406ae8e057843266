/*
 * Keeps an equation in a Swing styled document whose element tree nests row groups, rows, "simple"
 * runs of text leaves and structured elements (fractions, roots, scripts, fences, matrices and
 * more), each of which holds its own row groups. The insert methods describe new structure as a
 * ContentTree. insertContent and insertCharContent turn that tree into ElementSpec tags whose join
 * directions depend on where the offset falls. The inherited insert then builds the elements
 * through createBranchElement and createLeafElement, which choose a class from the "$ename"
 * attribute. Attribute edits and row joins run under the write lock and fire one change event
 * carrying their undoable edits. Each element class exports itself recursively as MathML, LaTeX or
 * XML.
 */
package com.garbemex.jmath;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.UndoableEdit;

/**
 * Every element class is a non-static inner class, so each element can reach this document and its
 * styles. Row extends SimpleElement, so instanceof SimpleElement tests in this class also match
 * rows.
 */
public class EquationDocument extends DefaultStyledDocument{
	/**
	 * Names of the styles set up in createDefaultRoot. Each name after S_DEFAULT is added as a
	 * child of the default style. SimpleElement.toMathML picks a leaf's MathML tag from the name
	 * of its resolve style, so renaming one of these changes the export.
	 */
	public static final String S_DEFAULT="default";
	public static final String S_TEXT="text";
	public static final String S_OP="op";
	public static final String S_LARGEOP="largeop";
	public static final String S_FUNCTION="function";
	public static final String S_IDENTIFIER="identifier";
	public static final String S_NUMBER="number";
	public static final String S_STRING="string";
	public static final String S_LETTER="letter";

	/**
	 * The inherited constructor calls createDefaultRoot before it returns, so the styles and the
	 * initial tree exist once this finishes. The styles are added to the passed StyleContext, so
	 * documents that share a context also share these styles.
	 */
	public EquationDocument(StyleContext styles) {
		super(styles);
	}

	/**
	 * Prints one element and then its whole subtree depth first, with no indentation, so nesting
	 * has to be read from the offsets. With printAttr, each local attribute name and value follows
	 * the element's line.
	 */
	private void printElement(Element el,boolean printAttr) {
		System.out.println("Name:"+el.getName()+" start,end=["+el.getStartOffset()+","+el.getEndOffset()+"]");
		if(printAttr) {
			AttributeSet attrs=el.getAttributes();
			Enumeration names=attrs.getAttributeNames();
			while(names.hasMoreElements()){
				Object name=names.nextElement();
				System.out.println("   Attr:"+name+"   val="+attrs.getAttribute(name));
			}
		}
		for(int i=0;i<el.getElementCount();i++) {
			printElement(el.getElement(i),printAttr);
		}
	}
	/**
	 * Debug dump to standard output. It first prints the full text with each newline shown as '#',
	 * which makes visible the newline that ends every simple run, and then the element tree from
	 * the default root. A BadLocationException while reading the text is only printed, and the
	 * tree is still dumped.
	 */
	public void printElements(boolean printAttr) {
		System.out.println("\n\n\n*********** Print Elements Start ****************");
		try {
			String str=this.getText(0, getLength());
			System.out.println("DATA:length:"+this.getLength() +"\n");
			System.out.println("----------------------");
			str=str.replace('\n', '#');
			System.out.println(str+"\n");
			System.out.println("----------------------");
			System.out.println("DATA-END:\n");
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		Element el=super.getDefaultRootElement();
		printElement(el,printAttr);
		System.out.println("*********** Print Elements End ****************\n\n\n");
	}
	@Override
	protected AbstractElement createDefaultRoot() {
		// The default style takes the family of EquationKit's default font and the full size. The
		// other named styles are added below with this style as parent, so they share these values
		// until they set their own.
		Style defStyle=this.getStyle(EquationDocument.S_DEFAULT);
		StyleConstants.setFontFamily(defStyle, EquationKit.getDepoFont(S_DEFAULT, 1).getFamily());
		StyleConstants.setFontSize(defStyle, (int)EquationKit.SZ_FULL);
		addStyle(S_TEXT, getStyle(S_DEFAULT));
		addStyle(S_OP, getStyle(S_DEFAULT));
		addStyle(S_LARGEOP, getStyle(S_DEFAULT));
		addStyle(S_FUNCTION, getStyle(S_DEFAULT));
		addStyle(S_IDENTIFIER, getStyle(S_DEFAULT));
		addStyle(S_NUMBER, getStyle(S_DEFAULT));
		addStyle(S_STRING, getStyle(S_DEFAULT));
		addStyle(S_LETTER, getStyle(S_DEFAULT));
		
		// Element constructors that receive attributes need the current thread to hold the write
		// lock, so the lock is taken before any element is built and is released in finally.
		writeLock();
		Content c = getContent();
		try {
			// This newline becomes the text of the first simple run. Each simple run ends in a
			// newline, which the exporters strip again.
			c.insertString(0, "\n");
			// The section built here is returned as the document's default root.
			BranchElement section=new SectionElement();
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			// The "$ename" values tag the simple and row elements, so createBranchElement
			// recreates the same classes when the element buffer later copies or splits them. The
			// row group gets an empty set.
			attrs.addAttribute("$ename",SimpleElement.ELEMENT_NAME_SIMPLE);
			SimpleAttributeSet rowAttrs = new SimpleAttributeSet();
			rowAttrs.addAttribute("$ename",Row.ELEMENT_NAME_ROW);
			RowGroup rowg=new RowGroup(section, new SimpleAttributeSet());
			Row row=new Row(rowg, rowAttrs);
			SimpleElement []simple=new SimpleElement[1];
			// This constructor ignores the offsets. Like any branch, the simple element takes its
			// span from its leaf, here [0,1).
			simple[0]=new SimpleElement(row, attrs, 0,1); 
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			// The leaf names the default style as its resolve parent, which getStyleAt and the
			// exporters read back as "default".
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			LeafElement leaf=new LeafElement(simple[0],leafAttr, 0,1);
			Element[]buff=new Element[1];
			buff[0]=leaf;
			// Children are linked bottom-up: the leaf into the simple element, the simple element
			// into the row, the row into the row group, and the row group into the section. Each
			// replace works at index 0 and removes nothing.
			simple[0].replace(0, 0, buff);
			row.replace(0, 0, simple);
			buff=new Element[1];
			buff[0]=row;
			rowg.replace(0, 0, buff);
			buff=new Element[1];
			buff[0]=rowg;
			section.replace(0, 0, buff);
			return section;
		} catch (BadLocationException e) {
			e.printStackTrace();
			// If the insert fails, no root is built; the exception is only printed.
			return null;
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Gives the range a character style. From each run it removes every attribute the style itself
	 * defines, then makes the style the run's resolve parent, so the style's values are the ones
	 * found. All runs are collected into one change event that also serves as a single undoable
	 * edit.
	 */
	public void setCharacterStyle(int offset, int length, Style style) {
		// A zero length returns before locking, so no event and no undo edit are produced.
		if (length==0)
			return;
		try {
			writeLock();
			DefaultDocumentEvent changes =	new DefaultDocumentEvent(offset, length,DocumentEvent.EventType.CHANGE);
			// buffer.change splits the leaves at offset and at offset+length, so each run found
			// below lies wholly inside the range. Example: a leaf [0,6) with offset 2 and length 3
			// becomes [0,2), [2,5) and [5,6), and only [2,5) is touched.
			buffer.change(offset, length, changes);
			int lastEnd = Integer.MAX_VALUE;
			// Each pass handles the run at pos and then moves pos to that run's end. lastEnd
			// starts at MAX_VALUE only so that the variable is set before the first pass.
			for (int pos = offset; pos < offset + length; pos = lastEnd) {
				Element run = getCharacterElement(pos);
				// The edit copies the run's attributes when it is created, so it has to precede
				// the changes. It keeps its own reference to after, which is filled below with the
				// attributes that redo puts back.
				SimpleAttributeSet after = new SimpleAttributeSet();
				changes.addEdit(new AttributeUndoableEdit(run, after, true));
				// The run's attribute set is cast to mutable and changed in place. Only keys that
				// the style defines are removed, so other local values, such as a color, stay.
				MutableAttributeSet attr = (MutableAttributeSet) run.getAttributes();
				Enumeration names = attr.getAttributeNames();
				while (names.hasMoreElements()) {
					Object nm = names.nextElement();
					if (style.getAttribute(nm) != null) {
						attr.removeAttribute(nm);
					}
				}
				((AbstractElement) run).setResolveParent(style);
				// The redo state is filled only after the run has been changed, so redo restores
				// the set with the removals and the new resolve parent.
				after.addAttributes(attr);
				lastEnd = run.getEndOffset();
				if (pos == lastEnd) {
					// offset + length beyond length of document, bail.
					break;
				}
			}
			// end() closes the compound edit. The same event then goes to document listeners as a
			// change and to undo listeners as one edit, so a single undo reverts every run.
			changes.end();
			fireChangedUpdate(changes);
			fireUndoableEditUpdate(new UndoableEditEvent(this, changes));
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Climbs from the leaf at start to the first RowGroup whose span covers both start and end.
	 * The climb has no stop at the root, so the range must lie inside some row group. Example: a
	 * range inside a fraction's numerator returns that numerator's group, while a range running
	 * from the numerator into the denominator returns a row group above the fraction.
	 */
	public RowGroup getDeepestRowGroup(int start,int end) {
		Element el=getLeafElement(start);
		while(el.getStartOffset()>start || el.getEndOffset()<end ||  !(el instanceof RowGroup)) {
			el=el.getParentElement();
		}
		return (RowGroup)el;
	}
	/**
	 * Walks the children of run that overlap [offset, offset+length) and removes every key of
	 * attrs from each one, recursing down to the leaves. A leaf reports index -1, which ends the
	 * recursion.
	 */
	protected void recursiveResetAttributes(Element run,int offset,int length,AttributeSet attrs,DefaultDocumentEvent changes) {
		int lastEnd=run.getEndOffset();
		for (int pos = offset; pos < offset + length; pos = lastEnd) {
			int ind=run.getElementIndex(pos);
			if(ind<0)
				break;
			Element el=run.getElement(ind);
			lastEnd = el.getEndOffset();
			if (pos == lastEnd) {
				// offset + length beyond length of document, bail.
				break;
			}
			MutableAttributeSet attr = (MutableAttributeSet) el.getAttributes();
			// The edit keeps the child's attributes for undo and puts sCopy, the same attributes
			// less the keys of attrs, back on redo.
			SimpleAttributeSet sCopy=new SimpleAttributeSet(attr);
			sCopy.removeAttributes(attrs.getAttributeNames());
			changes.addEdit(new AttributeUndoableEdit(el, sCopy, true));
			attr.removeAttributes(attrs.getAttributeNames());
			// The child is visited with the range clipped to its start, and the length is measured
			// to the child's end. Example: offset 3, length 10 and a child [5,9) recurse with
			// offset 5 and length 4.
			recursiveResetAttributes(el,java.lang.Math.max(offset, el.getStartOffset()),lastEnd-java.lang.Math.max(offset, el.getStartOffset()),attrs,changes);
		}
	}
	/**
	 * Sets attrs on the range at the level of the row group that encloses it. Text runs get the
	 * attributes on each of their leaves. A structured element gets them on itself, after the same
	 * keys have been removed from its whole subtree, so the structure holds the only local values
	 * for them.
	 */
	public void setEquationAttributes(int offset, int length, AttributeSet attrs) {
		if (length==0)
			return;
		try {
			writeLock();
			// The enclosing row group is found before the split; the loop walks its rows and the
			// children of those rows.
			RowGroup rg=getDeepestRowGroup(offset, offset+length);
			DefaultDocumentEvent changes =	new DefaultDocumentEvent(offset, length,DocumentEvent.EventType.CHANGE);
			// Splitting first aligns leaf boundaries with offset and offset+length, so the leaf
			// loop below changes only leaves inside the range.
			buffer.change(offset, length, changes);
			int lastEnd = Integer.MAX_VALUE;
			// One copy of attrs serves as the redo value of every edit, so later changes to the
			// caller's set do not alter redo.
			AttributeSet sCopy=attrs.copyAttributes();
			for (int pos = offset; pos < offset + length; pos = lastEnd) {
				// Descends two levels only: first to the row at pos, then to that row's child at
				// pos, which is either a simple run or a structured element.
				int ind=rg.getElementIndex(pos);
				Element row=rg.getElement(ind);
				ind=row.getElementIndex(pos);
				Element run =row.getElement(ind);
				if(run instanceof SimpleElement) {
					// The leaf loop stops at the end of the range or at the end of this simple
					// element, whichever comes first. Example: a range [4,12) over a simple run
					// [2,8) touches leaves from 4 up to 8, and the outer loop resumes at 8.
					int pe=java.lang.Math.min(offset + length, run.getEndOffset());
					for (int p = pos; p < pe; p = lastEnd) {
						 ind=run.getElementIndex(p);
						Element leaf =run.getElement(ind);
						lastEnd = leaf.getEndOffset();
						if (p == lastEnd) {
							break;
						}
						MutableAttributeSet attr = (MutableAttributeSet) leaf.getAttributes();
						// The edit is created with replace set to false, so redo adds sCopy on top
						// of the leaf's attributes instead of replacing them.
						changes.addEdit(new AttributeUndoableEdit(leaf, sCopy, false));
						attr.addAttributes(attrs);
					}
				}
				else {
					// The whole structure is treated as one unit: its subtree loses the keys, the
					// structure itself then takes them, and the outer loop jumps to the
					// structure's end.
					recursiveResetAttributes(run,offset,length,attrs,changes);
					lastEnd = run.getEndOffset();
					if (pos == lastEnd) {
						// offset + length beyond length of document, bail.
						break;
					}
					MutableAttributeSet attr = (MutableAttributeSet) run.getAttributes();
					changes.addEdit(new AttributeUndoableEdit(run, sCopy, false));
					attr.addAttributes(attrs);

				}
			}
			changes.end();
			fireChangedUpdate(changes);
			fireUndoableEditUpdate(new UndoableEditEvent(this, changes));
		} finally {
			writeUnlock();
		}
	}
	/**
	 * Climbs from the leaf at offset to the nearest Row, stopping at the default root. It returns
	 * null when no Row lies above the leaf, and also when no leaf is found.
	 */
	public Element getRowAt(int offset) {
		Element leaf=getLeafElement(offset);
		if(leaf==null)
			return null;
		Element parent=leaf.getParentElement();
		// getRootElements()[0] is the default root, the section built in createDefaultRoot.
		while(!(parent instanceof Row) && parent!=getRootElements()[0]) {
			parent=parent.getParentElement();
		}
		if(!(parent instanceof Row))
			return null;
		return parent; 
	}
	/**
	 * Merges two adjacent rows of the same parent into one new Row built from clones of their
	 * children, and puts it in place of both. When row's last child and nextRow's first child are
	 * both simple runs, the newline that ends the first is removed and the second's leaves move
	 * into it. The content change and the element change share one undoable change event.
	 */
	public void joinRows(Element row,Element nextRow) {
		boolean joinEnds=false;
		try {
			writeLock();
			int ind;
			// The event spans both rows, from the start of row to the end of nextRow.
			DefaultDocumentEvent changes=new DefaultDocumentEvent(row.getStartOffset(), nextRow.getEndOffset()-row.getStartOffset(), DocumentEvent.EventType.CHANGE);
			Element s1=row.getElement(row.getElementCount()-1);
			Element s2=nextRow.getElement(0);
			BranchElement parent=(BranchElement) row.getParentElement();
			// ind is row's index in its parent. nextRow must sit directly after it in the same
			// parent, because replace at ind removes two children.
			ind=parent.getElementIndex(row.getStartOffset());
			if(s1 instanceof SimpleElement && s2 instanceof SimpleElement) {
				AbstractDocument.Content c = getContent();

				// The character at nextRow's start minus one is the newline that ends row's last
				// simple run. Removing it from the content lets the two text runs become one. The
				// removal's own undo edit joins the event.
				UndoableEdit ev=c.remove(nextRow.getStartOffset()-1, 1);
				changes.addEdit(ev);
				joinEnds=true;
			}
			Row newRow=new Row(row.getParentElement(), row.getAttributes());
			// The array has one slot fewer when the ends join, because nextRow's first simple run
			// is merged rather than copied.
			Element [] added=new Element[row.getElementCount()+nextRow.getElementCount()-(joinEnds?1:0)];
			Element [] removed=new Element[]{row,nextRow};
			for(int i=0;i<row.getElementCount();i++) {
				// buffer.clone copies each child with its whole subtree under the new row. The
				// content removal has already happened, so the clones take the updated offsets.
				added[i]=buffer.clone(newRow, row.getElement(i));
			}
			if(joinEnds) {
				BranchElement s=(BranchElement) added[row.getElementCount()-1];
				Element []leaf=new Element[s2.getElementCount()];
				for(int i=0;i<s2.getElementCount();i++) {
					leaf[i]=buffer.clone(s, s2.getElement(i));
				}
				// Appends the cloned leaves of nextRow's first simple run after the leaves of the
				// cloned last simple run.
				s.replace(s.getElementCount(), 0, leaf);
			}
			for(int i=joinEnds?1:0;i<nextRow.getElementCount();i++) {
				added[i+row.getElementCount()]=buffer.clone(newRow, nextRow.getElement(i));
			}
			newRow.replace(0,0,added);
			Element[]add=new Element[1];
			add[0]=newRow;
			// The new row replaces the two old ones at ind. The ElementEdit records the removed
			// and added elements so that undo restores the old rows.
			parent.replace(ind, 2, add);
			ElementEdit edit = new ElementEdit(parent, ind,removed, add);
			changes.addEdit(edit);
			changes.end();
			fireChangedUpdate(changes);
			fireUndoableEditUpdate(new UndoableEditEvent(this, changes));

		} catch (BadLocationException e) {
			e.printStackTrace();
		} finally {
			writeUnlock();
		}
	}
	/**
	 * Climbs from the parent of the leaf at start until an element contains end. Every ancestor of
	 * that leaf already contains start, so testing end alone is enough. An element that ends
	 * exactly at end still counts as containing it.
	 */
	public Element findCommonParent(int start,int end) {
		Element leaf=getLeafElement(start);
		Element parent=leaf.getParentElement();
		while(parent.getStartOffset()>end || parent.getEndOffset()<end ){
			parent=parent.getParentElement();
		}
		return parent;
	}
	
	/**
	 * Removes the exact range through the inherited remove, without the widening that the override
	 * below applies.
	 */
	public void removeNotChecking(int offs,int len) throws BadLocationException {
		super.remove(offs, len);
	}
	@Override
	public void addUndoableEditListener(UndoableEditListener listener) {
		super.addUndoableEditListener(listener);
	}
	/**
	 * Widens the removed range so that it never cuts a structured element in half: when the two
	 * ends sit in different branches, a structure reached at either end is removed whole. Then, if
	 * the range begins right after one simple run and ends inside a sibling simple run in the same
	 * row, start moves back one so the first run's newline also goes and the two runs merge.
	 */
	@Override
	public void remove(int offs, int len) throws BadLocationException {
		int start=offs;
		// The newline that ends the last simple element stays, e.g. after Select All.
		int end=java.lang.Math.min(offs+len, getLength()-1);
		EquationDocument doc=this;
		Element r1,r2;
		r1=doc.getBranchAt(start);
		r2=doc.getBranchAt(end);
		// Both ends in the same branch means plain text inside one run, which needs no widening.
		if(r1!=r2) {
			Element common=doc.findCommonParent(start, end);
			// Under a common row group the two ends lie in different rows. The row child at each
			// end is found, and a structured child widens the range to its own start or end; a
			// simple child leaves that end where it is.
			if(common instanceof RowGroup) {
				int ind=common.getElementIndex(start);
				Element row0=common.getElement(ind);
				ind=common.getElementIndex(end);
				Element row1=common.getElement(ind);
				ind=row0.getElementIndex(start);
				Element e0=row0.getElement(ind);
				ind=row1.getElementIndex(end);
				Element e1=row1.getElement(ind);
				if(!(e0 instanceof SimpleElement)) {
					start=e0.getStartOffset();
				}
				if(!(e1 instanceof SimpleElement)) {
					end=e1.getEndOffset();
				}
			}
			else if(common instanceof Row){
				int ind=common.getElementIndex(start);
				Element e0=common.getElement(ind);
				ind=common.getElementIndex(end);
				Element e1=common.getElement(ind);
				if(!(e0 instanceof SimpleElement)) {
					start=e0.getStartOffset();
				}
				if(!(e1 instanceof SimpleElement)) {
					end=e1.getEndOffset();
				}
			}
			else if(!(common instanceof SimpleElement)) {
				start=common.getStartOffset(); 
				end=common.getEndOffset();
			}
		}
		// Example: a row holds simple "ab\n" [0,3), a fraction [3,9) and simple "c\n" [9,11), with
		// offs 4 and len 6. The ends lie in different branches and their common parent is the row,
		// so the fraction moves start to 3. The simple run ending at 3 and the one holding 10
		// share the row, so start becomes 2. Removing [2,10) leaves "ab" followed by the newline
		// that ended "c".
		r1=doc.getBranchAt(start-1);
		r2=doc.getBranchAt(end);
		if(r1!=null && r2!=null && r1!=r2 && r1 instanceof SimpleElement && r2 instanceof SimpleElement && start==r1.getEndOffset() && r1.getParentElement()==r2.getParentElement()) {
			Element rg1=r1.getParentElement().getParentElement();
			Element rg2=r2.getParentElement().getParentElement();
			if(rg1==rg2) {
				start--;
			}
		}
		super.remove(start, end - start);
	}

	/**
	 * Descends from the default root by getElementIndex until an element reports isLeaf. Simple
	 * runs and scripts report false, so the walk goes through them down to a text leaf.
	 */
	public Element getLeafElement(int pos) {
		Element e=null;
		for (e=getDefaultRootElement(); !e.isLeaf(); e=e.getElement(e.getElementIndex(pos))) {
		}
		return e;
	}

	/**
	 * Returns the element's whole text, including its trailing newline. A null element or any
	 * failure while reading gives an empty string.
	 */
	public String getElementText(Element el) {
		if(el==null)
			return "";
		int st=el.getStartOffset();
		int ln=el.getEndOffset()-el.getStartOffset();
		try {
			return getText(st, ln);
		}catch(Throwable e) {}
		return "";
	}

	/**
	 * Name of the Style stored under ResolveAttribute for the leaf at pos, or null when there is
	 * none.
	 */
	public String getStyleAt(int pos) {
		Element el=getLeafElement(pos);
		AttributeSet attrs=el.getAttributes();
		Style st=(Style) attrs.getAttribute(StyleConstants.ResolveAttribute);
		if(st!=null) {
			return st.getName();
		}
		return null;
	}

	/**
	 * Inserts a line break at pos as ElementSpecs. At the start of a row, the specs close every
	 * level up to the row group, open fresh copies of each level down to the leaf's parent, add
	 * one newline and close them again, which puts an empty row before the current one. Anywhere
	 * else, the text before pos is ended with a newline and the rest of the row is fractured into
	 * a new row.
	 */
	public void insertNewline(int pos) throws BadLocationException {
		ArrayList<ElementSpec> buffer=new ArrayList<ElementSpec>();
		Element leaf=getLeafElement(pos);
		Element el=leaf.getParentElement();
		Element row=getRowAt(pos);
		if(row.getStartOffset()==pos) {
			// insert new row
			while(!el.getName().equals(RowGroup.ELEMENT_NAME_ROW_GROUP)) {
				// One end tag is emitted for each level between the leaf and the row group,
				// usually the simple run and the row.
				buffer.add(createSpecEnd());
				el=el.getParentElement();
			}
			int ind=el.getElementIndex(pos);
			el=el.getElement(ind);
			while(el!=null && !el.isLeaf()) {
				// Each copy carries the original attributes plus "$ename", so createBranchElement
				// builds the same class for it.
				SimpleAttributeSet attr = new SimpleAttributeSet(el.getAttributes());
				attr.addAttribute("$ename",el.getName());
				buffer.add(createSpecStart(attr,ElementSpec.OriginateDirection));
				ind=el.getElementIndex(pos);
				el=el.getElement(ind);
			}
			buffer.add(createContent(new SimpleAttributeSet(leaf.getAttributes()), "\n",ElementSpec.OriginateDirection));
			// Closes the levels opened above, counting them again by walking down from the row.
			el=row;
			while(el!=null && !el.isLeaf()) {
				buffer.add(createSpecEnd());
				ind=el.getElementIndex(pos);
				el=el.getElement(ind);
			}
		}
		else {
			// pos opens a new simple run. handleInsertAtBranchStart closes and joins the levels
			// around it, and then a new simple run holding only a newline is originated.
			if(el.getStartOffset()==pos){
				handleInsertAtBranchStart(buffer,pos,row,false);
				buffer.add(createSpecStart(new SimpleAttributeSet(el.getAttributes()), ElementSpec.OriginateDirection));
				buffer.add(createContent(new SimpleAttributeSet(leaf.getAttributes()), "\n",ElementSpec.OriginateDirection));
			}
			else {
				// pos lies inside a simple run, so the newline joins the text before pos and ends
				// that run there.
				buffer.add(createContent(new SimpleAttributeSet(leaf.getAttributes()), "\n",ElementSpec.JoinPreviousDirection));
			}
			while(!el.getName().equals(RowGroup.ELEMENT_NAME_ROW_GROUP)) {
				buffer.add(createSpecEnd());
				el=el.getParentElement();
			}
			int ind=el.getElementIndex(pos);
			el=el.getElement(ind);
			while(el!=null && !el.isLeaf()) {
				SimpleAttributeSet attr = new SimpleAttributeSet(el.getAttributes());
				attr.addAttribute("$ename",el.getName());
				// JoinFracture copies each level down from the row at pos, so the text after pos
				// continues in new elements of the same classes. Example: in a row whose only
				// simple run holds "abc\n", pos 1 leaves "a" and the new newline in one row and
				// moves "bc\n" into the next.
				buffer.add(createSpecStart(attr,ElementSpec.JoinFractureDirection));
				ind=el.getElementIndex(pos);
				el=el.getElement(ind);
			}
		}
		ElementSpec[]inserts=new ElementSpec[buffer.size()];
		inserts=buffer.toArray(inserts);
		// insert, inherited from DefaultStyledDocument, applies the specs under the write lock and
		// then fires the insert event and the undoable edit.
		insert(pos, inserts);
	}

	/**
	 * Start-tag spec whose direction tells the element buffer whether to create, join or fracture
	 * the branch.
	 */
	private ElementSpec createSpecStart(MutableAttributeSet attr,short direction) {
		ElementSpec spec=new ElementSpec(attr, ElementSpec.StartTagType);
		spec.setDirection(direction);
		return spec;
	}
	private ElementSpec createSpecEnd() {
		ElementSpec spec=new ElementSpec(null, ElementSpec.EndTagType);
		return spec;
	}
	private ElementSpec createSpecEnd(MutableAttributeSet attr) {
		ElementSpec spec=new ElementSpec(null, ElementSpec.EndTagType);
		return spec;
	}
	/**
	 * Content spec covering the whole string; str must not be null.
	 */
	private ElementSpec createContent(MutableAttributeSet attr,String str,short direction) {
		ElementSpec spec=new ElementSpec(attr, ElementSpec.ContentType,str.toCharArray(),0,str.length());
		spec.setDirection(direction);
		return spec;
	}
	@Override
	public Element getParagraphElement(int pos) {
		return super.getParagraphElement(pos);
	}
	@Override
	protected Element createBranchElement(Element parent,AttributeSet attributes) {
		String name="";
		if(attributes.isDefined("$ename")) {
			name=(String)attributes.getAttribute("$ename");
		}
		if(name==null || name.equals("")) {
			return new BranchElement(parent, attributes);
		}
		if(name.equals(OpWithSubSup.ELEMENT_NAME_OPWITHSUBSUP)) {
			return new OpWithSubSup(parent, attributes);
		}
		if(name.equals(SubSupElement.ELEMENT_NAME_SUBSUP)) {
			return new SubSupElement(parent, attributes);
		}
		if(name.equals(OpWithOverUnder.ELEMENT_NAME_OPWITHOVERUNDER)) {
			return new OpWithOverUnder(parent, attributes);
		}
		if(name.equals(OverUnderElement.ELEMENT_NAME_OVERUNDER)) {
			return new OverUnderElement(parent, attributes);
		}
		if(name.equals(Fraction.ELEMENT_NAME_FRACTION)) {
			return new Fraction(parent, attributes);
		}
		if(name.equals(Root.ELEMENT_NAME_ROOT)) {
			return new Root(parent, attributes);
		}
		if(name.equals(EmbellishedElement.ELEMENT_NAME_EMBELLISHED)) {
			return new EmbellishedElement(parent, attributes);
		}
		if(name.equals(OverUnderSymbol.ELEMENT_NAME_OVERUNDERSYMBOL)) {
			return new OverUnderSymbol(parent, attributes);
		}
		if(name.equals(Fence.ELEMENT_NAME_FENCE)) {
			return new Fence(parent, attributes);
		}
		if(name.equals(Matrix.ELEMENT_NAME_MATRIX)) {
			return new Matrix(parent, attributes);
		}
		if(name.equals(SimpleElement.ELEMENT_NAME_SIMPLE)) {
			return new SimpleElement(parent, attributes);
		}
		if(name.equals(Row.ELEMENT_NAME_ROW)) {
			return new Row(parent, attributes);
		}
		if(name.equals(RowGroup.ELEMENT_NAME_ROW_GROUP)) {
			return new RowGroup(parent, attributes);
		}
		return new BranchElement(parent, attributes);
	}
	@Override
	protected Element createLeafElement(Element parent, AttributeSet attributes, int startOffset, int endOffset) {
		String name="";
		if(attributes.isDefined("$ename")) {
			name=(String)attributes.getAttribute("$ename");
		}
		if(name==null || name.equals("")) {
			return super.createLeafElement(parent, attributes, startOffset, endOffset);
		}
		if(name.equals(SpaceElement.ELEMENT_NAME_SPACE)) {
			return new SpaceElement(parent, attributes,startOffset,endOffset);
		}
		if(name.equals(SymbolElement.ELEMENT_NAME_SYMBOL)) {
			return new SymbolElement(parent, attributes,startOffset,endOffset);
		}
		return super.createLeafElement(parent, attributes, startOffset, endOffset);
	}

	/**
	 * Parent of the leaf at pos, that is, the branch that directly holds the text there, usually a
	 * simple run.
	 */
	public Element getBranchAt(int pos) {
		Element e=null;
		for (e=getDefaultRootElement(); !e.isLeaf(); e=e.getElement(e.getElementIndex(pos))) {
		}
		if(e!=null)
			return e.getParentElement();
		return e;
	}

	/**
	 * Builds the tags that move an insertion from the end of the previous branch into the branch
	 * that starts at offset. It closes each branch that ends at or before offset, climbing from
	 * the branch at offset-1 until one extends past offset or root is reached. It then adds a
	 * JoinNext start tag for each ancestor of the branch at offset up to that point, so those
	 * existing branches are entered rather than created.
	 */
	protected void handleInsertAtBranchStart(ArrayList<ElementSpec> buffer,int offset,Element root,boolean rowLevel) {
		// The inherited getParagraphElement returns the parent of the leaf at the given position,
		// the same branch getBranchAt finds.
		Element el=getParagraphElement(offset-1);
		Element el2=getParagraphElement(offset);
		if(offset>0) {
			while(el!=null && el.getEndOffset()<=offset && el!=root){
				buffer.add(createSpecEnd());
				el=el.getParentElement();
			}
		}
		else if(!rowLevel){
			// At offset 0 no branch comes before the insertion, so a fixed single end tag is
			// emitted, or two when rowLevel is set.
			buffer.add(createSpecEnd());
		}
		else {
			buffer.add(createSpecEnd());
			buffer.add(createSpecEnd());
		}
		// Simple runs, and rows at row level, get no JoinNext here; callers follow with their own
		// tags for them. Example: at offset 5, between simple [0,5) and a fraction, one end tag
		// closes the simple run, and JoinNext tags are added for the fraction, its row group and
		// its inner row, but not for the inner simple run.
		while(el2!=null && el2!=el){
			String nm=el2.getName();
			if(!nm.equals(SimpleElement.ELEMENT_NAME_SIMPLE) && (!rowLevel || !nm.equals(Row.ELEMENT_NAME_ROW)))
			buffer.add(createSpecStart(null, ElementSpec.JoinNextDirection));
			el2=el2.getParentElement();
		}
	}
	/**
	 * Adds a char node's text as one content spec, first making its ending match shouldEnd. With
	 * shouldEnd, "x" becomes "x\n"; without it, "y\n" becomes "y". Null or empty text adds
	 * nothing.
	 */
	protected void handleChar(ArrayList<ElementSpec> buffer,ContentTree.Node node,short direction,boolean shouldEnd) {
		String txt=node.getText();
		if(txt==null || txt.length()==0)
			return;
		if(shouldEnd && txt.charAt(txt.length()-1)!='\n') {
			txt=txt+"\n";
		}
		else if(!shouldEnd && txt.charAt(txt.length()-1)=='\n') {
			txt=txt.substring(0, txt.length()-1);
		}
		buffer.add(createContent(node.getAttr(), txt,direction));
	}
	/**
	 * Emits the tags for a branch node. There is a start tag named by the node type unless
	 * startDir is not positive, then the tags for its children, then an end tag when end is set.
	 * Inside an ended branch the last char child gets the trailing newline, so each simple run
	 * ends in one.
	 */
	protected void handleBranch(ArrayList<ElementSpec> buffer,ContentTree.Node node,short startDir,boolean end) {
		ContentTree.Node nd=null;
		if(startDir>0) {
			// Writes "$ename" from the node type into the node's attributes, so
			// createBranchElement builds the matching class.
			node.getAttr().addAttribute("$ename", node.getNodeType());
			buffer.add(createSpecStart(node.getAttr(), startDir));
		}
		for(int i=0;i<node.getChildCount();i++) {
			nd=node.getChildAt(i);
			if(nd.getNodeType().equals("char"))
				handleChar(buffer,nd, ElementSpec.OriginateDirection,end && i==node.getChildCount()-1);
			else
				handleBranch(buffer,nd, ElementSpec.OriginateDirection,true);
		}
		if(end) {
			buffer.add(createSpecEnd());
		}
	}
	/**
	 * Inserts the tree's top-level nodes at offset as structure. First it leaves the current
	 * position: at a branch start it closes and joins levels; inside a branch it ends the text
	 * before offset with a newline and closes the simple run, and also its row when rows are
	 * inserted. Each node is then emitted. When offset was not a branch start, the branch there is
	 * finally fractured, so the text after offset continues in a copy of it.
	 */
	public void insertContent(int offset, ContentTree data) throws BadLocationException {
		ContentTree.Node nd;
		ContentTree.Node root=data.getRoot();
		ElementSpec[]inserts;
		int i=0;
		int childs=root.getChildCount();
		Element branch=getBranchAt(offset);
		ContentTree.Node first=root.getChildAt(0);
		boolean atStart=branch.getStartOffset()==offset;
		boolean rowLevel;
		ArrayList<ElementSpec> buffer=new ArrayList<ElementSpec>();
		rowLevel=first.getNodeType().equals(Row.ELEMENT_NAME_ROW);
		if(atStart) {
			handleInsertAtBranchStart(buffer, offset, null,rowLevel);
		}
		else if(rowLevel){
			// Row-level insert inside a branch: the newline ends the current text, and two end
			// tags close the simple run and its row.
			buffer.add(createContent(null, "\n",ElementSpec.JoinPreviousDirection));
			buffer.add(createSpecEnd());
			buffer.add(createSpecEnd());
		}
		else if(!(branch instanceof SimpleElement) || !first.getNodeType().equals(SimpleElement.ELEMENT_NAME_SIMPLE)){
			// A structure, or text inserted into something other than a simple run, goes after the
			// current simple run, which is closed with a newline and one end tag.
			buffer.add(createContent(null, "\n",ElementSpec.JoinPreviousDirection));
			buffer.add(createSpecEnd());
		}
		for(i=0;i<childs;i++) {
			nd=root.getChildAt(i);
			short startDir=ElementSpec.OriginateDirection;
			// When inserting into a simple run away from its start, the first simple node gets -1,
			// so it emits no start tag and its text continues the current run; a later last simple
			// node is opened with JoinFracture. Example: in "ab|c", the nodes [simple "sin",
			// fence] give "absin\n", then the fence, then "c\n" in the fractured copy.
			if(branch instanceof SimpleElement && nd.getNodeType().equals(SimpleElement.ELEMENT_NAME_SIMPLE)) {
				if(i>0 && i==(childs-1) && !atStart)
					startDir=ElementSpec.JoinFractureDirection;
				else if(i==0 && !atStart)
					startDir=-1;
			}
			if(nd.getNodeType().equals("char"))
				handleChar(buffer, nd, ElementSpec.OriginateDirection,false);
			else
				handleBranch(buffer,nd, startDir,startDir!=ElementSpec.JoinNextDirection);
		}
		// The fracture copies the branch at offset and adds its name, so the content after offset
		// lands in a new element of the same class.
		if(!atStart) {
			SimpleAttributeSet attr = new SimpleAttributeSet(branch.getAttributes());
			attr.addAttribute("$ename",branch.getName());
			buffer.add(createSpecStart(attr,ElementSpec.JoinFractureDirection));
		}
		inserts=new ElementSpec[buffer.size()];
		inserts=buffer.toArray(inserts);
		insert(offset, inserts);
		
	}
	/**
	 * Inserts text runs only. When offset is the start of a branch past position 0, the preceding
	 * levels are closed and that branch is entered with JoinNext, so the text becomes its first
	 * run; otherwise the content specs go straight in at offset. Each char node loses any trailing
	 * newline, so no run is ended here.
	 */
	public void insertCharContent(int offset, ContentTree data) throws BadLocationException {
		ContentTree.Node nd;
		ContentTree.Node root=data.getRoot();
		ElementSpec[]inserts;
		int i=0;
		int childs=root.getChildCount();
		Element branch=getBranchAt(offset);
		boolean atStart=branch.getStartOffset()==offset;
		ArrayList<ElementSpec> buffer=new ArrayList<ElementSpec>();
		if(atStart && offset>0) {
			handleInsertAtBranchStart(buffer, offset, null,false);
			SimpleAttributeSet attr = new SimpleAttributeSet(branch.getAttributes());
			buffer.add(createSpecStart(attr,ElementSpec.JoinNextDirection));
		}
		for(i=0;i<childs;i++) {
			nd=root.getChildAt(i);
			short startDir=ElementSpec.OriginateDirection;
			handleChar(buffer, nd, startDir,false);
		}
		inserts=new ElementSpec[buffer.size()];
		inserts=buffer.toArray(inserts);
		insert(offset, inserts);
		
	}
	/**
	 * Appends an operator-with-scripts node to a caller's tree without inserting it. Row groups
	 * come in the order the exporters read them: superscript first, then subscript, both marked as
	 * script, then the body.
	 */
	public void insertOpWithSubSup(AttributeSet attr,int elementType,int opCode,ContentTree data) {
		SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
		attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
		StyleConstantsExt.setElementType(attrs, elementType);
		StyleConstantsExt.setOpCode(attrs, opCode);
		SimpleAttributeSet subAttrs = new SimpleAttributeSet();
		SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
		SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
		SimpleAttributeSet bodyRowgAttrs = new SimpleAttributeSet();
		StyleConstantsExt.setScript(rowgAttrs, true);
		SimpleAttributeSet leafAttr = new SimpleAttributeSet();
		leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

		data.startNode(attrs,OpWithSubSup.ELEMENT_NAME_OPWITHSUBSUP);
		if(elementType==StyleConstantsExt.E_OPWITHSUP || elementType==StyleConstantsExt.E_OPWITHSUBSUP) {
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
		}
		if(elementType==StyleConstantsExt.E_OPWITHSUB || elementType==StyleConstantsExt.E_OPWITHSUBSUP) {
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
		}
		addRowGroup(data, bodyRowgAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr);
		data.endNode();
	}

	/**
	 * Builds the same structure and inserts it at offset. An empty simple run goes before it when
	 * offset starts the row or the branch there, and another goes after it when offset ends the
	 * row.
	 */
	public void insertOpWithSubSup(int offset,AttributeSet attr,int elementType,int opCode) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			StyleConstantsExt.setOpCode(attrs, opCode);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet bodyRowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,OpWithSubSup.ELEMENT_NAME_OPWITHSUBSUP);
			if(elementType==StyleConstantsExt.E_OPWITHSUP || elementType==StyleConstantsExt.E_OPWITHSUBSUP) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			if(elementType==StyleConstantsExt.E_OPWITHSUB || elementType==StyleConstantsExt.E_OPWITHSUBSUP) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			addRowGroup(data, bodyRowgAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			// insertContent receives the leading simple run, if any, as its first node, and that
			// node decides how the current position is closed.
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Operator with over and under scripts. The over group comes first, then the under group, then
	 * the body, which is the order OpWithOverUnder reads them in. Empty simple runs are added
	 * around it under the same rules as insertOpWithSubSup.
	 */
	public void insertOpWithOverUnder(int offset,AttributeSet attr,int elementType,int opCode) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			StyleConstantsExt.setOpCode(attrs, opCode);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet bRowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,OpWithOverUnder.ELEMENT_NAME_OPWITHOVERUNDER);
			if(elementType==StyleConstantsExt.E_OPWITHOVER || elementType==StyleConstantsExt.E_OPWITHOVERUNDER) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			if(elementType==StyleConstantsExt.E_OPWITHUNDER || elementType==StyleConstantsExt.E_OPWITHOVERUNDER) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			addRowGroup(data, bRowgAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}
	/**
	 * Over/under structure around a body. With isLarge the body group carries LargeOp, which
	 * lowers its script level by one and makes isLarge true, since that reads the last child.
	 */
	public void insertOverUnder(int offset,AttributeSet attr,int elementType,boolean isLarge) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,OverUnderElement.ELEMENT_NAME_OVERUNDER);
			if(elementType==StyleConstantsExt.E_OVER || elementType==StyleConstantsExt.E_OVERUNDER) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			if(elementType==StyleConstantsExt.E_UNDER || elementType==StyleConstantsExt.E_OVERUNDER) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			SimpleAttributeSet bodyAttrs = new SimpleAttributeSet();
			if(isLarge)
				StyleConstantsExt.setLargeOp(bodyAttrs, true);
			addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}
	/**
	 * Scripts with a stored position. The ONLY types get no body group; their body is the
	 * neighbouring element in the row, which Row pairs with them during export. Example: E_SUPONLY
	 * gives a single script group and nothing else.
	 */
	public void insertSubSup(int offset,AttributeSet attr,int elementType,boolean isLarge,int position) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setSubSuperPosition(attrs,position);
			StyleConstantsExt.setElementType(attrs, elementType);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,SubSupElement.ELEMENT_NAME_SUBSUP);
			if(elementType==StyleConstantsExt.E_SUP || elementType==StyleConstantsExt.E_SUBSUP || elementType==StyleConstantsExt.E_SUPONLY || elementType==StyleConstantsExt.E_SUBSUPONLY) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			if(elementType==StyleConstantsExt.E_SUB || elementType==StyleConstantsExt.E_SUBSUP || elementType==StyleConstantsExt.E_SUBONLY || elementType==StyleConstantsExt.E_SUBSUPONLY) {
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			if(elementType!=StyleConstantsExt.E_SUBONLY && elementType!=StyleConstantsExt.E_SUPONLY && elementType!=StyleConstantsExt.E_SUBSUPONLY) {
				SimpleAttributeSet bodyAttrs = new SimpleAttributeSet();
				if(isLarge)
					StyleConstantsExt.setLargeOp(bodyAttrs, true);
				addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr);
			}
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Function name with a superscript, built as a right-positioned E_SUP subsup whose body group
	 * holds the name in the function style. A non-empty param follows as its own simple run. No
	 * empty simple run is added at the row's end here.
	 */
	public void insertFunctionWithSup(int offset,AttributeSet attr,String function,String sup,String param) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setSubSuperPosition(attrs,StyleConstantsExt.SSP_RIGHT);
			StyleConstantsExt.setElementType(attrs, StyleConstantsExt.E_SUP);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet defaultLeafAttr = new SimpleAttributeSet();
			defaultLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_FUNCTION));
			SimpleAttributeSet supLeafAttr = new SimpleAttributeSet();
			supLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			data.startNode(attrs,SubSupElement.ELEMENT_NAME_SUBSUP);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, supLeafAttr,sup);
			//Add function here - like body
				SimpleAttributeSet bodyAttrs = new SimpleAttributeSet();
				addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr,function);
			
			data.endNode();
			if(param!=null && param.length()>0){
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr,param);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}
	/**
	 * Function name with a script under it, built as an E_UNDER over/under: the under group first,
	 * then the name as the body. A non-empty param follows as a simple run; otherwise an empty one
	 * is added when offset ends the row.
	 */
	public void insertFunctionWithUnder(int offset,AttributeSet attr,String function,String under,String param) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, StyleConstantsExt.E_UNDER);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_FUNCTION));
			SimpleAttributeSet defaultLeafAttr = new SimpleAttributeSet();
			defaultLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			SimpleAttributeSet underLeafAttr = new SimpleAttributeSet();
			underLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			data.startNode(attrs,OverUnderElement.ELEMENT_NAME_OVERUNDER);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, underLeafAttr,under);
			//Add function here - like body
			SimpleAttributeSet bodyAttrs = new SimpleAttributeSet();
			addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr,function);

			data.endNode();
			if(param!=null && param.length()>0){
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr,param);
			}else if(br.getEndOffset()==offset){
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Builds the same superscript function as insertFunctionWithSup, then a fence made from
	 * FenceStyle(PARENTHESIS, PARENTHESIS, NONE) that holds param. bodyAttrs is reused for the
	 * fence's row group.
	 */
	public void insertFunctionWithSupAndBrace(int offset,AttributeSet attr,String function,String sup,String param) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setSubSuperPosition(attrs,StyleConstantsExt.SSP_RIGHT);
			StyleConstantsExt.setElementType(attrs, StyleConstantsExt.E_SUP);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_FUNCTION));
			SimpleAttributeSet defaultLeafAttr = new SimpleAttributeSet();
			defaultLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			SimpleAttributeSet supLeafAttr = new SimpleAttributeSet();
			supLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			data.startNode(attrs,SubSupElement.ELEMENT_NAME_SUBSUP);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, supLeafAttr,sup);
			//Add function here - like body
				SimpleAttributeSet bodyAttrs = new SimpleAttributeSet();
				addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr,function);
			data.endNode();

			SimpleAttributeSet fenceAttr=new SimpleAttributeSet(attr);
			StyleConstantsExt.setFence(fenceAttr, new FenceStyle(FenceStyle.PARENTHESIS,FenceStyle.PARENTHESIS,FenceStyle.NONE));
			data.startNode(fenceAttr,Fence.ELEMENT_NAME_FENCE);
				addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), defaultLeafAttr,param);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Builds the same under-script function as insertFunctionWithUnder, then the same parenthesis
	 * fence around param, and an empty simple run when offset ends the row.
	 */
	public void insertFunctionWithUnderAndBrace(int offset,AttributeSet attr,String function,String under,String param) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, StyleConstantsExt.E_UNDER);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_FUNCTION));
			SimpleAttributeSet defaultLeafAttr = new SimpleAttributeSet();
			defaultLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			SimpleAttributeSet underLeafAttr = new SimpleAttributeSet();
			underLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			data.startNode(attrs,OverUnderElement.ELEMENT_NAME_OVERUNDER);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, underLeafAttr,under);
			//Add function here - like body
				SimpleAttributeSet bodyAttrs = new SimpleAttributeSet();
				addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), leafAttr,function);
			data.endNode();

			SimpleAttributeSet fenceAttr=new SimpleAttributeSet(attr);
			StyleConstantsExt.setFence(fenceAttr, new FenceStyle(FenceStyle.PARENTHESIS,FenceStyle.PARENTHESIS,FenceStyle.NONE));
			data.startNode(fenceAttr,Fence.ELEMENT_NAME_FENCE);
				addRowGroup(data, bodyAttrs, new SimpleAttributeSet(), new SimpleAttributeSet(), defaultLeafAttr,param);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), defaultLeafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * The function name comes first, as a simple run in the function style, followed by a
	 * parenthesis fence around param. Because the first node is simple, inside a simple run the
	 * name joins the text before offset, as insertContent handles it.
	 */
	public void insertFunctionWithBrace(int offset,AttributeSet attr,String function,String param) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_FUNCTION));
			Element br=getRowAt(offset);
			getBranchAt(offset);
			ContentTree data = new ContentTree();
			addSimple(data, new SimpleAttributeSet(), leafAttr, function);

			SimpleAttributeSet fenceAttr=new SimpleAttributeSet(attr);
			StyleConstantsExt.setFence(fenceAttr, new FenceStyle(FenceStyle.PARENTHESIS,FenceStyle.PARENTHESIS,FenceStyle.NONE));
			data.startNode(fenceAttr,Fence.ELEMENT_NAME_FENCE);
			SimpleAttributeSet fenceLeafAttr = new SimpleAttributeSet(attr);
			fenceLeafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			// The fence's leaf copies the caller's attr, with the default style as its resolve
			// parent.
			addRowGroup(data, new SimpleAttributeSet(), new SimpleAttributeSet(), new SimpleAttributeSet(), fenceLeafAttr,param);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Plain-text form: the function name and then param, as two runs resolving through the
	 * function and default styles, inserted without any structure.
	 */
	public void insertFunction(int offset,AttributeSet attr,String function,String param) throws BadLocationException{
		ContentTree data = new ContentTree();
		SimpleAttributeSet fattrs=new SimpleAttributeSet(attr);
		fattrs.setResolveParent(getStyle(S_FUNCTION));
		data.addContent(fattrs, function);
		SimpleAttributeSet pattrs=new SimpleAttributeSet(attr);
		pattrs.setResolveParent(getStyle(S_DEFAULT));
		data.addContent(pattrs, param);
		insertCharContent(offset, data);
	}
	/**
	 * Fraction with two row groups, numerator first and then denominator. The small types mark
	 * both groups as script, and the same attribute set is used for both.
	 */
	public void insertFraction(int offset,AttributeSet attr,int elementType) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			if(elementType==StyleConstantsExt.E_SMALLDIVISION || elementType==StyleConstantsExt.E_SMALLFRACTION)
				StyleConstantsExt.setScript(rowgAttrs, true);
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,Fraction.ELEMENT_NAME_FRACTION);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}
	/**
	 * Empty cell: a row group holding one row, one simple run and a lone newline.
	 */
	protected void addRowGroup(ContentTree data,MutableAttributeSet rowGroupAttrs,MutableAttributeSet rowAttrs,MutableAttributeSet simpleAttrs,MutableAttributeSet leafAttrs){
		addRowGroup(data,rowGroupAttrs, rowAttrs, simpleAttrs, leafAttrs, "");
	}
	
	/**
	 * Builds row group → row → simple run → text plus "\n". The appended newline keeps each simple
	 * run built here ending in one.
	 */
	protected void addRowGroup(ContentTree data,MutableAttributeSet rowGroupAttrs,MutableAttributeSet rowAttrs,MutableAttributeSet simpleAttrs,MutableAttributeSet leafAttrs,String text){
		data.startNode(rowGroupAttrs,RowGroup.ELEMENT_NAME_ROW_GROUP);
		data.startNode(rowAttrs,Row.ELEMENT_NAME_ROW);
		data.startNode(simpleAttrs,SimpleElement.ELEMENT_NAME_SIMPLE);
		data.addContent(leafAttrs, text+"\n");
		data.endNode();
		data.endNode();
		data.endNode();
	}
	protected void addSimple(ContentTree data,MutableAttributeSet simpleAttrs,MutableAttributeSet leafAttr){
		addSimple(data, simpleAttrs,leafAttr, "");
	}
	/**
	 * A simple run holding text followed by a newline. The short form gives just the newline, the
	 * placeholder that SimpleElement.isDummy recognises.
	 */
	protected void addSimple(ContentTree data,MutableAttributeSet simpleAttrs,MutableAttributeSet leafAttr,String text){
		data.startNode(simpleAttrs,SimpleElement.ELEMENT_NAME_SIMPLE);
		data.addContent(leafAttr, text+"\n");
		data.endNode();
	}
	/**
	 * Root structure. E_ROOTN adds the index group first, marked as script, then the radicand
	 * group, and Root reads them back by those positions.
	 */
	public void insertRoot(int offset,AttributeSet attr,int elementType) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet nAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(nAttrs, true);
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,Root.ELEMENT_NAME_ROOT);
			if(elementType==StyleConstantsExt.E_ROOTN){
				addRowGroup(data, nAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Embellished element with an upper group and a lower group, each added only when its EmStyle
	 * cell is not CELL_NONE; a CELL_SMALL cell is marked as script. The embellishment style is
	 * read from attr.
	 */
	public void insertEmbellishedElement(int offset,AttributeSet attr,int elementType) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			EmStyle embelish=StyleConstantsExt.getEmbelish(attr);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet scriptAttrs = new SimpleAttributeSet();
			StyleConstantsExt.setScript(scriptAttrs, true);
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,EmbellishedElement.ELEMENT_NAME_EMBELLISHED);
			if(embelish.upperCell!=EmStyle.CELL_NONE) {
				addRowGroup(data, (embelish.upperCell==EmStyle.CELL_SMALL)?scriptAttrs:rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			if(embelish.lowerCell!=EmStyle.CELL_NONE) {
				addRowGroup(data, (embelish.lowerCell==EmStyle.CELL_SMALL)?scriptAttrs:rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			}
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Accent-like symbol around one body group. The op code and the symbol position are stored on
	 * the structure, not as text.
	 */
	public void insertOverUnderSymbol(int offset,AttributeSet attr,int elementType,int opCode,int symbolPosition) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setOpCode(attrs, opCode);
			StyleConstantsExt.setElementType(attrs, elementType);
			StyleConstantsExt.setSymbolPosition(attrs, symbolPosition);
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,OverUnderSymbol.ELEMENT_NAME_OVERUNDERSYMBOL);
				addRowGroup(data, rowgAttrs, new SimpleAttributeSet(), subSimpleAttrs, leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Fence with one group, plus a second one when its FenceStyle has a middle delimiter. The
	 * style is read from the copied attributes.
	 */
	public void insertFence(int offset,AttributeSet attr,int elementType) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,Fence.ELEMENT_NAME_FENCE);
			addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			FenceStyle fence=StyleConstantsExt.getFence(attrs);
			if(fence!=null && fence.middle!=FenceStyle.NONE)
				addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Matrix with rows × columns cell groups in row-major order. For 2 rows and 3 columns, the
	 * cell in row 1, column 2 is child 1·3+2 = 5. The exporters walk the cells with one counter in
	 * the same order.
	 */
	public void insertMatrix(int offset,AttributeSet attr,int elementType,MatrixStyle matrixStyle) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet(attr);
			attrs.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			StyleConstantsExt.setElementType(attrs, elementType);
			StyleConstantsExt.setMatrix(attrs, matrixStyle);
			SimpleAttributeSet subAttrs = new SimpleAttributeSet();
			SimpleAttributeSet subSimpleAttrs = new SimpleAttributeSet();
			SimpleAttributeSet rowgAttrs = new SimpleAttributeSet();
			SimpleAttributeSet leafAttr = new SimpleAttributeSet();
			leafAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));

			Element br=getRowAt(offset);
			Element sm=getBranchAt(offset);
			ContentTree data = new ContentTree();
			if(br.getStartOffset()==offset || sm.getStartOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			data.startNode(attrs,Matrix.ELEMENT_NAME_MATRIX);
			for(int r=0;r<matrixStyle.rows;r++) {
				for(int c=0;c<matrixStyle.columns;c++) {
					addRowGroup(data, rowgAttrs, subAttrs, subSimpleAttrs, leafAttr);
				}
			}
			data.endNode();
			if(br.getEndOffset()==offset) {
				addSimple(data, new SimpleAttributeSet(), leafAttr);
			}
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}
	private void insertSimple(int offset) throws BadLocationException{
		try {
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			SimpleAttributeSet charAttr = new SimpleAttributeSet();
			ContentTree data = new ContentTree();
			data.startNode(attrs,SimpleElement.ELEMENT_NAME_SIMPLE);
			data.addContent(charAttr,"\n");
			data.endNode();
			insertContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Inserts one space character as a leaf named "space", so createLeafElement makes it a
	 * SpaceElement. Its width and height are kept in the attributes, where the exporters read
	 * them.
	 */
	public void insertSpace(int offset,Dimension width,Dimension height) throws BadLocationException{
		try {
			SimpleAttributeSet charAttr = new SimpleAttributeSet();
			StyleConstantsExt.setSpaceWidth(charAttr,width);
			StyleConstantsExt.setSpaceHeight(charAttr,height);
			charAttr.addAttribute("$ename", SpaceElement.ELEMENT_NAME_SPACE);
			charAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(S_DEFAULT));
			ContentTree data = new ContentTree();
			data.addContent(charAttr, " ");
			insertCharContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Inserts symbol text as a SymbolElement leaf. A resolve style is set only when styleName is
	 * given; otherwise the copied attrs decide.
	 */
	public void insertSymbol(int offset,String symbol,String styleName,boolean spacedOp,AttributeSet attrs) throws BadLocationException{
		try {
			SimpleAttributeSet charAttr = new SimpleAttributeSet(attrs);
			StyleConstantsExt.setSpacedOp(charAttr, spacedOp);
			charAttr.addAttribute("$ename", SymbolElement.ELEMENT_NAME_SYMBOL);
			if(styleName!=null)
				charAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(styleName));
			ContentTree data = new ContentTree();
			data.addContent(charAttr, symbol);
			insertCharContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}
	/**
	 * Works like insertSymbol but without "$ename", so the text becomes an ordinary leaf.
	 */
	public void insertText(int offset,String symbol,String styleName,boolean spacedOp,AttributeSet attrs) throws BadLocationException{
		try {
			SimpleAttributeSet charAttr = new SimpleAttributeSet(attrs);
			StyleConstantsExt.setSpacedOp(charAttr, spacedOp);
			
			if(styleName!=null)
				charAttr.addAttribute(StyleConstants.ResolveAttribute, getStyle(styleName));
			ContentTree data = new ContentTree();
			data.addContent(charAttr, symbol);
			insertCharContent(offset, data);
		} catch (BadLocationException ex) {
			throw ex;
		}
	}

	/**
	 * Base of all equation branches. It tracks a script level and provides color handling and the
	 * default XML writer; its MathML and LaTeX defaults are empty strings.
	 */
	public class EquationElement extends BranchElement{
		/**
		 * Fixed at construction: the parent EquationElement's level, plus one when Script is true
		 * and minus one when LargeOp is set. Under a parent that is not an EquationElement, such
		 * as the section, it stays 1. Example: a script group inside a subsup in a top-level row
		 * gets 2, and a large body under a level-1 element gets 0.
		 */
		private int scriptLevel=1;
		public EquationElement(Element parent, AttributeSet attributes) {
			super(parent, attributes);
			
			if(parent!=null && parent instanceof EquationElement){
				EquationElement equParent=((EquationElement)parent);
				scriptLevel=equParent.scriptLevel;
				if(attributes.isDefined(StyleConstantsExt.Script) && StyleConstantsExt.getScript(attributes))
					scriptLevel=scriptLevel+1;
				if(StyleConstantsExt.getLargeOp(attributes)){
					scriptLevel=scriptLevel-1;
				}
			}
		}

		public int getScriptLevel() {
			return scriptLevel;
		}

		public void setScriptLevel(int scriptLevel) {
			this.scriptLevel = scriptLevel;
		}

		public int getElementType(){
			return StyleConstantsExt.getElementType(getAttributes());
		}
		/**
		 * Opens an mstyle for the element's color only when getMathMLColor returns something.
		 * getMathStyleEnd calls the same method, so it closes the mstyle in exactly the same
		 * cases.
		 */
		public String getMathStyleStart() {
			String ml="";
			ml=getMathMLColor();
			if (ml.length()>0)
				ml="<mstyle "+ml+">\n";
			return ml;
		}
		/**
		 * Returns a mathcolor attribute when this element has a local foreground that differs from
		 * the nearest ancestor defining one, or when no ancestor defines one. An equal ancestor
		 * color gives "", so nested elements of one color produce a single mstyle. Example: red
		 * inside red gives "", and blue inside red gives the blue attribute.
		 */
		public String getMathMLColor(){
			Element el,parent;
			String ml="";
			if (this.getAttributes().isDefined(StyleConstants.Foreground)){
				Color c=StyleConstants.getForeground(this.getAttributes());
				el=this;			
				while(el!=null){
					parent=el.getParentElement();
					if(parent!=null){
						if(parent.getAttributes().isDefined(StyleConstants.Foreground)){
							Color pc=StyleConstants.getForeground(parent.getAttributes());
							if (c.equals(pc))
								return ml;
							else
								break;
						}
						else
							el=parent;
					}
					else
						el=null;
				}
				ml=" mathcolor=\"#"+Utils.toRgb(c.getRGB())+"\"";
			}	
			return ml;
		}
		public String getMathStyleEnd() {
			String ml="";
			ml=getMathMLColor();
			if (ml.length()>0)
				ml="</mstyle>\n";
			return ml;
		}
		public String toMathML(){
			return "";
		}
		public String toLaTeX() {
			return "";
		}
		/**
		 * LaTeX for this element with script-only elements on both sides: \leftidx{left
		 * scripts}{this}{right scripts}. Each side's children are read sup first and then sub,
		 * matching the insert order, and are printed as ^{...} followed by _{...}.
		 */
		public String toLaTeX(SubSupElement left,SubSupElement right) {
			String ml="",tag="";
			int ind=0;
			RowGroup lsub=null,lsup=null,rsub=null,rsup=null;
			EquationElement body=null;
			ml=ml+"\\leftidx{";			
			if(left.isHasSup()) {
				lsup=(RowGroup) left.getElement(ind);
				ml=ml+"^{"+lsup.toLaTeX()+"}";
				ind++;
			}
			if(left.isHasSub()) {
				lsub=(RowGroup) left.getElement(ind);
				ml=ml+"_{"+lsub.toLaTeX()+"}";
				ind++;
			}
			ml=ml+"}{"+toLaTeX()+"}{";
			ind=0;
			if(right.isHasSup()) {
				rsup=(RowGroup) right.getElement(ind);
				ml=ml+"^{"+rsup.toLaTeX()+"}";
				ind++;
			}
			if(right.isHasSub()) {
				rsub=(RowGroup) right.getElement(ind);
				ml=ml+"_{"+rsub.toLaTeX()+"}";
				ind++;
			}
			ml=ml+"}";
			return ml;
		}
		/**
		 * Attribute string for XML. It includes each EquationConstants key except ElementType,
		 * which toXML writes as type; values that are EquationAttributeValues are serialised
		 * through their own toXML. The foreground becomes a hex color, the resolve style becomes
		 * its name, and other keys are left out.
		 */
		public String getAttrXML() {
			String ret="";
			Enumeration attrs=getAttributeNames();
			while(attrs.hasMoreElements()){
				Object name=attrs.nextElement();
				if(name instanceof StyleConstantsExt.EquationConstants) {
					if(name.equals(StyleConstantsExt.ElementType)) {
						continue;
					}
					ret=ret+" "+((StyleConstantsExt.EquationConstants)name).getRepresentation()+"=\"";
					Object val=getAttributes().getAttribute(name);
					if(val instanceof EquationAttributeValue) {
						ret=ret+((EquationAttributeValue)val).toXML();
					}
					else {
						ret=ret+val;
					}
					ret=ret+"\"";
				}
				else if(name == StyleConstants.Foreground) {
					ret=ret+" color=\"#"+Utils.toRgb(StyleConstants.getForeground(getAttributes()).getRGB())+"\"";
				}
				else if(name == StyleConstants.ResolveAttribute) {
					Style style=(Style) getAttributes().getAttribute(StyleConstants.ResolveAttribute);
					String styleN=style!=null?style.getName():"";
					ret=ret+" style=\""+styleN+"\"";
				}
			}
			return ret;
		}
		
		/**
		 * Writes the element's tag, attributes and type, then recurses into children that are
		 * EquationElements only; text leaves are written by SimpleElement's override.
		 */
		public void toXML(StringBuffer buffer) {
			String elTag=getXMLTag();
			String attrs=getAttrXML();
			String elType=getXMLType();
			buffer.append("<"+elTag+attrs);
			// compareTo("") is positive for any non-empty string, so type is written whenever a
			// type name exists.
			if(elType.compareTo("")>0) {
				buffer.append(" type=\""+getXMLType()+"\"");
			}
			buffer.append(">\n");
			for(int  i=0;i<getElementCount();i++) {
				Element el=getElement(i);
				if(el instanceof EquationElement) {
					((EquationElement)el).toXML(buffer);
				}
			}
			buffer.append("</"+elTag+">\n");
		}
		
		/**
		 * The range is ignored here, so a structure reached by a ranged export is written whole.
		 */
		public void toXML(StringBuffer buffer,int start,int end) {
			toXML(buffer);
		}
		
		public String getXMLTag() {
			return getName();
		}
		
		/**
		 * Type name looked up by the numeric type in StyleConstantsExt.elementTypes. The result is
		 * "" when the element has no local type attribute.
		 */
		public String getXMLType() {
			if(getAttributes().isDefined(StyleConstantsExt.ElementType))
				return StyleConstantsExt.elementTypes.get(StyleConstantsExt.getElementType(getAttributes()));
			else
				return "";
		}
	}
	/**
	 * Branch of text leaves whose last character is a newline. isLeaf returns false so that tree
	 * walks go on down to the leaves.
	 */
	public class SimpleElement extends EquationElement{
		public static final String ELEMENT_NAME_SIMPLE="simple";
		public SimpleElement(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}

		/**
		 * The offsets are not used; the span follows from the children.
		 */
		public SimpleElement(Element parent, AttributeSet attr, int offset,int length) {
			super(parent, attr);
		}
		
		public String getName() {
			return ELEMENT_NAME_SIMPLE;
		}
		public boolean isLeaf() {
			return false;
			
		}
		/**
		 * True only for the placeholder: a single leaf, one character long, holding "\n". Example:
		 * a leaf [7,8) holding "\n" is a dummy, while "x\n" is not, being two characters long.
		 */
		public boolean isDummy() {
			if(getElementCount()>1)
				return false;
			Element leaf=getElement(0);
			if(leaf.getEndOffset()-leaf.getStartOffset()>1)
				return false;
			EquationDocument doc=(EquationDocument)getDocument();
			try {
				String txt=doc.getText(leaf.getStartOffset(), 1);
				return txt.equals("\n");
			} catch (BadLocationException e) {
			}
			return false; 
				
		}
		/**
		 * Writes nothing for a placeholder. Otherwise each leaf becomes a space, symbol or text
		 * tag, and leaves that are just the newline are skipped. Text loses its final newline and
		 * is XML-encoded; color, spacedop and style go in as attributes.
		 */
		public void toXML(StringBuffer buffer) {
			if(isDummy())
				return;
			String elTag=getXMLTag();
			String attrs=getAttrXML();
			buffer.append("<"+elTag+attrs);
			buffer.append(">\n");
			int ec=getElementCount();
			EquationDocument doc=(EquationDocument)getDocument();
			try {
				for (int i=0;i<ec;i++ ) {
					Element el=getElement(i);
					if(el.getEndOffset()-el.getStartOffset()==1 && doc.getText(el.getStartOffset(), 1).equals("\n")) {
						continue;
					}
					String tag="";
					if(el instanceof SpaceElement) {
						Dimension width=StyleConstantsExt.getSpaceWidth(el.getAttributes());
						Dimension height=StyleConstantsExt.getSpaceHeight(el.getAttributes());
						buffer.append("<space width=\""+width.value+"em\" height=\""+height.value+"em\"/>\n");
					}
					else {
					if(el instanceof SymbolElement) {
						tag="symbol";
					}
					else{
						tag="text";
					}
					buffer.append("<"+tag+"");
					if(el.getAttributes().isDefined(StyleConstants.Foreground)) {
						buffer.append(" color=\"#"+Utils.toRgb(StyleConstants.getForeground(el.getAttributes()).getRGB())+"\"");
					}
					if(StyleConstantsExt.getSpacedOp(el.getAttributes())){
					buffer.append(" spacedop=\"true\"");
					}
					Style style=(Style) el.getAttributes().getAttribute(StyleConstants.ResolveAttribute);
					String styleN=style!=null?style.getName():"";
					buffer.append(" style=\""+styleN+"\"");
					
					buffer.append(">\n");
					String txt=doc.getText(el.getStartOffset(), el.getEndOffset()-el.getStartOffset());
					if(txt.length()>0) {
						if(txt.charAt(txt.length()-1)=='\n')
							txt=txt.substring(0,txt.length()-1);
						txt=Utils.encodeXML(txt);
					}
					buffer.append(txt);
					buffer.append("</"+tag+">\n");
					}
				}
			}catch(BadLocationException e) {
				e.printStackTrace();
			}
			buffer.append("</"+elTag+">\n");
		}
		/**
		 * Concatenates the LaTeX of each leaf, skipping lone newlines. Text loses its final
		 * newline and is LaTeX-encoded.
		 */
		public String toLaTeX() {
			String ml="";
			int ec=getElementCount();
			EquationDocument doc=(EquationDocument)getDocument();
			try {
				for (int i=0;i<ec;i++ ) {
					Element el=getElement(i);
					if(el.getEndOffset()-el.getStartOffset()==1 && doc.getText(el.getStartOffset(), 1).equals("\n")) {
						continue;
					}
					Style style=(Style) el.getAttributes().getAttribute(StyleConstants.ResolveAttribute);
					String styleN=style!=null?style.getName():"";
					if(el instanceof SpaceElement) {
						Dimension width=StyleConstantsExt.getSpaceWidth(el.getAttributes());
						// With w = (int)(width.value*18): a negative w gives \!, 35 and above
						// \qquad, 18–34 \quad, 5–17 \;, 4 \:, 3 \, and 0–2 nothing. Example: a
						// width of 1 gives 18 and so \quad.
						int w=(int)(width.value*18);
						if(w<0) {
							ml=ml+"\\! ";
						}
						else if(w>=35) {
							ml=ml+"\\qquad ";
						}
						else if(w>17) {
							ml=ml+"\\quad ";
						}
						else if(w>4) {
							ml=ml+"\\; ";
						}
						else if(w>3) {
							ml=ml+"\\: ";
						}
						else if(w>2) {
							ml=ml+"\\, ";
						}
						continue;
					}
					String txt=doc.getText(el.getStartOffset(), el.getEndOffset()-el.getStartOffset());
					if(txt.length()>0) {
						if(txt.charAt(txt.length()-1)=='\n')
							txt=txt.substring(0,txt.length()-1);
					}
					txt=Utils.laTeXEncode(txt);
					ml=ml+txt;
				}
				return ml;
			}catch(BadLocationException e) {
				e.printStackTrace();
			}
			return ml;
		}
		/**
		 * MathML for each leaf, with the tag chosen from the leaf's resolve style name: text →
		 * mtext, identifier or function → mi, op or largeop → mo, string or letter → ms, number →
		 * mn, anything else → mi. Spaces become mspace with their width, and a local foreground
		 * adds mathcolor.
		 */
		public String toMathML(){
			String ml="";
			int ec=getElementCount();
			EquationDocument doc=(EquationDocument)getDocument();
			try {
				for (int i=0;i<ec;i++ ) {
					Element el=getElement(i);
					if(el.getEndOffset()-el.getStartOffset()==1 && doc.getText(el.getStartOffset(), 1).equals("\n")) {
						continue;
					}
					Style style=(Style) el.getAttributes().getAttribute(StyleConstants.ResolveAttribute);
					String styleN=style!=null?style.getName():"";
					String tag="";
					if(el instanceof SpaceElement) {
						Dimension width=StyleConstantsExt.getSpaceWidth(el.getAttributes());
						ml=ml+"<mspace width=\""+width.value+"em\"/>\n";
						continue;
					}
					if (styleN.equals(S_TEXT)) {
						tag="mtext";
					}
					else if (styleN.equals(S_IDENTIFIER)||styleN.equals(S_FUNCTION)) {
						tag="mi";
					}
					else if (styleN.equals(S_OP)||styleN.equals(S_LARGEOP)) {
						tag="mo";
					}
					else if (styleN.equals(S_STRING)||styleN.equals(S_LETTER)) {
						tag="ms";
					}
					else if (styleN.equals(S_NUMBER)) {
						tag="mn";
					}
					else {
						tag="mi";
					}
					if(!tag.equals(""))
						ml=ml+"<"+tag;
					if (el.getAttributes().isDefined(StyleConstants.Foreground))
						ml=ml+" mathcolor=\"#"+Utils.toRgb(StyleConstants.getForeground(el.getAttributes()).getRGB())+"\">";
					else
						ml=ml+">";
					String txt=doc.getText(el.getStartOffset(), el.getEndOffset()-el.getStartOffset());
					if(txt.length()>0) {
						if(txt.charAt(txt.length()-1)=='\n')
							txt=txt.substring(0,txt.length()-1);
					}
					txt=Utils.encodeXML(txt);
					ml=ml+txt;
					if(!tag.equals(""))
						ml=ml+"</"+tag+">\n";
				}
				return ml;
			}catch(BadLocationException e) {
				e.printStackTrace();
			}
			return ml;
		}
	}

	/**
	 * A row of the equation: simple runs and structures side by side. Because it extends
	 * SimpleElement, instanceof SimpleElement checks also match rows, and only the name tells the
	 * two apart.
	 */
	public class Row extends SimpleElement{
		public static final String ELEMENT_NAME_ROW="row";
		public Row(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}
		public String getName() {
			return ELEMENT_NAME_ROW;
		}
		/**
		 * Wraps the children in mrow and pairs each script-only element with a neighbour. A
		 * right-aligned one after a child uses that child as its body; a left-aligned one uses the
		 * child after it. The loop then skips the consumed element. Example: [x, right SUPONLY,
		 * +1] gives x with a superscript, then +1.
		 */
		public String toMathML(){
			String ml="<mrow>\n";
			int ec=getElementCount();
			boolean done=false;
			for(int i=0;i<ec;i++){
				done=false;
				EquationElement el = (EquationElement) getElement(i);
				// next is null for the last child, so the instanceof test fails and no pairing
				// happens.
				Element next=i<ec-1?getElement(i+1):null;
				if(next instanceof SubSupElement) {
					SubSupElement subSup=(SubSupElement)next;
					if(subSup.isOnly() && !subSup.isLeftAligned()) {
						ml=ml+subSup.toMathML(el);
						i++;
						done=true;
					}
				}
				if(el instanceof SubSupElement) {
					SubSupElement subSup=(SubSupElement)el;
					if(subSup.isOnly() && subSup.isLeftAligned() && i<ec-1) {
						ml=ml+subSup.toMathML(next);
						i++;
						done=true;
					}
				}
				if(!done)
					ml=ml+el.toMathML();
			}
			ml=ml+"</mrow>\n";
			return ml;
		}
		/**
		 * Does the same pairing but skips children that lie wholly outside [start, end]; a child
		 * touching either bound is kept.
		 */
		public String toMathML(int start,int end){
			String ml="<mrow>\n";
			int ec=getElementCount();
			boolean done=false;
			for(int i=0;i<ec;i++){
				done=false;
				EquationElement el = (EquationElement) getElement(i);
				Element next=i<ec-1?getElement(i+1):null;
				if(el.getStartOffset()>end || el.getEndOffset()<start)
					continue;
				if(next instanceof SubSupElement) {
					SubSupElement subSup=(SubSupElement)next;
					if(subSup.isOnly() && !subSup.isLeftAligned()) {
						ml=ml+subSup.toMathML(el);
						i++;
						done=true;
					}
				}
				if(el instanceof SubSupElement) {
					SubSupElement subSup=(SubSupElement)el;
					if(subSup.isOnly() && subSup.isLeftAligned() && i<ec-1) {
						ml=ml+subSup.toMathML(next);
						i++;
						done=true;
					}
				}
				if(!done)
					ml=ml+el.toMathML();
			}
			ml=ml+"</mrow>\n";
			return ml;
		}
		/**
		 * LaTeX with the same pairing. In addition, a left-only script, a body and a right-only
		 * script go together through the body's toLaTeX(left, right), which consumes three
		 * children. Children that are not EquationElements fall back to their raw text.
		 */
		public String toLaTeX() {
			String ml="";
			int ec=getElementCount();
			boolean done=false;
			for(int i=0;i<ec;i++) {
				done=false;
				Element el=(EquationElement) getElement(i);
				Element next= i< ec-1?getElement(i+1):null;
				EquationElement nextnext;
				SubSupElement subSup;
				if(next instanceof SubSupElement) {
					subSup=(SubSupElement)next;
					if(subSup.isOnly() && !subSup.isLeftAligned()){
						ml+=subSup.toLaTeX(el);
						i++;
						done=true;
					}
				}
				if(el instanceof SubSupElement && next instanceof EquationElement) {
					subSup=(SubSupElement)el;
					// nextnext is the child two places on, or null near the end of the row.
					nextnext=i<ec-2?(EquationElement)getElement(i+2):null;
					if(subSup.isOnly() && subSup.isLeftAligned() && i<ec-1) {
						if(nextnext!=null && nextnext instanceof SubSupElement){
							SubSupElement right=(SubSupElement)nextnext;
							if(right.isOnly() && !right.isLeftAligned()){
								ml+=((EquationElement)next).toLaTeX(subSup,right);
								i=i+2;
								done=true;
							}
						}
						if(!done){
							ml+=subSup.toLaTeX(next);
							i++;
							done=true;
						}
					}
				}
				if (!done){
					if(el instanceof EquationElement){
						ml+=((EquationElement)el).toLaTeX();
					}else{
						ml+=getElementText(el);
					}
				}
			}
			return ml;
		}
		/**
		 * Rows are written without attributes; only their children are written.
		 */
		public void toXML(StringBuffer buffer) {
			String elTag=getXMLTag();
			buffer.append("<"+elTag);
			buffer.append(">\n");
			for(int  i=0;i<getElementCount();i++) {
				Element el=getElement(i);
				if(el instanceof EquationElement) {
					((EquationElement)el).toXML(buffer);
				}
			}
			buffer.append("</"+elTag+">\n");
		}
		/**
		 * Skips children that end at or before start or begin after end. Example: with start 10
		 * and end 20, a child [5,10) is left out, and a child starting at 20 is kept.
		 */
		public void toXML(StringBuffer buffer,int start,int end) {
			String elTag=getXMLTag();
			buffer.append("<"+elTag);
			buffer.append(">\n");
			for(int  i=0;i<getElementCount();i++) {
				Element el=getElement(i);
				if(el instanceof EquationElement) {
					if ((el.getStartOffset() > end) || (el.getEndOffset() <= start)) 
					    continue;
					((EquationElement)el).toXML(buffer,start,end);
				}
			}
			buffer.append("</"+elTag+">\n");
		}
	}
	/**
	 * Vertical stack of rows. Structures keep each of their slots, such as numerator, scripts or
	 * cells, as a row group.
	 */
	public class RowGroup extends EquationElement{
		public static final String ELEMENT_NAME_ROW_GROUP="rowgroup";
		public RowGroup(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}
		public String getName() {
			return ELEMENT_NAME_ROW_GROUP;
		}
		/**
		 * Returns the child of the row at offset, that is, the simple run or structure there; null
		 * when either index is negative.
		 */
		public Element getElementAt(int offset) {
			int ind=getElementIndex(offset);
			if(ind>=0) {
				Row r=(Row)getElement(ind);
				ind=r.getElementIndex(offset);
				if(ind>=0) {
					return r.getElement(ind);
				}
			}
			return null;
		}
		public void toXML(StringBuffer buffer) {
			super.toXML(buffer);
		}
		/**
		 * Writes like the inherited toXML, but skips children outside the range, using the same
		 * bounds as Row's ranged writer.
		 */
		public void toXML(StringBuffer buffer,int start,int end) {
			String elTag=getXMLTag();
			String attrs=getAttrXML();
			String elType=getXMLType();
			buffer.append("<"+elTag+attrs);
			if(elType.compareTo("")>0) {
				buffer.append(" type=\""+getXMLType()+"\"");
			}
			buffer.append(">\n");
			for(int  i=0;i<getElementCount();i++) {
				Element el=getElement(i);
				if(el instanceof EquationElement) {
					if ((el.getStartOffset() > end) || (el.getEndOffset() <= start)) 
					    continue;
					((EquationElement)el).toXML(buffer,start,end);
				}
			}
			buffer.append("</"+elTag+">\n");
		}
		public String toMathML(){
			return toMathML(getStartOffset(),getEndOffset());
			
		}
		/**
		 * Several rows become a left-aligned mtable with one mtr/mtd per row; a single row is
		 * written bare. Rows outside [start, end] are skipped, but whether the mtable wrapper
		 * appears depends only on the total row count.
		 */
		public String toMathML(int start,int end){
			String ml="";
			boolean multi=(getElementCount()>1);
			if(multi)
				ml="<mtable columnalign=\"left\">\n";
			for(int i=0;i<getElementCount();i++){
				Row row=(Row) getElement(i);
				if(row.getStartOffset()>end || row.getEndOffset()<start)
					continue;
				if(multi)
					ml=ml+"<mtr><mtd>\n";
				ml=ml+row.toMathML(start,end);			
				if(multi)
					ml=ml+"</mtd></mtr>\n";
			}
			if(multi)
				ml=ml+"</mtable>\n";
			return ml;
		}
		/**
		 * Several rows become \begin{array}{l}, with \\ between rows but not after the last.
		 */
		public String toLaTeX() {
			String ml="";
			boolean multi=(getElementCount()>1);
			if(multi)
				ml+="\\begin{array}{l}\n";
			for(int i=0;i<getElementCount();i++){
				Row row=(Row) getElement(i);
				ml+=row.toLaTeX();
				if(multi && i!=getElementCount()-1)
					ml+="\\\\\n";
			}
			if(multi)
				ml+="\\end{array}";
			return ml;
		}
	}
	/**
	 * Scripts around a body. The children are the superscript group if any, then the subscript
	 * group if any, then the body group unless the type is one of the ONLY kinds.
	 */
	public class SubSupElement extends EquationElement{
		private static final long serialVersionUID = 1L;
		public static final int index=1;
		public static final String ELEMENT_NAME_SUBSUP="subsuper";
		public SubSupElement(Element parent, AttributeSet attr) {
			super(parent,attr);
		}
		public int getElementType(){
			return StyleConstantsExt.getElementType(this);
		}
		public String getName() {
			return ELEMENT_NAME_SUBSUP;
		}

		public boolean isLeaf() {
			return false;
			
		}
		public boolean isHasSub() {
			int elementType=getElementType();
			if(elementType==StyleConstantsExt.E_SUB || elementType==StyleConstantsExt.E_SUBSUP || elementType==StyleConstantsExt.E_SUBONLY || elementType==StyleConstantsExt.E_SUBSUPONLY){
				return true;
			}
			return false;
		}

		public boolean isHasSup() {
			int elementType=getElementType();
			if(elementType==StyleConstantsExt.E_SUP || elementType==StyleConstantsExt.E_SUBSUP || elementType==StyleConstantsExt.E_SUPONLY || elementType==StyleConstantsExt.E_SUBSUPONLY){
				return true;
			}
			return false;
		}

		/**
		 * Reads LargeOp from the last child, which is the body group when there is one.
		 */
		public boolean isLarge() {
			return StyleConstantsExt.getLargeOp(getElement(getElementCount()-1).getAttributes());
		}

		protected boolean isLeftAligned(){
			if(StyleConstantsExt.getSubSuperPosition(getAttributes())==StyleConstantsExt.SSP_LEFT)
				return true;
			return false;
		}

		protected boolean isOnly(){
			int elementType=getElementType();
			if(elementType==StyleConstantsExt.E_SUBONLY || elementType==StyleConstantsExt.E_SUPONLY || elementType==StyleConstantsExt.E_SUBSUPONLY){
				return true;
			}
			return false;
		}
		
		public String toMathML(Element bodyElement){
			String ml="";
			ml=getMathStyleStart();
			String tag="";
			boolean isLeft=isLeftAligned();
			boolean isOnly=isOnly();
			boolean hasSub=isHasSub();
			boolean hasSup=isHasSup();
			if(isLeft) {
				 tag="mmultiscripts";
			}
			else if(hasSub && hasSup) {
				 tag="msubsup";
			}
			else if(hasSub) {
				 tag="msub";
			}
			else {
				 tag="msup";
			}
			ml=ml+"<"+tag+">\n";
			int ind=0;
			RowGroup sub=null,sup=null;
			RowGroup body=null;
			if(isHasSup()) {
				sup=(RowGroup) getElement(ind);
				ind++;
			}
			if(isHasSub()){
				sub=(RowGroup) getElement(ind);
				ind++;
			}
			if(!isOnly)
				body=(RowGroup) getElement(ind);
			else if(bodyElement!=null){
				if(bodyElement instanceof EquationElement)
					ml=ml+"<mrow>\n"+((EquationElement) bodyElement).toMathML()+"</mrow>\n";
				else
					ml=ml+"<mrow>\n"+((EquationDocument)getDocument()).getElementText(bodyElement)+"</mrow>\n";
			}
			else
				ml=ml+"<none/>";
			if(this.isLarge() && !isOnly) {
				ml=ml+"<mstyle scriptlevel=\"-1\">\n";
				ml=ml+body.toMathML();
				ml=ml+"</mstyle>\n";
			}else if(!isOnly){
				ml=ml+body.toMathML();
			}

			if(isLeft) {
				ml=ml+"<none/><none/><mprescripts/>\n";
			}
			if(hasSub) {
				ml=ml+sub.toMathML();
			}
			else if(isLeft) {
				ml=ml+"<none/>";
			}
			if(hasSup) {
				ml=ml+sup.toMathML();
			}
			else if(isLeft) {
				ml=ml+"<none/>";
			}
			ml=ml+"</"+tag+">\n";
			ml=ml+getMathStyleEnd();
			return ml;
		}
		public String toMathML(){
			return toMathML(null);
		}
		public String toLaTeX(){
			return toLaTeX(null);
		}
		/**
		 * Left-aligned gives \leftidx{_{sub}^{sup}}{body}{}, otherwise {body}_{sub}^{sup}. With no
		 * body at all, getElementText(null) returns "", so a lone ONLY superscript becomes
		 * {}^{...}.
		 */
		public String toLaTeX(Element bodyElement) {
			String ml="",tag="";
			boolean isLeft=isLeftAligned();
			boolean isOnly=isOnly();
			int ind=0;
			RowGroup sub=null,sup=null;
			Element body=null;
			boolean hasSub=isHasSub();
			boolean hasSup=isHasSup();
			if(hasSup) {
				sup=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasSub) {
				sub=(RowGroup) getElement(ind);
				ind++;
			}
			if(!isOnly)
				body=(RowGroup) getElement(ind);
			else if(bodyElement!=null)
				body=bodyElement;
			String bodyLtx="";
			if(body instanceof EquationElement)
				bodyLtx=((EquationElement)body).toLaTeX(); 
			else
				bodyLtx=((EquationDocument)getDocument()).getElementText(body);
			if(isLeft) {
				ml=ml+"\\leftidx{";			
				if(hasSub) {
					ml=ml+"_{"+sub.toLaTeX()+"}";
				}
				if(hasSup) {
					ml=ml+"^{"+sup.toLaTeX()+"}";
				}
				ml=ml+"}{"+bodyLtx+"}{}";
			}else {
				ml=ml+"{"+bodyLtx+"}";
				if(hasSub) {
					ml=ml+"_{"+sub.toLaTeX()+"}";
				}
				if(hasSup) {
					ml=ml+"^{"+sup.toLaTeX()+"}";
				}

			}
			return ml;
		}
	}
	/**
	 * Over and under scripts. The children are the over group if any, then the under group if any,
	 * then the body. The flags are taken from the element type once, at construction.
	 */
	public class OverUnderElement extends EquationElement{
		private static final long serialVersionUID = 1L;
		public static final int index=1;
		public static final String ELEMENT_NAME_OVERUNDER="overunder";
		protected boolean hasUnder=false;
		protected boolean hasOver=false;
		protected int elementType;
		public OverUnderElement(Element parent, AttributeSet attr) {
			super(parent,attr);
			elementType=StyleConstantsExt.getElementType(attr);
			if(elementType==StyleConstantsExt.E_UNDER || elementType==StyleConstantsExt.E_OVERUNDER) {
				hasUnder=true;
			}
			if(elementType==StyleConstantsExt.E_OVER || elementType==StyleConstantsExt.E_OVERUNDER) {
				hasOver=true;
			}
		}
		public String getName() {
			return ELEMENT_NAME_OVERUNDER;
		}
		public boolean isLeaf() {
			return false;
			
		}
		public boolean isHasOver() {
			return hasOver;
		}

		public boolean isHasUnder() {
			return hasUnder;
		}

		public boolean isLarge() {
			return StyleConstantsExt.getLargeOp(getElement(getElementCount()-1).getAttributes());
		}

		/**
		 * Builds munder, mover or munderover with the body first, then the under script, then the
		 * over script, which is MathML's child order. A large body is wrapped in scriptlevel -1.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			String tag="";
			if(hasOver && hasUnder) {
				 tag="munderover";
			}
			else if(hasOver) {
				 tag="mover";
			}
			else {
				 tag="munder";
			}
			ml=ml+"<"+tag+">\n";
			int ind=0;
			RowGroup over=null,under=null;
			if(hasOver) {
				over=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasUnder){
				under=(RowGroup) getElement(ind);
				ind++;
			}
			RowGroup body=(RowGroup) getElement(ind);
			if(this.isLarge()) {
				ml=ml+"<mstyle scriptlevel=\"-1\">\n";
				ml=ml+body.toMathML();
				ml=ml+"</mstyle>\n";
			}else {
				ml=ml+body.toMathML();
			}
			if(hasUnder) {
				ml=ml+under.toMathML();
			}
			if(hasOver) {
				ml=ml+over.toMathML();
			}
			ml=ml+"</"+tag+">\n";
			ml=ml+getMathStyleEnd();
			return ml;
		}
		/**
		 * LaTeX as \mathop{body}, followed by \limits_{under} and \limits^{over} for whichever
		 * scripts are present.
		 */
		public String toLaTeX() {
			String ml="",tag="";
			if(hasOver && hasUnder) {
				 tag="munderover";
			}
			else if(hasOver) {
				 tag="mover";
			}
			else {
				 tag="munder";
			}
			ml=ml+"\\mathop";
			int ind=0;
			RowGroup over=null,under=null;
			if(hasOver) {
				over=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasUnder){
				under=(RowGroup) getElement(ind);
				ind++;
			}
			RowGroup body=(RowGroup) getElement(ind);
			ml=ml+"{"+body.toLaTeX()+"}";
			if(hasUnder) {
				ml=ml+"\\limits_{"+under.toLaTeX()+"}";
			}
			if(hasOver) {
				ml=ml+"\\limits^{"+over.toLaTeX()+"}";
			}
			return ml;
		}
	}
	/**
	 * Big operator with scripts. The operator glyph comes from the op code rather than from text,
	 * and the body group follows the scripts.
	 */
	public class OpWithSubSup extends SubSupElement{
		public static final String ELEMENT_NAME_OPWITHSUBSUP="opWithSubSup";
		public OpWithSubSup(Element parent, AttributeSet attr) {
			super(parent,attr);
		}
		public int getElementType(){
			return StyleConstantsExt.getElementType(this);
		}
		public boolean isHasSub() {
			int elementType=getElementType();
			if(elementType==StyleConstantsExt.E_OPWITHSUB || elementType==StyleConstantsExt.E_OPWITHSUBSUP){
				return true;
			}
			return false;
		}

		public boolean isHasSup() {
			int elementType=getElementType();
			if(elementType==StyleConstantsExt.E_OPWITHSUP || elementType==StyleConstantsExt.E_OPWITHSUBSUP){
				return true;
			}
			return false;
		}

		public String getName() {
			return ELEMENT_NAME_OPWITHSUBSUP;
		}
		public int getOpCode(){
			return StyleConstantsExt.getOpCode(getAttributes());
		}
		/**
		 * The operator is written as an mo with largeop, its code given as a hexadecimal character
		 * reference, inside the script tag with sub before sup. The body is written after the
		 * script tag closes, not inside it.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			String tag="";
			boolean hasSub=isHasSub();
			boolean hasSup=isHasSup();
			if(hasSub && hasSup) {
				 tag="msubsup";
			}
			else if(hasSub) {
				 tag="msub";
			}
			else {
				 tag="msup";
			}
			ml=ml+"<"+tag+">\n";
			int ind=0;
			RowGroup sub=null,sup=null;
			if(hasSup) {
				sup=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasSub){
				sub=(RowGroup) getElement(ind);
				ind++;
			}
			RowGroup body=(RowGroup) getElement(ind);
			ml=ml+"<mo largeop=\"true\">";
			ml=ml+"&#x"+Utils.intToHex(getOpCode())+";";
			ml=ml+"</mo>\n";
			if(hasSub) {
				ml=ml+sub.toMathML();
			}
			if(hasSup) {
				ml=ml+sup.toMathML();
			}
			ml=ml+"</"+tag+">\n";
			ml=ml+body.toMathML();
			
			ml=ml+getMathStyleEnd();
			return ml;
		}
		/**
		 * Maps the op code to a LaTeX command; a code not listed leaves the command empty. The
		 * output is the command, then _{sub}, ^{sup} and {body}.
		 */
		public String toLaTeX() {
			String ml="",tag="";
			int op=getOpCode();
			if(op==StyleConstantsExt.OP_INTEGRAL) {
				tag="\\int";
			}
			else if(op==StyleConstantsExt.OP_DOUBLE_INTEGRAL) {
				tag="\\iint";
			}
			else if(op==StyleConstantsExt.OP_TRIPLE_INTEGRAL) 
				tag="\\iiint";
			else if(op==StyleConstantsExt.OP_LINE_INTEGRAL) 
				tag="\\oint";
			else if(op==StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL) 
				tag="\\oiint";
			else if(op==StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL) 
				tag="\\oiiint";
			else if(op==StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL) 
				tag="\\oiint";
			else if(op==StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL) 
				tag="\\oiint";
			else if(op==StyleConstantsExt.OP_SUM)
				tag="\\sum";
			else if(op==StyleConstantsExt.OP_PRODUCT)
				tag="\\prod";
			else if(op==StyleConstantsExt.OP_COPRODUCT)
				tag="\\coprod";
			else if(op==StyleConstantsExt.OP_INTERSECT)
				tag="\\bigcap";
			else if(op==StyleConstantsExt.OP_UNION)
				tag="\\bigcup";
			else if(op==StyleConstantsExt.OP_LOGICAND)
				tag="\\bigwedge";
			else if(op==StyleConstantsExt.OP_LOGICOR)
				tag="\\bigvee";
			int ind=0;
			boolean hasSub=isHasSub();
			boolean hasSup=isHasSup();
			RowGroup sub=null,sup=null;
			if(hasSup) {
				sup=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasSub){
				sub=(RowGroup) getElement(ind);
				ind++;
			}
			RowGroup body=(RowGroup) getElement(ind);
			ml=ml+tag;
			if(hasSub) {
				ml+="_{"+sub.toLaTeX()+"}";
			}
			if(hasSup) {
				ml+="^{"+sup.toLaTeX()+"}";
			}
			ml+="{"+body.toLaTeX()+"}";
			
			return ml;
		}
	}
	/**
	 * Big operator with limits above and below. The parent constructor sets the flags for the
	 * E_OVER and E_UNDER types, and this one adds the E_OPWITH* types; neither ever switches a
	 * flag off.
	 */
	public class OpWithOverUnder extends OverUnderElement{
		public static final String ELEMENT_NAME_OPWITHOVERUNDER="opWithOverUnder";
		public OpWithOverUnder(Element parent, AttributeSet attr) {
			super(parent,attr);
			if(elementType==StyleConstantsExt.E_OPWITHOVER || elementType==StyleConstantsExt.E_OPWITHOVERUNDER) {
				hasOver=true;
			}
			if(elementType==StyleConstantsExt.E_OPWITHUNDER || elementType==StyleConstantsExt.E_OPWITHOVERUNDER) {
				hasUnder=true;
			}
		}
		public String getName() {
			return ELEMENT_NAME_OPWITHOVERUNDER;
		}
		public int getOpCode(){
			return StyleConstantsExt.getOpCode(getAttributes());
		}
		/**
		 * Works like OpWithSubSup.toMathML, but uses munder, mover or munderover with under before
		 * over, and writes the body afterwards.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			String tag="";
			if(hasOver && hasUnder) {
				 tag="munderover";
			}
			else if(hasOver) {
				 tag="mover";
			}
			else {
				 tag="munder";
			}
			ml=ml+"<"+tag+">\n";
			int ind=0;
			RowGroup over=null,under=null;
			if(hasOver) {
				over=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasUnder){
				under=(RowGroup) getElement(ind);
				ind++;
			}
			RowGroup body=(RowGroup) getElement(ind);
			ml=ml+"<mo largeop=\"true\">";
			ml=ml+"&#x"+Utils.intToHex(getOpCode())+";";
			ml=ml+"</mo>\n";
			if(hasUnder) {
				ml=ml+under.toMathML();
			}
			if(hasOver) {
				ml=ml+over.toMathML();
			}
			ml=ml+"</"+tag+">\n";
			ml=ml+body.toMathML();
			
			ml=ml+getMathStyleEnd();
			return ml;
		}
		/**
		 * Uses the same command table as OpWithSubSup, followed by \limits, _{under}, ^{over} and
		 * {body}.
		 */
		public String toLaTeX() {
			String ml="",tag="";
			int op=getOpCode();
			if(op==StyleConstantsExt.OP_INTEGRAL) {
				tag="\\int";
			}
			else if(op==StyleConstantsExt.OP_DOUBLE_INTEGRAL) {
				tag="\\iint";
			}
			else if(op==StyleConstantsExt.OP_TRIPLE_INTEGRAL) 
				tag="\\iiint";
			else if(op==StyleConstantsExt.OP_LINE_INTEGRAL) 
				tag="\\oint";
			else if(op==StyleConstantsExt.OP_DOUBLE_LINE_INTEGRAL) 
				tag="\\oiint";
			else if(op==StyleConstantsExt.OP_TRIPLE_LINE_INTEGRAL) 
				tag="\\oiiint";
			else if(op==StyleConstantsExt.OP_CLOCKWISE_CONTOUR_INTEGRAL) 
				tag="\\oiint";
			else if(op==StyleConstantsExt.OP_COUNTER_CLOCKWISE_CONTOUR_INTEGRAL) 
				tag="\\oiint";
			else if(op==StyleConstantsExt.OP_SUM)
				tag="\\sum";
			else if(op==StyleConstantsExt.OP_PRODUCT)
				tag="\\prod";
			else if(op==StyleConstantsExt.OP_COPRODUCT)
				tag="\\coprod";
			else if(op==StyleConstantsExt.OP_INTERSECT)
				tag="\\bigcap";
			else if(op==StyleConstantsExt.OP_UNION)
				tag="\\bigcup";
			else if(op==StyleConstantsExt.OP_LOGICAND)
				tag="\\bigwedge";
			else if(op==StyleConstantsExt.OP_LOGICOR)
				tag="\\bigvee";
			int ind=0;
			RowGroup sub=null,sup=null;
			if(hasOver) {
				sup=(RowGroup) getElement(ind);
				ind++;
			}
			if(hasUnder){
				sub=(RowGroup) getElement(ind);
				ind++;
			}
			RowGroup body=(RowGroup) getElement(ind);
			ml+=tag+"\\limits";
			if(hasUnder) {
				ml+="_{"+sub.toLaTeX()+"}";
			}
			if(hasOver) {
				ml+="^{"+sup.toLaTeX()+"}";
			}
			ml+="{"+body.toLaTeX()+"}";
			
			return ml;
		}
	}

	/**
	 * Two row groups: the numerator at index 0 and the denominator at 1, in the order
	 * insertFraction adds them.
	 */
	public class Fraction extends EquationElement{
		public static final String ELEMENT_NAME_FRACTION="fraction";
		/**
		 * True when any ancestor is a Fraction; set once in the constructor by walking up the
		 * parents.
		 */
		public boolean subFraction=false;
		public Fraction(Element parent, AttributeSet attributes) {
			super(parent, attributes);
			Element el=parent;
			while(el!=null){
				if(el instanceof Fraction) {
					subFraction=true;
					return;
				}
				el=el.getParentElement();
			}
		}
		public boolean isSubFraction() {
			return subFraction;
		}
		public void setSubFraction(boolean subFraction) {
			this.subFraction = subFraction;
		}
		protected boolean isDivision() {
			int eType=getElementType();
			if(eType==StyleConstantsExt.E_DIVISION ||eType==StyleConstantsExt.E_SMALLDIVISION ||eType==StyleConstantsExt.E_DIVISIONNOBAR ){
				return true;
			}
			return false;
		}
		protected boolean isFraction() {
			int eType=getElementType();
			if(eType==StyleConstantsExt.E_FRACTION || eType==StyleConstantsExt.E_SMALLFRACTION){
				return true;
			}
			return false;
		}
		protected boolean isSmall() {
			int eType=getElementType();
			if(eType==StyleConstantsExt.E_SMALLDIVISION || eType==StyleConstantsExt.E_SMALLFRACTION){
				return true;
			}
			return false;
		}
		protected boolean isSideDivision() {
			int eType=getElementType();
			if(eType==StyleConstantsExt.E_SLASHFRACTION){
				return true;
			}
			return false;
		}
		public String getName() {
			return ELEMENT_NAME_FRACTION;
		}
		/**
		 * Small types wrap the mfrac in scriptlevel +1. Fraction types add bevelled, the slash
		 * type adds bevelled and side, and the no-bar division adds linethickness 0.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			if(isSmall())
				ml=ml+"<mstyle scriptlevel=\"+1\">\n";
			ml=ml+"<mfrac";
			if(isFraction()) {
				ml=ml+" bevelled=\"true\"";
			}
			if(isSideDivision()) {
				ml=ml+" bevelled=\"true\" side=\"true\"";
			}
			if(getElementType()==StyleConstantsExt.E_DIVISIONNOBAR) {
				ml=ml+" linethickness=\"0\"";
			}
			ml=ml+">\n";
			RowGroup rgNum,rgDenum;
			rgNum=(RowGroup) getElement(0);
			rgDenum=(RowGroup) getElement(1);
			ml=ml+rgNum.toMathML()+"\n";
			ml=ml+rgDenum.toMathML()+"\n";
			ml=ml+"</mfrac>\n";
			if(isSmall())
				ml=ml+"</mstyle>\n";
			ml=ml+getMathStyleEnd();
			return ml;
		}
		/**
		 * Division types give \frac, or \tfrac when small; the slash type gives {a}\slash{b};
		 * fraction types give \nicefrac. Example: E_SMALLDIVISION over the groups "1" and "2"
		 * gives \tfrac{1}{2}. Any other type gives "".
		 */
		public String toLaTeX(){
			RowGroup rgNum,rgDenum;
			rgNum=(RowGroup) getElement(0);
			rgDenum=(RowGroup) getElement(1);
			String t1=rgNum.toLaTeX();
			String t2=rgDenum.toLaTeX();
			if(isDivision()){
				if(!isSmall())
					return "\\frac{"+t1+"}{"+t2+"}";
				else
					return "\\tfrac{"+t1+"}{"+t2+"}";
			}
			else if(isSideDivision()) {
				return "{"+t1+"}\\slash{"+t2+"}";
			}
			else if(isFraction()) {
				return "\\nicefrac{"+t1+"}{"+t2+"}";
			}
			return "";
		}
	}

	/**
	 * Square root, n-th root or long division over row groups. For E_ROOTN, child 0 is the index
	 * and child 1 is the radicand.
	 */
	public class Root extends EquationElement{
		public static final String ELEMENT_NAME_ROOT="root";
		public Root(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}
		public String getName() {
			return ELEMENT_NAME_ROOT;
		}
		protected boolean isRootN(){
			int eType=getElementType();
			if(eType==StyleConstantsExt.E_ROOTN){
				return true;
			}
			return false;
		}
		protected boolean isLongDivision(){
			int eType=getElementType();
			if(eType==StyleConstantsExt.E_LONGDIVISION){
				return true;
			}
			return false;
		}
		/**
		 * mroot takes its base first, so the radicand rg1 is written before the index rg0.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			boolean isN=isRootN();
			RowGroup rg0, rg1;
			rg0=(RowGroup) getElement(0);
			rg1=isN?(RowGroup) getElement(1):null;
			if(isLongDivision()){
				ml=ml+"<menclose notation=\"longdiv\">\n";
				ml=ml+rg0.toMathML()+"\n";
				ml=ml+"</menclose>\n";
			}
			else if(isN){
				ml=ml+"<mroot>\n";
				ml=ml+rg1.toMathML()+"\n";
				ml=ml+rg0.toMathML()+"\n";
				ml=ml+"</mroot>\n";
			}
			else{
				ml=ml+"<msqrt>\n";
				ml=ml+rg0.toMathML()+"\n";
				ml=ml+"</msqrt>\n";
			}
			
			ml=ml+getMathStyleEnd();
			return ml;
		}
		/**
		 * Gives \sqrt[index]{radicand} for n-th roots and \sqrt{...} otherwise; long division
		 * gives an empty string.
		 */
		public String toLaTeX(){
			String ml="";
			boolean isN=isRootN();
			RowGroup rg0, rg1;
			rg0=(RowGroup) getElement(0);
			rg1=isN?(RowGroup) getElement(1):null;
			if(isLongDivision()){
			}
			else if(isN){
				ml+="\\sqrt[";
				ml+=rg0.toLaTeX()+"]{";
				ml+=rg1.toLaTeX()+"}";
			}
			else{
				ml+="\\sqrt{"+rg0.toLaTeX()+"}";
			}
			return ml;
		}
	}
	
	/**
	 * Marks above, below or through up to two cells. Child 0 is the upper cell's group, and child
	 * 1 is the lower cell's group when present.
	 */
	public class EmbellishedElement extends EquationElement{
		public static final String ELEMENT_NAME_EMBELLISHED="embellished";
		public EmbellishedElement(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}
		public String getName() {
			return ELEMENT_NAME_EMBELLISHED;
		}
		public EmStyle getEmbelishmentStyle() {
			return StyleConstantsExt.getEmbelish(getAttributes()); 
		}
		/**
		 * Handles three shapes: only an upper cell with only a top mark, only an upper cell with
		 * only a bottom mark, and both cells with only a middle mark. Any other combination gives
		 * just the color mstyle tags.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			EmStyle embelish=getEmbelishmentStyle();
			boolean hasUpper=embelish.upperCell!=EmStyle.CELL_NONE;
			boolean hasLower=embelish.lowerCell!=EmStyle.CELL_NONE;
			RowGroup body0,body1;
			body0=(RowGroup) getElement(0);
			body1=(RowGroup) getElement(1);
			if(hasUpper && !hasLower && embelish.top!=EmStyle.NONE && embelish.middle==EmStyle.NONE && embelish.bottom==EmStyle.NONE){
				// Strike marks become menclose notations around the body. A long arrow becomes the
				// stretchy base with the body small beneath it, and any other mark goes over the
				// body as a stretchy mo.
				if(EmStyle.isCross(embelish.top)){
					ml+="<menclose notation=\"";
					switch(embelish.top){
					case EmStyle.CROSSHORIZ: ml+="horizontalstrike";break;
					case EmStyle.CROSSVERTICAL: ml+="verticalstrike";break;
					case EmStyle.CROSSHORIZDOUBLE: ml+="horizontalstrike";break;
					case EmStyle.CROSSVERTICALDOUBLE: ml+="verticalstrike";break;
					case EmStyle.CROSS: ml+="updiagonalstrike downdiagonalstrike";break;
					case EmStyle.SLASH: ml+="updiagonalstrike";break;
					case EmStyle.BACKSLASH: ml+="downdiagonalstrike";break;
					default: break;
					}
					ml+="\">\n";
					ml+=body0.toMathML();
					ml+="</menclose>\n";
				}
				else if(EmStyle.isLongArrow(embelish.top)){
					ml+="<munder>\n";
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.top);
					ml+="</mo>\n";
					ml+="<mstyle scriptlevel=\"+1\">\n";
					ml+=body0.toMathML();
					ml+="</mstyle>\n";
					ml+="</munder>\n";
				}
				else {
					ml+="<mover>\n";
					ml+=body0.toMathML();
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.top);
					ml+="</mo>\n";
					ml+="</mover>\n";
				}
			}
			else if(hasUpper && !hasLower && embelish.top==EmStyle.NONE && embelish.middle==EmStyle.NONE && embelish.bottom!=EmStyle.NONE){
				// Bottom mark: a long arrow is the base with the small body above it, and any
				// other mark goes under the body as a stretchy mo.
				if(EmStyle.isLongArrow(embelish.bottom)){
					ml+="<mover>\n";
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.bottom);
					ml+="</mo>\n";
					ml+="<mstyle scriptlevel=\"+1\">\n";
					ml+=body0.toMathML();
					ml+="</mstyle>\n";
					ml+="</mover>\n";
				}
				else {
					ml+="<munder>\n";
					ml+=body0.toMathML();
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.bottom);
					ml+="</mo>\n";
					ml+="</munder>\n";
				}
			}
			else if(hasUpper && hasLower && embelish.top==EmStyle.NONE && embelish.middle!=EmStyle.NONE && embelish.bottom==EmStyle.NONE){
				// Middle mark: a long arrow is written as munderover with the arrow as base, the
				// lower cell below and the upper cell above, both small. Otherwise the large cell
				// is the outer base, and an inner mover or munder puts the small cell on the
				// arrow.
				if(EmStyle.isLongArrow(embelish.middle)){
					ml+="<munderover>\n";
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.middle);
					ml+="</mo>\n";

					ml+="<mstyle scriptlevel=\"+1\">\n";
					ml+=body1.toMathML();
					ml+="</mstyle>\n";

					ml+="<mstyle scriptlevel=\"+1\">\n";
					ml+=body0.toMathML();
					ml+="</mstyle>\n";

					ml+="</munderover>\n";
				}
				else if(embelish.upperCell==EmStyle.CELL_SMALL){
					ml+="<mover>\n";
					ml+=body1.toMathML();
					ml+="<mover>\n";
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.middle);
					ml+="</mo>\n";

					ml+="<mstyle scriptlevel=\"+1\">\n";
					ml+=body0.toMathML();
					ml+="</mstyle>\n";

					ml+="</mover>\n";
					ml+="</mover>\n";
				}
				else{
					ml+="<munder>\n";
					ml+=body0.toMathML();
					ml+="<munder>\n";
					ml+="<mo stretchy=\"true\">";
					ml+=EmStyle.getMathMLCode(embelish.middle);
					ml+="</mo>\n";

					ml+="<mstyle scriptlevel=\"+1\">\n";
					ml+=body1.toMathML();
					ml+="</mstyle>\n";

					ml+="</munder>\n";
					ml+="</munder>\n";
				}
			}
			ml+=getMathStyleEnd();
			return ml;
		}
		/**
		 * LaTeX for the same shapes, where isTop, isBottom and isMiddle each mean exactly one mark
		 * is set. Without long arrows, the mark's LaTeX code is used as the command, with "over"
		 * replaced by "under" for bottom marks and for large-over-small middle marks; a top
		 * TRIANGLE becomes \overset{\triangle}{...}. Long arrows give \cmd[upper]{},
		 * \cmd[lower]{upper} or \cmd[]{upper}.
		 */
		public String toLaTeX(){
			String ml="";
			EmStyle embelish=getEmbelishmentStyle();
			RowGroup body0,body1;
			body0=(RowGroup) getElement(0);
			body1=(RowGroup) getElement(1);
			boolean isTop=embelish.top!=EmStyle.NONE && embelish.middle==EmStyle.NONE && embelish.bottom==EmStyle.NONE;
			boolean isBottom=embelish.top==EmStyle.NONE && embelish.middle==EmStyle.NONE && embelish.bottom!=EmStyle.NONE;
			boolean isMiddle=embelish.top==EmStyle.NONE && embelish.middle!=EmStyle.NONE && embelish.bottom==EmStyle.NONE;
			String op="";
			if(!EmStyle.isLongArrow(embelish.top) && !EmStyle.isLongArrow(embelish.middle) && !EmStyle.isLongArrow(embelish.bottom)){
				if(isTop){
					op=EmStyle.getLaTeXCode(embelish.top);
					if(embelish.top==EmStyle.TRIANGLE){
						ml+="\\overset{\\triangle}{"+body0.toLaTeX()+"}";
					}else{
						ml+="\\"+op+"{"+body0.toLaTeX()+"}";
					}
				}
				else if(isBottom){
					op=EmStyle.getLaTeXCode(embelish.bottom);
					op=op.replaceAll("over", "under");
					ml+="\\"+op+"{"+body0.toLaTeX()+"}";
				}
				else if(isMiddle && embelish.upperCell==EmStyle.CELL_LARGE && embelish.lowerCell==EmStyle.CELL_SMALL){
					op=EmStyle.getLaTeXCode(embelish.middle);
					op=op.replaceAll("over", "under");
					ml+="\\"+op+"{"+body0.toLaTeX()+"}_{"+body1.toLaTeX()+"}";
				}
				else if(isMiddle && embelish.upperCell==EmStyle.CELL_SMALL  && embelish.lowerCell==EmStyle.CELL_LARGE){
					op=EmStyle.getLaTeXCode(embelish.middle);
					ml+="\\"+op+"{"+body1.toLaTeX()+"}^{"+body0.toLaTeX()+"}";
				}
			}else{
				if(isTop){
					op=EmStyle.getLaTeXCode(embelish.top);
					ml+="\\"+op+"["+body0.toLaTeX()+"]{}";
				}else if(isMiddle){
					op=EmStyle.getLaTeXCode(embelish.middle);
					ml+="\\"+op+"["+body1.toLaTeX()+"]"+"{"+body0.toLaTeX()+"}";
				}else{
					op=EmStyle.getLaTeXCode(embelish.bottom);
					ml+="\\"+op+"[]{"+body0.toLaTeX()+"}";
				}
			}
			return ml;
		}
	}

	/**
	 * Accent or symbol placed over, under or beside one body group. The symbol comes from the op
	 * code, never from document text.
	 */
	public class OverUnderSymbol extends EquationElement{
		public static final String ELEMENT_NAME_OVERUNDERSYMBOL="overundersymbol";
		public OverUnderSymbol(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}
		public String getName() {
			return ELEMENT_NAME_OVERUNDERSYMBOL;
		}
		/**
		 * The op code cast to a single char.
		 */
		protected String getOpText(){
			return ""+((char)getOpCode());
		}
		public int getOpCode(){
			return StyleConstantsExt.getOpCode(getAttributes());
		}
		public int getSymbolPos(){
			return StyleConstantsExt.getSymbolPosition(getAttributes());
		}
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			String tag="";
			int sp=getSymbolPos(); 
			if(sp==StyleConstantsExt.SP_OVER){
				tag="mover";
			}
			else if(sp==StyleConstantsExt.SP_UNDER){
				tag="munder";
			}
			else if(sp==StyleConstantsExt.SP_SUB) {
				tag="msub";
			}
			else if(sp==StyleConstantsExt.SP_SUPER) {
				tag="msup";
			}
			else if(sp==StyleConstantsExt.SP_LEFTSUB || sp==StyleConstantsExt.SP_LEFTSUPER) {
				tag="mmultiscripts";
			}
			ml+="<"+tag+">\n";
			RowGroup body=(RowGroup) getElement(0);
			ml+=body.toMathML();
			if(sp==StyleConstantsExt.SP_LEFTSUPER || sp==StyleConstantsExt.SP_LEFTSUB){
				ml+="<mprescripts/>";
			}

			if(sp==StyleConstantsExt.SP_LEFTSUPER) {
				ml+="<none/>";
			}
			ml+="<mo accent=\"true\">";
			ml+="&#"+getOpCode()+";";
			ml+="</mo>\n";

			if(sp==StyleConstantsExt.SP_LEFTSUB) {
				ml+="<none/>";
			}

			ml=ml+"</"+tag+">\n";
			ml=ml+getMathStyleEnd();
			return ml;
		}
		public String toLaTeX(){
			String ml="";
			String tag="";
			int sp=getSymbolPos(); 
			int op=getOpCode();
			RowGroup body=(RowGroup) getElement(0);
			String bdy=body.toLaTeX();
			if(op==StyleConstantsExt.OP_RIGHT_ARROW)
				tag="\\vec";
			else if(op==StyleConstantsExt.OP_1DOT)
				tag="\\dot";
			else if(op==StyleConstantsExt.OP_2DOT)
				tag="\\ddot";
			else if(op==StyleConstantsExt.OP_3DOT)
				tag="\\dddot";
			else if(op==StyleConstantsExt.OP_PRIME)
				tag="\\acute";
			else if(op==StyleConstantsExt.OP_DOUBLE_PRIME)
				tag="\\acute";
			else if(op==StyleConstantsExt.OP_TRIPLE_PRIME)
				tag="\\acute";
			else if(op==StyleConstantsExt.OP_TILDE)
				tag="\\tilde";
			else if(op==StyleConstantsExt.OP_BREVE)
				tag="\\breve";
			else if(op==StyleConstantsExt.OP_CAP)
				tag="\\hat";
			else if(op==StyleConstantsExt.OP_RINGABOVE)
				tag="\\mathring";
			else if(op==StyleConstantsExt.OP_REVERSE_BREVE)
				tag="\\hat";
			else if(op==StyleConstantsExt.OP_REVERSE_CAP)
				tag="\\breve";
			else if(op==StyleConstantsExt.OP_OVERLINE)
				tag="\\bar";
			else if(op==StyleConstantsExt.OP_DOUBLE_OVERLINE)
				tag="\\bar";
			else if(op==StyleConstantsExt.OP_LEFT_ARROW)
				tag="\\vec";
			else if(op==StyleConstantsExt.OP_LEFT_SINGLE_ARROW)
				tag="\\vec";
			else if(op==StyleConstantsExt.OP_RIGHT_SINGLE_ARROW)
				tag="\\vec";
			if(sp==StyleConstantsExt.SP_SUB || sp==StyleConstantsExt.SP_SUPER || sp==StyleConstantsExt.SP_LEFTSUB || sp==StyleConstantsExt.SP_LEFTSUPER) {
				if(op==StyleConstantsExt.OP_PRIME)
					tag="\\prime";
				else if(op==StyleConstantsExt.OP_DOUBLE_PRIME)
					tag="\\prime\\prime";
				else if(op==StyleConstantsExt.OP_TRIPLE_PRIME)
					tag="\\prime\\prime\\prime";
				else if(op==StyleConstantsExt.OP_RINGABOVE)
					tag="\\circ";
			}
			if(sp==StyleConstantsExt.SP_OVER){
				ml+=tag+"{"+bdy+"}";
			}
			else if(sp==StyleConstantsExt.SP_UNDER){
				ml+="\\underaccent{"+tag+"}{"+bdy+"}";
			}
			else if(sp==StyleConstantsExt.SP_SUB) {
				ml+="{"+bdy+"}_{"+tag+"}";
			}
			else if(sp==StyleConstantsExt.SP_SUPER) {
				ml+="{"+bdy+"}^{"+tag+"}";
			}
			else if(sp==StyleConstantsExt.SP_LEFTSUB) {
				ml="\\leftidx{_"+tag+"}{"+bdy+"}{}";
			}
			else if(sp==StyleConstantsExt.SP_LEFTSUPER) {
				ml="\\leftidx{^"+tag+"}{"+bdy+"}{}";
			}
			return ml;
		}
	}

	/**
	 * Delimiters around one group, or around two when the style has a middle delimiter.
	 */
	public class Fence extends EquationElement{
		public static final String ELEMENT_NAME_FENCE="fence";
		public Fence(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}
		public String getName() {
			return ELEMENT_NAME_FENCE;
		}
		public FenceStyle getFenceStyle(){
			return StyleConstantsExt.getFence(getAttributes());
		}
		protected boolean isDouble(){
			FenceStyle style=getFenceStyle();
			if(style.middle!=FenceStyle.NONE){
				return true;
			}
			return false;
		}
		/**
		 * mfenced with the open and close codes. With a middle delimiter the two groups go into
		 * one mrow, and the second group sits inside an inner mfenced opened by the middle code.
		 */
		public String toMathML(){
			FenceStyle style=getFenceStyle();
			boolean isDouble=isDouble();
			String left,right,middle;
			left=style.getMathMLCode(FenceStyle.LEFT);
			right=style.getMathMLCode(FenceStyle.RIGHT);
			middle=style.getMathMLCode(FenceStyle.MIDDLE);
			RowGroup rg0;
			String ml="";
			ml=getMathStyleStart();
			ml+="<mfenced open=\""+left+"\" close=\""+right+"\">";
			if(isDouble) {
				ml+="<mrow>";
			}
			rg0=(RowGroup) getElement(0);
			ml+=rg0.toMathML()+"\n";
			if(isDouble) {
				ml+="<mfenced open=\""+middle+"\" close=\"\">";
				RowGroup rg1=(RowGroup) getElement(1);
				ml+=rg1.toMathML()+"\n";
				ml+="</mfenced>";
				ml+="</mrow>";
			}
			ml=ml+"</mfenced>"+getMathStyleEnd();
			return ml;
		}
		/**
		 * Writes \left L, the first group, an optional \middle M with the second group, then
		 * \right R; each group is followed by a newline.
		 */
		public String toLaTeX(){
			FenceStyle style=getFenceStyle();
			boolean isDouble=isDouble();
			String left,right,middle;
			left=style.getLaTeXCode(FenceStyle.LEFT);
			right=style.getLaTeXCode(FenceStyle.RIGHT);
			middle=style.getLaTeXCode(FenceStyle.MIDDLE);
			RowGroup rg0;
			String ml="";
			ml="\\left "+left;
			rg0=(RowGroup) getElement(0);
			ml+=rg0.toLaTeX()+"\n";
			if(isDouble) {
				ml+="\\middle "+middle;
				RowGroup rg1=(RowGroup) getElement(1);
				ml+=rg1.toLaTeX()+"\n";
			}
			ml=ml+"\\right "+right;
			return ml;
		}
	}
	/**
	 * Grid of rows × columns row groups taken from its MatrixStyle, read with one running counter
	 * in row-major order.
	 */
	public class Matrix extends EquationElement{
		public static final String ELEMENT_NAME_MATRIX="matrix";
		public Matrix(Element parent, AttributeSet attributes) {
			super(parent, attributes);
		}

		public String getName() {
			return ELEMENT_NAME_MATRIX;
		}
		protected MatrixStyle getMatrixStyle(){
			return StyleConstantsExt.getMatrix(getAttributes());
		}
		/**
		 * mtable with row and column alignment attributes taken from the style; an alignment value
		 * not listed adds no attribute.
		 */
		public String toMathML(){
			String ml="";
			ml=getMathStyleStart();
			ml+="<mtable";
			MatrixStyle style=getMatrixStyle();
			int c=0;
			if(style.rowAlign==MatrixStyle.RA_BASELINE){
				ml+=" rowalign=\"baseline\"";
			}
			else if(style.rowAlign==MatrixStyle.RA_BOTTOM){
				ml+=" rowalign=\"bottom\"";
			}
			else if(style.rowAlign==MatrixStyle.RA_CENTER){
				ml+=" rowalign=\"center\"";
			}
			else if(style.rowAlign==MatrixStyle.RA_TOP){
				ml+=" rowalign=\"top\"";
			}
			if(style.columnAlign==MatrixStyle.CA_CENTER) {
				ml+=" columnalign=\"center\"";
			}
			else if(style.columnAlign==MatrixStyle.CA_LEFT) {
				ml+=" columnalign=\"left\"";
			}
			else if(style.columnAlign==MatrixStyle.CA_RIGHT) {
				ml+=" columnalign=\"right\"";
			}

			ml+=">\n";
			for(int i=0;i<style.rows;i++){
				ml+="<mtr>\n";
				for(int j=0;j<style.columns;j++){
					ml+="<mtd>\n";
					RowGroup rg=(RowGroup) getElement(c);
					ml+=rg.toMathML();
					c++;
					ml+="</mtd\n>";
				}
				ml+="</mtr>\n";
			}
			ml+="</mtable>\n"+getMathStyleEnd();
			return ml;
		}
		/**
		 * matrix* with the column alignment as an optional [c], [l] or [r], defaulting to c. Every
		 * cell is followed by "& " and every row by \\.
		 */
		public String toLaTeX(){
			String ml="\\begin{matrix*}";
			MatrixStyle style=getMatrixStyle();
			int c=0;
			String al="c";
			if(style.columnAlign==MatrixStyle.CA_CENTER) {
				al="c";
			}
			else if(style.columnAlign==MatrixStyle.CA_LEFT) {
				al="l";
			}
			else if(style.columnAlign==MatrixStyle.CA_RIGHT) {
				al="r";
			}
			ml+="["+al+"]\n";
			for(int i=0;i<style.rows;i++){
				for(int j=0;j<style.columns;j++){
					RowGroup rg=(RowGroup) getElement(c);
					ml+=rg.toLaTeX();
					c++;
					ml+="& ";
				}
				ml+="\\\\\n";
			}
			ml+="\\end{matrix*}";
			return ml;
		}
		/**
		 * XML keeps the grid: one mtr per row and one mtd per cell wrapped around the cell's XML.
		 */
		public void toXML(StringBuffer buffer) {
			MatrixStyle style=getMatrixStyle();
			String elTag=getXMLTag();
			String attrs=getAttrXML();
			buffer.append("<"+elTag+attrs);
			buffer.append(">\n");
			int ind=0;
			for(int  i=0;i<style.rows;i++) {
				buffer.append("<mtr>\n");
				for(int  j=0;j<style.columns;j++) {
					buffer.append("<mtd>\n");
					Element el=getElement(ind);
					if(el instanceof EquationElement) {
						((EquationElement)el).toXML(buffer);
					}
					buffer.append("</mtd>\n");
					ind++;
				}
				buffer.append("</mtr>\n");
			}
			buffer.append("</"+elTag+">\n");
		}
	}

	/**
	 * Leaf for a space; its size is kept in the attributes set by insertSpace.
	 */
	public class SpaceElement extends LeafElement{
		public static final String ELEMENT_NAME_SPACE="space";
		public SpaceElement(Element parent, AttributeSet attr, int start, int end) {
			super(parent, attr, start, end);
		}
		public String getName() {
			return ELEMENT_NAME_SPACE;
		}
	}
	
	/**
	 * Leaf for symbol text inserted by insertSymbol.
	 */
	public class SymbolElement extends LeafElement{
		public static final String ELEMENT_NAME_SYMBOL="symbol";
		public SymbolElement(Element parent, AttributeSet attr, int start, int end) {
			super(parent, attr, start, end);
		}
		public String getName() {
			return ELEMENT_NAME_SYMBOL;
		}
		public String toLaTeX(){
			return "";
		}
	}
}
