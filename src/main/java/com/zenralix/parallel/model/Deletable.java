package com.zenralix.parallel.model;

public interface Deletable {
    boolean canDeleted();
}
