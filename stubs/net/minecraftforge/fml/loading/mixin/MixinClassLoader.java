/*
 * Stand-in of the transforming class loader of Forge's mod launcher, for running the mod here
 * without the game: the game's and the mods' classes are loaded child-first from the class path
 * and their bytes pass through the Mixin transformer.
 */
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** Loads the game's and the mods' classes through Mixin; everything else comes from the parent. */
public class MixinClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    /** This launcher's own package: always taken from the parent. */
    private static final String OWN_PACKAGE = "net.minecraftforge.fml.loading.mixin.";

    /** Package prefixes loaded here, child-first. */
    private final List<String> packages = new CopyOnWriteArrayList<>(List.of(
            "net.minecraft.", "com.mojang.", "org.lwjgl.", "net.minecraftforge.", "dev.keyflow.", "net.p3pp3rf1y."));

    /** The Mixin transformer all loaded classes pass through. */
    private final IMixinTransformer transformer;

    /** A loader reading class bytes from the parent's class path. */
    MixinClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mixin", parent);
        this.transformer = transformer;
    }

    /** Adds a package prefix (e.g. "com.example.") whose classes are loaded here too. */
    public void addPackage(String prefix) {
        packages.add(prefix.endsWith(".") ? prefix : prefix + ".");
    }

    /** Whether a class is loaded (and transformed) by this loader rather than the parent. */
    public boolean isTransformed(String name) {
        if (name.startsWith(OWN_PACKAGE)) {
            return false;
        }
        for (String prefix : packages) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Child-first for the game's and mods' packages, parent-first otherwise. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isTransformed(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** Defines a class from its transformed bytes, or from the bytes Mixin generates for it. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in != null ? in.readAllBytes() : null;
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes != null) {
            bytes = transformer.transformClassBytes(name, name, bytes);
        } else {
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
