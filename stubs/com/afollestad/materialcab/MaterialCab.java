// Stand-in for the material contextual action bar library: a Toolbar put in place of the
// screen's ViewStub, showing a menu, a close icon and a title while a selection is active.
package com.afollestad.materialcab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

public class MaterialCab implements Toolbar.OnMenuItemClickListener {

    public interface Callback {
        boolean onCabCreated(MaterialCab cab, Menu menu);

        boolean onCabItemClicked(MenuItem item);

        boolean onCabFinished(MaterialCab cab);
    }

    private static final String KEY_ACTIVE = "material_cab_active";
    private static final String KEY_STUB = "material_cab_stub";
    private static final String KEY_MENU = "material_cab_menu";
    private static final String KEY_CLOSE = "material_cab_close";
    private static final String KEY_TITLE = "material_cab_title";
    private static final String KEY_VISIBLE_ITEMS = "material_cab_visible_items";

    private final Activity activity;
    private final int stubId;
    private int menuRes;
    private int closeDrawableRes;
    private CharSequence title;
    private Callback callback;
    private Toolbar toolbar;
    private boolean active;
    private boolean finishing;

    public MaterialCab(Activity activity, int stubId) {
        this.activity = activity;
        this.stubId = stubId;
    }

    public MaterialCab setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public MaterialCab setCloseDrawableRes(int closeDrawableRes) {
        this.closeDrawableRes = closeDrawableRes;
        return this;
    }

    public MaterialCab start(Callback callback) {
        this.callback = callback;
        toolbar = findOrCreateToolbar();
        toolbar.getMenu().clear();
        if (menuRes != 0) {
            toolbar.inflateMenu(menuRes);
        }
        toolbar.setOnMenuItemClickListener(this);
        if (closeDrawableRes != 0) {
            toolbar.setNavigationIcon(closeDrawableRes);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(title);
        toolbar.setVisibility(View.VISIBLE);
        active = true;
        if (callback != null) {
            // The value returned by onCabCreated is ignored here and the bar is shown regardless,
            // unlike the library, where a false return keeps the bar hidden.
            callback.onCabCreated(this, toolbar.getMenu());
        }
        return this;
    }

    public MaterialCab setTitleRes(int titleRes, Object... args) {
        title = activity.getString(titleRes, args);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
        return this;
    }

    public Menu getMenu() {
        return toolbar == null ? null : toolbar.getMenu();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Nothing is kept between uses of the bar, so there is nothing to reset; returns this for
     * chaining.
     */
    public MaterialCab reset() {
        // Unlike the library, whose reset puts the title, menu, colors and close icon back to the
        // theme defaults, this stub changes nothing.
        return this;
    }

    /**
     * The callback runs while the bar is still active: a screen that answers by clearing its
     * selection may finish this bar again from its listener, and that inner call is ignored.
     */
    public void finish() {
        if (!active || finishing) {
            return;
        }
        finishing = true;
        if (callback != null) {
            // The value returned by onCabFinished is ignored, so the bar always hides, unlike the
            // library, where a false return keeps it open.
            callback.onCabFinished(this);
        }
        active = false;
        finishing = false;
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return callback != null && callback.onCabItemClicked(item);
    }

    public void saveState(Bundle out) {
        if (out == null) {
            return;
        }
        out.putBoolean(KEY_ACTIVE, active);
        out.putInt(KEY_STUB, stubId);
        out.putInt(KEY_MENU, menuRes);
        out.putInt(KEY_CLOSE, closeDrawableRes);
        out.putCharSequence(KEY_TITLE, title);
        Menu menu = getMenu();
        if (menu != null) {
            boolean[] visible = new boolean[menu.size()];
            for (int i = 0; i < visible.length; i++) {
                visible[i] = menu.getItem(i).isVisible();
            }
            out.putBooleanArray(KEY_VISIBLE_ITEMS, visible);
        }
    }

    /**
     * Returns a started bar as it was saved, or null when the bundle holds no active bar.
     */
    public static MaterialCab restoreState(Bundle in, Activity activity, Callback callback) {
        if (in == null || !in.getBoolean(KEY_ACTIVE, false)) {
            return null;
        }
        MaterialCab cab = new MaterialCab(activity, in.getInt(KEY_STUB));
        cab.title = in.getCharSequence(KEY_TITLE);
        cab.setMenu(in.getInt(KEY_MENU))
                .setCloseDrawableRes(in.getInt(KEY_CLOSE))
                .start(callback);
        boolean[] visible = in.getBooleanArray(KEY_VISIBLE_ITEMS);
        Menu menu = cab.getMenu();
        if (visible != null && menu != null) {
            for (int i = 0; i < visible.length && i < menu.size(); i++) {
                menu.getItem(i).setVisible(visible[i]);
            }
        }
        return cab;
    }

    /**
     * The first bar replaces the ViewStub with a Toolbar under the same id and layout params;
     * later bars find that Toolbar by the id and reuse it.
     */
    private Toolbar findOrCreateToolbar() {
        View view = activity.findViewById(stubId);
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (!(view instanceof ViewStub) || !(view.getParent() instanceof ViewGroup)) {
            throw new IllegalStateException("No ViewStub or Toolbar with the cab's id in the layout");
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeViewInLayout(view);

        Context themed = new ContextThemeWrapper(activity,
                android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        Toolbar bar = new Toolbar(themed);
        bar.setId(stubId);
        TypedValue color = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, color, true)
                && color.type >= TypedValue.TYPE_FIRST_COLOR_INT && color.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            bar.setBackgroundColor(color.data);
        }
        if (params != null) {
            parent.addView(bar, index, params);
        } else {
            parent.addView(bar, index);
        }
        return bar;
    }
}
