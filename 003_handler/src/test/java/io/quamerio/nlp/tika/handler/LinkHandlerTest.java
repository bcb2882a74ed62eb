package io.quamerio.nlp.tika.handler;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.JSoupParser;
import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.ContentHandler;

public class LinkHandlerTest {

    static void parse(String html, ContentHandler handler) throws Exception {
        new JSoupParser().parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)),
                handler, new Metadata(), new ParseContext());
    }

    @Test
    public void testLinksAreResolved() throws Exception {
        LinkHandler handler = new LinkHandler("http://example.org/docs/index.html");
        parse("<html><body><a href=\"page2.html\">next</a><iframe src=\"/frame.html\"></iframe></body></html>", handler);

        Assert.assertEquals(Arrays.asList(URI.create("http://example.org/docs/page2.html"),
                URI.create("http://example.org/frame.html")), handler.getLinks());
    }

    @Test
    public void testNoDocumentUrlKeepsAbsoluteLinks() throws Exception {
        LinkHandler handler = new LinkHandler(null);
        parse("<html><body><a href=\"page2.html\">next</a><a href=\"http://example.org/\">home</a></body></html>", handler);

        Assert.assertEquals(Arrays.asList(URI.create("http://example.org/")), handler.getLinks());
    }

    @Test
    public void testTooLongLinkIsDropped() throws Exception {
        LinkHandler handler = new LinkHandler("http://example.org/");
        handler.setMaxUriLength(30);
        parse("<html><body><a href=\"/short\">a</a><a href=\"/a/link/longer/than/thirty\">b</a></body></html>", handler);

        Assert.assertEquals(Arrays.asList(URI.create("http://example.org/short")), handler.getLinks());
    }

}
