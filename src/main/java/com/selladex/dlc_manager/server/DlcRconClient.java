package com.selladex.dlc_manager.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A client for a Minecraft server's RCON port (the standard protocol: little-endian length, request
 * id, type and a null-terminated body; type 3 logs in, type 2 runs a command).
 */
public final class DlcRconClient {
    private static final int LOGIN = 3;
    private static final int COMMAND = 2;

    private DlcRconClient() {
    }

    /** Logs in and runs the command; the reply text, "" for an empty reply, or null on any failure. */
    public static String execute(String host, int port, String password, String command, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            send(out, 1, LOGIN, password);
            if (readReply(in, 1) == null) {
                return null;
            }
            send(out, 2, COMMAND, command);
            return readReply(in, 2);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(14 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0);
        out.write(buffer.array());
        out.flush();
    }

    /** The body of the next packet, or null when the server answers with another id (-1: wrong password). */
    private static String readReply(DataInputStream in, int expectedId) throws IOException {
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] packet = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(packet);
        int id = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return id != expectedId ? null : new String(packet, 8, Math.max(0, packet.length - 10), StandardCharsets.UTF_8);
    }
}
