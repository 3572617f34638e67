/*
 * A bare holder of one package-visible int, the command type.
 */
package javax.microedition.lcdui;

/** A soft-key command; TextBox tells OK (type 4) from the others. */
public class Command {
  int type;
}
