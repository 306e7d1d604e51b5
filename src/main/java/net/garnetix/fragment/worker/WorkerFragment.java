/*
 * Shows one worker's profile for a company and routes the user from it to bookings, service
 * details, the full service list and the photo album. onCreate reads the company and builds both
 * adapters; onActivityCreated reads the worker id, wires the buttons and the album grid, then
 * calls query(). The response listener sets worker and imagesURLs together before
 * setupContentViews runs, because that method and its helpers read both. When the host is
 * EntryActivity, the record button is hidden, the adapter's info is set not visible, and row and
 * album clicks return early, so the profile can only be viewed there.
 */
package net.garnetix.fragment.worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.AlbumAdapter;
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.TextFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.Worker;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Read from the "beauty_shop" argument in onCreate; its currency and id go into the adapter,
     * the booking intents and child fragment arguments, so the argument must be present.
     */
    private Company company;
    private View fragmentView;
    private AlbumAdapter albumAdapter;
    private StickyServicesAdapter adapter;
    /**
     * Null until the first successful response; the description, show-all and service-row handlers
     * read it, and their views are only filled or shown once it is set.
     */
    private Worker worker;
    /**
     * Read from "master_id" in onActivityCreated; query() compares it with worker.getID() to
     * decide whether the loaded worker can be reused.
     */
    private int workerID;
    /**
     * Built from the response's "gallery" array; handed whole to AlbumFragment so it can page from
     * the clicked position.
     */
    private ArrayList<ImagesURL> imagesURLs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_worker, container, false);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only GarnetixActivity has a drawer to disable, while setCurrentTitle is called on any
        // context this fragment runs in.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.WORKER));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        company = getArguments().getParcelable("beauty_shop");
        albumAdapter = new AlbumAdapter(createAlbumClick());
        adapter = new StickyServicesAdapter(createServiceItemClick());
        // Info is shown in the services list everywhere except inside EntryActivity.
        adapter.setInfoVisible(!(getContext() instanceof EntryActivity));
        adapter.setCurrency(company.getCurrency());
    }

    private SimpleItemClickListener createServiceItemClick() {
        return new SimpleItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // When checkAuth reports false the click is dropped before either branch, so
                // neither service info nor booking opens.
                if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
                    return;
                }
                // A tap on the row's info icon opens the service description; any other tap on the
                // row starts a booking for that one service.
                if (v.getId() == R.id.info_icon) {
                    startServiceInfo(worker.getPopularServices().get(pos).getID());
                } else {
                    if (getContext() instanceof EntryActivity) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), EntryActivity.class);
                    intent.putExtra("beauty_shop", company);
                    intent.putExtra("master_id", workerID);
                    // The clicked service is sent twice: as the single "service" extra and as a
                    // one-element "services" list.
                    intent.putExtra("service", (Parcelable) worker.getPopularServices().get(pos));
                    ArrayList<CategoryService> services = new ArrayList<>();
                    services.add(worker.getPopularServices().get(pos));
                    intent.putParcelableArrayListExtra("services", services);
                    // Started from the host activity with request code 2002, so the result is
                    // delivered to the activity's onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(intent, 2002);
                }
            }
        };
    }

    /**
     * Packs the service id and the company currency into an intent and hands it to the wrapper as
     * a SERVICE_INFO result; if there is no wrapper nothing happens.
     */
    private void startServiceInfo(int id) {
        Intent intent = new Intent();
        intent.putExtra("service_id", id);
        intent.putExtra("currency", company.getCurrency());
        if (getWrapper() != null) {
            getWrapper().onActivityResult(ServicesFragment.SERVICE_INFO, Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentView.findViewById(R.id.record_button).setOnClickListener(this);
        if (getContext() instanceof EntryActivity) {
            fragmentView.findViewById(R.id.record_button).setVisibility(View.GONE);
        }
        // Read here rather than in onCreate, but before query(), which needs it for both the cache
        // check and the request.
        workerID = getArguments().getInt("master_id");
        fragmentView.findViewById(R.id.description_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        // The album adapter is attached before the request so setImagesURLs later only updates
        // data.
        setupAlbumGrid();
        query();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only SERVICE_INFO is handled; any other request code is ignored.
        if (requestCode == ServicesFragment.SERVICE_INFO) {
            startServiceInfo(data);
        }
    }

    private void startServiceInfo(Intent data) {
        Currency currency = data.getParcelableExtra("currency");
        // A missing "service_id" extra yields 0.
        int id = data.getIntExtra("service_id", 0);
        ServiceDescriptionFragment serviceDescriptionFragment = new ServiceDescriptionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("service_id", id);
        arguments.putInt("bsID", company.getId());
        arguments.putBoolean("is_worker", company.isWorker());
        arguments.putParcelable("currency", currency);
        // The description fragment is given the company id and its isWorker flag alongside the
        // service id and currency.
        getWrapper().setFragment(serviceDescriptionFragment, arguments, true);
    }

    @Override
    public void onClick(View v) {
        // Each check runs independently; one view id matches at most one branch.
        if (v.getId() == R.id.show_all_worker_services) {
            startServicesFragment();
        }
        if (v.getId() == R.id.record_button) {
            startRecord();
        }
        if (v.getId() == R.id.retry_button) {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            // Retry hides the error view and sends the same request as query(), skipping its reuse
            // check.
            MultiPartQuery mpq = new MultiPartQuery(Queries.getMasterInfo(workerID, Preferences.getInstance().getToken()), createWorkerListener(), fragmentView);
            mpq.execute();
        }
        if (v.getId() == R.id.description_button) {
            showDescriptionDialog();
        }
    }

    private void showDescriptionDialog() {
        Bundle args = new Bundle();
        // Only reachable after loading: setupContentViews makes the description button visible
        // only when the worker has a description.
        args.putString("text", worker.getDescription());
        getWrapper().setFragment(new TextFragment(), args, true);
    }


    /**
     * Opens EntryActivity for the worker alone, with no preselected service; it does nothing when
     * checkAuth reports false or when already inside EntryActivity.
     */
    private void startRecord() {
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
            return;
        }
        if (getContext() instanceof EntryActivity) {
            return;
        }

        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("beauty_shop", company);
        intent.putExtra("master_id", workerID);
        // Started without a request code, unlike a service-row booking.
        getActivity().startActivity(new Intent(intent));
    }

    private void startServicesFragment() {
        Bundle servicesFragmentArgs = new Bundle();
        servicesFragmentArgs.putInt("bsID", company.getId());
        // Uses the loaded worker's id, which is available because the show-all listener is
        // attached only in setupPopularServices.
        servicesFragmentArgs.putInt("master_id", worker.getID());
        // The services list is told to be visible only outside EntryActivity.
        servicesFragmentArgs.putBoolean("visible", !(getContext() instanceof EntryActivity));
        ServicesFragment fragment = new ServicesFragment();
        getWrapper().setFragment(fragment, servicesFragmentArgs, true);
    }

    private void setupAlbumGrid() {
        RecyclerView albumList = (RecyclerView) fragmentView.findViewById(R.id.work_examples);
        albumList.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumList.setLayoutManager(horizontalLayoutManager);
        albumList.setAdapter(albumAdapter);
    }

    private SimpleItemClickListener createAlbumClick() {
        return new SimpleItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Album taps are ignored inside EntryActivity.
                if (getContext() instanceof EntryActivity) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("clicked_pos", pos);
                bundle.putParcelableArrayList("images_list", imagesURLs);
                AlbumFragment fragment = new AlbumFragment();
                getWrapper().setFragment(fragment, bundle, true);
            }
        };

    }

    private void query() {
        // If this instance already holds the worker for the same id, views are rebuilt from it
        // without a new request.
        if (worker != null && workerID == worker.getID()) {
            setupContentViews();
        } else {
            MultiPartQuery mpq = new MultiPartQuery(Queries.getMasterInfo(workerID, Preferences.getInstance().getToken()), createWorkerListener(), fragmentView);
            mpq.execute();
        }
    }

    private HttpResponseListener createWorkerListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // A response arriving after the fragment was detached is dropped before any view
                // or context is touched.
                if (!isAdded()) {
                    return;
                }
                // The response is expected to wrap the worker in a "data" object, which also
                // carries the "gallery" array.
                JSON data = new JSON(response.getJSONObject("data"));
                worker = new Worker(data, workerID);
                setupGallery(data);
                setupContentViews();
                // The options menu is rebuilt now that the worker exists.
                getContext().supportInvalidateOptionsMenu();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // The error view holds the retry button handled in onClick.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void setupGallery(JSON data) {
        JSONArray gallery = data.getArray("gallery");
        // A fresh list on every response replaces any earlier gallery.
        imagesURLs = new ArrayList<>();
        for (int i = 0; i < gallery.size(); i++) {
            ImagesURL model = new ImagesURL(gallery.getJSONObject(i));
            imagesURLs.add(model);
        }
    }

    private void setupContentViews() {
        setupPopularServices();
        fragmentView.findViewById(R.id.worker_view).setVisibility(View.VISIBLE);
        TextView description = (TextView) fragmentView.findViewById(R.id.description);
        // Without a description the description button keeps its layout visibility; it is only
        // made visible here.
        if (worker.hasDescription()) {
            fragmentView.findViewById(R.id.description_button).setVisibility(View.VISIBLE);
            description.setText(worker.getDescription());
        }
        TextView name = (TextView) fragmentView.findViewById(R.id.worker_name);
        name.setText(worker.getUsername());
        TextView post = (TextView) fragmentView.findViewById(R.id.worker_type);
        post.setText(worker.getPost());
        setupImage();

        // An empty gallery hides the whole examples area instead of showing an empty strip.
        if (imagesURLs.isEmpty()) {
            fragmentView.findViewById(R.id.examples_area).setVisibility(View.GONE);
        } else {
            albumAdapter.setImagesURLs(imagesURLs);
        }
    }

    private void setupImage() {
        ImageView imageView = (ImageView) fragmentView.findViewById(R.id.logo);
        // The same thumbnail URL is shown directly here and, blurred, as the background below.
        ImageLoader.getInstance().displayImage(worker.getThumb(), imageView, Garnetix.getLogoOptions());

        ImageView background = (ImageView) fragmentView.findViewById(R.id.logo_background);
        new BlurExecutor(background).execute(worker.getThumb());
    }

    private void setupPopularServices() {
        RecyclerView popularServices = (RecyclerView) fragmentView.findViewById(R.id.services_list);
        popularServices.setNestedScrollingEnabled(false);
        popularServices.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<CategoryService> services = worker.getPopularServices();
        // The adapter is filled before being attached to the list.
        adapter.setAll(services);
        popularServices.setAdapter(adapter);
        // The show-all link is hidden only when both hold: for example 3 services with no gallery
        // images hides it, while 3 services with 2 images or 6 services with none keeps it.
        if (services.size() < 5 && imagesURLs.isEmpty()) {
            fragmentView.findViewById(R.id.show_all_worker_services).setVisibility(View.GONE);
        }
        // The listener is attached even when the link is hidden.
        fragmentView.findViewById(R.id.show_all_worker_services).setOnClickListener(this);
    }
}
