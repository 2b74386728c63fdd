/*
 * Checked wrapper that keeps a transport IOException as its cause.
 */
package com.belledor.common.server.exception;

import java.io.IOException;

public class NetworkException extends Exception {

    public NetworkException(IOException exception) {
        super(exception);
    }

}
