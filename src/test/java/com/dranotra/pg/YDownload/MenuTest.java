/*
 * Robolectric tests that drive the side menu of the main activity through log-in, log-out, update
 * checks, social links, settings and its other entries, checking the intents, dialogs, toasts and
 * stored state each action produces. Every test starts StandIn and clears all cookies in setUp,
 * and tearDown clears the two system properties some tests set to point StandIn at their own json,
 * then resets StandIn.delay. The helpers open the menu and block until it has loaded, wait for and
 * consume the next started activity or the latest toast, and write temporary json files. Tests
 * that follow a restart pass the intent captured by nextStarted into a freshly built activity.
 */
package com.dranotra.pg.YDownload;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dranotra.pg.YDownload.Looping.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Reassigned in every setUp; shadowOf(app) records the activities started from any screen,
     * which nextStarted and the tests read.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // The logged-in state is carried by the LOGIN_INFO cookie, so a cookie left by an earlier
        // test would open the menu logged in.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void tearDown() {
        // Only some tests set these; clearing them keeps a later test from loading another test's
        // json file.
        System.clearProperty("standin.social");
        System.clearProperty("standin.update");
        // Reset here as well so that a test failing before its own reset does not leave later
        // tests with a delay.
        StandIn.delay = 0;
    }

    /**
     * A null intent gives a plain launch. When more than one FragmentMenu is present, the last one
     * found is returned. Waiting until the loading view is GONE ensures the account fields and
     * links have been filled before any assertion reads them.
     */
    FragmentMenu openMenu(Intent intent) throws InterruptedException {
        MainFragementActivity activity = Robolectric.buildActivity(MainFragementActivity.class, intent).setup().get();
        FragmentMenu menu = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentMenu) menu = (FragmentMenu) fragment;
        }
        // The lambda needs an effectively final copy, because menu is reassigned inside the loop.
        final FragmentMenu loaded = menu;
        waitFor(() -> loaded.loading.getVisibility() == View.GONE);
        return menu;
    }

    /**
     * peek only waits without consuming; getNextStartedActivity then removes the intent, so the
     * next call sees the start that follows this one.
     */
    Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The id is looked up in the fragment's own view, so it must belong to the menu layout.
     */
    void click(FragmentMenu menu, int id) {
        menu.getView().findViewById(id).performClick();
    }

    /**
     * The message is read from the R.id.text TextView inside the toast's view, so this works only
     * for toasts built with a view holding that id.
     */
    String latestToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The file is deleted when the JVM exits; tests hand its path to StandIn through a system
     * property.
     */
    static File json(String text) throws Exception {
        File file = File.createTempFile("menu", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void loggingInShowsTheAccountAndItsSubscriptions() throws Exception {
        FragmentMenu menu = openMenu(null);
        assertEquals(app.getString(R.string.accountLogIn), menu.loginButton.getText().toString());
        menu.loginButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) dialog.findViewById(R.id.loginWebView);
        // Google sign-in (the host's part) leaves the LOGIN_INFO cookie and redirects to m.youtube.com.
        CookieManager.getInstance().setCookie("https://www.youtube.com", "LOGIN_INFO=stub-login-4711");
        // The client is called directly in place of a real navigation; the cookie is set first
        // because the test expects this page start to end the login.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://m.youtube.com/", null);
        assertFalse(dialog.isShowing());
        // The restart intent captured here builds the second, logged-in menu.
        Intent restart = nextStarted();
        assertEquals(MainFragementActivity.class.getName(), restart.getComponent().getClassName());

        FragmentMenu account = openMenu(restart);
        assertEquals("Dana Walker", account.accountName.getText().toString());
        assertEquals("dana.walker@mail.example", account.accountEmail.getText().toString());
        assertTrue(account.accountImage.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(app.getString(R.string.accountLogOut), account.loginButton.getText().toString());
        assertEquals(View.VISIBLE, account.accountSubMenu.getVisibility());

        click(account, R.id.subscribedChannels);
        ActivitySubscribedChannels subscriptions = Robolectric.buildActivity(ActivitySubscribedChannels.class,
                nextStarted()).setup().get();
        ListView list = subscriptions.channelList;
        // The channel list fills asynchronously, so the test waits for exactly the two rows the
        // server returns.
        waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("Skyworks", ((TextView) first.findViewById(R.id.channelName)).getText().toString());
        assertEquals("Kitchen Lab", ((TextView) list.getChildAt(1).findViewById(R.id.channelName)).getText().toString());
        list.performItemClick(first, 0, 0);
        Intent channel = nextStarted();
        assertEquals(ActivityChannel.class.getName(), channel.getComponent().getClassName());
        // The chosen channel travels as a Serializable extra under the key "item".
        ChannelObject item = (ChannelObject) channel.getSerializableExtra("item");
        assertEquals("Skyworks", item.channelName);
        assertEquals("https://www.youtube.com/channel/UCskyworks", item.channelLink);
        assertTrue(item.channelBitmapLink.startsWith("https://i.ytimg.com/channel/"));
    }

    @Test
    public void loggingOutReturnsToTheLoggedOutMenu() throws Exception {
        CookieManager.getInstance().setCookie("https://www.youtube.com", "LOGIN_INFO=stub-login-4711");
        // the screen left before the account has loaded
        StandIn.delay = 500;
        Robolectric.buildActivity(MainFragementActivity.class).setup().pause().stop().destroy();
        // The sleep lets the delayed account response arrive after the first screen is destroyed,
        // and idling the main looper runs whatever that screen posted. The second launch below
        // must still show the account.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before the second launch so its account loads without waiting.
        StandIn.delay = 0;
        FragmentMenu account = openMenu(null);
        assertEquals("Dana Walker", account.accountName.getText().toString());
        account.loginButton.performClick();
        // The cookie check is already false straight after the click, before any restart happens.
        assertFalse(Cookies.hasValidCookies());

        // Logging out restarts the activity as well; its intent builds the logged-out menu.
        FragmentMenu menu = openMenu(nextStarted());
        assertEquals(app.getString(R.string.accountMenuName), menu.accountName.getText().toString());
        assertEquals(app.getString(R.string.accountLogIn), menu.loginButton.getText().toString());
        // Checked with != so that either GONE or INVISIBLE passes.
        assertTrue(menu.accountSubMenu.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aStaleLoginCookieOffersLogInAgain() throws Exception {
        CookieManager.getInstance().setCookie("https://www.youtube.com", "LOGIN_INFO=expired");
        FragmentMenu menu = openMenu(null);
        assertEquals(app.getString(R.string.accountLogIn), menu.loginButton.getText().toString());
        menu.loginButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNewerVersionOnTheServerOpensTheUpdateScreen() throws Exception {
        FragmentMenu menu = openMenu(null);
        click(menu, R.id.updateApp);
        Intent intent = nextStarted();
        ActivityUpdate update = Robolectric.buildActivity(ActivityUpdate.class, intent).setup().get();
        // The label combines versionName and version code in the form "Version name (code)".
        assertEquals("Version 1.1 (2)", ((TextView) update.findViewById(R.id.updateVersion)).getText().toString());
        update.findViewById(R.id.updateDownload).performClick();
        Intent download = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://app.example/YDownload-1.1.apk", download.getDataString());
    }

    @Test
    public void theSameVersionOnTheServerToastsNoUpdate() throws Exception {
        // A server file declaring version 1, name 1.0 must produce the noUpdate toast, and no
        // screen may start.
        System.setProperty("standin.update", json("{\"version\": 1, \"versionName\": \"1.0\", \"changes\": \"\", "
                + "\"link\": \"http://app.example/YDownload-1.0.apk\"}").getPath());
        FragmentMenu menu = openMenu(null);
        click(menu, R.id.updateApp);
        assertEquals(app.getString(R.string.noUpdate), latestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUpdateServerFailureToasts() throws Exception {
        // This path is expected to fail to load, and the toast text is matched only on its fixed
        // prefix.
        System.setProperty("standin.update", "stubs/missing.json");
        FragmentMenu menu = openMenu(null);
        click(menu, R.id.updateApp);
        assertTrue(latestToast().startsWith("Update cant be checked"));
    }

    @Test
    public void socialLinksOpenTheServersAddresses() throws Exception {
        FragmentMenu menu = openMenu(null);
        waitFor(() -> !menu.facebook.isEmpty());
        int[] entries = {R.id.facebook, R.id.twitter, R.id.openWebsite};
        String[] addresses = {"https://www.facebook.com/ydownload.app", "https://twitter.com/ydownload_app",
                "http://links.example/ydownload"};
        for (int i = 0; i < entries.length; i++) {
            click(menu, entries[i]);
            // Each click starts its activity synchronously, and consuming the intent here keeps
            // each loop pass on its own click.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(addresses[i], intent.getDataString());
        }
    }

    @Test
    public void socialLinksFallBackToTheSavedOnesWhenTheServerFails() throws Exception {
        System.setProperty("standin.social", "stubs/missing.json");
        // with nothing loaded and nothing saved a link opens nothing
        click(openMenu(null), R.id.facebook);
        // No intent is recorded at all, not even one with an empty address.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The backup is saved through FileManager under SOCIAL_LINK_BACKUP. With the server still
        // failing, the next menu must fill twitter from this saved copy.
        new FileManager(app).writeObject("{\"website\": \"http://saved.example\", \"twitter\": \"https://twitter.com/saved\", "
                + "\"facebook\": \"https://www.facebook.com/saved\"}", Constants.SOCIAL_LINK_BACKUP);
        FragmentMenu menu = openMenu(null);
        waitFor(() -> !menu.twitter.isEmpty());
        click(menu, R.id.twitter);
        assertEquals("https://twitter.com/saved", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void backgroundPlaySwitchStoresTheSettingTheVideoScreenReads() throws Exception {
        FragmentMenu menu = openMenu(null);
        click(menu, R.id.settingsButton);
        Intent intent = nextStarted();
        ActivityPreferences settings = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        SwitchCompat background = (SwitchCompat) settings.findViewById(R.id.backgroundPlaySwitch);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.autoPlaySwitch)).isChecked());
        assertFalse(background.isChecked());
        background.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.SETTINGS_BACKGROUND_PLAY, false));

        ActivityPreferences reopened = Robolectric.buildActivity(ActivityPreferences.class, intent).setup().get();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.backgroundPlaySwitch)).isChecked());
    }

    @Test
    public void theOtherEntriesOpenWhatTheyName() throws Exception {
        FragmentMenu menu = openMenu(null);
        click(menu, R.id.contact);
        // Each click's intent is consumed before the next click, so every assertion reads the
        // intent of the click just made.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@mail.example", mail.getDataString());
        click(menu, R.id.history);
        assertEquals(ActivityHistory.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(menu, R.id.favorites);
        assertEquals(ActivityFavorites.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(menu, R.id.soundSearch);
        assertEquals("market://details?id=com.dranotra.pg.ydownloadsoundsearch",
                shadowOf(app).getNextStartedActivity().getDataString());
        click(menu, R.id.openFolder);
        assertTrue(latestToast().startsWith("It seems you do not have a file explorer"));
    }
}
