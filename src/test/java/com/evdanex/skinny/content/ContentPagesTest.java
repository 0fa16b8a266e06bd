/*
 * Drives the lock screen activity with the pages chosen by a saved order string and checks each
 * content page against the shared stub server. The wallpaper tests cover the download and its
 * stored name, colour and file, and the news tests the feed, its store and the tooltip. Further
 * tests cover the weather page by local hour and the welcome pages, whose selection dialog fills
 * or disables a page. Each test starts logged in and past setup, opens the screen through open(),
 * and uses TestServer.waitFor to wait for results posted from background requests. Fragments are
 * found by tag, images by their centre pixel, and drawables by the resource they were loaded from.
 */
package com.evdanex.skinny.content;

import static com.evdanex.skinny.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.WallpaperPrefs;

import bucketserver.BucketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The lock screen's content pages (wallpaper, news, weather, welcome), each as the pager shows it. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    /**
     * The directory the stub server serves files from; tests compare downloaded bytes against
     * these files.
     */
    private static final File FILES = new File("stubs/bucketserver/data/files");
    /**
     * Captured before any test changes the default zone, so tearDown can put it back after
     * setLocalHour.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestServer.start(context);
        new UserPrefs(context).setLoggedIn(true);
        // Past the first unlock, so no setup page comes first.
        new RegistrationPrefs(context).setSetupScreenShowing(false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private BucketLockScreen open(String order) {
        // The order string picks the pager's pages. The tags the tests look up show "5" as the
        // wallpaper page, "2" as weather and "3" as news.
        new LockscreenSettings(context).saveOrder(order);
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // work posted to the main looper, so fragments are attached before callers look them up by
        // tag.
        BucketLockScreen screen = Robolectric.buildActivity(BucketLockScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Fragment child(BucketLockScreen screen, String tag) {
        return screen.getFragmentManager().findFragmentByTag(tag);
    }

    private static boolean isAdded(BucketLockScreen screen, String tag) {
        Fragment fragment = child(screen, tag);
        return fragment != null && fragment.isAdded();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The shadow records which drawable resource the drawable was created from, so tests compare
     * resource ids instead of pixels.
     */
    private static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static void assertShows(int colour, ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples only the centre pixel and accepts each channel within 7 of the expected colour,
        // so small shifts from decoding or scaling pass; on failure the message is the pixel in
        // hex.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colour)) < 8
                && Math.abs(Color.green(pixel) - Color.green(colour)) < 8 && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 8);
    }

    /** A vertical fling (up or down) through the view's touch listener. */
    private static void fling(View view, boolean up) {
        long t = SystemClock.uptimeMillis();
        // An up fling runs from y 600 to 300 and a down fling from 300 to 600, both at x 200, with
        // a move at the midpoint 450 and events 30 ms apart.
        float from = up ? 600 : 300;
        float to = up ? 300 : 600;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, (from + to) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, to, 0));
        // Advances the main looper's clock by a second, so page changes and animations started by
        // the fling finish before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sets the device's zone so that it is now the given hour there. */
    private static void setLocalHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, folded into -12..14. At 20:00
        // UTC, asking for 12 gives -8, written as GMT-08:00; at 05:00 UTC, asking for 23 gives 18,
        // which folds to -6.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** Taps the welcome page's button and returns the selection dialog it opens. */
    private static AlertDialog openSelection(BucketLockScreen screen, String welcomeTag) {
        // The welcome button opens the selection dialog; after the looper has run, it is taken as
        // the latest dialog shown.
        child(screen, welcomeTag).getView().findViewById(R.id.fragment_welcome_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void wallpaperPageShowsTheSelectedFileWithItsClockColour() throws Exception {
        WallpaperPrefs prefs = new WallpaperPrefs(context);
        // Selection 2 is the one the server answers with content_wallpaper_photography.jpg, which
        // the app saves under the file name photography.
        prefs.writeValue("2");
        prefs.setSelectedWallpaperType(2);

        BucketLockScreen screen = open("5");
        // A non-empty stored filename is what this test takes as the end of the wallpaper fetch.
        waitFor(() -> prefs.getWallpaperFilename().length() > 0);

        assertEquals("content_wallpaper_photography.jpg", prefs.getWallpaperFilename());
        assertEquals("000000", prefs.getWallpaperTimeColour());
        assertArrayEquals(Files.readAllBytes(new File(FILES, "content_wallpaper_photography.jpg").toPath()),
                Files.readAllBytes(context.getFileStreamPath("photography").toPath()));
        assertShows(0xFFFFF59D, (ImageView) child(screen, "WallpaperFrag").getView().findViewById(R.id.fragment_lock_screen_background));
        // The server's time colour 000000 must give a black clock.
        assertEquals(Color.BLACK, ((TextView) screen.findViewById(R.id.clock)).getCurrentTextColor());
        // No progress dialog may still be showing once the wallpaper is in place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wallpaperIsNotFetchedAgainAndNoAnswerEndsTheProgress() throws Exception {
        WallpaperPrefs prefs = new WallpaperPrefs(context);
        prefs.writeValue("1");
        prefs.setSelectedWallpaperType(1);
        prefs.setWallpaperChanged(true);

        // The server can't be reached: the progress goes, nothing is stored.
        new UserPrefs(context).setServerPort("1");
        BucketLockScreen screen = open("5");
        // Right after opening, the latest dialog is the progress shown during the fetch; waiting
        // for it to close shows that the failure path ends it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("", prefs.getWallpaperFilename());
        ImageView background = child(screen, "WallpaperFrag").getView().findViewById(R.id.fragment_lock_screen_background);
        // With no stored file, the page falls back to the welcome background resource.
        assertEquals(R.drawable.wallpaper_welcome_background, resourceOf(background.getDrawable()));

        // The stored file already has the name the server gives: it is kept, not downloaded again.
        new UserPrefs(context).setServerPort("443");
        // The stored name already matches what the server gives for selection 1, but the file
        // saved under quote holds different bytes (the photography image), so a fresh download
        // would show up as changed content.
        prefs.setWallpaperFilename("content_wallpaper_quotes.png");
        prefs.setWallpaperTimeColour("FFFFFF");
        byte[] kept = Files.readAllBytes(new File(FILES, "content_wallpaper_photography.jpg").toPath());
        Files.write(context.getFileStreamPath("quote").toPath(), kept);
        open("5");
        // Once the changed flag is cleared, the request round is over; identical bytes then prove
        // nothing was downloaded again.
        waitFor(() -> !prefs.isWallpaperChanged());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(kept, Files.readAllBytes(context.getFileStreamPath("quote").toPath()));
    }

    @Test
    public void failedWallpaperDownloadEndsTheProgressAndKeepsTheChangeToRequest() throws Exception {
        WallpaperPrefs prefs = new WallpaperPrefs(context);
        prefs.writeValue("1");
        new LockscreenSettings(context).migrateToWallpaperType(); // once, before the stored name
        prefs.setWallpaperFilename("content_wallpaper_quotes.png");
        prefs.setWallpaperChanged(true);

        // A server that names a new file the content host doesn't have: the download fails.
        File data = folder.newFolder();
        new File(data, "files").mkdir();
        new File(data, "content").mkdir();
        Files.write(new File(data, "files/new.png").toPath(), new byte[] {1});
        // Both wallpaper kinds map to new.png in this data set, so whichever type the migration
        // chose, the answer names a file other than the stored one.
        Files.writeString(new File(data, "content/wallpapers.json").toPath(), "{\"quotes\":{\"file\":\"new.png\",\"colour\":\"000000\"},"
                + "\"photography\":{\"file\":\"new.png\",\"colour\":\"000000\"}}");
        BucketServer other = new BucketServer(data);
        other.start(InetAddress.getByName("server.example"), 0);
        // The app is pointed at the temporary server's chosen port, read back through getPort.
        new UserPrefs(context).setServerPort(String.valueOf(other.getPort()));
        open("5");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // After the failed download the old name is kept and the changed flag stays set, so a
        // later open asks the server again.
        assertEquals("content_wallpaper_quotes.png", prefs.getWallpaperFilename());
        assertTrue(prefs.isWallpaperChanged());
    }

    @Test
    public void newsStoreReadFromAnEmptyFileStillTakesNewStories() throws Exception {
        // An empty file in the store's directory: load must return null rather than throw, and the
        // store must still accept new stories and save them over it.
        Files.write(new File(context.getDir("heraldFeed", 0), "herald.object").toPath(), new byte[0]);
        HeraldFeedStore store = new HeraldFeedStore(context);
        assertNull(store.load());
        RssFeed story = new RssFeed();
        story.title = "Kept";
        // Wrapped in an ArrayList because List.of gives an unmodifiable list.
        store.setFeeds(new ArrayList<>(List.of(story)));
        store.save();
        assertEquals("Kept", new HeraldFeedStore(context).load().get(0).title);
    }

    @Test
    public void newsPageShowsTheTooltipThenStoriesOfTheSelectedCategories() throws Exception {
        HeraldSettings prefs = new HeraldSettings(context);
        // Categories 1 and 3 are selected; the stub server returns four stories for them, and both
        // categories, and no others, must appear among them.
        prefs.writeValue("1,3");
        BucketLockScreen screen = open("3");

        // An upward fling on the tooltip dismisses it, which clears the tooltip flag and removes
        // its fragment.
        fling(child(screen, "CSToolTip").getView(), true);
        assertFalse(prefs.isToolTipActive());
        assertFalse(isAdded(screen, "CSToolTip"));
        // Waits for both the activity's story list and a shown title, so the checks below see a
        // drawn page and not just loaded data.
        waitFor(() -> screen.getStories() != null && screen.getStories().size() == 4
                && text(child(screen, "HeraldFrag").getView(), R.id.txtHeraldTitle).length() > 0);
        Set<Integer> categories = new HashSet<>();
        for (RssFeed story : screen.getStories()) {
            categories.add(story.categoryId);
        }
        assertEquals(new HashSet<>(List.of(1, 3)), categories);

        View story = child(screen, "HeraldFrag").getView();
        assertEquals("School holidays start with busy roads", text(story, R.id.txtHeraldTitle));
        assertEquals("Police ask drivers to plan ahead as traffic builds on main routes.", text(story, R.id.txtHeraldSubTitle));
        // The story image is awaited on its own before its centre colour is checked, since the
        // text can be shown before the image.
        waitFor(() -> ((ImageView) story.findViewById(R.id.fragment_herald_image)).getDrawable() != null);
        assertShows(0xFF1B5E20, (ImageView) story.findViewById(R.id.fragment_herald_image));

        // An upward fling moves to the next story and a downward fling back to the previous one;
        // each title is awaited because the page reloads after the fling.
        fling(story, true);
        waitFor(() -> text(child(screen, "HeraldFrag").getView(), R.id.txtHeraldTitle).equals("New park opens in the city centre"));
        fling(child(screen, "HeraldFrag").getView(), false);
        waitFor(() -> text(child(screen, "HeraldFrag").getView(), R.id.txtHeraldTitle).equals("School holidays start with busy roads"));
    }

    @Test
    public void newsPageUsesTheStoredFeedOfflineAndFetchesAChangedSelectionWhole() throws Exception {
        HeraldSettings prefs = new HeraldSettings(context);
        prefs.setToolTipActive(false);
        prefs.writeValue("3,4");
        // The stored story is in category 2, outside the new selection 3,4, and the changed flag
        // asks for a refetch.
        prefs.setNewsItemsChanged(true);
        RssFeed old = new RssFeed();
        old.title = "Stored story";
        old.summary = "From the last fetch.";
        old.url = "https://www.content-host.example/news/world/1";
        old.imageUrl = "https://www.content-host.example/images/herald_world.png";
        old.id = "1";
        old.categoryId = 2;
        HeraldFeedStore store = new HeraldFeedStore(context);
        store.setFeeds(new ArrayList<>(List.of(old)));
        store.save();

        // Offline: the stored feed is shown, and the changed selection waits.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept for restoring later; setting null makes the app see no
        // connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BucketLockScreen offline = open("3");
        waitFor(() -> text(child(offline, "HeraldFrag").getView(), R.id.txtHeraldTitle).equals("Stored story"));
        // While offline, the changed flag must stay set so the fetch still happens once the
        // network is back.
        assertTrue(prefs.hasNewsItemsChanged());

        // Online, with the stored feed still fresh: every selected category is fetched and stored.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        BucketLockScreen screen = open("3");
        // Even with a fresh stored feed, the changed selection is fetched. The store afterwards
        // holds only categories 3 and 4, so the old story was replaced, not merged, and the flag
        // is cleared.
        waitFor(() -> text(child(screen, "HeraldFrag").getView(), R.id.txtHeraldTitle).equals("Markets & money: shares rise for a third day"));
        Set<Integer> stored = new HashSet<>();
        for (RssFeed story : new HeraldFeedStore(context).load()) {
            stored.add(story.categoryId);
        }
        assertEquals(new HashSet<>(List.of(3, 4)), stored);
        assertFalse(prefs.hasNewsItemsChanged());
    }

    @Test
    public void weatherPageShowsTheSelectedTownForDayOrNight() throws Exception {
        // Selection 4 is the town the stub server answers as Wellington, windy, 13 actual with 16
        // high and 10 low.
        new MetPreferences(context).writeValue("4");
        // Noon local time selects the day variant of the background.
        setLocalHour(12);
        BucketLockScreen screen = open("2");

        View weather = child(screen, "MetFrag").getView();
        waitFor(() -> text(weather, R.id.txtMetWeatherDescription).equals("Windy"));
        assertEquals("Wellington", text(weather, R.id.txtMetCity));
        assertEquals("Actual 13°", text(weather, R.id.txtMetActualTemp));
        assertEquals("16°", text(weather, R.id.txtMetRedBox));
        assertEquals("10°", text(weather, R.id.txtMetBlueBox));
        assertEquals(R.drawable.wind, resourceOf(weather.findViewById(R.id.fragment_met_weather_icon).getBackground()));
        ImageView background = screen.findViewById(R.id.fragment_met_background);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The background is checked only after two more seconds of main-looper time; daytime plus
        // windy weather gives windy_day.
        assertEquals(R.drawable.windy_day, resourceOf(background.getDrawable()));

        // At night the stored weather comes with the night background.
        setLocalHour(23);
        // The text is read at once, without waitFor, so at 23:00 the second screen shows the
        // stored weather together with the night background.
        BucketLockScreen night = open("2");
        assertEquals("Windy", text(child(night, "MetFrag").getView(), R.id.txtMetWeatherDescription));
        assertEquals(R.drawable.windy_night, resourceOf(((ImageView) night.findViewById(R.id.fragment_met_background)).getDrawable()));
    }

    @Test
    public void welcomePagesLeadToTheSelectionThatFillsOrDisablesThePage() throws Exception {
        // Neither page has a selection yet, so with order 2,5 both show their welcome pages.
        BucketLockScreen screen = open("2,5");
        assertEquals("Welcome to\nMetservice weather", text(child(screen, "MetFragWelcome").getView(), R.id.txtCSWelcome));

        // Disable removes the weather page.
        AlertDialog dialog = openSelection(screen, "MetFragWelcome");
        // The list has six entries. The negative button disables weather, leaving one page in the
        // pager, which is then the wallpaper root.
        assertEquals(6, ((ListView) dialog.findViewById(R.id.city_selection_list)).getCount());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new MetPreferences(context).isDisabled());
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.lockscreen_view_pager)).getAdapter().getCount());
        assertTrue(screen.getCurrentFragment() instanceof WallpaperRootFragment);

        // The last page can't be disabled; OK puts the chosen wallpaper in the welcome's place.
        dialog = openSelection(screen, "WallpaperFragWelcome");
        // With only one page left, disabling is not offered: the negative button is not visible.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ListView list = dialog.findViewById(R.id.city_selection_list);
        // Position 1 stores wallpaper selection 2, the same photography file the first test
        // checks.
        shadowOf(list).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isAdded(screen, "WallpaperFragWelcome"));
        WallpaperPrefs prefs = new WallpaperPrefs(context);
        assertEquals("2", prefs.readValue());
        waitFor(() -> prefs.getWallpaperFilename().equals("content_wallpaper_photography.jpg"));
        assertShows(0xFFFFF59D, (ImageView) screen.findViewById(R.id.fragment_lock_screen_background));
    }

    @Test
    public void newsChosenOnItsWelcomeOpensTheStoryOnTap() throws Exception {
        new HeraldSettings(context).setToolTipActive(false);
        BucketLockScreen screen = open("3");
        AlertDialog dialog = openSelection(screen, "HeraldFragWelcome");
        // Picking the first entry and pressing OK makes the news page replace its welcome and load
        // a story.
        shadowOf((ListView) dialog.findViewById(R.id.city_selection_list)).performItemClick(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> child(screen, "HeraldFrag") != null && child(screen, "HeraldFrag").getView() != null
                && text(child(screen, "HeraldFrag").getView(), R.id.txtHeraldTitle).length() > 0);

        // Tapping the image must start an activity whose data is a link to the story beginning
        // with http.
        screen.findViewById(R.id.tapForMoreImage).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("http"));
    }
}
