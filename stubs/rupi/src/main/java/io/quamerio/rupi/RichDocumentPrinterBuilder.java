package io.quamerio.rupi;

/**
 * Stand-in for the Rupi client's builder: only the members this project calls.
 * It builds a {@link RichDocumentPrinter} for the office that listens on host:port.
 */
public class RichDocumentPrinterBuilder {

    private String host = "localhost";
    private int port = 8100;

    public RichDocumentPrinterBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public RichDocumentPrinterBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public RichDocumentPrinter build() {
        return new RichDocumentPrinter(host, port);
    }

}
