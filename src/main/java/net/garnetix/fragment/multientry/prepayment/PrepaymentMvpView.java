/*
 * View contract: updateView receives the URL the prepayment page should load.
 */
package net.garnetix.fragment.multientry.prepayment;

import net.garnetix.ui.base.MvpView;

public interface PrepaymentMvpView extends MvpView {
    void updateView(String url);
}
