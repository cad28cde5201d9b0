/*
 * Produces light layers for ship sections by sampling, for each cell, the world light at the
 * position that cell currently occupies in the world. It keeps those layers current as world light
 * changes or ships move. buildBlockLayer computes a layer and stores it in CACHE.
 * onWorldLightUpdate and tick push section keys into PENDING, and drainBudget later removes a
 * bounded batch, evicts their CACHE entries and marks the sections for re-render, so the next
 * layer request rebuilds them. PENDING is locked on its own monitor, separate from the class
 * monitor held by buildBlockLayer and invalidate.
 */
package org.alrolio.mod.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.class_1944;
import net.minecraft.class_2804;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_638;

import org.alrolio.core.api.ships.ClientShip;
import org.alrolio.core.internal.world.VsiClientShipWorld;
import org.alrolio.mod.common.VSGameUtilsKt;

public final class ShipWorldLight {
    private ShipWorldLight() {}

    // Max age of a cached light layer before we rebuild it.
    private static final long REFRESH_MS = 200;
    // How many sections to re-light per client tick (keeps frame cost bounded).
    private static final int BUDGET_PER_TICK = 96;
    /**
     * Movement is checked only on ticks where tickCounter is a multiple of this, so every 4th
     * tick.
     */
    private static final int MOVE_RELIGHT_INTERVAL = 4;
    /**
     * Squared distance the render-AABB centre must move before a whole-ship relight; 0.25 means
     * more than 0.5 blocks, e.g. a shift of (0.3, 0.3, 0) gives 0.18 and does not trigger.
     */
    private static final double MOVE_THRESHOLD_SQ = 0.25;

    /**
     * Supplies the world layer for a world section key; a null result is treated by
     * buildBlockLayer as zero light.
     */
    @FunctionalInterface
    public interface WorldLayerFetcher {
        class_2804 get(long sectionPos);
    }

    /**
     * Immutable cache entry pairing a built layer with the wall-clock millisecond time it was
     * built, used for the REFRESH_MS age check.
     */
    private static final class Cached {
        final class_2804 layer;
        final long ts;

        Cached(class_2804 layer, long ts) {
            this.layer = layer;
            this.ts = ts;
        }
    }

    // Persistent across frames; guarded by the class lock.
    private static final Long2ObjectOpenHashMap<Cached> CACHE = new Long2ObjectOpenHashMap<>();

