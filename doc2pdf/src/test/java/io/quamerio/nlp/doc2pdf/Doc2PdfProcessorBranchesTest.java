/*
 * Tests two paths of the PDF printing processor that end without an extracted PDF. In the first
 * the input is already a PDF, and in the second the printer cannot be reached; that failure must
 * not leave a temp file behind.
 */
package io.quamerio.nlp.doc2pdf;

import io.quamerio.nlp.api.Content;
import io.quamerio.nlp.api.ProcessingData;
import io.quamerio.nlp.api.content.FileContent;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Doc2PdfProcessorBranchesTest {

    @Test
    public void testPdfIsLeftAlone() throws Exception {
        Doc2PdfProcessor processor = new Doc2PdfProcessor();
        // Called by hand because no host injects configuration here, and the PDF case is expected
        // to need none.
        processor.init();
        ProcessingData context = new ProcessingData(new FileContent(Paths.get("any.pdf"), "application/pdf"), new HashMap<>());

        processor.process(context);

        Assert.assertTrue(context.getExtractedContents().isEmpty());
    }

    @Test
    public void testPrinterNotAnswering() throws Exception {
        // Binding port 0 and then closing the socket yields a port nothing listens on, so the
        // connection to the printer fails.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The nanoTime suffix makes the temp file prefix unique, so files left by earlier runs
        // can't match the check at the end.
        String name = "noPrinter" + System.nanoTime();
        // no local copy, so the processor writes the content to a temp file of its own
        Content content = new Content() {
            public Optional<String> getName() { return Optional.of(name + ".odt"); }
            public Optional<Path> getLocalCopy() { return Optional.empty(); }
            public InputStream getContent() { return getClass().getResourceAsStream("/libreofficeTest.odt"); }
            public String getMimeType() { return "application/vnd.oasis.opendocument.text"; }
        };
        ProcessingData context = new ProcessingData(content, new HashMap<>());
        // Set before the context is built so the injected port is this unused one, and cleared
        // afterwards so it can't leak into other tests.
        System.setProperty("rupi.port", String.valueOf(port));
        try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext("io.quamerio.nlp.doc2pdf")) {
            Doc2PdfProcessor processor = host.getBean(Doc2PdfProcessor.class);
            // the host has run init() after injecting the port
            Assert.assertNotNull(processor.docPrinter);
            processor.process(context);
        } finally {
            System.clearProperty("rupi.port");
        }

        Assert.assertTrue(context.getExtractedContents().isEmpty());
        // A file in the temp directory whose name starts with the unique prefix could only be the
        // processor's own copy, left after the failure.
        File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, file) -> file.startsWith(name));
        Assert.assertEquals(0, left.length);
    }

}
