// Stand-in for Mod Menu's com.terraformersmc.modmenu.api.ModMenuApi (the `modmenu` entrypoint).
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The mod's config screen; by default none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
