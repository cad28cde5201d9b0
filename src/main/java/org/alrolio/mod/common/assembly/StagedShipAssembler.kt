/*
 * Builds a new ship from a set of world or ship blocks across several server ticks instead of all
 * at once. assembleToShipFull creates a static shell ship high above the source, tickets the
 * chunks its blocks will occupy and queues a Job. tick then moves each job forward: wait for those
 * chunks to tick and the ship to load, move the blocks and teleport the ship onto the source
 * position, let its transform settle, correct any remaining offset, and finish after a collision
 * grace period. All jobs live in the shared jobs list, which isLocked and isStagingShip read. The
 * Handle's state and future, the lifecycle listener and quarantine packets report each phase.
 */
package org.alrolio.mod.common.assembly

import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.max

import org.joml.Quaterniond
import org.joml.RoundingMode
import org.joml.Vector3d
import org.joml.Vector3i
import org.alrolio.core.api.ships.LoadedServerShip
import org.alrolio.core.api.ships.ServerShip
import org.alrolio.core.impl.game.ships.ShipData
import org.alrolio.mod.common.dimensionId
import org.alrolio.mod.common.getLoadedShipManagingPos
import org.alrolio.mod.common.playerWrapper
import org.alrolio.mod.common.getShipManagingPos
import org.alrolio.mod.common.shipObjectWorld
import org.alrolio.mod.common.getVsCore
import org.alrolio.mod.common.yRange
import org.alrolio.mod.common.isTickingChunk
import org.alrolio.mod.common.networking.PacketAssemblyShipRenderQuarantine
import org.alrolio.mod.common.util.toJOMLD
import org.alrolio.mod.mixinducks.feature.tickets.PlayerKnownShipsDuck
import org.alrolio.mod.util.logger

import net.minecraft.class_1923
import net.minecraft.class_2338
import net.minecraft.class_3218
import net.minecraft.class_3230

/**
 * Holds every job as process-wide state, so every entry point and tick share one queue.
 */
object StagedShipAssembler {
    private val LOGGER by logger()
    /**
     * Ticket type used to keep the target chunks loaded, ordered by the long that method_8324
     * returns for a chunk position.
     */
    private val CHUNK_TICKET: class_3230<class_1923> = class_3230.method_14291(
        "alrolio:staged_assembly",
        Comparator.comparingLong<class_1923> { it.method_8324() },
    )
    /**
     * Radius passed with every ticket add and remove; the two calls must use the same value.
     */
    private const val CHUNK_TICKET_RADIUS = 1
    /**
     * Value handed to ShipData.onSetBlock for the anchor on install and again on removal, so the
     * two calls mirror each other.
     */
    private const val LIFECYCLE_ANCHOR_MASS = 1.0
    /**
     * A settle that has not already converged waits at least this many ticks after the settle
     * started.
     */
    private const val TRANSFORM_SETTLE_MIN_TICKS = 5
    /**
     * After this many settle ticks the correction runs even if the transform is still moving.
     */
    private const val TRANSFORM_SETTLE_MAX_TICKS = 8
    /**
     * Largest distance between the target and actual world centre, and largest tick-to-tick change
     * of that delta, still counted as settled or stable.
     */
    private const val TRANSFORM_SETTLE_EPSILON = 1.0E-4
    /**
     * Largest gap between positionInShip and the centre of mass, and largest tick-to-tick change
     * of that gap, still counted as settled or stable.
     */
    private const val POSITION_IN_SHIP_EPSILON = 0.05

    /**
     * Jobs stay here from creation until advance returns true or throws, including the post-commit
     * grace window after the future has completed.
     */
    private val jobs = mutableListOf<Job>()

    /**
     * Progress reported through Handle.state; COMPLETED, CANCELLED and FAILED are the terminal
     * values.
     */
    enum class State {
        CREATED,
        WAITING_FOR_CHUNKS,
        WAITING_FOR_SHIP_LOAD,
        COMMITTING,
        WAITING_FOR_CHUNK_RESTART,
        WAITING_FOR_TRANSFORM_SETTLE,
        COMPLETED,
        CANCELLED,
        FAILED,
    }

    /**
     * Caller-side view of one job: id, the shell ship id once the ship exists, and the result
     * future.
     */
    class Handle(val id: UUID) {
        /**
         * Completes with the moved ship and both centres, completes exceptionally on failure or
         * timeout, and is cancelled when cancel is honoured.
         */
        val future = CompletableFuture<ShipAssembler.AssembleContext>()

        /**
         * Volatile, so a thread other than the one running tick sees the latest value.
         */
        @Volatile
        var state: State = State.CREATED
            internal set

        /**
         * Stays null if validation fails before the shell ship is created.
         */
        @Volatile
        var shipId: Long? = null
            internal set

        /**
         * Copied from Job.waitTicks at the start of each advance, so it stops growing once blocks
         * have moved.
         */
        @Volatile
        var waitedTicks: Int = 0
            internal set
    }

    /**
     * Phases sent to the listener; COMMIT_STARTED and the terminal phases also drive
     * render-quarantine packets.
     */
    enum class LifecyclePhase {
        COMMIT_STARTED,
        REVEAL_STARTED,
        COMPLETED,
        CANCELLED,
        FAILED,
    }

    /**
     * watchPos is the job's anchor for commit, reveal and completion events, and null for cancel
     * and for most failures.
     */
    data class LifecycleEvent(
        val handleId: UUID,
        val shipId: Long?,
        val phase: LifecyclePhase,
        val reason: String? = null,
        val watchPos: class_2338? = null,
    )

