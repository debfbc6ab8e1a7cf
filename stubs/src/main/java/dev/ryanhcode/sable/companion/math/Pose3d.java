// Stand-in for Sable's Pose3d (host: Sable): a mutable pose, position and orientation.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        return this;
    }
}
