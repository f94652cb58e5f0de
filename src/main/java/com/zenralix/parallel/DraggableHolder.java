package com.zenralix.parallel;

/**
 * A home-grid cell the user can drag: told when the drag starts and when it has ended.
 */
public interface DraggableHolder {
    void onDragStart();

    void onDragEnd();
}
