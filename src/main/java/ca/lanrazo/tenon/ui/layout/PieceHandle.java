package ca.lanrazo.tenon.ui.layout;

import ca.lanrazo.tenon.api.PieceOutline;

/** What the interactive pack pane needs to know about one placed part to draw it, flag it, and read
 *  its footprint for snapping: its finished pose, whether it echoes back invalid, its selected
 *  state, and its cached outline (null until fetched). */
public record PieceHandle(
        String pieceId,
        int board,
        double x,
        double y,
        int rotationDeg,
        boolean valid,
        boolean selected,
        PieceOutline outline) { }
