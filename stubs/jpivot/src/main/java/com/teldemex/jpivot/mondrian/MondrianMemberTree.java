// Stand-in for the host OLAP UI library: the member tree over the Mondrian schema.
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.core.ExtensionSupport;
import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.olap.navi.MemberTree;

import java.util.List;

public class MondrianMemberTree extends ExtensionSupport implements MemberTree {

	public MondrianMemberTree() {
		setId(ID);
	}

	public Member[] getChildren(Member member) {
		MondrianModel model = (MondrianModel) getModel();
		List<mondrian.olap.Member> children = model.getQueryAdapter().getSchemaReader().withLocus()
				.getMemberChildren(((MondrianMember) member).getMonMember());
		Member[] result = new Member[children.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new MondrianMember(children.get(i));
		}
		return result;
	}
}
