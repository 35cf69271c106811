package ca.lanrazo.api.dto;

/** Acknowledgement carrying the current revision. */
public record RevisionAck(long revision) {}
