package dev.keyflow.action.built_in;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;

/**
 * Sends text through the player's connection: text starting with {@code "/"} is
 * sent as a command (without the leading slash), anything else as a chat message.
 *
 * <p>Commands are sent as the logged-in player, with that player's permissions.</p>
 */
public final class RunCommandAction implements IAction {

    private final String id;
    private final String command;

    public RunCommandAction(String uniqueId, String command) {
        this.id      = uniqueId;
        this.command = command;
    }

    @Override
    public void execute(ActionContext ctx) {
        if (ctx == null || !ctx.isInGame()) return;
        if (command == null || command.isBlank()) return;

        if (ctx.getPlayer().f_108617_ == null) {
            KeyFlowMod.LOGGER.warn("[OmniKey] RunCommandAction: player connection is null, skipping '{}'", command);
            return;
        }

        if (command.startsWith("/")) {
            ctx.getPlayer().f_108617_.m_246623_(command.substring(1));
        } else {
            ctx.getPlayer().f_108617_.m_246175_(command);
        }
    }

    @Override public String getId() { return id; }
    @Override public String getDisplayName() { return "Command: " + command; }

    public String getCommand() { return command; }
}
