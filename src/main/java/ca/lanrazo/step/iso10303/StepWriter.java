package ca.lanrazo.step.iso10303;

import ca.lanrazo.step.geometry.ExtrudedSolid;

/**
 * Writes an {@link ExtrudedSolid} — or a multi-solid {@link StepModel} — as a physical
 * ISO 10303-21 / AP214 ({@code .stp}) file.
 */
public final class StepWriter {

    private StepWriter() {
    }

    /** Write a single {@link ExtrudedSolid} as an AP214 file (a one-solid shorthand for {@link #write(StepModel)}). */
    public static String write(ExtrudedSolid solid, String name) {
        // StepModel.of rejects a null solid and a null name before anything is written.
        return write(StepModel.of(name, solid));
    }

    /**
     * Write a {@link StepModel} — one or more independent solids — as a single AP214 file.
     *
     * <p>The shared context entities are emitted once; then, per solid, a {@link BrepEmitter}
     * builds its B-rep and a product block is emitted referencing it. The entity data is wrapped
     * in the ISO 10303-21 header and footer.
     *
     * @param model the solids to emit
     * @return the file text (terminated with a newline)
     */
    public static String write(StepModel model) {
        StepBuffer buf = new StepBuffer();
        // The context block is emitted once, and every product block refers back to it.
        Ap214.Shared shared = Ap214.emitShared(buf);
        for (ExtrudedSolid solid : model.solids()) {
            String msb = new BrepEmitter(buf, solid).build();
            // Every solid's product block reuses the same model name.
            Ap214.emitProduct(buf, shared, msb, model.name());
        }
        return envelope(model.name(), buf);
    }

    private static String envelope(String name, StepBuffer buf) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("ISO-10303-21;\n");
        sb.append("HEADER;\n");
        sb.append("FILE_DESCRIPTION((''),'2;1');\n");
        // The name is escaped because it sits inside a quoted string literal, where a bare quote
        // would end the string early.
        sb.append("FILE_NAME('").append(Ap214.escape(name)).append("','',(''),(''),'lib-step','','');\n");
        sb.append("FILE_SCHEMA(('AUTOMOTIVE_DESIGN { 1 0 10303 214 1 1 1 1 }'));\n");
        sb.append("ENDSEC;\n");
        sb.append("DATA;\n");
        buf.appendTo(sb);
        sb.append("ENDSEC;\n");
        sb.append("END-ISO-10303-21;\n");
        return sb.toString();
    }

}
