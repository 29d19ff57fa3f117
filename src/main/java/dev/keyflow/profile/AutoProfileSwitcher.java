/*
 * Chooses and activates auto profiles from a per-tick GameContext snapshot. onClientTick captures
 * the context, feeds DiscoveryRegistry, and calls evaluate when the context changed, a switch is
 * pending, or FALLBACK_TICKS ticks have passed; evaluate asks choose for a target and only calls
 * apply once the same target has stayed chosen for SETTLE_MS. The ProfileManager switch listener
 * registered in the constructor reports manual switches to onManualSwitch, which records the
 * matching auto profile that choose must then skip. The applying flag separates switches made by
 * apply from manual ones, and install and get hold one shared instance.
 */
package dev.keyflow.profile;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.gui.KeyFlowScreen;
import dev.keyflow.timing.TimingScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Polls the {@link GameContext} once per client tick and swaps profiles to match.
 * The rules:
 *
 * <ul>
 *   <li>Rules are checked <em>in order</em> — the first match owns the profile.
 *       Rules made only of screen conditions are checked after all the others.</li>
 *   <li>A matching rule's choice only becomes the active profile after it has held
 *       for {@value #SETTLE_MS} ms. The dwell is measured with the supplied clock,
 *       by default {@link TimingScheduler#MONOTONIC_MS}.</li>
 *   <li>Choices equal to the currently active profile are no-ops.</li>
 *   <li>A profile switched to <em>manually</em> is honoured: the auto profile that was
 *       matching at that moment is set aside for as long as it keeps matching. Once it
 *       stops matching, the override is forgotten.</li>
 * </ul>
 */
public final class AutoProfileSwitcher {

    /** how long a new choice must hold before it is applied */
    public static final long SETTLE_MS = 150L;

    /** re-evaluate at least this often, even when the context is unchanged */
    private static final int FALLBACK_TICKS = 20;

    private final ProfileManager profiles;
    /**
     * Millisecond source for the settle dwell; the second constructor lets callers pass another
     * clock.
     */
    private final LongSupplier clock;

    /**
     * Context seen by the last evaluate; onManualSwitch reads it to find which auto profile was
     * matching when the user switched.
     */
    private GameContext lastContext;

    // settle tracking — pending = a profile id we WANT active but haven't been on long enough
    private String pendingTargetId;
    private String pendingReason;
    /**
     * Clock reading taken when pendingTargetId was last set to a new target.
     */
    private long pendingSince;

    // manual override — the auto-profile id the user switched away from (null = none)
    private String setAsideAutoId;

    /**
     * True only for the duration of apply, so the switch listener can tell automated switches from
     * manual ones.
     */
    private boolean applying;
    /**
     * Ticks since evaluate last ran from onClientTick, compared with FALLBACK_TICKS.
     */
    private int ticksSinceEvaluation;

    private static AutoProfileSwitcher instance;

    public AutoProfileSwitcher(ProfileManager profiles) {
        this(profiles, TimingScheduler.MONOTONIC_MS);
    }

    public AutoProfileSwitcher(ProfileManager profiles, LongSupplier clock) {
        this.profiles = profiles;
        this.clock = clock;
        profiles.addSwitchListener((from, to) -> {
            // our own apply() must not trip the manual-override detection, or every
            // automated switch would lock itself out
            if (!applying) onManualSwitch(to);
        });
    }

    /**
     * reason is null for the base-profile fallback and the matching rule's phrase otherwise.
     */
    public record Choice(Profile profile, String reason) {}

    // ==================== tick -> context -> switch ====================

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in a START and an END phase; handling only END evaluates once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        // skip while KeyFlow's own screen is open
        if (mc.f_91080_ instanceof KeyFlowScreen) return;

        GameContext ctx = GameContext.capture(mc);
        if (ctx == null) return;                    // no context to evaluate

        // Discovery is recorded on every tick that has a context, including ticks that skip
        // evaluation.
        record(ctx);

        // A null lastContext never equals a captured context, so the first tick always evaluates.
        boolean changed = !Objects.equals(ctx, lastContext);
        ticksSinceEvaluation++;

        // re-evaluate on change, while settling a pending switch, or lazily as a fallback
        if (changed || pendingTargetId != null || ticksSinceEvaluation >= FALLBACK_TICKS) {
            // Resetting here makes the fallback count from the last evaluation of any cause, not
            // just from the last fallback.
            ticksSinceEvaluation = 0;
            evaluate(ctx);
        }
    }

    /**
     * Worked dwell: a new target chosen at clock 1000 only sets pending; at 1100 the same target
     * keeps waiting since 100 < 150; at 1160 the gap is 160, so pending is cleared and apply runs.
     * Because onClientTick evaluates every tick while a target is pending, this check recurs each
     * tick, and a different target in between restarts the clock.
     */
    public void evaluate(GameContext ctx) {
        // lastContext is updated before the null check, so a null context also clears what
        // onManualSwitch would read.
        lastContext = ctx;
        if (ctx == null) return;

        Choice choice = choose(ctx);
        String targetId = choice.profile().getId();
        String activeId = profiles.getActiveProfile().getId();

        // Settling back on the active profile drops any pending target, so a brief change of
        // context that reverts within the dwell never switches.
        if (targetId.equals(activeId)) {
            pendingTargetId = null;   // already there — nothing to settle
            return;
        }

        long now = clock.getAsLong();
        if (!targetId.equals(pendingTargetId)) {
            // a different choice — (re)start the dwell clock
            pendingTargetId = targetId;
            pendingReason = choice.reason();
            pendingSince = now;
            return;
        }

        if (now - pendingSince < SETTLE_MS) return;   // same target, keep waiting out the dwell

        // Pending is cleared before apply, so a failed apply starts a fresh dwell on the next
        // evaluation instead of retrying at once.
        pendingTargetId = null;
        apply(targetId, choice.reason());
    }

    // ==================== decision ====================

    /** The auto profiles in the order their rules are checked. */
    private List<Profile> checkOrder() {
        // non-screen rules are checked before screen-only rules
        List<Profile> ordered = new ArrayList<>();
        // Both lists keep the getAutoProfilesInOrder order, so the final order is that order with
        // screen-only rules moved to the end.
        List<Profile> screenOnly = new ArrayList<>();
        for (Profile p : profiles.getAutoProfilesInOrder()) {
            (p.getAutoRule().isScreenOnly() ? screenOnly : ordered).add(p);
        }
        ordered.addAll(screenOnly);
        return ordered;
    }

    public Choice choose(GameContext ctx) {
        // Records whether the set-aside profile still matches; only then does the override survive
        // this call.
        boolean setAsideStillMatches = false;
        for (Profile p : checkOrder()) {
            if (!p.getAutoRule().matches(ctx)) continue;

            // skip the auto profile the user manually switched away from
            if (p.getId().equals(setAsideAutoId)) {
                setAsideStillMatches = true;
                continue;
            }
            // The first matching profile wins, so later matching rules are never consulted and an
            // existing override is kept untouched.
            return new Choice(p, p.getAutoRule().reason(ctx));
        }

        // Reached only when nothing other than the set-aside profile matched.
        if (!setAsideStillMatches) setAsideAutoId = null;   // that context is gone — forget the override

        // Fallback order is the configured base profile, then the profile with id default; if
        // neither exists orElseThrow throws NoSuchElementException.
        Profile base = profiles.getProfile(profiles.getBaseProfileId())
                .orElseGet(() -> profiles.getProfile("default").orElseThrow());
        return new Choice(base, null);
    }

    private void apply(String profileId, String reason) {
        applying = true;
        try {
            profiles.switchToAuto(profileId, reason);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a failing switch does not escape into the
            // tick handler, and the finally block still clears applying.
            KeyFlowMod.LOGGER.error("[OmniKey] Auto-switch to '{}' failed", profileId, e);
        } finally {
            applying = false;
        }
    }

    // ==================== manual override ====================

    private void onManualSwitch(Profile to) {
        // Any manual switch drops a pending auto switch and the previous override before a new one
        // is worked out.
        pendingTargetId = null;
        setAsideAutoId = null;

        if (lastContext == null) return;

        // Uses the order of choose, screen-only rules last, and stops at the first profile whose
        // rule matches, which is the one choose picks.
        for (Profile p : checkOrder()) {
            if (!p.getAutoRule().matches(lastContext)) continue;
            // switching to the auto profile that's already running is not an override
            if (to == null || !p.getId().equals(to.getId())) {
                setAsideAutoId = p.getId();
            }
            return;
        }
    }

    // ==================== discovery ====================

    /** Feed the discovery registry from the same snapshot. */
    private static void record(GameContext ctx) {
        DiscoveryRegistry registry = DiscoveryRegistry.getInstance();
        // A main item of minecraft:air is not recorded as an item.
        if (!"minecraft:air".equals(ctx.mainItem())) registry.recordItem(ctx.mainItem());
        if (ctx.vehicle() != null) registry.recordEntity(ctx.vehicle());
        registry.recordDimension(ctx.dimension());
        if (ctx.screenSimpleName() != null) registry.recordScreen(ctx.screenSimpleName(), "");
    }

    // ==================== accessors ====================

    /** last evaluated context */
    public GameContext lastContext() {
        return lastContext;
    }

    // ==================== singleton ====================

    public static void install(AutoProfileSwitcher switcher) {
        // install replaces any earlier instance; get returns null until install has run.
        instance = switcher;
    }

    public static AutoProfileSwitcher get() {
        return instance;
    }
}
