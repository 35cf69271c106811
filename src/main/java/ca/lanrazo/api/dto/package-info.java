@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package ca.lanrazo.api.dto;

import ca.lanrazo.cam.core.annotation.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
