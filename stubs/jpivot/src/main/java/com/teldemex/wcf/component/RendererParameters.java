// Stand-in for the host OLAP UI library: parameters of a rendering.
package com.teldemex.wcf.component;

import com.teldemex.wcf.controller.RequestContext;

public class RendererParameters {
	/** Actions (links, buttons) are rendered unless the request asks for a plain table. */
	public static boolean isRenderActions(RequestContext context) {
		return !"false".equals(context.getParameter("renderActions"));
	}
}
