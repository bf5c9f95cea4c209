/*
 * Checks premium mode. /premium kicks the player until a join with "paid=<uuid>" passes Mojang
 * verification; that first paid join binds the name to its UUID. After that, plain joins and paid
 * joins with another UUID are refused. The admin "authme premium" command looks the name up over
 * HTTP through ProfileLookupServer, whose address reaches the server as the
 * authme.profileLookupUrl system property. Other tests cover /freemium, premium disabled in config
 * and expiry of a pending enrolment.
 */
package fr.xephi.authme.fabric;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ProfileLookupServer;

class PremiumTest {
    /**
     * U is the UUID that PAID joins present and that the lookup server returns for Steve.
     */
    static final String U = "069a79f4-44e9-4726-a5be-fca90e38aaf5", PAID = "join Steve paid=" + U,
            VERIFIED = "[Steve] [AuthMe] Premium account verified. Future joins are protected by Mojang authentication.";
    /**
     * Steve moves to 10 70 20 before /premium, so the verified join can show whether that position
     * was kept.
     */
    static final String[] ENROL = {"join Steve", "Steve /register secret1 secret1", "Steve move 10 70 20", "Steve /premium"};
    @TempDir
    Path dir;

    @Test
    void enrolProtectFreemium() throws Exception {
        StandInServer s = new StandInServer(dir);
        has(s.send(ENROL), "Steve was kicked: Reconnect with your paid Minecraft account to finish premium verification. ");
        // Once enrolment is pending, a join without a paid session is refused.
        has(s.send("join Steve"), "Steve was kicked: Failed to verify username!");
        String out = s.send(PAID);
        // The verified join puts Steve back at his saved spot and skips limbo.
        has(out, "Steve joined the game at minecraft:overworld 10.0 70.0 20.0", VERIFIED);
        assertFalse(out.contains("teleported") || out.contains("blindness"), out);
        has(s.send("Steve quit", "join Steve"), "Steve was kicked: Failed to verify username!");
        // Once the name is bound to U, a paid join with any other UUID is refused.
        has(s.send("join Steve paid=11111111-2222-3333-4444-555555555555"),
                "Steve was kicked: Premium verification failed: this Mojang account does not own the protected server account.");
        // After /freemium, a join from a new address must log in with the password again.
        has(s.send(PAID, "Steve /freemium", "Steve quit", "join Steve 10.0.0.2", "Steve /login secret1"), VERIFIED,
                "[Steve] [AuthMe] Premium mode disabled. Password login will be required next time.",
                "[Steve] [AuthMe] Please log in with /login <password>", "[Steve] [AuthMe] Login successful.");
        s.stop();
    }

    @Test
    void offlineUuidNotPreserved() throws Exception {
        StandInServer.config(dir, "{\"premium\": {\"preserveOfflineUuid\": false}}");
        StandInServer s = new StandInServer(dir);
        s.send(ENROL);
        // Without preserveOfflineUuid, the verified player starts at spawn 0.5 64 0.5, not at the
        // saved 10 70 20.
        has(s.send(PAID), "Steve joined the game at minecraft:overworld 0.5 64.0 0.5", VERIFIED);
        s.stop();
    }

    @Test
    void adminPremiumAndPremiumDisabled() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the lookup
        // address; only Steve is known, so the lookup for Alex finds no paid account.
        HttpServer lookup = ProfileLookupServer.start(0, Map.of("Steve", UUID.fromString(U)));
        StandInServer s = new StandInServer(dir, "-Dauthme.profileLookupUrl=http://127.0.0.1:"
                + lookup.getAddress().getPort() + "/users/profiles/minecraft/");
        try {
            has(s.send("console authme premium Steve"), "[console error] [AuthMe] That account is not registered.");
            // The lookup runs asynchronously, so the half-second sleep lets its reply reach the
            // console within this batch.
            has(s.send("console authme register Alex secret1", "console authme premium Alex", "sleep 0.5"),
                    "[console error] [AuthMe] No paid Minecraft account exists with that name.");
            has(s.send("console authme register Steve secret1", "console authme premium Steve", "sleep 0.5"),
                    "[console] Looking up Steve with Mojang...", "[console] [AuthMe] Protected Steve with premium UUID " + U + ".");
            has(s.send("console authme premium Steve"), "[console error] [AuthMe] Premium mode is already enabled.");
            has(s.send("join Steve"), "Steve was kicked: Failed to verify username!");
            has(s.send(PAID), VERIFIED);
            s.stop();
        } finally {
            // Stops the lookup server even when an assertion fails.
            lookup.stop(0);
        }
        // With premium disabled, the protected name is refused for both plain and paid joins.
        StandInServer.config(dir, "{\"premium\": {\"enabled\": false}}");
        s = new StandInServer(dir);
        String kick = "Steve was kicked: This name is protected as a premium account. A verified Microsoft/Mojang session is required.";
        has(s.send("join Steve"), kick);
        has(s.send(PAID), kick);
        // The console's freemium command lifts the protection, so the next join gets the password
        // prompt.
        has(s.send("console authme freemium Steve", "join Steve 10.0.0.2"),
                "[console] [AuthMe] Disabled premium mode for Steve.", "[Steve] [AuthMe] Please log in with /login <password>");
        s.stop();
    }

    @Test
    void enrolmentExpires() throws Exception {
        StandInServer.config(dir, "{\"premium\": {\"pendingVerificationSeconds\": 1}}");
        StandInServer s = new StandInServer(dir);
        s.send(ENROL);
        // With a one-second window, a join after 31 seconds gets the ordinary login prompt instead
        // of the enrolment kick.
        has(s.send("sleep 31", "join Steve 10.0.0.2"), "[Steve] [AuthMe] Please log in with /login <password>");
        s.stop();
    }
}
