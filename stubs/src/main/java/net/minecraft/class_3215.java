// Stand-in for Minecraft's ServerChunkCache (intermediary class_3215): region tickets, and the chunks they
// make ticking from the next tick on (a ticket of radius r ticks the chunks within r - 1 of its centre).
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class class_3215 {
    private record Ticket(class_3230<?> type, class_1923 pos, int radius, Object value) {}

    private final Set<Ticket> tickets = new HashSet<>();
    private final Set<Long> ticking = new HashSet<>();

    /** addRegionTicket(type, pos, radius, value) */
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T value) {
        tickets.add(new Ticket(type, pos, radius, value));
    }

    /** removeRegionTicket(type, pos, radius, value) */
    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T value) {
        tickets.remove(new Ticket(type, pos, radius, value));
    }

    /** isPositionTicking(chunkPos) */
    public boolean method_20591(long chunkPos) { return ticking.contains(chunkPos); }

    /** tick(hasTimeLeft, tickChunks) */
    public void method_12127(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        ticking.clear();
        for (Ticket ticket : tickets) {
            for (int dx = 1 - ticket.radius; dx < ticket.radius; dx++) {
                for (int dz = 1 - ticket.radius; dz < ticket.radius; dz++) {
                    ticking.add(new class_1923(ticket.pos.field_9181 + dx, ticket.pos.field_9180 + dz).method_8324());
                }
            }
        }
    }
}