    /**
     * Exceptions thrown by this listener are logged and swallowed by notifyLifecycle, so they
     * never abort a job.
     */
    fun interface LifecycleListener {
        fun onEvent(event: LifecycleEvent)
    }

    /**
     * createYOffset lifts the shell above the source centre. timeoutTicks bounds the pre-commit
     * wait. emptyChunkSettleTicks is how many consecutive ticking ticks are needed beyond the
     * first. useGeometricCenter picks the placement rule. The grace period delays removal of the
     * job and of its chunk tickets.
     */
    data class Options @JvmOverloads constructor(
        val createYOffset: Int = 512,
        val timeoutTicks: Int = 200,
        val emptyChunkSettleTicks: Int = 1,
        val useGeometricCenter: Boolean = true,
        val postCommitCollisionGraceTicks: Int = 20,
        val releaseStaticOnCompletion: Boolean = true,
        val lifecycleListener: LifecycleListener? = null,
    )

    /**
     * Bounds, centres, source ship and scale worked out once from the source blocks and copied
     * into the Job.
     */
    private data class PreparedAssembly(
        val minB: class_2338,
        val maxB: class_2338,
        val fromCenter: Vector3d,
        val fromShip: ServerShip?,
        val oldScale: Double,
        val worldOldCenter: Vector3d,
    )

    /**
     * Returns a Handle in every case; any validation or setup error is reported through the
     * Handle's state, the listener and its future, never thrown to the caller.
     */
    @JvmStatic
    @JvmOverloads
    fun assembleToShipFull(
        level: class_3218,
        blocks: Set<class_2338>,
        scale: Double = 1.0,
        options: Options = Options(),
    ): Handle {
        val handle = Handle(UUID.randomUUID())
        try {
            // Each position is passed through method_10062, and blocks whose current state fails
            // isValidShipBlock are dropped before the empty check.
            val acceptedBlocks = blocks
                .asSequence()
                .map(class_2338::method_10062)
                .filter { ShipAssembler.isValidShipBlock(level.method_8320(it)) }
                .toSet()
            // An empty result throws into the catch below, so the handle ends FAILED with shipId
            // still null.
            require(acceptedBlocks.isNotEmpty()) { "Staged assembly received no valid blocks" }

            // Creates the shell ship, anchor and tickets; if it throws, createJob has already
            // undone them.
            val job = createJob(level, acceptedBlocks, scale, options, handle)
            jobs += job
            // The job is added before the state is set, so the first tick that sees it treats it
            // as waiting for chunks.
            handle.state = State.WAITING_FOR_CHUNKS
            LOGGER.info(
                "Started staged assembly {} for {} blocks into ship {} using {} target chunks",
                handle.id,
                acceptedBlocks.size,
                job.toShip.id,
                job.targetChunks.size,
            )
        } catch (t: Throwable) {
            // No Job exists on this path, so the Options-based notifyLifecycle is used and no
            // quarantine packet is sent.
            handle.state = State.FAILED
            notifyLifecycle(options, handle, LifecyclePhase.FAILED, t.message)
            handle.future.completeExceptionally(t)
        }
        return handle
    }

    /**
     * Convenience form that exposes only the ship; cancellation and failure pass through the
     * mapped future.
     */
    @JvmStatic
    @JvmOverloads
    fun assembleToShip(level: class_3218, blocks: Set<class_2338>, scale: Double = 1.0, options: Options = Options()): CompletableFuture<ServerShip> =
        assembleToShipFull(level, blocks, scale, options).future.thenApply { it.serverShip }

    /**
     * Call once per tick for each level; jobs from other dimensions are skipped, so each job only
     * advances on its own level's tick.
     */
    @JvmStatic
    fun tick(level: class_3218) {
        if (jobs.isEmpty()) return
        // A copy, so a listener or future callback that starts a job does not break the walk.
        // Jobs started here are first advanced on the next tick.
        for (job in jobs.toList()) {
            if (job.dimension != level.method_27983()) continue
            try {
                // advance returns true once the job is finished or cancelled, and only then is it
                // dropped.
                if (advance(level, job)) jobs.remove(job)
            } catch (t: Throwable) {
                // Any throw, timeouts included, fails the handle, aborts the job and removes it.
                LOGGER.error("Staged assembly {} failed", job.handle.id, t)
                fail(level, job, t)
                jobs.remove(job)
            }
        }
    }

    /**
     * True while a same-dimension job has not moved its blocks yet and pos, keyed by method_10063,
     * is one of its source blocks.
     */
    @JvmStatic
    fun isLocked(level: class_3218, pos: class_2338): Boolean =
        jobs.any { it.dimension == level.method_27983() && !it.blocksMoved && pos.method_10063() in it.lockedSources }

    /**
     * True from job creation until the post-commit grace period ends, because suppressCollision
     * starts true.
     */
    @JvmStatic
    fun isStagingShip(shipId: Long): Boolean =
        jobs.any { it.toShip.id == shipId && it.suppressCollision }

    /**
     * Only sets a flag. advance honours it on its next run, and only if blocks have not moved yet;
     * after that the job runs to completion.
     */
    @JvmStatic
    fun cancel(handle: Handle): Boolean {
        // Matches by identity, so a Handle that is equal but is not the same object is not found.
        val job = jobs.firstOrNull { it.handle === handle } ?: return false
        job.cancelled = true
        return true
    }

