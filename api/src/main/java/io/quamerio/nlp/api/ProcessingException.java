package io.quamerio.nlp.api;

/**
 * Reports that a {@link Processor} failed on a document.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

}
