/*
 * Builds the app's side menu: one shared click listener routes each menu row to a screen, an
 * outside link or an action, while background loaders fetch the social links and the signed-in
 * account. GetAccount and updateThread are both Runnable and Handler and are created on the main
 * thread, so run() does the network work on a new thread and sendMessage hands the result to
 * handleMessage on the main thread, where the views are changed. getSocialLinks has no Handler and
 * writes the link fields straight from its own thread. Signing in and signing out both finish the
 * host activity and start the main activity again.
 */
package com.dranotra.pg.YDownload;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FragmentMenu extends Fragment {
    ImageView accountImage;
    TextView accountName, accountEmail;
    Button loginButton;
    View loading, accountSubMenu;
    /**
     * Filled in by getSocialLinks from the server or from its saved backup, and read later by the
     * click listener on the main thread.
     */
    String website = "", facebook = "", twitter = "";
    FileManager fileManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.app_menu_fragment, null);
        fileManager = new FileManager(getActivity());
        // fileManager must be created first, because this loader writes and reads its backup
        // through it.
        new Thread(new getSocialLinks()).start();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.contact:
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example"));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "YDownload App");
                        startActivity(Intent.createChooser(emailIntent, "Send Email with"));
                        break;
                    case R.id.history:
                        Intent historyIntent = new Intent(getActivity(), ActivityHistory.class);
                        startActivity(historyIntent);
                        break;
                    case R.id.favorites:
                        Intent favoritesIntent = new Intent(getActivity(), ActivityFavorites.class);
                        startActivity(favoritesIntent);
                        break;
                    case R.id.soundSearch:
                        String packageName = "com.dranotra.pg.ydownloadsoundsearch";
                        // getLaunchIntentForPackage returns null when the companion package is not
                        // installed, so the else branch opens its store listing instead.
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Intent viewIntent =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + packageName));
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(viewIntent);
                        }
                        break;
                    case R.id.facebook:
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(facebook));
                        // The links stay empty until loaded, and an empty link opens nothing.
                        if (!facebook.isEmpty()) startActivity(facebookIntent);
                        break;
                    case R.id.twitter:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(twitter));
                        if (!twitter.isEmpty()) startActivity(browserIntent);
                        break;
                    case R.id.openWebsite:
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(website));
                        if (!website.isEmpty()) startActivity(websiteIntent);
                        break;
                    case R.id.updateApp:
                        // Each tap starts a new check with a new handler; because it is created
                        // here on the main thread, its reply is handled on the main thread.
                        new Thread(new updateThread()).start();
                        break;
                    case R.id.openFolder:
                        openFolder();
                        break;
                    case R.id.settingsButton:
                        Intent settingsIntent = new Intent(getActivity(), ActivityPreferences.class);
                        startActivity(settingsIntent);
                        break;
                }
            }
        };

        ViewGroup viewGroup = mainView.findViewById(R.id.mainMenuLayout);
        // Only direct LinearLayout children of the menu layout get the shared listener; views of
        // another type or nested deeper get none from this loop.
        for (int count = viewGroup.getChildCount(), index = 0; index < count; index++) {
            View child = viewGroup.getChildAt(index);
            if (child instanceof LinearLayout) {
                child.setOnClickListener(clickListener);
            }

        }
        accountImage = mainView.findViewById(R.id.accountImage);
        loginButton = mainView.findViewById(R.id.logInButton);
        accountEmail = mainView.findViewById(R.id.accountEmail);
        accountName = mainView.findViewById(R.id.accountName);
        loading = mainView.findViewById(R.id.loggingInProgress);

        // The spinner stays visible until GetAccount.handleMessage hides it after a result
        // arrives.
        AnimationTools.showView(getActivity(), loading);
        // accountSubMenu is only assigned after this start, which is still in time: the reply is
        // handled on the main thread, and that thread cannot run handleMessage until onCreateView
        // has returned.
        new Thread(new GetAccount()).start();
        accountSubMenu = mainView.findViewById(R.id.onlineUserMenu);
        View subscribedChannels = mainView.findViewById(R.id.subscribedChannels);
        subscribedChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeBasic();
                Intent intent = new Intent(getActivity(), ActivitySubscribedChannels.class);
                startActivity(intent, options.toBundle());
            }
        });
        return mainView;
    }

    public void openFolder() {
        // Points a view intent at the public Downloads folder with the "resource/folder" type;
        // resolveActivityInfo checks that some app accepts it, because startActivity with no match
        // would throw ActivityNotFoundException.
        Uri selectedUri = Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "resource/folder");

        if (intent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null) {
            startActivity(intent);
        } else {
            CustomToast.makeToast(getActivity(), "It seems you do not have a file explorer please install one or refresh your media player to view downloaded files", 6000);
        }
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails, in which case any
     * published version compares as newer.
     */
    public int getVersion() {
        int v = 0;
        try {
            v = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    /**
     * Opens a full-screen sign-in page in a WebView inside a dialog and treats the first page load
     * under a set address prefix as the end of sign-in.
     */
    public void loginDialog() {

        final Dialog loginDialog = new Dialog(getActivity());
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loginDialog.setContentView(R.layout.activity_login);
        loginDialog.setCanceledOnTouchOutside(true);

        //layout params
        final WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        final Window window = loginDialog.getWindow();
        // copyFrom keeps the window's other attributes while only width and height are widened to
        // fill the screen.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        WebView webView = loginDialog.findViewById(R.id.loginWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Once a load starts under this prefix, sign-in is taken as done: the dialog
                // closes and the host activity is replaced by a fresh main activity.
                if (url.startsWith("https://m.youtube.com")) {
                    loginDialog.cancel();
                    AnimationTools.showView(getActivity(), loading);
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), MainFragementActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Every navigation stays inside the dialog's WebView, so each page, redirects
                // included, passes through onPageStarted above.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("https://accounts.google.com/ServiceLogin?uilel=3&service=youtube&passive=true&hl=en-GB&continue=https%3A%2F%2Fwww.youtube.com%2Fsignin%3Ffeature%3Dsign_in_button%26hl%3Den-GB%26next%3D%252F%26action_handle_signin%3Dtrue%26app%3Ddesktop");
        loginDialog.show();
    }

    /**
     * Checks for valid cookies on a background thread, fetches the account when they exist, and
     * posts one of three codes; handleMessage then fills the header and wires the log-in or
     * log-out button.
     */
    class GetAccount extends Handler implements Runnable {
        @Override
        public void handleMessage(Message msg) {
            // The menu may have been left while the account loaded; its views are gone then.
            if (!isAdded()) return;
            switch (msg.arg1) {
                case Constants.MESSAGE_SUCCEED:
                    AccountDataObject accountDataObject = (AccountDataObject) msg.obj;
                    accountName.setText(accountDataObject.username);
                    accountEmail.setText(accountDataObject.email);
                    Bitmap bitmap = accountDataObject.thumb;
                    RoundedBitmapDrawable roundedBitmap =
                            RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    // Half the larger side as corner radius: a 96x96 thumbnail gets radius 48,
                    // which draws it as a circle.
                    roundedBitmap.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                    AnimationTools.animateResChange(getActivity(), accountImage, roundedBitmap);
                    // A fully transparent filter, so the account photo shows with no visible tint.
                    accountImage.setColorFilter(0);
                    loginButton.setText(getString(R.string.accountLogOut));
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clears the stored cookies and restarts the main activity.
                            Cookies.removeAllCookies(getActivity());
                            getActivity().finish();
                            Intent intent = new Intent(getActivity(), MainFragementActivity.class);
                            startActivity(intent);
                        }
                    });
                    // Only this branch changes the sub-menu's visibility.
                    accountSubMenu.setVisibility(View.VISIBLE);
                    break;

                // Reached when run() throws, including when the cookies were valid but the account
                // fetch failed; it sets up the same signed-out state as MESSAGE_UNAVAILABLE.
                case Constants.MESSAGE_ERROR:
                    accountImage.setImageResource(R.drawable.ic_account_circle_white_24dp);
                    accountName.setText(getString(R.string.accountMenuName));
                    accountEmail.setText(getString(R.string.accountMenuName));
                    loginButton.setText(getString(R.string.accountLogIn));
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cookies are cleared before the dialog opens, so sign-in starts
                            // without leftover cookies.
                            Cookies.removeAllCookies(getActivity());
                            loginDialog();
                        }
                    });
                    break;

                // Sent when no valid cookies exist; no network call is made in that case.
                case Constants.MESSAGE_UNAVAILABLE:
                    accountImage.setImageResource(R.drawable.ic_account_circle_white_24dp);
                    accountName.setText(getString(R.string.accountMenuName));
                    accountEmail.setText(getString(R.string.accountMenuName));
                    loginButton.setText(getString(R.string.accountLogIn));
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Cookies.removeAllCookies(getActivity());
                            loginDialog();
                        }
                    });
                    break;
            }
            // Runs after every code, including one no case handles, but is skipped when the
            // fragment is no longer added.
            AnimationTools.hideView(getActivity(), loading);
        }

        @Override
        public void run() {
            try {
                if (Cookies.hasValidCookies()) {
                    Log.e("ACCOUNT", "LOGGED IN");
                    Map<String, String> cookies = Cookies.getCookies();
                    AccountDataObject accountDataObject = YoutubeApi.getAccountData(cookies);
                    Message msg = Message.obtain();
                    msg.arg1 = Constants.MESSAGE_SUCCEED;
                    msg.obj = accountDataObject;
                    sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.arg1 = Constants.MESSAGE_UNAVAILABLE;
                    sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = Message.obtain();
                msg.arg1 = Constants.MESSAGE_ERROR;
                sendMessage(msg);
            }
        }
    }

    /**
     * Loads the three social links; on success the raw response is saved as a backup, and on any
     * failure (network, JSON parse or a missing key) the last saved backup is parsed instead.
     */
    class getSocialLinks implements Runnable {
        @Override
        public void run() {
            try {
                Connection.Response getJson = Jsoup.connect("http://links.example/social.php")
                        .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .timeout(20000)
                        .method(Connection.Method.GET).execute();
                String json = getJson.body();
                JSONObject jsonObject = new JSONObject(json);
                // getString throws on a missing key, so a field assigned before the failing key
                // keeps its new value, and the others keep what they had.
                website = (jsonObject.getString("website"));
                twitter = (jsonObject.getString("twitter"));
                facebook = (jsonObject.getString("facebook"));
                // Saved only after all three keys were read, so the backup holds JSON that has all
                // three.
                fileManager.writeObject(json, Constants.SOCIAL_LINK_BACKUP);
            } catch (Exception e) {
                e.printStackTrace();
                String socialBackup = (String) fileManager.readObject(Constants.SOCIAL_LINK_BACKUP);
                // With no backup, or one that fails to parse, the links stay as they were, empty
                // at first, and their menu rows do nothing.
                if (socialBackup != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(socialBackup);
                        website = (jsonObject.getString("website"));
                        twitter = (jsonObject.getString("twitter"));
                        facebook = (jsonObject.getString("facebook"));
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * run() fetches the update JSON and handleMessage compares its "version" with the installed
     * versionCode, opening the update screen only when the server's number is larger.
     */
    private class updateThread extends Handler implements Runnable {
        public void handleMessage(Message message) {
            if (!isAdded()) return;
            switch (message.arg1) {
                case Constants.MESSAGE_SUCCEED:
                    final String json = (String) message.obj;
                    int appVersion = getVersion();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int latestVersion = jsonObject.getInt("version");
                        Log.e("LATESTVERSION", latestVersion + "");
                        // For example, installed 12 and latest 13 opens ActivityUpdate with the
                        // raw JSON; 12 against 12 shows the no-update toast.
                        if (appVersion < latestVersion) {
                            final Intent intent = new Intent(getActivity(), ActivityUpdate.class);
                            intent.putExtra(Constants.JSON_EXTRA, json);
                            startActivity(intent);
                        } else {
                            CustomToast.makeToast(getActivity(), getString(R.string.noUpdate), 4000);
                        }
                    } catch (Exception e) {
                        // A parse failure or a missing "version" key only logs; the user sees no
                        // toast.
                        e.printStackTrace();
                    }
                    break;
                case Constants.MESSAGE_ERROR:
                    CustomToast.makeToast(getActivity(), "Update cant be checked please manually check update on Aptoide or website !", 6000);
                    break;
            }
        }

        public void run() {
            try {
                String json = MyTools.getUpdateJsonString();
                Message message = Message.obtain();
                message.obj = json;
                message.arg1 = Constants.MESSAGE_SUCCEED;
                sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = Message.obtain();
                message.arg1 = Constants.MESSAGE_ERROR;
                sendMessage(message);
            }
        }
    }

}
