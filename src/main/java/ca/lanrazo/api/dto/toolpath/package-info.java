@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.api.dto.toolpath;

import ca.lanrazo.cam.core.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
