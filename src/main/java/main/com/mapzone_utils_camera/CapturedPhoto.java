/*
 * Photo entry whose path is the label given to its NamedItem superclass, with an optional name and
 * a coordinate array from getCoordinates.
 */
package main.com.mapzone_utils_camera;

import main.com.mapzone_utils_camera.model.NamedItem;

public class CapturedPhoto extends NamedItem {

	private double[] coordinates;

	private String name;

	public CapturedPhoto(String title) {
		super(title);
	}

	public double[] getCoordinates() {
		return coordinates;
	}

	public String getPath() {
		return label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
