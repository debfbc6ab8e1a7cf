// Stand-in for Sable's Pose3dc (host: Sable): a read-only pose, position and orientation.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public interface Pose3dc {
    Vector3d position();

    Quaterniond orientation();

    /** True when the other pose lies within the distance and the rotation angle (radians) of this one. */
    default boolean withinTolerance(Pose3dc other, double translationTolerance, double rotationTolerance) {
        double angle = orientation().difference(other.orientation(), new Quaterniond()).angle();
        angle = Math.min(angle, 2 * Math.PI - angle);
        return position().distance(other.position()) <= translationTolerance && angle <= rotationTolerance;
    }
}
