// Stand-in for Fabric Loader's net.fabricmc.api.Environment (marks client-only code; no effect here).
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}
