package ca.lanrazo.tenon.api;

import java.util.Map;

/**
 * Body of an add-component request: the component's name, how many to add, and its parameter values keyed by
 * name.
 */
public record AddComponentRequest(String name, Integer quantity, Map<String, Object> params) {}
