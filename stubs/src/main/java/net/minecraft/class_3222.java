// Stand-in for Minecraft's ServerPlayer (intermediary class_3222): a player the level lists; mixins add to it.
package net.minecraft;

public class class_3222 {}
