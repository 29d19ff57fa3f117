/*
 * Builds one SimpleChannel and registers every armour and sharing message on it, each with a
 * numeric id, an encoder, a decoder and a handler run on the main thread. Client-bound handlers
 * reach client code only through DistExecutor, and server-bound handlers pass the sending player
 * to ArmorSwitchService or ShareService. sendTo checks hasOmniKey first, so players without the
 * mod are never sent these packets.
 */
package dev.keyflow.server;

import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.client.share.ClientShare;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The OmniKey server/client mod channel, carrying the armour-switch and sharing messages. A client
 * or server without the mod is still accepted; {@link #hasOmniKey} tells whether a player has it.
 */
public final class OmniKeyNetwork {
  /** Protocol version; a peer with a different version is rejected, one without the mod is accepted. */
  public static final String VERSION = "1";

  /**
   * acceptMissingOr on both sides admits a peer that lacks the channel or has the same VERSION, so
   * clients without the mod can join, and the client can play on servers without it.
   */
  public static final SimpleChannel CHANNEL =
      NetworkRegistry.newSimpleChannel(
          new ResourceLocation("omnikey", "main"),
          () -> VERSION,
          NetworkRegistry.acceptMissingOr(VERSION),
          NetworkRegistry.acceptMissingOr(VERSION));

  /**
   * Set inside the synchronized register, so a second call returns without adding the messages
   * again.
   */
  private static boolean registered;

  private OmniKeyNetwork() {}

  /** Register the packets once, from {@link ArmorSwitchService#init}. */
  public static synchronized void register() {
    if (registered) {
      return;
    }
    registered = true;
    // Ids follow registration order, so both sides must register these messages in the same order;
    // moving or inserting one shifts the id of every message after it.
    int id = 0;
    // unsafeRunWhenOn runs the handler only on the client dist, so ClientArmor is never loaded on
    // a dedicated server.
    CHANNEL
        .messageBuilder(ArmorStatusMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ArmorStatusMessage::encode)
        .decoder(ArmorStatusMessage::decode)
        .consumerMainThread(
            (msg, ctx) ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientArmor.onStatus(msg)))
        .add();
    CHANNEL
        .messageBuilder(ArmorResultMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ArmorResultMessage::encode)
        .decoder(ArmorResultMessage::decode)
        .consumerMainThread(
            (msg, ctx) ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientArmor.onResult(msg)))
        .add();
    // getSender gives the player who sent the packet; onRequest returns at once if it is null.
    CHANNEL
        .messageBuilder(ArmorRequestMessage.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ArmorRequestMessage::encode)
        .decoder(ArmorRequestMessage::decode)
        .consumerMainThread(
            (msg, ctx) -> ArmorSwitchService.onRequest(ctx.get().getSender(), msg))
        .add();
    CHANNEL
        .messageBuilder(ArmorToggleMessage.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ArmorToggleMessage::encode)
        .decoder(ArmorToggleMessage::decode)
        .consumerMainThread(
            (msg, ctx) -> ArmorSwitchService.onToggle(ctx.get().getSender(), msg))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Status.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ShareMessages.Status::encode)
        .decoder(ShareMessages.Status::decode)
        .consumerMainThread(
            (msg, ctx) ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientShare.onStatus(msg)))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Hello.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ShareMessages.Hello::encode)
        .decoder(ShareMessages.Hello::decode)
        .consumerMainThread((msg, ctx) -> ShareService.onHello(ctx.get().getSender(), msg))
        .add();
    // Only the sender matters for a list request; the decoded message is not passed on.
    CHANNEL
        .messageBuilder(ShareMessages.ListRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ShareMessages.ListRequest::encode)
        .decoder(ShareMessages.ListRequest::decode)
        .consumerMainThread(
            (msg, ctx) -> ShareService.onListRequest(ctx.get().getSender()))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Players.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ShareMessages.Players::encode)
        .decoder(ShareMessages.Players::decode)
        .consumerMainThread(
            (msg, ctx) ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientShare.onPlayers(msg)))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Send.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ShareMessages.Send::encode)
        .decoder(ShareMessages.Send::decode)
        .consumerMainThread((msg, ctx) -> ShareService.onSend(ctx.get().getSender(), msg))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Offer.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ShareMessages.Offer::encode)
        .decoder(ShareMessages.Offer::decode)
        .consumerMainThread(
            (msg, ctx) ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientShare.onOffer(msg)))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Answer.class, id++, NetworkDirection.PLAY_TO_SERVER)
        .encoder(ShareMessages.Answer::encode)
        .decoder(ShareMessages.Answer::decode)
        .consumerMainThread((msg, ctx) -> ShareService.onAnswer(ctx.get().getSender(), msg))
        .add();
    CHANNEL
        .messageBuilder(ShareMessages.Notice.class, id++, NetworkDirection.PLAY_TO_CLIENT)
        .encoder(ShareMessages.Notice::encode)
        .decoder(ShareMessages.Notice::decode)
        .consumerMainThread(
            (msg, ctx) ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientShare.onNotice(msg)))
        .add();
  }

  /** {@code true} if {@code player} runs the OmniKey client mod (their channel is connected). */
  public static boolean hasOmniKey(ServerPlayer player) {
    // The player and each connection field are null-checked before the channel is asked whether
    // the remote side registered it.
    return player != null && player.f_8906_ != null && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
  }

  /** Send a packet to one client; a no-op if that client does not have OmniKey. */
  public static void sendTo(ServerPlayer player, Object msg) {
    if (hasOmniKey(player)) {
      // PacketDistributor.PLAYER targets only this one player's connection.
      CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
  }
}
