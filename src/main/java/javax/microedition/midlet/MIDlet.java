/*
 * Subclasses supply three life cycle hooks. notifyDestroyed is final, so ending the program always
 * goes through Platform.exit.
 */
package javax.microedition.midlet;

/**
 * Base of the game's application class. The desktop shell calls startApp; notifyDestroyed ends
 * the program.
 */
public abstract class MIDlet {

  protected MIDlet() {}

  protected abstract void startApp();

  protected abstract void pauseApp();

  protected abstract void destroyApp(boolean unconditional);

  public final void notifyDestroyed() {
    mitatra.desktop.Platform.exit();
  }
}
