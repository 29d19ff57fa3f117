/*
 * Stand-in of the Mixin service that Forge's mod launcher provides, for running the mod here
 * without the game: Mixin reads classes and resources from the class path through it.
 */
package net.minecraftforge.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** The Mixin service of this launcher, registered in META-INF/services. */
public class StandInMixinService extends MixinServiceAbstract implements IClassBytecodeProvider {

    /** The container Mixin reports its configs under. */
    private final ContainerHandleVirtual primaryContainer = new ContainerHandleVirtual(getName());

    /** Name of this service. */
    @Override
    public String getName() {
        return "StandIn-FML";
    }

    /** This service always works here. */
    @Override
    public boolean isValid() {
        return true;
    }

    /** The transformer factory Mixin offered during MixinBootstrap.init(). */
    IMixinTransformerFactory getTransformerFactory() {
        return getInternal(IMixinTransformerFactory.class);
    }

    /** Not used here. */
    @Override
    public IClassProvider getClassProvider() {
        return null;
    }

    /** This service reads class bytes itself. */
    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    /** Not used here. */
    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    /** Not used here. */
    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    /** Not used here. */
    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    /** No platform agents. */
    @Override
    public Collection<String> getPlatformAgents() {
        return Collections.emptyList();
    }

    /** A virtual container for the whole class path. */
    @Override
    public IContainerHandle getPrimaryContainer() {
        return primaryContainer;
    }

    /** Reads a resource (mixin configs, refmaps, class files) from the class path. */
    @Override
    public InputStream getResourceAsStream(String name) {
        return StandInMixinService.class.getClassLoader().getResourceAsStream(name);
    }

    /** Logs to the console, so Mixin's errors are seen. */
    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name);
    }

    /** Reads and parses a class from the class path. */
    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    /** Reads and parses a class from the class path. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** Reads and parses a class from the class path, with the given ClassReader flags. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }
}
