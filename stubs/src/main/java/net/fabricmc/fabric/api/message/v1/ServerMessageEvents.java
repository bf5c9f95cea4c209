// Stand-in for the Fabric API's ServerMessageEvents, which no registry serves.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ServerMessageEvents {
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>();

    private ServerMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChatMessage {
        /**
         * Fabric passes a SignedMessage here, not plain text.
         */
        boolean allowChatMessage(class_2561 message, class_3222 sender, Object parameters);
    }
}
