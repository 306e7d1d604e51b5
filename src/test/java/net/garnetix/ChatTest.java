/*
 * Tests the dialogs list and the chat against the test server: sending, creating a dialog with the
 * first message, paging older messages, read marks, deleting, attaching a file, and typing and
 * replies delivered by push. The app's requests run off the test thread and change server.state()
 * meanwhile, so every test reads that state through stored, which locks on it. Waits advance the
 * clock by STEP so the app's delayed tasks run. openDialogs and openChat lead from the drawer to a
 * chat, and most tests start with them.
 */
package net.garnetix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.garnetix.activity.GarnetixActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import standin.Json;
import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs list and the chat with a company. */
public class ChatTest extends AppTestBase {

    /** The clock step of the waits here, so that the app's delayed steps (read marks) run. */
    private static final Duration STEP = Duration.ofMillis(50);

    /**
     * Registers, before each test, a provider that answers every data source with an empty
     * MediaInfo.
     */
    @Before
    public void sounds() {
        // The chat plays a sound on send; Robolectric's player needs to be told the clip exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void sentMessageIsStoredAndShownInTheList() {
        logIn("+79990000001");
        GarnetixActivity main = openDialogs();
        RecyclerView chat = openChat(main, "Салон красоты «Лаванда»");
        send(main, "Спасибо, буду вовремя");
        // The send is asynchronous, so this waits until the last stored message has this text,
        // then checks that it went to dialog 1 from user 1.
        waitFor("the message stored", STEP, () -> stored(() -> last("messages").get("text").equals("Спасибо, буду вовремя")));
        assertEquals("1 1", stored(() -> last("messages").get("dialog") + " " + last("messages").get("user")));
        assertTrue(texts(chat).contains("Спасибо, буду вовремя"));
        // Typing the text left the user's typing mark in the dialog.
        assertEquals("[1]", stored(() -> String.valueOf(server.state().where("typing", "dialog", 1).stream()
                .map(mark -> mark.get("user")).collect(Collectors.toList()))));
        main.onBackPressed();
        // Back returns to the dialogs list, whose preview shows the user's own last message after
        // "Вы: ".
        waitFor("the list", STEP, () -> main.findViewById(R.id.dialogs) != null
                && texts(layOut(main.findViewById(R.id.dialogs))).contains("Вы: Спасибо, буду вовремя"));
    }

    @Test
    public void firstMessageToACompanyCreatesTheDialog() {
        logIn("+79990000001");
        // The activity is built directly because this test starts from the catalog, not from the
        // dialogs.
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        companyFromCatalog(main, 2).findViewById(R.id.write_button).performClick();
        waitFor("the chat", STEP, () -> main.findFragment("ChatFragment") != null && main.findFragment("ChatFragment").isResumed());
        // Opening the chat alone must not create a dialog for company 4.
        assertTrue(stored(() -> server.state().where("dialogs", "company", 4).isEmpty()));

        send(main, "Здравствуйте, можно записаться?");
        waitFor("the dialog", STEP, () -> stored(() -> !server.state().where("dialogs", "company", 4).isEmpty()));
        // The dialog made by the first send is read back by company. It must include user 1 and
        // hold that first message.
        int dialog = stored(() -> Json.i(server.state().where("dialogs", "company", 4).get(0), "id"));
        assertTrue(stored(() -> Json.ints(server.state().find("dialogs", dialog), "users").contains(1)));
        assertEquals("Здравствуйте, можно записаться? " + dialog,
                stored(() -> last("messages").get("text") + " " + last("messages").get("dialog")));

        // The next message goes into the dialog just made.
        send(main, "И ещё вопрос");
        // The second message must reuse the same dialog, and company 4 must still have only one.
        waitFor("the second message", STEP, () -> stored(() -> last("messages").get("text").equals("И ещё вопрос")));
        assertEquals(dialog, (int) stored(() -> Json.i(last("messages"), "dialog")));
        assertEquals(1, (int) stored(() -> server.state().where("dialogs", "company", 4).size()));
    }

