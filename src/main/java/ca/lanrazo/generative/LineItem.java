package ca.lanrazo.generative;

import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;

import java.util.List;
import java.util.Objects;

/**
 * One line of a design: a product, its own parameter values (laid over the
 * stock's when built, see {@link Layout#buildParams}), how many copies, and the
 * decals placed on each copy.
 *
 * <p>Two line items are equal when they name the same product id with equal
 * params, quantity and decals; the {@link Product} instances themselves are
 * stateless and made afresh by the catalog, so they are compared by id.
 *
 * @param product  the product built
 * @param params   the item's parameter values
 * @param quantity copies
 * @param decals   decals applied to every copy
 */
public record LineItem(Product product, Params params, int quantity, List<Decal> decals) {

    public LineItem {
        // Copied so that the list behind equals and hashCode cannot change afterwards.
        decals = List.copyOf(decals);
    }

    @Override
    public boolean equals(Object o) {
        // Compares products by id, not by instance, so two catalog lookups of one product give
        // equal items.
        return o instanceof LineItem other
                && product.id().equals(other.product.id())
                && params.equals(other.params)
                && quantity == other.quantity
                && decals.equals(other.decals);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, with the product by id, so equal items hash alike.
        return Objects.hash(product.id(), params, quantity, decals);
    }
}
