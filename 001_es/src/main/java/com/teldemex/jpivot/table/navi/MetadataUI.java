/*
 * Writes the query's hierarchies and their members as XML comments at the top of the table element
 * before each build. The component registers as a model listener and re-checks for the metadata
 * extension on every structure change, and startBuild does the work only when the extension exists
 * and the component is enabled. Each build first reloads ignore lists and aliases from session and
 * request attributes into shared fields. It then walks the extension's members grouped by
 * hierarchy, mapping dimension captions through the aliases and dropping ignored ones, and also
 * emits comments for the idactual parameter and the titulo_pagina session attribute.
 */
package com.teldemex.jpivot.table.navi;

import com.teldemex.jpivot.core.ModelChangeEvent;
import com.teldemex.jpivot.core.ModelChangeListener;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.navi.Metadata;
import com.teldemex.jpivot.table.TableComponent;
import com.teldemex.jpivot.table.TableComponentExtensionSupport;
import com.teldemex.wcf.controller.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import mondrian.olap.Hierarchy;
import mondrian.olap.Member;

import org.w3c.dom.Comment;
import org.w3c.dom.Element;

/**
 * Writes the hierarchies and members of the query as comments into the table element.
 */
public class MetadataUI extends TableComponentExtensionSupport implements ModelChangeListener {

	/**
	 * Finds bracketed tokens; unBranche then strips the first and last character of each match to
	 * get the bare name.
	 */
	private static Pattern pattern = Pattern.compile("\\[[^\\[^]+\\]");
	private Map<String, String> alias = new HashMap<String, String>();
	private Set<String> ignored = new HashSet<String>();
	boolean available;
	boolean renderActions;
	Metadata extension;

	public static final String ID = "metadata";

	public String getId() {
		return ID;
	}

	public void initialize(RequestContext context, TableComponent table) throws Exception {
		super.initialize(context, table);
		table.getOlapModel().addModelChangeListener(this);
		available = initializeExtension();
	}

	public void startBuild(RequestContext context) {
		super.startBuild(context);

		if (enabled && available) {
			new MetadataVisitorDecorator(context).writeHierarchies();
		}
	}

	/**
	 * Rebuilds ignored and alias from scratch on each call, so names removed from the session or
	 * request stop applying on the next build. Ignore entries are gathered before aliases so that
	 * an alias touching an ignored name on either side is discarded.
	 */
	private void populateExceptions(RequestContext context) {
		ignored.clear();
		Object values = context.getSession().getAttribute("metadata_ignore");
		if (values != null) {
			Matcher match = pattern.matcher(String.valueOf(values));
			while (match.find()) {
				String branchedName = match.group();
				String name = unBranche(branchedName);
				if (!ignored.contains(name)) {
					ignored.add(name);
				}
			}
		}
		values = context.getRequest().getAttribute("metadata_query_ignore");
		if (values != null) {
			Matcher match = pattern.matcher(String.valueOf(values));
			while (match.find()) {
				String branchedName = match.group();
				String name = unBranche(branchedName);
				if (!ignored.contains(name)) {
					ignored.add(name);
				}
			}
		}
		this.alias.clear();
		values = context.getSession().getAttribute("metadata_alias");
		if (values != null) {
			Matcher match = pattern.matcher(String.valueOf(values));
			while (match.find()) {
				String rawValue = match.group();
				String value = unBranche(rawValue);
				// An alias token has the form [from->to]; tokens that do not split into exactly
				// two parts on the arrow are skipped.
				String[] parts = value.split("->");
				if (parts.length == 2) {
					String name = parts[0];
					if (ignored.contains(name) || ignored.contains(parts[1])) {
						// Not allowed Names
						continue;
					}
					this.alias.put(name, parts[1]);
				}
			}
		}
	}

	public void destroy(HttpSession session) throws Exception {
		table.getOlapModel().removeModelChangeListener(this);
		super.destroy(session);
	}

	public boolean isAvailable() {
		return available;
	}

	protected boolean initializeExtension() {
		OlapModel om = table.getOlapModel();
		extension = (Metadata) om.getExtension(ID);
		return extension != null;
	}

	public void modelChanged(ModelChangeEvent e) {
	}

