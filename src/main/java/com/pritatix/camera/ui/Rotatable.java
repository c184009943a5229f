package com.pritatix.camera.ui;

/**
 * A view that turns its content to the given orientation in degrees.
 */
public interface Rotatable {
    void setOrientation(int orientation);
}
