/*
 * Converts a processing context's main content to PDF with a RichDocumentPrinter and adds the
 * result as extracted content. init builds the printer from the optional host and port settings,
 * so it must run before doProcessing, because docPrinter is set nowhere else. doProcessing skips
 * contexts that already hold application/pdf content. Otherwise it makes sure the input exists as
 * a local file, printing it into a temp PDF, and a finally block deletes the temp input copy and,
 * unless it was handed to the context, the PDF file.
 */
package io.quamerio.nlp.doc2pdf;

import io.quamerio.nlp.api.Content;
import io.quamerio.nlp.api.ProcessingData;
import io.quamerio.nlp.api.Processor;
import io.quamerio.nlp.api.content.FileContent;
import io.quamerio.rupi.RichDocumentPrinter;
import io.quamerio.rupi.RichDocumentPrinterBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Converts doc/x content to PDF content
 *
 */
@Component
public class Doc2PdfProcessor extends Processor {

    private static final String APPLICATION_PDF = "application/pdf";


    /**
     * The empty default makes the setting optional, and a blank host leaves the builder's own host
     * in place.
     */
    @Value("${rupi.host:}")
    private String rupiHost;
    @Value("${rupi.port:}")
    private Integer rupiPort;

    RichDocumentPrinter docPrinter;

    public Doc2PdfProcessor(){
        super("doc2pdf",
                "Document to PDF Converter",
                Phase.contentConversion);
    }

    @Override
    protected void init() {
        RichDocumentPrinterBuilder builder = new RichDocumentPrinterBuilder();
        if(StringUtils.isNotBlank(rupiHost)){
            builder.setHost(rupiHost);
        }
        // An unset, zero or negative port keeps the builder's own port.
        if(rupiPort != null && rupiPort > 0){
            builder.setPort(rupiPort);
        }
        docPrinter = builder.build();
    }

    @Override
    protected void doProcessing(ProcessingData context) {
        if(context.getContent(APPLICATION_PDF).isPresent()){ //there is already a PDF
            return; //skip
        }
        Content content = context.getContent();
        // With no content name the prefix is null, which createTempFile accepts.
        String tempPrefix = FilenameUtils.getBaseName(content.getName().orElse(null));
        Path contentPath;
        boolean contentPathTmp;
        if(content.getLocalCopy().isPresent()){
            contentPath = content.getLocalCopy().get();
            // The local copy belongs to the content, so the false flag keeps the cleanup below
            // from deleting it.
            contentPathTmp = false;
        } else { //create a tmp copy
            try {
                // For example, "report.docx" gives prefix "report" and suffix "docx", and a
                // missing name gives suffix "tmp".
                String tempSuffix = FilenameUtils.getExtension(content.getName().orElse("tmp"));
                contentPath = Files.createTempFile(tempPrefix, "." + tempSuffix);
                contentPathTmp = true;
                try (InputStream in = content.getContent();
                     OutputStream out = Files.newOutputStream(contentPath)){
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                    // Removes the partly written copy before rethrowing, so the outer catch only
                    // has to log and return.
                    FileUtils.deleteQuietly(contentPath.toFile());
                    throw e;
                }
            } catch (IOException e) {
                log.warn("Unable to copy the data of the input content to a temp file ({} - {})", e.getClass().getSimpleName(), e.getMessage());
                log.debug("STACKTRACE: ", e);
                return;
            }
        }
        Path pdfPath;
        try {
            pdfPath = Files.createTempFile(tempPrefix, "pdf");
        } catch (IOException e) {
            log.warn("Unable to create tmp file for target PDF file ({} - {})", e.getClass().getSimpleName(), e.getMessage());
            log.debug("STACKTRACE: ", e);
            // This early return never reaches the finally block below, so the temp input copy has
            // to be removed here.
            if(contentPathTmp){
                FileUtils.deleteQuietly(contentPath.toFile());
            }
            return;
        }
        boolean pdfTmpReused = false;
        try {
            docPrinter.printPDF(contentPath,pdfPath);
            // This is set only once printPDF has succeeded, so the finally block keeps pdfPath,
            // which the added FileContent points to.
            pdfTmpReused = true;
            context.addExtractedContent(new FileContent(pdfPath, APPLICATION_PDF));
        } catch (RuntimeException e){
            log.warn("Unable to convert content {} of {} to PDF ({} - {})", content, context, e.getClass().getSimpleName(), e.getMessage());
            log.debug("STACKTRACE:", e);
        } catch (Exception e){
            log.error("Unexpected Exception while converting content {} of context {} to PDF ({} - {})", content, context, e.getClass().getSimpleName(), e.getMessage());
            log.debug("STACKTRACE", e);
            throw e;
        } finally {
            if(contentPathTmp && Files.exists(contentPath)){
                try {
                    Files.delete(contentPath);
                } catch (IOException e) {
                    log.debug("Unable to delete temp file", e);
                }
            }
            if(!pdfTmpReused && Files.exists(pdfPath)){
                try {
                    Files.delete(pdfPath);
                } catch (IOException e) {
                    log.debug("Unable to delete temp file", e);
                }
            }
        }
    }

    @Override
    public Map<String, Object> getDefaultConfiguration() {
        // This processor has no configurable defaults.
        return Collections.emptyMap();
    }

    
    
}
