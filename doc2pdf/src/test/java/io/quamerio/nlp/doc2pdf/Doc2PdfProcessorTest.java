/*
 * Checks that Doc2PdfProcessor turns an OpenDocument text file into an extracted PDF content with
 * a local copy. Each test gets a freshly initialised processor.
 */
package io.quamerio.nlp.doc2pdf;

import io.quamerio.nlp.api.Content;
import io.quamerio.nlp.api.ProcessingData;
import io.quamerio.nlp.api.ProcessingException;
import io.quamerio.nlp.api.content.FileContent;
import io.quamerio.rupi.documentprinter.PDFPrinter;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class Doc2PdfProcessorTest {

    private Doc2PdfProcessor processor;

    @BeforeClass
    public static void checkRupi() {
        // An assumption failing in a BeforeClass method marks every test in the class as skipped
        // rather than failed, so the suite passes without a running Rupi service.
        Assume.assumeTrue("Skipping Tests because Rupi does not run at 'localhost:8100'!",
                PDFPrinter.checkConnection("localhost", 8100));
    }

    @Before
    public void init() {
        processor = new Doc2PdfProcessor();
        // init runs before each test, so no state carries over between tests.
        processor.init();
    }

    @Test
    public void testDoc() throws URISyntaxException, ProcessingException {
        final URL testResource = Doc2PdfProcessorTest.class.getClassLoader().getResource("libreofficeTest.odt");
        // A missing resource skips the test instead of failing it.
        Assume.assumeNotNull(testResource);
        final Path path = Paths.get(testResource.toURI());
        Assert.assertTrue(Files.exists(path));

        // The MIME type declares the input as an ODT document.
        final ProcessingData context = new ProcessingData(new FileContent(path, "application/vnd.oasis.opendocument.text"), new HashMap<>());

        processor.process(context);

        Assert.assertFalse(context.getExtractedContents().isEmpty());
        // The PDF is expected as the first extracted content.
        final Content pdfContent = context.getExtractedContents().get(0);
        Assert.assertNotNull(pdfContent);
        Assert.assertEquals("application/pdf", pdfContent.getMimeType());
        Assert.assertTrue(pdfContent.getLocalCopy().isPresent());
    }

}
