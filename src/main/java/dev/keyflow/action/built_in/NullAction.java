package dev.keyflow.action.built_in;

import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;

/**
 * A no-op action used as a safe placeholder / sentinel.
 */
public final class NullAction implements IAction {

    public static final NullAction INSTANCE = new NullAction();
    public static final String ID = "keyflow:none";

    private NullAction() {}

    @Override public void execute(ActionContext ctx) { /* intentional nop */ }
    @Override public String getId()          { return ID; }
    @Override public String getDisplayName() { return "None"; }
}
