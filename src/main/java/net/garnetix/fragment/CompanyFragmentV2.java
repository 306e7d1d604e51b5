/*
 * Shows one company's profile screen. It posts the company id from the arguments as a multipart
 * request, builds the company model and a list of dashboard widgets from the response, and fills
 * the header, client-balance block and widget list. It then routes taps from widgets, buttons and
 * child dialogs to other fragments or to EntryActivity. The field company stays null until the
 * response arrives, so most navigation helpers depend on that request having succeeded. onCreate
 * must set companyId and the widget factory before onActivityCreated starts the request.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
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
import net.garnetix.adapter.DashboardAdapter;
import net.garnetix.data.model.ClientInfo;
import net.garnetix.dialog.CallDialog;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.factory.CompanyWidgetFactory;
import net.garnetix.fragment.dashboard.ExamplesFragment;
import net.garnetix.fragment.discount.DiscountFragment;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.fragment.review.ReviewsFragment;
import net.garnetix.fragment.service.ServiceDescriptionFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.worker.WorkersFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.fragment.wrapper.DiscountWrapper;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.LinkClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.company.ReviewClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.listener.dashboard.ExamplesClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.Review;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.StringUtils;
import net.garnetix.view.company.DashboardWidget;
import net.garnetix.view.company.DescriptionWidget;
import net.garnetix.view.company.DiscountsWidget;
import net.garnetix.view.company.ReviewsWidget;
import net.garnetix.view.company.ServicesWidget;
import net.garnetix.view.company.WorkersWidget;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile fragment that handles its own header buttons through onClick and passes every widget
 * event in through the listener list built in onCreate.
 */
public class CompanyFragmentV2 extends ChildFragment implements View.OnClickListener {

	/**
	 * Root view inflated in onCreateView; every later findViewById goes through it.
	 */
	private View               fragmentView;
	/**
	 * Turns response keys into widgets and gives each one the listener list from initCallback.
	 */
	private CompanyWidgetFactory factory;
	private DashboardAdapter   adapter;
	/**
	 * Null until onAnswerReceived parses the response; the start* helpers dereference it without a
	 * check, except startRecord.
	 */
	private Company            company;
	private String             name;
	private int                companyId;

	/**
	 * Holds the review picked in deleteReview until result code 777 sends the removal request and
	 * the success listener returns it to the activity.
	 */
	private Review deletedReview;