	public void structureChanged(ModelChangeEvent e) {
		available = initializeExtension();
	}

	private static String unBranche(String name) {
		return name.substring(1, name.length() - 1);
	}

	class MetadataVisitorDecorator {
		RequestContext context;

		MetadataVisitorDecorator(RequestContext context) {
			this.context = context;
		}

		void writeHierarchies() {
			// Load ignored names and aliases from session and request
			populateExceptions(context);
			Map<Hierarchy, List<Member>> hierarchies = extension.getMembersByHierarchies();
			StringBuilder sbHiers = new StringBuilder();
			sbHiers.append("hierarchies");
			StringBuilder sbMembers = new StringBuilder();
			sbMembers.append("membersHier");
			Set<String> added = new HashSet<String>();
			// Names come from the dimension caption, so several hierarchies of one dimension, or
			// dimensions aliased to one name, are written once through the added set, with only
			// the first one's members.
			for (Hierarchy hier : hierarchies.keySet()) {
				String name = hier.getDimension().getCaption();

				if (alias.containsKey(name)) {
					name = alias.get(name);
				}
				// The ignore check runs on the name after aliasing.
				if (ignored.contains(name) || added.contains(name)) {
					continue;
				}
				added.add(name);
				sbHiers.append("_$_" + name);
				sbMembers.append("_$_" + name);
				// Add members
				for (Member m : hierarchies.get(hier)) {
					sbMembers.append('[' + getTreeName(m) + ']');
				}
			}
			// For dimensions A and B, with member tree names X and Y under A, the strings become
			// hierarchies_$_A_$_B_$_hierarchies and membersHier_$_A[X][Y]_$_B_$_membersHier.
			sbHiers.append("_$_hierarchies");
			sbMembers.append("_$_membersHier");
			Comment comment = table.getRootElement().getOwnerDocument().createComment(sbHiers.toString());
			Element eTable = table.getRootElement();
			// Each comment is inserted before the current first child, so the final order at the
			// top is title, idHoja, membersHier, hierarchies.
			eTable.insertBefore(comment, eTable.getFirstChild());
			comment = table.getRootElement().getOwnerDocument().createComment(sbMembers.toString());
			eTable.insertBefore(comment, eTable.getFirstChild());

			String hoja = context.getParameter("idactual");
			if (hoja != null) {
				comment = table.getRootElement().getOwnerDocument().createComment("idHoja" + hoja + "idHoja");
				eTable.insertBefore(comment, eTable.getFirstChild());
			}
			Object o = context.getSession().getAttribute("titulo_pagina");
			if (o != null) {
				String title = String.valueOf(o);
				title = title.replace('\n',' ');
				// Newlines become spaces, and when "<BR/>" occurs in any letter case after the
				// first character, everything from it on is dropped.
				int brPos = title.toUpperCase().indexOf("<BR/>");
				if (brPos > 0) {
					title = title.substring(0, brPos);
				}
				comment = table.getRootElement().getOwnerDocument().createComment("title" + title + "title");
				eTable.insertBefore(comment, eTable.getFirstChild());
			}
		}

		/**
		 * Skips null, measure and All members, creates the list on the first member of a
		 * hierarchy, and drops duplicates through a linear contains check.
		 */
		public void addMember(Map<Hierarchy, List<Member>> hierarchies, Member m, Hierarchy hier) {

			if (m.isNull() || m.isMeasure() || m.isAll()) {
				return;
			}
			if (!hierarchies.containsKey(hier)) {
				hierarchies.put(hier, new ArrayList<Member>());
			}
			List<Member> members = hierarchies.get(hier);
			if (!members.contains(m)) {
				members.add(m);
			}
		}

		/**
		 * Builds the caption path of the member from its ancestors, joined by "_|_".
		 */
		private String getTreeName(Member m) {
			String result = m.getCaption();
			Member mParent = m.getParentMember();
			// Walks up until the parent is null or a null member; for North whose parent is MX
			// with no parent, the result is MX_|_North.
			while (null != mParent && !mParent.isNull()) {
				result = mParent.getCaption() + "_|_" + result;
				mParent = mParent.getParentMember();
			}
			return result;
		}

	}

}
