@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.api.dto.library;

import ca.lanrazo.cam.core.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
