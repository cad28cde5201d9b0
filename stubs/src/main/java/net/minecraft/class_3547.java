// Stand-in for Minecraft's BlockLightSectionStorage (intermediary class_3547).
package net.minecraft;

public class class_3547 extends class_3560 {}
