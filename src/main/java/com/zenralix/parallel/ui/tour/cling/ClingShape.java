package com.zenralix.parallel.ui.tour.cling;

/**
 * The size of the cut-out a cling draws around its target.
 */
public interface ClingShape {
    int getWidth();

    int getHeight();
}
