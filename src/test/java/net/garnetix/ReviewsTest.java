/*
 * Checks a company's reviews end to end: adding one with a picked photo, deleting it from the
 * reviews screen and from the company page, paging, and reviewing from the post-visit list. Each
 * test drives views by clicks, waits for fragments by tag, then compares what the screen shows
 * with the server's state. The rating and count shown on the company page are checked after each
 * change.
 */
package net.garnetix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.StartActivity;
import net.garnetix.adapter.review.ReviewAdapter;

import standin.Json;
import standin.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A company's reviews, adding one with a photo, deleting it; the review from the post-visit prompt. */
public class ReviewsTest extends AppTestBase {

    /**
     * Found again both in the server's reviews by its text and among the shown rows.
     */
    private static final String TEXT = "Прекрасный маникюр, спасибо!";
    /** The user's review of the first company in the seed. */
    private static final String OLDER = "Всё понравилось, приду ещё.";

    @Test
    public void aReviewWithAPhotoShowsFirstInMyReviewsAndCanBeDeleted() throws Exception {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        View company = companyFromCatalog(main, 0);
        layOut(company).findViewById(R.id.add_review).performClick();
        View add = shown(main, "AddReviewFragment");
        // The photo is attached before the text and rating are filled in.
        File photo = pickPhoto(main, add);
        ((EditText) add.findViewById(R.id.review_edit)).setText(TEXT);
        ((RatingBar) add.findViewById(R.id.rating_bar)).setRating(4);
        add.findViewById(R.id.send_button).performClick();
        waitFor("the company page", () -> main.findFragment("AddReviewFragment") == null);

        // The first stored review with this text is expected to belong to user 1 with rating 4.
        Map<String, Object> stored = server.state().where("reviews", "text", TEXT).get(0);
        assertEquals(1, Json.i(stored, "user"));
        assertEquals(4, Json.i(stored, "rating"));
        String link = (String) Json.list(stored, "images").get(0);
        // The link is split on "/" and its third part read as the file id: a link such as
        // "/files/17" gives "", "files", "17", so 17; the stored bytes must equal the picked file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.state().fileBytes(Long.parseLong(link.split("/")[2])));
        RecyclerView widgets = layOut((RecyclerView) company.findViewById(R.id.company_widgets));
        assertEquals("4.5", ((TextView) widgets.findViewById(R.id.rating)).getText().toString());

        ViewPager pager = widgets.findViewById(R.id.reviews_pager);
        // Tapping the first review card opens the reviews screen.
        pager.getChildAt(0).findViewById(R.id.ll_review_layout).performClick();
        RecyclerView reviews = reviewList(main, 1);
        assertTrue(reviews.isShown());
        // The newest review, this one, is the first row.
        assertTrue(texts(reviews.getChildAt(0)).contains(TEXT));
        reviews.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitFor("the question", () -> main.findFragment("DeleteDialog") != null);
        ((DialogFragment) main.findFragment("DeleteDialog")).getDialog().findViewById(R.id.turn_on_button).performClick();
        // Done once the first row shows the user's older review, meaning the new one has left the
        // list.
        waitFor("the deletion", () -> texts(reviews.getChildAt(0)).contains(OLDER));

        assertNull(server.state().find("reviews", Json.i(stored, "id")));
        main.onBackPressed();
        waitFor("the company page", () -> shownView(main, "CompanyFragmentV2") != null);
        // After deleting, the company page's rating goes back from 4.5 to 4.7.
        assertEquals("4.7", ((TextView) layOut(shownView(main, "CompanyFragmentV2")).findViewById(R.id.rating)).getText().toString());
    }

