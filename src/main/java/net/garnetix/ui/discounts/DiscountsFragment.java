/*
 * The screen that lists discounts, driven by DiscountsPresenter in MVP style. onCreate creates the
 * presenter and attaches it, and onDestroy detaches it. onCreateView binds the list and calls
 * init, and the presenter answers with updateView, showEmptyView or hideEmptyView. A tapped row is
 * passed to the presenter by position, which calls back openCompanyFragment to open the company
 * screen for that discount.
 */
package net.garnetix.ui.discounts;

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
import net.garnetix.data.model.Discount;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.ui.base.BaseMvpFragment;

public class DiscountsFragment extends BaseMvpFragment implements DiscountsMvpView {

    private DiscountsPresenter<DiscountsMvpView> mPresenter;

    private DiscountsAdapter mAdapter;

    RecyclerView mRecyclerView;

    TextView mEmptyTextView;

    public static DiscountsFragment newInstance() {
        // The arguments bundle is empty; no parameters are passed in.
        Bundle args = new Bundle();
        DiscountsFragment fragment = new DiscountsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // The toolbar and title are set on every resume, so they come back when the user
            // returns to this screen.
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.discounts_title));
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new DiscountsPresenter<>();
        mPresenter.onAttach(this);
        // The click lambda ignores the view and forwards only the position.
        mAdapter = new DiscountsAdapter((view, position) -> mPresenter.onDiscountClicked(position));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_discounts);
        mEmptyTextView = (TextView) view.findViewById(R.id.tv_empty);
        setUp();
        return view;
    }

    private void setUp() {
        mRecyclerView.setAdapter(mAdapter);
        // init runs each time the view is created, so a recreated view triggers a fresh load.
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once detached, presenter callbacks that check isViewAttached return without touching the
        // view.
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Discount> discounts) {
        mAdapter.setItems(discounts);
    }

    @Override
    public void openCompanyFragment(Discount discount) {
        Bundle args = new Bundle();
        args.putString("title", discount.getName());
        // The string id is parsed into the int "bsID" argument. A non-numeric id throws
        // NumberFormatException.
        args.putInt("bsID", Integer.parseInt(discount.getId()));
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), args, true);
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
