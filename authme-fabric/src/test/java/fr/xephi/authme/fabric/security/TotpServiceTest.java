/*
 * Checks TotpService against the RFC 6238 SHA1 vectors. It also checks that verify accepts only
 * the previous, current and next 30-second step and refuses malformed codes or secrets.
 */
package fr.xephi.authme.fabric.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TotpServiceTest {
    /** Base32 of the RFC 6238 SHA1 key "12345678901234567890". */
    private static final String RFC_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    void matchesRfc6238Vectors() {
        assertEquals("287082", TotpService.code(RFC_KEY, 1));
        // Time 1111111109 divided by 30 gives step 37037036; time 59 gives step 1.
        assertEquals("081804", TotpService.code(RFC_KEY, 37037036));
    }

    @Test
    void acceptsNeighbouringStepsOnly() throws InterruptedException {
        String secret = TotpService.newSecret();
        assertTrue(secret.matches("[A-Z2-7]{32}"));
        // Stay clear of a step boundary.
        if (System.currentTimeMillis() % 30_000 > 28_000) Thread.sleep(2_500);
        long step = System.currentTimeMillis() / 30_000;
        for (long offset = -1; offset <= 1; offset++) {
            assertTrue(TotpService.verify(secret, TotpService.code(secret, step + offset)));
        }
        // A code two steps ahead is refused, so the window is one step each way.
        assertFalse(TotpService.verify(secret, TotpService.code(secret, step + 2)));
        String current = TotpService.code(secret, step);
        // Adding 1 modulo 1000000 and padding to six digits gives a wrong code of the right shape;
        // for example, 999999 becomes 000000.
        assertFalse(TotpService.verify(secret, String.format("%06d", (Integer.parseInt(current) + 1) % 1_000_000)));
        assertFalse(TotpService.verify(secret, current.substring(1)));
        assertFalse(TotpService.verify(secret, "12345a"));
        assertFalse(TotpService.verify(null, current));
        assertFalse(TotpService.verify("not base32!", current));
    }
}
