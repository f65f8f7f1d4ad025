package es.selbezo.sete.secret;

import java.util.regex.Pattern;

/**
 * Expresiones regulares usadas al analizar fórmulas.
 */
public interface Patterns {
    
    
    // División entre dos números: 'numero/numero'
    public static Pattern patternDiv = Pattern.compile("[0-9]+(\\.[0-9]*)?/[0-9]+(\\.[0-9]*)?");


    // Letra seguida de un número con signo opcional, p. ej. x3.14
    public static Pattern patternVarName = Pattern.compile("^[a-zA-Z][\\-\\+]?[0-9]+(\\.[0-9]*)?");


    // Expresiones regulares para el nombre de una Medida
    public static Pattern patternMeasureName = Pattern.compile("\\[[^\\[^]+\\]");
    // Expresiones regulares para el numero de una formula: 'numero' o 'numero/numero'
    public static Pattern patternNumber = Pattern.compile("[0-9]+(\\.[0-9]*)?(/[0-9]+(\\.[0-9]*)?)?");

    /**
     * Matches the "][" boundary between two adjacent bracketed names, e.g. once in "[A][B]".
     */
    public static Pattern patternSeparator = Pattern.compile("(\\]\\[)");

}
