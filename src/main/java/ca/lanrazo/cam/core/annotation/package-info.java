/**
 * Makes parameters and return values in this package nonnull by default.
 */
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.cam.core.annotation;

import javax.annotation.ParametersAreNonnullByDefault;
