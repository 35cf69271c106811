package ca.lanrazo.polygon.clip;

/** Which input set a sweep edge came from. */
enum PathType {
  /**
   * Input set an edge was added from.
   */
  SUBJECT,
  CLIP
}
