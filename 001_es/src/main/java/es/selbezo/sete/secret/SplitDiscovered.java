package es.selbezo.sete.secret;

import java.util.ArrayList;
import java.util.List;

/**
 * Divide una lista de ecuaciones en grupos independientes.
 */
public class SplitDiscovered {
	
	/** Lista de ecuaciones */
	private List<List<CellInfo>> equations = new ArrayList<List<CellInfo>>();
	
	/**
	 * Divide la lista de ecuaciones en grupos independientes
	 * 
	 * @param equations Lista de ecuaciones
	 * @return Grupos
	 */
	public static List<Group> split(final List<List<CellInfo>> equations) {
		return new SplitDiscovered (equations).split();
	}
	
	
	private SplitDiscovered (final List<List<CellInfo>> equations) {
		this.equations = equations;
	}

	/**
	 * Each round seeds a new group with the first valid equation not yet grouped. It stops when no
	 * such equation remains.
	 */
	private List<Group> split() {
		int i;
		List<Group> groups;
		
		System.out.print("\n" + "Buscando grupos de ecuaciones independientes.");
		
		groups = new GroupList();
		
		do {
			i = findEquationFree(groups);
			if (i > -1) {
				System.out.print("\nConstruyendo el grupo: " + (groups.size()+1));
				addGroup(groups, i);
			} 
		} while (i > -1);
		
		return groups;
	}

	private int findEquationFree(final List<Group> groups) {
		int i;
		GroupList gList = (GroupList) groups;
		for (i=0; i<equations.size(); i++ ) {
			if (gList.containsEquation(i)) { continue; }
			if (Util.isValid(equations.get(i)) == false) { continue; } // Solo se tienen en cuenta las ecuaciones válidas.
			break;
		}
		// Returns -1 when every equation is already grouped or not valid.
		return i!=equations.size() ? i : -1;		
	}
	
	private void addGroup(final List<Group> groups, final int equation) {
		if (equation > - 1) {
			Group gr = new Group(groups.size());
			gr.add(equation, equations.get(equation));
			while (populateGroup(groups, gr) > 0);       // Mientras tenga nuevas ecuaciones
			groups.add(gr);
		}
	}
	
	private int populateGroup(final List<Group> groups, final Group gr ) {
		int i;
		int added = 0;
		GroupList gList = (GroupList) groups;
		for (i=0; i<equations.size(); i++ ) {
			// The group being built joins groups only when complete, so its own equations are
			// filtered only by gr.add.
			if (gList.containsEquation(i)) { continue; }
			List<CellInfo> equation = equations.get(i);
			Util.visualizaTrabajo(i);
			for (CellInfo ci : equation) {
				if (gr.contains(ci)) {
					if (gr.add(i, equation)) {
						added++;
					}
				}
			}
		}
		return added; // Si se han encontrado ecuaciones que corresponden al grupo.
	}
}
