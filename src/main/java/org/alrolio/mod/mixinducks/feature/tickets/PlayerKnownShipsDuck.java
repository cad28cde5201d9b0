package org.alrolio.mod.mixinducks.feature.tickets;

/**
 * The ships a server player has been told of.
 */
public interface PlayerKnownShipsDuck {
    void vs_addKnownShip(long shipId);

    boolean vs_isKnownShip(long shipId);
}
