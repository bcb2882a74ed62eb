package io.quamerio.rupi.documentprinter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the Rupi client's PDF printer: only the members this project calls.
 */
public final class PDFPrinter {

    private PDFPrinter() {
    }

    /**
     * True when something answers on host:port.
     */
    public static boolean checkConnection(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
