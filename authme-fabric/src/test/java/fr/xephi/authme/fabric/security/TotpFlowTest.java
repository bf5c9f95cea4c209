/*
 * Plays two-factor flows through a StandInServer. Steve joins, registers and asks for a key, and
 * the test reads the Base32 secret from the reply so it can compute valid and invalid codes. One
 * test enables two-factor, logs in with a code and removes it; the other has the console disable
 * it.
 */
package fr.xephi.authme.fabric.security;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.xephi.authme.fabric.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TotpFlowTest {
    /**
     * These are the prefixes of Steve's normal and error lines; IN is the full success line.
     */
    static final String P = "[Steve] [AuthMe] ", E = "[Steve error] [AuthMe] ", IN = P + "Login successful.";
    @TempDir
    Path dir;
    StandInServer server;
    String secret;

    String send(String... lines) throws Exception {
        // The server is built on first use, so it lives in this test's own temporary folder.
        if (server == null) server = new StandInServer(dir);
        return server.send(lines);
    }

    void enable(String add) throws Exception {
        String out = send("join Steve", "Steve /register abcde abcde", add);
        Matcher m = Pattern.compile("\\[AuthMe\\] Add this key to your authenticator app: ([A-Z2-7]{32})\n").matcher(out);
        assertTrue(m.find(), out);
        secret = m.group(1);
    }

    String code(int offset) {
        // Uses the current 30-second step plus offset; an offset of 3 is 90 seconds ahead, too far
        // to be accepted.
        return TotpService.code(secret, System.currentTimeMillis() / 1000 / 30 + offset);
    }

    @Test
    void twoFactorLogin() throws Exception {
        enable("Steve /totp add");
        // A code three steps ahead fails to confirm and the current one enables two-factor. After
        // logout, a code is refused until the password is given, and chat stays blocked until the
        // code arrives.
        has(send("Steve /totp confirm " + code(3), "Steve /2fa confirm " + code(0), "Steve /logout", "Steve /totp code " + code(0),
                "Steve /login abcde", "Steve say hi", "tick 1"),
                E + "Invalid two-factor code.", P + "Two-factor authentication enabled.",
                E + "Two-factor authentication is not currently required.",
                P + "Enter your two-factor code with /totp code <code>", P + "You must authenticate before doing that.");
        // A wrong code counts as a failed login attempt, leaving 4.
        has(send("Steve /totp code " + code(3), "Steve /2fa code " + code(0)), E + "Wrong password. Attempts remaining: 4", IN);
        has(send("Steve /2fa remove " + code(0), "Steve /logout", "Steve /login abcde"), P + "Two-factor authentication disabled.", IN);
        server.stop();
    }

    @Test
    void adminDisable() throws Exception {
        enable("Steve /2fa add");
        has(send("Steve /totp confirm " + code(0), "console authme disabletotp Steve", "console authme disabletotp Alex",
                "Steve /logout", "Steve /login abcde"),
                P + "Two-factor authentication enabled.", "[console] [AuthMe] Disabled two-factor authentication for Steve.",
                "[console error] [AuthMe] That account is not registered.", IN);
        server.stop();
    }
}
