/*
 * Extension, looked up by the id "metadata", that exposes the model's members grouped by
 * hierarchy, as a map from each Mondrian hierarchy to its member list.
 */
package com.teldemex.jpivot.olap.navi;

import com.teldemex.jpivot.core.Extension;

import java.util.List;
import java.util.Map;

import mondrian.olap.Hierarchy;
import mondrian.olap.Member;

public interface Metadata extends Extension {
    public static final String ID = "metadata";

    /** 
     * returns a map of members by hierarchy
     **/
    public Map<Hierarchy, List<Member>> getMembersByHierarchies();
}
