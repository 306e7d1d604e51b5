/*
 * Lets the user pick one worker for a single service within a multi-entry booking flow. On first
 * display it posts the company id and the service id as a multipart request. It reads the
 * per-worker data, keyed by worker id, from the response and builds two parallel lists, the
 * workers and their personalised copies of the service, which it hands to the adapter. The chosen
 * worker id is stored in slot 0 of the parent wrapper and mirrored into the adapter's checked id.
 * The menu action moves the wrapper to its next step only if the wrapper's validation passes. The
 * loaded lists are kept while the fragment instance lives and are dropped in onPause when it is
 * being removed.
 */
package net.garnetix.fragment.multientry;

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
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.ServiceWorkersAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleWorkerFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {

    private CategoryService service;

    private ArrayList<Worker> workersList;
    /**
     * checkedWorkers and workerServices are parallel lists: index i in both refers to the same
     * worker, because createModels appends to both in one loop, and singleClick relies on that
     * alignment with the adapter's positions.
     */
    private ArrayList<Worker> checkedWorkers = new ArrayList<>();
    private ArrayList<CategoryService> workerServices = new ArrayList<>();

    private ServiceWorkersAdapter adapter;

    private TextView serviceName;
    private View fragmentView;

    private boolean isChooseData = false;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_worker));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new ServiceWorkersAdapter(createItemClick());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports the menu click as not consumed; the step only advances when the
        // wrapper accepts the current service and worker choice.
        if (getWrapper().validateServicesAndWorkers()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.worker_is_not_checked));
        }
        return false;
    }

    private SimpleItemClickListener createItemClick() {
        return new SimpleItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                singleClick(position);
            }
        };
    }

    private void singleClick(int position) {
        // The position comes from the adapter, which was given checkedWorkers, so it indexes this
        // list directly; the adapter then reads the id back from the wrapper so its highlight
        // matches what was actually stored.
        getWrapper().setWorker(0, checkedWorkers.get(position).getID());
        adapter.setCheckedWorkerID(getWrapper().getWorkerIDAt(0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_services_worker_choose, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isChooseData = false;
        workersList = getContext().getWorkerList();
        service = getArguments().getParcelable("service");
        // The checked id is restored from the wrapper before the list is bound, so a previously
        // chosen worker stays highlighted when the view is rebuilt.
        adapter.setCheckedWorkerID(getWrapper().getWorkerIDAt(0));
        initViews();
        initInstanceState();
    }

    private void initViews() {
        serviceName = fragmentView.findViewById(R.id.service_name);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.workers_services);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void setupService() {
        fragmentView.findViewById(R.id.service_label_area).setVisibility(View.VISIBLE);
        serviceName.setText(service.getName());
    }

    private void initInstanceState() {
        // A non-empty workerServices means an earlier load is still held by this instance, for
        // example when the view is recreated after returning from the back stack, so the request
        // is skipped and the stored lists are rebound.
        if (workerServices.isEmpty()) {
            new MultiPartQuery(Queries.servicesInfo(), createServicesInfoResponse(), createServicesEntity(service), fragmentView).execute();
        } else {
            setupService();
            adapter.setModels(checkedWorkers, workerServices);
        }
    }

    public HttpEntity createServicesEntity(Service service) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("company", String.valueOf(getContext().getCompanyId()));
        // Only one service id is sent, and createModels looks up the response object under that
        // same id as a string.
        builder.addTextBody("id[]", String.valueOf(service.getID()));
        return builder.build();
    }

    private HttpResponseListener createServicesInfoResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The response can arrive after the fragment has been detached, so it returns
                // before touching views or the wrapper.
                if (!isAdded()) return;
                fragmentView.findViewById(R.id.service_label_area).setVisibility(View.VISIBLE);
                JSON json = new JSON(response.getJSONObject("data"));
                createModels(json);
                setupService();
            }

            @Override
            public void onError(String error, int errorCode) {
                // A null error message shows no toast.
                if (error != null)
                    Garnetix.showToast(error);
            }
        };
    }

    private void createModels(JSON data) {
        // Expected shape, e.g. data {"12": {"5": {...}, "7": {...}}} for service 12, where the
        // inner keys are the ids of the workers who provide that service.
        JSON workersData = data.getJSONObject(String.valueOf(service.getID()));
        // создаем список массива как массив иденфикаторов работников
        // которые предоставляют определённую услугу
        service.setWorkerIDs(workersData.keys());

        // если у нас есть только один специалист, то выберем его
        if (service.getWorkerIDs().size() == 1) {
            // With exactly one worker it is pre-selected in both the wrapper and the adapter, so
            // the user can go straight to the next step.
            int workerID = Integer.parseInt(service.getWorkerIDs().get(0));
            getWrapper().setWorker(0, workerID);
            adapter.setCheckedWorkerID(workerID);
        }

        // пробегаемся по всем специалистам, чтобы заполнить информацию
        // ко всем массивам
        for (String key : workersData.keys()) {
            JSON workerData = workersData.getJSONObject(key);
            int id = Integer.parseInt(key);

            // данные по каждой услуге
            workerServices.add(getWorkerService(workerData));

            // добавим специалистов
            checkedWorkers.add(GarnetixUtils.findWorkerByID(id, workersList));
        }

        adapter.setModels(checkedWorkers, workerServices);
    }

    private CategoryService getWorkerService(JSON workerService) {
        // Each worker gets a copy of the base service; a zero cost or time means no personal
        // value, so the base one is kept. For example, cost 0 and time 45 keep the base price and
        // use a 45-minute duration.
        CategoryService model = new CategoryService(service);

        int cost = workerService.getInt("cost");
        int time = workerService.getInt("time");
        boolean floating = workerService.getBoolean("floating");

        // персональная цена
        if (cost != 0) {
            model.setCost(cost);
        }

        if (time != 0) {
            // перезаписываем время в услуге
            model.setTime(time);
        }

        model.setFloating(floating);
        return model;
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    @Override
    public void onPause() {
        // The lists are cleared only when the fragment is leaving for good and isChooseData is
        // false; a plain pause keeps them for reuse by initInstanceState.
        if (isRemoving() && !isChooseData) {
            workerServices = new ArrayList<>();
            checkedWorkers = new ArrayList<>();
            service = null;
            adapter.clear();
        }
        super.onPause();
    }
}
