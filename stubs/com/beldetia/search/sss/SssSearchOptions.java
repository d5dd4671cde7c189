// Stand-in for the outside core library: own code written from this project's callers (see README).
package com.beldetia.search.sss;

/**
 * Substructure search options. Defaults: hits differing only in atom order count once, charges and query
 * properties are matched.
 */
public class SssSearchOptions {
    final boolean orderSensitive;
    final boolean chargeMatching;
    final boolean queryPropertyMatching;

    private SssSearchOptions(Builder b) {
        orderSensitive = b.orderSensitive;
        chargeMatching = b.chargeMatching;
        queryPropertyMatching = b.queryPropertyMatching;
    }

    public static class Builder {
        private boolean orderSensitive;
        private boolean chargeMatching = true;
        private boolean queryPropertyMatching = true;

        public Builder() {
        }

        /** Whether hits that map the query onto the same target atoms in another order are all reported. */
        public Builder orderSensitive(boolean b) {
            orderSensitive = b;
            return this;
        }

        /** Whether query and target charges must be equal. */
        public Builder chargeMatching(boolean b) {
            chargeMatching = b;
            return this;
        }

        /** Whether query properties (the total H count "H") are checked. */
        public Builder queryPropertyMatching(boolean b) {
            queryPropertyMatching = b;
            return this;
        }

        public SssSearchOptions build() {
            return new SssSearchOptions(this);
        }
    }
}
