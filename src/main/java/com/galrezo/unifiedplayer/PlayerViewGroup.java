/*
 * Hosts video playback in a full-size FrameLayout and restacks Qt's layout and surface so the Qt
 * surface is raised in Z order. getPlayerViewGroup reuses or inserts an instance in a parent, and
 * addPlayerView and addShutterView add the video view and a black cover. repositionQtLayout drives
 * the restacking: until a full pass has completed it schedules a debounced removal and re-adding
 * of the QtLayout with raised Z values, and afterwards it only restacks the surface. UI work is
 * posted through the Activity that the context must be.
 */
package com.galrezo.unifiedplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.util.Date;

import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;

public class PlayerViewGroup extends FrameLayout {
    private static String TAG = "PlayerViewGroup";
    private Context mContext;
    private QtLayout mQtLayout;
    private int zIndex = 1;
    /**
     * Set true only after doRepositionLayout has re-added the QtLayout; after that,
     * repositionQtLayout takes the surface-only path. Nothing resets it.
     */
    private boolean mQtLayoutRepositioned = false;
    /**
     * Main-looper handler for the delayed, debounced reposition checks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Time in ms of the latest layout request. A delayed check runs only if its captured time
     * still equals this value, so within the delay only the last request proceeds.
     */
    private long lastLayoutReposition = new Date().getTime();
    /**
     * Same debounce marker, kept separately for surface-only requests so the two kinds do not
     * cancel each other.
     */
    private long lastSurfaceReposition = new Date().getTime();
    /**
     * Last position and size accepted by storeScreenSize.
     */
    int mX, mY, mWidth, mHeight;

    /**
     * Logging listener, created and registered on a QtLayout at most once per instance.
     */
    private View.OnAttachStateChangeListener onAttachStateChangeListener;
    /**
     * Black cover view. It is null until addShutterView runs, and showShutter and hideShutter do
     * nothing while it is null.
     */
    private View mShutterView;