    /**
     * Creates the shell ship first and undoes every side effect on failure before rethrowing.
     */
    private fun createJob(
        level: class_3218,
        blocks: Set<class_2338>,
        scale: Double,
        options: Options,
        handle: Handle,
    ): Job {
        val prepared = prepare(level, blocks)
        val shipObjectWorld = level.shipObjectWorld
        // Shell position is the floored world centre of the source raised by createYOffset, e.g.
        // centre (10.5, 64.5, -3.2) with offset 512 gives block (10, 576, -4).
        val shellBlock = Vector3i(prepared.worldOldCenter, RoundingMode.FLOOR).add(0, options.createYOffset, 0)
        // Scale multiplies the requested scale by the source ship's scale, and the shell starts
        // static so it cannot move before blocks arrive.
        val toShip = shipObjectWorld.createNewShipAtBlock(
            shellBlock,
            false,
            scale * prepared.oldScale,
            level.dimensionId,
        ).also { it.isStatic = true }
        handle.shipId = toShip.id

        // Assigned before the anchor and tickets are installed, so a throw from either still
        // triggers cleanup.
        var releaseOnFailure: Job? = null
        try {
            // Target positions are laid out around the centre block of the new ship's chunk claim.
            val targetCenter = toShip.chunkClaim.getCenterBlockCoordinates(level.yRange, Vector3i())
            val targetChunks = getTargetChunks(blocks, prepared.minB, prepared.maxB, targetCenter)
            // Uses whichever block the set iterates first; it maps to a real target position, so
            // commit later places a moved block where the anchor sat.
            val anchor = blocks.first().toTargetPos(prepared.minB, prepared.maxB, targetCenter)
            return Job(
                level = level,
                dimension = level.method_27983(),
                blocks = blocks,
                minB = prepared.minB,
                maxB = prepared.maxB,
                fromCenter = prepared.fromCenter,
                fromShip = prepared.fromShip,
                oldScale = prepared.oldScale,
                worldOldCenter = prepared.worldOldCenter,
                scale = scale,
                toShip = toShip,
                targetCenter = targetCenter,
                targetChunks = targetChunks,
                anchor = anchor,
                handle = handle,
                options = options,
            ).also {
                releaseOnFailure = it
                installLifecycleAnchor(it)
                ticketTargetChunks(level, it)
            }
        } catch (t: Throwable) {
            // releaseTargetChunks only undoes tickets already recorded, and removeLifecycleAnchor
            // does nothing unless the anchor was marked installed.
            releaseOnFailure?.let {
                releaseTargetChunks(level, it)
                removeLifecycleAnchor(it)
            }
            // Deletes the shell only if it is still registered.
            if (shipObjectWorld.allShips.getById(toShip.id) != null) {
                shipObjectWorld.deleteShip(toShip)
            }
            throw t
        }
    }

    /**
     * Works out the source bounds, centre, owning ship and effective scale.
     */
    private fun prepare(level: class_3218, blocks: Set<class_2338>): PreparedAssembly {
        val (minB, maxB) = ShipAssembler.findMinAndMax(blocks)
        val oldMin = minB.toJOMLD()
        val oldMax = maxB.toJOMLD()
        // Centre is min + (max - min + 1) / 2, the middle of the block cells, e.g. min (0,64,0)
        // and max (3,65,1) give (2, 65, 1).
        val fromCenter = oldMax.get(Vector3d()).sub(oldMin).add(1.0, 1.0, 1.0).div(2.0).add(oldMin)
        // A loaded managing ship is preferred; otherwise any managing ship is used, and null means
        // the blocks are in the world.
        val fromShip = level.getLoadedShipManagingPos(fromCenter) ?: level.getShipManagingPos(fromCenter)
        // Only the x scaling is read, so a uniform scale is assumed.
        val oldScale = fromShip?.transform?.scaling?.x() ?: 1.0
        val worldOldCenter = fromShip?.shipToWorld?.transformPosition(fromCenter.get(Vector3d()))
            ?: fromCenter.get(Vector3d())
        return PreparedAssembly(minB, maxB, fromCenter, fromShip, oldScale, worldOldCenter)
    }

    /**
     * Runs one step of the job's state machine and returns true when the job can be removed from
     * jobs.
     */
    private fun advance(level: class_3218, job: Job): Boolean {
        val handle = job.handle
        handle.waitedTicks = job.waitTicks

        // The post-commit branch comes first, so cancellation and timeout no longer apply once
        // blocks have moved.
        if (job.blocksMoved) {
            // Set only by the move callback or by completion, so until then the job waits here
            // with no timeout.
            if (!job.chunkUpdatesRestarted) {
                handle.state = State.WAITING_FOR_CHUNK_RESTART
                return false
            }
            // While a settle is pending, nothing below runs until advanceTransformSettle reports
            // that correction and completion are done.
            job.pendingCompletion?.let { pending ->
                handle.state = State.WAITING_FOR_TRANSFORM_SETTLE
                // If the ship is not loaded this tick, the settle check waits without counting it.
                val loadedShip = level.shipObjectWorld.loadedShips.getById(job.toShip.id) ?: return false
                if (!advanceTransformSettle(level, job, loadedShip, pending)) return false
            }
            // Even after completion the job stays listed until the grace tick, so isStagingShip
            // stays true and the chunk tickets stay held.
            if (level.method_8503().method_3780() < job.suppressCollisionUntilTick) return false
            job.suppressCollision = false
            // Tickets are released only at this point, after the collision grace has passed.
            releaseTargetChunks(level, job)
            return true
        }

        // Checked before the timeout, so a cancel requested on the tick of the timeout still ends
        // as cancelled.
        if (job.cancelled) {
            handle.state = State.CANCELLED
            notifyLifecycle(job, LifecyclePhase.CANCELLED, "cancelled")
            abort(level, job)
            // Passing false means no interrupt is requested.
            handle.future.cancel(false)
            return true
        }

        // With timeoutTicks 200, the 201st pre-commit advance throws, and tick turns that into a
        // failure.
        job.waitTicks += 1
        if (job.waitTicks > job.options.timeoutTicks) {
            throw RuntimeException("Timed out waiting for staged assembly target chunks for ship ${job.toShip.id}")
        }

        // Any target chunk that is not ticking resets the settle count, so the chunks must tick
        // for consecutive ticks.
        if (!areTargetChunksTicking(level, job)) {
            job.settleTicks = 0
            handle.state = State.WAITING_FOR_CHUNKS
            return false
        }

        // With emptyChunkSettleTicks 1, the first all-ticking tick only counts; the second one may
        // commit.
        job.settleTicks += 1
        if (job.settleTicks <= job.options.emptyChunkSettleTicks) {
            handle.state = State.WAITING_FOR_CHUNKS
            return false
        }

        // The shell must be in the loaded ship set before blocks can move into it.
        val loadedShip = level.shipObjectWorld.loadedShips.getById(job.toShip.id)
        if (loadedShip == null) {
            handle.state = State.WAITING_FOR_SHIP_LOAD
            return false
        }

        handle.state = State.COMMITTING
        commit(level, job, loadedShip)
        // Returns false so the job stays listed and goes through the post-commit branch on later
        // ticks.
        return false
    }

