// Stand-in for the host OLAP UI library: a Mondrian member.
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.olap.model.Hierarchy;
import com.teldemex.jpivot.olap.model.Level;
import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.olap.query.MDXMember;

public class MondrianMember implements Member, MDXMember {
	private final mondrian.olap.Member monMember;

	MondrianMember(mondrian.olap.Member monMember) {
		this.monMember = monMember;
	}

	public mondrian.olap.Member getMonMember() {
		return monMember;
	}

	public Object getRootDecoree() {
		return this;
	}

	/** A level that knows only its hierarchy, which knows only its levels. */
	public Level getLevel() {
		Level[] levels = new Level[monMember.getHierarchy().getLevels().length];
		Hierarchy hierarchy = () -> levels;
		for (int i = 0; i < levels.length; i++) {
			levels[i] = () -> hierarchy;
		}
		return levels[monMember.getLevel().getDepth()];
	}

	public int getRootDistance() {
		return monMember.getDepth();
	}

	public String getParentUniqueName() {
		return monMember.getParentUniqueName();
	}
}
