package fr.xephi.authme.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server with the mod in a child JVM in its own folder, as stubs/server does,
 * and types console lines into it.
 */
public final class StandInServer {
    private final Process process;
    private final PrintWriter console;
    private final BufferedReader output;

    public StandInServer(Path folder, String... jvmOptions) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmOptions));
        command.add("standin.Launcher");
        process = new ProcessBuilder(command).directory(folder.toFile())
                .redirectError(ProcessBuilder.Redirect.appendTo(folder.resolve("server.log").toFile())).start();
        console = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        readUntil("Done! The server is ready.");
    }

    /** Writes the mod's config.json before the server starts. */
    public static void config(Path folder, String json) throws IOException {
        Path path = folder.resolve("config/authme-fabric/config.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, json);
    }

    /** Starts a server, types the lines, stops it and returns all it printed. */
    public static String run(Path folder, String... lines) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(folder);
        return server.send(lines) + server.stop();
    }

    /** Asserts that the output shows each text. */
    public static void has(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), text + "\n" + out);
        }
    }

    /** Types the lines and returns what the server printed for them. */
    public String send(String... lines) throws IOException {
        for (String line : lines) {
            console.println(line);
        }
        console.println("tick 0");
        return readUntil("> tick 0");
    }

    public String stop() throws IOException, InterruptedException {
        console.println("stop");
        console.close();
        String rest = readUntil(null);
        process.waitFor();
        return rest;
    }

    private String readUntil(String marker) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line; (line = output.readLine()) != null && !line.equals(marker); ) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