    @Test
    public void deletingMyReviewOnTheCompanyPageUpdatesItsRatingAndCount() {
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // The pager's parent is the widget that also holds the rating and count.
        View reviews = (View) layOut(companyFromCatalog(main, 0)).findViewById(R.id.reviews_pager).getParent();
        ((ViewPager) reviews.findViewById(R.id.reviews_pager)).getChildAt(0).findViewById(R.id.iv_delete).performClick();
        waitFor("the question", () -> main.findFragment("DeleteDialog") != null);
        ((DialogFragment) main.findFragment("DeleteDialog")).getDialog().findViewById(R.id.turn_on_button).performClick();
        waitFor("the deletion", () -> !texts(layOut(reviews)).contains(OLDER));

        // Review 3 is the one the pager showed first and deleted; the count drops to 2.
        assertNull(server.state().find("reviews", 3));
        assertEquals("4.5", ((TextView) reviews.findViewById(R.id.rating)).getText().toString());
        assertEquals("2", ((TextView) reviews.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void theSecondPageOfReviewsFollowsTheFirst() {
        State state = server.state();
        List<String> expected = new ArrayList<>();
        // Review i is dated i hours ago, so "Отзыв 1" is newest; the seed's reviews 3, 2 and 1 are
        // expected after all 25.
        for (int i = 1; i <= 25; i++) {
            expected.add("Отзыв " + i);
            state.insert("reviews", Json.obj("company", 1, "author", "Гость", "rating", 5, "text", "Отзыв " + i,
                    "date", LocalDateTime.now().minusHours(i).format(State.DATETIME), "images", Json.arr()));
        }
        for (int old : new int[]{3, 2, 1})
            expected.add(Json.str(state.find("reviews", old), "text"));
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        View company = companyFromCatalog(main, 0);
        View buttons = (View) layOut(company).findViewById(R.id.add_review).getParent();
        buttons.findViewById(R.id.more_button).performClick();
        // At least 21 positions are awaited: position 0 plus the first page of reviews.
        RecyclerView reviews = reviewList(main, 21);

        // Scrolling to position 20 reaches the end of the first page, which should load the
        // second.
        reviews.scrollToPosition(20);
        // 29 positions: position 0 plus 25 new and 3 seeded reviews.
        waitFor("the second page", () -> reviews.getAdapter().getItemCount() == 29);
        ReviewAdapter adapter = (ReviewAdapter) reviews.getAdapter();
        List<String> shown = new ArrayList<>();
        // Starts at 1 because position 0 holds no review.
        for (int i = 1; i < adapter.getItemCount(); i++)
            shown.add(adapter.getItem(i).getReviewText());
        assertEquals(expected, shown);
    }

    @Test
    public void aReviewFromThePostVisitPromptClosesOnlyThatVisit() {
        logIn("+79990000001");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("the visits", () -> start.findViewById(R.id.container_splash).getVisibility() == View.GONE);
        RecyclerView visits = layOut((RecyclerView) start.findViewById(R.id.visits));
        // Reviews the first visit in the list of unreviewed visits.
        layOut(visits).getChildAt(0).findViewById(R.id.add_review_button).performClick();
        View add = shown(start, "AddReviewFragment");
        ((EditText) add.findViewById(R.id.review_edit)).setText(TEXT);
        add.findViewById(R.id.send_button).performClick();
        waitFor("the visits again", () -> start.findFragment("AddReviewFragment") == null);

        // The review goes to that visit's company, 2, and the start screen stays open.
        assertEquals(2, Json.i(server.state().where("reviews", "text", TEXT).get(0), "company"));
        assertFalse(start.isFinishing());
        // Of the two visits only the reviewed one leaves the list.
        assertEquals(1, visits.getAdapter().getItemCount());
        assertEquals("Салон красоты «Лаванда»", texts(layOut(visits).getChildAt(0)).get(0));
    }

    /** Taps the first photo cell with the storage permission granted and answers the picker with a new picture. */
    private static File pickPhoto(Activity activity, View add) throws Exception {
        // With the permission already granted, the tap is expected to open the picker at once; the
        // intent must be ACTION_GET_CONTENT.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        layOut((RecyclerView) add.findViewById(R.id.images_list)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File photo = new File(activity.getCacheDir(), "photo.png");
        // A 4×4 PNG in the cache directory is returned to the activity as the picked content.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    /** The shown list of the reviews screen once it has at least that many rows. */
    private static RecyclerView reviewList(GarnetixActivity main, int rows) {
        // Looks the fragment up again on every poll, and waits for both its view and enough rows.
        waitFor("the reviews", () -> shownView(main, "ReviewsFragment") != null && ((RecyclerView)
                shownView(main, "ReviewsFragment").findViewById(R.id.reviews)).getAdapter().getItemCount() >= rows);
        return shownView(main, "ReviewsFragment").findViewById(R.id.reviews);
    }
}
