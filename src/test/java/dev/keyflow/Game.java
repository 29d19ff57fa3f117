/*
 * Starts the game stand-in with the mod the way the README's start command does (Mixin's launcher,
 * then the client or server main), types lines on its standard input and reads what it prints.
 */
package dev.keyflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** One running game process. */
public final class Game implements AutoCloseable {
    private final Process process;
    private final PrintWriter input;
    /** Every line printed so far. */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    /** Where the next wait starts reading. */
    private int readFrom;

    private Game(List<String> command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) printed.add(line);
            } catch (IOException ignored) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("[Game] Ready");
    }

    /** A client in this game folder, with the extra settings given (e.g. "--username", "Bob"). */
    public static Game client(Path gameDir, String... settings) throws IOException {
        return new Game(command("--client", "net.minecraft.client.main.Main", gameDir, settings));
    }

    /** A dedicated server in this game folder, with the extra settings given (e.g. "--port", "25601"). */
    public static Game server(Path gameDir, String... settings) throws IOException {
        return new Game(command("--server", "net.minecraft.server.Main", gameDir, settings));
    }

    private static List<String> command(String side, String main, Path gameDir, String... settings) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraftforge.fml.loading.mixin.MixinLauncher", side, main, "--gameDir", gameDir.toString()));
        command.addAll(List.of(settings));
        return command;
    }

    /** Saves a profile file ({@code config/omnikey/profiles/ID.json}) in a game folder before a start. */
    public static Path profile(Path gameDir, String id, String json) throws IOException {
        Path file = Files.createDirectories(gameDir.resolve("config/omnikey/profiles")).resolve(id + ".json");
        return Files.writeString(file, json);
    }

    /** Types lines, as the player would. */
    public Game type(String... lines) {
        for (String line : lines) input.println(line);
        return this;
    }

    /** Waits until a line containing {@code text} is printed (after the last one waited for) and returns it. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (int i = readFrom; i < printed.size(); i++) {
                if (printed.get(i).contains(text)) {
                    readFrom = i + 1;
                    return printed.get(i);
                }
            }
            if (!process.isAlive()) break;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("never printed \"" + text + "\"; printed:\n" + String.join("\n", printed));
    }

    /** The game's state, printed by the "state" line once the lines typed before it have run. */
    public String state() {
        type("state");
        int from = readFrom;
        await("clipboard:");
        return String.join("\n", printed.subList(from, readFrom));
    }

    /** Everything printed so far. */
    public String printed() {
        return String.join("\n", printed);
    }

    /** Quits the game and waits for it to end. */
    @Override
    public void close() throws InterruptedException {
        type("quit");
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
