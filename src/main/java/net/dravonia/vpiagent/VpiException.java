/*
 * Checked exception that carries only a text message.
 */
package net.dravonia.vpiagent;

public class VpiException extends Exception {
    private static final long serialVersionUID = 3120594345614407028L;

    public VpiException(String message) {
        super(message);
    }

}
