/*
 * Drives a StandInServer through typed player lines to check registration, login and its aliases,
 * logout, password changes, unregistering, password rules, and the kicks and temporary bans that
 * follow failed logins. Each test has its own temporary folder, so accounts never carry over
 * between tests. start writes config.json first when it is given JSON. Each send returns the
 * output of one batch, and has checks that every expected text appears in it. P prefixes normal
 * messages to Steve and E prefixes error messages.
 */
package fr.xephi.authme.fabric;

import static fr.xephi.authme.fabric.StandInServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountCommandsTest {
    /**
     * REG registers with "abcde" typed twice; WRONG takes the remaining count, so WRONG + 4 reads
     * "Wrong password. Attempts remaining: 4".
     */
    static final String REG = "Steve /register abcde abcde", P = "[Steve] [AuthMe] ", E = "[Steve error] [AuthMe] ",
            IN = P + "Login successful.", HOME = "Steve teleported to minecraft:overworld 0.5 64.0 0.5",
            ASK = P + "Please log in with /login <password>", WRONG = E + "Wrong password. Attempts remaining: ",
            KICK = "Steve was kicked: Too many failed login attempts.", BANNED = "Try again later.";
    @TempDir
    Path dir;

    /**
     * A null config leaves the folder without config.json, so the server runs on its defaults.
     */
    StandInServer start(String config) throws Exception {
        if (config != null) StandInServer.config(dir, config);
        return new StandInServer(dir);
    }

    @Test
    void register() throws Exception {
        StandInServer s = start("{\"registration\": {\"requirePasswordConfirmation\": false}}");
        // With confirmation turned off, one password is enough, and the chat line afterwards shows
        // chat works once registered.
        has(s.send("join Steve", "Steve /reg abcde", "Steve say hi"), HOME, "Steve lost effect blindness", P + "Registration successful.", "<Steve> hi");
        s.stop();
    }

    @Test
    void login() throws Exception {
        StandInServer s = start(null);
        has(s.send("join Steve", REG, "Steve quit", "join Steve 9.9.9.9", "Steve /login abcde"), ASK, HOME, IN);
        // Each alias must log Steve back in after a logout and return him home.
        for (String alias : new String[] {"l", "log"}) has(s.send("Steve /logout", "Steve /" + alias + " abcde"), HOME, IN);
        s.stop();
    }

    @Test
    void logout() throws Exception {
        StandInServer s = start(null);
        has(s.send("join Steve", REG, "Steve quit", "join Steve"), P + "Your login session has been restored.");
        // The "tick 1" is needed because the refusal for the blocked chat is printed on a later
        // tick.
        has(s.send("Steve /logout", "Steve say hi", "tick 1"), P + "You have logged out.", "Steve got effect blindness", P + "You must authenticate before doing that.");
        // After /logout the session is gone, so the same join now asks for a password and shows no
        // restore message.
        String out = s.send("Steve quit", "join Steve");
        has(out, ASK);
        assertFalse(out.contains("restored"), out);
        s.stop();
    }

    @Test
    void blindnessWithoutLimboEndsAtLoginAndQuit() throws Exception {
        // Even with limbo off, blindness is still removed at registration, at login and when
        // quitting.
        StandInServer s = start("{\"limbo\": {\"enabled\": false}}");
        String lost = "Steve lost effect blindness";
        has(s.send("join Steve", REG), lost);
        has(s.send("Steve /logout", "Steve /login abcde"), lost, IN);
        has(s.send("Steve /logout", "Steve quit"), lost);
        s.stop();
    }

    @Test
    void changePassword() throws Exception {
        StandInServer s = start(null);
        // The old password then fails with 4 tries left and the new one works; the "\n" after
        // "Wrong password." keeps it apart from the message that lists remaining attempts.
        has(s.send("join Steve", REG, "Steve /changepassword wrong fghij", "Steve /changepassword abcde abc", "Steve /changepassword abcde fghij",
                "Steve /logout", "Steve /login abcde", "Steve /login fghij"),
                E + "Wrong password.\n", E + "Password must have at least 5 characters.", P + "Password changed.", WRONG + 4, IN);
        s.stop();
    }

    @Test
    void unregister() throws Exception {
        StandInServer s = start(null);
        has(s.send("join Steve", REG, "Steve /unregister wrong", "Steve /unregister abcde"),
                E + "Wrong password.\n", P + "Your account has been unregistered.", "[Steve title] NOT REGISTERED");
        // An unregistered name can be registered again after rejoining.
        has(s.send("Steve quit", "join Steve", REG), "[Steve title] NOT REGISTERED", P + "Please register with", P + "Registration successful.");
        s.stop();
    }

    @Test
    void registrationRules() throws Exception {
        // With forceLoginAfterRegistration on, registering does not log in and a separate /login
        // is needed.
        StandInServer s = start("{\"registration\": {\"forceLoginAfterRegistration\": true}, \"security\": {\"maximumPasswordLength\": 8},"
                + " \"restrictions\": {\"allowedPasswordCharacters\": \"[a-z]*\"}}");
        // The four attempts hit one rule each, in order: no confirmation, too short, over 8
        // characters, and a digit outside [a-z].
        has(s.send("join Steve", "Steve /reg abcde", "Steve /register abcd abcd", "Steve /register abcdefghi abcdefghi", "Steve /register abcde1 abcde1"),
                E + "The passwords do not match.", E + "Password must have at least 5 characters.", E + "Password is too long.",
                E + "Password contains unsupported characters.");
        has(s.send(REG, "Steve say hi", "tick 1", "Steve /login abcde"),
                P + "Registered. Now log in with /login <password>.", P + "You must authenticate before doing that.", IN);
        has(s.send("join Alex", "Alex /register abcde abcde", "join Bob 2.2.2.2", "Bob /register abcde abcde"),
                "[Alex error] [AuthMe] The registration limit for your IP address has been reached.", "[Bob] [AuthMe] Registered.");
        s.stop();
    }

    @Test
    void wrongPasswordsBan() throws Exception {
        StandInServer s = start(null);
        String fail = "Steve /login wrong";
        // By default two failures leave 4 and then 3 attempts.
        has(s.send("join Steve", REG, "Steve /logout", fail, fail), WRONG + 4, WRONG + 3);
        has(s.send(fail, fail, fail, "join Steve", "join Steve 2.2.2.2"), KICK, "Steve was kicked: Too many failed logins. " + BANNED, ASK);
        s.stop();
    }

    @Test
    void kicksWithoutBan() throws Exception {
        // run starts and stops a whole server, so the second config below replaces this one before
        // the next server reads it.
        StandInServer.config(dir, "{\"security\": {\"maximumLoginTries\": 1, \"temporaryBanMinutes\": 0}}");
        String out = StandInServer.run(dir, "join Steve", REG, "Steve /logout", "Steve /login wrong", "join Steve");
        has(out, KICK, ASK);
        // With temporaryBanMinutes 0, the kick happens but the rejoin is not banned.
        assertFalse(out.contains(BANNED), out);
        StandInServer.config(dir, "{\"restrictions\": {\"kickOnWrongPassword\": true}}");
        // The "\n" checks that the kick reason ends right after "Wrong password.".
        has(StandInServer.run(dir, "join Steve", "Steve /login wrong"), "Steve was kicked: Wrong password.\n");
    }

    @Test
    void banEnds() throws Exception {
        StandInServer s = start("{\"security\": {\"maximumLoginTries\": 1, \"temporaryBanMinutes\": 1}}");
        // After 55 seconds the one-minute ban still holds.
        has(s.send("join Steve", REG, "Steve /logout", "Steve /login wrong", "sleep 55", "join Steve"), BANNED);
        // Six more seconds, 61 in all, pass the minute, so the join now gets the login prompt.
        has(s.send("sleep 6", "join Steve"), ASK);
        s.stop();
    }
}
