// Stand-in for AutoConfig's me.shedaniel.autoconfig.ConfigData (marks a config class).
package me.shedaniel.autoconfig;

public interface ConfigData {
}
