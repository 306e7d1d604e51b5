/*
 * Shows one discount. On the first attach it fetches the discount named by the "discount_id"
 * argument, builds a Discount, an image list and a description from the answer's "data" object,
 * and then fills the pager, indicator dots, texts and company block. The buttons and the share
 * menu item read the loaded discount to open the services, company or description screens through
 * the wrapper, or to start EntryActivity for a booking. Results from the services screen come back
 * through onActivityResult and either start a booking or open a service description. The fetched
 * fields stay on the fragment instance, so a recreated view is redrawn from them without a new
 * query.
 */
package net.garnetix.fragment.discount;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.IndicatorAdapter;
import net.garnetix.adapter.discount.DiscountImagesAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.TextFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Currency;
import net.garnetix.model.Discount;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountFragment extends ChildFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * Image URLs for the pager. The server's gallery entries are appended first and the discount
     * icon is then inserted at index 0, so the pager opens on the icon.
     */
    private final ArrayList<String> gallery = new ArrayList<>();
    /**
     * Null until the info query answers. onActivityCreated uses null to choose between querying
     * and redrawing, and onMenuItemClick returns early while it is null.
     */
    private Discount discount;
    private DiscountImagesAdapter adapter;
    /**
     * Read from the arguments in onActivityCreated and used both for the info query and for the
     * booking intent in startEntryActivity.
     */
    private int discountId;
    private IndicatorAdapter indicatorAdapter;
    /**
     * Text from the answer's "description", shown in the description view and passed to
     * TextFragment as "text".
     */
    private String description;
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        // Only a GarnetixActivity has a drawer to disable; the title is set for any host.
        if (getContext() instanceof GarnetixActivity)
            ((GarnetixActivity) getContext()).disableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.discount));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_discount, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The listener is set on the host's toolbar so that the share item inflated next is routed
        // to onMenuItemClick.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.discount_menu, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the share item never appears.
        setHasOptionsMenu(true);

        // The adapters are created here rather than in onCreateView, so they outlive a recreated
        // view together with the kept gallery.
        adapter = new DiscountImagesAdapter();
        indicatorAdapter = new IndicatorAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        discountId = getArguments().getInt("discount_id");
        Button rBtn = fragmentView.findViewById(R.id.record_button);
        rBtn.setBackground(GarnetixUtils.createBackground(Garnetix.getClr(R.color.theme_accent_2), 80, 0));
        rBtn.setOnClickListener(this);
        fragmentView.findViewById(R.id.company_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.services_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.description_button).setOnClickListener(this);

        // Inside a CompanyWrapper the company button is hidden; startCompany would otherwise push
        // another CompanyWrapper on top.
        if (getWrapper() instanceof CompanyWrapper) {
            fragmentView.findViewById(R.id.company_button).setVisibility(View.GONE);
        }
        // The pager and dots are wired before any data arrives; setupViews later only feeds the
        // adapters.
        setupWidgets();

        // The query runs once per fragment instance. When the view is recreated, the kept
        // discount, gallery and description are drawn again.
        if (discount == null) {
            queryDiscountInfo();
        } else
            setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches read extras from data, so a result without an intent is ignored whatever
        // its codes.
        if (data == null) return;
        // A booking starts only when checkAuth passes for the child fragment manager; the result
        // code is not inspected.
        if (requestCode == ServicesFragment.SERVICES_CODE && GarnetixUtils.checkAuth(getChildFragmentManager())) {
            startEntryActivity(data);
        }

        if (requestCode == ServicesFragment.SERVICE_INFO) startServiceInfo(data);
    }

    private void startServiceInfo(Intent data) {
        Currency currency = data.getParcelableExtra("currency");
        int serviceId = data.getIntExtra("service_id", 0);
        ServiceDescriptionFragment fragment = new ServiceDescriptionFragment();
        Bundle b = new Bundle();
        b.putInt("service_id", serviceId);
        // The company id and worker flag come from the loaded discount, so this path needs the
        // info query to have answered.
        b.putInt("bsID", discount.getCompany().getId());
        b.putBoolean("is_worker", discount.getCompany().isWorker());
        b.putParcelable("currency", currency);
        getWrapper().setFragment(fragment, b, true);
    }

    private void startEntryActivity(Intent data) {
        Currency currency = data.getParcelableExtra("currency");
        // The currency from the result is stored on the company before the company is put into the
        // intent, so EntryActivity receives it with the company.
        discount.getCompany().setCurrency(currency);
        Intent entryIntent = new Intent(getActivity(), EntryActivity.class);
        entryIntent.putExtra("discount_id", discountId);
        entryIntent.putExtra("beauty_shop", discount.getCompany());
        // The master id starts as the worker's own id and is overridden by a non-zero "master_id"
        // from the result. For a worker with id 7, a result master of 12 sends 12, and a result
        // master of 0 sends 7.
        if (discount.getCompany().isWorker())
            entryIntent.putExtra("master_id", discount.getCompany().getWorkerID());
        int master = data.getIntExtra("master_id", 0);
        if (master != 0) entryIntent.putExtra("master_id", master);
        entryIntent.putParcelableArrayListExtra("services", data.getParcelableArrayListExtra("services"));
        // Started from the activity with code 2002, the same code as startRecord, so the result
        // goes to the activity's onActivityResult.
        getActivity().startActivityForResult(entryIntent, 2002);
    }

    private void setupWidgets() {
        ViewPager pager = fragmentView.findViewById(R.id.discount_pager);
        // Keeps the highlighted dot in step with the visible page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorAdapter.setSelectedPosition(position);
            }
        });
        pager.setAdapter(adapter);
        RecyclerView indicator = fragmentView.findViewById(R.id.pager_dots);
        indicator.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        indicator.setAdapter(indicatorAdapter);
    }

    private void setupViews() {
        fragmentView.findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
        TextView name = fragmentView.findViewById(R.id.name);
        name.setText(discount.getName());
        adapter.setImages(gallery);
        // The dots are hidden for zero or one image. With only the icon the gallery size is 1, so
        // the dots are hidden; with the icon and two images the size is 3 and they are shown.
        fragmentView.findViewById(R.id.pager_dots).setVisibility(gallery.size() <= 1 ? View.GONE : View.VISIBLE);
        indicatorAdapter.setSize(gallery.size());
        TextView desc = fragmentView.findViewById(R.id.description);
        desc.setText(description);
        TextView discVal = fragmentView.findViewById(R.id.discount_value);
        discVal.setText(discount.getDiscountValue());
        discVal.setBackground(Garnetix.getImage(discount.getBackgroundRes()));

        setupDiscountDetails();
        setupCompany();
    }

    private void setupDiscountDetails() {
        TextView endDate = fragmentView.findViewById(R.id.end_date);
        // The formatted string is parsed as HTML so that markup in the string resource is rendered
        // in the text view.
        endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));

        TextView recordsCount = fragmentView.findViewById(R.id.records_count);
        recordsCount.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_entry, discount.getEntryCount())));

        TextView views = fragmentView.findViewById(R.id.view_count);
        views.setText(discount.getViewedCount());
    }

    private void setupCompany() {
        // The company icon loads asynchronously into the view with the round display options.
        ImageLoader.getInstance().displayImage(discount.getCompanyIcon(),
                (ImageView) fragmentView.findViewById(R.id.company_icon), Garnetix.getRoundOptions());
        ((TextView) fragmentView.findViewById(R.id.company_name)).setText(discount.getCompanyName());
        ((TextView) fragmentView.findViewById(R.id.company_address)).setText(discount.getAddress());
    }

    @Override
    public void onClick(View v) {
        // Each id is compared separately; a view has one id, so at most one action runs.
        if (v.getId() == R.id.services_button) startServices();
        if (v.getId() == R.id.company_button) startCompany();
        if (v.getId() == R.id.record_button) startRecord();
        if (v.getId() == R.id.description_button) startDescription();
    }

    private void startServices() {
        Bundle bServices = new Bundle();
        bServices.putInt("bsID", discount.getCompanyId());
        bServices.putInt("discount_id", discount.getId());
        getWrapper().setFragment(new ServicesFragment(), bServices, true);
    }

    private void startCompany() {
        Bundle bCompany = new Bundle();
        bCompany.putString("title", discount.getCompanyName());
        bCompany.putInt("bsID", discount.getCompanyId());
        getWrapper().setFragment(new CompanyWrapper(), bCompany, true);
    }

    private void startDescription() {
        Bundle b = new Bundle();
        b.putString("text", description);
        getWrapper().setFragment(new TextFragment(), b, true);
    }

    private void startRecord() {
        // Workers get their own id as "master_id"; other companies get "create_mode" instead.
        if (GarnetixUtils.checkAuth(getChildFragmentManager())) {
            Intent bServices = new Intent(getContext(), EntryActivity.class);
            bServices.putExtra("beauty_shop", discount.getCompany());
            bServices.putExtra("discount_id", discount.getId());
            if (discount.getCompany().isWorker())
                bServices.putExtra("master_id", discount.getCompany().getWorkerID());
            else bServices.putExtra("create_mode", 33);
            getContext().startActivityForResult(bServices, 2002);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Before the info query answers there is no link to share. Both paths return false.
        if (discount == null) return false;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, discount.getLink());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
        return false;
    }

    private void queryDiscountInfo() {
        new MultiPartQuery(Queries.discountInfo(discountId), createDiscountInfoListener(), fragmentView).execute();
    }

    private HttpResponseListener createDiscountInfoListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // Every field is read from the answer's "data" object, which also feeds the
                // Discount constructor.
                JSON data = new JSON(answer.getJSONObject("data"));
                discount = new Discount(data);
                JSONArray jGallery = data.getArray("gallery");
                for (int i = 0; i < jGallery.size(); i++)
                    gallery.add(jGallery.getString(i));
                description = data.getString("description");
                // Runs after the loop, so the icon goes first. For a gallery of two URLs the list
                // becomes the icon followed by those two, size 3.
                gallery.add(0, discount.getIcon());
                // discount_layout is only made visible in setupViews, so after onError the layout
                // keeps whatever visibility the inflated layout gave it.
                setupViews();
            }

            @Override
            public void onError(String msg, int errCode) {
                Garnetix.showToast(msg);
            }
        };
    }
}
