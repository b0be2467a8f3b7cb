/*
 * Opens a folder as a full-screen overlay. The constructor inflates the folder layout, sizes cells
 * from the stored width, adds a blank slot, and wires a RecyclerView to a HomeAdapter over the
 * given list with an ItemTouchHelper. It then adds the view to the host layout while fading the
 * main host out and the folder in. close reverses this: it restores the layout mode, shows the
 * main host with the enter animation, plays the exit animation on the folder, clears the host
 * layout and passes the adapter's change flag to the launcher host.
 */
package app.folderview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.dock.AppActions;

import g.app.gl.launcher.LauncherListener;
import g.app.gl.launcher.LauncherState;
import g.app.gl.launcher.R;

import java.util.List;

public final class FolderPopup {
    private final Context context;
    private final RelativeLayout hostLayout;
    /**
     * The FolderIconHolder items given to HomeAdapter; close sets this to null.
     */
    private List items;
    private RecyclerView recyclerView;
    private View folderView;
    private HomeAdapter adapter;
    /**
     * Cell widths in pixels: three quarters and two quarters of the stored WIDTH.
     */
    private int largeWidth;
    private int smallWidth;
    private final View mainHost;
    private final Animation enterAnimation;
    private final Animation exitAnimation;
    /**
     * Kept so close can cancel the main host's fade if it is still running.
     */
    private ObjectAnimator hostFadeOut;

    public FolderPopup(Context mContext, View mainHost, RelativeLayout host, List list, Animation enterAnimation, Animation exitAnimation) {
        this.context = mContext;
        this.mainHost = mainHost;
        this.hostLayout = host;
        this.items = list;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
        createView();
    }

    /**
     * Appends one blank placeholder with showLabel set unless the list already holds getMaxPages()
     * items; with a cap of 8 and 8 items, nothing is added.
     */
    private final void addEmptyItem() {
        List list = this.items;
        if (list.size() >= LauncherState.INSTANCE.getMaxPages()) {
            return;
        }
        FolderIconHolder folderIconHolder = new FolderIconHolder();
        folderIconHolder.setShowLabel(true);
        folderIconHolder.setIconBitmap(null);
        List list2 = this.items;
        list2.add(folderIconHolder);
    }

    private final void createView() {
        this.folderView = LayoutInflater.from(this.context).inflate(R.layout.folder_range, null, false);
        LauncherState launcherState = LauncherState.INSTANCE;
        // WIDTH defaults to 500, so a quarter is 125, largeWidth is 375 and smallWidth is 250.
        int width = launcherState.getPrefs().getInt("WIDTH", 500) / 4;
        this.largeWidth = width * 3;
        this.smallWidth = width * 2;
        View view = this.folderView;
        View findViewById = view.findViewById(R.id.recycler_view);
        this.recyclerView = (RecyclerView) findViewById;
        RecyclerView recyclerView = this.recyclerView;
        // The top and bottom padding come from the stored STATUSHEIGHT and NAVHEIGHT values, which
        // default to 25 and 0.
        recyclerView.setPadding(0, launcherState.getPrefs().getInt("STATUSHEIGHT", 25), 0, launcherState.getPrefs().getInt("NAVHEIGHT", 0));
        initialize();
        View view2 = this.mainHost;
        Property property = View.ALPHA;
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view2, (Property<View, Float>) property, 0.0f).setDuration(200L);
        this.hostFadeOut = fadeOut;
        this.hostLayout.addView(this.folderView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this.folderView, (Property<View, Float>) property, 1.0f).setDuration(300L);
        View view3 = this.folderView;
        // The fade-in has only a target of 1, so it starts from the alpha at start time; setting 0
        // here makes the folder rise from fully transparent over 300 ms.
        view3.setAlpha(0.0f);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                // When the fade ends, the main host is hidden and its alpha is set back to 1, so
                // it is opaque when close makes it visible again.
                animation.removeAllListeners();
                mainHost.setVisibility(View.INVISIBLE);
                mainHost.setAlpha(1.0f);
                super.onAnimationEnd(animation);
            }

            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        // Both fades start together: the folder rises over 300 ms while the main host falls over
        // 200 ms.
        fadeIn.start();
        fadeOut.start();
    }

    private final void initialize() {
        // The placeholder goes in before the adapter is built, so the adapter starts with it.
        addEmptyItem();
        setupRecycler();
    }

    private final void setupRecycler() {
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.setHasFixedSize(false);
        List list = this.items;
        this.adapter = new HomeAdapter(list, this.smallWidth, this.largeWidth);
        HomeAdapter homeAdapter = this.adapter;
        FolderDragCallback folderDragCallback = new FolderDragCallback(homeAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(folderDragCallback);
        // Passing null first detaches the helper from any earlier view before it is bound to this
        // list.
        touchHelper.attachToRecyclerView(null);
        touchHelper.attachToRecyclerView(this.recyclerView);
        HomeAdapter homeAdapter2 = this.adapter;
        // The adapter keeps the helper, which is how drags begin, since the callback turns off
        // long-press drag.
        homeAdapter2.setTouchHelper(touchHelper);
        RecyclerView recyclerView2 = this.recyclerView;
        recyclerView2.setAdapter(this.adapter);
        RecyclerView recyclerView3 = this.recyclerView;
        // The view cache matches the item cap, so up to getMaxPages() cells stay built while
        // off-screen.
        recyclerView3.setItemViewCacheSize(LauncherState.INSTANCE.getMaxPages());
    }

    public final void close() {
        // After close the list and the adapter are both null, so a popup is closed only once and
        // not reused.
        this.items = null;
        LauncherState launcherState = LauncherState.INSTANCE;
        launcherState.setLayoutMode(AppActions.INSTANCE.getLayoutMode());
        // A fade-out still running ends here, so its end hides the main host before it is shown.
        this.hostFadeOut.cancel();
        this.mainHost.setVisibility(View.VISIBLE);
        this.mainHost.startAnimation(this.enterAnimation);
        View view = this.folderView;
        view.startAnimation(this.exitAnimation);
        this.hostLayout.removeAllViews();
        LauncherListener host = launcherState.getHost();
        HomeAdapter homeAdapter = this.adapter;
        // The change flag is read here, before the adapter reference is dropped on the next line.
        host.setVisible(homeAdapter.isChanged());
        this.adapter = null;
    }

    /**
     * Removes only the overlay views; unlike close, it leaves the main host, layout mode, list and
     * adapter as they are.
     */
    public final void detachViews() {
        this.hostLayout.removeAllViews();
    }
}
