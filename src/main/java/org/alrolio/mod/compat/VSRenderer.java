/*
 * The renderers getVSRenderer tells apart: Sodium when it is loaded, otherwise vanilla.
 */
package org.alrolio.mod.compat;

public enum VSRenderer {
    VANILLA,
    SODIUM
}
