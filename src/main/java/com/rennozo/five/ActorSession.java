/*
 * Process-wide registry of short-lived tickets, each holding an ApiClient snapshot plus the token
 * and scope seen at registration. register hands out a random UUID key; find returns the ticket
 * only while it is under 15 minutes old and its owner still has the same token and scope.
 */
package com.rennozo.five;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

final class ActorSession {
    private static final long TTL = 15L * 60L * 1000L;
    private static final int LIMIT = 12;
    private static final LinkedHashMap<String, Ticket> tickets = new LinkedHashMap<>();

    static final class Ticket {
        final ApiClient owner;
        final ApiClient client;
        final long created = System.currentTimeMillis();
        final String token;
        final String scope;

        Ticket(ApiClient source) {
            owner = source;
            client = source.snapshot();
            // Requires a current session on the source, since its token is read here.
            token = source.session.token;
            scope = source.scope();
        }

        boolean valid() {
            return owner.session != null
                    && token.equals(owner.session.token)
                    && scope.equals(owner.scope());
        }
    }

    static synchronized String register(ApiClient api) {
        long now = System.currentTimeMillis();
        Iterator<Ticket> iterator = tickets.values().iterator();
        while (iterator.hasNext()) {
            // Expired tickets are purged only when a new one is registered.
            if (now - iterator.next().created > TTL) iterator.remove();
        }
        // Insertion order makes the first key the oldest, so eviction from the front caps the map
        // at 12 tickets including the new one.
        while (tickets.size() >= LIMIT) {
            tickets.remove(tickets.keySet().iterator().next());
        }
        String id = UUID.randomUUID().toString();
        tickets.put(id, new Ticket(api));
        return id;
    }

    static synchronized Ticket find(String id) {
        Ticket ticket = tickets.get(id);
        if (ticket == null || System.currentTimeMillis() - ticket.created >= TTL
                || !ticket.valid()) return null;
        return ticket;
    }

    private ActorSession() {
    }
}
