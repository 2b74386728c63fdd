/*
 * Checked error that carries either the server's "error" text or a fixed message about invalid
 * JSON.
 */
package com.belledor.common.server.exception;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

}
