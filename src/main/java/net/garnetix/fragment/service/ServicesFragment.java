/*
 * Lists a company's services under sticky category headers, filters them by name and lets the user
 * select up to five, reporting each change to a wrapper fragment or the host activity.
 * onActivityCreated reads the discount, worker and company ids and any preselected services from
 * the arguments, then loads services from the server unless serviceList already holds them.
 * serviceList keeps every loaded service, while searchList holds the filtered subset on screen;
 * click positions index searchList and selected ids are resolved back through serviceList. Wrapper
 * codes are 666 for a selection, 444 for a deselection, 555 when action mode ends, 888 on Next for
 * CreateEntryWrapper, and SERVICES_CODE with the final list otherwise.
 */
package net.garnetix.fragment.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.fragment.ActionModeSelection;
import net.garnetix.fragment.multientry.DropDownServicesAdapter;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends ActionModeSelection<StickyServicesAdapter, DropDownServicesAdapter> {

    /**
     * Also used by ServiceDescriptionFragment, so a wrapper treats its results the same way as a
     * final selection from here.
     */
    public static final int SERVICES_CODE = 231;
    /**
     * Sent when the info icon is tapped, carrying the service id and currency.
     */
    public static final int SERVICE_INFO = 22213;
    private SearchView searchView;
    /**
     * Every service parsed from the response; parseServices appends to it.
     */
    private ArrayList<CategoryService> serviceList = new ArrayList<>();
    /**
     * The list the adapter currently shows; click positions index into it.
     */
    private ArrayList<CategoryService> searchList = new ArrayList<>();
    /**
     * Filled from the "services" argument and replaced on Next; readSelection applies it to the
     * adapter.
     */
    private ArrayList<CategoryService> selectedItems;
    private int workerID;
    private int companyID;
    private Currency currency;
    /**
     * Zero when no "discount_id" argument was given; it picks the title and is passed to the
     * query.
     */
    private int discountId;

    @Override
    public void onResume() {
        super.onResume();

        // Applies only once services are loaded; on the first load the response listener calls
        // readSelection itself.
        if (!serviceList.isEmpty()) {
            readSelection();
        }

        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();

            // Title priority: worker services first, then discount services, then all company
            // services.
            if (workerID != 0) {
                getContext().setCurrentTitle(Garnetix.getStr(R.string.worker_services));
            } else if (discountId != 0) {
                getContext().setCurrentTitle(Garnetix.getStr(R.string.discount_services));
            } else {
                getContext().setCurrentTitle(Garnetix.getStr(R.string.all_bs_services));
            }
        } else {
            // Any other host activity gets the generic "choose services" title.
            getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_services));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_all_services, container, false);
        return fragmentView;
    }

    @Override
    protected StickyServicesAdapter onCreateAdapter() {
        StickyServicesAdapter adapter = new StickyServicesAdapter(createServiceClickListener());
        // Info icons are visible unless the "visible" argument is explicitly false.
        adapter.setInfoVisible(getArguments().getBoolean("visible", true));
        return adapter;
    }

    private SimpleItemClickListener createServiceClickListener() {
        return (view, position) -> {
            // A tap on the info icon opens service info and leaves the selection unchanged.
            if (view.getId() == R.id.info_icon) {
                startServiceInfo(searchList.get(position).getID());
                return;
            }

            actionClicked = true;
            // The first selection click starts action mode on the toolbar, with this fragment as
            // its callback.
            if (actionMode == null) {
                actionMode = getContext().getToolbar().startActionMode(ServicesFragment.this);
            }

            CategoryService service = searchList.get(position);
            int id = service.getID();
            // Example: with five selected, tapping a sixth unselected service only shows the
            // toast, while tapping one of the five deselects it.
            if (listAdapter.getSelectedCount() >= 5 && !listAdapter.isSelected(id)) {
                Garnetix.showToast(R.string.you_can_choose_only_five_services);
            } else {
                toggleSelection(service.getID());
                // Runs after the toggle, so the wrapper sees the new state: 666 if now selected,
                // 444 if not.
                sendActionsToWrapper(service);
                listAdapter.notifyDataSetChanged();
            }
        };
    }

    private void startServiceInfo(int id) {
        Intent intent = new Intent();
        intent.putExtra("service_id", id);
        intent.putExtra("currency", currency);
        // Without a wrapper, the info request is dropped.
        if (getWrapper() != null) {
            getWrapper().onActivityResult(SERVICE_INFO, Activity.RESULT_OK, intent);
        }
    }

    private void sendActionsToWrapper(CategoryService service) {
        if (getWrapper() != null) {
            Intent intent = new Intent();
            intent.putExtra("service", service);
            if (listAdapter.isSelected(service.getID())) {
                getWrapper().onActivityResult(666, Activity.RESULT_OK, intent);
            } else {
                getWrapper().onActivityResult(444, Activity.RESULT_OK, intent);
            }
        }
    }

    private void readSelection() {
        // Null when the arguments held no "services" list.
        if (selectedItems == null) return;

        // An empty searchList means nothing is loaded yet, so the preselection waits for the
        // response.
        if (!searchList.isEmpty()) {
            for (CategoryService service : selectedItems) {
                // toggleSelection flips state, so only ids that are not selected yet are toggled.
                if (!listAdapter.isSelected(service.getID())) {
                    listAdapter.toggleSelection(service.getID());
                }
            }
            showActionMode();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        discountId = getArguments().getInt("discount_id");
        workerID = getArguments().getInt("master_id");
        companyID = getArguments().getInt("bsID");
        searchView = (SearchView) fragmentView.findViewById(R.id.search_view);
        setupSearchView();
        searchView.setOnQueryTextListener(createSearchListener());
        // Read before setupContent so that readSelection, called from the response listener, can
        // see it.
        selectedItems = getArguments().getParcelableArrayList("services");
        setupRetryButton();
        setupRecyclerView();
        setupContent();
    }

    private void setupContent() {
        // Services kept from an earlier load are shown again without a request.
        if (!serviceList.isEmpty()) {
            fragmentView.findViewById(R.id.services_area).setVisibility(View.VISIBLE);
            searchList = new ArrayList<>(serviceList);
            ((StickyServicesAdapter) getListAdapter()).setAll(serviceList);
        } else {
            queryServices();
        }
    }

    private void queryServices() {
        // discountId and workerID may be zero when those arguments are absent.
        new MultiPartQuery(Queries.discountServices(companyID, discountId, workerID), createServicesListener(), fragmentView).execute();
    }

    private HttpResponseListener createServicesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // A response that arrives after the fragment is detached is ignored.
                if (!isAdded()) return;

                JSON response = new JSON(jsonObject.getJSONObject("data"));
                parseServices(response);
                fragmentView.findViewById(R.id.services_area).setVisibility(View.VISIBLE);
                searchList = new ArrayList<>(serviceList);
                // The list adapter gets the currency before its data is set.
                currency = new Currency(response.getJSONObject("currency"));
                getListAdapter().setCurrency(currency);
                ((StickyServicesAdapter) getListAdapter()).setAll(serviceList);
                // Preselected services are applied only after the list is filled.
                readSelection();
            }

            @Override
            public void onError(String err, int code) {
                if (err != null) {
                    Garnetix.showToast(err);
                }
                // The error view holds the retry button set up in setupRetryButton.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Expects "list" to be an object keyed by numeric category ids, each with a "name" and a
     * "services" array; every service is built with its category's id and name.
     */
    private void parseServices(JSON response) {
        JSON list = response.getJSONObject("list");
        if (list == null) return;
        for (String id : list.keys()) {
            // A key that is not a number makes Integer.valueOf throw NumberFormatException.
            int myId = Integer.valueOf(id);
            String name = list.getJSONObject(id).getString("name");
            JSONArray services = list.getJSONObject(id).getArray("services");
            if (services == null) return;

            for (int i = 0 ; i < services.size() ; i++) {
                serviceList.add(new CategoryService(services.getJSONObject(i), myId, name));
            }
        }
    }

    private void setupSearchView() {
        // The field is expanded but unfocused, so opening the screen does not focus it.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setIconifiedByDefault(false);

        searchView.findViewById(android.support.v7.appcompat.R.id.search_plate).setBackgroundColor(Garnetix.getClr(R.color.white));
         searchView.findViewById(android.support.v7.appcompat.R.id.search_edit_frame).setBackgroundColor(Garnetix.getClr(R.color.white));
        TextView textView = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchView.setQueryHint(Garnetix.getStr(R.string.search));
        textView.setHintTextColor(Garnetix.getClr(R.color.body_text_4));
        ((ImageView) searchView.findViewById(R.id.search_mag_icon)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_search));
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus; filtering already happens on each text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onTextChange(newText);
                return true;
            }
        };
    }

    public void onTextChange(String newText) {
        // Cleared before the checks, so with no loaded services the search list stays empty.
        searchList = new ArrayList<>();
        if (serviceList == null) return;
        if (serviceList.isEmpty()) return;
        for (CategoryService service : serviceList) {
            if (service.getName() == null) continue;
            // Case-insensitive substring match: "hair" matches "Haircut" and "Men's hair"; empty
            // text matches every named service.
            if (FormatUtils.toLowerCase(service.getName()).contains(FormatUtils.toLowerCase(newText))) {
                searchList.add(service);
            }
        }
        ((StickyServicesAdapter) getListAdapter()).setAll(searchList);
    }

    private void setupRetryButton() {
        // Retry hides the error view and repeats the same request.
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(view -> {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            queryServices();
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.all_services_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(listAdapter);

        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        recyclerView.addItemDecoration(headersDecor);

        // Header positions are recalculated whenever the adapter reports a full data change, such
        // as after a new search.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    @Override
    protected DropDownServicesAdapter onCreateDropDownAdapter() {
        DropDownServicesAdapter adapter = new DropDownServicesAdapter(createSelectedItemsListener());
        adapter.setCurrency(currency);
        return adapter;
    }

    @Override
    public void setupAdapter(int count) {
        ArrayList<CategoryService> list = new ArrayList<>();
        for (int id : getListAdapter().getSelectedItems()) {
            list.add(findServiceByID(id));
        }

        getDropDownAdapter().setServiceList(list);
    }

    private SimpleItemClickListener createSelectedItemsListener() {
        return (view, position) -> {
            // The drop-down position indexes the adapter's selected id list, so both must keep the
            // same order.
            int id = getListAdapter().getSelectedItems().get(position);
            toggleSelection(id);
            // Removing from the drop-down counts as a deselection and is reported with 444.
            getDropDownAdapter().removeItem(position);

            if (getWrapper() != null) {
                Intent intent = new Intent();
                intent.putExtra("service", findServiceByID(id));
                getWrapper().onActivityResult(444, Activity.RESULT_OK, intent);
            }
        };
    }

    @Override
    protected Spannable createActionText(int count) {
        SpannableString span = new SpannableString(Garnetix.getStr(R.string.services_selected, String.valueOf(count)));
        span.setSpan(new ForegroundColorSpan(Garnetix.getClr(R.color.white)), 0, span.length(), 0);
        return span;
    }

    @Override
    public String getActionButtonText() {
        // "Next" when a wrapper continues the flow, "OK" when results go straight to the activity.
        return Garnetix.getStr(getWrapper() != null ? R.string.next : R.string.ok);
    }

    @Override
    public void onDestroyActionMode() {
        if (getWrapper() != null) {
            // 555 carries no intent, only the signal that action mode ended.
            getWrapper().onActivityResult(555, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onNextClick() {
        // Kept so readSelection can reapply the selection if the fragment resumes.
        selectedItems = getSelectedItems();
        Intent intent = new Intent();
        intent.putExtra("currency", currency);
        intent.putExtra("discount_id", discountId);

        // CreateEntryWrapper gets only the currency and discount id under 888, not the service
        // list.
        if (getWrapper() instanceof CreateEntryWrapper) {
            getWrapper().onActivityResult(888, Activity.RESULT_OK, intent);
        } else {
            actionClicked = true;
            intent.putExtra("services", selectedItems);

            // Without a wrapper, the host activity receives the list directly and this fragment
            // leaves the back stack.
            if (getWrapper() == null) {
                getContext().onActivityResult(SERVICES_CODE, Activity.RESULT_OK, intent);
                popBackStack();
            } else {
                getWrapper().onActivityResult(SERVICES_CODE, Activity.RESULT_OK, intent);
                destroyManually(false);
            }
        }
    }

    private CategoryService findServiceByID(int id) {
        // Linear search over every loaded service; returns null when the id is not found.
        for (CategoryService service : serviceList) {
            if (service.getID() == id) return service;
        }
        return null;
    }

    private ArrayList<CategoryService> getSelectedItems() {
        ArrayList<CategoryService> list = new ArrayList<>();
        for (int id : getListAdapter().getSelectedItems()) {
            list.add(findServiceByID(id));
        }

        return list;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and drops search focus so neither carries over to the next screen.
        Garnetix.hideKeyboard(getContext());
        searchView.clearFocus();
    }
}
