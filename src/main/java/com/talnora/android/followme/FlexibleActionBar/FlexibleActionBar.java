package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionBar system built from modules
 */
public class FlexibleActionBar {

    Listener listener;
    protected ViewGroup actionbarLayout;
    protected Activity activity;
    protected List<ActionBarModule> modules;
    protected boolean visible;
    protected RelativeLayout actionBarContainer;

    /**
     * Constructor
     *
     * @param activity an activity to attach modules to
     */
    public FlexibleActionBar(Activity activity, RelativeLayout actionBarContainer) {
        this.activity = activity;
        this.actionBarContainer = actionBarContainer;
        // A fresh RelativeLayout is used until setLayout replaces it.
        actionbarLayout = new RelativeLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionbarLayout.setLayoutParams(params);

        if (actionBarContainer != null) {
            actionBarContainer.addView(actionbarLayout);
        }
        modules = new ArrayList<ActionBarModule>();
        visible = true;
    }

    /**
     * Sets the container for the current actionbar.
     *
     * @param actionBarContainer a relative layout to display the contents of this actionbar
     */
    public void setActionBarContainer(RelativeLayout actionBarContainer) {
        this.actionBarContainer = actionBarContainer;
        if (actionbarLayout != null) {

            // Remove if currently attached
            if (actionbarLayout.getParent() != null) {
                ViewGroup parent = (ViewGroup) actionbarLayout.getParent();
                // Any earlier parent is cleared first, since a view may only be attached to one
                // container.
                parent.removeView(actionbarLayout);
            }

            // Add in to the current container
            if (actionBarContainer != null) {
                actionBarContainer.addView(actionbarLayout);
            }
        }
    }

    /**
     * Gets the currently set actionbarcontainer
     *
     * @return the actionbar container
     */
    public ViewGroup getActionBarContainer() {
        return actionBarContainer;
    }

    /**
     * Sets clickable of all modules to enabled / disabled
     *
     * @param enabled
     */
    public void setClickable(boolean enabled) {
        for (ActionBarModule module : modules) {
            module.setClickable(enabled);
        }
    }

    /**
     * Inflates the given layout and uses it as the actionbar layout.
     *
     * @param layout the actionbar layout
     */
    public void setLayout(int layout) {
        // The new layout is not attached at inflation time; invalidate adds it to the container.
        actionbarLayout = (ViewGroup) activity.getLayoutInflater().inflate(layout, actionBarContainer, false);

        invalidate();
    }

    /**
     * Sets the background color of the action bar
     *
     * @param color The color to make the background. Example: Color.parseColor("#369");
     */
    public void setBackgroundColor(int color) {
        actionbarLayout.setBackgroundColor(color);
    }


    /**
     * Reinitialize all modules
     */
    public void invalidate() {
        if (actionBarContainer != null) {
            // Wipes the container and the bar, then attaches every module again in list order.
            actionBarContainer.removeAllViews();
            actionBarContainer.addView(actionbarLayout);
            actionbarLayout.removeAllViews();
            for (ActionBarModule module : modules) {
                // Does nothing while there is no container, so modules added before that are
                // attached only on a later invalidate.
                module.onAttach(activity, actionbarLayout);
            }
            if (listener != null) {
                listener.onActionBarAttach();
            }
        }
    }

    /**
     * Adds a module to the end of the set
     *
     * @param module a module to add
     */
    public void addModule(ActionBarModule module) {
        modules.add(module);
        // Attaches only the new module, with no full rebuild, unlike addModule at an index.
        module.onAttach(activity, actionbarLayout);
    }

    /**
     * Adds a module at a given location
     *
     * @param location the location to add the module
     * @param module   the module to add
     */
    public void addModule(int location, ActionBarModule module) {
        modules.add(location, module);
        invalidate();
    }

    /**
     * Registers the listener as an attached listener
     *
     * @param listener an object with event listeners for actionbar attachment events
     */
    public void attach(Listener listener) {
        this.listener = listener;
        // Only one listener is kept; attaching a new one drops the old one without calling its
        // detach.
        listener.onActionBarAttach();
    }

    /**
     * Registers the listener as an attached listener. The location is ignored.
     *
     * @param listener an object with event listeners for actionbar attachment events
     */
    public void attach(int location, Listener listener) {
        this.listener = listener;
        listener.onActionBarAttach();
    }

    /**
     * Registers the last listener as attached.
     *
     * @param listener an object with even listeners for actionbar attachment events
     */
    public void attachLast(Listener listener) {
        attach(listener);
    }

    /**
     * Re-registers the last attached listener
     */
    public void reattachAll() {
        if (listener != null) {
            listener.onActionBarAttach();
        }
    }

    /**
     * Unregisters the provided listener as a listener
     *
     * @param listener a listener calling that it is detaching
     */
    public void detach(Listener listener) {
        if (this.listener == listener) {
            // Here the listener is notified before it is cleared; the index form below clears it
            // first.
            listener.onActionBarDetach();
            this.listener = null;
        }
        //Clear the FlexibleActionBar
        invalidate();
    }

    /**
     * Unregisters the provided listener as a listener. The location is ignored.
     *
     * @param listener a listener calling that it is detaching
     */
    public void detach(int location, Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
            listener.onActionBarDetach();
        }
        //Clear the FlexibleActionBar
        invalidate();
    }

    /**
     * Unregisters the provided listener.
     *
     * @param listener a listener calling that it is detaching
     */
    public void detachLast(Listener listener) {
        detach(listener);
    }

    /**
     * Unregisters all listeners.
     */
    public void detachAll() {
        this.listener = null;
    }

    /**
     * Gets the module at a specific location
     *
     * @param location The location of the module in the link
     */
    public ActionBarModule getModule(int location) {
        // An index out of range gives null rather than an exception.
        return location >= 0 && location <= modules.size() - 1 ? modules.get(location) : null;
    }

    /**
     * Get a module by its named type
     *
     * @param type the ActionBarModule.NAME of the module we want to retrieve
     * @return our module if found or null if it does not exist
     */
    public ActionBarModule getModule(String type) {
        if (modules.size() > 0) {
            for (ActionBarModule module : modules) {
                // A null type throws a NullPointerException here, but only when at least one
                // module exists.
                if (type.equals(module.getName())) {
                    return module;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Removes a module at a specific location
     *
     * @param location The location of the module in the link
     */
    public void removeModule(int location) {
        // removeModule(int) throws for an index out of range, unlike getModule.
        modules.remove(location);
        invalidate();
    }

    /**
     * Removes a specific module
     *
     * @param module The module to remove
     */
    public void removeModule(ActionBarModule module) {
        modules.remove(module);
        invalidate();
    }

    /**
     * Remove all current modules from the actionbar
     */
    public void clearModules() {
        modules.clear();
        invalidate();
    }


    /**
     * Hides/shows the actionbar.
     */
    public void toggleVisibility() {
        if (visible) {
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.GONE);
            }
        } else {
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.VISIBLE);
            }
        }

        // Visibility is tracked by the flag even when there is no container, so show and hide stay
        // in step.
        visible = !visible;
    }

    /**
     * Only show the action bar.
     */

    public void show() {
        if (!visible) {
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.VISIBLE);
            }
            visible = true;
        }
    }

    /**
     * Only hide the action bar.
     */
    public void hide() {
        if (visible) {
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.GONE);
            }
            visible = false;
        }
    }

    public interface Listener {
        void onActionBarAttach();

        void onActionBarDetach();
    }


}
