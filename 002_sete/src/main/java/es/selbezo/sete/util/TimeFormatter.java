/*
 * Formats a millisecond duration as h:m:s, m:s or plain seconds, chosen by its largest non-zero
 * unit, with an optional unit suffix.
 */
package es.selbezo.sete.util;

public class TimeFormatter {

  /**
   * Devuelve el tiempo de milliseconds en h:m:s
   * 
   * @param milliseconds tiempo en milisegundos
   * @return tiempo en h:m:s
   */
  public static String format(long milliseconds) {
    return format(milliseconds, true);
  }

  /**
   * Truncates to whole seconds: 3723000 ms gives "1:02:03 h:m:s", and 59999 ms gives "59 s". A
   * negative input is formatted by its absolute value, with " -" before the suffix, as in "5 -s".
   */
  public static String format(long milliseconds,boolean apendPosfix) {
    String posfix = "h:m:s";
    String separator =  milliseconds < 0? " -" : " ";
    long remainder;
    milliseconds = Math.abs(milliseconds);
    milliseconds = milliseconds / 1000l;
    remainder = milliseconds % 60;
    long seconds = remainder;
    milliseconds = milliseconds / 60;
    remainder = milliseconds % 60;
    long minutes = remainder;
    milliseconds = milliseconds / 60;
    remainder = milliseconds;
    long hours = remainder;
    // Si tiene h
    if (hours > 0) {
      return String.format("%d:%02d:%02d", hours, minutes, seconds) + separator +  (apendPosfix? posfix : "");
    } else if (minutes > 0) {
      return String.format("%d:%02d", minutes, seconds) + separator + (apendPosfix ? posfix.substring(2) : "") ;
    } else {
      return String.format("%d", seconds)  + separator + (apendPosfix ? posfix.substring(4) : "");
    }
  }

}
