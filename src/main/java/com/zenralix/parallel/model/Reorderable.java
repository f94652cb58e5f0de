package com.zenralix.parallel.model;

public interface Reorderable {
    boolean canReorder();

    boolean needSaveOrder();
}
