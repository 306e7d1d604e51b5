/*
 * Shows one booked entry, passed in the arguments under "entry": a company header with logo and
 * blurred backdrop, the date, the services with a summed cost, the worker, the reminder and the
 * note. onCreateView inflates the layout and builds the services adapter. onActivityCreated then
 * reads the entry and fills each area, so every setup method needs fragmentView and entry to be
 * set in that order. Clicks go through onClick to actions that open the map, the chat, the company
 * page or a phone dialog, or that start EntryActivity to move or repeat the entry. A cancel
 * confirmation comes back through onActivityResult and is forwarded to EntriesFragment as a delete
 * by id.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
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
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.dialog.CallDialog;
import net.garnetix.dialog.CancelEntryDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.MapFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.util.BlurExecutor;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.FormatUtils;

public class EntryFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Request code for a confirmed cancel; FutureEntries checks the same constant in its own
     * onActivityResult.
     */
    public static final int DELETE_CODE = 333;
    /**
     * Root view inflated in onCreateView; every findViewById here goes through it, so no setup can
     * run before onCreateView.
     */
    private View fragmentView;
    private StickyServicesAdapter adapter;
    /**
     * Read from the "entry" argument in onActivityCreated and dereferenced by almost every method
     * after that.
     */
    private Entry entry;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so coming back from a screen opened here sets the title again and
        // disables the drawer again.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.entry_summary));
        getContext().disableDrawer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entry, container, false);
        // The adapter is built before the entry is known; setupContentViews supplies its currency
        // and services later.
        adapter = new StickyServicesAdapter(createItemClickListener());
        adapter.setInfoVisible(false);
        return fragmentView;
    }

    private SimpleItemClickListener createItemClickListener() {
        // The listener does nothing, so clicking a row in the services list has no effect.
        return (view, position) -> {
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The argument must hold a Parcelable Entry; every setup call below dereferences it, so a
        // missing entry fails in the first of them.
        entry = getArguments().getParcelable("entry");
        setupBeautyShopArea();
        setupButton();
        setupNoteField();
        setupContentViews();
    }

    private void setupBeautyShopArea() {
        ImageView logo = fragmentView.findViewById(R.id.logo);
        // The same company origin URL feeds the logo and, below, the blurred background, so both
        // show the same picture.
        ImageLoader.getInstance().displayImage(entry.getCompany().getOrigin(), logo, Garnetix.getLogoOptions());
        getTextView(R.id.beauty_shop_name).setText(entry.getCompany().getName());
        getTextView(R.id.beauty_shop_address).setText(entry.getCompany().getAddress());
        ImageView logoBackground = fragmentView.findViewById(R.id.logo_background);
        new BlurExecutor(logoBackground).execute(entry.getCompany().getOrigin());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle("mapViewSaveState", new Bundle(outState));
        super.onSaveInstanceState(outState);
    }

    private void setupButton() {
        // True when opened from FutureEntries and false when opened from PastEntries, so move and
        // cancel appear only for upcoming entries; the other buttons stay visible either way.
        boolean isPast = getArguments().getBoolean("past");
        fragmentView.findViewById(R.id.move_button).setVisibility(isPast ? View.VISIBLE : View.GONE);
        fragmentView.findViewById(R.id.cancel_button).setVisibility(isPast ? View.VISIBLE : View.GONE);
        fragmentView.findViewById(R.id.map_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.write_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.call_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.logo_background).setOnClickListener(this);
        fragmentView.findViewById(R.id.move_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.cancel_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.map_button).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two checks are independent and ignore resultCode; a DELETE_CODE confirmation becomes
        // a delete request to EntriesFragment.
        if (requestCode == DELETE_CODE)
            delete();
        // 1220 is the request code startMoveEntry uses, so a finished move leaves this screen.
        if (requestCode == 1220)
            popBackStack();
    }

    @Override
    public void onClick(View v) {
        // Each id matches at most one branch.
        if (v.getId() == R.id.move_button) move();
        if (v.getId() == R.id.retry_button) repeat();
        if (v.getId() == R.id.cancel_button) showCancelDialog();
        if (v.getId() == R.id.logo_background) openBeautyShop();
        if (v.getId() == R.id.map_button) startMap();
        if (v.getId() == R.id.write_button) startChat();
        if (v.getId() == R.id.call_button) showPhones(v);
    }

    private void showPhones(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        // Adds one menu item per company phone, titled with the formatted number; an empty phone
        // list gives a popup with no items.
        for (String phone : entry.getCompany().getPhone())
            popupMenu.getMenu().add(FormatUtils.getUIPhone(phone));
        popupMenu.setOnMenuItemClickListener(createPopupClick());
        popupMenu.show();
    }

    protected PopupMenu.OnMenuItemClickListener createPopupClick() {
        return item -> {
            // The formatted title, not the raw number, is what reaches CallDialog.
            phoneClick(item.getTitle().toString());
            return true;
        };
    }

    private void phoneClick(String s) {
        CallDialog callDialog = new CallDialog();
        callDialog.setPhone(s);
        callDialog.show(getActivity().getSupportFragmentManager(), CallDialog.class.getSimpleName());
    }

    private void setupContentViews() {
        // The date text is built from the begin and end times together.
        String uiDate = DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd());
        ((TextView) fragmentView.findViewById(R.id.entry_date)).setText(uiDate);
        ((TextView) fragmentView.findViewById(R.id.worker_category)).setText("");
        RecyclerView recyclerView = fragmentView.findViewById(R.id.services);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The currency is handed to the adapter before the services are set and before the adapter
        // is attached.
        adapter.setCurrency(entry.getCurrency());
        adapter.setAll(entry.getServices());
        recyclerView.setAdapter(adapter);
        // The cost text is built from the same services list that the adapter shows.
        getTextView(R.id.service_cost).setText(generateCost());
        getTextView(R.id.worker_name).setText(entry.getMasterName());
        // The cancelled label is only ever made visible here; for an entry that is not deleted it
        // keeps its layout visibility.
        if (entry.isDeleted())
            getTextView(R.id.cancel_text).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.choose_reminder).setVisibility(View.GONE);
        getTextView(R.id.worker_category).setText(entry.getCategory());
        // The remind value is integer-divided by 60 before the label lookup; for example 3600
        // becomes 60 and 90 becomes 1.
        getTextView(R.id.notification_text).setText(GarnetixUtils.getRemindLabelByValue(entry.getRemind() / 60));
        ImageView workerIcon = fragmentView.findViewById(R.id.worker_icon);
        ImageLoader.getInstance().displayImage(entry.getWorkerImage(), workerIcon, Garnetix.getRoundOptions(), new AnimateFirstDisplayListener());
        // When the company itself is a worker, the separate worker block is hidden.
        if (entry.getCompany().isWorker())
            fragmentView.findViewById(R.id.worker_area).setVisibility(View.GONE);
    }

    /**
     * Sums every service cost into an int, and if any service is floating, prefixes the sum with
     * the from_ot string. For example, costs of 500 and 300 with one floating service give the
     * from_ot text, then 800, then the abbreviation; with no floating service the result is 800
     * and the abbreviation.
     */
    private String generateCost() {
        Currency currency = entry.getCurrency();
        String costSign = currency.getAbbr();
        ArrayList<CategoryService> services = entry.getServices();
        int resultCost = 0;
        boolean isBusy = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).isFloating())
                isBusy = true;
            resultCost += services.get(i).getCost();
        }
        return isBusy ? Garnetix.getStr(R.string.from_ot) + " " + resultCost + " " + costSign : resultCost + " " + costSign;
    }

    private void setupNoteField() {
        // Only a null comment keeps the note area hidden; an empty string still shows an empty
        // note.
        if (entry.getComment() != null) {
            fragmentView.findViewById(R.id.comment).setVisibility(View.VISIBLE);
            getTextView(R.id.comment_text).setText(entry.getComment());
        }
    }

    private TextView getTextView(int resId) {
        return (TextView) fragmentView.findViewById(resId);
    }

    /**
     * This narrows the return type to GarnetixActivity. It returns null once the fragment is
     * detached, which is why startChat's callback checks for it.
     */
    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    /**
     * The dialog is shown in the child fragment manager, and onActivityResult treats DELETE_CODE
     * as its confirmation.
     */
    public void showCancelDialog() {
        CancelEntryDialog cancelEntryDialog = new CancelEntryDialog();
        cancelEntryDialog.setHeader(getString(R.string.attention));
        cancelEntryDialog.setMessage(getString(R.string.cancel_entry_message,
                entry.getCompany().getName(),
                DateUtil.createUiDate(entry.getTimeBegin())));
        cancelEntryDialog.show(getChildFragmentManager(), CancelEntryDialog.class.getSimpleName());
    }

    /**
     * Opens EntryActivity to book the same worker and services again at the same company, with
     * create_mode 12 and request code 2002; FutureEntries answers 2002 by reloading. The request
     * goes through the activity, so the activity receives the result.
     */
    public void startRetryEntry(Entry entry) {
        int masterID = entry.getWorkerID();
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("master_id", masterID);
        intent.putParcelableArrayListExtra("services", entry.getServices());
        intent.putExtra("create_mode", 12);
        intent.putExtra("beauty_shop", entry.getCompany());
        getActivity().startActivityForResult(intent, 2002);
    }


    /**
     * Opens EntryActivity to reschedule this entry by id, with create_mode 32 and request code
     * 1220; this fragment pops on that code and FutureEntries replaces the entry.
     */
    public void startMoveEntry(Entry entry) {
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("entry_id", entry.getId());
        intent.putExtra("create_mode", 32);
        intent.putExtra("services", entry.getServices());
        intent.putExtra("beauty_shop", entry.getCompany());
        getActivity().startActivityForResult(intent, 1220);
    }

    /**
     * Sends the entry id to EntriesFragment as MANUALLY_DELETE with result -1, and leaves the
     * actual removal of the row to that fragment.
     */
    public void delete() {
        Intent data = new Intent();
        data.putExtra("entry_id", entry.getId());
        getWrapper().sendResultToTarget(EntriesFragment.class, EntriesFragment.MANUALLY_DELETE, -1, data);
    }

    public void repeat() {
        startRetryEntry(entry);
    }

    public void move() {
        startMoveEntry(entry);
    }

    private void startChat() {
        // The dialog is created before the listener is attached; the listener later opens the chat
        // with whatever bundle it receives.
        CreateDialogUtil createDialogUtil = new CreateDialogUtil(entry.getCompany());
        createDialogUtil.createDialog();
        createDialogUtil.setDialogListener(bundle -> {
            if (getContext() == null) return;
            getContext().setFragmentWithoutTransition(new ChatWrapper(), bundle, true);
        });
    }

    private void openBeautyShop() {
        Bundle bundle = new Bundle();
        // The company name becomes the page title and its id goes under "bsID"; the page opens
        // without a transition.
        Company company = entry.getCompany();
        bundle.putString("title", company.getName());
        bundle.putInt("bsID", company.getId());
        getContext().setFragmentWithoutTransition(new CompanyWrapper(), bundle, true);
    }

    public void startMap() {
        Bundle args = new Bundle();
        // The company marker is passed under the "mapViewSaveState" key; unlike the chat and
        // company pages, the map opens through setFragment.
        args.putParcelable("mapViewSaveState", entry.getCompany().getMarker());
        args.putString("name", entry.getCompany().getName());
        getContext().setFragment(new MapFragment(), args, true);
    }
}
