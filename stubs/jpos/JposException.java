// Stand-in for the Bixolon SDK's JavaPOS exception (the SDK is not served by any registry).
package jpos;

public class JposException extends Exception {
    /**
     * Holds no JavaPOS error code, only a message.
     */
    public JposException(String message) {
        super(message);
    }
}
