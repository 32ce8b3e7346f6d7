/*
 * Stand-in for the robot (a Mechdog, MiniHexa or Tonybot), a device this machine lacks: a TCP
 * server on 127.0.0.1, port 3333, that the app connects to. It prints each chunk it receives,
 * answers "CMD|7|$" with "CMD|7|m|$" (m from the command line: 1 face mode, the default, or 0
 * colour mode) and each heartbeat "H0$" with "H0$", and sends each line typed on its standard
 * input to the app as it stands, e.g. CMD|1|1|0|1|$, CMD|2|1|$ or CMD|3|1234|$. After the app
 * closes the link it waits for the next one.
 *
 * Run: java stubs/Robot.java [mode]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Robot {
    private static volatile OutputStream app;

    public static void main(String[] args) throws IOException {
        String mode = args.length > 0 ? args[0] : "1";
        Thread typing = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) send(line);
            } catch (IOException e) {
                System.out.println("standard input: " + e);
            }
        });
        typing.setDaemon(true);
        typing.start();
        try (ServerSocket server = new ServerSocket(3333, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("robot stand-in on 127.0.0.1:3333, mode " + mode);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("app connected");
                    app = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[256];
                    for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                        String chunk = new String(buffer, 0, len, StandardCharsets.UTF_8);
                        System.out.println("< " + chunk);
                        answer(chunk, "CMD|7|$", "CMD|7|" + mode + "|$");
                        answer(chunk, "H0$", "H0$");
                    }
                } catch (IOException e) {
                    System.out.println("link: " + e);
                }
                app = null;
                System.out.println("app disconnected");
            }
        }
    }

    /** Sends reply once for each time frame stands in chunk. */
    private static void answer(String chunk, String frame, String reply) {
        for (int i = chunk.indexOf(frame); i != -1; i = chunk.indexOf(frame, i + frame.length())) send(reply);
    }

    private static synchronized void send(String text) {
        OutputStream out = app;
        if (out == null) {
            System.out.println("no app connected, not sent: " + text);
            return;
        }
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            System.out.println("> " + text);
        } catch (IOException e) {
            System.out.println("send: " + e);
        }
    }
}
