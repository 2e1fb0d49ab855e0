/*
 * Holds a set of display properties (type, name, tag, check and visibility flags, plus summary,
 * detail, style and other options) and can be carried through a Parcel. Only type, name, checked,
 * visible and tag are written and read back, so the other fields return to their defaults after a
 * parcel round trip.
 */
package cn.dradavo.mapzone.wiget;

import android.os.Parcel;
import android.os.Parcelable;

import app.dataset.geometry.GeometryType;

public class SavedState implements Parcelable {
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other misaligns every later value.
	 */
	public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
		public SavedState createFromParcel(Parcel parcel) {
			SavedState ss = new SavedState();
			ss.type = parcel.readInt();
			ss.name = parcel.readString();
			// Booleans travel as ints, where nonzero means true.
			ss.checked = (parcel.readInt() != 0);
			ss.visible = (parcel.readInt() != 0);
			ss.tag = parcel.readString();
			return ss;
		}

		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	};
	/**
	 * Has no setter, so it is only filled when restoring from a Parcel.
	 */
	private int type;
	private String name;
	private String tag;
	private boolean checked;
	private boolean visible;
	private String summary;
	private String detail;
	private boolean enabled;
	private boolean selectable;
	private boolean locked;
	private GeometryType target;
	private Object style;

	public void  setChecked(boolean selected) {
       this.checked = selected;
	}
	public void setVisible(boolean visible) {
		 this.visible = visible;
	}

	public String getDetail() {
		return this.detail;
	}

	public GeometryType getTarget() {
		return this.target;
	}

	public String getName() {
		return this.name;
	}

	public String getSummary() {
		return this.summary;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only five fields; summary, detail, enabled, selectable, locked, target and style are
	 * not persisted.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeString(this.name);
		dest.writeInt(this.checked ? 1 : 0);
		dest.writeInt(this.visible ? 1 : 0);
		dest.writeString(this.tag);
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTarget(GeometryType target) {
		this.target = target;
	}

	public Object getStyle() {
		return this.style;
	}

	public void setStyle(Object style) {
		this.style = style;
	}
}
