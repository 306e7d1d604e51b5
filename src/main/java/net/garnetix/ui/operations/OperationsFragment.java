/*
 * Shows the paged list of balance or bonus operations for one company and forwards a toolbar menu
 * action that opens that company's screen. newInstance packs the company id, name, operation type
 * and currency code into the arguments. onCreate builds the presenter, the adapter and a Paging
 * whose load requests go to the presenter, and onCreateView attaches the adapter and paging to the
 * RecyclerView. The presenter pushes results back through updateView, updatePaging and the
 * empty-view toggles, and it is detached in onDestroy.
 */
package net.garnetix.ui.operations;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Operation;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.custom.Paging;

public class OperationsFragment extends BaseMvpFragment
        implements OperationsMvpView, Toolbar.OnMenuItemClickListener {

    private static final String ARGUMENT_ID = "ARGUMENT_ID";
    private static final String ARGUMENT_ISO = "ARGUMENT_ISO";
    private static final String ARGUMENT_TYPE = "ARGUMENT_TYPE";
    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    /**
     * The four values go into the argument bundle so they survive the system recreating the
     * fragment. They are read back under the same keys in onCreate, setUp, onResume and
     * onMenuItemClick.
     */
    public static OperationsFragment newInstance(String companyId, String companyName
            , String operationType, String currencyIso) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_ID, companyId);
        args.putString(ARGUMENT_ISO, currencyIso);
        args.putString(ARGUMENT_TYPE, operationType);
        args.putString(ARGUMENT_TITLE, companyName);
        OperationsFragment fragment = new OperationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    RecyclerView mRecyclerView;

    TextView mEmptyTextView;

    private OperationsAdapter mAdapter;

    private Paging mPaging;

    private OperationsPresenter<OperationsMvpView> mPresenter;

    @Override
    public void onResume() {
        super.onResume();
        // getContext is null when the fragment is not attached; the host it returns controls the
        // toolbar and the title.
        if (getContext() != null) {
            getContext().showToolbar();
            disableNavigationDrawer();
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                String name = bundle.getString(ARGUMENT_TITLE);
                // The current title is kept when no company name was passed.
                if (!TextUtils.isEmpty(name))
                    getContext().setCurrentTitle(name);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the operations menu is added.
        setHasOptionsMenu(true);
        mPresenter = new OperationsPresenter<>();
        // Attaching happens before init and before any paging callback, so the presenter has a
        // view before any request is made.
        mPresenter.onAttach(this);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String companyId = bundle.getString(ARGUMENT_ID);
            String currencyIso = bundle.getString(ARGUMENT_ISO);
            String operationType = bundle.getString(ARGUMENT_TYPE);
            // The adapter is created here, before onCreateView, because setUp hands it to the
            // RecyclerView.
            mAdapter = new OperationsAdapter(operationType, currencyIso);
            if (!TextUtils.isEmpty(companyId)) {
                // init must run before the first onLoadMore, because loadOperations reads the
                // token, company id and type that init stores.
                mPresenter.init(companyId, operationType);
                mPaging = new Paging() {
                    @Override
                    public void onLoadMore(int limit, int offset) {
                        mPresenter.loadOperations(limit, offset);
                    }
                };
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_operations, container, false);
        mRecyclerView = v.findViewById(R.id.rv_operations);
        mEmptyTextView = v.findViewById(R.id.tv_empty);
        // setUp relies on mAdapter and mPaging from onCreate, which runs before onCreateView.
        setUp();
        return v;
    }

    private void setUp() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String type = bundle.getString(ARGUMENT_TYPE);
            // With no type, the empty text keeps whatever the layout defines; "bonus" selects the
            // bonus message, and anything else selects the balance one.
            if (!TextUtils.isEmpty(type)) {
                if (type.equals("bonus")) {
                    mEmptyTextView.setText(R.string.bonuses_operations_empty);
                } else {
                    mEmptyTextView.setText(R.string.balance_operations_empty);
                }
            }
        }
        mRecyclerView.setAdapter(mAdapter);
        // Binding paging to the list lets it request further pages through onLoadMore.
        mPaging.bindRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<Operation> operations) {
        // Each call receives the presenter's full accumulated list, not just the new page.
        mAdapter.setItems(operations);
    }

    @Override
    public void updatePaging(int size) {
        // Passes the running total of loaded operations to Paging.
        mPaging.updateState(size);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getContext() != null) {
            // Menu clicks are routed through the toolbar's listener to onMenuItemClick.
            getContext().getToolbar().setOnMenuItemClickListener(this);
            inflater.inflate(R.menu.operations_menu, menu);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_operation) {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                String companyId = bundle.getString(ARGUMENT_ID);
                String companyName = bundle.getString(ARGUMENT_TITLE);
                // Returns true only for the operations menu entry when arguments exist; every
                // other case falls through to false.
                mPresenter.onMenuClicked(companyId, companyName);
                return true;
            }
        }
        return false;
    }

    @Override
    public void openCompanyFragment(String companyId, String companyName) {
        Bundle bundle = new Bundle();
        bundle.putString("title", companyName);
        // companyId must hold a decimal integer, because parseInt throws NumberFormatException
        // otherwise; it is passed as an int under "bsID".
        bundle.putInt("bsID", Integer.parseInt(companyId));
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), bundle, true);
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
