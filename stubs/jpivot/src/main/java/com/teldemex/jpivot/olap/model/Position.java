// Stand-in for the host OLAP UI library: a position of an axis.
package com.teldemex.jpivot.olap.model;

public interface Position {
	Member[] getMembers();
}
