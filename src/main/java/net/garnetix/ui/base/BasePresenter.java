/*
 * Base presenter that holds the attached view, a shared repository instance, a scheduler provider
 * and one disposable container for subclass RxJava calls, and handles errors for all of them. A
 * view is attached with onAttach and released with onDetach, which also disposes every
 * subscription added to the container. The container is created once in the constructor, so
 * anything added after detach is disposed at once. handleError turns an HTTP error body into a
 * message, treats a 401 as logout plus the token-expiry screen, and shows an offline message for
 * network exceptions.
 */
package net.garnetix.ui.base;

import android.support.annotation.Nullable;

import io.reactivex.disposables.CompositeDisposable;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.garnetix.R;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.ApiError;
import net.garnetix.util.GsonUnmarshaller;
import net.garnetix.util.rx.AppSchedulerProvider;
import net.garnetix.util.rx.SchedulerProvider;

import retrofit2.HttpException;

import timber.log.Timber;

public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    private V mMvpView;
    private RepositoryImpl mRepository;
    private SchedulerProvider mSchedulerProvider;
    private CompositeDisposable mCompositeDisposable;

    public BasePresenter() {
        mRepository = RepositoryImpl.getInstance();
        mSchedulerProvider = new AppSchedulerProvider();
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public void onAttach(V mvpView) {
        mMvpView = mvpView;
    }

    @Override
    public void onDetach() {
        // Disposing cancels in-flight calls added by subclasses so their callbacks do not run
        // after the view is gone.
        mCompositeDisposable.dispose();
        mMvpView = null;
    }

    /**
     * Subclass callbacks check this before touching the view, since getMvpView returns null after
     * onDetach.
     */
    public boolean isViewAttached() {
        return mMvpView != null;
    }

    public V getMvpView() {
        return mMvpView;
    }

    public RepositoryImpl getRepository() {
        return mRepository;
    }

    public SchedulerProvider getSchedulerProvider() {
        return mSchedulerProvider;
    }

    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    @Override
    public void setUserAsLoggedOut() {}

    @Override
    public void handleError(Throwable throwable) {

        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;

            try {
                // Any exception while reading or parsing the body, such as a missing error body,
                // is logged and skips the message, but the 401 check below still runs.
                ApiError apiError = GsonUnmarshaller.unmarshal(ApiError.class, exception.response().errorBody().string());
                if (apiError != null && apiError.getError() != null && apiError.getError().getMessage() != null) {
                    getMvpView().showMessage(apiError.getError().getMessage());
                } else {
                    getMvpView().showMessage(R.string.error_something);
                }
            } catch (Exception e) {
                Timber.e(e);
            }

            // A 401 status is handled whether or not a message was shown above.
            if (exception.code() == 401) {
                setUserAsLoggedOut();
                getMvpView().openActivityOnTokenExpire();
            }
        }

        // Checked separately because network failures are not HttpException; a throwable matching
        // neither case shows nothing.
        if (isOffline(throwable)) {
            getMvpView().showMessage(R.string.error_0);
        }
    }

    /**
     * A null throwable gives false, since instanceof is false for null.
     */
    public boolean isOffline(@Nullable Throwable throwable) {
        return throwable instanceof UnknownHostException
                || throwable instanceof SocketException
                || throwable instanceof SocketTimeoutException ;
    }
}
