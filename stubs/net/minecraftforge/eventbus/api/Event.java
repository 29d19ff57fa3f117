/*
 * Stand-in of Minecraft Forge's Event, for running the mod here without the game.
 */
package net.minecraftforge.eventbus.api;

/** Base of every event posted on a bus; carries the canceled flag. */
public class Event {
    private boolean canceled;

    /** Whether this event's class is marked {@link Cancelable}. */
    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    /** Whether a listener has canceled this event. */
    public boolean isCanceled() {
        return canceled;
    }

    /** Cancels (or un-cancels) the event; only cancelable events accept it. */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                            + getClass().getCanonicalName());
        }
        canceled = cancel;
    }
}
