/*
 * Opens AuthDatabase on a SQLite file in a temporary folder. The first test checks that names
 * match without regard to case, and that the stored key is lower case while the real name keeps
 * its case. It also covers IP counts, premium UUIDs and backups. The second test builds a bare
 * authme table by hand and checks that open adds the missing columns.
 */
package fr.xephi.authme.fabric.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthDatabaseTest {
    @Test
    void namesAreCaseInsensitiveAndUnique(@TempDir Path folder) throws Exception {
        try (AuthDatabase database = new AuthDatabase(folder.resolve("authme.db"))) {
            database.open();
            assertTrue(database.register("Steve", "Steve", "secret1", "10.0.0.5"));
            // A second register under the same name in another case returns false instead of
            // adding a row.
            assertFalse(database.register("STEVE", "STEVE", "secret2", "10.0.0.6"));
            Account account = database.find("sTeVe").orElseThrow();
            assertEquals("steve", account.username());
            assertEquals("Steve", account.realName());
            assertEquals(1, database.registrationCountForIp("10.0.0.5"));
            assertTrue(database.setPremiumUuid("STEVE", new UUID(1, 2)));
            assertEquals(Map.of("steve", new UUID(1, 2)), database.loadPremiumAccounts());
            assertTrue(Files.exists(database.backup()));
        }
    }

    @Test
    void anOlderTableGetsTheMissingColumns(@TempDir Path folder) throws Exception {
        Path path = folder.resolve("authme.db");
        try (var connection = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            // Only id and username exist, as in an older schema.
            connection.createStatement().execute("CREATE TABLE authme (id INTEGER PRIMARY KEY, username VARCHAR(255) NOT NULL UNIQUE)");
            connection.createStatement().execute("INSERT INTO authme (username) VALUES ('alex')");
        }
        try (AuthDatabase database = new AuthDatabase(path)) {
            database.open();
            Account account = database.find("Alex").orElseThrow();
            // The migrated row gets 'Player' as its real name and no session.
            assertEquals("Player", account.realName());
            assertFalse(account.hasSession());
        }
    }
}