    /**
     * Moves the blocks into the shell and places the ship where the source was, keeping the source
     * ship's motion.
     */
    private fun commit(level: class_3218, job: Job, loadedShip: LoadedServerShip) {
        // Sends suppress-rendering packets before anything moves.
        notifyLifecycle(job, LifecyclePhase.COMMIT_STARTED, watchPos = job.anchor)
        // The anchor is cleared before the move, because one moved block lands on the anchor's
        // position.
        removeLifecycleAnchor(job)

        // These values are read before the move, while the source ship, if any, still has its
        // original transform.
        val worldCenter = job.fromShip?.shipToWorld?.transformPosition(Vector3d(job.fromCenter))
            ?: Vector3d(job.fromCenter)
        // Without a source ship the ship gets identity rotation and zero linear and angular
        // velocity.
        val rotation = job.fromShip?.transform?.shipToWorldRotation?.let { Quaterniond(it) } ?: Quaterniond()
        val velocity = job.fromShip?.velocity?.let { Vector3d(it) } ?: Vector3d()
        val angularVelocity = job.fromShip?.angularVelocity?.let { Vector3d(it) } ?: Vector3d()

        // The callback starts the transform settle and sets chunkUpdatesRestarted, which the
        // post-commit branch of advance waits on.
        val (successful, _, toCenter) = ShipAssembler.moveBlocksFromTo(
            level,
            job.blocks,
            job.fromShip,
            loadedShip,
            job.minB,
            job.maxB,
            job.targetCenter,
            true,
            beforeChunkUpdatesRestart = { moveContext ->
                beginTransformSettle(
                    level,
                    job,
                    loadedShip,
                    worldCenter,
                    moveContext.toCenter,
                )
            },
        )
        // An unsuccessful move throws before blocksMoved is set, so the failure path deletes the
        // shell.
        if (!successful) throw AssertionError("Couldn't move staged assembly blocks")
        // From here on abort keeps the ship, and isLocked stops reporting the sources.
        job.blocksMoved = true
        markKnownByServerPlayers(level, loadedShip.id)

        // For each moved block, method_8452 is called at its target with the placed block,
        // skipping states for which method_26215 is true.
        for (srcBlockPos in job.blocks) {
            val targetBlockPos = srcBlockPos.toTargetPos(job.minB, job.maxB, job.targetCenter)
            val blockState = level.method_8320(targetBlockPos)
            if (!blockState.method_26215()) level.method_8452(targetBlockPos, blockState.method_26204())
        }

        val scale = job.scale * job.oldScale
        // Geometric mode puts the block centre on the old world centre. Otherwise the
        // centre-of-mass offset from toCenter is turned into world space by the source ship, if
        // any, and added.
        val correctedPosition = if (job.options.useGeometricCenter) {
            Vector3d(worldCenter)
        } else {
            val localCenterDelta = Vector3d(loadedShip.inertiaData.centerOfMass).sub(Vector3d(toCenter))
            val centerDelta = job.fromShip?.shipToWorld?.transformDirection(localCenterDelta) ?: localCenterDelta
            Vector3d(worldCenter).add(centerDelta)
        }
        // Places toCenter at correctedPosition with the captured rotation, velocity and combined
        // scale.
        teleportWithPositionInShip(
            level,
            loadedShip,
            correctedPosition,
            toCenter,
            rotation,
            velocity,
            angularVelocity,
            scale,
        )

        // Runs after the move even if the callback already ran, and resets the grace deadline from
        // the current tick.
        handleCommitWaitingForRestart(level, job)
    }

    /**
     * Starts the collision grace window that advance waits out before releasing the job.
     */
    private fun handleCommitWaitingForRestart(level: class_3218, job: Job) {
        job.handle.state = State.WAITING_FOR_CHUNK_RESTART
        job.suppressCollision = true
        // e.g. current tick 1000 with grace 20 keeps suppression and tickets until tick 1020.
        job.suppressCollisionUntilTick = level.method_8503().method_3780() + job.options.postCommitCollisionGraceTicks
    }

