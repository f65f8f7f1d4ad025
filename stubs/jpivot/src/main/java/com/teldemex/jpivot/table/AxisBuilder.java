// Stand-in for the host OLAP UI library: builds the headings of one axis.
package com.teldemex.jpivot.table;

public class AxisBuilder {
	private SpanBuilder spanBuilder;

	AxisBuilder(SpanBuilder spanBuilder) {
		this.spanBuilder = spanBuilder;
	}

	public SpanBuilder getSpanBuilder() {
		return spanBuilder;
	}

	public void setSpanBuilder(SpanBuilder spanBuilder) {
		this.spanBuilder = spanBuilder;
	}
}
