/*
 * Stand-in for the application server library's exception (absgroup, not served by any registry).
 * Only the members the UHF concentrator calls.
 */
package absgroup.exceptions;

public class ServerArchipelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerArchipelException(String message) {
        super(message);
    }
}
