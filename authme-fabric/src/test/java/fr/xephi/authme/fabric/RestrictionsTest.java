/*
 * Checks that a player who has not logged in has every action held back, and that all of them work
 * after login. It also checks that limbo never overwrites the saved position and that config can
 * allow chat and movement or turn sessions off. steve prefixes each action with "Steve ", spot
 * reads the position from the first teleport line, and count counts output lines equal to a text.
 */
package fr.xephi.authme.fabric;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestrictionsTest {
    /**
     * These ten actions must print nothing at once before login and must all succeed after it.
     */
    static final String[] ACTS = {"move 1 2 3", "packet method_12066", "packet method_12076", "say hello", "/authme",
            "tab /l", "pickup", "exhaust", "hurt", "attack Alex"};
    @TempDir Path dir;

    static String steve(StandInServer s, String... acts) throws Exception {
        return s.send(Stream.of(acts).map(a -> "Steve " + a).toArray(String[]::new));
    }

    static String spot(String out) {
        return out.split("Steve teleported to minecraft:overworld ")[1].split("\n")[0];
    }

    static long count(String out, String s) {
        return out.lines().filter(s::equals).count();
    }

    @Test
    void heldBeforeLoginFreeAfter() throws Exception {
        StandInServer s = new StandInServer(dir);
        // Alex is online as the attack target, and making Steve an operator lets /authme answer
        // after login.
        String spot = spot(s.send("console authme register Steve secret1", "op Steve", "join Alex 10.0.0.9", "join Steve"));
        String out = steve(s, ACTS) + steve(s, "/logout", "packet method_45010 /logout");
        // Once the echoed "> " input lines are removed, the output must be empty.
        assertEquals("", out.replaceAll("(?m)^> .*\n", ""));
        // The held actions show on the next tick: a teleport back to the recorded limbo spot, two
        // inventory resyncs and four refusals.
        out = s.send("tick 1");
        has(out, "Steve teleported to " + spot);
        assertEquals(2, count(out, "Steve's inventory resynced"), out);
        assertEquals(4, count(out, "[Steve] [AuthMe] You must authenticate before doing that."), out);
        // The first login fails with 4 tries left; the login sent through the method_45010 packet
        // succeeds.
        has(steve(s, "/l wrong", "packet method_45010 /login secret1"),
                "[Steve error] [AuthMe] Wrong password. Attempts remaining: 4", "[Steve] [AuthMe] Login successful.");
        out = steve(s, ACTS) + steve(s, "packet method_45010 /logout");
        has(out, "Steve moved to 1.0 2.0 3.0", "Steve packet method_12066 handled", "Steve packet method_12076 handled",
                "<Steve> hello", "[Steve] [AuthMe] AuthMe Fabric 6.1.0", "[Steve suggestions] login", "Steve picked up an item",
                "Steve got hungrier", "Steve took 2.0 damage", "Steve attacked Alex", "[Steve] [AuthMe] You have logged out.");
        s.stop();
    }

    @Test
    void limboSaveAndQuitKeepRealPosition() throws Exception {
        StandInServer s = new StandInServer(dir);
        s.send("join Steve");
        String saved = "Saved Steve at minecraft:overworld 0.5 64.0 0.5";
        has(s.send("Steve save"), saved, "Steve got effect blindness");
        // Saving records the real spawn, not the limbo spot, and twenty ticks cause no pull-back
        // teleport.
        assertFalse(s.send("tick 20").contains("teleported"));
        has(s.send("Steve quit"), saved);
        s.stop();
    }

    @Test
    void configAllowsChatMovementAndDropsSessions() throws Exception {
        // This config allows chat and movement before login and turns sessions off.
        StandInServer.config(dir, "{\"restrictions\":{\"allowChatBeforeLogin\":true,\"allowMovementBeforeLogin\":true},"
                + "\"sessions\":{\"enabled\":false}}");
        StandInServer s = new StandInServer(dir);
        has(s.send("join Steve", "Steve say hi", "Steve move 1 2 3"), "<Steve> hi", "Steve moved to 1.0 2.0 3.0");
        assertFalse(s.send("tick 20").contains("teleported"));
        s.send("Steve /register secret1 secret1", "Steve quit");
        // With sessions off, rejoining after registering still needs a login.
        has(s.send("join Steve"), "[Steve title] NOT LOGGED IN");
        s.stop();
    }
}
