/*
 * Tests which images the image handler keeps as content images, feeding it small HTML bodies
 * through the parse helpers of the link handler tests. The cases cover resolving sources against
 * the document URL or a base tag, dropping images with no text near them, and reading sizes in
 * pixels or percent.
 */
package io.quamerio.nlp.tika.handler;

import io.quamerio.nlp.api.annotation.ContentImage;

import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class ImageHandlerTest {

    private static List<ContentImage> contentImages(String body) throws Exception {
        return contentImages("http://example.org/", body);
    }

    /**
     * Wraps the body in html and body elements and parses it with JSoupParser, so each case gives
     * only the body markup.
     */
    private static List<ContentImage> contentImages(String docUrl, String body) throws Exception {
        ImageHandler handler = new ImageHandler(docUrl, null);
        LinkHandlerTest.parse("<html><body>" + body + "</body></html>", handler);
        return handler.getContentImages();
    }

    @Test
    public void testImageBesideText() throws Exception {
        List<ContentImage> images = contentImages("<p>A cat sleeps in the sun all afternoon.</p>"
                + "<img src=\"cat.jpg\" width=\"320\" height=\"240\" alt=\"A cat\">");

        Assert.assertEquals(1, images.size());
        ContentImage image = images.get(0);
        Assert.assertEquals("http://example.org/cat.jpg", image.getUri());
        Assert.assertEquals(Integer.valueOf(320), image.getWidth());
        Assert.assertEquals(Integer.valueOf(240), image.getHeight());
        Assert.assertEquals("A cat", image.getAlternativeText());
        // Only the sign of the score is checked: a sentence right before the image is expected to
        // give a positive score.
        Assert.assertTrue(image.getContentScore() > 0);
    }

    @Test
    public void testPlainDocumentIdKeepsAbsoluteImages() throws Exception {
        // With a plain id as the document's base, the relative dog.jpg cannot be resolved and is
        // expected to be dropped, while the absolute source is kept as written.
        List<ContentImage> images = contentImages("doc1", "<p>A cat sleeps in the sun.</p>"
                + "<img src=\"http://example.org/cat.jpg\"><img src=\"dog.jpg\">");

        Assert.assertEquals(1, images.size());
        Assert.assertEquals("http://example.org/cat.jpg", images.get(0).getUri());
    }

    @Test
    public void testBaseTagInHead() throws Exception {
        ImageHandler handler = new ImageHandler("http://example.org/", null);
        // Parsed as XHTML so that the head's base element reaches the handler; the base, not the
        // document URL, is expected to resolve cat.jpg.
        LinkHandlerTest.parseXhtml("<head><base href=\"http://cdn.example.org/\"/></head>"
                + "<body><p>A cat sleeps in the sun.</p><img src=\"cat.jpg\"/></body>", handler);

        Assert.assertEquals("http://cdn.example.org/cat.jpg", handler.getContentImages().get(0).getUri());
    }

    @Test
    public void testTitleIsNotContent() throws Exception {
        ImageHandler handler = new ImageHandler("http://example.org/", null);
        LinkHandlerTest.parse("<html><head><title>A long title about cats and the sun</title></head>"
                + "<body><img src=\"banner.png\"></body></html>", handler);

        Assert.assertFalse(handler.hasContentImages());
    }

    @Test
    public void testImageFarFromText() throws Exception {
        // Four empty paragraphs between the text and the image are expected to put the image too
        // far from the text to count.
        List<ContentImage> images = contentImages("<p>Some text.</p><p></p><p></p><p></p><p></p>"
                + "<img src=\"banner.png\">");

        Assert.assertTrue(images.isEmpty());
    }

    @Test
    public void testPercentSizeIsScale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so 12.5% comes out as 12.5 only if the
        // size parsing ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            List<ContentImage> images = contentImages("<p>A cat sleeps in the sun.</p>"
                    + "<img src=\"cat.jpg\" width=\"50%\" height=\"12.5%\">");

            ContentImage image = images.get(0);
            Assert.assertEquals(50f, image.getWidthScale(), 0.001f);
            Assert.assertEquals(12.5f, image.getHeightScale(), 0.001f);
            Assert.assertNull(image.getWidth());
            Assert.assertNull(image.getHeight());
        } finally {
            Locale.setDefault(locale);
        }
    }

}
