package dev.keyflow.api.action;

/**
 * The core abstraction for any executable command in OmniKey.
 *
 * <p>An action is what runs when a key combination is pressed. All built-in and
 * external actions implement this interface.</p>
 *
 * <p>Register with {@link dev.keyflow.api.KeyFlowApi#registerAction(IAction)}.</p>
 */
public interface IAction {

    /**
     * Executes the action using the provided context.
     * <p>Always null-check {@link ActionContext#getPlayer()} before use — the player
     * may be absent when not in a world.</p>
     *
     * @param context provides access to the Minecraft instance, the player and the triggering input.
     */
    void execute(ActionContext context);

    /**
     * Human-readable label for this action, e.g. {@code "Toggle Fly"}.
     */
    String getDisplayName();

    /**
     * Unique string identifier for the action, used as its key in the registry.
     */
    String getId();
}
