/*
 * Part of the stand-in of Minecraft 1.20.1's Connection, for running the mod here without the
 * game: a connection between a client and a server on this machine over a loopback socket. It
 * carries frames (a kind, some words, some bytes), each length-prefixed; what it receives is
 * handed to a callback on its reader thread, which queues it for the receiving side's main thread.
 */
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** One socket connection that sends and receives frames. */
public class LoopbackConnection extends Connection {
    /** One unit sent: its kind ("hello", "payload", "chat" ...), its words and its bytes (maybe none). */
    public record Frame(String kind, List<String> words, byte[] data) {
        /** A frame without bytes. */
        public Frame(String kind, String... words) {
            this(kind, List.of(words), new byte[0]);
        }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /** The connection over this connected socket. */
    public LoopbackConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends one frame; a closed connection drops it. */
    public synchronized void send(Frame frame) {
        try {
            out.writeUTF(frame.kind());
            out.writeInt(frame.words().size());
            for (String word : frame.words()) out.writeUTF(word);
            out.writeInt(frame.data().length);
            out.write(frame.data());
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Reads the next frame, waiting for it; throws at the end of the connection. */
    public Frame read() throws IOException {
        String kind = in.readUTF();
        List<String> words = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) words.add(in.readUTF());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(kind, words, data);
    }

    /**
     * Starts a thread that hands every received frame to {@code onFrame}, then runs
     * {@code onClosed} when the connection ends.
     */
    public void startReading(String name, Consumer<Frame> onFrame, Runnable onClosed) {
        Thread reader = new Thread(() -> {
            try {
                while (true) onFrame.accept(read());
            } catch (IOException e) {
                // the peer closed the connection
            }
            close();
            onClosed.run();
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the socket. */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
