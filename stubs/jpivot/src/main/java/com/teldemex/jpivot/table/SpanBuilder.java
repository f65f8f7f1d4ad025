// Stand-in for the host OLAP UI library: builds the heading element of a span.
package com.teldemex.jpivot.table;

import com.teldemex.jpivot.table.span.Span;

import org.w3c.dom.Element;

public interface SpanBuilder {
	/** What the span builders of one axis share while it is built. */
	interface SBContext {
	}

	Element build(SBContext sbctx, Span span, boolean even);
}
