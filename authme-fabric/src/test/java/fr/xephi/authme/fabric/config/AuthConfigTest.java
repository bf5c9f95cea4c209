/*
 * Writes partial config.json files to a temporary folder and loads them with AuthConfig.load. One
 * test checks that out-of-range numbers are corrected, missing sections get defaults and allowed
 * commands are normalized. The other checks that an invalid regex makes load throw.
 */
package fr.xephi.authme.fabric.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthConfigTest {
    @Test
    void missingSectionsAreFilledNumbersClampedAndCommandsNormalized(@TempDir Path folder) throws Exception {
        Path path = folder.resolve("config.json");
        Files.writeString(path, "{\"limbo\": {\"minRadius\": 5000, \"maxRadius\": 4000}, \"security\": {\"minimumPasswordLength\": 0,"
                + " \"maximumPasswordLength\": 0, \"maximumLoginTries\": 0, \"temporaryBanMinutes\": -3},"
                + " \"premium\": {\"pendingVerificationSeconds\": 1}, \"restrictions\": {\"allowedCommands\": [\"/Login\", \"login\", \"L\"]}}");
        AuthConfig config = AuthConfig.load(path);
        // A maxRadius of 4000, below the minRadius of 5000, comes back as 5100, which is 100 above
        // the minimum.
        assertEquals(5100, config.limbo.maxRadius);
        assertEquals(1, config.security.minimumPasswordLength);
        assertEquals(1, config.security.maximumPasswordLength);
        assertEquals(1, config.security.maximumLoginTries);
        // Zero lengths and tries rise to 1, while the negative ban length rises only to 0.
        assertEquals(0, config.security.temporaryBanMinutes);
        assertEquals(30, config.premium.pendingVerificationSeconds);
        // '/Login' and 'login' collapse into one 'login' and 'L' becomes 'l', in first-seen order;
        // the copy lets the collection compare as a list.
        assertEquals(List.of("login", "l"), List.copyOf(config.restrictions.allowedCommands));
        // Sections absent from the file take their default values.
        assertEquals(5, config.registration.messageIntervalSeconds);
        assertEquals("§6[AuthMe] §r", config.messages.prefix);
    }

    @Test
    void badPatternIsRefused(@TempDir Path folder) throws Exception {
        Path path = folder.resolve("config.json");
        Files.writeString(path, "{\"restrictions\": {\"allowedPasswordCharacters\": \"(\"}}");
        assertThrows(PatternSyntaxException.class, () -> AuthConfig.load(path));
    }
}
