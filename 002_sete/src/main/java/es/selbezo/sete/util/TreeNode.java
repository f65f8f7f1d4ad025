/*
 * A generic, changeable tree in which each node keeps a parent reference and an ordered child
 * list. Depth, root and path are worked out on each call by walking up parent links. Descendant
 * queries walk the subtree depth-first in pre-order and leave out the node they start from.
 */
package es.selbezo.sete.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Estructura de DAtso de ARbol
 */
// Nodo Arbol
public class TreeNode<T> {

  /**
   * Padre
   */
  private TreeNode<T> parent;

  /**
   * Datos del Nodo
   */
  private T data; 

  /**
   * Hijos
   */
  private List<TreeNode<T>> child = new ArrayList<TreeNode<T>>();

  public TreeNode() {
  }

  public TreeNode(T data) {
    this();
    this.data = data;
  }

  /**
   * Only sets the new parent; the node stays in any earlier parent's child list.
   */
  public void add(TreeNode<T> node) {
    child.add(node);
    node.setParent(this);
  }

  public TreeNode<T> get(int index) {
    return child.get(index);
  }

  public int getChildCount() {
    return child.size();
  }

  public TreeNode<T> getParent() {
    return parent;
  }

  public void setParent(TreeNode<T> parent) {
    this.parent = parent;
  }

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }

  /**
   * The root is 0 and its children are 1; the cost is one step per ancestor.
   */
  public int getDepth() {
    int depth = 0;
    TreeNode<T> n = this;
    while (n.getParent() != null) {
      n = n.getParent();
      depth ++;
    }
    return depth;
  }

  /**
   * Funcion que recorre un arbol desde el Nodo Hoja hasta el Root
   * 
   * @return el Nodo Root
   */
  public TreeNode<T> getRoot() {
    TreeNode<T> nRoot = this;
    while (nRoot.getParent() != null) {
      nRoot = nRoot.getParent();
    }
    return nRoot;
  }

  /**
   * Funcion que determina si este Nodo es el Root o no
   * 
   * @return true si es el root, false en otro caso
   */
  public boolean isRoot() {
    return parent == null;
  }

  /**
   * Returns the first direct child whose data equals the argument, or null when nothing matches or
   * the argument is null.
   */
  public TreeNode<T> getChild(T data) {
    if (data != null) {
      for (TreeNode<T> n : child) {
        if (data.equals(n.data)) {
          return n;
        }
      }
    }
    return null;
  }

  public List<T> getChildDatas() {
    List<T> result = new ArrayList<T>(child.size());
    for (TreeNode<T> n : child) {
      result.add(n.getData());
    }
    return result;
  }

  public int getDescendantsCount() {
    return getDescendants().size();
  }

  /**
   * Pre-order: each child comes before its whole subtree, then the next sibling follows.
   */
  public List<TreeNode<T>> getDescendants() {
    List<TreeNode<T>> list = new ArrayList<TreeNode<T>>();
    for (int i = 0; i < getChildCount(); i++) {
      populateDescendants(get(i), list);
    }
    return list;
  }

  private void populateDescendants(TreeNode<T> n, List<TreeNode<T>> list) {
    list.add(n);
    for (int i = 0; i < n.getChildCount(); i++) {
      populateDescendants(n.get(i), list);
    }
  }

  public List<T> getDescendantsDatas() {
    List<T> result = new ArrayList<T>();
    for (TreeNode<T> n : getDescendants()) {
      result.add(n.getData());
    }
    return result;
  }

  public boolean descendansContains(T data) {
    for (int i = 0; i < getChildCount(); i++) {
      if (descendansContains(get(i), data)) {
        return true;
      }
    }
    return false;
  }

  private boolean descendansContains(TreeNode<T> n, T data) {
    if (n.contains(data)) {
      return true;
    }
    for (int i = 0; i < n.getChildCount(); i++) {
      if (descendansContains(n.get(i), data)) {
        return true;
      }
    }
    return false;
  }

  public boolean contains(T data) {
    if (data == null) {
      return (this.data == null);
    }
    return data.equals(this.data);
  }

  /**
   * Measured from the tree's root, not from this node; a leaf returns its own depth.
   */
  public int getMaxDepthOfDescendants() {
    int maxDepth = getDepth();
    for (TreeNode<T> tn : getDescendants()) {
      maxDepth = Math.max(maxDepth, tn.getDepth());
    }
    return maxDepth;
  }

  /**
   * TreeNode does not override equals, so this matches by identity.
   */
  public int indexOf(TreeNode<T> tree) {
    return child.indexOf(tree);
  }

  public int indexOfParent() {
    if (parent != null) {
      return parent.indexOf(this);
    }
    return -1;
  }

  /**
   * Builds a dotted, 1-based position from the root down, with the root giving "1". For example,
   * the second child of the root's first child gives "1.1.2". The separator is left out only after
   * this node's own index, so there is no trailing dot.
   */
  public String getPath() {
    String path = "";
    TreeNode<T> n = this;
    while (n != null) {
      int index = n.indexOfParent();
      String separator =  equals(n) ? "" : ".";
      if (index > -1) {
        path = Integer.toString(index + 1) + separator + path;
      } else {
        path = "1" + separator + path;
      }
      n = n.getParent();
    }
    return path;
  }

}
