/*
 * Connection state of a printer: no driver, no connection, or connected.
 */
package rs.syvilix.heliprint.print;

public enum PrinterStateEnum {
    NO_DRIVER, NO_CONNECTION, CONNECTED
}
