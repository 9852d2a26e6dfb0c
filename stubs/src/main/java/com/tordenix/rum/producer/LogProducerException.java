// Stand-in for the maker's log producer: the checked exception its config and client constructors declare.
package com.tordenix.rum.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }

    public LogProducerException(String message, Throwable cause) {
        super(message, cause);
    }
}
