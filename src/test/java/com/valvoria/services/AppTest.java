/*
 * Robolectric tests that drive each screen against a StubServer, started for every test on port
 * 8077 from the stubs/server folder. Each test sets up stored state through PrefManager or
 * Dbhelper and starts an activity. It then drains the main looper with await until the Volley
 * reply has been handled. Finally it checks views, stored values, the latest alert text and the
 * next started activity. Where a test restarts the server it reassigns the field, so the @After
 * hook stops the one still running.
 */
package com.valvoria.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvoria.services.activity.CommentActivity;
import com.valvoria.services.activity.DetailsActivity;
import com.valvoria.services.activity.ImageActivity;
import com.valvoria.services.activity.LoginActivity;
import com.valvoria.services.activity.MainActivity;
import com.valvoria.services.activity.WelcomeActivity;
import com.valvoria.services.model.Category;
import com.valvoria.services.model.Contact;
import com.valvoria.services.utils.Dbhelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, so it relies on MyApplication already existing with
     * onCreate run.
     */
    private PrefManager pref = MyApplication.getInstance().getPrefManager();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The constructor loads the data file and starts listening at once.
        server = new StubServer(new File("stubs/server"), 8077);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in all.
        // Idling is what delivers Volley responses posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.getAsBoolean());
    }

    static String alert() {
        // The message view of the dialog shown most recently, such as one from Utils.showAlert.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call gives the next
        // started activity.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static boolean shown(Activity a, int id) {
        // Checks only this view's own visibility, not its parents'.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void login(String code) {
        // The permission lets MainActivity read a device id when none is stored. The tests expect
        // code 1111 to be accepted for category 1 and 0000 to be refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        pref.setcatid(1);
        pref.setcode(code);
    }

    private <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs create, start and resume, so onCreate has run by the time this returns.
        return Robolectric.buildActivity(c, intent.setClass(app, c)).setup().get();
    }

    @Test
    public void startDownloadsCategoriesOnce() throws Exception {
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity w = start(WelcomeActivity.class, launch);
        await(w::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(w));
        // The first start downloads the categories (two in the test data), then hands over to
        // LoginActivity and keeps a client id.
        assertEquals(2, new Dbhelper(app).get_cat_count());
        assertNotNull(pref.getClientid());

        server.stop();
        // With the server stopped, a second start is finishing at once without waiting, so stored
        // categories must skip the download.
        WelcomeActivity again = start(WelcomeActivity.class, new Intent());
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), next(again));
    }

    @Test
    public void welcomeFailuresLeaveRetry() throws Exception {
        WelcomeActivity w = start(WelcomeActivity.class, new Intent());
        // No permission yet, so the first attempt stops at the permission alert and leaves the
        // reload controls showing.
        assertEquals(w.getString(R.string.READ_PHONE_STATE) + " " + w.getString(R.string.is_neccessary), alert());
        assertTrue(shown(w, R.id.reload) && shown(w, R.id.reload_text));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server.stop();
        // The permission is now granted but nothing is listening, so this retry ends in the
        // check_network alert.
        w.findViewById(R.id.reload_text).performClick();
        await(() -> shown(w, R.id.reload));
        assertEquals(w.getString(R.string.check_network), alert());

        // Restarted on the same port; this reload is expected to finish the screen.
        server = new StubServer(new File("stubs/server"), 8077);
        w.findViewById(R.id.reload).performClick();
        await(w::isFinishing);
    }

    @Test
    public void loginFlagsEmptyCodeThenKeepsChoice() {
        // Seeds ids 1 and 2 so that spinner position 1 maps to id 2.
        for (int id = 1; id <= 2; id++) {
            Category c = new Category();
            c.setId(id);
            c.setName("cat" + id);
            new Dbhelper(app).insert_cat(c);
        }
        LoginActivity l = start(LoginActivity.class, new Intent());
        EditText code = l.findViewById(R.id.code);
        l.findViewById(R.id.login).performClick();
        assertNotNull(code.getError());
        // A blank code gets an error and starts nothing.
        assertNull(shadowOf(l).getNextStartedActivity());

        ((Spinner) l.findViewById(R.id.cats)).setSelection(1);
        code.setText(" 2222 ");
        l.findViewById(R.id.login).performClick();
        assertEquals(2, pref.getcatid());
        assertEquals("2222", pref.getcode());
        assertEquals(MainActivity.class.getName(), next(l));
    }

    @Test
    public void mainListsServicesAndOpensThem() throws Exception {
        login("1111");
        MainActivity m = start(MainActivity.class, new Intent());
        ListView list = m.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        // Service names come in reply order, and the same reply's contact is saved to the
        // database.
        assertEquals("Plumbing", list.getAdapter().getItem(0));
        assertEquals("+1 555 0101", new Dbhelper(app).get_contact().getPhone());

        // Row 1 is expected to carry service id 4 of type electric, together with the group's
        // header file name.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(m).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("4 electric header1.png", details.getStringExtra("id") + " "
                + details.getStringExtra("type") + " " + details.getStringExtra("header"));
        m.findViewById(R.id.add_comment).performClick();
        assertEquals("header1.png", shadowOf(m).getNextStartedActivity().getStringExtra("header"));

        // A refused code leaves the reload controls showing and shows the server's message.
        login("0000");
        MainActivity refused = start(MainActivity.class, new Intent());
        await(() -> shown(refused, R.id.reload));
        assertEquals("Wrong category or code", alert());
    }

    @Test
    public void detailsShowServiceOrRefusal() throws Exception {
        login("1111");
        DetailsActivity d = start(DetailsActivity.class, new Intent().putExtra("id", "4").putExtra("type", "electric"));
        // The scroll view appears once the details reply is handled, and this service's photo card
        // stays hidden.
        await(() -> shown(d, R.id.scrollView));
        assertEquals("Wiring, sockets and lights.", ((TextView) d.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.card).getVisibility());

        Intent plumbing = new Intent(app, DetailsActivity.class).putExtra("id", "3").putExtra("type", "plumbing");
        // An activity for the same service is created and destroyed at once. The second one must
        // still load and show its photo card.
        Robolectric.buildActivity(DetailsActivity.class, plumbing).create().destroy();
        DetailsActivity p = start(DetailsActivity.class, plumbing);
        await(() -> shown(p, R.id.card));
        p.findViewById(R.id.img).performClick();
        // Tapping the photo passes its file name to the next screen as the img extra.
        assertEquals("photo3.png", shadowOf(p).getNextStartedActivity().getStringExtra("img"));

        DetailsActivity r = start(DetailsActivity.class, new Intent().putExtra("id", "5").putExtra("type", "lawn"));
        // An id and type pair that is not listed under category 1 is refused. Tapping reload_text
        // must show the loading view again right away.
        await(() -> shown(r, R.id.reload_text));
        assertEquals("Unknown service", alert());
        r.findViewById(R.id.reload_text).performClick();
        assertTrue(shown(r, R.id.loading));
    }

    @Test
    public void commentValidatesSendsAndKeepsRefused() throws Exception {
        // A stored contact whose email the comment screen is expected to show.
        new Dbhelper(app).insert_contact(new Contact("", "a@b.c", "", ""));
        CommentActivity c = start(CommentActivity.class, new Intent());
        assertEquals("a@b.c", ((TextView) c.findViewById(R.id.email)).getText().toString());
        // Sending with empty fields flags each required field and keeps the send button visible.
        c.findViewById(R.id.send).performClick();
        for (int id : new int[]{R.id.name, R.id.phone, R.id.comment}) {
            assertNotNull(((EditText) c.findViewById(id)).getError());
        }
        assertTrue(shown(c, R.id.send));

        EditText name = c.findViewById(R.id.name);
        send(c, "1111");
        // A successful send clears the name field, the server's reply becomes the alert, and the
        // server records the comment text under ccomment.
        await(() -> name.getText().length() == 0);
        assertEquals("Thank you Ann, your comment on Home repairs was received.", alert());
        assertEquals("Quick", server.comments.get(0).get("ccomment"));

        send(c, "0000");
        // A refused send shows the server's message and keeps what was typed.
        await(() -> alert().equals("Wrong category or code"));
        assertEquals("Ann", name.getText().toString());
    }

    /**
     * Logs in with the given code, fills name and phone with Ann and the comment with Quick, then
     * taps send.
     */
    private void send(CommentActivity c, String code) {
        login(code);
        for (int id : new int[]{R.id.name, R.id.phone, R.id.comment}) {
            ((EditText) c.findViewById(id)).setText(id == R.id.comment ? "Quick" : "Ann");
        }
        c.findViewById(R.id.send).performClick();
    }

    @Test
    public void imageShowsPhotoAndPans() throws Exception {
        ImageActivity a = start(ImageActivity.class, new Intent().putExtra("img", "photo3.png"));
        ImageView img = a.findViewById(R.id.img);
        await(() -> img.getDrawable() != null);
        // Indexes 2 and 5 of the nine matrix values are the x and y translation.
        float[] before = new float[9], after = new float[9];
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 10, 0));
        // The snapshot follows the first move, so only the second move, from (20,10) to (50,30),
        // is measured: 30 across and 20 down.
        img.getImageMatrix().getValues(before);
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 30, 0));
        img.getImageMatrix().getValues(after);
        assertEquals(30, after[2] - before[2], 0.01);
        assertEquals(20, after[5] - before[5], 0.01);
    }
}
