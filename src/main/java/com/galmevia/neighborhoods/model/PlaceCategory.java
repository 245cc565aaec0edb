/*
 * One node in the category tree: fixed name, url name, id and icon, a parent link that is null for
 * top-level categories, and a child list filled through addChild after construction.
 */
package com.galmevia.neighborhoods.model;

import java.util.ArrayList;

public class PlaceCategory {
	private final String name;
	private final String urlname;
	private final int id;
	private final PlaceCategory parent;
	private ArrayList<PlaceCategory> children;
	private final String icon;

	public PlaceCategory(String name, String urlname, int id, PlaceCategory parent, String icon) {
		super();
		this.name = name;
		this.urlname = urlname;
		this.id = id;
		this.parent = parent;
		this.children = new ArrayList<PlaceCategory>();
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public String getUrlname() {
		return urlname;
	}

	public int getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public void addChild(PlaceCategory child) {
		children.add(child);
	}

	public PlaceCategory getParent() {
		return parent;
	}

	public final ArrayList<PlaceCategory> getChildren() {
		// Returns the live list rather than a copy, so changes made by callers alter this node's
		// children.
		return children;
	}
}
