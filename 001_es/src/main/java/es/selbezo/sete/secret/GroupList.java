package es.selbezo.sete.secret;

import java.util.ArrayList;

/**
 * Lista de grupos. 
 * Sirve para saber si una ecuación ya existe en alguno de los grupos.
 */
class GroupList extends ArrayList<Group> {
	private static final long serialVersionUID = 1L;

	/**
	 * Linear scan. Returns true if any group already holds this equation index.
	 */
	public boolean containsEquation(int index){
		for (Group gr : this){
			if (gr.containsEquation(index)) return true;
		}
		return false;
	}
	
	
}
