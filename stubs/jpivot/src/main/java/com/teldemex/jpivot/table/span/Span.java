// Stand-in for the host OLAP UI library: one heading of an axis.
package com.teldemex.jpivot.table.span;

import com.teldemex.jpivot.olap.model.Member;

public class Span {
	private final Member member;

	public Span(Member member) {
		this.member = member;
	}

	public boolean isMember() {
		return member != null;
	}

	public Member getMember() {
		return member;
	}
}
