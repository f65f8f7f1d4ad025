// Stand-in for the host OLAP UI library: a member.
package com.teldemex.jpivot.olap.model;

public interface Member {
	Object getRootDecoree();

	Level getLevel();

	/** 0 for a root member, 1 for its children, ... */
	int getRootDistance();
}