    /**
     * Records the target world centre and start tick, which advanceTransformSettle measures
     * against later.
     */
    private fun beginTransformSettle(
        level: class_3218,
        job: Job,
        loadedShip: LoadedServerShip,
        worldCenter: Vector3d,
        toCenter: Vector3d,
    ) {
        markKnownByServerPlayers(level, loadedShip.id)
        // Lets advance go on from WAITING_FOR_CHUNK_RESTART into the settle phase.
        job.chunkUpdatesRestarted = true
        job.pendingCompletion = PendingCompletion(
            worldCenter = Vector3d(worldCenter),
            toCenter = Vector3d(toCenter),
            startTick = level.method_8503().method_3780(),
        )
        // max keeps a later deadline if one was already set.
        job.suppressCollisionUntilTick = max(
            job.suppressCollisionUntilTick,
            level.method_8503().method_3780() + job.options.postCommitCollisionGraceTicks,
        )

        // Logs the starting gap between positionInShip and the centre of mass for comparison with
        // later settle ticks.
        val centerOfMass = Vector3d(loadedShip.inertiaData.centerOfMass)
        val positionInShipDelta = Vector3d(loadedShip.transform.positionInShip).sub(centerOfMass)
        logTransformCorrection(level, loadedShip, "settle_start", worldCenter, toCenter, centerOfMass, positionInShipDelta)
    }

    /**
     * Returns true once the residual offset has been corrected and the job completed; until then
     * false.
     */
    private fun advanceTransformSettle(
        level: class_3218,
        job: Job,
        loadedShip: LoadedServerShip,
        pending: PendingCompletion,
    ): Boolean {
        // Counts ticks since settle start, so ticks with the ship unloaded still count toward MIN
        // and MAX.
        val settleTicks = level.method_8503().method_3780() - pending.startTick
        val actualWorldCenter = loadedShip.shipToWorld.transformPosition(Vector3d(pending.toCenter), Vector3d())
        // delta is how far toCenter currently lands from where it should be in world space.
        val delta = Vector3d(pending.worldCenter).sub(actualWorldCenter)
        val centerOfMass = Vector3d(loadedShip.inertiaData.centerOfMass)
        val positionInShipDelta = Vector3d(loadedShip.transform.positionInShip).sub(centerOfMass)
        val previousDelta = pending.lastDelta
        val previousPositionInShipDelta = pending.lastPositionInShipDelta
        // Both stability checks need a previous sample, so the first settle tick always resets
        // stableTicks to 0.
        val deltaStable = previousDelta != null && Vector3d(delta).sub(previousDelta).length() <= TRANSFORM_SETTLE_EPSILON
        val inertiaStable = previousPositionInShipDelta != null &&
            Vector3d(positionInShipDelta).sub(previousPositionInShipDelta).length() <= POSITION_IN_SHIP_EPSILON
        // Any unstable tick resets the streak; only unbroken stability counts.
        pending.stableTicks = if (deltaStable && inertiaStable) pending.stableTicks + 1 else 0
        pending.lastDelta = Vector3d(delta)
        pending.lastPositionInShipDelta = Vector3d(positionInShipDelta)

        logTransformCorrection(
            level,
            loadedShip,
            "settle_tick_$settleTicks",
            pending.worldCenter,
            pending.toCenter,
            centerOfMass,
            positionInShipDelta,
        )

        // If both gaps are already within their epsilons, the correction runs immediately,
        // whatever the tick count.
        val alreadySettled = delta.length() <= TRANSFORM_SETTLE_EPSILON &&
            positionInShipDelta.length() <= POSITION_IN_SHIP_EPSILON
        if (!alreadySettled) {
            // e.g. at settleTicks 6 with a positionInShip gap of 0.02 and stableTicks 1, all three
            // checks pass and the correction runs.
            if (settleTicks < TRANSFORM_SETTLE_MIN_TICKS) return false
            // A positionInShip gap of 0.3 keeps waiting until settleTicks reaches 8, then
            // correction runs regardless.
            if (positionInShipDelta.length() > POSITION_IN_SHIP_EPSILON && settleTicks < TRANSFORM_SETTLE_MAX_TICKS) {
                return false
            }
            // At TRANSFORM_SETTLE_MAX_TICKS every remaining check is skipped, so a settle lasts at
            // most that many ticks.
            if (pending.stableTicks <= 0 && settleTicks < TRANSFORM_SETTLE_MAX_TICKS) return false
        }

        // Applies the last measured delta; the pending state is cleared only afterwards.
        correctSettledTransform(level, loadedShip, pending.worldCenter, pending.toCenter, delta)
        job.pendingCompletion = null
        notifyLifecycle(job, LifecyclePhase.REVEAL_STARTED, watchPos = job.anchor)
        completeAfterChunkRestart(level, job, loadedShip, pending.worldCenter, pending.toCenter)
        return true
    }

