package io.quamerio.rupi;

import java.nio.file.Path;

import org.jodconverter.core.document.DefaultDocumentFormatRegistry;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.core.office.OfficeManager;
import org.jodconverter.core.office.OfficeUtils;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.ExternalOfficeManager;

/**
 * Stand-in for the Rupi client's document printer: only the members this project calls.
 * It hands the printing to a LibreOffice that listens on host:port, through JODConverter.
 */
public class RichDocumentPrinter {

    private final String host;
    private final int port;

    RichDocumentPrinter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Prints the source document to the PDF file; fails with an IllegalStateException.
     */
    public void printPDF(Path source, Path pdf) {
        OfficeManager office = ExternalOfficeManager.builder().hostName(host).portNumbers(port)
                .connectFailFast(true).connectTimeout(5000L).build();
        try {
            office.start();
            LocalConverter.make(office).convert(source.toFile())
                    .to(pdf.toFile()).as(DefaultDocumentFormatRegistry.PDF).execute();
        } catch (OfficeException e) {
            throw new IllegalStateException("Unable to print " + source + " to PDF with the office at "
                    + host + ":" + port, e);
        } finally {
            OfficeUtils.stopQuietly(office);
        }
    }

}
