/*
 * Presenter contract for the operations list: init sets the company and type, after which pages
 * are fetched and the menu action is handled.
 */
package net.garnetix.ui.operations;

import net.garnetix.ui.base.MvpPresenter;

public interface OperationsMvpPresenter<V extends OperationsMvpView>
        extends MvpPresenter<V> {

    void init(String companyId, String operationType);

    void loadOperations(int limit, int offset);

    void onMenuClicked(String companyId, String companyName);
}
