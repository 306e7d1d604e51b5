/*
 * Callbacks the operations presenter uses to push loaded rows and paging counts, toggle the empty
 * message and open the company screen.
 */
package net.garnetix.ui.operations;

import java.util.List;

import net.garnetix.data.model.Operation;
import net.garnetix.ui.base.MvpView;

public interface OperationsMvpView extends MvpView {

    void updateView(List<Operation> operations);

    void updatePaging(int size);

    void openCompanyFragment(String companyId, String companyName);

    void showEmptyView();

    void hideEmptyView();
}