    /**
     * Builds (or returns a fresh cached) block light layer for the ship section at sectionPos.
     * Every cell takes the maximum of the world light at its transformed world position and the
     * section's own light.
     */
    public static synchronized class_2804 buildBlockLayer(class_638 level,
            long sectionPos,
            class_2804 original,
            WorldLayerFetcher worldFetch) {
        final long now = System.currentTimeMillis();
        final Cached cached = CACHE.get(sectionPos);
        // An entry younger than REFRESH_MS is returned as-is even if world light changed
        // meanwhile, unless invalidate removed it; e.g. built at 1000 ms and requested at 1150 ms
        // gives 150 < 200, so it is reused.
        if (cached != null && now - cached.ts < REFRESH_MS) {
            return cached.layer;
        }

        final int sx = class_4076.method_18686(sectionPos);
        final int sy = class_4076.method_18689(sectionPos);
        final int sz = class_4076.method_18690(sectionPos);

        // The ship lookup uses only the section's x and z, so every section in a column resolves
        // to the same ship.
        final ClientShip ship = VSGameUtilsKt.getShipManagingPos(level, sx, sz);
        if (ship == null) return original; // not one of our ship sections – leave vanilla untouched

        final org.joml.Matrix4dc shipToWorld = ship.getRenderTransform().getShipToWorld();

        final class_2804 out = new class_2804(); // zero-filled
        // Per-call cache of fetched world layers (missing layers are cached as null too).
        final Long2ObjectOpenHashMap<class_2804> worldLayerCache = new Long2ObjectOpenHashMap<>();
        final org.joml.Vector3d tmp = new org.joml.Vector3d();

        // Shifting section coordinates left by 4 gives the section's first block, e.g. sx = 3
        // gives baseX = 48, so cell x = 5 is sampled at 53.5 in ship space.
        final int baseX = sx << 4;
        final int baseY = sy << 4;
        final int baseZ = sz << 4;

        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    // Transform the block CENTRE (+0.5) into world space.
                    shipToWorld.transformPosition(baseX + x + 0.5, baseY + y + 0.5, baseZ + z + 0.5, tmp);

                    final int wx = class_3532.method_15357(tmp.x);
                    final int wy = class_3532.method_15357(tmp.y);
                    final int wz = class_3532.method_15357(tmp.z);

                    // Neighbouring ship cells usually land in the same world section, so the key
                    // is computed per cell but its layer is fetched at most once per call.
                    final long worldSection = class_4076.method_18685(
                            class_4076.method_18675(wx),
                            class_4076.method_18675(wy),
                            class_4076.method_18675(wz));
                    class_2804 worldLayer = worldLayerCache.get(worldSection);
                    // A null from get is ambiguous, so containsKey separates "not fetched yet"
                    // from "fetched and missing", which stops repeat fetches for absent layers.
                    if (worldLayer == null && !worldLayerCache.containsKey(worldSection)) {
                        worldLayer = worldFetch.get(worldSection);
                        worldLayerCache.put(worldSection, worldLayer);
                    }

                    // The & 15 keeps the low four bits as the in-section offset, which also holds
                    // for negatives: wx = -3 gives 13, the matching cell of section -1.
                    final int worldBlock = worldLayer == null
                            ? 0
                            : worldLayer.method_12139(wx & 15, wy & 15, wz & 15);
                    // A null original contributes zero, so the cell then takes only world light.
                    final int ownBlock = original == null ? 0 : original.method_12139(x, y, z);

                    // Taking the maximum means the section never drops below its own light; world
                    // light can only raise it.
                    final int value = Math.max(worldBlock, ownBlock);
                    // out starts zero-filled, so zero values need no write.
                    if (value != 0) {
                        out.method_12145(x, y, z, value);
                    }
                }
            }
        }

        // Only layers for ship-managed sections are cached; the early return of original above
        // stores nothing.
        CACHE.put(sectionPos, new Cached(out, now));
        return out;
    }

    /**
     * Drops the cached layer so the next buildBlockLayer call for this section rebuilds it
     * regardless of age.
     */
    public static synchronized void invalidate(long sectionPos) {
        CACHE.remove(sectionPos);
    }

    // --- Incremental refresh (client tick) --------------------------------------------------

    private static final LongLinkedOpenHashSet PENDING = new LongLinkedOpenHashSet();
    /**
     * Last recorded render-AABB centre per ship id as {x, y, z}, updated in place only when a move
     * past the threshold triggers a relight.
     */
    private static final Long2ObjectOpenHashMap<double[]> LAST_POS = new Long2ObjectOpenHashMap<>();
    /**
     * Counts tick calls; only its value modulo MOVE_RELIGHT_INTERVAL is used.
     */
    private static int tickCounter = 0;

    /**
     * PENDING is a set, so a section queued again before it is drained appears once and keeps its
     * earlier place in the queue.
     */
    private static void enqueue(long sectionPos) {
        synchronized (PENDING) {
            PENDING.add(sectionPos);
        }
    }

    /**
     * Handles a block light change in a world section. Find ships whose AABB overlaps the updated
     * world section (with a one-block margin), then queue the ship sections in its footprint.
     */
    public static void onWorldLightUpdate(class_638 level, class_1944 layer, class_4076 worldSection) {
        if (layer != class_1944.field_9282) return; // block light only
        final VsiClientShipWorld shipWorld = VSGameUtilsKt.getShipObjectWorld(level);
        if (shipWorld == null) return;

        // The world section's bounds span 16 blocks on each axis from its minimum corner.
        final double secMinX = worldSection.method_19527();
        final double secMinY = worldSection.method_19528();
        final double secMinZ = worldSection.method_19529();
        final double secMaxX = secMinX + 16;
        final double secMaxY = secMinY + 16;
        final double secMaxZ = secMinZ + 16;

        for (final ClientShip ship : shipWorld.getLoadedShips_2()) {
            final org.joml.primitives.AABBdc aabb = ship.getRenderAABB();
            if (aabb == null) continue;
            // Each axis is an overlap test with a one-block margin: a ship whose AABB ends exactly
            // at secMinX - 1 still counts, one ending below that is skipped.
            if (aabb.maxX() < secMinX - 1 || aabb.minX() > secMaxX + 1) continue;
            if (aabb.maxY() < secMinY - 1 || aabb.minY() > secMaxY + 1) continue;
            if (aabb.maxZ() < secMinZ - 1 || aabb.minZ() > secMaxZ + 1) continue;
            enqueueAffectedSections(ship, secMinX, secMinY, secMinZ, secMaxX, secMaxY, secMaxZ);
        }
    }

    /**
     * Maps a world-space box into ship space and queues every ship section it may touch, limited
     * to the ship's own section range.
     */
    private static void enqueueAffectedSections(ClientShip ship,
            double wMinX, double wMinY, double wMinZ,
            double wMaxX, double wMaxY, double wMaxZ) {
        final org.joml.primitives.AABBic sb = ship.getShipAABB();
        if (sb == null) return;
        final org.joml.Matrix4dc worldToShip = ship.getRenderTransform().getWorldToShip();

        // Transform the 8 corners of the world section into ship space; use the bounding ship-AABB.
        double sMinX = Double.MAX_VALUE, sMinY = Double.MAX_VALUE, sMinZ = Double.MAX_VALUE;
        double sMaxX = -Double.MAX_VALUE, sMaxY = -Double.MAX_VALUE, sMaxZ = -Double.MAX_VALUE;
        org.joml.Vector3d t = new org.joml.Vector3d();
        // The three low bits of i pick min or max per axis, so i = 0..7 covers all corners; e.g. i
        // = 5 (binary 101) is (max x, min y, max z). Because the transform can rotate, the
        // ship-space box is the bounds of all eight transformed corners.
        for (int i = 0; i < 8; i++) {
            double cx = (i & 1) == 0 ? wMinX : wMaxX;
            double cy = (i & 2) == 0 ? wMinY : wMaxY;
            double cz = (i & 4) == 0 ? wMinZ : wMaxZ;
            worldToShip.transformPosition(cx, cy, cz, t);
            if (t.x < sMinX) sMinX = t.x;
            if (t.y < sMinY) sMinY = t.y;
            if (t.z < sMinZ) sMinZ = t.z;
            if (t.x > sMaxX) sMaxX = t.x;
            if (t.y > sMaxY) sMaxY = t.y;
            if (t.z > sMaxZ) sMaxZ = t.z;
        }

        // Expand by one block, then clamp to the ship's own section range.
        final int minCx = Math.max(class_4076.method_18675(class_3532.method_15357(sMinX) - 1), class_4076.method_18675(sb.minX()));
        final int minCy = Math.max(class_4076.method_18675(class_3532.method_15357(sMinY) - 1), class_4076.method_18675(sb.minY()));
        final int minCz = Math.max(class_4076.method_18675(class_3532.method_15357(sMinZ) - 1), class_4076.method_18675(sb.minZ()));
        // The max side is rounded with method_15384 and the min side with method_15357 before the
        // one-block pad; if clamping leaves min above max, the loops below queue nothing.
        final int maxCx = Math.min(class_4076.method_18675(class_3532.method_15384(sMaxX) + 1), class_4076.method_18675(sb.maxX()));
        final int maxCy = Math.min(class_4076.method_18675(class_3532.method_15384(sMaxY) + 1), class_4076.method_18675(sb.maxY()));
        final int maxCz = Math.min(class_4076.method_18675(class_3532.method_15384(sMaxZ) + 1), class_4076.method_18675(sb.maxZ()));

        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cy = minCy; cy <= maxCy; cy++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    enqueue(class_4076.method_18685(cx, cy, cz));
                }
            }
        }
    }

    /**
     * Queues every section inside the ship's AABB, used when the whole ship has moved.
     */
    private static void enqueueAllShipSections(ClientShip ship) {
        final org.joml.primitives.AABBic sb = ship.getShipAABB();
        if (sb == null) return;
        final int minCx = class_4076.method_18675(sb.minX());
        final int minCy = class_4076.method_18675(sb.minY());
        final int minCz = class_4076.method_18675(sb.minZ());
        final int maxCx = class_4076.method_18675(sb.maxX());
        final int maxCy = class_4076.method_18675(sb.maxY());
        final int maxCz = class_4076.method_18675(sb.maxZ());
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cy = minCy; cy <= maxCy; cy++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    enqueue(class_4076.method_18685(cx, cy, cz));
                }
            }
        }
    }

    /**
     * Called once per client tick: re-detect moving ships and drain a bounded number of queued
     * ship sections, invalidating their cache and triggering a re-render.
     */
    public static void tick(class_638 level) {
        tickCounter++;
        // Movement sampling runs only on every MOVE_RELIGHT_INTERVAL-th tick, while the drain
        // below runs on each tick.
        if (tickCounter % MOVE_RELIGHT_INTERVAL == 0) {
            final VsiClientShipWorld shipWorld = VSGameUtilsKt.getShipObjectWorld(level);
            if (shipWorld != null) {
                for (final ClientShip ship : shipWorld.getLoadedShips_2()) {
                    final org.joml.primitives.AABBdc aabb = ship.getRenderAABB();
                    if (aabb == null) continue;
                    final double cx = (aabb.minX() + aabb.maxX()) * 0.5;
                    final double cy = (aabb.minY() + aabb.maxY()) * 0.5;
                    final double cz = (aabb.minZ() + aabb.maxZ()) * 0.5;

                    final double[] last = LAST_POS.get(ship.getId());
                    // A ship seen for the first time only records its centre; it is not relit
                    // until a later check finds it has moved.
                    if (last == null) {
                        LAST_POS.put(ship.getId(), new double[]{cx, cy, cz});
                        continue;
                    }
                    final double dx = cx - last[0];
                    final double dy = cy - last[1];
                    final double dz = cz - last[2];
                    if (dx * dx + dy * dy + dz * dz > MOVE_THRESHOLD_SQ) {
                        enqueueAllShipSections(ship);
                        // The stored centre is reset only after a relight, so slow drift
                        // accumulates until it passes the threshold.
                        last[0] = cx;
                        last[1] = cy;
                        last[2] = cz;
                    }
                }
            }
        }

        drainBudget(level);
    }

    /**
     * Copies up to BUDGET_PER_TICK keys out of PENDING while holding its lock, then does the
     * invalidation and re-render after releasing it, so the lock is held only for the copy.
     */
    private static void drainBudget(class_638 level) {
        final long[] batch;
        synchronized (PENDING) {
            // With 200 pending, n = 96 this tick and 104 remain for following ticks.
            final int n = Math.min(BUDGET_PER_TICK, PENDING.size());
            if (n == 0) return;
            batch = new long[n];
            // The linked set iterates in insertion order, so the oldest queued sections are
            // drained first.
            final LongIterator it = PENDING.iterator();
            for (int i = 0; i < n; i++) {
                batch[i] = it.nextLong();
                it.remove();
            }
        }
        final boolean sodium = org.alrolio.mod.mixin.ValkyrienCommonMixinConfigPlugin.getVSRenderer()
                == org.alrolio.mod.compat.VSRenderer.SODIUM;
        // Evicting before marking means a layer request from the re-render rebuilds instead of
        // reusing a cached entry younger than REFRESH_MS.
        for (final long sec : batch) {
            invalidate(sec);
            // Mark the section dirty; with Sodium also schedule an explicit rebuild.
            final int cx = class_4076.method_18686(sec);
            final int cy = class_4076.method_18689(sec);
            final int cz = class_4076.method_18690(sec);
            level.method_18113(cx, cy, cz);
            if (sodium) {
                org.alrolio.mod.compat.SodiumCompat.scheduleRebuild(level, cx, cy, cz, false);
            }
        }
    }
}
