/*
 * Screen listing the user's bonuses. onCreate builds the presenter, attaches itself as its view
 * and creates the adapter; onCreateView binds views, attaches the adapter and asks the presenter
 * to load data, and onDestroy detaches the presenter, which disposes pending calls. Adapter taps
 * go through a click listener into the presenter, which calls back to open a bonus's operations
 * screen or an entry dialog for a company. Result data for one request code is started again
 * through the host activity.
 */
package net.garnetix.ui.bonuses;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.model.Company;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.operations.OperationsFragment;

public class BonusesFragment extends BaseMvpFragment implements BonusesMvpView {

    private BonusesPresenter<BonusesMvpView> mPresenter;
    private BonusesAdapter mAdapter;
    RecyclerView mBonusesRecyclerView;
    TextView mEmptyTextView;

    /**
     * Bridges adapter taps to the presenter; mPresenter is set in onCreate before the adapter
     * exists, so any tap finds a presenter.
     */
    private BonusesClickListener bonusesClickListener = new BonusesClickListener() {
        @Override
        public void onBonusesClick(UserBonusesResponse.Bonuses bonuses) {
            mPresenter.onBonusesClicked(bonuses);
        }

        @Override
        public void onEntryClick(UserBonusesResponse.Bonuses bonuses) {
            mPresenter.onEntryClicked(bonuses);
        }
    };

    public static BonusesFragment newInstance() {
        Bundle args = new Bundle();
        BonusesFragment fragment = new BonusesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext returns a type with toolbar and title methods here; the block is skipped
        // while it is null.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.bonuses_title));
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new BonusesPresenter<>();
        // Attached in onCreate and detached in onDestroy, so the presenter keeps its view across
        // view recreation while the fragment lives.
        mPresenter.onAttach(this);
        mAdapter = new BonusesAdapter(bonusesClickListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonuses, container, false);
        // Both ButterKnife binding and explicit lookups are used; the lookups fill the two view
        // fields this class reads.
        setUnBinder(ButterKnife.bind(this, view));
        mBonusesRecyclerView = view.findViewById(R.id.rv_bonuses);
        mEmptyTextView = view.findViewById(R.id.tv_empty);
        // Must run after the views are found, because setUp uses the RecyclerView and starts
        // loading.
        setUp();
        return view;
    }

    private void setUp() {
        mBonusesRecyclerView.setAdapter(mAdapter);
        // Runs on every new view, so each recreated view triggers a fresh load.
        mPresenter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(List<UserBonusesResponse.Bonuses> bonuses) {
        mAdapter.setItems(bonuses);
        // Only a GarnetixActivity host is told to show the app; other hosts just get the new
        // items.
        if (getContext() != null && getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).showApp();
        }
    }

    @Override
    public void openOperationsFragment(UserBonusesResponse.Bonuses bonuses) {
        // Passes the bonus id, name, the type "bonus" and the currency ISO code to the operations
        // screen.
        getWrapper().setFragment(OperationsFragment.newInstance(bonuses.getId(), bonuses.getName(), "bonus",
                bonuses.getCurrency().getIso()), null, true);
    }

    @Override
    public void showEntryDialog(Company company) {
        PreCreateEntryDialog preCreateEntryDialog = new PreCreateEntryDialog();
        Bundle bundle = new Bundle();
        // The company goes under the key "beauty_shop", which the dialog has to read with the same
        // key.
        bundle.putParcelable("beauty_shop", company);
        preCreateEntryDialog.setArguments(bundle);
        // Shown through the child fragment manager so the dialog belongs to this fragment, tagged
        // with the dialog class name.
        preCreateEntryDialog.show(getChildFragmentManager(), PreCreateEntryDialog.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 2212221 the returned Intent is started again from the activity with
        // request code 2002, so that result goes to the activity.
        if (requestCode == 2212221 && getActivity() != null) {
            getActivity().startActivityForResult(data, 2002);
        }
    }

    @Override
    public void showEmptyView() {
        mEmptyTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        mEmptyTextView.setVisibility(View.GONE);
    }

    /**
     * Callbacks the adapter calls for a row tap and for the entry button.
     */
    interface BonusesClickListener {

        void onBonusesClick(UserBonusesResponse.Bonuses bonuses);

        void onEntryClick(UserBonusesResponse.Bonuses bonuses);
    }
}
