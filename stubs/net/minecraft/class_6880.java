// Stand-in for Minecraft 1.21.3's net.minecraft.registry.entry.RegistryEntry (intermediary class_6880).
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    /**
     * Minecraft's of(value) takes no key.
     */
    static <T> class_6880<T> of(T value, class_5321<T> key) {
        return new class_6880<>() {
            public T comp_349() { return value; }

            public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        };
    }
}
