package ca.lanrazo.tenon.ui.cam;

/**
 * Pure decisions for the machine-aware (laser) CAM path — whether the cut and
 * engrave operations run on a laser. Split out so laser routing is unit-tested
 * without a toolkit.
 */
public record MachinePlan(boolean cutIsLaser, boolean engraveIsLaser) {

  private static final String LASER = "laser";

  /** Derive both flags from the operations' machines. */
  public static MachinePlan from(String cutMachine, String engraveMachine) {
    // Exact match only, so null or any other value means the operation runs on a router.
    return new MachinePlan(LASER.equals(cutMachine), LASER.equals(engraveMachine));
  }

}
