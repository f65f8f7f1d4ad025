// Stand-in for the host OLAP UI library: a model queried with MDX.
package com.teldemex.jpivot.olap.query;

import com.teldemex.jpivot.olap.model.Member;

public interface MdxOlapModel {
	/** Any member of the cube, on the axes or not; null if there is none. */
	Member lookupMemberByUName(String uniqueName);
}
