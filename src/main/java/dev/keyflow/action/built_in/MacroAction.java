package dev.keyflow.action.built_in;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.macro.Macro;
import dev.keyflow.action.macro.MacroStep;
import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;
import dev.keyflow.timing.TimingScheduler;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Executes a {@link Macro}.
 *
 * <p><b>Re-entrancy policy:</b> If this action is already running when it is triggered
 * again, the new trigger is ignored. This prevents stacking concurrent runs of the
 * same macro on the scheduler.</p>
 */
public final class MacroAction implements IAction {

    private final String id;
    private final Macro  macro;

    /** Set to {@code true} for the duration of a macro run. */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public MacroAction(String id, Macro macro) {
        this.id    = Objects.requireNonNull(id,    "id");
        this.macro = Objects.requireNonNull(macro, "macro");
    }

    @Override
    public void execute(ActionContext ctx) {
        if (macro.isEmpty()) return;

        // Re-entrancy guard — ignore re-trigger instead of stacking
        if (!running.compareAndSet(false, true)) {
            KeyFlowMod.LOGGER.debug("[OmniKey] MacroAction '{}' still running — ignoring re-trigger.", id);
            return;
        }

        TimingScheduler scheduler = TimingScheduler.getInstance();
        long accumulatedDelay = 0;

        for (int i = 0; i < macro.getSteps().size(); i++) {
            MacroStep step = macro.getSteps().get(i);
            accumulatedDelay += step.getDelayMs();

            final int stepIndex  = i;
            final boolean isLast = (i == macro.getSteps().size() - 1);

            scheduler.schedule(accumulatedDelay, () ->
                Minecraft.m_91087_().execute(() -> {
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) {
                        if (isLast) running.set(false); // must clear flag even on bail-out
                        return;
                    }

                    // Build context on the main thread — fresh per step
                    ActionContext stepCtx = new ActionContext(mc);
                    try {
                        step.getAction().execute(stepCtx);
                        KeyFlowMod.LOGGER.debug("[OmniKey] Macro '{}' step {}: fired '{}'",
                            id, stepIndex, step.getAction().getId());
                    } catch (Exception e) {
                        KeyFlowMod.LOGGER.error("[OmniKey] Macro '{}' step {} threw:", id, stepIndex, e);
                    } finally {
                        if (isLast) running.set(false);
                    }
                })
            );
        }
    }

    @Override public String getId()          { return id; }
    @Override public String getDisplayName() { return "Macro: " + macro.getName(); }

    public Macro getMacro() { return macro; }
}
