/*
 * Runs armour switching on the server. A request from the network goes through onRequest into
 * COOLDOWN and either runs at once or is held until a later end-of-tick pass hands it back. run
 * then applies the loadout, starts the cooldown only if something changed, plays the effect and
 * reports the outcome. The enabled flag and the cooldown live in ServerArmorConfig; the toggle
 * packet or the command changes and saves them, and every player is then sent a fresh status with
 * their own canToggle. Login, logout and server stop keep COOLDOWN and ShareService in step with
 * who is online.
 */
package dev.keyflow.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.armor.ArmorCooldown;
import dev.keyflow.armor.ArmorEffects;
import dev.keyflow.armor.ArmorPiece;
import dev.keyflow.armor.ArmorSwitcher;
import dev.keyflow.armor.BackpackAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The server half of armour switching: equips a requested loadout with a per-player cooldown,
 * reports the outcome to the client, and holds the op-controlled on/off switch and the
 * {@code /omnikey} command.
 */
public final class ArmorSwitchService {
  /**
   * Per-player held requests and run times keyed by UUID, measured in server ticks, and shared by
   * onRequest, the tick handler, logout and server stop.
   */
  private static final ArmorCooldown<ArmorRequestMessage> COOLDOWN = new ArmorCooldown<>();

  private ArmorSwitchService() {}

  /**
   * Registers the server config file and the channel's messages, then wires config loads and
   * reloads and the game events in Events to the handlers below.
   */
  public static void init(IEventBus modBus) {
    ModLoadingContext.get()
        .registerConfig(ModConfig.Type.SERVER, ServerArmorConfig.SPEC, "omnikey-server.toml");
    OmniKeyNetwork.register();
    // Push a fresh status to everyone when the server config loads or reloads, so a changed
    // cooldown or toggle reaches players without a relog.
    modBus.addListener((ModConfigEvent.Loading e) -> onConfigChanged(e));
    modBus.addListener((ModConfigEvent.Reloading e) -> onConfigChanged(e));
    MinecraftForge.EVENT_BUS.register(new Events());
  }

  private static void onConfigChanged(ModConfigEvent event) {
    // Events for any other config spec are ignored; this is an identity check against this
    // config's SPEC.
    if (event.getConfig().getSpec() != ServerArmorConfig.SPEC) return;
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    // With no current server there is no one to notify, so nothing is sent; otherwise both
    // broadcasts are queued with execute to run as a server task.
    if (server != null) {
      server.execute(
    () -> {
              broadcastStatus(server);
              ShareService.broadcastStatus(server);
            });
    }
  }

