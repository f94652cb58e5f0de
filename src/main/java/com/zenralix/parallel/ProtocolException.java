package com.zenralix.parallel;

import java.io.IOException;

/**
 * Bytes that are not a message of the app's server protocol.
 */
public class ProtocolException extends IOException {
    public ProtocolException(Throwable cause) {
        super(cause);
    }
}
