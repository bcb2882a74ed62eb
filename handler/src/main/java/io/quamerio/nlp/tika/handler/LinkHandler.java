/*
 * Collects outgoing links from an HTML SAX stream while passing every event on to a wrapped
 * handler. startElement takes the href of A elements and the src of FRAME and IFRAME elements.
 * createLink then resolves each one against the current base URI and keeps it when its ASCII form
 * is no longer than the length limit. A BASE element replaces the base only for the links that
 * come after it. Links are kept in document order, duplicates included.
 */
package io.quamerio.nlp.tika.handler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LinkHandler extends ContentHandlerDecorator {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used whenever the limit is set to zero or a negative value.
     */
    private final int DEFAULT_MAX_URI_LENGTH = 2048;

    private URI base;
    private final List<URI> links = new LinkedList<>();
    private int maxUriLength = DEFAULT_MAX_URI_LENGTH;

    public LinkHandler(String base) {
        this(base, null);
    }

    /**
     * A null docId, or one that is not a URL, means no base, so only absolute links are collected.
     */
    public LinkHandler(String docId, ContentHandler handler) {
        super(handler == null ? new DefaultHandler() : handler);
        log.debug(" init {} for docId {}", getClass().getSimpleName(), docId);

        try {
            this.base = docId == null ? null : new URL(docId).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            log.warn("Unable to parse URL from parsed documentId '"+docId+"'. Relative Links will not get processed");
            this.base = null;
        }
    }

    /**
     * Zero or a negative value restores the default of 2048 instead of turning the check off.
     */
    public void setMaxUriLength(int maxUriLength){
        this.maxUriLength = maxUriLength <= 0 ? DEFAULT_MAX_URI_LENGTH : maxUriLength;
    }

    public int getMaxUriLength() {
        return maxUriLength;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        super.startElement(uri, localName, name, atts);

        // StringUtils.upperCase returns null for a null localName, which defaultString turns into
        // the "null" case; an element actually named null upper-cases to "NULL" and falls through
        // to default.
        switch (StringUtils.defaultString(StringUtils.upperCase(localName), "null")) {
            case "null":
                log.debug("Ignoring startElement with localName null");
                break;
            case "A":
                createLink(atts.getValue("href"));
                break;
            case "FRAME":
            case "IFRAME":
                createLink(atts.getValue("src"));
                break;
            case "BASE":
                String href = atts.getValue("href");
                if (StringUtils.isNotBlank(href)) {
                    try {
                        // A first BASE href must be absolute; a later one is resolved against the
                        // current base.
                        this.base = this.base == null ? new URL(href).toURI()
                                : new URL(this.base.toURL(), href).toURI();
                        log.debug("baseURI updated with <base> tag to {}", base);
                    } catch (MalformedURLException e) {
                        log.debug(" - malformed url in <base href='{}'>: {}", href, e.getMessage());
                    } catch (URISyntaxException e) {
                        log.debug(" - invalid URI syntax for baseURL/URI: {}", e.getMessage());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blank references are ignored, and a reference that fails to parse is logged and dropped, so
     * one bad href never stops the parse.
     */
    private void createLink(final String reference) {
        if (StringUtils.isNotBlank(reference)) {
            try {
                final URI link;
                if(base == null) {
                    // Without a base only absolute references survive; relative ones throw
                    // MalformedURLException.
                    link = new URL(reference).toURI();
                } else {
                    link = new URL(new URL(base.toASCIIString()), reference).toURI();
                }
                log.trace(" - link: {} (base:{}, ref:{})", link, base, reference);
                // The limit is checked on the percent-encoded ASCII form, so non-ASCII characters
                // count at their encoded length.
                String asciiURI = link.toASCIIString();
                int length = asciiURI.length();
                if(length <= maxUriLength){
                    links.add(link);
                    log.trace("add outlink {}", asciiURI);
                } else {
                    log.debug(" - outlink to long (size:{} |\u00a0max: {} | URI: {})",length,maxUriLength,asciiURI);
                }
            } catch (MalformedURLException e) {
                log.debug(" - malformed URL with reference='{}' and base='{}'): {}",
                        reference, base, e.getMessage());
            } catch (URISyntaxException e) {
                log.debug(" - malformed URI with reference='{}' and base='{}'): {}",
                        reference, base, e.getMessage());
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy, so changes the caller makes to it affect the
     * handler's list.
     */
    public List<URI> getLinks() {
        return links;
    }

}
