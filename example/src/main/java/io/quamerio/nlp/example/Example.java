package io.quamerio.nlp.example;

import io.quamerio.nlp.api.Content;
import io.quamerio.nlp.api.ProcessingData;
import io.quamerio.nlp.api.content.FileContent;
import io.quamerio.nlp.doc2pdf.Doc2PdfProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;

import org.apache.tika.Tika;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the jobs of the pipeline's parts the way a host does:
 * {@code pdf FILE} prints a document to PDF.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && "pdf".equals(args[0])) {
            pdf(Paths.get(args[1]));
        } else {
            System.err.println("usage: pdf FILE");
            System.exit(2);
        }
    }

    private static void pdf(Path file) throws Exception {
        try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext("io.quamerio.nlp.doc2pdf")) {
            ProcessingData data = new ProcessingData(new FileContent(file, new Tika().detect(file)), new HashMap<>());
            host.getBean(Doc2PdfProcessor.class).process(data);
            Optional<Content> pdf = data.getExtractedContents().stream()
                    .filter(c -> "application/pdf".equals(c.getMimeType())).findFirst();
            System.out.println(pdf.isPresent() ? "PDF: " + pdf.get().getLocalCopy().get() : "No PDF was made");
        }
    }

}
