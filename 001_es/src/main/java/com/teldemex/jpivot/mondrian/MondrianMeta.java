/*
 * Collects the non-measure members shown on each result axis and on the slicer, grouped by
 * hierarchy. Members referenced inside the expressions of calculated measures on those axes are
 * collected too. getMembersByHierarchies walks every position through populateHierarchies, which
 * sets measures aside and passes the other members to addMember. The expressions of the calculated
 * measures are then walked by MemberVisitor. The map is ordered by dimension caption, and each
 * member list keeps first-seen order with no duplicates.
 */
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.core.ExtensionSupport;
import com.teldemex.jpivot.olap.model.Axis;
import com.teldemex.jpivot.olap.model.OlapException;
import com.teldemex.jpivot.olap.model.Result;
import com.teldemex.jpivot.olap.navi.Metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mondrian.mdx.DimensionExpr;
import mondrian.mdx.HierarchyExpr;
import mondrian.mdx.LevelExpr;
import mondrian.mdx.MdxVisitor;
import mondrian.mdx.MemberExpr;
import mondrian.mdx.NamedSetExpr;
import mondrian.mdx.ParameterExpr;
import mondrian.mdx.ResolvedFunCall;
import mondrian.mdx.UnresolvedFunCall;
import mondrian.olap.Formula;
import mondrian.olap.Hierarchy;
import mondrian.olap.Id;
import mondrian.olap.Literal;
import mondrian.olap.Member;
import mondrian.olap.Query;
import mondrian.olap.QueryAxis;

/** Mondrian implementation of the Metadata extension */
public class MondrianMeta extends ExtensionSupport implements Metadata {

  public MondrianMeta() {
    super.setId("metadata");
  }

  /**
   * @return the members of each hierarchy in the axes and the slicer
   */
  @Override
  public Map<Hierarchy, List<Member>> getMembersByHierarchies() {
    // Keys are ordered by dimension caption; hierarchies whose dimensions share a caption compare
    // as 0 and so share one entry.
    Map<Hierarchy, List<Member>> hierarchies =
      new TreeMap<Hierarchy, List<Member>>(new HierarchyComparator());
    MondrianModel momModel = (MondrianModel) this.getModel(); 
    List<Member> measures = new ArrayList<Member>();
    // An OlapException reaches the caller.
    try {
      Result result = momModel.getResult();
      // The axes come from the unwrapped Mondrian result, while the slicer is read from the
      // wrapping result.
      MondrianResult monResult = (MondrianResult) result.getRootDecoree();
      Axis[] axis = monResult.getAxes();
      for (int i=0; axis!=null && i<axis.length; i++) {
        populateHierarchies(hierarchies, axis[i], measures);
      }
      Axis slicer = result.getSlicer();
      if (slicer != null) {
        populateHierarchies(hierarchies, slicer, measures);
      }
    } catch (OlapException e) {
      throw new RuntimeException(e);
    }
    //Los miembros usados en las expresiones de las medidas calculadas
    //se anaden tambien.
     List<Member> memImbibed = new ArrayList<Member>();
     for(Member m:measures){
    	 // Only calculated measures that carry an expression add members; a stored measure
    	 // contributes nothing here.
    	 if(m.isCalculated() && m.getExpression()!=null) {
    		    MemberVisitor visitor = new MemberVisitor();
                m.getExpression().accept(visitor);
                for (Member mv : visitor.members) {
                	memImbibed.add(mv);
                }
          }
     }
     for(Member m:memImbibed) {
      Hierarchy hier = m.getHierarchy();
      if (!m.isNull() && !m.isMeasure()) {
        addMember(hierarchies, m, hier);
      }
     }
    return hierarchies;
  }


  /**
   * Measures found on the axis go into the measures list, and may repeat there; every other member
   * goes to addMember under its hierarchy.
   */
  private void populateHierarchies(Map<Hierarchy, List<Member>> hierarchies, Axis axis,
    List<Member> measures) {
    for (Object oPosition : axis.getPositions()) {
      MondrianPosition monPos = (MondrianPosition) oPosition;
      // Unwraps the position to reach the Mondrian members behind it.
      monPos= (MondrianPosition) monPos.getRootDecoree();
      com.teldemex.jpivot.olap.model.Member[] ms = monPos.getMembers();
      for (int i=0; i<ms.length; i++) {
        MondrianMember monMem = (MondrianMember) ms[i];
        Member m =  (monMem).getMonMember();
        if (m.isMeasure())
          measures.add(m);
        else {
          Hierarchy hier = m.getHierarchy();
          addMember(hierarchies, m, hier);
        }
      }
    }
  }

  public void addMember(
		Map<Hierarchy, List<Member>> hierarchies,
		Member m, 
		Hierarchy hier) {
	// Null, measure and All members are dropped; contains uses equals, so a member seen on two
	// axes is listed once.
	if (!m.isNull() && !m.isMeasure() && !m.isAll()) {
	  if (!hierarchies.containsKey(hier)) {
	    hierarchies.put(hier, new ArrayList<Member>());
	  }
	  List<Member> members = hierarchies.get(hier);
	  if (!members.contains(m)) {
	    members.add(m);
	  }
	}
  }

  
  class HierarchyComparator implements Comparator<Hierarchy> {
    @Override
    public int compare(Hierarchy h1, Hierarchy h2) {
      if(h1!=null && h2!=null){
    	  // Orders hierarchies by their dimension's caption, so "Product" sorts before "Time".
    	  return h1.getDimension().getCaption().compareTo(h2.getDimension().getCaption());
      }
      
      // A null hierarchy on either side compares as equal.
      return 0;
     
    }
  }
  
  /**
   * Gathers members of non-measure dimensions named in an expression; only member references act,
   * and every other node returns null.
   */
  class MemberVisitor implements MdxVisitor {

    List<Member> members = new ArrayList<Member>();
  
    public boolean shouldVisitChildren() {
    return true;
  }

    public Object visit(Query query) {
    return null;
  }

    public Object visit(QueryAxis queryAxis) {
    return null;
  }

    public Object visit(Formula formula) {
    return null;
  }

    public Object visit(UnresolvedFunCall call) {
    return null;
  }

    public Object visit(ResolvedFunCall call) {
    return null;
  }

    public Object visit(Id id) {
    return null;
  }

    public Object visit(ParameterExpr parameterExpr) {
    return null;
  }

    public Object visit(DimensionExpr dimensionExpr) {
    return null;
  }

    public Object visit(HierarchyExpr hierarchyExpr) {
    return null;
  }

    public Object visit(LevelExpr levelExpr) {
    return null;
  }

    public Object visit(MemberExpr memberExpr) {
    	Member mem = memberExpr.getMember();
    	// A member without a dimension, or one from the measures dimension, is not added, but its
    	// expression is still walked below.
    	if(mem.getDimension()!=null && !mem.getDimension().isMeasures()) {
    		if(!members.contains(mem)) {
    			members.add(mem);
    		}
    	}
    	if (mem.getExpression() != null) {
    		// Follows calculated members into their own expressions, so a measure built on another
    		// calculated member also yields the members that member uses.
    		mem.getExpression().accept(this);
    	}
    return null;
  }

    public Object visit(NamedSetExpr namedSetExpr) {
    return null;
  }

    public Object visit(Literal literal) {
    return null;
  }
  }
}