    /**
     * Shifts the ship by delta and leaves rotation, velocity, scale and positionInShip as they
     * were.
     */
    private fun correctSettledTransform(
        level: class_3218,
        loadedShip: LoadedServerShip,
        worldCenter: Vector3d,
        toCenter: Vector3d,
        delta: Vector3d,
    ) {
        val centerOfMass = Vector3d(loadedShip.inertiaData.centerOfMass)
        val positionInShipDelta = Vector3d(loadedShip.transform.positionInShip).sub(centerOfMass)
        logTransformCorrection(level, loadedShip, "before_correction", worldCenter, toCenter, centerOfMass, positionInShipDelta)

        // e.g. position (100, 600, 50) with delta (0.2, -0.1, 0) teleports to (100.2, 599.9, 50).
        val correctedPosition = Vector3d(loadedShip.transform.position).add(delta)
        getVsCore().teleportShip(
            level.shipObjectWorld,
            loadedShip,
            getVsCore().newShipTeleportData(
                correctedPosition,
                Quaterniond(loadedShip.transform.shipToWorldRotation),
                Vector3d(loadedShip.velocity),
                Vector3d(loadedShip.angularVelocity),
                level.dimensionId,
                loadedShip.transform.scaling.x(),
                Vector3d(loadedShip.transform.positionInShip),
            ),
        )

        // Re-read after the teleport so the log shows the values right after correction.
        val correctedCenterOfMass = Vector3d(loadedShip.inertiaData.centerOfMass)
        val correctedPositionInShipDelta = Vector3d(loadedShip.transform.positionInShip).sub(correctedCenterOfMass)
        logTransformCorrection(
            level,
            loadedShip,
            "after_correction",
            worldCenter,
            toCenter,
            correctedCenterOfMass,
            correctedPositionInShipDelta,
        )
    }

    /**
     * Logging only; the delta here is computed the same way as in advanceTransformSettle.
     */
    private fun logTransformCorrection(
        level: class_3218,
        loadedShip: LoadedServerShip,
        label: String,
        worldCenter: Vector3d,
        toCenter: Vector3d,
        centerOfMass: Vector3d,
        positionInShipDelta: Vector3d,
    ) {
        val actualWorldCenter = loadedShip.shipToWorld.transformPosition(Vector3d(toCenter), Vector3d())
        val delta = Vector3d(worldCenter).sub(actualWorldCenter)
        LOGGER.info(
            "VS2 staged transform correction: label={}, tick={}, ship={}, worldCenter={}, toCenter={}, actualWorldCenter={}, delta={}, position={}, positionInWorld={}, positionInShip={}, worldAABB={}, centerOfMass={}, positionInShipDelta={}",
            label,
            level.method_8503().method_3780(),
            loadedShip.id,
            worldCenter,
            toCenter,
            actualWorldCenter,
            delta,
            loadedShip.transform.position,
            loadedShip.transform.positionInWorld,
            loadedShip.transform.positionInShip,
            loadedShip.worldAABB,
            centerOfMass,
            positionInShipDelta,
        )
    }

    /**
     * Finishes the job: unfreezes the ship if configured, completes the future and reports
     * COMPLETED, while the job itself stays listed for the grace period.
     */
    private fun completeAfterChunkRestart(
        level: class_3218,
        job: Job,
        loadedShip: LoadedServerShip,
        worldCenter: Vector3d,
        toCenter: Vector3d,
    ) {
        try {
            markKnownByServerPlayers(level, loadedShip.id)
            // Already true on this path; set again so completion keeps the post-commit branch
            // going.
            job.chunkUpdatesRestarted = true
            job.suppressCollisionUntilTick = max(
                job.suppressCollisionUntilTick,
                level.method_8503().method_3780() + job.options.postCommitCollisionGraceTicks,
            )
            // Leaving the ship static keeps it fixed after assembly.
            if (job.options.releaseStaticOnCompletion) {
                loadedShip.isStatic = false
            }

            job.handle.state = State.COMPLETED
            // Completes the handle before the COMPLETED event, so future callbacks run before the
            // listener.
            job.handle.future.complete(ShipAssembler.AssembleContext(loadedShip, job.fromCenter, toCenter))
            notifyLifecycle(job, LifecyclePhase.COMPLETED, watchPos = job.anchor)
            LOGGER.info(
                "Completed staged assembly {} for ship {} after {} ticks: sourceCenter={}, worldCenter={}, toCenter={}, shipPos={}, shipPosInShip={}, inertiaCenter={}, shipAABB={}, worldAABB={}",
                job.handle.id,
                loadedShip.id,
                job.waitTicks,
                job.fromCenter,
                worldCenter,
                toCenter,
                loadedShip.transform.position,
                loadedShip.transform.positionInShip,
                loadedShip.inertiaData.centerOfMass,
                loadedShip.shipAABB,
                loadedShip.worldAABB,
            )
        } catch (t: Throwable) {
            // A failure here marks the handle FAILED, but the job is not aborted; advance still
            // waits out the grace period and releases the tickets.
            LOGGER.error("Staged assembly {} failed after chunk restart", job.handle.id, t)
            job.handle.state = State.FAILED
            notifyLifecycle(job, LifecyclePhase.FAILED, t.message, job.anchor)
            job.handle.future.completeExceptionally(t)
        }
    }

    /**
     * Adds the ship to each player's known ships through the mixin interface; players who do not
     * implement it are skipped.
     */
    private fun markKnownByServerPlayers(level: class_3218, shipId: Long) {
        level.method_18456().forEach { player ->
            if (player is PlayerKnownShipsDuck) player.vs_addKnownShip(shipId)
        }
    }

