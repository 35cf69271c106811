package ca.lanrazo.cam.project;

/**
 * Progress-budget model: fixed per-phase weights for the six generation
 * phases.
 */
final class GenerationProgressModel {

    private GenerationProgressModel() {
    }

    /** Fixed phase weights (sum to 100); non-running states weigh 0. */
    static int phaseWeight(GenerationStatus status) {
        // The switch has no default, so a new status constant breaks compilation until it is
        // weighted here.
        return switch (status) {
            case IDLE, COMPLETE, CANCELLED, FAILED -> 0;
            case COLLECTING_OPERATIONS -> 1;
            case CREATING_STOCK_VOLUME -> 1;
            case MARKING_VOLUMES -> 30;
            case PREPARING_PATHS -> 20;
            case PLANNING_TOOLPATH -> 40;
            case COMPUTING_STATS -> 8;
        };
    }

    /** Sum of phase weights for all phases strictly before {@code status}. */
    static int sumPhaseWeightsBefore(GenerationStatus status) {
        int sum = 0;
        // This order must match the pipeline order. Example: PLANNING_TOOLPATH starts at 1+1+30+20
        // = 52.
        for (GenerationStatus s : new GenerationStatus[]{
                GenerationStatus.COLLECTING_OPERATIONS,
                GenerationStatus.CREATING_STOCK_VOLUME,
                GenerationStatus.MARKING_VOLUMES,
                GenerationStatus.PREPARING_PATHS,
                GenerationStatus.PLANNING_TOOLPATH,
                GenerationStatus.COMPUTING_STATS}) {
            if (s == status) {
                return sum;
            }
            sum += phaseWeight(s);
        }
        // Statuses outside the list, idle or terminal, get the full 100.
        return sum;
    }

}
