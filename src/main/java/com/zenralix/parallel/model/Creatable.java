package com.zenralix.parallel.model;

public interface Creatable {
    boolean canCreate();
}
