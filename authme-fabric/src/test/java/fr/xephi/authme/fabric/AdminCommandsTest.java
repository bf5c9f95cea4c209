/*
 * Exercises the /authme admin subcommands version, register, password, unregister, forcelogin,
 * accounts, recent and backup, both from the console and from an operator player. Because state
 * carries over between tests, checks for a missing account use names no other test registers. The
 * configuration allows two registrations per address, which accountsRecentBackup needs for Cat and
 * Dan on 10.0.0.5.
 */
package fr.xephi.authme.fabric;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One server for all tests; each test uses its own names and addresses. */
class AdminCommandsTest {
    /**
     * Both the bare authme command and authme version print this line.
     */
    static final String V = "AuthMe Fabric 6.1.0-fabric for Minecraft 1.21.11";
    /**
     * Static, so the folder lasts for the whole class just as the shared server does.
     */
    @TempDir
    static Path dir;
    static StandInServer s;

    @BeforeAll
    static void start() throws Exception {
        StandInServer.config(dir, "{\"restrictions\": {\"maxRegistrationsPerIp\": 2}}");
        s = new StandInServer(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        s.stop();
    }

    @Test
    void version() throws Exception {
        has(s.send("console authme"), "[console] [AuthMe] " + V);
        has(s.send("console authme version"), "[console] [AuthMe] " + V);
        // A player who is not an operator gets "Unknown or incomplete command" and never sees the
        // version.
        String out = s.send("join Steve 10.0.0.1", "Steve /register secret1 secret1", "Steve /authme version");
        has(out, "[Steve error] Unknown or incomplete command");
        assertFalse(out.contains(V), out);
        // After op, both forms answer Steve with the version.
        has(s.send("op Steve", "Steve /authme"), "[Steve] [AuthMe] " + V);
        has(s.send("Steve /authme version"), "[Steve] [AuthMe] " + V);
    }

    @Test
    void registerPasswordUnregister() throws Exception {
        has(s.send("console authme register Alex secret1"), "[console] [AuthMe] Registered Alex.");
        has(s.send("console authme register Alex other11"), "[console error] [AuthMe] That account already exists.");
        has(s.send("join Alex", "Alex /login secret1"), "[Alex] [AuthMe] Login successful.");
        // After the console sets the password, the old one fails and the new one logs in.
        has(s.send("console authme password Alex newpass1", "Alex /logout", "Alex /login secret1", "Alex /login newpass1"),
                "[console] [AuthMe] Changed the password for Alex.", "[Alex error] [AuthMe] Wrong password.",
                "[Alex] [AuthMe] Login successful.");
        // After unregistering, Alex's next join asks him to register.
        has(s.send("console authme unregister Alex", "Alex quit", "join Alex"),
                "[console] [AuthMe] Unregistered Alex.", "[Alex] [AuthMe] Please register with");
        has(s.send("console authme unregister Nobody"), "[console error] [AuthMe] That account is not registered.");
    }

    @Test
    void forceLogin() throws Exception {
        has(s.send("console authme forcelogin Ghost"), "[console error] [AuthMe] That player is not online.");
        has(s.send("join Bob", "console authme forcelogin Bob"), "[console error] [AuthMe] That account is not registered.");
        // A force-login teleports Bob home, removes blindness and lets him chat, and the console
        // gets its own confirmation.
        has(s.send("console authme register Bob secret1", "console authme forcelogin Bob", "Bob say hi"),
                "[Bob] [AuthMe] An administrator logged you in.", "Bob teleported to minecraft:overworld 0.5 64.0 0.5",
                "Bob lost effect blindness", "[console] [AuthMe] Force-logged in Bob.", "<Bob> hi");
    }

    @Test
    void accountsRecentBackup() throws Exception {
        // The 0.01 sleep gives Cat and Dan different registration times, so recent can list Dan,
        // the newer one, first.
        s.send("join Cat 10.0.0.5", "Cat /register secret1 secret1", "sleep 0.01", "join Dan 10.0.0.5", "Dan /register secret1 secret1");
        has(s.send("console authme accounts Dan"), "[console] [AuthMe] Accounts associated with Dan: Cat, Dan\n");
        has(s.send("console authme recent"), "[console] [AuthMe] Recent accounts: Dan, Cat");
        String out = s.send("console authme backup");
        // 18 is the length of "Backup created at ", so the substring is the rest of the output,
        // and strip drops the trailing newline.
        String path = out.substring(out.indexOf("Backup created at ") + 18).strip();
        assertTrue(path.contains("config/authme-fabric/backups/") && Files.isRegularFile(Path.of(path)), out);
    }
}
