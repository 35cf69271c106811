package ca.lanrazo.tenon.server.catalog;

import ca.lanrazo.generative.product.Catalog;
import ca.lanrazo.generative.product.Product;

import java.util.List;
import java.util.Optional;

/** The shipped generative product catalog, looked up by id. */
public final class ProductRegistry {

  /** all registered product ids. */
  public List<String> ids() {
    return Catalog.ids();
  }

  public Optional<Product> get(String id) {
    // Checks ids first so an unknown id gives empty rather than whatever byId does for it.
    return Catalog.ids().contains(id) ? Optional.of(Catalog.byId(id)) : Optional.empty();
  }
}
