/*
 * Holds process-wide popup settings, offsets, scale and a name, as plain fields behind getters and
 * setters. The single instance is created on the first getInstance call, with no locking.
 */
package com.draderio.popup;

public class PopupConfig {

	private static PopupConfig instance;
	
	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * Until set, scale and both offsets read as zero.
	 */
	private double scale = 0;
	
	private String name;
	
	private PopupConfig(){
		
	}
	
	public static PopupConfig getInstance(){
		if(instance == null){
			instance = new PopupConfig();
		}
		return instance;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
	
	public void setYOffset(double yOffset){
		this.yOffset = yOffset;
	}
	
	public double getYOffset(){
		return this.yOffset;
	}
	
	public void setXOffset(double xOffset){
		this.xOffset = xOffset;
	}
	
	public double getXOffset(){
		return this.xOffset;
	}
	
	public void setFactor(float f){
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
