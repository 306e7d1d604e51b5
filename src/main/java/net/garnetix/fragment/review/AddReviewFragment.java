/*
 * Collects a star rating, review text and up to five gallery images for one company, then posts
 * them as a multipart request. The company id arrives in the "bsID" argument. The ImagesAdapter
 * lists the attached paths held in filePaths. A tap past the last path opens the Matisse picker
 * once the storage permission check passes, and a tap on a path opens a popup to preview or remove
 * it. sendClick validates the text and rating, builds the entity from bsID, the widgets and
 * filePaths, and on success passes the parsed Review back under ADD_REVIEW_CODE before popping
 * this screen.
 */
package net.garnetix.fragment.review;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.adapter.ImagesAdapter;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.ImagesURL;
import net.garnetix.model.Review;
import net.garnetix.util.Glide4Engine;
import net.garnetix.util.PermissionUtils;
import net.yazeed44.imagepicker.model.ImageEntry;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for adding reviews in company
 */
public class AddReviewFragment extends ChildFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Request code under which the created review is delivered to the target fragment or the host
     * activity; ReviewsFragment matches on it in its own onActivityResult.
     */
    public static final int ADD_REVIEW_CODE = 88;

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult reacts only to
     * this value.
     */
    public static final int READ_EXTERNAL_STORAGE = 22;
    /**
     * Request code handed to Matisse and checked in onActivityResult before the picked paths are
     * read.
     */
    private static final int REQUEST_CODE_CHOOSE = 1023;

    private EditText reviewText;
    private RatingBar ratingBar;

    private View fragmentView;

    /**
     * Company id read from the "bsID" argument in onActivityCreated; it is sent as the "company"
     * field and put back into the result intent.
     */
    private int bsID;

    /**
     * Attached image paths in display order. The same list is given to the adapter through
     * setModel and is walked in this order when the upload[] parts are built.
     */
    private ArrayList<String> filePaths = new ArrayList<>();

    private ImagesAdapter adapter;

    /**
     * Index into filePaths of the image whose popup is open; set in popupClick and read by the
     * delete menu item.
     */
    private int clickedPosition;

    /**
     * The drawer is disabled only under a GarnetixActivity, while the title goes through
     * getContext, which casts the host to NavigationActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.add_review));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per instance, so it and filePaths outlive view recreation;
        // onActivityCreated attaches it to each new RecyclerView.
        adapter = new ImagesAdapter(createItemClick());
    }

    private SimpleItemClickListener createItemClick() {
        return (view, position) -> {
            // Positions below filePaths.size() are attached images, and any higher position is the
            // add tile. For example, with 2 paths, position 1 opens the popup and position 2
            // starts image selection.
            if (filePaths.size() > position) {
                //Edit click
                popupClick(view, position);
            } else {
                //Select images
                checkPermissionGallery();
            }
        };
    }

    private void checkPermissionGallery() {
        // Without the permission only the request is made; the picker opens later, from
        // onRequestPermissionsResult, not here.
        if (PermissionUtils.isNotGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(getContext(), READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external));
        } else {
            startPicker();
        }
    }

    private void startPicker() {
        // Images only, at most 5 per pick, numbered selection and portrait orientation; the result
        // returns to this fragment's onActivityResult under REQUEST_CODE_CHOOSE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(5)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(new Glide4Engine())
                .forResult(REQUEST_CODE_CHOOSE);
    }

    /**
     * Caps the new entries so that attachments stay within 5. With 3 attached and 4 offered, it
     * shows a toast and returns 2; otherwise it returns entries.size().
     */
    private int calculatePossibleAmount(ArrayList<ImageEntry> entries) {
        if (filePaths.size() + entries.size() > 5) {
            int maxPossible = 5 - filePaths.size();
            Garnetix.showToast(Garnetix.getStr(R.string.you_can_upload_only_10_photos));
            return maxPossible;
        }
        return entries.size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_new_review, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here, after onCreateView has stored fragmentView.
        RecyclerView imagesView = (RecyclerView) fragmentView.findViewById(R.id.images_list);
        adapter.setModel(filePaths);
        imagesView.setAdapter(adapter);
        imagesView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setupEditText();
        // getArguments must be non-null here; a missing "bsID" key yields 0.
        bsID = getArguments().getInt("bsID");
        ratingBar = (RatingBar) fragmentView.findViewById(R.id.rating_bar);
        // The bar starts at the full 5 stars, so the zero-rating check in sendClick only triggers
        // if the user clears it.
        ratingBar.setMax(5);
        ratingBar.setRating(5);
        fragmentView.findViewById(R.id.send_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send_button) {
            sendClick();
        }
    }

    private void sendClick() {
        // Text shorter than 5 characters is rejected first, then a zero rating. The request is
        // built and sent only when both checks pass.
        if (reviewText.getText().length() < 5) {
            Toast.makeText(getActivity(), Garnetix.getStr(R.string.must_be_over_symbols, "5"),
                    Toast.LENGTH_SHORT).show();
        } else if (ratingBar.getRating() == 0) {
            Garnetix.showToast(R.string.must_rate);
        } else {
            //Request
            new MultiPartQuery(Queries.addReview(), getContext(),
                    createAddReviewResponse(), createReviewEntity(), getString(R.string.review_sending)).execute();
        }
    }

    private HttpResponseListener createAddReviewResponse() {
        return new HttpResponseListener() {

            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // The saved review is read from "data", parsed into a Review, and packed with bsID
                // into the result intent.
                JSON json = new JSON(response.getJSONObject("data"));
                Review review = new Review(json);
                Intent intent = new Intent();
                intent.putExtra("bsID", bsID);
                intent.putExtra("review", review);
                //Send to ReviewFragment
                if (getTargetFragment() != null) {
                    // The target is called directly while this fragment is still attached, before
                    // popBackStack removes it.
                    getTargetFragment().onActivityResult(ADD_REVIEW_CODE, Activity.RESULT_OK, intent);
                }
                popBackStack();
                // The activity hands the result to every fragment, the target among them.
                if (getTargetFragment() == null)
                    getContext().onActivityResult(ADD_REVIEW_CODE, Activity.RESULT_OK, intent);
            }

            @Override
            public void onError(String errorString, int code) {
                // Only the server's message is shown; the form keeps its contents, so sending can
                // be retried.
                Garnetix.showToast(errorString);
            }

        };
    }

    /**
     * Assembles a browser-compatible multipart body: company and stars as text parts, the review
     * text as a UTF-8 byte part, and one upload[] file part per path in filePaths order.
     */
    private HttpEntity createReviewEntity() {
        //Files gathering
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setCharset(Charset.defaultCharset());

        builder.addTextBody("company", String.valueOf(bsID));
        //Setup text
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch does not
            // run in practice.
            builder.addBinaryBody("text", reviewText.getText().toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //Setup stars
        builder.addTextBody("stars", String.valueOf((int) ratingBar.getRating()));

        for (String path : filePaths) {
            builder.addBinaryBody("upload[]", new File(path));
        }

        return builder.build();
    }

    /**
     * Clears the field and shows the remaining count out of 600. The watcher recomputes it after
     * each edit; for example, 45 typed characters show 555.
     */
    private void setupEditText() {
        reviewText = (EditText) fragmentView.findViewById(R.id.review_edit);
        reviewText.setText("");
        final TextView remainSymbols = (TextView) fragmentView.findViewById(R.id.remain);
        remainSymbols.setText(getString(R.string.remain_symbols, "600"));
        reviewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                remainSymbols.setText(getString(R.string.remain_symbols, String.valueOf(600 - s.length())));
            }
        });
    }

    /**
     * The position is stored before the menu is shown, because onMenuItemClick receives only the
     * MenuItem.
     */
    private void popupClick(View view, int clickedPos) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.review_menu, popup.getMenu());
        clickedPosition = clickedPos;
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Preview opens AlbumFragment over every attached path, wrapped as ImagesURL with
        // "from_file" set, always starting at index 0.
        if (item.getItemId() == R.id.overview) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_file", true);
            ArrayList<Parcelable> images = new ArrayList<>();
            for (String path : filePaths) {
                images.add(new ImagesURL(path));
            }
            bundle.putParcelableArrayList("images_list", images);
            bundle.putInt("clicked_pos", 0);
            getContext().setFragment(new AlbumFragment(), bundle, true);
        }
        if (item.getItemId() == R.id.delete_button) {
            //Remove attached photo
            filePaths.remove(clickedPosition);
            // The adapter is handed the same list again after the removal so it redraws without
            // the deleted path.
            adapter.setModel(filePaths);
        }
        // Returns false for both items, reporting the click as not consumed.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read; checkPermissionGallery is simply run again, and it opens the
        // picker once the permission is held.
        if (requestCode == READ_EXTERNAL_STORAGE) {
            checkPermissionGallery();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever this screen leaves the foreground, including after a
        // successful send pops it.
        Garnetix.hideKeyboard(getActivity());
    }

    @Override
    public NavigationActivity getContext() {
        // Narrows the host to NavigationActivity; setCurrentTitle, setFragment and the activity
        // onActivityResult call all rely on this cast.
        return (NavigationActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only accepted Matisse results are handled; any other code, or a cancel, leaves the
        // attachments as they are.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            List<String> mSelected = Matisse.obtainPathResult(data);
            if (mSelected != null && !mSelected.isEmpty()) {
                // A non-empty pick replaces the earlier attachments rather than appending to them.
                // Picking 2 images while 3 are attached leaves 2.
                filePaths.clear();
                filePaths.addAll(mSelected);
                adapter.setModel(filePaths);

            }
        }
    }
}
