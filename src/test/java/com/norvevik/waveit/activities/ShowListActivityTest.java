/*
 * Drives the show list against the server. Shows and other members are made through Director and
 * the `createShow` and `join` helpers, and the screen opens at a given fix through `open`. Tests
 * wait for the adapter count and idle the looper before reading rows by layout position.
 * `assertRow` checks name, member count and badge. Taps on Join, Leave and the row itself are
 * followed through the started intents, the server's member records and the snackbar text. Further
 * tests cover a pushed show, join links, joining without location, a malformed link and the
 * drawer's team grid.
 */
package com.norvevik.waveit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norvevik.waveit.Director;
import com.norvevik.waveit.R;
import com.norvevik.waveit.WaveItTestCase;
import com.norvevik.waveit.models.Show;
import com.norvevik.waveit.utils.UserRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

public class ShowListActivityTest extends WaveItTestCase {

    @Test
    public void listsNearbyAndOwnShowsWithMemberCountsAndBadgesAndReloadsOnSwipe() throws Exception {
        // Each test uses its own coordinates, so shows that other tests leave on the server lie
        // out of range.
        double lat = 61.10, lng = 5.10;
        String me = new UserRepository(app()).getUserUUID();
        String mine = "Mine " + System.nanoTime(), near = "Near " + System.nanoTime();
        // Created under this phone's UUID, so its row carries the Mine badge.
        createShow(mine, lat, lng, me);
        // 0.001 degrees of latitude puts this show about 111 m from the fix.
        int nearId = createShow(near, lat + 0.001, lng, "director");
        join(nearId, "spectator-1");
        join(nearId, "spectator-2");
        ShowListActivity activity = open(lat, lng);
        RecyclerView list = activity.findViewById(R.id.show_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // Idling after the count lets the rows be laid out before they are read by position.
        shadowOf(Looper.getMainLooper()).idle();

        // The own show has its member count hidden; the nearby one counts the two other phones
        // that joined.
        assertRow(list, 0, mine, null, R.id.backgroundMine);
        assertRow(list, 1, near, "2 members", R.id.backgroundJoin);
        assertEquals(View.GONE, activity.findViewById(R.id.msgWaiting2).getVisibility());

        String later = "Later " + System.nanoTime();
        createShow(later, lat, lng + 0.004, "director");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeLayout);
        // Refreshing is set by hand, and the listener is read through `field` and called directly.
        swipe.setRefreshing(true);
        // What a finished pull-down calls; the pull's own animation does not run under Robolectric.
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // `onRefresh` clears the spinner before the reload completes.
        assertFalse(swipe.isRefreshing());
        idleUntil(() -> list.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The show added after the first load appears as the third row.
        assertRow(list, 2, later, null, R.id.backgroundJoin);
    }

    @Test
    public void withNoShowNearTheWaitingMessageShows() throws Exception {
        // No test creates shows near these coordinates, so the list stays empty.
        ShowListActivity activity = open(-45.0, 170.0);
        idleUntil(() -> activity.findViewById(R.id.msgWaiting2).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.show_list)).getAdapter().getItemCount());
    }

    @Test
    public void joiningARowSendsTheFixStoresTheTokenLeavingSendsItBackAndARefusalShowsItsSnackbar() throws Exception {
        double lat = 62.20, lng = 6.20;
        // The `admin_token` from creation is needed later to move the show.
        JsonObject created = Director.createShow("director", "Join " + System.nanoTime(), "light_show", lat, lng);
        int id = created.get("show_id").getAsInt();
        String adminToken = created.get("admin_token").getAsString();
        int laterId = createShow("Join later " + System.nanoTime(), lat + 0.001, lng, "director");
        ShowListActivity activity = open(lat, lng);
        RecyclerView list = activity.findViewById(R.id.show_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 0 is the show at the fix, as the id check on the started display confirms.
        row(list).findViewById(R.id.backgroundJoin).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Taking the intent here leaves nothing pending for the next peek.
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(id, ((Show) display.getParcelableExtra(ShowDisplayActivity.KEY_SHOW)).getId());
        UserRepository user = new UserRepository(app());
        JsonObject member = server.member(id, user.getUserUUID());
        // The member token the app stored equals the one the server issued for this join.
        assertEquals(member.get("token").getAsString(), user.getUserMemberToken());
        JsonObject gps = member.getAsJsonObject("sensors").getAsJsonObject("gps");
        assertEquals(lat, gps.get("latitude").getAsDouble(), 1e-9);
        assertEquals(lng, gps.get("longitude").getAsDouble(), 1e-9);
        shadowOf(Looper.getMainLooper()).idle();
        // After the join the row shows Leave.
        assertEquals(View.VISIBLE, row(list).findViewById(R.id.backgroundLeave).getVisibility());
        // A tap on a joined row opens the display at once.
        row(list).performClick();
        assertEquals(ShowDisplayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Joining a later show replaces the one token the app keeps; the earlier show is left with it.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.backgroundJoin).performClick();
        // `getNextStartedActivity` takes the intent as it waits, so nothing is left pending
        // afterwards.
        idleUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        row(list).findViewById(R.id.backgroundLeave).performClick();
        idleUntil(() -> row(list).findViewById(R.id.backgroundJoin).getVisibility() == View.VISIBLE);
        // The earlier show no longer lists this phone, and the stored token belongs to the later
        // show.
        assertNull(server.member(id, user.getUserUUID()));
        assertEquals(View.GONE, row(list).findViewById(R.id.backgroundLeave).getVisibility());
        assertEquals(user.getUserMemberToken(), server.member(laterId, user.getUserUUID()).get("token").getAsString());

        // The director moves the show out of reach: the server refuses the join, the row stays.
        Director.call("PUT", "shows/myShow", "{\"admin_token\":\"" + adminToken + "\",\"latitude\":" + (lat + 1)
                + ",\"longitude\":" + lng + ",\"show\":{\"id\":" + id + ",\"name\":\"Moved " + id + "\"}}");
        row(list).findViewById(R.id.backgroundJoin).performClick();
        // The refusal shows only as a snackbar, which is waited for.
        idleUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.msg_not_join),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(server.member(id, user.getUserUUID()));
        assertEquals(View.VISIBLE, row(list).findViewById(R.id.backgroundJoin).getVisibility());
    }

    @Test
    public void tappingARowAsksToJoinFirstOrOpensTheEditorOnAnOwnShow() throws Exception {
        double lat = 64.40, lng = 8.40;
        String me = new UserRepository(app()).getUserUUID();
        String mine = "Own " + System.nanoTime();
        createShow(mine, lat, lng, me);
        createShow("Other " + System.nanoTime(), lat + 0.001, lng, "director");
        ShowListActivity activity = open(lat, lng);
        RecyclerView list = activity.findViewById(R.id.show_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 is the show not owned by this phone; a tap on it only shows the need-to-join
        // snackbar.
        list.getLayoutManager().findViewByPosition(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_need_to_join),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // A tap on the own row opens the editor with the show under `arg_show`, admin token
        // included.
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateShowActivity.class.getName(), editor.getComponent().getClassName());
        Show own = editor.getParcelableExtra("arg_show");
        assertEquals(mine, own.getName());
        assertTrue(own.getAdminToken() != null && !own.getAdminToken().isEmpty());
    }

    @Test
    public void aPushedShowOpensItsDisplayOnTheFirstResumeOnly() throws Exception {
        Show pushed = new Show(77, "Pushed", 0);
        bindRealtimeService();
        // A fix far from every test's shows keeps the list empty.
        giveLocation(-46.0, 171.0);
        ActivityController<ShowListActivity> controller =
                Robolectric.buildActivity(ShowListActivity.class, ShowListActivity.getIntent(app(), pushed)).setup();
        // Setup alone starts the display for the pushed show.
        Intent display = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ShowDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(77, ((Show) display.getParcelableExtra(ShowDisplayActivity.KEY_SHOW)).getId());
        // A second resume starts nothing.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void aJoinLinkJoinsItsShowAndOpensTheDisplay() throws Exception {
        double lat = 63.30, lng = 7.30;
        int id = createShow("Linked " + System.nanoTime(), lat, lng, "director");
        bindRealtimeService();
        giveLocation(lat, lng);
        // The link carries the show's id in its `id` query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shows.example/join/?id=" + id));
        ActivityController<ShowListActivity> controller = Robolectric.buildActivity(ShowListActivity.class, link).setup();
        ShowListActivity activity = controller.get();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent display = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDisplayActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(id, ((Show) display.getParcelableExtra(ShowDisplayActivity.KEY_SHOW)).getId());
        assertEquals(new UserRepository(app()).getUserMemberToken(),
                server.member(id, new UserRepository(app()).getUserUUID()).get("token").getAsString());
        // Turning the phone recreates the screen from its saved state; the link is not joined again.
        ShowListActivity turned = controller.recreate().get();
        // Idles the looper for a second of real time, so any join started again by the recreated
        // screen would have shown.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(turned).peekNextStartedActivity());
    }

    @Test
    public void joiningWithoutALocationClosesTheLoadingDialog() throws Exception {
        double lat = 65.50, lng = 9.50;
        int id = createShow("No fix " + System.nanoTime(), lat, lng, "director");
        ShowListActivity activity = open(lat, lng);
        RecyclerView list = activity.findViewById(R.id.show_list);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, no fix is available for the join.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        row(list).findViewById(R.id.backgroundJoin).performClick();
        // The loading dialog is already closed right after the tap.
        assertFalse(loading());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shows.example/join/?id=" + id));
        // A join link with no fix must close the loading dialog too; only the create step runs.
        Robolectric.buildActivity(ShowListActivity.class, link).create();
        assertFalse(loading());
    }

    @Test
    public void aLinkWhoseRestIsNotANumberOnlyClosesTheLoadingDialog() {
        giveLocation(-47.0, 172.0);
        // The `id` value is not a number.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shows.example/join/?id=tonight"));
        ShowListActivity activity = Robolectric.buildActivity(ShowListActivity.class, link).create().get();
        // The latest dialog, the loading one, is closed and no display was started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void theDrawerOpensTheTeamGridWithPicturesAndTheIntroduction() throws Exception {
        ShowListActivity activity = open(-48.0, 173.0);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_introduction, 0);
        assertEquals(IntroductionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.nav_contact, 0);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeamActivity.class.getName(), contact.getComponent().getClassName());

        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, contact).setup().get();
        GridView grid = team.findViewById(R.id.gridViewMembers);
        // The grid holds six team members.
        assertEquals(6, grid.getAdapter().getCount());
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds of wall time for every picture to load.
        while (!pictured(grid) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Picasso hands out its results after a delay on the device clock, which Robolectric
            // moves only when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(pictured(grid));
        // The first member's name is the one the assertion expects.
        assertEquals("Sam", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    /** Whether the app's loading dialog is up. */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The `progressText` view marks the loading dialog among all shown dialogs.
            if (dialog.isShowing() && dialog.findViewById(R.id.progressText) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean pictured(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.imageViewMember)).getDrawable() == null) {
                return false;
            }
        }
        // False while fewer than six rows are laid out, even when every laid-out row has its
        // picture.
        return grid.getChildCount() == 6;
    }

    /** The row's name, member count (null: hidden) and the one badge shown among Join, Leave and Mine. */
    private static void assertRow(RecyclerView list, int position, String name, String members, int badge) {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        TextView count = row.findViewById(R.id.textViewMembers);
        if (members == null) {
            // A hidden count is `INVISIBLE`, not `GONE`.
            assertEquals(View.INVISIBLE, count.getVisibility());
        } else {
            assertEquals(members, count.getText().toString());
        }
        for (int id : new int[] {R.id.backgroundJoin, R.id.backgroundLeave, R.id.backgroundMine}) {
            // Exactly the expected badge is visible; the other two are `GONE`.
            assertEquals(id == badge ? View.VISIBLE : View.GONE, row.findViewById(id).getVisibility());
        }
    }

    private static View row(RecyclerView list) {
        return list.getLayoutManager().findViewByPosition(0);
    }

    private static Object field(Object owner, String name) throws Exception {
        // `getDeclaredField` searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static ShowListActivity open(double lat, double lng) {
        // The service binding and the fix come before setup, so the first load already sees the
        // location.
        bindRealtimeService();
        giveLocation(lat, lng);
        return Robolectric.buildActivity(ShowListActivity.class).setup().get();
    }

    /** A show saved by its director, as another phone would save it. */
    static int createShow(String name, double lat, double lng, String owner) throws Exception {
        return Director.createShow(owner, name, "light_show", lat, lng).get("show_id").getAsInt();
    }

    /** Another phone joining the show. */
    static void join(int show, String uuid) throws Exception {
        // Joins with only a UUID in the body, as another phone would.
        Director.call("PUT", "shows/" + show + "/join", "{\"uuid\":\"" + uuid + "\"}");
    }
}
