// Stand-in for the host OLAP UI library: a member with MDX names.
package com.teldemex.jpivot.olap.query;

public interface MDXMember {
	String getParentUniqueName();
}
