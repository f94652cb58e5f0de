/*
 * A two-field holder whose first and second can be reassigned at any time. equals and hashCode are
 * based on the values of both fields, and create is a shorthand factory.
 */
package com.zenralix.doubleagent.utility;

public class MutablePair<F, S> {
    public F first;
    public S second;

    public MutablePair(F f, S s) {
        this.first = f;
        this.second = s;
    }

    public MutablePair() {
        this.first = null;
        this.second = null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MutablePair)) {
            return false;
        } else {
            MutablePair p;
            try {
                p = (MutablePair) o;
            } catch (ClassCastException e) {
                return false;
            }

            // Equality delegates to each field's own equals, so first and second of this pair must
            // be non-null when it is compared.
            return this.first.equals(p.first) && this.second.equals(p.second);
        }
    }

    @Override
    public int hashCode() {
        // For example, a first with hash 1 and a second with hash 2 gives (1 + 527) * 31 + 2 =
        // 16370. The hash follows the mutable fields, so changing them while the pair is a key in
        // a hashed collection makes it unfindable there.
        return (this.first.hashCode() + 527) * 31 + this.second.hashCode();
    }

    public static <A, B> MutablePair<A, B> create(A a, B b) {
        return new MutablePair<>(a, b);
    }
}
