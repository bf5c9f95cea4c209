// Stand-in for authlib's GameProfile (the 1.21.11 record form), which no registry serves.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
