package ca.lanrazo.cam.toolpath.plan;

/// Geometric cross-section of a tool at cutting height `height` (mm below
/// the stock top): `radius = tipRadius + radiusPerMm * height`, and just
/// `tipRadius` at or above the top.
public record SweepProfile(double tipRadius, double radiusPerMm, double cornerRadius) {
	public double radiusAtHeight(double height) {
		// Zero or negative heights mean at or above the top, which gives the tip radius. Example:
		// tip 0.1, 0.5 per mm, height 2 gives 1.1.
		if (height <= 0.0) return tipRadius;
		return tipRadius + radiusPerMm * height;
	}
}
