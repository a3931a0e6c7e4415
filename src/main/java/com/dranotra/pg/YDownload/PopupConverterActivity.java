/*
 * Bottom-sheet activity that takes a shared link, converts it through a remote converter site and
 * opens DownloadActivity with the result. A button press starts two threads. loginThread fetches
 * the form page, which launchScriptHandler loads into a hidden WebView. Injected JavaScript then
 * hands the rendered HTML to MyJavaScriptInterface, which posts the conversion on a further
 * thread, and the result comes back to convertHandler as arg1 0. Meanwhile waitUntillFinished
 * polls data and failed, then sends arg1 1, which either shows a failure toast or starts
 * DownloadActivity.
 */
package com.dranotra.pg.YDownload;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PopupConverterActivity extends AppCompatActivity {
    WebView page;
    WebView runScript;
    Handler launchScriptHandler;
    EditText url;
    String videoURL;
    Handler convertHandler;
    Button start;
    ImageView infoButton;
    /**
     * Format value posted to the converter and passed on as the "quality" extra. It stays "mp3"
     * until the format spinner picks another entry.
     */
    String FORMAT = "mp3";
    boolean playstore = false;
    ProgressBar bar;
    BottomSheetBehavior bottomSheetBehavior;
    /**
     * Posted as the quality field. It is empty until the quality spinner first reports a
     * selection, then becomes "0" or one of the listed heights.
     */
    String QUALITY = "";
    Spinner qualitySpinner;
    /**
     * Three-string conversion result: page body, download link and video name. convertHandler
     * writes it on the main thread, and waitUntillFinished polls it from its own thread, which is
     * why it is volatile.
     */
    volatile String[] data;
    /** Set when the form page or the conversion fails; it ends the wait for data. */
    volatile boolean failed;
    Spinner spinner;
    TextView liveMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_download);

        View bottomSheet = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsing is how the sheet closes, so a collapse ends the activity.
                // onBackPressed collapses the sheet to reach this path.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    finish();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        // Expands the sheet 500 ms after onCreate instead of immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }, 500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions.WRITE_EXTERNAL);
            }
        }
        Log.e("gets called", "true");
        start = (Button) findViewById(R.id.get2);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While playstore is true, presses do nothing. It starts false, and nothing in
                // this class sets it.
                if (!playstore) {
                    videoURL = url.getText().toString();
                    // "youtu" matched anywhere accepts both long links and short youtu.be links.
                    // Any other text gets the invalid-link toast and starts nothing.
                    if (!checkLinkType(videoURL, "youtu")) {
                        createToast(getString(R.string.validLink), 0);
                    } else if (!isNetworkAvailable()) {
                        createToast(getString(R.string.noInternet), 0);
                    } else {
                        // The form page is loaded now, so the conversion takes the link, format
                        // and quality as they are when the button is pressed.
                        failed = false;
                        // Both threads run at once. loginThread starts the chain that ends with
                        // data or failed being set, and waitUntillFinished waits for either of
                        // these off the main thread.
                        Thread formThread = new Thread(new loginThread());
                        formThread.start();
                        Thread waitUntilFinished = new Thread(new waitUntillFinished());
                        waitUntilFinished.start();
                        // The button stays hidden until convertHandler gets the end message, and
                        // only the failure path makes it visible again.
                        bar.setIndeterminate(true);
                        bar.setVisibility(View.VISIBLE);
                        start.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        url = (EditText) findViewById(R.id.toConvert2);
        Intent i = getIntent();
        // Text shared into the app arrives as EXTRA_TEXT, otherwise the intent's data URI is used.
        // With neither, the concatenation puts the text "null" in the field.
        String sent = i.getStringExtra(Intent.EXTRA_TEXT);
        if (sent == null) {
            sent = "" + i.getData();
        }
        url.setText(sent);
        videoURL = sent;

        bar = (ProgressBar) findViewById(R.id.bar2);
        bar.setVisibility(View.GONE);
        spinner = (Spinner) findViewById(R.id.quality_spinner2);
        qualitySpinner = (Spinner) findViewById(R.id.spinner);
        qualitySpinner.setY(url.getY());
        spinner.setY(url.getY());
        initHandlers();
        initSpinner();
        runScript = (WebView) findViewById(R.id.runTheScript);
        // JavaScript must be enabled for the showHTML call injected in onPageFinished to run. The
        // interface is registered under the name HtmlViewer, which is the name that script calls.
        runScript.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        runScript.getSettings().setAllowFileAccess(true);
        runScript.getSettings().setJavaScriptEnabled(true);
        runScript.getSettings().setDomStorageEnabled(true);
        runScript.setWebChromeClient(new WebChromeClient());
        runScript.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
        runScript.setWebViewClient(new WebViewClient() {
            // Runs after each finished page load in runScript, so every form page loaded through
            // launchScriptHandler triggers showHTML.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hands the loaded page's HTML to MyJavaScriptInterface.showHTML
                view.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Compares each running service's class name with serviceClass and returns true on the first
     * match, false if none match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions1, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions1, result);
        if (requestCode == permissions.WRITE_EXTERNAL && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * False when there is no active network, or when there is one but it is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void initSpinner() {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.format_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String quality = adapter.getItem(position) + "";
                // The "Videos" entry maps to mp4. Any other entry is posted as its own label text.
                if (quality.equals("Videos")) {
                    FORMAT = "mp4";
                } else {
                    FORMAT = quality;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final ArrayAdapter<CharSequence> adapterQ = ArrayAdapter.createFromResource(getApplicationContext(), R.array.quality_array, android.R.layout.simple_spinner_item);
        adapterQ.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(adapterQ);
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String quality = adapterQ.getItem(position) + "";
                // "0" is the default. It stays for any entry other than 240p, 360p, 480p, 720p or
                // 1080p, which map to their bare numbers.
                QUALITY = "0";
                switch (quality) {
                    case "240p":
                        QUALITY = "240";
                        break;
                    case "360p":
                        QUALITY = "360";
                        break;
                    case "480p":
                        QUALITY = "480";
                        break;
                    case "720p":
                        QUALITY = "720";
                        break;
                    case "1080p":
                        QUALITY = "1080";
                        break;
                }
                createToast("Set to " + QUALITY, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When nothing is selected, this falls back to the fourth entry (index 3).
                qualitySpinner.setSelection(3);
            }
        });
    }

    /**
     * Maps mp3 to "1", m4a to "2" and wma to "4". Every other format, mp4 included, also gets "1".
     */
    public String findQualityInt(String format) {
        String s = "";
        switch (format) {
            case "mp3":
                s = "1";
                break;
            case "m4a":
                s = "2";
                break;
            case "wma":
                s = "4";
                break;
            default:
                s = "1";
                break;
        }
        return s;
    }

    /**
     * Returns the whole converter form page as HTML text, not a token. The hidden input is read
     * later from the WebView's rendering of this page.
     */
    public String getToken() throws IOException {
        Connection.Response formPage = Jsoup.connect("http://convert2mp3.net/en/")
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .method(Connection.Method.GET)
                .execute();
        return "" + formPage.parse();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When s is 0 the toast is short, when it is 1 the toast is long, and any other value shows
     * nothing.
     */
    public void createToast(String msg, int s) {
        if (s == 0) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        else if (s == 1) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }


    public void initHandlers() {
        // Loads the fetched HTML with the converter's address as base URL, so relative scripts and
        // links in it resolve against that site.
        launchScriptHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                runScript.loadDataWithBaseURL("http://convert2mp3.net/", (String) msg.obj, "text/html", "UTF-8", null);
            }
        };
        convertHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 0 carries the conversion result. videoURL is replaced by the download link
                // at index 1.
                if (msg.arg1 == 0) {
                    data = (String[]) msg.obj;
                    videoURL = data[1];
                }
                // arg1 1 is the end signal from waitUntillFinished. It is sent once data or failed
                // is set, so data is null here only when failed ended the wait.
                if (msg.arg1 == 1) {
                    bar.setVisibility(View.GONE);
                    if (data == null) {
                        // the form page or the conversion failed
                        createToast("Conversion failed, please try again", 0);
                        start.setVisibility(View.VISIBLE);
                        return;
                    }
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    Intent i = new Intent(getApplicationContext(), DownloadActivity.class);
                    // The extras are the three-string result, the chosen format under the key
                    // "quality", and the link as the field shows it at this moment.
                    i.putExtra("data", data);
                    i.putExtra("quality", FORMAT);
                    i.putExtra("videoSource", url.getText().toString());
                    startActivity(i);
                }
            }
        };
    }

    public boolean checkLinkType(String link, String regex) {
        boolean found = false;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(link);
        if (m.find()) {
            found = true;
        }
        return found;
    }

    /**
     * Returns 0 when the package info can't be found.
     */
    public int getVersion() {
        int v = 0;
        try {
            v = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return v;
    }

    /**
     * Returns the text of the first span.watch-title on the page at url. When none exists, get(0)
     * throws, and the caller treats that as a missing name.
     */
    public String visit(String url) throws IOException, InterruptedException {
        String name;
        Connection.Response watchPage = Jsoup.connect(url)
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .method(Connection.Method.GET)
                .execute();

        name = "" + watchPage.parse().select("span.watch-title").get(0);
        name = Jsoup.parse(name).text();
        return name;
    }

    /**
     * Polls every 100 ms until data is set by convertHandler or failed is set by either worker,
     * then sends arg1 1. Interrupts are caught and ignored, so it keeps polling.
     */
    private class waitUntillFinished implements Runnable {
        @Override
        public void run() {
            while (data == null && !failed) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
            }
            Message msg = Message.obtain();
            msg.arg1 = 1;
            convertHandler.sendMessage(msg);
        }
    }

    /**
     * Network calls are not allowed on the main thread, so the form page is fetched here and its
     * HTML is posted to launchScriptHandler. Any error sets failed, which ends the wait.
     */
    private class loginThread implements Runnable {
        @Override
        public void run() {
            try {
                String formPage = getToken();
                Message msg = Message.obtain();
                msg.obj = formPage;
                launchScriptHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
        }
    }

    /**
     * Receives the rendered form page from the WebView. Its own data field holds the hidden
     * input's name and value and is separate from the activity's volatile data, which it shadows.
     */
    class MyJavaScriptInterface {
        String[] data;
        Context ctx;
        /**
         * Conversion job, run through a new Thread each time showHTML fires. It posts the link,
         * format, QUALITY and the hidden field, builds the completion link from the reply, looks
         * up the video name, and sends all three to convertHandler.
         */
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String name = "";
                // Link and format are copied when the job starts, but QUALITY is read live while
                // the request is built.
                String link = videoURL;
                String format = FORMAT;
                boolean shortlink = checkLinkType(link, "youtu.be");
                String videoId;
                try {
                    Connection.Response converted = Jsoup.connect("http://convert2mp3.net/en/index.php?p=convert")
                            .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .data("url", link)
                            .data("format", format)
                            .data("quality", QUALITY)
                            .data(data[0], data[1])
                            .method(Connection.Method.POST)
                            .execute();
                    Document parsed = converted.parse();
                    // key is the second '&'-separated part of the src of the first iframe inside
                    // the first div.span9. For example, a src of "a?x=1&k=2" gives "k=2", which is
                    // appended to the completion URL below.
                    String key = parsed.select("div.span9").get(0).select("iframe").get(0).attr("src").split("&")[1];
                    if (shortlink) {
                        String[] shortUrl = link.split("/");
                        videoId = shortUrl[shortUrl.length - 1];
                    } else {
                        videoId = Uri.parse(link).getQueryParameter("v");
                    }
                    String downloadLink = "http://convert2mp3.net/en/index.php?p=complete&id=youtube_" + videoId + "&" + key;
                    try {
                        // A failed name lookup only shows a toast. The conversion still completes,
                        // with an empty name.
                        name = visit(link);
                    } catch (Exception e) {
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createToast("Problem getting video name", 0);
                            }
                        });
                    }
                    // The order matters: convertHandler reads index 1 as the download link, and
                    // DownloadActivity receives the whole array.
                    String[] info = new String[]{parsed.body() + "", downloadLink, name};
                    Message message = Message.obtain();
                    message.arg1 = 0;
                    message.obj = info;
                    convertHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure before the message is sent sets failed, so waitUntillFinished
                    // stops polling and the button comes back.
                    failed = true;
                }
            }
        });

        private MyJavaScriptInterface(Context context) {
            this.ctx = context;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // The first hidden input on the rendered page supplies the extra name and value that
            // th posts with the conversion. This method is called from JavaScript, not from the
            // main thread.
            Element input = Jsoup.parse(html).select("input[type=hidden]").get(0);
            data = new String[2];
            data[0] = input.attr("name");
            data[1] = input.attr("value");
            // A page loaded for another press converts again, so each gets a thread of its own.
            new Thread(th).start();
        }
    }
}
