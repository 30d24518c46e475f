/*
 * Checked exception for failures while preparing the device-compatibility lists, built from a
 * message, a message with a cause, or a cause alone.
 */
package fr.pelneno.network.service;

public class DevicesLabelsException extends Exception {
    public DevicesLabelsException(String message) {
        super(message);
    }

    public DevicesLabelsException(String message, Throwable cause) {
        super(message, cause);
    }

    public DevicesLabelsException(Throwable cause) {
        super(cause);
    }
}
