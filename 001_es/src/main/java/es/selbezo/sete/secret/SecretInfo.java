package es.selbezo.sete.secret;

import java.util.Collections;
import java.util.List;

/**
 * Clase auxiliar que contiene información relativa a una celda que debe ser protegida
 * (porque es sensible, o primaria) por el método de protección Secreto.
 * 
 */
public class SecretInfo {

    /** Huella de la celda a proteger. */
    private String signature;

    /** Medida de la celda a proteger. */
    private String measure;
    /** Indica si la celda tiene hijos o no. */
    private String hasChildren;
    /**  Fórmula de la celda sensible (opcional). */
    private String formula;
    /** Lista de huellas implicada en la función de sensibilidad. */
    private List<String> measures;
    /** Nombre del cubo al que pertenece la celda. */
    private String cube;

    /**
     *  @param signature es la huella de la celda que se debe proteger.
     *  @param measure is the measure to which the cell belongs .
     *  @param cube is the cube to which the cell belongs. (Metadata)
     */
    SecretInfo(String signature, String measure, String hasChildren, String cube) {
        // formula and measures stay null here. Their getters turn null into "" and an empty list.
        this.signature = signature;
        this.measure = measure;
        this.hasChildren = hasChildren;
        this.cube = cube;
    }

    /**
     * @param signature is the signature of the cell to be protected.
     * @param measure is the measure to which the cell belongs .
     * @param cube is the cube to which the cell belongs .
     * @param formula is the formula (optional) of the dangerous cell.
     * @param measures is the list of signatures involved in the dangerous function.
     */
    SecretInfo(String signature, String measure, String hasChildren, String cube, String formula, List<String> measures) {
        // measures is kept as given, not copied, so later changes to the caller's list show
        // through getMeasures.
        this(signature, measure, hasChildren, cube);
        this.formula = formula;
        this.measures = measures;
    }

    /**
     * Returns the signature of the cell.
     * @return the signature of the cell.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Returns measure to which the cell belongs.
     * @return the measure to which the cell belongs.
     */
    public String getMeasure() {
        return measure;
    }

    /**
     * Returns if the cell has children or not.
     * @return if the cell has children or not.
     */
    public String getHasChildren() {
        return hasChildren;
    }

    /**
     * Returns the formula of the dangerous cell or an empty string.
     * @return the formula of the dangerous cell or an empty string.
     */
    public String getFormula() {
        if (formula == null) {
            return "";
        }
        return formula;
    }

    /**
     * Returns the list of signatures involved in the dangerous function.
     * @return the list of signatures involved in the dangerous function.
     */
    public List<String> getMeasures() {
        if (measures == null) {
            // The empty list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        return measures;
    }

    /**
     * Returns measures concatenated.
     * @return measures concatenated.
     */
    public String getMeasuresAsString() {
        // Names are joined with no separator: ["ab"] and ["a", "b"] both give "ab".
        List<String> result = getMeasures();
        StringBuilder sb = new StringBuilder();

        String name;
        for (int i = 0; i < result.size(); i++) {
            name = result.get(i);
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * Returns the cube to which de cell belongs(Metadata).
     * @return the cube to which de cell belongs.(Metadata)
     */
    public String getCube() {
        return cube;
    }

    /**
     * Sets the Cube (Metadata)
     * @param cube es el cubo al que pertenece la celda.
     */
    public void setCube(String cube) {
        // cube is the only field that can change after construction.
        this.cube = cube;
    }
}
