/*
 * Wraps a path and a caller-given MIME type as a Content whose local copy is always that same
 * path, so a consumer can read the file in place.
 */
package io.quamerio.nlp.api.content;

import io.quamerio.nlp.api.Content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * A content whose data is a local file.
 */
public class FileContent implements Content {

    private final Path file;
    private final String mimeType;

    public FileContent(Path file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    @Override
    public Optional<String> getName() {
        return Optional.of(file.getFileName().toString());
    }

    @Override
    public Optional<Path> getLocalCopy() {
        return Optional.of(file);
    }

    @Override
    public InputStream getContent() throws IOException {
        // Opens a new stream on each call, which the caller must close; a missing file fails here,
        // not at construction.
        return Files.newInputStream(file);
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return "FileContent[" + file + " (" + mimeType + ")]";
    }

}
