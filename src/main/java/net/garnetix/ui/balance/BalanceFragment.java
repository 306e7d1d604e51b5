/*
 * Shows the user's bonus balances in a list and opens an operations screen for the balance the
 * user taps. The presenter is created and attached in onCreate and detached in onDestroy.
 * onCreateView finds the views and then calls setUp, which attaches the adapter and asks the
 * presenter to load. The presenter answers through the BalanceMvpView methods, which fill the
 * adapter, toggle the empty text or navigate.
 */
package net.garnetix.ui.balance;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Balance;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.operations.OperationsFragment;

/**
 * Bonus card fragment
 */
public class BalanceFragment extends BaseMvpFragment implements BalanceMvpView {

    private BalancePresenter<BalanceMvpView> mPresenter;
    private BalanceAdapter mAdapter;

    RecyclerView mRecyclerView;
    TextView mEmptyTextView;

    public static BalanceFragment newInstance() {
        Bundle args = new Bundle();
        BalanceFragment fragment = new BalanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getContext() is null while the fragment is detached, so the toolbar and drawer are set
        // up only when it is attached.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.balance_title));
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new BalancePresenter<>();
        mPresenter.onAttach(this);
        // The listener passes only the position; the presenter maps it to a Balance from its
        // cached list.
        mAdapter = new BalanceAdapter((view, position) -> mPresenter.onBalanceClicked(position));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_balance, container, false);
        mRecyclerView = view.findViewById(R.id.rv_balance);
        mEmptyTextView = view.findViewById(R.id.tv_empty);
        // Must run after the views are found; it starts a new load each time the view is created.
        setUp();
        return view;
    }

    private void setUp() {
        mRecyclerView.setAdapter(mAdapter);
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Balance> items) {
        mAdapter.setItems(items);
    }

    @Override
    public void openBalanceFragment(Balance balance) {
        String type = "balance";
        // Passes the balance id, name, ISO code and the fixed type "balance" to
        // OperationsFragment.
        getWrapper().setFragment(OperationsFragment.newInstance(
                balance.getId(), balance.getName(), type, balance.getCurrency().getIso()), null, true);
    }

    @Override
    public void showEmptyView() {
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        mEmptyTextView.setVisibility(View.GONE);
    }
}
