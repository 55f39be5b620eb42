// Stand-in for Minecraft 1.21.1 (intermediary names) so the mod builds and runs without the game; not the game's code.
package net.minecraft.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_2168;

/**
 * The dedicated server's RCON listener, speaking the standard protocol: little-endian packets of
 * length, request id, type and a null-terminated body. Type 3 logs in (a wrong password is answered
 * with id -1), type 2 runs a command and is answered with type 0 and the command's output.
 */
final class RconListener implements AutoCloseable {
    private final MinecraftServer server;
    private final String password;
    private final ServerSocket socket;

    RconListener(MinecraftServer server, int port, String password) throws IOException {
        this.server = server;
        this.password = password;
        this.socket = new ServerSocket();
        socket.bind(new InetSocketAddress(port));
        Thread thread = new Thread(this::accept, "RCON Listener");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "RCON Client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client; DataInputStream in = new DataInputStream(client.getInputStream()); OutputStream out = client.getOutputStream()) {
            boolean authenticated = false;
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] packet = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(packet);
                ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                int id = buffer.getInt();
                int type = buffer.getInt();
                String body = new String(packet, 8, Math.max(0, packet.length - 10), StandardCharsets.UTF_8);
                if (type == 3) {
                    authenticated = !password.isEmpty() && password.equals(body);
                    send(out, authenticated ? id : -1, 2, "");
                } else if (type == 2 && authenticated) {
                    StringBuilder output = new StringBuilder();
                    // Runs the command on this client's thread, unlike Minecraft, which hands RCON
                    // commands to the server thread and waits for them.
                    server.method_3734().method_44252(new class_2168(server, line -> output.append(line).append('\n')), body);
                    // Sends all output in one packet, unlike Minecraft, which splits long replies
                    // into several packets of at most 4096 bytes.
                    send(out, id, 0, output.toString().stripTrailing());
                } else {
                    send(out, -1, 2, "");
                }
            }
        } catch (IOException closed) {
            // The client went away.
        }
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(14 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0);
        out.write(buffer.array());
        out.flush();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
