package eu.rallanor.utils;

/**
 * Marks code to be excluded from test coverage calculation.
 */
public @interface CoverageIgnore {}
