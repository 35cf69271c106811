package ca.lanrazo.api.dto;

/** Where the project was saved, and at which revision. */
public record SaveResponse(String path, long revision) {}
