package com.zenralix.parallel.model;

public interface Recommendable {
    boolean hasRecommend();
}
