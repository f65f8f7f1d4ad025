// Stand-in for the host OLAP UI library: a position of a Mondrian axis.
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.olap.model.Position;

import java.util.List;

public class MondrianPosition implements Position {
	private final Member[] members;

	MondrianPosition(List<mondrian.olap.Member> monMembers) {
		members = new Member[monMembers.size()];
		for (int i = 0; i < members.length; i++) {
			members[i] = new MondrianMember(monMembers.get(i));
		}
	}

	public Member[] getMembers() {
		return members;
	}

	public Object getRootDecoree() {
		return this;
	}
}
