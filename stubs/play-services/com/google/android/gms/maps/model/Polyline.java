/*
 * Stand-in for the Maps API's Polyline: it keeps its state, and remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final int color;
    private boolean visible = true;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.color = options.color;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