    /**
     * Teleports so that positionInShip becomes the ship's reference point and lands at
     * desiredPosition.
     */
    private fun teleportWithPositionInShip(
        level: class_3218,
        ship: LoadedServerShip,
        desiredPosition: Vector3d,
        positionInShip: Vector3d,
        rotation: Quaterniond,
        velocity: Vector3d,
        angularVelocity: Vector3d,
        scale: Double,
    ) {
        val oldPositionInShip = Vector3d(ship.transform.positionInShip)
        // Offset from the old to the new reference point, scaled and rotated into world space,
        // e.g. old (10,0,0), new (12,0,0), scale 2 and no rotation give (4,0,0).
        val pointOffset = Vector3d(positionInShip)
            .sub(oldPositionInShip)
            .mul(scale)
            .rotate(rotation)
        // The position sent is desiredPosition minus that offset, e.g. (100,64,100) becomes
        // (96,64,100).
        getVsCore().teleportShip(
            level.shipObjectWorld,
            ship,
            getVsCore().newShipTeleportData(
                Vector3d(desiredPosition).sub(pointOffset),
                rotation,
                velocity,
                angularVelocity,
                level.dimensionId,
                scale,
                positionInShip,
            ),
        )
    }

    /**
     * Order: state, events and packets, then cleanup, then the exceptional future.
     */
    private fun fail(level: class_3218, job: Job, throwable: Throwable) {
        job.handle.state = State.FAILED
        notifyLifecycle(job, LifecyclePhase.FAILED, throwable.message)
        abort(level, job)
        job.handle.future.completeExceptionally(throwable)
    }

    /**
     * Sends the quarantine packet before the listener; a packet error is logged and does not keep
     * the listener from being called.
     */
    private fun notifyLifecycle(
        job: Job,
        phase: LifecyclePhase,
        reason: String? = null,
        watchPos: class_2338? = null,
    ) {
        runCatching { syncRenderQuarantine(job, phase, reason) }
            .onFailure { LOGGER.warn("Staged assembly render quarantine sync failed for {} phase {}", job.handle.id, phase, it) }
        notifyLifecycle(job.options, job.handle, phase, reason, watchPos)
    }

    /**
     * Turns a phase into one suppress flag sent to every player in the job's level.
     */
    private fun syncRenderQuarantine(
        job: Job,
        phase: LifecyclePhase,
        reason: String?,
    ) {
        // Commit hides the ship; completion, cancel and failure show it again.
        val suppress = when (phase) {
            LifecyclePhase.COMMIT_STARTED -> true
            LifecyclePhase.COMPLETED,
            LifecyclePhase.CANCELLED,
            LifecyclePhase.FAILED,
                -> false
            // Reveal changes no quarantine state, so no packet is sent.
            LifecyclePhase.REVEAL_STARTED -> return
        }
        // Without a reason the phase is used, e.g. COMMIT_STARTED becomes
        // staged_assembly_commit_started.
        val packetReason = reason ?: "staged_assembly_${phase.name.lowercase()}"
        LOGGER.info(
            "Staged assembly render quarantine packet: ship={}, suppress={}, phase={}, reason={}",
            job.toShip.id,
            suppress,
            phase,
            packetReason,
        )
        // Each player from method_18456 gets the packet through their playerWrapper.
        job.level.method_18456().forEach { player ->
            getVsCore().simplePacketNetworking.sendToClient(
                PacketAssemblyShipRenderQuarantine(
                    shipId = job.toShip.id,
                    suppress = suppress,
                    reason = packetReason,
                ),
                player.playerWrapper,
            )
        }
    }

    /**
     * Events take the handle's current shipId, so an event sent before the shell exists carries
     * null.
     */
    private fun notifyLifecycle(
        options: Options,
        handle: Handle,
        phase: LifecyclePhase,
        reason: String? = null,
        watchPos: class_2338? = null,
    ) {
        // Without a listener nothing is sent.
        options.lifecycleListener?.let { listener ->
            runCatching { listener.onEvent(LifecycleEvent(handle.id, handle.shipId, phase, reason, watchPos)) }
                .onFailure { LOGGER.warn("Staged assembly lifecycle listener failed for {} phase {}", handle.id, phase, it) }
        }
    }

    /**
     * Undoes the job's tickets and anchor, and deletes the shell only while it holds no moved
     * blocks.
     */
    private fun abort(level: class_3218, job: Job) {
        releaseTargetChunks(level, job)
        removeLifecycleAnchor(job)
        // Once blocks have moved the ship is kept, since it now holds the assembled blocks.
        if (!job.blocksMoved && level.shipObjectWorld.allShips.getById(job.toShip.id) != null) {
            level.shipObjectWorld.deleteShip(job.toShip)
        }
    }

    /**
     * Each ticket is recorded as soon as it is added, so partial ticketing can still be undone.
     */
    private fun ticketTargetChunks(level: class_3218, job: Job) {
        for (chunk in job.targetChunks) {
            level.method_14178().method_17297(CHUNK_TICKET, chunk, CHUNK_TICKET_RADIUS, chunk)
            job.ticketedTargetChunks += chunk
        }
    }

    /**
     * Removes exactly the recorded tickets and clears the record, so a second call does nothing.
     */
    private fun releaseTargetChunks(level: class_3218, job: Job) {
        for (chunk in job.ticketedTargetChunks) {
            level.method_14178().method_17300(CHUNK_TICKET, chunk, CHUNK_TICKET_RADIUS, chunk)
        }
        job.ticketedTargetChunks.clear()
    }

    /**
     * All chunks must tick; an empty target set would pass at once, but validation never lets one
     * through.
     */
    private fun areTargetChunksTicking(level: class_3218, job: Job): Boolean =
        job.targetChunks.all { level.isTickingChunk(it) }

