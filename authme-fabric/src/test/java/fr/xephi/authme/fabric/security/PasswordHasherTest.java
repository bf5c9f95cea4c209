/*
 * Checks the PasswordHasher round trip: a hash fits in 255 characters, verifies only its own
 * password, and differs each time for the same password. verify also returns false for each
 * malformed stored hash.
 */
package fr.xephi.authme.fabric.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {
    @Test
    void hashVerifiesOnlyItsPasswordAndIsSalted() {
        String hash = PasswordHasher.hash("secret123");
        assertTrue(hash.length() <= 255);
        assertTrue(PasswordHasher.verify("secret123", hash));
        assertFalse(PasswordHasher.verify("secret124", hash));
        assertNotEquals(hash, PasswordHasher.hash("secret123"));
    }

    @Test
    void malformedHashesAreRefused() {
        String[] p = PasswordHasher.hash("pw").split("\\$");
        // The cases are null, empty, no '$' at all, the last field dropped, the second field
        // non-numeric or zero, the third field '!!', and the first field replaced by md5.
        for (String bad : new String[] {null, "", "pw", p[0] + "$" + p[1] + "$" + p[2], p[0] + "$x$" + p[2] + "$" + p[3],
                p[0] + "$0$" + p[2] + "$" + p[3], p[0] + "$" + p[1] + "$!!$" + p[3], "md5$" + p[1] + "$" + p[2] + "$" + p[3]}) {
            assertFalse(PasswordHasher.verify("pw", bad), String.valueOf(bad));
        }
    }
}
