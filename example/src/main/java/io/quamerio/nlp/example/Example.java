/*
 * Dispatches a command line to one of three jobs, each printing its results to standard output.
 * pdf builds a Spring context over the printing package and runs its processor on a file whose
 * MIME type Tika detects. html runs Tika's JSoup parser through a link handler that also carries
 * an image handler. stem asks the Snowball registry for a model and stems each word with it.
 */
package io.quamerio.nlp.example;

import io.quamerio.nlp.api.Content;
import io.quamerio.nlp.api.ProcessingData;
import io.quamerio.nlp.api.annotation.ContentImage;
import io.quamerio.nlp.api.content.FileContent;
import io.quamerio.nlp.doc2pdf.Doc2PdfProcessor;
import io.quamerio.nlp.stemmer.SnowballStemmerRegistry;
import io.quamerio.nlp.stemmer.StemmerModel;
import io.quamerio.nlp.tika.handler.ImageHandler;
import io.quamerio.nlp.tika.handler.LinkHandler;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.JSoupParser;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the jobs of the pipeline's parts the way a host does:
 * {@code pdf FILE} prints a document to PDF,
 * {@code html FILE [URL]} lists a HTML document's links and content images,
 * {@code stem LANG WORD...} stems words.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && "pdf".equals(args[0])) {
            pdf(Paths.get(args[1]));
        } else if ((args.length == 2 || args.length == 3) && "html".equals(args[0])) {
            html(Paths.get(args[1]), args.length == 3 ? args[2] : null);
        } else if (args.length >= 3 && "stem".equals(args[0])) {
            stem(args[1], Arrays.copyOfRange(args, 2, args.length));
        } else {
            // Any other argument shape, including a known command with too few or too many
            // arguments, ends with exit status 2.
            System.err.println("usage: pdf FILE | html FILE [URL] | stem LANG WORD...");
            System.exit(2);
        }
    }

    private static void pdf(Path file) throws Exception {
        try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext("io.quamerio.nlp.doc2pdf")) {
            ProcessingData data = new ProcessingData(new FileContent(file, new Tika().detect(file)), new HashMap<>());
            host.getBean(Doc2PdfProcessor.class).process(data);
            // Only the extracted contents are searched, unlike ProcessingData.getContent(String),
            // which would return the input itself when it is a PDF; so a PDF input reports that no
            // PDF was made.
            Optional<Content> pdf = data.getExtractedContents().stream()
                    .filter(c -> "application/pdf".equals(c.getMimeType())).findFirst();
            System.out.println(pdf.isPresent() ? "PDF: " + pdf.get().getLocalCopy().get() : "No PDF was made");
        }
    }

    private static void html(Path file, String url) throws Exception {
        // The image handler is reached only through the link handler, the one given to the parser.
        // A null url keeps only absolute links and images, as the handler tests expect.
        ImageHandler images = new ImageHandler(url, null);
        LinkHandler links = new LinkHandler(url, images);
        try (InputStream in = TikaInputStream.get(file)) {
            new JSoupParser().parse(in, links, new Metadata(), new ParseContext());
        }
        for (URI link : links.getLinks()) {
            System.out.println("link: " + link);
        }
        for (ContentImage image : images.getContentImages()) {
            System.out.println("image: " + image);
        }
    }

    private static void stem(String lang, String[] words) {
        // The registry returns null both for an unknown code and for a language without a Snowball
        // algorithm, and that is reported instead of stemming.
        StemmerModel model = new SnowballStemmerRegistry().getStemmerModel(lang);
        if (model == null) {
            System.out.println("No stemmer for " + lang);
            return;
        }
        for (String word : words) {
            System.out.println(word + " -> " + model.stemToken(word));
        }
    }

}
