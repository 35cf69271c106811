/**
 * Parameters and return values in this package default to non-null unless marked Nullable.
 */
@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.core.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
