package io.quamerio.nlp.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The content a pipeline processes, its configuration and the contents the processors extract.
 */
public class ProcessingData {

    private final Content content;
    private final Map<String, Object> configuration;
    private final List<Content> extractedContents = new ArrayList<>();

    public ProcessingData(Content content, Map<String, Object> configuration) {
        this.content = content;
        this.configuration = configuration;
    }

    public Content getContent() {
        return content;
    }

    /**
     * The processed content or the first extracted one of the given MIME type.
     */
    public Optional<Content> getContent(String mimeType) {
        if (mimeType.equals(content.getMimeType())) {
            return Optional.of(content);
        }
        return extractedContents.stream().filter(c -> mimeType.equals(c.getMimeType())).findFirst();
    }

    public void addExtractedContent(Content extracted) {
        extractedContents.add(extracted);
    }

    public List<Content> getExtractedContents() {
        return extractedContents;
    }

    @Override
    public String toString() {
        return "ProcessingData[content=" + content + ", extracted=" + extractedContents
                + ", configuration=" + configuration + "]";
    }

}
