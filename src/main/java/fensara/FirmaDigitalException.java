/*
 * Checked exception that the XML helpers in Main throw, wrapping any underlying failure.
 */
package fensara;

public class FirmaDigitalException extends Exception {

    public FirmaDigitalException(String message, Throwable cause) {
        super(message, cause);
    }

    public FirmaDigitalException(String message) {
        super(message);
    }
    
}