  /**
   * Registered as an instance on the Forge game bus, so its non-static SubscribeEvent methods
   * receive the events.
   */
  public static final class Events {
    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent event) {
      registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer p) {
        sendStatus(p); // initialise the client config (and can-toggle) the moment the player joins
        ShareService.onLogin(p);
      }
    }

    /**
     * The resend is queued on the player's server with execute instead of being sent inside the
     * event itself.
     */
    @SubscribeEvent
    public void onPermissions(PermissionsChangedEvent event) {
      // A permission change fires mid-session, so resend the status (can-toggle may have changed).
      if (event.getEntity() instanceof ServerPlayer p)
        p.f_8924_.execute(
        () -> sendStatus(p));
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Clears the departed player's COOLDOWN entry, so the map keeps no state for players who
      // have gone.
      COOLDOWN.forget(event.getEntity().m_20148_());
      ShareService.onLogout(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
      // The tick event fires at both START and END of each tick; only END is handled, so due
      // requests are run once per tick.
      if (event.phase != TickEvent.Phase.END) return;
      MinecraftServer server = event.getServer();
      if (server == null) return;
      // The server tick counter is the clock for COOLDOWN, matching cooldownTicks, which is also
      // in ticks.
      long now = server.m_129921_();
      // Equip anyone whose deferred request has come due.
      for (Map.Entry<UUID, ArmorRequestMessage> due : COOLDOWN.due(now)) {
        ServerPlayer p = server.m_6846_().m_11259_(due.getKey());
        // A player who is no longer online is skipped here.
        if (p != null) run(p, due.getValue(), now);
      }
    }

    @SubscribeEvent
    public void onStopped(ServerStoppedEvent event) {
      // Clearing on stop keeps the requests and tick times of one server from carrying into the
      // next one started in the same process, whose tick counter starts again.
      COOLDOWN.clear();
      ShareService.onStopped();
    }
  }

  /** A player pressed a hotkey: equip now, or remember it if they are still on cooldown. */
  static void onRequest(ServerPlayer player, ArmorRequestMessage msg) {
    // A packet's sender can be null, so both inputs are checked before anything is sent.
    if (player == null || msg == null) return;
    if (!ServerArmorConfig.enabled()) { // server switched armour off (an op may)
      // A refusal with no changed or skipped slots lets the client show why nothing happened.
      OmniKeyNetwork.sendTo(player, new ArmorResultMessage(msg.name(), Set.of(), List.of(), "Armor switching is off on this server"));
      return;
    }
    long now = player.f_8924_.m_129921_();
    // As used here, offer returns the request when the player may switch now, and null when it is
    // held in COOLDOWN for the tick handler to run later.
    ArmorRequestMessage ready = COOLDOWN.offer(player.m_20148_(), msg, now, cooldownTicks());
    if (ready != null) run(player, ready, now);
  }

  private static long cooldownTicks() {
    // Seconds become server ticks at 20 per second, rounded: 7.5 s gives 150 ticks, and 0.33 s
    // gives 6.6, rounded to 7.
    return Math.round(ServerArmorConfig.cooldownSeconds() * 20.0);
  }

  /**
   * Shared by immediate and held requests; now is the tick recorded as this player's last switch.
   */
  private static void run(ServerPlayer player, ArmorRequestMessage msg, long now) {
    if (!ServerArmorConfig.enabled()) return; // an op turned it off during the cooldown wait
    ArmorSwitcher.Result result;
    try {
      result = ArmorSwitcher.apply(player, msg.set(), ServerArmorConfig.useBackpack());
    } catch (RuntimeException e) {
      // Don't let one bad switch throw out of a packet/event handler; log it and send the error
      // back so the player sees something instead of nothing.
      KeyFlowMod.LOGGER.error(
          "[OmniKey] Armor switch for {} failed",
          player.m_36316_().getName(),
          e);
      OmniKeyNetwork.sendTo(player, new ArmorResultMessage(msg.name(), Set.of(), List.of(), "The armor switch failed; see the server log"));
      return;
    }
    // Only a switch that changed at least one slot starts the cooldown and plays the effect; one
    // where every slot was skipped does neither.
    if (!result.changed().isEmpty()) {
      COOLDOWN.ran(player.m_20148_(), now);
      playEffect(player, msg, result);
    }
    // Report what was equipped vs skipped, and why, so the client can show the real outcome.
    List<ArmorResultMessage.Skipped> skipped = new ArrayList<>();
    // Each skip's piece is reduced to a text label, blank when the skip names no piece.
    for (var s : result.skips()) skipped.add(new ArmorResultMessage.Skipped(s.slot(), s.reason(), describe(s.wanted())));
    // refused is null because the request was accepted, even when every slot was skipped.
    OmniKeyNetwork.sendTo(player, new ArmorResultMessage(msg.name(), result.changed(), skipped, null));
  }

  /** A short display label for the piece a skip referred to, or blank when there is none. */
  private static String describe(ArmorPiece piece) {
    if (piece == null) return "";
    // The piece's name is preferred; a piece with no name falls back to its item text.
    return piece.name() != null ? piece.name() : piece.item();
  }

  /** Play the loadout's style effect for the slots that actually changed. */
  private static void playEffect(ServerPlayer player, ArmorRequestMessage msg, ArmorSwitcher.Result result) {
    // The position is read once, so the sound plays where the player stood when the switch ran;
    // the Sink routes the effect's particles and sound to this level.
    ServerLevel level = player.m_284548_();
    double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
    ArmorEffects.play(msg.set().effect(), new ArmorEffects.Sink() {
      @Override
      public void burst(
          ParticleOptions p,
          double px,
          double py,
          double pz,
          int count,
          double dx,
          double dy,
          double dz,
          double speed) {
        level.m_8767_(p, px, py, pz, count, dx, dy, dz, speed);
      }

      @Override
      public void one(ParticleOptions p, double px, double py, double pz, double vx, double vy, double vz) {
        // A single particle is sent as count 0 with the velocity in the offset arguments and speed
        // 1.0, which the game treats as one particle moving with that velocity.
        level.m_8767_(p, px, py, pz, 0, vx, vy, vz, 1.0);
      }

      @Override
      public void sound(SoundEvent sound, float volume, float pitch) {
        // The sound plays at the captured position in the players category, with null passed for
        // the player.
        level.m_6263_(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch);
      }
    }, x, y, z, player.m_20206_(), result.changed(), player.m_217043_());
  }

  /** Whether the player may turn the armour switch on/off: op level 2, or the single-player owner. */
  static boolean canToggle(ServerPlayer player) {
    return player.m_20310_(2) || player.f_8924_.m_7779_(player.m_36316_());
  }

  /** A player flipped the toggle: validate the request, then flip it. The server is the authority. */
  static void onToggle(ServerPlayer player, ArmorToggleMessage msg) {
    if (player == null) return;
    if (!canToggle(player)) {
      KeyFlowMod.LOGGER.warn(
          "[OmniKey] {} asked to turn the armor switch {} without permission",
          player.m_36316_().getName(),
          msg.enabled() ? "on" : "off");
      sendStatus(player); // re-assert the server's real state so a denied click snaps the toggle back
      return;
    }
    // The player's name is what the log records as the one who flipped the switch.
    setEnabled(player.f_8924_, msg.enabled(), player.m_36316_().getName());
  }

  /** Set whether the armour switch is on, persisting it to the config and notifying everyone. */
  private static void setEnabled(MinecraftServer server, boolean on, String by) {
    // The value is set and the config file saved before broadcasting, so the status messages and a
    // later restart both see the new value.
    ServerArmorConfig.ENABLED.set(on);
    ServerArmorConfig.SPEC.save();
    KeyFlowMod.LOGGER.info("[OmniKey] Armor switch turned {} by {}", on ? "on" : "off", by);
    broadcastStatus(server);
  }

  /** The current status with the recipient's own {@code canToggle} filled in (it is per-player). */
  static ArmorStatusMessage statusFor(ServerPlayer player) {
    // Only canToggle depends on the recipient; the other fields are the same for every player at
    // the moment of sending.
    return new ArmorStatusMessage(
        ServerArmorConfig.enabled(),
        ServerArmorConfig.cooldownSeconds(),
        ServerArmorConfig.useBackpack(),
        BackpackAccess.isLoaded(),
        canToggle(player));
  }

  /** Push the current status to one player (a no-op if they don't have OmniKey). */
  static void sendStatus(ServerPlayer player) {
    OmniKeyNetwork.sendTo(player, statusFor(player));
  }

  /** Push the current status to every connected player (e.g. after a toggle). */
  static void broadcastStatus(MinecraftServer server) {
    // Each player is sent their own status rather than one shared message, because canToggle
    // differs per player.
    for (ServerPlayer p : server.m_6846_().m_11314_()) sendStatus(p);
  }

  /** The tree under {@code /omnikey}, so sharing and the armour switch sit in one command. */
  static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Every subcommand sits under one root, so the whole tree is op-gated here once rather than
    // on each leaf.
    dispatcher.register(
        Commands.m_82127_("omnikey")
            .requires(src -> src.m_6761_(2))
            .then(ShareService.command())
            .then(
                Commands.m_82127_("armorswitch")
                    .executes(ArmorSwitchService::status)
                    .then(Commands.m_82127_("on").executes(ctx -> toggle(ctx, true)))
                    .then(Commands.m_82127_("off").executes(ctx -> toggle(ctx, false)))
                    .then(
                        Commands.m_82127_("cooldown")
                            .then(
                                Commands.m_82129_("seconds", DoubleArgumentType.doubleArg(0, ServerArmorConfig.MAX_COOLDOWN))
                                    .executes(ArmorSwitchService::cooldown)))));
  }

  /**
   * Reports the state to the caller only; the false flag here differs from the true that toggle
   * and cooldown pass, since those change state, and returning 1 tells brigadier the command
   * succeeded once.
   */
  private static int status(CommandContext<CommandSourceStack> ctx) {
    ctx.getSource().m_288197_(() -> Component.m_237113_(statusLine()), false);
    return 1;
  }

  private static int toggle(CommandContext<CommandSourceStack> ctx, boolean on) {
    // The command source's text name is logged as the one who made the change.
    setEnabled(ctx.getSource().m_81377_(), on, ctx.getSource().m_81368_());
    ctx.getSource().m_288197_(() -> Component.m_237113_(statusLine()), true);
    return 1;
  }

  private static int cooldown(CommandContext<CommandSourceStack> ctx) {
    // The command tree bounds the argument, so s is always between 0 and 30 here; 7.5 becomes 150
    // ticks on the next request.
    double s = DoubleArgumentType.getDouble(ctx, "seconds");
    ServerArmorConfig.COOLDOWN_SECONDS.set(s);
    ServerArmorConfig.SPEC.save();
    broadcastStatus(ctx.getSource().m_81377_()); // live in the HUD
    ctx.getSource().m_288197_(() -> Component.m_237113_(statusLine()), true);
    return 1;
  }

  static String statusLine() {
    // When the switch is off, the cooldown is still shown as the value that will apply once it is
    // on.
    String cd = seconds(ServerArmorConfig.cooldownSeconds());
    return ServerArmorConfig.enabled()
        ? "OmniKey armor switch is on (cooldown " + cd + ")"
        : "OmniKey armor switch is off (cooldown " + cd + " when on)";
  }

  /** A cooldown as a short label: {@code 20 s} for a whole number, {@code 7.5 s} otherwise. */
  public static String seconds(double s) {
    // Whole values drop the decimal part, so 20.0 gives 20 s; others round to one decimal with a
    // dot whatever the server locale is, so 7.46 gives 7.5 s.
    return (s == Math.rint(s) ? String.valueOf((long) s) : String.format(Locale.ROOT, "%.1f", s)) + " s";
  }
}
