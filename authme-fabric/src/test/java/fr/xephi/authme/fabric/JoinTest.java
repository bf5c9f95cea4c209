/*
 * Checks what happens when a player joins. Unregistered and logged-out players go to limbo with
 * blindness, a title, a subtitle and a chat prompt. Join checks kick in a fixed order: address
 * ban, name, capitalization, then unregistered names. A session is restored only from the same
 * address, after no logout and within the timeout.
 */
package fr.xephi.authme.fabric;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {
    static final String OUT = "[Steve title] NOT LOGGED IN";
    @TempDir Path dir;

    @Test
    void joinGoesToLimboWithPrompt() throws Exception {
        String out = StandInServer.run(dir, "console authme register Alex secret1", "join Steve", "join Alex 10.0.0.5");
        // Splitting after the teleport text leaves x, y and z; for example "5000.0 320.0 0.0"
        // gives a distance of 5000 from the origin.
        String[] p = out.split("Steve teleported to minecraft:overworld ")[1].split("\\s");
        assertTrue(Math.hypot(Double.parseDouble(p[0]), Double.parseDouble(p[2])) >= 5000 && p[1].equals("320.0"), out);
        has(out, "Steve got effect blindness", "[Steve title] NOT REGISTERED", "[Steve subtitle] Use /register <password> <password>",
                "[Steve] [AuthMe] Please register with /register <password> <password>",
                "[Alex title] NOT LOGGED IN", "[Alex] [AuthMe] Please log in with /login <password>");
    }

    @Test
    void checksRunInOrder() throws Exception {
        StandInServer.config(dir, "{\"security\":{\"maximumLoginTries\":1},\"restrictions\":{\"kickNonRegistered\":true}}");
        StandInServer s = new StandInServer(dir);
        has(s.send("console authme register Steve secret1", "join Steve 10.0.0.5", "Steve /login nope"),
                "Steve was kicked: Too many failed login attempts.");
        has(s.send("join A 10.0.0.5"), "A was kicked: Too many failed logins. Try again later.");
        has(s.send("join A 10.0.0.6", "join Bad-Name 10.0.0.6"), "A was kicked: Invalid player name.", "Bad-Name was kicked: Invalid player name.");
        // Only the capitalization differs from the registered "Steve".
        has(s.send("join steve 10.0.0.6"), "steve was kicked: Please join using the registered capitalization: Steve");
        has(s.send("join Bob 10.0.0.6"), "Bob was kicked: This account is not registered.");
        // Steve passes every check from the unbanned address and is only asked to log in.
        String out = s.send("join Steve 10.0.0.6");
        has(out, OUT);
        assertFalse(out.contains("kicked"), out);
        s.stop();
    }

    @Test
    void sessionRestore(@TempDir Path other) throws Exception {
        StandInServer s = new StandInServer(dir);
        s.send("join Steve 10.0.0.5", "Steve /register secret1 secret1", "Steve quit");
        String out = s.send("join Steve 10.0.0.5", "Steve quit");
        has(out, "[Steve] [AuthMe] Your login session has been restored.");
        // A restored session skips both the limbo teleport and blindness.
        assertFalse(out.contains("teleported") || out.contains("blindness"), out);
        // The same account from another address is not restored.
        has(s.send("join Steve 10.0.0.6"), OUT);
        // Logging out ends the session, so even the same address must log in again.
        s.send("Steve /login secret1", "Steve /logout", "Steve quit");
        has(s.send("join Steve 10.0.0.6"), OUT);
        s.stop();
        // A separate folder keeps this server from seeing the first server's account; with a
        // timeout of 0, even an immediate rejoin needs a password.
        StandInServer.config(other, "{\"sessions\":{\"timeoutMinutes\":0}}");
        has(StandInServer.run(other, "join Steve", "Steve /register secret1 secret1", "Steve quit", "join Steve"), OUT);
    }
}
