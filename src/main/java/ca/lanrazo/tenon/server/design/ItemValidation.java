package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.param.ParamSpec;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Validation shared by addItem/setItem: product defaults seeded, params coerced+bounds-
 * checked then the cross-constraints run against the MERGED params overlaid on stock —
 * a coupled product parameter is judged as a whole, not per field.
 */
final class ItemValidation {

  private ItemValidation() {
  }

  static Map<String, Object> defaults(Product product) {
    Map<String, Object> params = new LinkedHashMap<>();
    for (ParamSpec spec : product.schema().specs()) {
      params.put(spec.name(), spec.defaultValue());
    }
    return params;
  }

  static void check(Product product, Params stock, Map<String, Object> params) {
    product.schema().validate(Params.of(params));
    // Schema rules first, then product cross-constraints on stock overlaid with the merged params.
    product.validate(stock.overlay(Params.of(params)));
  }

  static int requireQuantity(int quantity) {
    // Zero and negative quantities are rejected; the same rule applies on add and on set.
    if (quantity < 1) {
      throw new IllegalArgumentException("quantity must be >= 1, got " + quantity);
    }
    return quantity;
  }
}
