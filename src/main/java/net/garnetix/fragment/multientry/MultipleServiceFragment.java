/*
 * Lists each entry held by the parent wrapper and lets the user pick the services for every row
 * before moving on. Tapping a row's services saves its position in entryPos and opens
 * ServicesFragment with the company id, that row's current services, the master id and the worker
 * list. The chosen list comes back through onActivityResult with SERVICES_CODE and is written into
 * the wrapper at the saved position. The fragment keeps no entry data of its own: the parent
 * CreateEntryWrapper holds the entries, and the host EntryActivity supplies the company, currency
 * and workers.
 */
package net.garnetix.fragment.multientry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.WorkersServicesAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Service;

public class MultipleServiceFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {
    private View fragmentView;
    /**
     * Index of the row whose services screen was opened last; the result of that screen carries no
     * position, so this value must stay unchanged until onActivityResult writes the list back.
     */
    private int entryPos = 0;

    public interface ServicesClickListener {
        void onServicesClick(int masterId, int pos);

        void onServiceChangeClick(Service service, int masterId, int pos);

        void onMove();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_workers_services, container, false);
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    private ServicesClickListener createServiceClick() {
        return new ServicesClickListener() {
            @Override
            public void onServicesClick(int masterId, int pos) {
                // Saved before navigating, because the later result is applied to whatever index
                // is stored here.
                entryPos = pos;
                Bundle bundle = new Bundle();
                bundle.putInt("bsID", getContext().getCompany().getId());
                bundle.putParcelableArrayList("services", getWrapper().getServicesAt(pos));
                bundle.putInt("master_id", masterId);
                bundle.putParcelableArrayList("worker_list", getContext().getWorkerList());
                bundle.putBoolean("visible", false);
                getContext().setFragment(new ServicesFragment(), bundle, true);
            }

            @Override
            public void onServiceChangeClick(Service service, int masterId, int pos) {

            }

            @Override
            public void onMove() {
                getWrapper().clearState();
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The listener goes on the activity's shared toolbar, so whichever step fragment builds
        // its menu last receives the next-item clicks.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (getWrapper().validateServicesAndWorkers()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.services_not_checked));
        }
        // Returns false on both branches, so the click is never reported as consumed.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView recyclerView = fragmentView.findViewById(R.id.workers_list);
        // Built here rather than in onCreateView, since it needs the inflated fragmentView and the
        // wrapper's entries to be reachable.
        WorkersServicesAdapter adapter = new WorkersServicesAdapter(getContext().getWorkerList(), createServiceClick(), recyclerView, getContext().getCompany().getCurrency());
        adapter.setEntries(getWrapper().getSources());
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ServicesFragment.SERVICES_CODE) {
            // Only the services result is handled; the returned list replaces the services of the
            // row at entryPos.
            ArrayList<CategoryService> services = data.getParcelableArrayListExtra("services");
            getWrapper().setServicesAt(entryPos, services);
        }
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // The parent must be a CreateEntryWrapper; any other parent makes this cast throw
        // ClassCastException.
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }
}