	@Override
	public void onResume() {
		super.onResume();

		// In multi mode the drawer is disabled, otherwise it is re-enabled; this runs on every
		// resume, so returning to this screen restores the drawer state.
		if (((CompanyWrapper) getWrapper()).isMultiMode())
			((GarnetixActivity) getContext()).disableDrawer();
		else
			((GarnetixActivity) getContext()).enableDrawer();

		getContext().setCurrentTitle(name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		factory = new CompanyWidgetFactory(initCallback());
		adapter = new DashboardAdapter();

		// Read once here; companyId is what createPost sends, and a missing "bsID" gives 0 because
		// Bundle.getInt defaults to 0.
		companyId = getArguments().getInt("bsID");
		name = getArguments().getString("title");
	}

	/**
	 * Builds the six listeners the widget factory receives; each is a lambda or anonymous class
	 * that closes over this fragment's fields.
	 */
	@NonNull private ArrayList<DashboardEvent> initCallback() {
		ArrayList<DashboardEvent> events = new ArrayList<>();
		events.add(createItemClick());
		events.add(createMoreClick());
		events.add(createLinkClick());
		events.add(createCollectionClickListener());
		events.add(createExampleClick());
		events.add(createReviewClick());
		return events;
	}

	/**
	 * Review widget events: delete opens a confirm dialog, add opens the review form, and an item
	 * tap opens the review list scrolled to that position.
	 */
	@NonNull private ReviewClickListener createReviewClick() {
		return new ReviewClickListener() {
			@Override public void onDeleteClicked(Review review) {
				deleteReview(review);
			}

			@Override public void addReview() {
				createReview();
			}

			@Override public void onItemClicked(int position) {
				startReviews(position);
			}
		};
	}

	@NonNull private LinkClickListener createLinkClick() {
		// Opens the tapped link in a web view fragment on top of the back stack.
		return link -> {
			Bundle bundle = new Bundle();
			bundle.putString("link", link);
			getWrapper().setFragment(new SimpleWebViewFragment(), bundle, true);
		};
	}

	@NonNull private ExamplesClickListener createExampleClick() {
		// Reads the company id and currency at tap time, so it needs company to be loaded.
		return () -> {
			Bundle bundle = new Bundle();
			bundle.putInt("bsID", company.getId());
			bundle.putParcelable("currency", company.getCurrency());
			getWrapper().setFragment(new ExamplesFragment(), bundle, true);
		};
	}

	@NonNull private CollectionClickListener createCollectionClickListener() {
		// Passes the tapped index and the whole image list, so the album opens at the image that
		// was tapped.
		return (position, images) -> {
			Bundle bundle = new Bundle();
			bundle.putInt("clicked_pos", position);
			bundle.putParcelableArrayList("images_list", images);
			getWrapper().setFragment(new AlbumFragment(), bundle, true);
		};
	}

	@NonNull private ItemClickListener createItemClick() {
		// Dispatches on the widget's simple class name; the id means a discount id, worker id or
		// service id depending on which widget sent it, and any other name does nothing.
		return (id, widgetName) -> {
			if (widgetName.equals(DiscountsWidget.class.getSimpleName())) {
				Bundle bundle = new Bundle();
				bundle.putInt("discount_id", id);
				getWrapper().setFragment(new DiscountFragment(), bundle, true);
			}
			if (widgetName.equals(WorkersWidget.class.getSimpleName())) {
				startWorker(id);
			}
			if (widgetName.equals(ServicesWidget.class.getSimpleName())) {
				startServiceInfo(id);
			}
		};
	}

	/**
	 * Sends the whole company as a parcelable together with the worker id under "master_id".
	 */
	public void startWorker(int id) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("beauty_shop", company);
		bundle.putInt("master_id", id);
		getWrapper().setFragment(new WorkerWrapper(), bundle, true);
	}


	private MoreClickListener createMoreClick() {
		// "More" on a widget opens that section's full list; reviews always open at position 0.
		return widgetName -> {
			if (widgetName.equals(DiscountsWidget.class.getSimpleName()))
				startDiscounts();
			if (widgetName.equals(WorkersWidget.class.getSimpleName()))
				startWorkers();
			if (widgetName.equals(ServicesWidget.class.getSimpleName()))
				startServices();
			if (widgetName.equals(ReviewsWidget.class.getSimpleName()))
				startReviews(0);
		};
	}

	/**
	 * Passes the company's id, name, address and image so the review list can show a header
	 * without loading the company again.
	 */
	private void startReviews(int position) {
		Bundle bundle = new Bundle();
		bundle.putInt("bsID", company.getId());
		bundle.putString("name", company.getName());
        bundle.putInt("position", position);
		bundle.putString("name", company.getName());
		bundle.putString("address", company.getAddress());
		bundle.putString("image", company.getOrigin());
		getWrapper().setFragment(new ReviewsFragment(),
                                        bundle,
                                            true);
	}