    @Test
    public void aDialogOpenedFromTheCompanyPageLoadsItsOlderMessagesAtTheTop() {
        LocalDateTime hourAgo = LocalDateTime.now().minusHours(1);
        // Forty messages from user 100, ids 101 to 140, already read by user 1, are dated a minute
        // apart starting an hour ago, so they sort after nothing newer.
        for (int i = 1; i <= 40; i++)
            server.state().insert("messages", Json.obj("id", 100 + i, "dialog", 1, "user", 100, "text", "Сообщение " + i,
                    "date", State.DATETIME.format(hourAgo.plusMinutes(i)), "readBy", Json.arr(1), "files", Json.arr()));
        logIn("+79990000001");
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        companyFromCatalog(main, 0).findViewById(R.id.write_button).performClick();
        waitFor("the chat", STEP, () -> main.findViewById(R.id.messageList) != null
                && ((RecyclerView) main.findViewById(R.id.messageList)).getChildCount() > 0);
        RecyclerView chat = main.findViewById(R.id.messageList);
        // The chat first loads 30 messages. Scrolling to the top loads the older ones, and 43
        // covers the forty inserted plus those the dialog already held.
        assertEquals(30, chat.getAdapter().getItemCount());
        chat.smoothScrollToPosition(0);
        waitFor("the older messages", STEP, () -> chat.getAdapter().getItemCount() == 43);
    }

    @Test
    public void openingADialogMarksItsMessagesRead() {
        // An unread message in dialog 2 from user 101, dated like message 5, makes the list show
        // an unread count of "1" for that dialog.
        server.state().insert("messages", Json.obj("id", 50, "dialog", 2, "user", 101, "text", "Ждём вас в субботу",
                "date", server.state().find("messages", 5).get("date"), "readBy", Json.arr(), "files", Json.arr()));
        logIn("+79990000001");
        GarnetixActivity main = openDialogs();
        assertTrue(texts(layOut(main.findViewById(R.id.dialogs))).contains("1"));

        openChat(main, "Салон красоты «Лаванда»");
        // Opening dialog 1 marks its message 3 read by user 1, while message 50 in dialog 2 stays
        // unread.
        waitFor("the read mark", STEP, () -> readBy(3).contains(1));
        assertFalse(readBy(50).contains(1));
        // The drawer counts the dialogs that still have unread messages: the barbershop's.
        waitFor("the drawer badge", STEP, () -> {
            View row = find(drawer(main), main.getString(R.string.dialogs_title));
            return row != null && texts((View) row.getParent()).contains("1");
        });
        main.onBackPressed();
        waitFor("the list", STEP, () -> main.findViewById(R.id.dialogs) != null && texts(layOut(main.findViewById(R.id.dialogs)))
                .contains("Администратор «Лаванды»: Ирина, напоминаем о записи. Ждём вас!"));
        // After coming back, only the barbershop's dialog still shows a "1".
        List<String> shown = texts(main.findViewById(R.id.dialogs));
        assertEquals(shown.toString(), 1, shown.stream().filter("1"::equals).count());
    }

    @Test
    public void ownMessageIsDeletedAfterConfirmation() {
        logIn("+79990000001");
        GarnetixActivity main = openDialogs();
        RecyclerView chat = openChat(main, "Барбершоп «Борода»");
        // A click on the user's own sent message opens its popup, which offers deletion but no
        // resend.
        click(chat, "Есть свободное время в субботу?");
        List<String> items = popupItems();
        assertTrue(items.toString(), items.contains("Удалить") && !items.contains("Отправить ещё раз"));
        choose(R.id.delete);
        waitFor("the confirmation", STEP, () -> confirmation(main) != null && confirmation(main).getDialog() != null);
        DialogFragment confirm = confirmation(main);
        // Until the deletion is confirmed, message 4 stays active; a missing status reads as
        // "active".
        assertEquals("active", stored(() -> Json.str(server.state().find("messages", 4), "status", "active")));
        confirm.getDialog().findViewById(R.id.turn_on_button).performClick();
        // Confirming marks the message removed on the server, and the chat replaces its text with
        // the "deleted" placeholder.
        waitFor("the removal", STEP, () -> stored(() -> "removed".equals(Json.str(server.state().find("messages", 4), "status"))));
        waitFor("the chat", STEP, () -> texts(chat).contains("Сообщение удалено"));
        assertFalse(texts(chat).contains("Есть свободное время в субботу?"));
    }

    @Test
    public void attachedFileIsUploadedAndSent() throws Exception {
        logIn("+79990000001");
        GarnetixActivity main = openDialogs();
        openChat(main, "Барбершоп «Борода»");
        // The storage permission is granted first, so the attach button opens the picker.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.attach_button).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A real file is written to the cache dir and returned as the picker's result, which the
        // app then uploads.
        File picked = new File(main.getCacheDir(), "price.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 price".getBytes());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload is done once the attachments strip holds one item and the server's last file
        // is named price.pdf.
        waitFor("the upload", STEP, () -> ((RecyclerView) main.findViewById(R.id.attachments)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.attachments)).getAdapter().getItemCount() == 1);
        assertEquals("price.pdf", stored(() -> last("files").get("name")));
        int file = stored(() -> Json.i(last("files"), "id"));

