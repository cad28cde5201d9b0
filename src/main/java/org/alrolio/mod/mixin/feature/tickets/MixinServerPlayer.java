/*
 * Adds to each class_3222 a HashSet of ship ids behind PlayerKnownShipsDuck, so adding an id twice
 * keeps one entry. StagedShipAssemblerTest finds the assembled ship known to the player after
 * completion.
 */
package org.alrolio.mod.mixin.feature.tickets;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_3222;
import org.alrolio.mod.mixinducks.feature.tickets.PlayerKnownShipsDuck;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_3222.class)
public abstract class MixinServerPlayer implements PlayerKnownShipsDuck {
    @Unique
    private final Set<Long> vs$knownShips = new HashSet<>();

    @Override
    public void vs_addKnownShip(long shipId) {
        vs$knownShips.add(shipId);
    }

    @Override
    public boolean vs_isKnownShip(long shipId) {
        return vs$knownShips.contains(shipId);
    }
}
