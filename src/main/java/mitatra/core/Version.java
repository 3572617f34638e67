/*
 * Release label and numeric build code for the program.
 */
package mitatra.core;

public final class Version {
    public static final String NAME = "2.0-alpha65";
    public static final int CODE = 60;

    private Version() {}
}
