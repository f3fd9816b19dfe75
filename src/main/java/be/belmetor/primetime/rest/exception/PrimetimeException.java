/*
 * IOException subtype carrying an ErrorMessage, which the service turns into error events that
 * include that message.
 */
package be.belmetor.primetime.rest.exception;

import be.belmetor.primetime.rest.model.ErrorMessage;

import java.io.IOException;

public class PrimetimeException extends IOException {
    private final ErrorMessage mError;
    
    public PrimetimeException(ErrorMessage error) {
        mError = error;
    }
    
    public ErrorMessage getError() {
        return mError;
    }
}
