package es.selbezo.sete.statichtmltranslator;

import java.util.regex.Pattern;

/**
 * Normalizador de Cadenas para idiomas. Sustituye las letras con acento y eñes
 * por su entidad html.
 * Ejemplo: <code>á</code> se sustituye por <code>&amp;aacute;</code>
 * 
 */
public class StringNormalizer {

    private static final Pattern patternBr = Pattern.compile("<br />", Pattern.LITERAL);
    private static final Pattern pattern_a = Pattern.compile("&aacute;", Pattern.LITERAL);
    private static final Pattern pattern_e = Pattern.compile("&eacute;", Pattern.LITERAL);
    private static final Pattern pattern_i = Pattern.compile("&iacute;", Pattern.LITERAL);
    private static final Pattern pattern_o = Pattern.compile("&oacute;", Pattern.LITERAL);
    private static final Pattern pattern_u = Pattern.compile("&uacute;", Pattern.LITERAL);
    private static final Pattern pattern_A = Pattern.compile("&Aacute;", Pattern.LITERAL);
    private static final Pattern pattern_E = Pattern.compile("&Eacute;", Pattern.LITERAL);
    private static final Pattern pattern_I = Pattern.compile("&Iacute;", Pattern.LITERAL);
    private static final Pattern pattern_O = Pattern.compile("&Oacute;", Pattern.LITERAL);
    private static final Pattern pattern_U = Pattern.compile("&Uacute;", Pattern.LITERAL);
    private static final Pattern pattern_N = Pattern.compile("&Ntilde;", Pattern.LITERAL);
    private static final Pattern pattern_n = Pattern.compile("&ntilde;", Pattern.LITERAL);

    /**
     * Each pattern is applied in turn. No replacement produces another entity, so the order of the
     * entries does not change the result.
     */
    private static final Pattern pattern_letters[] = new Pattern[]{
        pattern_a,
        pattern_e,
        pattern_i,
        pattern_o,
        pattern_u,
        pattern_A,
        pattern_E,
        pattern_I,
        pattern_O,
        pattern_U,
        pattern_N,
        pattern_n,};

    /**
     * Sustituye las entidades html de las letras con acento y las eñes de una cadena
     * por sus caracteres, para buscar
     * @param line
     * @return 
     */
    public static String removeAcutes(String line) {
        // A null line is rejected by Pattern.matcher.
        String result = line;
        for (Pattern pattern : pattern_letters) {
            // The second character of the entity is its base letter; for example, "&aacute;" gives
            // 'a'. Every entry in pattern_letters has a case below, so c never keeps c_src.
            char c_src = pattern.pattern().charAt(1);
            char c = c_src;
            switch (c_src) {
                case 'a': c = 'á'; break;
                case 'e': c = 'é'; break;
                case 'i': c = 'í'; break;
                case 'o': c = 'ó'; break;
                case 'u': c = 'ú'; break;
                case 'A': c = 'Á'; break;
                case 'E': c = 'É'; break;
                case 'I': c = 'Í'; break;
                case 'O': c = 'Ó'; break;
                case 'U': c = 'Ú'; break;
                case 'N': c = 'Ñ'; break;
                case 'n': c = 'ñ'; break;
            }
            // The patterns are LITERAL, so the entity text is matched exactly. The replacement is
            // one letter with no '$' or '\', so it needs no quoting.
            result = pattern.matcher(result).replaceAll(String.valueOf(c)); 
        }
        return result;
    }

    /** 
     * Devuelve la línea como html, quitando los acentos y ñes y convirtiéndolos a su equivalente html
     * @param line
     * @return 
     */
    public static String toHtml(String line) {
        // Only the exact text "<br />" is shortened to "<br/>". Other spellings of the tag are
        // left as they are.
        line = patternBr.matcher(line).replaceAll("<br/>");
        int len = line.length();
        // The 100 is headroom. Each encoded letter adds 7 characters; for example, "año" (3)
        // becomes "a&ntilde;o" (10).
        StringBuilder sb = new StringBuilder(len + 100);
        for (int i = 0; i < len; i++) {
            char c = line.charAt(i);
            // Only these twelve letters are encoded, and any other character, such as 'ü', is
            // copied unchanged. For these letters, removeAcutes undoes this method.
            switch (c) {
                case 'Á': sb.append("&Aacute;"); break;
                case 'á': sb.append("&aacute;"); break;
                case 'é': sb.append("&eacute;"); break;
                case 'É': sb.append("&Eacute;"); break;
                case 'í': sb.append("&iacute;"); break;
                case 'Í': sb.append("&Iacute;"); break;
                case 'ó': sb.append("&oacute;"); break;
                case 'Ó': sb.append("&Oacute;"); break;
                case 'ú': sb.append("&uacute;"); break;
                case 'Ú': sb.append("&Uacute;"); break;
                case 'ñ': sb.append("&ntilde;"); break;
                case 'Ñ': sb.append("&Ntilde;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
