/*
 * Stateless decision table: from the current page, the saved profile id and revision, a menu flag
 * and the listed profiles it picks one action plus a profile id. Callers build Row values and act
 * on the returned Route.
 */
package com.rennozo.five;

import java.util.List;

final class AccessChoice {
    enum Page {
        CONTENT, ACTIVATION, PROFILES, LOGIN
    }

    enum Action {
        KEEP, RENEW, ENTER, LIST, WAIT, INPUT
    }

    static final class Row {
        final int id;
        final int revision;
        final boolean available;

        Row(int id, int revision, boolean available) {
            this.id = id;
            this.revision = revision;
            this.available = available;
        }
    }

    static final class Route {
        final Action action;
        final int id;

        Route(Action action, int id) {
            this.action = action;
            this.id = id;
        }
    }

    static Route decide(List<Row> profiles, int savedProfile, int savedRevision,
                        Page page, boolean menu) {
        if (page == Page.LOGIN) return new Route(Action.INPUT, 0);
        if (page == Page.PROFILES) return new Route(Action.LIST, 0);
        // With the flag set and two or more profiles, the list wins before the saved profile is
        // even looked at.
        if (menu && profiles.size() > 1) return new Route(Action.LIST, 0);
        if (page == Page.CONTENT) {
            for (Row row : profiles) {
                if (row.id != savedProfile || !row.available) continue;
                // Only an available row matching the saved id counts; saved revision 3 against row
                // revision 3 gives KEEP, against revision 4 gives RENEW.
                return new Route(row.revision == savedRevision ? Action.KEEP : Action.RENEW, row.id);
            }
        }
        if (profiles.size() == 1 && profiles.get(0).available) {
            return new Route(Action.ENTER, profiles.get(0).id);
        }
        return new Route(profiles.isEmpty() ? Action.WAIT : Action.LIST, 0);
    }
}
