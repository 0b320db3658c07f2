/*
 * Implements PropertyAutomation, which has no operations; the constructor ignores the provider.
 */
package com.fenrato.testing.api.automation;

import com.fenrato.testing.DependencyProvider;

class PropertyAutomationImpl implements PropertyAutomation {

    PropertyAutomationImpl(DependencyProvider dependencyProvider) {
    }
}
