package ca.lanrazo.cam.operation.surface;

/**
 * Import source formats of a {@link SurfaceSource}, each with its stored
 * database value.
 */
public enum SurfaceSourceFormat {
    STEP("step"),
    STL("stl");

    private final String dbValue;

    SurfaceSourceFormat(String dbValue) {
        this.dbValue = dbValue;
    }

    public String dbValue() {
        return dbValue;
    }

    /**
     * The match is exact and case-sensitive; any unknown or null value throws.
     */
    public static SurfaceSourceFormat fromDbValue(String value) {
        for (SurfaceSourceFormat f : values()) {
            if (f.dbValue.equals(value)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown surface source format: " + value);
    }
}
