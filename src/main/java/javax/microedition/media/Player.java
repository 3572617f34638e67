/*
 * State codes rise in the order the life cycle calls move a player: CLOSED is 0, then UNREALIZED
 * 100 up to STARTED 400.
 */
package javax.microedition.media;

/** A sound player and its life cycle states. */
public interface Player {
    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    int getState();

    Control getControl(String controlType);
}
