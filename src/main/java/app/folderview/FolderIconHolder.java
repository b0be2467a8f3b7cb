/*
 * Holds the state of one folder grid cell, a bitmap, position, slot, label and highlight flags,
 * plus the image views found in its layout. bind has to run first: it looks up the three image
 * views and tags them and the root with this holder, so any of those views leads back to it.
 * applyStyle, drawIcon and swapIcons all work on those views, and most setters only store values,
 * so callers follow them with one of these to update the screen.
 */
package app.folderview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import g.app.gl.launcher.R;

public final class FolderIconHolder {
    private Bitmap iconBitmap;
    private ImageView iconView;
    private int position;
    private boolean showLabel;
    private int slot;
    private ImageView backIconView = null;
    private ImageView frontIconView = null;
    private View rootView = null;
    private boolean highlighted = false;
    /**
     * Plain background that applyStyle puts back when the cell is not highlighted.
     */
    private final int backgroundColor = 822083583;

    public final ImageView getBackIconView() {
        return this.backIconView;
    }

    public final ImageView getIconView() {
        return this.iconView;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final boolean isShowLabel() {
        return this.showLabel;
    }

    /**
     * Highlighted shows the selection drawable behind the icon and hides the back icon. Otherwise
     * the plain color returns, and the back icon is made visible only when showLabel is false;
     * with showLabel true its visibility stays as it was.
     */
    public final void applyStyle() {
        ImageView imageView;
        int visibility;
        if (this.highlighted) {
            View view = this.iconView;
            view.setBackgroundResource(R.drawable.selection_folder);
            imageView = this.backIconView;
            visibility = View.GONE;
        } else {
            View view2 = this.iconView;
            view2.setBackgroundColor(this.backgroundColor);
            if (this.showLabel) {
                return;
            }
            imageView = this.backIconView;
            visibility = View.VISIBLE;
        }
        imageView.setVisibility(visibility);
    }

    public final void bind(View view, int position) {
        this.position = position;
        this.rootView = view;
        this.iconView = (ImageView) view.findViewById(R.id.icon_layout);
        View view2 = this.rootView;
        this.backIconView = (ImageView) view2.findViewById(R.id.blank_icon);
        View view3 = this.rootView;
        this.frontIconView = (ImageView) view3.findViewById(R.id.icon_image);
        View view4 = this.rootView;
        view4.setTag(this);
        View view5 = this.iconView;
        view5.setTag(this);
        View view6 = this.backIconView;
        view6.setTag(this);
        View view7 = this.frontIconView;
        view7.setTag(this);
    }

    public final void drawIcon() {
        // A null bitmap clears the image, so the cell shows nothing rather than an earlier bitmap.
        if (this.iconBitmap == null) {
            ImageView imageView = this.iconView;
            imageView.setImageDrawable(null);
            return;
        }
        ImageView imageView2 = this.iconView;
        imageView2.setImageBitmap(this.iconBitmap);
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        applyStyle();
    }

    /**
     * Stores the flag without calling applyStyle, so the view keeps its old look until it is
     * restyled.
     */
    public final void setHighlightedQuietly(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void setIconBitmap(Bitmap bitmap) {
        this.iconBitmap = bitmap;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * Afterwards exactly one of the two views is visible: the front one when showLabel is true,
     * the back one otherwise.
     */
    public final void swapIcons() {
        if (this.showLabel) {
            ImageView imageView = this.frontIconView;
            imageView.setVisibility(View.VISIBLE);
            ImageView imageView2 = this.backIconView;
            imageView2.setVisibility(View.GONE);
            return;
        }
        ImageView imageView3 = this.frontIconView;
        imageView3.setVisibility(View.GONE);
        ImageView imageView4 = this.backIconView;
        imageView4.setVisibility(View.VISIBLE);
    }
}
