// Stand-in for Minecraft 1.21.3's net.minecraft.entity.Entity (intermediary class_1297).
package net.minecraft;

public abstract class class_1297 {
    protected class_1937 world;
    public double x, y, z;
    public float yaw, pitch;
    public class_2561 customName;
    public int air = 300;
    /** The block the entity looks at (the crosshair block), set with {@link #lookAt}. */
    public class_2338 lookTarget;
    private final class_1299 type;

    protected class_1297(class_1299 type, class_1937 world) { this.type = type; this.world = world; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public float method_36454() { return yaw; }

    public class_1937 method_37908() { return world; }

    public void setWorld(class_1937 w) { world = w; }

    public class_1299 method_5864() { return type; }

    /** Drawn with an outline (the glowing effect); nothing glows here unless told to. */
    public boolean method_5851() { return false; }

    /** The colour of the entity's team (white without a team). */
    public int method_22861() { return 0xFFFFFF; }

    /** Air left (300 = full; underwater it runs down). */
    public int method_5669() { return air; }

    public int method_5748() { return 300; }

    public boolean method_16914() { return customName != null; }

    public class_2561 method_5797() { return customName; }

    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public class_243 method_33571() { return new class_243(x, y + 1.62, z); }

    public float method_5739(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Turns to face the centre of the block and makes it the crosshair block. */
    public void lookAt(class_2338 pos) {
        lookTarget = pos;
        class_243 eye = method_33571();
        double dx = pos.method_10263() + 0.5 - eye.field_1352, dy = pos.method_10264() + 0.5 - eye.field_1351,
                dz = pos.method_10260() + 0.5 - eye.field_1350;
        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    /** The looked-at block if within reach, else a miss at the end of the line of sight. */
    public class_239 method_5745(double max, float tickDelta, boolean fluids) {
        class_243 eye = method_33571();
        if (lookTarget != null) {
            class_243 c = new class_243(lookTarget.method_10263() + 0.5, lookTarget.method_10264() + 0.5, lookTarget.method_10260() + 0.5);
            if (c.method_1028(eye.field_1352, eye.field_1351, eye.field_1350) <= max * max) return new class_3965(c, lookTarget, false);
        }
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        class_243 end = new class_243(eye.field_1352 - Math.sin(yr) * Math.cos(pr) * max, eye.field_1351 - Math.sin(pr) * max,
                eye.field_1350 + Math.cos(yr) * Math.cos(pr) * max);
        return new class_3965(end, new class_2338((int) Math.floor(end.field_1352), (int) Math.floor(end.field_1351), (int) Math.floor(end.field_1350)), true);
    }
}
