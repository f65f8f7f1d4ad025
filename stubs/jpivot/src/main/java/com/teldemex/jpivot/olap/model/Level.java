// Stand-in for the host OLAP UI library: a level.
package com.teldemex.jpivot.olap.model;

public interface Level {
	Hierarchy getHierarchy();
}
