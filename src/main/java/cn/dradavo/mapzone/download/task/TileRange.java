/*
 * Holds a zoom level, a minimum and maximum X and a maximum Y for a tile block.
 */
package cn.dradavo.mapzone.download.task;

public class TileRange{
	private int level;
	public int minX;
	public int maxX;
	public int maxY;
	public TileRange(int level, int minX, int maxX,int maxY) {
		this.level= level;
		this.minX = minX;
		this.maxX = maxX;
		this.maxY = maxY;
	}
	
	public int getLevel() {
		return this.level;
	}

}