	private void startWorkers() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("beauty_shop", company);
		getWrapper().setFragment(new WorkersFragment(), bundle, true);
	}

	private void startServices() {
		Bundle bundle = new Bundle();
		bundle.putInt("bsID", company.getId());
		getWrapper().setFragment(new ServicesFragment(), bundle, true);
	}

	private void startDiscounts() {
		// The bundle sets "drawer_state" to false for the discount wrapper.
		DiscountWrapper wrapper = new DiscountWrapper();
		Bundle bundle = new Bundle();
		bundle.putInt("bsID", company.getId());
		bundle.putBoolean("drawer_state", false);
		getWrapper().setFragment(wrapper, bundle, true);
	}

	@Override public View onCreateView(@NonNull LayoutInflater inflater,
									   ViewGroup container,
									   Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_company, container, false);
		return fragmentView;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Nested scrolling is turned off so the list scrolls together with its parent rather than
		// on its own.
		RecyclerView widgets = (RecyclerView) fragmentView.findViewById(R.id.company_widgets);
		widgets.setNestedScrollingEnabled(false);
		widgets.setLayoutManager(new LinearLayoutManager(getContext()));
		widgets.setAdapter(adapter);

		Button b = (Button) fragmentView.findViewById(R.id.record_button);
		// The record button gets a rounded accent background built in code instead of one from the
		// layout.
		b.setBackground(GarnetixUtils.createBackground(Garnetix
				.getClr(R.color.theme_accent_2), 80, 0));
		fragmentView.findViewById(R.id.map_button).setOnClickListener(this);
		fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
		fragmentView.findViewById(R.id.call_button).setOnClickListener(this);
		fragmentView.findViewById(R.id.write_button).setOnClickListener(this);
		b.setOnClickListener(this);

		// If the fragment instance kept its company while its view was rebuilt, the views are
		// filled from it and no second request is sent.
		if (company == null)
			execute();
		else
			setupViews();
	}

	/**
	 * Sends the company request; the retry button calls this again after an error.
	 */
	private void execute() {
		new MultiPartQuery(Queries.companyData(),
				createCompanyListener(),
				createPost(),
				fragmentView
		).execute();
	}

	private void setupViews() {
		// Redraws the options menu so that it reflects the company that was just loaded.
		getContext().supportInvalidateOptionsMenu();

		fragmentView.findViewById(R.id.company_layout).setVisibility(View.VISIBLE);
		setupContentViews();
	}

	private HttpEntity createPost() {
		// For example, companyId 42 becomes a single text part company_id=42.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("company_id", String.valueOf(companyId));
		return builder.build();
	}

	@NonNull private HttpResponseListener createCompanyListener() {
		return new HttpResponseListener() {
			@Override public void onAnswerReceived(JSONObject object) throws JSONException {
				// A response that arrives after the fragment was detached is dropped, because the
				// context and views would no longer be available.
				if (!isAdded())
					return;

				// The model and every widget are built from the "data" object; a missing key
				// throws JSONException out of this listener.
				JSON json = new JSON(object.getJSONObject("data"));
				company = new Company(json, false);

				if(getContext() instanceof GarnetixActivity)
					((GarnetixActivity) getContext()).setCompany(company);

				ArrayList<DashboardWidget> widgets = new ArrayList<>();
				// The iteration order of these keys sets the order of the widgets on screen.
				for (String key : keys(json)) {

					if (json.getString(key) == null) {
						continue;
					}

					// The factory may return null for keys it has no widget for, so those keys are
					// skipped.
					DashboardWidget widget = factory.createWidget(key, getContext());

					if (widget == null)
						continue;

					// The description widget takes its text from the parsed company rather than
					// from the JSON value, and it is dropped when the company has no description.
					if (widget instanceof DescriptionWidget) {
						((DescriptionWidget) widget).setDescription(company.getDescription());

						if(company.getDescription() == null)
							continue;

						widgets.add(widget);
						continue;
					}

					if (widget instanceof ServicesWidget)
						((ServicesWidget) widget).setCurrency(company.getCurrency());

					if (widget instanceof ReviewsWidget)
						((ReviewsWidget) widget).setRating(company.getRating());

					// A value is either a plain array or an object like {"total":12,"list":[three
					// items]}; the object form sets the count to 12 and the model to the three
					// items, and the array form sets only the model.
					JSONArray array = json.getArray(key);

					if (array == null) {
						JSON value = json.getJSONObject(key);

						int total = value.getInt("total");
						array = value.getArray("list");

						// An object without a "list" array is skipped even if it has a total.
						if (array == null)
							continue;

						widget.setCount(total);
						widget.setModel(array);
					} else {
						widget.setModel(array);
					}

					widgets.add(widget);
				}

				if (getContext() instanceof GarnetixActivity)
					((GarnetixActivity) getContext()).showApp();

				// When the response has no "reviews" key, a reviews widget is still appended at
				// the end, after all the others.
				if(!json.contains("reviews")){
					widgets.add(factory.createWidget("reviews", getContext()));
				}

				adapter.setItems(widgets);
				setupViews();
			}

			@Override public void onError(String message, int status) {
				// Shows the error view, whose retry button calls execute again.
				fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
				Garnetix.showToast(message);
			}
		};
	}

	/**
	 * On API 19 and below the factory's fixed key order is used; on newer versions the order comes
	 * from the JSON keys.
	 */
	private ArrayList<String> keys(JSON json) {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
				factory.order() : json.keys();
	}

	/**
	 * StateListDrawable uses the first state set that matches, and the empty set matches every
	 * state, so the pressed state must be added first or it never shows.
	 */
	public StateListDrawable createBackground() {
		int clr =  Garnetix.getClr(R.color.white_30);
		StateListDrawable listDrawable = new StateListDrawable();

		GradientDrawable gradientDrawable1 = new GradientDrawable();
		gradientDrawable1.setCornerRadius(Garnetix.getDensity() * 4);
		// Pressed and idle states use alpha 50 and alpha 30 of the same colour, with 4dp corners
		// scaled by screen density.
		gradientDrawable1.setColor(FormatUtils.alpha(50, clr));
		listDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable1.mutate());

		GradientDrawable gradientDrawable2 = new GradientDrawable();
		gradientDrawable2.setCornerRadius(Garnetix.getDensity() * 4);
		gradientDrawable2.setColor(FormatUtils.alpha(30, clr));
		listDrawable.addState(new int[]{}, gradientDrawable2.mutate());

		return listDrawable;
	}

	private void setupContentViews() {
		fragmentView.findViewById(R.id.write_button).setBackground(createBackground());
		fragmentView.findViewById(R.id.call_button).setBackground(createBackground());

		// The logo is loaded asynchronously from the company's origin URL with the app's shared
		// logo options.
		ImageView logo = (ImageView) fragmentView.findViewById(R.id.logo);
		ImageLoader.getInstance().displayImage(company.getOrigin(),
				logo,
				Garnetix.getLogoOptions()
		);

		((TextView) fragmentView.findViewById(R.id.worker_address)).setText(company.getAddress());
		((TextView) fragmentView.findViewById(R.id.schedule)).setText(company.isWorker() ?
				Garnetix.getStr(R.string.individual_worker) : company.getSchedule());
		// Must run after company is set, because it reads the client info from company.
		setupClientInfo();
	}

	private void setupClientInfo() {
		ClientInfo clientInfo = company.getClientInfo();
		// Without client info the whole bonus, balance and cashback block is hidden.
		if (clientInfo != null) {
			TextView bonusView = (TextView) fragmentView.findViewById(R.id.tv_bonus);
			TextView balanceView = (TextView) fragmentView.findViewById(R.id.tv_balance);
			TextView cashbackView = (TextView) fragmentView.findViewById(R.id.tv_cashback);

			String bonus = StringUtils.getDecimalFormat(clientInfo.getBonus().getBalance());
			String balance = StringUtils.getDecimalFormat(clientInfo.getBalance());
			// %% prints a literal percent sign, so a cashback of 5 becomes the "before" string
			// followed by " 5%".
			String cashback = String.format("%s %s%%", getString(R.string.before), clientInfo.getBonus().getCashback());

			if(!TextUtils.isEmpty(bonus)){
				bonusView.setText(getSpannableString(bonus + "\n" + getString(R.string.company_my_bonuses), bonus.length()));
			}
			if(!TextUtils.isEmpty(balance)){
				balanceView.setText(getSpannableString(balance + "\n" + getString(R.string.company_my_balance), balance.length()));
			}
			if(!TextUtils.isEmpty(cashback)){
				cashbackView.setText(getSpannableString(cashback + "\n" + getString(R.string.company_my_cashback), cashback.length()));
			}

		} else {
			fragmentView.findViewById(R.id.rl_client_info).setVisibility(View.GONE);
		}
	}

	/**
	 * Styles only the first length characters, the number before the newline, in bold, 1.2x size
	 * and black; for example "150\nMy bonuses" with length 3 styles only "150", and the label
	 * stays plain.
	 */
	private SpannableString getSpannableString(String value, int length) {
		SpannableString spannableString = new SpannableString(value);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, length, 0); // set size
		spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, length, 0); // set color
		return spannableString;
	}

	/**
	 * Each branch compares the view id on its own; a view matches at most one of them.
	 */
	@Override public void onClick(View v) {
		if (v.getId() == R.id.retry_button)
			execute();

		if (v.getId() == R.id.call_button)
			showPhones(v);

		if (v.getId() == R.id.write_button)
			startChat();

		if (v.getId() == R.id.map_button)
			startMap();

		if (v.getId() == R.id.record_button)
			startRecord();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 88 adds the returned review's rating to the company, and code 8 removes it; both
		// then pass the intent to the adapter so the widgets can update.
		if(requestCode == 88){
			Review review = data.getParcelableExtra("review");
			company.addRating(review.getRating());
			adapter.performActivityResult(requestCode, data);
		}

		if(requestCode == 8){
			Review review = data.getParcelableExtra("review");
			company.removeRating(review.getRating());
			adapter.performActivityResult(requestCode, data);
		}

		// Entry requests coming back from the services or worker screens are forwarded to the
		// activity with the company attached.
		if (requestCode == 2212221) {
			startEntryByServicesOrWorker(data);
		}

		if (requestCode == ServicesFragment.SERVICES_CODE) {
			startEntryActivity(data);
		}

		if (requestCode == ServicesFragment.SERVICE_INFO) {
			startServiceInfo(data);
		}

		// Sent after the delete confirmation; it uses the review stored by deleteReview and shows
		// the removing_review text while the request runs.
		if (requestCode == 777) {
			new MultiPartQuery(Queries.removeReview(deletedReview.getId()),
					getContext(),
					createDeleteReviewResponse(),
					null,
					getString(R.string.removing_review)
			).execute();

		}

	}

	private HttpResponseListener createDeleteReviewResponse(){
		return new HttpResponseListener() {
			// On success, calls the activity's onActivityResult with code 8, the deleted review
			// and the argument "bsID"; code 8 is the same code this fragment's handler treats as a
			// rating removal.
			@Override public void onAnswerReceived(JSONObject object) throws JSONException {
				Intent intent = new Intent();
				intent.putExtra("review", deletedReview);
				intent.putExtra("bsID", getArguments().getInt("bsID"));
				getContext().onActivityResult(8, Activity.RESULT_OK, intent);
			}

			// A null error message gives no toast.
			@Override public void onError(String message, int status) { if(message != null)
				Garnetix.showToast(message); }
		};

	}

	/**
	 * Unlike the int overload, the currency comes from the result intent, and a missing
	 * "service_id" gives 0.
	 */
	private void startServiceInfo(Intent data) {
		Currency currency = data.getParcelableExtra("currency");
		int id =  data.getIntExtra("service_id", 0);
		ServiceDescriptionFragment serviceDescriptionFragment =
				new ServiceDescriptionFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("service_id", id);
		bundle.putInt("bsID", company.getId());
		bundle.putBoolean("is_worker", company.isWorker());
		bundle.putParcelable("currency", currency);
		getWrapper().setFragment(serviceDescriptionFragment, bundle, true);
	}

	private void startServiceInfo(int id) {
		ServiceDescriptionFragment serviceDescriptionFragment =
				new ServiceDescriptionFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("service_id", id);
		bundle.putInt("bsID", company.getId());
		bundle.putBoolean("is_worker", company.isWorker());
		bundle.putParcelable("currency", company.getCurrency());
		getWrapper().setFragment(serviceDescriptionFragment, bundle, true);
	}

	/**
	 * Reuses the incoming intent as is, adds only the company, and starts it from the activity
	 * with code 2002.
	 */
	private void startEntryByServicesOrWorker(Intent data) {
		data.putExtra("beauty_shop", company);
		getActivity().startActivityForResult(data, 2002);
	}

	private void startEntryActivity(Intent data) {
		Intent i = new Intent(getActivity(), EntryActivity.class);
		i.putExtra("beauty_shop", company);

		// Order matters for "master_id": the company's own worker id is set first and is replaced
		// only by a non-zero id from the result; for example worker id 7 with 0 in the result
		// gives 7, and with 12 gives 12.
		if (company.isWorker()) {
			i.putExtra("master_id", company.getWorkerID());
		}
		// A missing "discount_id" is sent as 0.
		i.putExtra("discount_id", data.getIntExtra("discount_id", 0));

		int id = data.getIntExtra("master_id", 0);
		if (id != 0) {
			i.putExtra("master_id", id);
		}

		i.putParcelableArrayListExtra("services", data.getParcelableArrayListExtra("services"));
		getActivity().startActivityForResult(i, 2002);
	}

	private void startRecord() {
		// Stops when checkAuth returns false, and does nothing while company is still loading.
		if (!GarnetixUtils.checkAuth(getChildFragmentManager()))
			return;

		if (company == null)
			return;

		// A single worker goes straight to EntryActivity with its own worker id; a company first
		// shows PreCreateEntryDialog.
		if (company.isWorker()) {
			Intent i = new Intent(getContext(), EntryActivity.class);
			i.putExtra("beauty_shop", company);
			i.putExtra("master_id", company.getWorkerID());
			getContext().startActivityForResult(i, 2002);
		} else {
			new PreCreateEntryDialog().show(getChildFragmentManager(),
					PreCreateEntryDialog.class.getSimpleName());
		}
	}

	private void showPhones(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);

		// Each number is added as its formatted UI string, and the click handler reads that title
		// back, so the call dialog receives the formatted number.
		for (String phone : company.getPhone()) {
			popup.getMenu().add(FormatUtils.getUIPhone(phone));
		}

		popup.setOnMenuItemClickListener(createPopupClick());
		popup.show();
	}

	@NonNull
	protected PopupMenu.OnMenuItemClickListener createPopupClick() {
		return item -> {
			String phone = item.getTitle().toString();
			CallDialog dialog = new CallDialog();
			dialog.setPhone(phone);
			dialog.show(getActivity().getSupportFragmentManager(),
					CallDialog.class.getSimpleName());
			return true;
		};
	}

	/**
	 * Opens the map through the activity's setFragment rather than through the wrapper, passing
	 * the company marker under "mapViewSaveState".
	 */
	public void startMap() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("mapViewSaveState", company.getMarker());
		bundle.putString("name", company.getName());
		getContext().setFragment(new MapFragment(), bundle, true);
	}

	private void startChat() {
		if (!GarnetixUtils.checkAuth(getChildFragmentManager()))
			return;

		CreateDialogUtil util = new CreateDialogUtil(company);
		util.createDialog();
		// The listener is set after createDialog; the context check keeps a late callback from
		// navigating once the fragment is detached.
		util.setDialogListener(bundle -> {
			if(getContext() != null)
				getWrapper().setFragmentWithoutTransition(new ChatWrapper(), bundle, true);
		});
	}

	/**
	 * Only stores the review and asks for confirmation; the removal request is sent later from
	 * onActivityResult with code 777.
	 */
	private void deleteReview(Review review) {
		deletedReview = review;

		DeleteDialog deleteDialog = new DeleteDialog();
		deleteDialog.setHeader(Garnetix.getStr(R.string.attention));
		deleteDialog.setMessage(Garnetix.getStr(R.string.hint_delete_review));
		deleteDialog.show(getChildFragmentManager(), DeleteDialog.class.getSimpleName());
	}

	private void createReview() {
		if (!GarnetixUtils.checkAuth(getChildFragmentManager()))
			return;

		Bundle bundle = new Bundle();
		// Uses the id from the arguments rather than company, so this path does not need the
		// company to be loaded.
		bundle.putInt("bsID", getArguments().getInt("bsID"));
		getWrapper().setFragment(new AddReviewFragment(), bundle, true);
	}
}
