// Stand-in for the host OLAP UI library: a span builder that adds to the element of another one.
package com.teldemex.jpivot.table;

import com.teldemex.jpivot.table.span.Span;

import org.w3c.dom.Element;

public class SpanBuilderDecorator implements SpanBuilder {
	private final SpanBuilder delegate;

	public SpanBuilderDecorator(SpanBuilder delegate) {
		this.delegate = delegate;
	}

	public Element build(SBContext sbctx, Span span, boolean even) {
		return delegate.build(sbctx, span, even);
	}
}
