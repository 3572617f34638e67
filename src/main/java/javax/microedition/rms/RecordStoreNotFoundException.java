/*
 * Signals a missing record store; the message carries the requested store name.
 */
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException {
  public RecordStoreNotFoundException(String message) {
    super(message);
  }
}
