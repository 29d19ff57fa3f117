/*
 * Stand-in of Minecraft 1.20.1's Entity, for running the mod here without the game.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/**
 * Something in a level: its kind, id, position and the entity it rides. Any kind can be created
 * directly (a horse to ride, say); here it does not move or tick.
 */
public class Entity {
    private final EntityType<?> type;
    private final UUID uuid;
    private final RandomSource random = RandomSource.m_216327_();
    private Level level;
    private double x;
    private double y;
    private double z;
    private Entity vehicle;

    /** An entity of {@code type} in {@code level}, with a random id. */
    public Entity(EntityType<?> type, Level level) {
        this(type, level, UUID.randomUUID());
    }

    /** An entity of {@code type} in {@code level} with the given id. */
    protected Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    /** Stand-in only: moves the entity to another level (a change of dimension). */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getType. */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** level: the level the entity is in. */
    public Level m_9236_() {
        return level;
    }

    /** getX. */
    public double m_20185_() {
        return x;
    }

    /** getY. */
    public double m_20186_() {
        return y;
    }

    /** getZ. */
    public double m_20189_() {
        return z;
    }

    /** getBbHeight: the entity's height in blocks. */
    public float m_20206_() {
        return type.height();
    }

    /** getRandom: this entity's source of random numbers. */
    public RandomSource m_217043_() {
        return random;
    }

    /** getVehicle: what this entity rides, or null. */
    public Entity m_20202_() {
        return vehicle;
    }

    /** startRiding: rides {@code vehicle} (leaving any other); false for itself or null. */
    public boolean m_20329_(Entity vehicle) {
        if (vehicle == null || vehicle == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    /** stopRiding: gets off whatever this entity rides. */
    public void m_8127_() {
        vehicle = null;
    }

    /** getName: the kind's name, e.g. "Horse". */
    public Component m_5446_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        StringBuilder name = new StringBuilder();
        for (String word : (id == null ? "entity" : id.m_135815_()).split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.m_237113_(name.toString());
    }
}
