package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event carrying a player and their last ip, with an optional cancel reason.
 */
public class AuthEvent extends Event implements Cancellable {
    private Player player;
    private String lastIp;
    private boolean isCancelled;
    private String cancelledReason;
    /**
     * One list is shared by every AuthEvent, so getHandlers and getHandlerList must return this
     * same instance.
     */
    private static final HandlerList handlers = new HandlerList();
	
	/**
	 * Constructor for a AuthEvent.
	 *
	 * @param player
	 *            Player
	 * @param lastIp
	 *            String
	 */
    public AuthEvent(Player player, String lastIp) {
        this.player = player;
        this.lastIp = lastIp;
    }

	
	/**
	 *  Get the player associated with this event
	 * 
	 * @return Player
	 */
    public Player getPlayer() {
        return player;
    }
	
	/**
	 * Get the ip of the player associated to this event
	 * 
	 * @return  Player ip
	 */
    public String getLastIp() {
        return lastIp;
    }

    /**
     * Get the reason to why the authentication is canceled
     */
    public String getCancelledReason() {
        return this.cancelledReason;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
	/**
	 * 
	 *  Get the list of who handle this event.
	 * 
	 * @return HandlerList
	 */
    public static HandlerList getHandlerList() {
        // Bukkit looks up this static method when registering listeners, so it must keep this name
        // and signature.
        return handlers;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    /**
     * The reason is kept apart from the cancelled flag: it stays null until set, and setting it
     * does not cancel the event.
     */
    public void setCancelledReason(String cancelledReason) {
        this.cancelledReason = cancelledReason;
    }
}
