/*
 * Boots a StandInServer in a temporary folder and drives it through its text console. The first
 * test expects a config.json with five login tries, a working version command, and a SQLite
 * write-ahead log beside authme.db while running that is gone after stop. The second writes an
 * invalid config and expects reload to report the pattern error, then writes a valid one and
 * expects later replies to carry the new prefix.
 */
package fr.xephi.authme.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void startWritesDefaultsOpensTheDatabaseAndClosesItOnStop(@TempDir Path folder) throws Exception {
        Path data = folder.resolve("config/authme-fabric");
        StandInServer server = new StandInServer(folder);
        assertTrue(Files.readString(data.resolve("config.json")).contains("\"maximumLoginTries\": 5"));
        assertTrue(server.send("console authme version").contains("[console] [AuthMe] AuthMe Fabric 6.1.0-fabric"));
        assertTrue(Files.exists(data.resolve("authme.db-wal")));
        server.stop();
        // SQLite drops the write-ahead log when the last connection closes.
        assertFalse(Files.exists(data.resolve("authme.db-wal")));
    }

    @Test
    void reloadAppliesANewConfigAndKeepsTheOldOneOnFailure(@TempDir Path folder) throws Exception {
        StandInServer server = new StandInServer(folder);
        // An unclosed '[' cannot compile as a regular expression, so this reload must fail with
        // the regex message.
        StandInServer.config(folder, "{\"messages\": {\"prefix\": \"[New] \"}, \"restrictions\": {\"allowedNicknameCharacters\": \"[\"}}");
        String failed = server.send("console authme reload");
        assertTrue(failed.contains("[console error] [AuthMe] Reload failed: Unclosed character class"), failed);
        StandInServer.config(folder, "{\"messages\": {\"prefix\": \"[New] \"}}");
        String reloaded = server.send("console authme reload", "console authme version");
        // Stopping before the asserts closes the database even when an assertion then fails.
        server.stop();
        assertTrue(reloaded.contains("[console] [New] Configuration reloaded."), reloaded);
        assertTrue(reloaded.contains("[console] [New] AuthMe Fabric 6.1.0-fabric"), reloaded);
    }
}
