/*
 * Base presenter that stores the application context, the arguments and the current view. It turns
 * each lifecycle call into a LifecycleEvent on a shared subject before running the matching empty
 * hook for subclasses. bindToPresenter builds a transformer over that subject, so Rx streams
 * deliver on the main thread and end when release is called.
 */
package com.xiaomi.finance.common.mvp;

import android.content.Context;
import android.os.Bundle;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

public class BasePresenter<T extends IView> implements IPresenter<T> {
    private Context mContext;
    private T mView;
    private Bundle mArgs;
    /**
     * BehaviorSubject replays its latest event to new subscribers, so a stream bound after release
     * completes at once.
     */
    private final BehaviorSubject<LifecycleEvent> mLifecycleSubject = BehaviorSubject.create();

    @Override
    public void init(Context context, Bundle args) {
        // Only the application context is kept, so the presenter does not hold the activity passed
        // in by BaseFragment.
        mContext = context.getApplicationContext();
        mArgs = args;
        mLifecycleSubject.onNext(LifecycleEvent.INIT);
        onInit();
    }

    protected void onInit() {

    }

    @Override
    public void attach(T view) {
        mView = view;
        mLifecycleSubject.onNext(LifecycleEvent.ATTACH);
        onAttach();
    }

    protected void onAttach() {

    }

    @Override
    public void detach() {
        // mView is left as is, so getView still returns the last attached view after detach.
        mLifecycleSubject.onNext(LifecycleEvent.DETACH);
        onDetach();
    }

    protected void onDetach() {

    }

    @Override
    public void release() {
        mLifecycleSubject.onNext(LifecycleEvent.RELEASE);
        onRelease();
    }

    protected void onRelease() {

    }

    public T getView() {
        return mView;
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    /**
     * Transformer that delivers on the main thread and stops emitting once the presenter is released.
     */
    protected final <T> Observable.Transformer<T, T> bindToPresenter() {
        return new PresenterLifecycleTransformer<>(mLifecycleSubject);

    }

    private static class PresenterLifecycleTransformer<T> implements Observable.Transformer<T, T> {
        private final Observable<LifecycleEvent> mLifecycle;

        public PresenterLifecycleTransformer(Observable<LifecycleEvent> lifecycle) {
            mLifecycle = lifecycle;
        }

        @Override
        public Observable<T> call(Observable<T> source) {
            return source.observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(mLifecycle.takeFirst(new Func1<LifecycleEvent, Boolean>() {
                        @Override
                        public Boolean call(LifecycleEvent lifecycleEvent) {
                            return lifecycleEvent.equals(LifecycleEvent.RELEASE);
                        }
                    }));
        }
    }

    public enum LifecycleEvent {
        INIT,
        ATTACH,
        DETACH,
        RELEASE
    }
}
