/*
 * Tests which links the link handler collects and how it resolves them. It also provides the two
 * parse helpers the image handler tests share: one runs Tika's JSoupParser, and one runs the JDK's
 * SAX parser on the markup wrapped in an XHTML html element.
 */
package io.quamerio.nlp.tika.handler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.JSoupParser;
import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LinkHandlerTest {

    static void parse(String html, ContentHandler handler) throws Exception {
        new JSoupParser().parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)),
                handler, new Metadata(), new ParseContext());
    }

    /** Parses XHTML with the JDK's SAX parser, which passes every element and attribute as written. */
    static void parseXhtml(String xhtml, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, each element reaches the handler with the XHTML namespace
        // URI and its local name filled in.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">" + xhtml + "</html>")));
    }

    @Test
    public void testLinksAreResolved() throws Exception {
        LinkHandler handler = new LinkHandler("http://example.org/docs/index.html");
        parse("<html><body><a href=\"page2.html\">next</a><iframe src=\"/frame.html\"></iframe></body></html>", handler);

        // Relative hrefs and iframe sources are both resolved against the document URL and listed
        // in document order. page2.html lands in the docs directory and /frame.html at the host
        // root.
        Assert.assertEquals(Arrays.asList(URI.create("http://example.org/docs/page2.html"),
                URI.create("http://example.org/frame.html")), handler.getLinks());
    }

    @Test
    public void testNoDocumentUrlKeepsAbsoluteLinks() throws Exception {
        // Neither null nor a plain id can resolve page2.html, so only the absolute link is
        // expected in both cases.
        for (String docId : new String[] {null, "doc1"}) {
            LinkHandler handler = new LinkHandler(docId);
            parse("<html><body><a href=\"page2.html\">next</a><a href=\"http://example.org/\">home</a></body></html>", handler);

            Assert.assertEquals(Arrays.asList(URI.create("http://example.org/")), handler.getLinks());
        }
    }

    @Test
    public void testBaseTagResolvesLinks() throws Exception {
        LinkHandler handler = new LinkHandler("doc1");
        parseXhtml("<head><base href=\"http://example.org/docs/\"/></head><body><a href=\"page2.html\">next</a></body>", handler);

        Assert.assertEquals(Arrays.asList(URI.create("http://example.org/docs/page2.html")), handler.getLinks());
    }

    @Test
    public void testTooLongLinkIsDropped() throws Exception {
        LinkHandler handler = new LinkHandler("http://example.org/");
        handler.setMaxUriLength(30);
        // The short link resolves to 24 characters and is kept. The long one resolves to 44 and is
        // dropped, though its raw href has only 26, so the limit is expected to count the resolved
        // URI.
        parse("<html><body><a href=\"/short\">a</a><a href=\"/a/link/longer/than/thirty\">b</a></body></html>", handler);

        Assert.assertEquals(Arrays.asList(URI.create("http://example.org/short")), handler.getLinks());
    }

}