        // Sending carries the uploaded file's id in the new message of dialog 2 and hides the
        // attachments strip.
        main.findViewById(R.id.sendButton).performClick();
        waitFor("the message", STEP, () -> stored(() -> Json.i(last("messages"), "dialog") == 2
                && Json.ints(last("messages"), "files").contains(file)));
        assertEquals(View.GONE, main.findViewById(R.id.attachments).getVisibility());
    }

    @Test
    public void theSalonsTypingAndReplyArriveByPush() {
        logIn("+79990000001");
        GarnetixActivity main = openDialogs();
        RecyclerView chat = openChat(main, "Салон красоты «Лаванда»");
        // A "writing" push for dialog 1 from user 100 shows the typing indicator with that user's
        // name.
        push("{\"t\":\"writing\",\"p\":\"1\",\"d\":{\"dialog\":1,\"user\":100}}", null);
        TextView typing = main.findViewById(R.id.typing_indicator);
        waitFor("the typing mark", STEP, () -> typing.getText().toString().equals("Администратор «Лаванды» печатает…"));

        // The reply is put in the server's state under its lock. The "msg" push carries only the
        // dialog and message id, so the app must fetch the text itself.
        stored(() -> server.state().insert("messages", Json.obj("id", 50, "dialog", 1, "user", 100, "text", "Ждём вас к 18:00",
                "date", State.DATETIME.format(LocalDateTime.now()), "readBy", Json.arr(), "files", Json.arr())));
        push("{\"t\":\"msg\",\"d\":{\"dialog\":1,\"id\":50}}", null);
        waitFor("the reply", STEP, () -> texts(chat).contains("Ждём вас к 18:00"));
        // A reply that arrives in the open chat is marked read by user 1.
        waitFor("its read mark", STEP, () -> readBy(50).contains(1));
    }

    /** Opens the dialogs from the drawer's row and waits for the list. */
    private static GarnetixActivity openDialogs() {
        GarnetixActivity main = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // The drawer's dialogs row is clicked by its title, and the wait holds until the list
        // adapter has rows.
        click(drawer(main), main.getString(R.string.dialogs_title));
        waitFor("the dialogs", STEP, () -> main.findViewById(R.id.dialogs) != null
                && ((RecyclerView) main.findViewById(R.id.dialogs)).getAdapter().getItemCount() > 0);
        return main;
    }

    private static RecyclerView openChat(GarnetixActivity main, String name) {
        // The dialogs list is laid out first so the row with this name exists to be clicked.
        click(layOut(main.findViewById(R.id.dialogs)), name);
        waitFor("the chat", STEP, () -> main.findViewById(R.id.messageList) != null
                && ((RecyclerView) main.findViewById(R.id.messageList)).getChildCount() > 0);
        return main.findViewById(R.id.messageList);
    }

    private static void send(GarnetixActivity main, String text) {
        ((EditText) main.findViewById(R.id.messageText)).setText(text);
        // Setting the text before the click is also what leaves the typing mark checked in the
        // first test.
        main.findViewById(R.id.sendButton).performClick();
    }

    private static DialogFragment confirmation(GarnetixActivity main) {
        // The delete confirmation is a child of ChatFragment, so it is null until the delete item
        // has been chosen.
        return (DialogFragment) main.findFragment("ChatFragment").getChildFragmentManager().findFragmentByTag("DeleteDialog");
    }

    /** Reads the stand-in's state under its lock: the app's requests change it meanwhile. */
    private static <T> T stored(Supplier<T> read) {
        synchronized (server.state()) {
            return read.get();
        }
    }

    private static List<Integer> readBy(int message) {
        // Lists the ids of the users who have read the message, read under the state lock.
        return stored(() -> Json.ints(server.state().find("messages", message), "readBy"));
    }

    private static Map<String, Object> last(String table) {
        // The last row is the most recent insert. An empty table throws IndexOutOfBoundsException,
        // and since no lock is taken here, callers wrap it in stored.
        List<Map<String, Object>> rows = server.state().table(table);
        return rows.get(rows.size() - 1);
    }

    private static List<String> popupItems() {
        // Each popup entry is a MenuItem, so its title is what the user sees.
        ListView menu = popupList();
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }
}
