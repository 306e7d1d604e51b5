/*
 * Uploads one or more local files, each as its own multipart request, and collects the server's
 * answers into ServerImage objects. upload starts one request per path. Every answer or error
 * comes back through the HttpResponseListener callbacks, which share loadedCount and
 * uploadedImages. When the count reaches the number of paths, the optional progress callback is
 * closed and the listener receives the images that succeeded.
 */
package net.garnetix.http;

import java.io.File;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.ServerImage;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLoader implements HttpResponseListener {

    private final ArrayList<String> filePaths;
    private final FilesLoadingListener loadingListener;
    /**
     * Created on the first callback, so the final list is empty rather than null when every upload
     * fails.
     */
    private ArrayList<ServerImage> uploadedImages;
    private LoadingCallback loadingWrapper;
    private String actionUrl;
    /**
     * Counts finished requests, successful or failed; it is compared with filePaths.size() to
     * detect completion.
     */
    private int loadedCount;

    public FileLoader(ArrayList<String> filePaths, FilesLoadingListener loadingListener) {
        this.filePaths = filePaths;
        this.loadingListener = loadingListener;
    }

    /**
     * Reports the file count to the callback at once, so it should be set before upload is called.
     */
    public void setLoadingWrapper(LoadingCallback loadingWrapper) {
        this.loadingWrapper = loadingWrapper;
        this.loadingWrapper.onCreate(filePaths.size());
    }

    public FileLoader(String filePath, FilesLoadingListener loadingListener) {
        this.filePaths = new ArrayList<>();
        this.filePaths.add(filePath);
        this.loadingListener = loadingListener;
    }

    public void upload(String url) {

        if (url == null) {
            Garnetix.showToast(Garnetix.getStr(R.string.error_file_loading_denied));
            return;
        }

        // Only the first path is checked for null; an empty list stops here with a toast and
        // closes the progress callback.
        if (filePaths.isEmpty() || filePaths.get(0) == null) {
            if(loadingWrapper != null) {
                loadingWrapper.onDestroy();
            }
            Garnetix.showToast(R.string.error_chat_attach_file);
            return;
        }

        // Kept for each request URL and passed to every ServerImage built from an answer.
        actionUrl = url;

        for (String path : filePaths) {
            // Each path gets its own request to url plus "upload", appended directly, so the base
            // should end with its separator; images are added in callback order.
            new MultiPartQuery(actionUrl + "upload", this, createFileEntity(path), null).execute();
        }
    }

    private HttpEntity createFileEntity(String filePath) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("file", new File(filePath));
        return builder.build();
    }

    @Override
    public void onAnswerReceived(JSONObject response) throws JSONException {
        if (uploadedImages == null)
            uploadedImages = new ArrayList<>();

        // A missing "data" array throws JSONException to the caller before the count is raised.
        net.garnetix.http.json.JSONArray data = new net.garnetix.http.json.JSONArray(response.getJSONArray("data"));

        uploadedImages.add(new ServerImage(data, actionUrl));

        loadedCount++;

        if(loadingWrapper != null)
            loadingWrapper.onProgress(loadedCount, filePaths.size());

        // Completion fires on the callback that makes the count equal the path count; for example,
        // 3 paths finish on the third callback, success or error.
        if (filePaths.size() == loadedCount) {
            if(loadingWrapper != null) {
                loadingWrapper.onDestroy();
            }
            loadingListener.onFilesLoaded(uploadedImages);
        }
    }

    @Override
    public void onError(String response, int responseCode) {
        // A failed upload still counts toward completion but adds no image.
        loadedCount++;

        if(loadingWrapper != null)
            loadingWrapper.onProgress(loadedCount, filePaths.size());

        if (uploadedImages == null)
            uploadedImages = new ArrayList<>();

        if (filePaths.size() == loadedCount) {
            if(loadingWrapper != null) {
                loadingWrapper.onDestroy();
            }
            loadingListener.onFilesLoaded(uploadedImages);
        }
    }

    public interface LoadingCallback {

        void onCreate(int count);

        void onProgress(int current, int count);

        void onDestroy();
    }

    public interface FilesLoadingListener {
        void onFilesLoaded(ArrayList<ServerImage> uploadedImageLinks);
    }
}
