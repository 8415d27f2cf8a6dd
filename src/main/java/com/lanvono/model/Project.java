/*
 * Holds one project as read from JSON: archive flag, id, title, theme name and three numbered
 * extra fields, each with an active flag, a title and a disposition string. getColorId turns a
 * theme name into an Android color resource id through a fixed lookup table that the static block
 * builds once. Any name not in the table falls back to grey.
 */
package com.lanvono.model;

import com.lanvono.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Project {

	private static final String COLOR_BLUE = "blue";
	private static final String COLOR_GREEN = "green";
	private static final String COLOR_GREY = "grey";
	private static final String COLOR_ORANGE = "orange";
	private static final String COLOR_PURPLE = "purple";
	private static final String COLOR_RED = "red";
	private static final String COLOR_TEAL = "teal";

	/**
	 * Read-only after class load; because it is wrapped in unmodifiableMap, any put at run time
	 * throws UnsupportedOperationException.
	 */
	private static final Map<String, Integer> COLORS_MAP;

	static {
		Map<String, Integer> colorsMap = new HashMap<String, Integer>();
		colorsMap.put(COLOR_BLUE, R.color.color_project_blue);
		colorsMap.put(COLOR_GREEN, R.color.color_project_green);
		colorsMap.put(COLOR_GREY, R.color.color_project_grey);
		colorsMap.put(COLOR_ORANGE, R.color.color_project_orange);
		colorsMap.put(COLOR_PURPLE, R.color.color_project_purple);
		colorsMap.put(COLOR_RED, R.color.color_project_red);
		colorsMap.put(COLOR_TEAL, R.color.color_project_teal);
		COLORS_MAP = Collections.unmodifiableMap(colorsMap);
	}

	private boolean archived;
	/**
	 * Together with the matching title and disposition fields, describes one of the three numbered
	 * extra fields.
	 */
	private boolean field1Active;
	private boolean field2Active;
	private boolean field3Active;
	private String field1Disposition;
	private String field2Disposition;
	private String field3Disposition;
	private String field1Title;
	private String field2Title;
	private String field3Title;
	private int id;
	/**
	 * Free-form string; only the seven names in COLORS_MAP give a color other than the grey
	 * fallback.
	 */
	private String theme;
	private String title;

	public Project() {
	}

	/**
	 * Sets only the archive flag, id, theme and title; the numbered field flags stay false, and
	 * their titles and dispositions stay null.
	 */
	public Project(boolean archived, int id, String theme, String title) {

		setArchived(archived);
		setId(id);
		setTheme(theme);
		setTitle(title);

	}

	public boolean isArchived() {

		return archived;
	}

	public void setArchived(boolean archived) {

		this.archived = archived;
	}

	public boolean isField1Active() {

		return field1Active;
	}

	public void setField1Active(boolean field1Active) {

		this.field1Active = field1Active;
	}

	public boolean isField2Active() {

		return field2Active;
	}

	public void setField2Active(boolean field2Active) {

		this.field2Active = field2Active;
	}

	public boolean isField3Active() {

		return field3Active;
	}

	public void setField3Active(boolean field3Active) {

		this.field3Active = field3Active;
	}

	public String getField1Disposition() {

		return field1Disposition;
	}

	public void setField1Disposition(String field1Disposition) {

		this.field1Disposition = field1Disposition;
	}

	public String getField2Disposition() {

		return field2Disposition;
	}

	public void setField2Disposition(String field2Disposition) {

		this.field2Disposition = field2Disposition;
	}

	public String getField3Disposition() {

		return field3Disposition;
	}

	public void setField3Disposition(String field3Disposition) {

		this.field3Disposition = field3Disposition;
	}

	public String getField1Title() {

		return field1Title;
	}

	public void setField1Title(String field1Title) {

		this.field1Title = field1Title;
	}

	public String getField2Title() {

		return field2Title;
	}

	public void setField2Title(String field2Title) {

		this.field2Title = field2Title;
	}

	public String getField3Title() {

		return field3Title;
	}

	public void setField3Title(String field3Title) {

		this.field3Title = field3Title;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public String getTheme() {

		return theme;
	}

	public void setTheme(String theme) {

		this.theme = theme;
	}

	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

	/**
	 * Looks the name up in COLORS_MAP and unboxes the hit: "teal" gives
	 * R.color.color_project_teal, while "pink", "Teal" (matching is case-sensitive) or null miss
	 * and give R.color.color_project_grey.
	 */
	public static int getColorId(String colorName) {

		Integer colorId = COLORS_MAP.get(colorName);
		return colorId != null ? colorId : R.color.color_project_grey;

	}
}