    /**
     * Registers the anchor on the shell through ShipData, and throws if the ship is of another
     * type, which createJob then undoes.
     */
    private fun installLifecycleAnchor(job: Job) {
        val shipData = job.toShip as? ShipData
            ?: error("Staged assembly shell ship is not ShipData; VS Core impl access is required")
        // Passes 0.0 then LIFECYCLE_ANCHOR_MASS; removeLifecycleAnchor passes them in the opposite
        // order.
        shipData.onSetBlock(
            job.anchor.method_10263(),
            job.anchor.method_10264(),
            job.anchor.method_10260(),
            false,
            0.0,
            LIFECYCLE_ANCHOR_MASS,
            true,
        )
        // Runs right after onSetBlock so the anchor's chunk and its edge neighbours are removed
        // from activeChunksSet.
        removeSyntheticActiveChunks(shipData, job.anchor)
        job.anchorInstalled = true
    }

    private fun removeLifecycleAnchor(job: Job) {
        // The flag makes removal run at most once per install, whichever of commit, abort or
        // createJob's cleanup gets here first.
        if (!job.anchorInstalled) return
        val shipData = job.toShip as? ShipData ?: return
        shipData.onSetBlock(
            job.anchor.method_10263(),
            job.anchor.method_10264(),
            job.anchor.method_10260(),
            true,
            LIFECYCLE_ANCHOR_MASS,
            0.0,
            true,
        )
        job.anchorInstalled = false
    }

    /**
     * Removes the anchor's chunk and its four edge-adjacent chunks; diagonal chunks are left
     * alone.
     */
    private fun removeSyntheticActiveChunks(shipData: ShipData, anchor: class_2338) {
        // shr 4 floors toward negative infinity, e.g. x = -17 gives chunk -2 and x = 17 gives
        // chunk 1.
        val chunkX = anchor.method_10263() shr 4
        val chunkZ = anchor.method_10260() shr 4
        shipData.activeChunksSet.remove(chunkX, chunkZ)
        shipData.activeChunksSet.remove(chunkX - 1, chunkZ)
        shipData.activeChunksSet.remove(chunkX + 1, chunkZ)
        shipData.activeChunksSet.remove(chunkX, chunkZ - 1)
        shipData.activeChunksSet.remove(chunkX, chunkZ + 1)
    }

    /**
     * Collects, as a deduplicated set, the class_1923 built from every block's target position.
     */
    private fun getTargetChunks(
        blocks: Set<class_2338>,
        minStructurePos: class_2338,
        maxStructurePos: class_2338,
        toCenter: Vector3i,
    ): Set<class_1923> = blocks.mapTo(mutableSetOf()) {
        class_1923(it.toTargetPos(minStructurePos, maxStructurePos, toCenter))
    }

    /**
     * Keeps each block's offset from the structure minimum, with the structure's cell midpoint
     * placed at toCenter.
     */
    private fun class_2338.toTargetPos(minStructurePos: class_2338, maxStructurePos: class_2338, toCenter: Vector3i): class_2338 {
        val oldMin = minStructurePos.toJOMLD()
        val oldMax = maxStructurePos.toJOMLD()
        // Unlike prepare, min is not added back, so this is the half-size, e.g. (2, 1, 1) for a
        // 4×2×2 box.
        val fromCenter = oldMax.get(Vector3d()).sub(oldMin).add(1.0, 1.0, 1.0).div(2.0)
        // ceil rounds odd sizes up, e.g. toCenter x 1000 and half 1.5 give 998.5, so newMin x is
        // 999.
        val newMin = Vector3d(toCenter).sub(fromCenter).ceil()
        return class_2338(
            newMin.x().toInt() + method_10263() - minStructurePos.method_10263(),
            newMin.y().toInt() + method_10264() - minStructurePos.method_10264(),
            newMin.z().toInt() + method_10260() - minStructurePos.method_10260(),
        )
    }

    /**
     * Per-job state; the constructor values are fixed and the vars below track progress.
     */
    private class Job(
        val level: class_3218,
        val dimension: Any,
        val blocks: Set<class_2338>,
        val minB: class_2338,
        val maxB: class_2338,
        val fromCenter: Vector3d,
        val fromShip: ServerShip?,
        val oldScale: Double,
        val worldOldCenter: Vector3d,
        val scale: Double,
        val toShip: ServerShip,
        val targetCenter: Vector3i,
        val targetChunks: Set<class_1923>,
        val anchor: class_2338,
        val handle: Handle,
        val options: Options,
    ) {
        /**
         * Source positions stored as method_10063 longs, for lookups in isLocked.
         */
        val lockedSources: Set<Long> = blocks.mapTo(HashSet(blocks.size)) { it.method_10063() }
        /**
         * Only chunks ticketed so far, which may be fewer than targetChunks if ticketing threw.
         */
        val ticketedTargetChunks = mutableSetOf<class_1923>()
        /**
         * Counts pre-commit advances only and is compared against Options.timeoutTicks.
         */
        var waitTicks = 0
        var settleTicks = 0
        var cancelled = false
        var anchorInstalled = false
        var blocksMoved = false
        var chunkUpdatesRestarted = false
        /**
         * Starts true so the shell counts as staging from creation; cleared only when the job
         * finishes.
         */
        var suppressCollision = true
        /**
         * Stays -1 until commit, and is only read in the post-commit branch.
         */
        var suppressCollisionUntilTick = -1
        var pendingCompletion: PendingCompletion? = null
    }

    /**
     * Settle state kept between ticks until the correction runs.
     */
    private class PendingCompletion(
        val worldCenter: Vector3d,
        val toCenter: Vector3d,
        val startTick: Int,
    ) {
        /**
         * Null until the first settle tick, so stability needs at least two samples.
         */
        var lastDelta: Vector3d? = null
        var lastPositionInShipDelta: Vector3d? = null
        var stableTicks = 0
    }
}
