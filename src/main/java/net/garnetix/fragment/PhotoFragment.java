/*
 * Shows one photo full screen, either a local file displayed through ImageLoader or a URL
 * downloaded over HTTP with a progress indicator. newInstance stores the path or URL and a
 * from_file flag in the arguments, and onActivityCreated picks the path. A download runs in
 * ProgressImageQuery: it reads the whole body into memory, updates the progress bar, decodes a
 * downsampled bitmap into the fragment's bitmap field, and then shows the image or the error view,
 * whose retry button starts another download.
 */
package net.garnetix.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.garnetix.R;
import net.garnetix.view.ProgressBar;

public class PhotoFragment extends Fragment {

    /**
     * Set in onActivityCreated only on the download path; the retry button reuses it.
     */
    private String httpUrl;

    private View fragmentView;

    /**
     * Written by the download task and read when the view is rebuilt; cleared in onDestroyView.
     */
    private Bitmap bitmap;

    private ImageView imageView;

    private ProgressBar progressBar;

    public static PhotoFragment newInstance(String imageUrl, boolean fromFile) {
        PhotoFragment photoFragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("from_url", imageUrl);
        args.putBoolean("from_file", fromFile);
        photoFragment.setArguments(args);
        return photoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_photo, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRetryButton();

        // Hides the R.id.progress_bar view; the download indicator is the separate R.id.progress
        // view.
        fragmentView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

        imageView = (ImageView) fragmentView.findViewById(R.id.photo);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress);

        if (getArguments().getBoolean("from_file", false)) {
            // Local files are handed to ImageLoader as a file URI and skip the download task
            // entirely.
            ImageLoader.getInstance().displayImage(Uri.fromFile(new File(getArguments().getString("from_url"))).toString(), imageView);
            return;
        }

        // Reuses a decoded bitmap when present, but onDestroyView clears it, so a recreated view
        // downloads again.
        if (bitmap == null) {
            httpUrl = getArguments().getString("from_url");
            new ProgressImageQuery().execute();
        } else {
            imageView.setImageBitmap(bitmap);
        }

    }

    /**
     * Decodes twice: a bounds-only pass reads the size without allocating pixels, then the real
     * pass decodes at the computed sample size. Returns null when the bytes are not a decodable
     * image, which makes onPostExecute show the error view.
     */
    public Bitmap decodeSampledBitmapFromDrawable(byte[] res) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(res, 0, res.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeByteArray(res, 0, res.length, options);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the decoded image when the fragment's view is destroyed.
        bitmap = null;
        imageView.setImageBitmap(null);
    }

    /**
     * Picks the largest power of two that keeps both halved sides above 1000 px, e.g. 4000x3000
     * gives halves 2000x1500: at 1 both exceed 1000 so it doubles to 2, then 1000 is not above
     * 1000 so it stops and returns 2, decoding to 2000x1500. A 1500x800 image enters the branch
     * but its halves 750x400 fail at once, so it stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        int reqWidth = 1000;
        int reqHeight = 1000;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void setupRetryButton() {
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new download of httpUrl with the progress shown and the error view
                // hidden again.
                new ProgressImageQuery().execute();
            }
        });
    }

    public class ProgressImageQuery extends AsyncTask<Void, Integer, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            fragmentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL toDownload = new URL(httpUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) toDownload.openConnection();
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setDoInput(true);

                urlConnection.connect();
                // getContentLength returns -1 when the server sends no length; load then skips
                // progress updates.
                int fileLength = urlConnection.getContentLength();
                InputStream inputStream = urlConnection.getInputStream();
                load(fileLength, inputStream);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads 1024-byte chunks until end of stream, keeping the whole body in memory before
         * decoding.
         */
        public void load(int length, InputStream inputStream) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int grabbedBytes;
            long total = 0;

            int bufferLen;
            int quality;

            while ((grabbedBytes = inputStream.read(buffer, 0, buffer.length)) != -1) {
                bufferLen = grabbedBytes;
                data.write(buffer, 0, bufferLen);
                total += bufferLen;
                if (length > 0) {
                    // Math.min caps progress at 100 if more bytes arrive than announced; e.g. 1024
                    // of 2048 bytes gives 50, scaled by 3.6 to 180 out of 360.
                    quality = (int) ((Math.min(total, length) * 100) / length);
                    progressBar.setProgress((int) (quality * 3.6));
                }
            }

            inputStream.close();
            // The decoded image is stored in the fragment field, which onPostExecute then
            // displays.
            bitmap = decodeSampledBitmapFromDrawable(data.toByteArray());
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);

            // A null bitmap means the download or decode failed, so the error view with its retry
            // button is shown.
            if (bitmap == null) fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
        }
    }
}
