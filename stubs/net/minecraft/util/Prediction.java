// Stand-in for Minecraft's Prediction: whether a client already predicted an inventory change (passed through only).
package net.minecraft.util;

public enum Prediction { NONE, PREDICTED }
