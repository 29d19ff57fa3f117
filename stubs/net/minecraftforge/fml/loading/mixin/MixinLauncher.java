/*
 * Stand-in of Forge's mod launcher start-up of Mixin, for running the mod here without the game:
 * starts Mixin once per JVM, adds the configs named by the MixinConfigs entry of the class path's
 * manifests (as Forge reads it from a mod jar), and runs a main class in the transforming loader.
 */
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** Entry point: {@code MixinLauncher [--server] <mainClass> args...}. */
public final class MixinLauncher {

    /** The one transforming loader of this JVM, once created. */
    private static MixinClassLoader loader;

    private MixinLauncher() {
    }

    /** Starts Mixin and runs the main class given as first argument (after an optional --server). */
    public static void main(String[] args) throws Throwable {
        boolean client = args.length == 0 || !args[0].equals("--server");
        int first = args.length > 0 && args[0].startsWith("--") ? 1 : 0;
        if (args.length <= first) {
            throw new IllegalArgumentException("usage: MixinLauncher [--server|--client] <mainClass> args...");
        }
        launch(client, args[first], Arrays.copyOfRange(args, first + 1, args.length));
    }

    /** Loads the main class through the transforming loader and calls its main method. */
    public static void launch(boolean client, String mainClass, String[] args) throws Throwable {
        ClassLoader cl = createLoader(client);
        Thread.currentThread().setContextClassLoader(cl);
        Method main = Class.forName(mainClass, true, cl).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The transforming loader, Mixin started for the client or a dedicated server side. Mixin can
     * start only once per JVM, so later calls return the same loader (and the first call's side).
     */
    public static synchronized MixinClassLoader createLoader(boolean client) {
        if (loader != null) {
            return loader;
        }
        MixinBootstrap.init();
        for (String config : manifestConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment()
                .setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move Mixin to the DEFAULT phase", e);
        }
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        IMixinTransformer transformer = (IMixinTransformer) service.getTransformerFactory().createTransformer();
        loader = new MixinClassLoader(MixinLauncher.class.getClassLoader(), transformer);
        return loader;
    }

    /** The mixin configs named by MixinConfigs in the META-INF/MANIFEST.MF files on the class path. */
    private static Set<String> manifestConfigs() {
        Set<String> configs = new LinkedHashSet<>();
        try {
            Enumeration<URL> manifests = MixinLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (names != null) {
                        for (String name : names.split(",")) {
                            if (!name.isBlank()) {
                                configs.add(name.trim());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the class path's manifests", e);
        }
        return configs;
    }
}