    /**
     * The context is kept and later cast to Activity for runOnUiThread and the window, so it must
     * be an Activity.
     */
    public PlayerViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public PlayerViewGroup(Context context){
        this(context, null);
    }
    public PlayerViewGroup(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns the existing PlayerViewGroup child of the given view group, or creates and adds a new one.
     */
    public static PlayerViewGroup getPlayerViewGroup(ViewGroup viewGroup,Context context){
        Log.d(TAG, "getPlayerViewGroup");
        // Only direct children are searched, and the first match is returned. A new group fills
        // the parent, gets a generated id and Z 1, and is inserted at index 0, first in child
        // order.
        for(int i = 0; i < viewGroup.getChildCount(); i++){
            if(viewGroup.getChildAt(i) instanceof PlayerViewGroup)
            {
                Log.d(TAG, "getPlayerViewGroup - return existing view");
                return (PlayerViewGroup)viewGroup.getChildAt(i);
            }
        }
        PlayerViewGroup newGroup = new PlayerViewGroup(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        newGroup.setLayoutParams(params);
        newGroup.setId(View.generateViewId());
        newGroup.setTranslationZ(1);
        newGroup.setZ(1);
        Log.d(TAG, "getPlayerViewGroup - returning newly created view group");
        viewGroup.addView(newGroup, 0);
        return newGroup;
    }

    /**
     * Adds a full-size black view at Z 4 and leaves it hidden. A second call adds another view,
     * and only the newest one is tracked.
     */
    public void addShutterView(){
        mShutterView = new View(getContext());
        mShutterView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        addView(mShutterView);
        mShutterView.setZ(4);
        mShutterView.setBackgroundColor(Color.BLACK);
        hideShutter();
    }

    public void showShutter(){
        if(mShutterView != null) {
            mShutterView.setVisibility(View.VISIBLE);
        }

    }

    public void hideShutter(){
        if(mShutterView != null)
            mShutterView.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends the view at full size without a Z of its own, so a shown shutter at Z 4 covers it
     * unless the caller raises the view.
     */
    public void addPlayerView(View view){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        view.setLayoutParams(params);
        addView(view);
    }

    public void onRenderedFirstFrame(){
    }

    /**
     * Returns the first direct child that is a QtLayout, or null.
     */
    public QtLayout getQtLayout(ViewGroup viewGroup){
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if(viewGroup.getChildAt(i) instanceof QtLayout) {
                return (QtLayout) viewGroup.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the first direct QtSurface child cast to SurfaceView, or null. Callers stop when the
     * result is null.
     */
    public SurfaceView getQtSurface(ViewGroup viewGroup){
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if(viewGroup.getChildAt(i) instanceof QtSurface) {
                return (SurfaceView)viewGroup.getChildAt(i);
            }
        }
        return null;
    }

    public WebView getWebView(ViewGroup viewGroup){
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if(viewGroup.getChildAt(i) instanceof WebView) {
                Log.d(TAG, "getWebView: found: " + viewGroup.getChildAt(i));
                return (WebView)viewGroup.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Debounces by 1000 ms. Example: calls at t=0 and t=400 post checks for t=1000 and t=1400; the
     * first check sees a newer time and cancels, and the second runs. Two calls in the same
     * millisecond share a time, so both run.
     */
    public void removeAndAddQtLayout(final FrameLayout frameLayout, final boolean shouldPutWebViewFront){
        Log.d(TAG, "removeAndAddQtLayout");
        final long currReposition = new Date().getTime();
        lastLayoutReposition = currReposition;
        //Check that there isn't any new repositions
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(currReposition == lastLayoutReposition)
                    doRepositionLayout(frameLayout,shouldPutWebViewFront);
                else
                    Log.d(TAG, "Canceling repositioning, new reposition in progress");
            }
        }, 1000);
    }

    /**
     * Runs on the UI thread and refreshes mQtLayout from frameLayout. If the layout or its surface
     * is missing, it returns with mQtLayoutRepositioned still false, so the next
     * repositionQtLayout retries the full pass.
     */
    private void doRepositionLayout(final FrameLayout frameLayout, final boolean shouldPutWebViewFront){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "doRepositionLayout");
                mQtLayout = getQtLayout(frameLayout);
                if(mQtLayout == null){
                    Log.d(TAG, "Error at doRepositionLayout: no qtLayout found");
                    return;
                }
                final SurfaceView qtSurface = getQtSurface(mQtLayout);
                final WebView webView = getWebView(mQtLayout);
                if(qtSurface == null){
                    Log.d(TAG, "Error at doRepositionLayout: could not find qt surface");
                    return;
                }
                    Log.d(TAG, "remove view");
                    // The layout is detached before the surface's Z-order flags change and
                    // re-attached afterwards, so the flags are set while the surface is off the
                    // window.
                    frameLayout.removeView(mQtLayout);
                    Log.d(TAG, "after remove view");

                if(shouldPutWebViewFront)
                    Log.d(TAG, "shouldPutWebViewFront is TRUE: not setting up surface to the top");

                // With false, the only value repositionQtLayout passes, both flags become true and
                // the surface is placed on top of the window. With true, both flags are cleared.
                qtSurface.setZOrderMediaOverlay(!shouldPutWebViewFront);
                qtSurface.setZOrderOnTop(!shouldPutWebViewFront);
                    // Inside the layout the WebView (Z 10) stacks above the surface (Z 9), and the
                    // layout itself at Z 11 stacks above lower-Z siblings in frameLayout.
                    qtSurface.setZ(9);
                    if(webView != null)
                        webView.setZ(10);
                    setWindowAttachListeners("qtSurface", qtSurface, 9);
                    mQtLayout.setZ(11);
                    Log.d(TAG, "re-add view");
                    frameLayout.addView(mQtLayout);
                    Log.d(TAG, "after re-add view");
                    // Toggling GONE then VISIBLE requests a fresh layout and redraw of frameLayout
                    // after the re-add.
                    frameLayout.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.VISIBLE);
                ((Activity)mContext).getWindow().getDecorView().findViewById(android.R.id.content).refreshDrawableState();
                    // Set last, so an early return above keeps the full path in effect.
                    mQtLayoutRepositioned = true;


            }
        });

    }

    /**
     * Uses the same debounce as removeAndAddQtLayout but with its own timestamp. The wait is 1000
     * ms up to API 29 (Q) and 0 above it; with 0 the check still runs later as a posted message.
     */
    public void removeAndAddQtSurface(){
        Log.d(TAG, "removeAndAddQtSurface");
        final long currReposition = new Date().getTime();
        lastSurfaceReposition = currReposition;
        int waitTime = 1000;

        //No wait above API level 29
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            waitTime = 0;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(currReposition == lastSurfaceReposition)
                    doRepositionQtSurface();
                else
                    Log.d(TAG, "Canceling repositioning of qt surface, new reposition in progress");
            }
        }, waitTime);

    }
    /**
     * Needs mQtLayout from an earlier repositionQtLayout. Up to API 29 the surface is removed,
     * marked as media overlay and on top, given Z 9, and re-added at the end of the layout's
     * children. Above API 29 only setZOrderOnTop(true) is applied, in place.
     */
    private void doRepositionQtSurface(){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "doRepositionQtSurface");
                final SurfaceView qtSurface = getQtSurface(mQtLayout);
                if (qtSurface == null) {
                    Log.d(TAG, "Error doRepositionQtSurface : cound not find qt surface");
                    return;
                }

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    mQtLayout.removeView(qtSurface);
                    qtSurface.setZOrderMediaOverlay(true);
                }
                qtSurface.setZOrderOnTop(true);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    qtSurface.setZ(9);
                    mQtLayout.addView(qtSurface);
                }
                Log.d(TAG, "doRepositionQtSurface finished");
            }
        });
    }

    /**
     * Entry point for restacking. The lookups run on the caller's thread and stop quietly if the
     * QtLayout or its surface is missing. After a completed full pass only the surface is
     * restacked; otherwise a full pass is scheduled with the WebView kept behind the surface.
     */
    public void repositionQtLayout(final FrameLayout frameLayout){
        Log.d(TAG, "repositionQtLayout");
        mQtLayout = getQtLayout(frameLayout);
        if(mQtLayout == null){
            Log.d(TAG, "Error: no qtLayout found");
            return;
        }
        Log.d(TAG, "Reposition qt layout 1.1");
        SurfaceView qtSurface = getQtSurface(mQtLayout);
        if(qtSurface == null){
            Log.d(TAG, "Error: no qtSurface found");
            return;
        }

        if(mQtLayoutRepositioned){
            Log.d(TAG, "Allready repositioned");

            removeAndAddQtSurface();
            return;
        }
        removeAndAddQtLayout(frameLayout, false);


        // Registered only on the QtLayout found by the first call that reaches this point. The
        // callbacks only log.
        if(onAttachStateChangeListener == null){
            onAttachStateChangeListener = new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Log.d(TAG, "on view added to qtlayout "+ v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Log.d(TAG, "on view removed from qt layout" + v);
                }
            };
            mQtLayout.addOnAttachStateChangeListener(
                    onAttachStateChangeListener);
        }
    }
    /**
     * Method to track when playerSurface/qtSurface are added/removed from the window
     */
    private void setWindowAttachListeners(final String name, final View view, final float z){
        // Each call adds another listener, and its callbacks only write log lines whose wording is
        // chosen by name.
        view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d(TAG, "onViewAttachedToWindow on View "+ name+": "+v);
                switch(name){
                    case "playerSurface":
                        Log.d(TAG, "onViewAttachedToWindow set player surface zOrderOnTop false");
                        break;
                    case "qtSurface":
                        Log.d(TAG, "onViewAttachedToWindow set qt Surface setZOrderOnTop true");
                        break;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Log.d(TAG, "onViewDetachedToWindow from View "+name+": "+v);
            }
        });

    }

    /**
     * The params are read on the caller's thread only for logging, and the cast needs FrameLayout
     * params like those getPlayerViewGroup sets. On the UI thread negative x and y are clamped to
     * 0, while width and height pass through unchanged: (-20, 50, 640, 360) gives margins 0 and 50
     * and a 640 by 360 size, which is then stored.
     */
    public void setSizeAndPosition(final int x, final int y, final int width, final int height){
        Log.d(TAG, "setSizeAndPosition " + x + ", " + y + ", " + width + ", " +height);
        FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) getLayoutParams();
        Log.d(TAG, "setSizeAndPosition at enter current settings " + llp.leftMargin +", " +llp.topMargin+", "+llp.width+ ", "+llp.height);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                  int posX = Math.max(0,x);
                  int posY = Math.max(0,y);
                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) getLayoutParams();
                Log.d(TAG, "setSizeAndPosition current settings " + llp.leftMargin +", " +llp.topMargin+", "+llp.width+ ", "+llp.height);
                llp.leftMargin = posX;
                llp.topMargin = posY;
                llp.width = width;
                llp.height = height;
                PlayerViewGroup.this.setLayoutParams(llp);
                Log.d(TAG, "setSizeAndPosition  now set to " + x + ", " + y + ", " + width + ", " +height);
                Log.d(TAG, "setSizeAndPosition  now set to " + posX + ", " + posY + ", " + width + ", " +height);
                storeScreenSize(posX,posY,width,height);
            }
        });

    }

    private boolean isSizeChanged(int posX, int posY, int width, int height){
       return (posX != mX && posY != mY
               && width != mWidth && height != mHeight);
    }
    /**
     * Ignores a call with y of -1 or width of 1 and keeps the previous values. setSizeAndPosition
     * clamps y to at least 0, so from there only the width can trigger this.
     */
    public void storeScreenSize(int x, int y, int width, int height){
        if(y == -1 || width == 1){
                return;
        }
        Log.d(TAG, "Storing size at "+x+", "+y+", "+width+", "+height);
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Posts GONE on the UI thread, so the group takes no layout space until show() posts VISIBLE.
     */
    public void hide(){
        final PlayerViewGroup viewGroup = PlayerViewGroup.this;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewGroup.setVisibility(GONE);
            }
        });


    }

    public void show(){
        final PlayerViewGroup viewGroup = PlayerViewGroup.this;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewGroup.setVisibility(VISIBLE);
            }
        });
    }
}
