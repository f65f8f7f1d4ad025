// Stand-in for the host OLAP UI library: navigation of the member tree.
package com.teldemex.jpivot.olap.navi;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.olap.model.Member;

public interface MemberTree extends Extension {
	public static final String ID = "memberTree";

	Member[] getChildren(Member member);
}
