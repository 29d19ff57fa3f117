/*
 * Stand-in of Forge's mod loading (FML), for running the mod here without the game: it reads each
 * META-INF/mods.toml on the class path, builds every @Mod class of that class path entry inside the
 * transforming class loader with its mod bus active, registers the @Mod.EventBusSubscriber classes
 * and posts the mod-bus events of a start.
 */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.loading.ClientModLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.mixin.MixinClassLoader;

/** Finds, builds and sets up the mods on the class path. */
public final class StandInLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern DISPLAY_NAME = Pattern.compile("^\\s*displayName\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** The mod ids built, in load order. */
    private static final List<String> MODS = new ArrayList<>();

    private StandInLoader() {
    }

    /**
     * Builds the mods on the class path and the extra @Mod classes named, on the given side, with
     * the game folder given: every mod is constructed before any mod event is posted.
     */
    public static void loadMods(Dist dist, Path gameDir, List<String> extraModClasses) throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        ClientModLoader.setLoading(true);
        ClassLoader loader = StandInLoader.class.getClassLoader();
        List<String> modClasses = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            List<String> lines;
            try (InputStream in = url.openStream()) {
                lines = Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
            }
            String id = null;
            for (String line : lines) {
                Matcher m = MOD_ID.matcher(line);
                if (m.find() && id == null) id = m.group(1);
                Matcher d = DISPLAY_NAME.matcher(line);
                if (d.find() && id != null) ModList.get().addMod(id, d.group(1));
            }
            if ("file".equals(url.getProtocol())) {
                Path root = Paths.get(url.toURI()).getParent().getParent();
                scan(root, modClasses, subscribers);
            }
        }
        try {
            // The optional backpack mod's stand-in (stubs/net/p3pp3rf1y) is installed when its classes are here.
            Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem", true, loader);
            ModList.get().addMod("sophisticatedbackpacks", "Sophisticated Backpacks");
        } catch (ClassNotFoundException e) {
            // not installed
        }
        modClasses.addAll(extraModClasses);
        for (String name : extraModClasses) {
            // A mod's classes are loaded (and transformed) in the transforming loader, like the game's.
            if (loader instanceof MixinClassLoader mixinLoader) mixinLoader.addPackage(name.substring(0, name.lastIndexOf('.') + 1));
        }
        for (String name : modClasses) {
            Class<?> cls = Class.forName(name, true, loader);
            if (cls.getAnnotation(Mod.class) == null) continue;
            String id = cls.getAnnotation(Mod.class).value();
            if (!ModList.get().isLoaded(id)) ModList.get().addMod(id, id);
            ModLoadingContext.get().setActiveNamespace(id);
            cls.getConstructor().newInstance();
            MODS.add(id);
        }
        for (String name : subscribers) {
            Class<?> cls = Class.forName(name, true, loader);
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD
                    ? FMLJavaModLoadingContext.modBus(sub.modid()) : MinecraftForge.EVENT_BUS;
            bus.register(cls);
        }
        ModLoadingContext.get().setActiveNamespace("minecraft");
    }

    /**
     * The client's part of a start, after the mods are built: the game's texts, the mods' key
     * mappings added to the options (with their saved keys), then client setup.
     */
    public static void setUpClient(Minecraft mc) throws IOException {
        loadLanguage();
        List<KeyMapping> added = new ArrayList<>();
        for (String id : MODS) {
            RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
            FMLJavaModLoadingContext.modBus(id).post(event);
            added.addAll(event.getKeyMappings());
        }
        KeyMapping[] all = Arrays.copyOf(mc.f_91066_.f_92059_, mc.f_91066_.f_92059_.length + added.size());
        for (int i = 0; i < added.size(); i++) all[mc.f_91066_.f_92059_.length + i] = added.get(i);
        mc.f_91066_.f_92059_ = all;
        mc.f_91066_.m_92140_();
        KeyMapping.m_90854_();
        for (String id : MODS) {
            ModLoadingContext.get().setActiveNamespace(id);
            FMLJavaModLoadingContext.modBus(id).post(new FMLClientSetupEvent());
        }
        ModLoadingContext.get().setActiveNamespace("minecraft");
        ClientModLoader.setLoading(false);
    }

    /** Ends loading on a dedicated server, which has no client setup. */
    public static void setUpServer() {
        ClientModLoader.setLoading(false);
    }

    /** Fills the texts of translatable components from every assets/NAMESPACE/lang/en_us.json. */
    private static void loadLanguage() throws IOException {
        ClassLoader loader = StandInLoader.class.getClassLoader();
        for (String id : MODS) {
            try (InputStream in = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                if (in == null) continue;
                Map<String, String> texts = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                        new TypeToken<LinkedHashMap<String, String>>() { }.getType());
                Component.translations.putAll(texts);
            }
        }
    }

    /** Lists the @Mod and @Mod.EventBusSubscriber classes under one class path folder. */
    private static void scan(Path root, List<String> mods, List<String> subscribers) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (bytes.contains(MOD_DESC)) mods.add(name);
                if (bytes.contains(SUBSCRIBER_DESC)) subscribers.add(name);
            }
        }
    }
}
