// Stand-in for the host OLAP UI library: base of the extensions of the table component.
package com.teldemex.jpivot.table;

import com.teldemex.wcf.controller.RequestContext;

import javax.servlet.http.HttpSession;

public abstract class TableComponentExtensionSupport {
	protected TableComponent table;
	protected boolean enabled = true;

	public abstract String getId();

	public void initialize(RequestContext context, TableComponent table) throws Exception {
		this.table = table;
	}

	/** Called before each rendering. */
	public void startBuild(RequestContext context) {
	}

	public void destroy(HttpSession session) throws Exception {
	}
}
