/**
 * Makes parameters and, by the project's own annotation, return values non-null by default
 * throughout this package.
 */
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.api.json;

import ca.lanrazo.cam.core.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
