package io.quamerio.nlp.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The data of a document, or of a content extracted from it, with its MIME type.
 */
public interface Content {

    Optional<String> getName();

    /**
     * The file that holds the data, if there is one.
     */
    Optional<Path> getLocalCopy();

    InputStream getContent() throws IOException;

    String getMimeType();

}
