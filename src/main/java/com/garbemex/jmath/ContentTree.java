/*
 * Builds a tree of nodes from a stream of startNode, addContent and endNode calls. A stack keeps
 * the parent of each open node, so endNode returns to the node that was current before the
 * matching startNode. Text goes into char nodes under the current node. Back-to-back text with the
 * very same attribute set object merges into one char node. Every startNode needs a matching
 * endNode, and text added after endNode lands in the restored parent.
 */
package com.garbemex.jmath;

import java.util.ArrayList;
import java.util.Stack;

import javax.swing.text.MutableAttributeSet;

public class ContentTree
{
   /**
    * The root has type ROO and no attributes. currentNode starts here, so text added before any
    * startNode becomes a direct child of the root.
    */
   private Node root = new Node(ROO, null);
   /**
    * Holds the parents saved by addNode. Its depth equals the number of open nodes.
    */
   private Stack<Node> nodeStack = new Stack<Node>();
   private Node currentNode = root;
   /**
    * The last char node added under currentNode, or null when the next text must start a new char
    * node.
    */
   private Node currentText = null;
   public static final String ROO="treeroot";
   public static final String PAR="paragraph";
   public static final String CHR="char";
	
   public Node getCurrentNode()
   {
      return currentNode;
   }
	
   public Node getRoot()
   {
      return root;
   }
	
   /**
    * Pushes the old current node so endNode can restore it. Unlike startNode, this method does not
    * clear currentText.
    */
   protected void addNode(Node n)
   {
      currentNode.addChild(n);
      nodeStack.push(currentNode);
      currentNode = n;
   }
	
   /**
    * Stack.pop throws EmptyStackException if no node is open. currentText is cleared so text after
    * the close does not extend a char node that sits before the closed child.
    */
   public void endNode()
   {
      currentText = null;
      currentNode = nodeStack.pop();
   }
	
   public void startNode(MutableAttributeSet attr, String nodeType)
   {
      // Clearing this makes text added next go inside the new node, not into the parent's run.
      currentText = null;
      addNode(new Node(nodeType, attr));
   }

   public void addContent(MutableAttributeSet attr, String text)
   {
      // Attributes are compared by reference. Two sets with equal contents but distinct objects
      // start separate nodes. For example, addContent(a,"x") then addContent(a,"y") gives one node
      // "xy", while a following addContent(b,"z") adds a second node.
      if(currentText!=null && attr==currentText.attr)
         currentText.text += text;
      else
      {
         currentText = new Node(CHR, attr, text);
         currentNode.addChild(currentText);
      }
   }
   
   /**
    * An inner, non-static class, so each Node holds a reference to its enclosing ContentTree.
    */
   public class Node
   {
      private String nodeType;
      private MutableAttributeSet attr;
      private ArrayList<Node> children = new ArrayList<Node>();
      private String text;
		
      /**
       * Used for structural nodes; their text stays null.
       */
      public Node(String nodeType, MutableAttributeSet attr)
      {
         this.nodeType = nodeType;
         this.attr = attr;
      }
		
      public Node(String nodeType, MutableAttributeSet attr, String text)
      {
         this.nodeType = nodeType;
         this.attr = attr;
         this.text = text;
      }
		
      public void addChild(Node n)
      {
         children.add(n);
      }
		
      public int getChildCount()
      {
         return children.size();
      }
		
      /**
       * Returns null for an index out of range instead of throwing.
       */
      public Node getChildAt(int i)
      {
         if(i>=0 && i<children.size())
            return children.get(i);
         else
            return null;
      }
		
      public String getNodeType()
      {
         return nodeType;
      }
		
      public void setNodeType(String nodeType)
      {
         this.nodeType = nodeType;
      }
		
      public MutableAttributeSet getAttr()
      {
         return attr;
      }
		
      public void setAttr(MutableAttributeSet attr)
      {
         this.attr = attr;
      }
		
      public String getText()
      {
         return text;
      }
		
      public void setText(String text)
      {
         this.text = text;
      }
   }
}
