package es.selbezo.sete.jgenerator;

import es.selbezo.sete.util.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class Metadata {
	
	/**
	 * Separates the levels of a member path, so "a_|_b" is two levels.
	 */
	private static final Pattern pattern = Pattern.compile("_\\|_");
	
	private String title;
	private String href;
	private String idHoja;
	private List<String> hierarchies;
	private List<String> treePaths;
	// *** Estaticos *********************************
	private static final TreeNode<String> treeHierarchy = new TreeNode<String>(); 


	/**
	 * constructor sin parametros
	 */
	public Metadata() {
		hierarchies = new ArrayList<String>();
	}
	
	/**
	 * Constructor.
	 * @param title
	 * @param href
	 * @param idHoja
	 */
	public Metadata(String title, String href, String idHoja) {
		this();
		this.title = title;
		this.href = href;
		this.idHoja = idHoja;
	}
	
	/**
	 * @return el title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title El title a establecer.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return el href.
	 */
	public String getHref() {
		return href;
	}

	/**
	 * @param href El href a establecer.
	 */
	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * @return el idHoja.
	 */
	public String getIdHoja() {
		return idHoja;
	}

	/**
	 * @param idHoja El idHoja a establecer.
	 */
	public void setIdHoja(String idHoja) {
		this.idHoja = idHoja;
	}


	/**
	 * @return el hierarchies.
	 */
	public List<String> getHierarchies() {
		return this.hierarchies;
	}
	
	public List<String> getTreePaths() {
		// Created on first access.
		if (treePaths == null) treePaths = new ArrayList<String>();
		return treePaths;
	}
	
	// ****** Metodos estaticos **********************
	
	public static synchronized void addMember(String hier, String member) {
		synchronized (treeHierarchy) {
			if (treeHierarchy.getChild(hier)  == null) {
				treeHierarchy.add(new TreeNode<String>(hier));
			}
		}
		
		/* recorre el arbol
		 *   si falta el nodo se agrega
		 *   caso contario se asigna el siguiente nodo. 
		 */
		TreeNode<String> treeHier = treeHierarchy.getChild(hier);
		synchronized (treeHier) {
			String[] parts = pattern.split(member);
			for (int i = 0; i < parts.length; i++) {
				TreeNode<String> n = treeHier.getChild(parts[i]);
				if (n == null) treeHier.add(new TreeNode<String>(parts[i]));
				treeHier = treeHier.getChild(parts[i]);
			}
		}
	}

	public static TreeNode<String> getHierarchyTree(String hier) {
		return treeHierarchy.getChild(hier);
	}
	
	/**
	 * Returns a sorted copy, or an immutable empty list when there are no hierarchies.
	 */
	public static List<String> getAllHierarchies() {
		int size = treeHierarchy.getChildCount();
		if (size > 0) {
			List<String>list = new ArrayList<String>(treeHierarchy.getChildDatas());
			Collections.sort(list);
			return list;
		} else {
			return Collections.emptyList();
		}
	}
	
}
