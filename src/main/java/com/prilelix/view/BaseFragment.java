/*
 * Base class for fragments hosted by MainUI. It keeps the attach context, the hosting activity and
 * that activity's AppContext, and it calls the no-argument onAttach hook once per attach on every
 * API level. Subclasses that need messages call _initHandler and override _handMessage; pending
 * messages are dropped in onDestroy. A focus flag is set by onFirstFocus and cleared on detach.
 * Most other lifecycle and key methods only delegate to the framework or return false for
 * subclasses to override.
 */
package com.prilelix.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import b00li.util.ViewUtil;

import com.prilelix.AppContext;
import com.prilelix.MainUI;

import java.lang.ref.WeakReference;

public
class BaseFragment extends Fragment {
    protected       Context        _ctx;
    protected       MainUI         _activity;
    protected       AppContext     _appCtx;
    protected       InnerHandler   _handler;
    protected       boolean        _initializeHandler;
    protected       boolean        _isFocused = false;

    public
    class InnerHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep the fragment alive after it is gone.
         */
        private WeakReference<BaseFragment> _fragment;

        public
        InnerHandler(BaseFragment fragment) {
            super();
            _fragment=new WeakReference<>(fragment);
        }
        @Override
        public
        void handleMessage(Message msg) {
            super.handleMessage(msg);
            _fragment.get()._handMessage(msg);
        }
    }

    @Override
    public
    void onAttach(Context context) {
        super.onAttach(context);
        // From API 23 the framework calls this overload, and its default also calls
        // onAttach(Activity), so the hook runs here.
        _ctx=context;
        onAttach();
    }

    @Override
    public
    void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 only onAttach(Activity) is called by the framework; the version check stops
        // the hook from running twice on newer APIs, where both overloads are called.
        if (Build.VERSION.SDK_INT<23) {
            _ctx = activity;
            onAttach();
        }
    }

    public
    void onAttach() {

    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        // The host activity must be a MainUI, or this cast throws; both fields are set before
        // super.onCreate, so subclass code that runs after it can use them.
        _activity=(MainUI)getActivity();
        _appCtx =_activity.getAppContext();
        super.onCreate(savedInstanceState);
    }

    protected
    void _initHandler() {
        // Handler() binds to the Looper of the calling thread, so this must run on a thread with a
        // Looper, normally the main thread, and before _handler is used.
        _handler = new InnerHandler(this);
        _initializeHandler = true;
    }

    protected
    void _handMessage(Message message) {

    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public
    boolean onFirstFocus() {
        // Sets the flag read by isCurrentFocused; onDetach clears it again.
        _isFocused=true;
        return false;
    }

    public
    boolean isCurrentFocused() {
        return _isFocused;
    }

    @Override
    public
    void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public
    boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public
    void onLocalChange() {
        ViewUtil.updateTextViewRecursion(getView());
    }

    @Override
    public
    void onStart() {
        super.onStart();
    }

    @Override
    public
    void onResume() {
        super.onResume();
    }

    @Override
    public
    void onPause() {
        super.onPause();
    }

    @Override
    public
    void onStop() {
        super.onStop();
    }

    @Override
    public
    void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();
        if (_handler!=null) {
            // A null token removes every pending callback and message, so nothing reaches
            // _handMessage after destroy.
            _handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public
    void onDetach() {
        super.onDetach();
        _isFocused=false;
    }

    public
    boolean isOnActivity() {
        // True only when the fragment is added, has a view, and that view is attached to a window,
        // which is when it has a window token.
        if (!isAdded()) {
            return false;
        }

        View v=getView();
        if (v==null) {
            return false;
        }

        return v.getWindowToken() != null;
    }

    public
    boolean onRestoreViewState() {
        return false;
    }

    public
    void setLeftFocusView(View view) {

    }
}
