package ca.lanrazo.generative;

import ca.lanrazo.generative.model.Part;

/**
 * A materialised {@link Part} together with its origin within a job.
 *
 * <p>Scoping each part to the line item that produced it keeps that origin
 * after parts from several items share sheets.
 *
 * <p>{@code pieceId} is the per-part identifier: part name plus its ordinal
 * within the item, assigned in assembly order and independent of nesting order.
 *
 * @param part     the materialised part
 * @param scope    the line-item namespace
 * @param pieceId  id: {@code "<item>/<partName>#<ordinal>"}
 */
public record ScopedPart(Part part, String scope, String pieceId) { }
