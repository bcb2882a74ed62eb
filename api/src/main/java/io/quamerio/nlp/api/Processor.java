package io.quamerio.nlp.api;

import java.util.Map;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step of the pipeline that processes the {@link ProcessingData} of one document.
 */
public abstract class Processor {

    /**
     * The phases of the pipeline a processor runs in
     */
    public enum Phase {
        contentConversion
    }

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final String key;
    private final String name;
    private final Phase phase;

    protected Processor(String key, String name, Phase phase) {
        this.key = key;
        this.name = name;
        this.phase = phase;
    }

    /**
     * Called by the host once the configuration of the processor is injected.
     */
    @PostConstruct
    protected abstract void init();

    protected abstract void doProcessing(ProcessingData context);

    public abstract Map<String, Object> getDefaultConfiguration();

    public void process(ProcessingData context) throws ProcessingException {
        log.debug("> {} ({} in phase {}) processes {}", name, key, phase, context);
        try {
            doProcessing(context);
        } catch (RuntimeException e) {
            throw new ProcessingException("Processor " + key + " failed on " + context, e);
        }
    }

}
