// Replacement for the showcase library's radius: the highlighted circle's radius in pixels.
package ru.dimorinny.showcasecard.radius;

public class Radius {

    private final float radius;

    public Radius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }
}
