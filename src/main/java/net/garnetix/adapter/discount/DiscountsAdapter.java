/*
 * Shared contract for replacing or appending the discounts an adapter shows.
 */
package net.garnetix.adapter.discount;

import java.util.ArrayList;

import net.garnetix.model.Discount;

public interface DiscountsAdapter {

    void setDiscounts(ArrayList<Discount> discounts);
    void addDiscounts(ArrayList<Discount> discounts);

}
