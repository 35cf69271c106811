package ca.lanrazo.cam.toolpath.plan;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.voxel.StockVolume;

/**
 * Estimates radial engagement at a point in the cutting plan by sampling a ring
 * at the tool radius and tool-tip depth directly against the up-to-date
 * {@link StockVolume}. Reading the stock means prior cuts are accounted for: as
 * material is removed, the engagement fraction around the tool drops. Returns
 * (1 − cos(θ/2))/2 for the longest engaged arc θ, or 1.0 when fully buried.
 */
public final class EngagementAnalyzer {

	/** Minimum angular samples around the tool (5° per sample). */
	private static final int MIN_ANGULAR_SAMPLES = 72;

	private final StockVolume stockVolume;
	private final SweepProfile profile;
	private final int angularSamples;
	private final double[] cosTable;
	private final double[] sinTable;

	/**
	 * @param stockVolume live voxel stock — what engagement queries read against
	 * @param profile cutter sweep profile, used to query the actual radius at depth
	 * @param maxCuttingHeight height used to size the widest probe ring. Drives the
	 *        angular sample count so the ring is dense enough for the stock resolution.
	 */
	public EngagementAnalyzer(StockVolume stockVolume, SweepProfile profile, double maxCuttingHeight) {

		this.stockVolume = stockVolume;
		this.profile = profile;
		double maxRadius = profile != null ? profile.radiusAtHeight(maxCuttingHeight) : 0;
		double resolution = stockVolume.getResolution();
		double circumference = 2.0 * Math.PI * maxRadius;
		// With a 6 mm radius and 0.1 mm resolution the circumference is about 37.7 mm, giving 377
		// samples, so each probe lands at most about one voxel from the next.
		int samplesForResolution = (int) Math.ceil(circumference / resolution);
		// Small tools or a null profile still get the 72-sample floor, keeping arc resolution at
		// 5° or finer.
		angularSamples = Math.max(MIN_ANGULAR_SAMPLES, samplesForResolution);

		double angleStep = 2.0 * Math.PI / angularSamples;
		cosTable = new double[angularSamples];
		sinTable = new double[angularSamples];
		// The tables are built once here because every engagement query probes the same angles;
		// only the radius and the centre change.
		for (int i = 0; i < angularSamples; i++) {
			double angle = i * angleStep;
			cosTable[i] = Math.cos(angle);
			sinTable[i] = Math.sin(angle);
		}
	}

	/**
	 * Estimates the fraction of the cutter circumference engaged with material
	 * at the given tool-tip position. Samples the voxel grid at the tool
	 * surface and finds the longest contiguous arc around the perimeter that is
	 * still material, taken as the engagement angle θ. Radial engagement is then
	 * (1 − cos(θ/2))/2, so a quarter-circle arc reads ~0.146 and a half circle reads 0.5.
	 */
	public double radialEngagement(double toolX, double toolY, double toolZEnd) {

		// The profile is indexed by height above the tip, so a tip at Z = -3 reads the radius 3
		// above the tip. A null profile reads as radius 0, and the method then reports no
		// engagement.
		double toolRadius = profile != null ? profile.radiusAtHeight(-toolZEnd) : 0;
		if (toolRadius <= 0) return 0.0;

		// Probe the ring at the tool radius, at the tool-tip Z
		boolean[] contacts = new boolean[angularSamples];
		int totalContacts = 0;

		for (int i = 0; i < angularSamples; i++) {
			double sampleX = toolX + toolRadius * cosTable[i];
			double sampleY = toolY + toolRadius * sinTable[i];

			// The sample is taken at the tip Z only, so material above the tip on the flank does
			// not count toward engagement.
			byte state = stockVolume.get(sampleX, sampleY, toolZEnd);
			if (isMaterial(state)) {
				contacts[i] = true;
				totalContacts++;
			}
		}

		// No material anywhere on the ring means air cutting; this return skips the arc search.
		if (totalContacts == 0) return 0.0;

		return longestContactArc(contacts);
	}

	/**
	 * Queries engagement at the midpoint of a cutting move between two 3D endpoints.
	 */
	public double radialEngagementAtMidpoint(Point3D from, Point3D to) {

		double mx = (from.x() + to.x()) / 2.0;
		double my = (from.y() + to.y()) / 2.0;
		double mz = (from.z() + to.z()) / 2.0;
		return radialEngagement(mx, my, mz);
	}

	/**
	 * Walks the angular probe ring looking for the longest contiguous arc that
	 * is still material, then converts that arc's subtended angle to a radial
	 * engagement fraction. A 90° arc → 0.146; a 180° arc → 0.5, with a cosine ramp
	 * for intermediate angles. Returns 1.0 when every probe is material — the cutter
	 * is fully buried.
	 */
	private double longestContactArc(boolean[] contacts) {

		// Find a non-contact anchor so contiguous "material" arcs don't wrap across
		// the seam. If every probe is material, the cutter is completely buried.
		int startIdx = -1;
		for (int i = 0; i < angularSamples; i++) {
			if (!contacts[i]) {
				startIdx = i;
				break;
			}
		}
		// Every probe is material, so the fraction is fixed at 1.0 rather than the formula's value
		// of 1.0 for a 360° arc.
		if (startIdx < 0) return 1.0;

		int maxArc = 0;
		int currentArc = 0;
		for (int i = 0; i < angularSamples; i++) {
			int idx = (startIdx + i) % angularSamples;
			if (contacts[idx]) {
				currentArc++;
				maxArc = Math.max(maxArc, currentArc);
			}
			else {
				currentArc = 0;
			}
		}

		// For example, 18 contiguous probes out of 72 give 90°, and the result is (1 − cos 45°)/2
		// ≈ 0.146.
		double arcAngle = 2.0 * Math.PI * maxArc / angularSamples;
		return (1.0 - Math.cos(arcAngle / 2.0)) / 2.0;
	}

	/** The low bit of a voxel state marks material. */
	private boolean isMaterial(byte state) {

		// Only bit 0 is tested, so other bits in the state byte never affect the material check.
		return (state & 1) != 0;
	}
}
