// Stand-in for bglib's decoded STREAM attribute values (ability, gem socket and history streams).
package dev.bnjc.bglib.stream.object;

public interface StreamObject {
}
