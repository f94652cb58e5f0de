/*
 * Builds a hash by chaining append calls, each setting the hash to hash times 31 plus the value's
 * hash, starting from 1.
 */
package com.zenralix.parallel;

public final class HashCodeBuilder {
    private int hashCode = 1;
    private static int PRIME = 31;

    public final int getHashCode() {
        return this.hashCode;
    }

    public final HashCodeBuilder append(Object value) {
        int current = this.hashCode;
        int prime = PRIME;
        // Null adds 0 and booleans add 1 or 0; for example append(true) then append(null) gives
        // (1*31+1)*31+0 = 992. Overflow wraps silently.
        int valueHash = value == null?0:value.hashCode();
        this.hashCode = current * prime + valueHash;
        return this;
    }

    public final HashCodeBuilder append(boolean value) {
        int current = this.hashCode;
        int prime = PRIME;
        int valueHash = value?1:0;
        this.hashCode = current * prime + valueHash;
        return this;
    }
}
