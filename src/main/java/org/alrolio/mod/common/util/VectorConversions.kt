/*
 * Turns a block position into a JOML double vector with the same x, y and z.
 */
package org.alrolio.mod.common.util

import net.minecraft.class_2338
import org.joml.Vector3d

fun class_2338.toJOMLD(): Vector3d = Vector3d(method_10263().toDouble(), method_10264().toDouble(), method_10260().toDouble())
