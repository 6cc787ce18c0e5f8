/*
 * Holds the ContentValues rows to insert: a single people row, a single organizations row, and
 * lists of group, phone and method rows. The constructor creates all five empty, so each getter
 * returns an empty container until a setter replaces it. Getters return the fields themselves, so
 * callers fill them in place.
 */
package com.torsavio.android.sync.glue.dao1x;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * This class acts as a container for all the ContentValues we need for android
 * default datastore. There is one ContentValues for each data that needs to be
 * inserted into database.
 */
public class AndroidValues {
	/**
	 * A single row, not a list, unlike the three list fields.
	 */
	private ContentValues peopleValues;
	private ContentValues organizationsValues;
	/**
	 * Each list entry is inserted as its own row. Callers may add to the list returned by the
	 * getter.
	 */
	private List<ContentValues> groupsValuesList;
	private List<ContentValues> phonesValuesList;
	private List<ContentValues> methodsValuesList;

	public AndroidValues() {
		super();
		this.peopleValues = new ContentValues();
		this.organizationsValues = new ContentValues();
		this.groupsValuesList = new ArrayList<ContentValues>();
		this.phonesValuesList = new ArrayList<ContentValues>();
		this.methodsValuesList = new ArrayList<ContentValues>();

	}

	public ContentValues getPeopleValues() {
		return peopleValues;
	}

	public void setPeopleValues(ContentValues peopleValues) {
		this.peopleValues = peopleValues;
	}

	public ContentValues getOrganizationsValues() {
		return organizationsValues;
	}

	public void setOrganizationsValues(ContentValues organizationsValues) {
		this.organizationsValues = organizationsValues;
	}

	public List<ContentValues> getPhonesValuesList() {
		return phonesValuesList;
	}

	/**
	 * The given list reference is stored as is, so later changes the caller makes to it show here.
	 */
	public void setPhonesValuesList(List<ContentValues> phonesValuesList) {
		this.phonesValuesList = phonesValuesList;
	}

	public List<ContentValues> getMethodsValuesList() {
		return methodsValuesList;
	}

	public void setMethodsValuesList(List<ContentValues> methodsValuesList) {
		this.methodsValuesList = methodsValuesList;
	}

	public List<ContentValues> getGroupsValuesList() {
		return groupsValuesList;
	}

	public void setGroupsValuesList(List<ContentValues> groupsValuesList) {
		this.groupsValuesList = groupsValuesList;
	}

}
