/*
 * Builds the target file from the intent's name and format, then a background Download reads the
 * completion page, follows its first success-styled link and streams the file to disk, posting
 * progress to its Handler side on the main thread. The handler moves the progress bar and reports
 * the saved path or a failure; for an mp4 file it also shows a play button that opens
 * VideoActivity with this file and the mp4 files of the Downloads folder.
 */
package com.dranotra.pg.YDownload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Downloads the file of a finished conversion (extras data = {converter page, completion link,
 * video name}, quality = format) into the public Downloads folder as name.format.
 */
public class DownloadActivity extends AppCompatActivity {
    ProgressBar progress;
    TextView status;
    Button play;
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // data[1] is the completion link and data[2] the video name; data[0] isn't read here.
        String[] data = getIntent().getStringArrayExtra("data");
        String format = getIntent().getStringExtra("quality");
        ((TextView) findViewById(R.id.downloadName)).setText(data[2]);
        progress = (ProgressBar) findViewById(R.id.downloadProgress);
        status = (TextView) findViewById(R.id.downloadStatus);
        play = (Button) findViewById(R.id.playDownloaded);
        // E.g. name "clip" and format "mp4" give Downloads/clip.mp4; FileOutputStream overwrites
        // an existing file of that name.
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                data[2] + "." + format);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> videos = new ArrayList<>();
                // Every mp4 in the Downloads folder is listed and sorted by full path, and passed
                // along with the downloaded file's own path.
                for (File f : file.getParentFile().listFiles()) {
                    if (f.getName().endsWith(".mp4")) videos.add(f.getAbsolutePath());
                }
                String[] videoList = videos.toArray(new String[0]);
                Arrays.sort(videoList);
                Intent i = new Intent(getApplicationContext(), VideoActivity.class);
                i.putExtra("path", file.getAbsolutePath());
                i.putExtra("videoList", videoList);
                startActivity(i);
            }
        });
        // The Download handler is built here on the main thread, so its messages are handled there
        // while run reads on the new thread.
        new Thread(new Download(data[1])).start();
    }

    public class Download extends Handler implements Runnable {
        String completeLink;

        Download(String completeLink) {
            this.completeLink = completeLink;
        }

        @Override
        public void handleMessage(Message msg) {
            // what 0: progress in arg1 (percent); 1: done; 2: failed
            if (msg.what == 0) {
                progress.setProgress(msg.arg1);
            } else if (msg.what == 1) {
                progress.setProgress(100);
                status.setText(getString(R.string.downloadDone, file.getAbsolutePath()));
                if (file.getName().endsWith(".mp4")) play.setVisibility(View.VISIBLE);
            } else {
                status.setText(R.string.downloadFailed);
            }
        }

        @Override
        public void run() {
            try {
                Document page = Jsoup.connect(completeLink).get();
                // The file link is the first a.btn-success of the completion page, resolved to an
                // absolute URL; without one, first() is null and the download fails.
                URLConnection connection = new URL(page.select("a.btn-success").first().absUrl("href")).openConnection();
                int length = connection.getContentLength();
                // Creates the Downloads folder when it doesn't exist yet.
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One progress message per chunk; done is a long, so done * 100 doesn't
                    // overflow for large files. E.g. 4,096 of 8,192 bytes gives 409,600 / 8,192 =
                    // 50.
                    sendMessage(obtainMessage(0, (int) (done * 100 / Math.max(length, 1)), 0));
                }
                out.close();
                in.close();
                sendEmptyMessage(1);
            } catch (Exception e) {
                e.printStackTrace();
                // The partly written file is removed before the failure is reported.
                file.delete();
                sendEmptyMessage(2);
            }
        }
    }
}
