/*
 * Stand-in for the web server that hosts the albums' tracks, for trying the app on this machine.
 * Run: java stubs/MediaServer.java [port]   (default 8000)
 * Any path ending in .wav is answered with a one-second tone (audio/x-wav) whose pitch is taken
 * from the path; every other path is 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class MediaServer {
    private static final int RATE = 8000;

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".wav")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] body = tone(220 + Math.floorMod(path.hashCode(), 660));
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Media server on http://localhost:" + port + "/");
    }

    /** One second of a sine tone as 16-bit mono PCM in a WAV file. */
    static byte[] tone(int hertz) {
        final int samples = RATE;
        final ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * samples);
        out.writeBytes("RIFF".getBytes());
        writeInt(out, 36 + 2 * samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, RATE, 4);
        writeInt(out, 2 * RATE, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        out.writeBytes("data".getBytes());
        writeInt(out, 2 * samples, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (12000 * Math.sin(2 * Math.PI * hertz * i / RATE)), 2);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
