/*
 * Stand-in network printer, not a real one: a device can't be had here, so this plain program
 * takes its place for the example. It listens on 127.0.0.1:PORT for one client, appends every
 * byte that it receives to FILE, answers each DLE EOT n (10 04 n) with the status byte 0x12, and
 * ends when the client closes. Like a printer, it reads the data of a GS v 0 raster row command
 * as data, so raster dots are never taken for a status request.
 *
 * Run: java stubs/NetPrinter.java PORT FILE
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetPrinter {
    private static InputStream in;
    private static OutputStream file;
    private static long received;

    /** The next byte from the client, appended to FILE; -1 once the client has closed. */
    private static int next() throws IOException {
        int b = in.read();
        if (b != -1) {
            file.write(b);
            received++;
        }
        return b;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("NetPrinter: listening on 127.0.0.1:" + port + ", appending to " + args[1]);
            try (Socket client = server.accept();
                 OutputStream out = new FileOutputStream(args[1], true)) {
                in = new BufferedInputStream(client.getInputStream());
                file = new BufferedOutputStream(out);
                OutputStream answer = client.getOutputStream();
                int b = next();
                while (b != -1) {
                    int c = next();
                    if (b == 0x10 && c == 0x04) {
                        if (next() == -1) {
                            break;
                        }
                        answer.write(0x12);
                        answer.flush();
                        b = next();
                    } else if (b == 0x1d && c == 0x76) {
                        next(); // '0'
                        next(); // m
                        int width = next() | next() << 8;
                        int height = next() | next() << 8;
                        for (long left = (long) width * height; left > 0 && next() != -1; left--) {
                        }
                        b = next();
                    } else {
                        b = c;
                    }
                }
                file.flush();
            }
            System.out.println("NetPrinter: client closed, " + received + " bytes received");
        }
    }
}
