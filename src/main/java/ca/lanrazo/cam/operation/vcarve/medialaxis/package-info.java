/**
 * Parameters and return values are non-null by default, so a nullable return such as
 * findBestRemoval must be annotated.
 */
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.cam.operation.vcarve.medialaxis;

import ca.lanrazo.cam.core.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
