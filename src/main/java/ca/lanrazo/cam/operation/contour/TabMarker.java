package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Point3D;

/** A tab marker: where it sits, and where it originated. */
public record TabMarker(Point3D position, TabOrigin origin) {}
