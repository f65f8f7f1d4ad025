// Stand-in for the host OLAP UI library: the request being served, with its session.
package com.teldemex.wcf.controller;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface RequestContext {
	HttpSession getSession();

	HttpServletRequest getRequest();

	String getParameter(String name);

	ServletContext getServletContext();
}
