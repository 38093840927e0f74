// Stand-in for bglib's dev.bnjc.bglib.BGIField: named BGI attributes; an attribute's key is name().hashCode().
package dev.bnjc.bglib;

public enum BGIField {
    ITEM_ID, REVISION_ID, TIER, RARITY, GEM_COLOR, CORRUPTION, ADDS_CORRUPTION, ABILITY, GEM_SOCKETS,
    HSTRY_DEFENSE, HSTRY_MOVEMENT_SPEED, HSTRY_KNOCKBACK_RESISTANCE
}
