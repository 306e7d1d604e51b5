/*
 * Shows one service's name, price, duration and description, with the workers who offer it, and
 * fetches this from the server when no earlier response is held. onActivityCreated reads the ids
 * and currency from the arguments, wires the list and both buttons, then either queries or redraws
 * from the stored fields. The response listener fills service, description, workers and services
 * and then calls setupViews. The record button and each worker row send a result to the wrapper
 * under ServicesFragment.SERVICES_CODE, but do nothing inside EntryActivity.
 */
package net.garnetix.fragment.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.WorkerServicesAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.TextFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDescriptionFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Null until a response arrives; onActivityCreated uses this to choose between querying and
     * redrawing.
     */
    private CategoryService service;
    /**
     * Parallel to services: both grow in the same response loop, so index i of one pairs with
     * index i of the other.
     */
    private ArrayList<Worker> workers;
    private ArrayList<CategoryService> services;
    private WorkerServicesAdapter servicesAdapter;
    private View fragmentView;
    private boolean worker;
    private String description;
    private Currency currency;
    private int serviceId;
    private int companyId;

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.service_description));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, so setupRecyclerView can attach it; its data is set later
        // in setupViews.
        servicesAdapter = new WorkerServicesAdapter(createServicesClickListener());
    }

    private SimpleItemClickListener createServicesClickListener() {
        return new SimpleItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Worker rows are not selectable inside EntryActivity.
                if (getContext() instanceof EntryActivity) return;

                Intent intent = new Intent();
                CategoryService service = services.get(position);
                ArrayList<CategoryService> list = new ArrayList<>();
                list.add(service);

                // the worker's service entry takes the id and name of the described service
                service.setId(ServiceDescriptionFragment.this.service.getID());
                service.setName(ServiceDescriptionFragment.this.service.getName());

                // The same position indexes workers, because both lists are filled together.
                intent.putExtra("master_id", workers.get(position).getID());
                intent.putExtra("services", list);
                // Delivered as if it came from ServicesFragment, with a one-item service list plus
                // the chosen worker's id.
                getWrapper().onActivityResult(ServicesFragment.SERVICES_CODE, Activity.RESULT_OK, intent);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_services_description, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When true, setupRecyclerView hides the whole workers area.
        worker = getArguments().getBoolean("is_worker");
        serviceId = getArguments().getInt("service_id");
        // Sent to the server as the "company" field in createPost.
        companyId = getArguments().getInt("bsID");
        currency = getArguments().getParcelable("currency");

        if (getContext() instanceof EntryActivity) {
            fragmentView.findViewById(R.id.record_button).setVisibility(View.GONE);
        }

        setupRecyclerView();
        fragmentView.findViewById(R.id.description_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.record_button).setOnClickListener(this);

        // If the fields still hold an earlier response, the views are redrawn from them without a
        // new request.
        if (service == null) {
            query();
        } else {
            setupViews();
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.workers_list);
        if (worker) {
            fragmentView.findViewById(R.id.workers_area).setVisibility(View.GONE);
        }

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(servicesAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.record_button) {
            if (getContext() instanceof EntryActivity) {
                return;
            }

            Intent intent = new Intent();
            ArrayList<CategoryService> list = new ArrayList<>();
            // The described service itself, sent without a worker id.
            list.add(service);
            intent.putExtra("services", list);
            getWrapper().onActivityResult(ServicesFragment.SERVICES_CODE, Activity.RESULT_OK, intent);
        }

        if (v.getId() == R.id.description_button) {
            startDescription();
        }
    }

    private void startDescription() {
        Bundle bundle = new Bundle();
        bundle.putString("text", description);
        getWrapper().setFragment(new TextFragment(), bundle, true);
    }

    private void setupViews() {
        fragmentView.findViewById(R.id.service_view).setVisibility(View.VISIBLE);
        // The description button and text are shown only when the response carried a description.
        if (description != null) {
            fragmentView.findViewById(R.id.description_button).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.description)).setText(description);
        }
        servicesAdapter.setData(services, workers, currency);
        ((TextView) fragmentView.findViewById(R.id.service_name)).setText(service.getName());
        ((TextView) fragmentView.findViewById(R.id.cost)).setText(service.getPrice() + " " + currency.getAbbr());
        ((TextView) fragmentView.findViewById(R.id.time)).setText(DateUtil.getUiTime(service.getTime(), true));
    }

    public void query() {
        new MultiPartQuery(Queries.serviceInfo(), createServiceListener(), createPost(), fragmentView).execute();
    }

    private HttpResponseListener createServiceListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // Expects "data" to hold the service fields, "description" and a "masters" array
                // whose items carry worker fields plus a nested "service" object.
                JSON response = new JSON(jsonObject.getJSONObject("data"));
                service = new CategoryService(response);
                description = response.getString("description");
                JSONArray array = response.getArray("masters");

                workers = new ArrayList<>();
                services = new ArrayList<>();
                for (int i = 0 ; i < array.size() ; i++) {
                    JSON object = array.getJSONObject(i);
                    workers.add(new Worker(object));
                    services.add(new CategoryService(object.getJSONObject("service")));
                }

                setupViews();
            }

            @Override
            public void onError(String err, int code) {
                // setupViews is not called here, so the service views keep their layout state.
                Garnetix.showToast(err);
            }
        };
    }

    /**
     * The request body has two multipart text fields: company id and service id.
     */
    private HttpEntity createPost() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("company", String.valueOf(companyId));
        builder.addTextBody("id", String.valueOf(serviceId));
        return builder.build();
    }
}
