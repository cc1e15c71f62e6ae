/*
 * Builds one piece of a composite action bar from a layout resource. onAttach stores the activity
 * and inflates that layout into a container, either the container itself or a descendant found by
 * parentId. The inflated view is kept in moduleView, which setAnchorId, toggleVisibility and
 * getModuleView all rely on, so attach must run before them. Placing the module below another view
 * uses RelativeLayout rules, so the host must produce RelativeLayout params whenever an anchor is
 * set.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * ActionBarModule represents one independent component of the FlexibleActionBar area.
 * 
 * A module inflates its own layout and inserts it into a container ViewGroup in the activity,
 * optionally below an anchor view; subclasses may handle their own height.
 */
public abstract class ActionBarModule {

	protected Context context;
	protected String name;
	protected int layout;
	protected Activity activity;
	/**
	 * Id of a view inside the container that should host the module; null means the container
	 * itself.
	 */
	protected Integer parentId;
	/**
	 * Id of the view this module is placed BELOW; it is set only through setAnchorId.
	 */
	protected Integer anchorId;
	protected boolean clickable = true;
	protected View moduleView;
	/**
	 * Wanted visibility; it is applied on insertion and flipped by toggleVisibility.
	 */
	protected boolean visible;
	

	
	
	public ActionBarModule(Context context, String name, int layout) {
		super();
		this.context = context;
		this.name = name;
		this.layout = layout;
		this.parentId = null;
		this.visible = true;
	}
	
	/**
	 * The int parentId is boxed here, so these overloads always search for a host view, while the
	 * other two leave parentId null.
	 */
	public ActionBarModule(Context context, String name, int layout, int parentId) {
		super();
		this.context = context;
		this.name = name;
		this.layout = layout;
		this.parentId = parentId;
		this.visible = true;
	}

	public ActionBarModule(Context context, String name, int layout, int parentId, boolean vis) {
		super();
		this.context = context;
		this.name = name;
		this.layout = layout;
		this.parentId = parentId;
		this.visible = vis;
	}
	
	public ActionBarModule(Context context, String name, int layout, boolean vis) {
		super();
		this.context = context;
		this.name = name;
		this.layout = layout;
		this.parentId = null;
		this.visible = vis;
	}
	
	/** 
	 * Attaches the module to the activity and adds its view to the given container.
	 * 
	 * @param activity
	 * @param parent
	 */
	public void onAttach(Activity activity, ViewGroup parent) {
		this.activity = activity;
		addToParentView(activity, parent);
	}

	
	/**
	 * Host resolution: a parentId that is null, or that is not found under parent, falls back to
	 * parent itself.
	 */
	public void addToParentView(Activity activity, ViewGroup parent) {
		ViewGroup hostView;
		
		if (parentId != null) {
			hostView = (ViewGroup) parent.findViewById(parentId);
		} else {
			hostView = null;
		}
		if (hostView == null) {
			hostView = parent;
		}
		
		// setup the layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false lets the host build layout params for the root without
		// adding it, so the anchor rule can be added before addView.
		moduleView = inflater.inflate(layout, hostView, false);				
		// modify its dimensions
		if (anchorId != null) {
			RelativeLayout.LayoutParams params;
			if (moduleView.getLayoutParams() != null) {
				// The cast holds only if the host is a RelativeLayout.
				params = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			params.addRule(RelativeLayout.BELOW, anchorId);
			moduleView.setLayoutParams(params);
		}
	
		// actually add this view as a subview of the parent
		hostView.addView(moduleView);
		// Visibility is set after addView; false maps to GONE, so a hidden module takes no space.
		if (visible) {
			moduleView.setVisibility(View.VISIBLE);
		} else {
			moduleView.setVisibility(View.GONE);
		}
	}
	
	public void setAnchorId(int id) {
		this.anchorId = id;
		// If the view is already inserted, the rule is applied at once; before attach the id is
		// only stored, and addToParentView applies it later.
		if (anchorId != null && moduleView != null && moduleView.getParent() != null) {
			RelativeLayout.LayoutParams params;
			if (moduleView.getLayoutParams() != null) {
				params = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			params.addRule(RelativeLayout.BELOW, id);
			moduleView.setLayoutParams(params);
		}
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Needs moduleView, which exists only after addToParentView has run.
	 */
	public void toggleVisibility() {
		if (visible) {
			moduleView.setVisibility(View.GONE);
		} else {
			moduleView.setVisibility(View.VISIBLE);
		}
		visible = !visible;
	}
	
	
	public View getModuleView() {
		return moduleView;
	}


	/**
	 * Does nothing here; subclasses that manage their own height override it.
	 */
	public void setHeight(int h) {
		// for subclass
	}
	
	public void setClickable(boolean click) {
		clickable = click;
	}
}
