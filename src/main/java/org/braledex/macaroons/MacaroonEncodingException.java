package org.braledex.macaroons;

/**
 * Thrown when a serialized macaroon cannot be decoded. Unchecked, since malformed input is the
 * caller's to handle or not.
 */
public class MacaroonEncodingException extends RuntimeException {

    public MacaroonEncodingException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public MacaroonEncodingException(final Throwable cause) {
        super(cause);
    }
}
