/*
 * Checks the once-a-second limbo work with a 1-second login timeout and a 2-second register
 * timeout. Alex is registered but never logs in, and is kicked after one second. Bob logs in and
 * is never mentioned again. Unregistered Steve sees the bar and register prompt, has his fire put
 * out and is pulled back to his join spot, and is kicked only after the second second.
 */
package fr.xephi.authme.fabric;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaitingTest {

    @Test
    void eachSecondBarPromptTimeoutFireAndPullBack(@TempDir Path dir) throws Exception {
        StandInServer.config(dir, "{\"registration\":{\"force\":false,\"messageIntervalSeconds\":1},"
                + "\"restrictions\":{\"registerTimeoutSeconds\":2,\"loginTimeoutSeconds\":1}}");
        StandInServer s = new StandInServer(dir);
        s.send("console authme register Alex secret1", "console authme register Bob secret1", "join Alex",
                "join Bob 10.0.0.2", "Bob /login secret1", "Bob fire", "Bob move 5 64 5");
        // The join spot is the text after the overworld teleport message, up to the end of its
        // line.
        String spot = s.send("join Steve 10.0.0.3").split("teleported to minecraft:overworld ")[1].split("\n")[0];
        has(s.send("Steve fire", "Steve move 5 64 5"), "Steve moved to 5.0 64.0 5.0");
        String bar = "You are not registered! Type /register <password> <password>";
        String out = s.send("sleep 1.1");
        has(out, "You are not logged in! Type /login <password>", "Alex was kicked: Authentication timed out.",
                "Steve's fire went out", bar, "[Steve] [AuthMe] Please register with /register <password> <password>",
                "Steve teleported to " + spot);
        assertFalse(out.contains("Steve was kicked") || out.contains("Bob"), out);
        // One more second passes Steve's 2-second register timeout.
        has(s.send("sleep 1"), bar, "Steve was kicked: Authentication timed out.");
        s.stop();
    }
}
