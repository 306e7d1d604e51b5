/*
 * Contract for adapters that either replace their items or append another batch.
 */
package net.garnetix.adapter;

import java.util.ArrayList;

public interface LoadingAdapter<M> {

    void addItems(ArrayList<M> nearStuff);

    void setItems(ArrayList<M> list);
}
