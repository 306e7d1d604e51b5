/*
 * Lets the user choose a worker for the first service of each entry held by the parent wrapper.
 * When the activity is created, the service ids cached in servicesModel are compared with the
 * current entries. If nothing is cached or they differ, the company, discount id and service ids
 * are posted to the services-info query. The reply is turned into a map from each service to the
 * workers offering it before the list is bound; otherwise the cached map is bound at once. A
 * service with exactly one worker gets that worker set automatically, other choices reach the
 * wrapper through setWorker, and the next item advances only when validateServicesAndWorkers
 * passes.
 */
package net.garnetix.fragment.multientry;

import android.os.Bundle;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.ServicesWorkerAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.model.Service;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleWorkerFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {
    private View fragmentView;
    /**
     * Service id to (worker id to CategoryService built from that worker's reply data). Insertion
     * order follows the entries, which lets isNeedToUpdate compare keys position by position; as a
     * field it outlives view recreation, so an unchanged entry list skips the request.
     */
    private final LinkedHashMap<Integer, HashMap<Integer, Service>> servicesModel = new LinkedHashMap<>();

    public interface ServiceWorkerClick {
        void onServiceWorkerClick(int pos, int workerId);

        void onServiceChangeClick(Service service, int pos);

        void onMove();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored when the user comes back to this step.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_workers));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_services_worker, container, false);
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private ServiceWorkerClick createItemClickListener() {
        return new ServiceWorkerClick() {
            @Override
            public void onServiceWorkerClick(int pos, int workerId) {
                // pos is the entry index; the choice goes straight into the wrapper, not into
                // servicesModel.
                getWrapper().setWorker(pos, workerId);
            }

            @Override
            public void onServiceChangeClick(Service service, int pos) {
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
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (getWrapper().validateServicesAndWorkers()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.workers_is_not_checked));
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isNeedToUpdate()) {
            // Emptied before the request so entries that no longer exist leave no stale keys
            // behind.
            servicesModel.clear();
            ArrayList<Service> services = new ArrayList<>();
            for (Entry entry : getWrapper().getSources()) {
                // Only each entry's first service is sent, and list index equals entry index,
                // which createServiceModel relies on when it calls setWorker(i, ...).
                services.add(entry.getServices().get(0));
            }
            // The list is bound only inside the reply handler; on error just a toast appears and
            // the list stays unbound.
            new MultiPartQuery(Queries.servicesInfo(), servicesInfoResponse(services), createServicesEntity(services), fragmentView).execute();
        } else {
            setupView();
        }
    }

    /**
     * One id[] part is added per service in list order, e.g. services 12 and 40 give two id[]
     * parts, "12" then "40".
     */
    public HttpEntity createServicesEntity(final ArrayList<Service> services) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(getContext().getCompany().getId()));
        entityBuilder.addTextBody("share", String.valueOf(getContext().getDiscountID()));
        for (Service service : services) {
            entityBuilder.addTextBody("id[]", String.valueOf(service.getID()));
        }
        return entityBuilder.build();
    }

    /**
     * Check for need to update models
     */
    private boolean isNeedToUpdate() {
        List<Integer> modelKeys = new ArrayList<>();
        for (int key : servicesModel.keySet()) {
            modelKeys.add(key);
        }

        // An empty model means no earlier reply was stored, so the data must be fetched.
        if (modelKeys.isEmpty()) {
            return true;
        }

        List<Integer> currentList = new ArrayList<>();
        for (Entry entry : getWrapper().getSources()) {
            // Each entry must hold at least one service, and the first one must be a
            // CategoryService, or this cast fails.
            currentList.add(((CategoryService) entry.getServices().get(0)).getID());
        }
        // Example: cached keys [5, 9] against current ids [5, 7] differ at index 1 and force a
        // reload; the same ids in another order reload too.
        if (modelKeys.size() == currentList.size()) {
            for (int i = 0; i < modelKeys.size(); i++) {
                if (!modelKeys.get(i).equals(currentList.get(i))) {
                    return true;
                }
            }
        } else {
            return true;
        }

        // Two entries sharing service 5 give cached keys [5] but current ids [5, 5]; the sizes
        // differ, so that case reloads on every visit.
        return false;
    }

    private HttpResponseListener servicesInfoResponse(final ArrayList<Service> services) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // The reply's data object is keyed by service id, and each service object is keyed
                // by worker id.
                JSON data = new JSON(jsonObject.getJSONObject("data"));
                createServiceModel(data, services);
                setupView();
            }

            @Override
            public void onError(String error, int code) {
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    /**
     * Create relations servicesModel with services workers
     * HashMap<serviceID, HashMap<workerID, Service>>
     */
    private void createServiceModel(JSON data, ArrayList<Service> services) {
        for (int i = 0; i < services.size(); i++) {
            Service entryService = services.get(i);
            int serviceID = entryService.getID();
            HashMap<Integer, Service> workerService = new HashMap<>();
            JSON serviceInfo = data.getJSONObject(String.valueOf(serviceID));
            entryService.setWorkerIDs(serviceInfo.keys());
            if (entryService.getWorkerIDs().size() == 1) {
                // Exactly one possible worker is assigned without waiting for a tap; i is the
                // entry position because services was built in entry order.
                getWrapper().setWorker(i, Integer.parseInt(entryService.getWorkerIDs().get(0)));
            }
            for (String workerID : serviceInfo.keys()) {
                int ID = Integer.parseInt(workerID);
                JSON workerInfo = serviceInfo.getJSONObject(workerID);
                workerService.put(ID, getWorkerService(workerInfo, entryService));
            }
            // A service id that appears twice overwrites its earlier worker map.
            servicesModel.put(serviceID, workerService);
        }
    }

    private void setupView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.services_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A new adapter is built each time, so the rows reflect the current servicesModel and
        // wrapper entries.
        ServicesWorkerAdapter adapter = new ServicesWorkerAdapter(getContext().getWorkerList(), recyclerView, createItemClickListener(), getContext().getCompany().getCurrency());
        adapter.setServicesWorkers(servicesModel);
        adapter.setEntries(getWrapper().getSources());
        recyclerView.setAdapter(adapter);
    }

    private CategoryService getWorkerService(JSON data, Service source) {
        // Worker-specific fields come from that worker's reply data, while id and name are copied
        // from the entry's service so every worker variant keeps the entry's identity.
        CategoryService service = new CategoryService(data);
        service.setId(source.getID());
        service.setName(source.getName());
        return service;
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // The parent must be a CreateEntryWrapper, or this cast throws ClassCastException.
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }
}
