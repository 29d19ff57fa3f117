/*
 * A tiny example of another mod using OmniKey's public API (dev.keyflow.api.KeyFlowApi): it
 * registers an action, binds it to G by default and listens to profile switches; it also has one
 * control of its own (J), as mods do, so OmniKey can build a mod profile for it. Start the game
 * with it: ./run.sh client --mod example.apiuser.ApiUserMod
 */
package example.apiuser;

import dev.keyflow.api.KeyFlowApi;
import dev.keyflow.api.action.ActionContext;
import dev.keyflow.api.action.IAction;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.lwjgl.glfw.GLFW;

@Mod("apiuser")
public class ApiUserMod {

    /** The mod's own control. */
    static final KeyMapping JUMP_HIGH = new KeyMapping("key.apiuser.jump_high", GLFW.GLFW_KEY_J, "key.categories.apiuser");

    /** Waves in chat. */
    static final IAction WAVE = new IAction() {
        @Override
        public void execute(ActionContext context) {
            if (context.isInGame()) context.getPlayer().f_108617_.m_246175_("o/");
        }

        @Override
        public String getDisplayName() {
            return "Wave";
        }

        @Override
        public String getId() {
            return "apiuser:wave";
        }
    };

    public ApiUserMod() {
        // Registered before OmniKey's config loads, so a saved binding to it finds it.
        KeyFlowApi.registerAction(WAVE);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterKeyMappingsEvent event) -> event.register(JUMP_HIGH));
    }

    private void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            KeyFlowApi.addDefaultBinding(new InputDescriptor(GLFW.GLFW_KEY_G, 0, InteractionType.SINGLE_TAP), WAVE.getId());
            KeyFlowApi.addProfileSwitchListener((from, to) -> System.out.println("[ApiUser] Profile switched to " + to.getId()));
        });
    }
}
