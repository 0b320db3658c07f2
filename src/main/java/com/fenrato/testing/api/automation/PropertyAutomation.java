package com.fenrato.testing.api.automation;

/**
 * Property automation; it has no operations yet.
 */
public interface PropertyAutomation {
}
