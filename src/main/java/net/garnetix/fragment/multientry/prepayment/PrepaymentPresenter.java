/*
 * Presenter that forwards the URL given to init, unchanged, straight to the attached view's
 * updateView.
 */
package net.garnetix.fragment.multientry.prepayment;

import net.garnetix.ui.base.BasePresenter;

public class PrepaymentPresenter<V extends PrepaymentMvpView> extends BasePresenter<V> implements PrepaymentMvpPresenter<V> {

    @Override
    public void init(String url) {
        getMvpView().updateView(url);
    }
}
