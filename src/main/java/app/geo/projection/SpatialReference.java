/*
 * Describes a coordinate reference system by one integer code, with static helpers that name it,
 * classify it, reduce projected zone codes to their geographic base and reproject coordinates
 * between two systems. Instances come from fromCode, which caches one per code, or from the datum
 * factories such as wgs84(), which build a fresh object on each call; equality compares codes
 * only. Reprojectors live in the shared transforms map under "in->out" keys. getTransform builds
 * missing ones through registerTransform, which stores both directions and copies parameters set
 * for a geographic pair onto each stored pair that reduces to that geographic pair. Mercator
 * conversion and envelope clamping use fixed formulas and bounds.
 */
package app.geo.projection;

import android.util.SparseArray;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;

import java.util.HashMap;
import java.util.Map;

public class SpatialReference{
	/**
	 * Passed to setUseForward on each reprojector that getTransform creates; changing it later
	 * leaves reprojectors already in transforms as they were.
	 */
	private static boolean lonLatOrder = true;  
	/**
	 * Reprojector cache keyed by transformKey, e.g. "4214->4490"; filled by registerTransform and
	 * read by getTransform, findTransformParams and updateInverseTransforms.
	 */
	private static Map<String ,GeometryReprojector> transforms = new HashMap<String ,GeometryReprojector >();
	
	private int code;
	/**
	 * Per-code cache used only by fromCode; the datum factories below do not add to it.
	 */
	private static SparseArray<SpatialReference> instances = new SparseArray<SpatialReference>();
	
	static{
		wgs84();  // 确保默认的一些对象构造出来
	}
	
	/*非公开的，只能通过已有的方法构造实例对象*/
	private SpatialReference(int code){
		this.code = code;
	}
	/**
	 * Mercator bounds apply only to codes 900913 and 3857 (see isMercator); every other code,
	 * including the other Mercator codes listed in nameOf, gets the ±999999999 range.
	 */
	public double getMaxX(){
		return isMercator() ?  20037508.342789  :  999999999.0;
	}
	public double getMinX(){
		return isMercator() ?  -20037508.342789  : -999999999.0;
	}
	public double getMaxY(){
		return isMercator() ?  20037508.342789  :  999999999.0;
	}
	public double getMinY(){
		return isMercator() ?  -20037508.342789  : -999999999.0;
	}
	public static void setLonLatOrder(boolean val){
		lonLatOrder = val;
	}
	/**
	 * Returns the cached reprojector when one exists. Otherwise it takes the parameters already
	 * registered between the two underlying geographic systems (null when there are none), and
	 * registers both directions. Only the new forward reprojector gets setUseForward from
	 * lonLatOrder.
	 */
	public  static GeometryReprojector getTransform(SpatialReference inSR,SpatialReference outSR){
		String key = transformKey(inSR, outSR);
		if(transforms.containsKey(key)){
			return transforms.get(key);
		}
		double[] params = findTransformParams(inSR, outSR);
		registerTransform(inSR, outSR, DatumTransform.EllipsoidTransNull, params);
		GeometryReprojector result = transforms.get(key);
		result.setUseForward(lonLatOrder);
		return result;
	}
	private static String transformKey(SpatialReference source,SpatialReference target){
		// Joins the two codes, e.g. "2401->4326"; compares by code, so distinct instances of one
		// system share a key.
		return String.valueOf(source.getCode()) + "->" + String.valueOf(target.getCode());
	}
	
	/**
	 * 根据传入的比例尺，构造相应比例尺西安80坐标系下的坐标系统
	 * @param scale 比例尺
	 * @param zone  投影带
	 * @param hasLabel 带号
	 * @return 相应比例尺的空间参考系
	 */
	public static SpatialReference xian80Zone(UtmZone scale,int zone,boolean hasLabel){
		// Labelled 3-degree zone 25 gives 2348+25-24 = 2349, which nameOf reads back as zone 25;
		// zones 25 to 45 stay inside the labelled range. Labelled 6-degree zone 13 gives
		// 2326+13-12 = 2327. Any zone type other than 3 or 6 degrees uses the labelled 3-degree
		// formula.
		if(scale==UtmZone.ZoneType3){
			int start = hasLabel? 2348: 2369;
			return fromCode(start+zone-24);
		}
		else if(scale==UtmZone.ZoneType6){
			int start = hasLabel? 2326: 2337;
			return fromCode(start+zone-12);
		}
		// 其他分带类型按3度分带加带号处理
		return fromCode(2348+zone-24);
	}
	/**
	 * Builds a new, uncached instance on each call, so it equals fromCode(4214) by code but is not
	 * the same object; the other datum factories behave the same way.
	 */
	public static SpatialReference beijing54(){
		return new SpatialReference(4214);
	}
	public static SpatialReference cgcs2000(){
		return new SpatialReference(4490);
	}
	/**
	 * Unlike the datum factories, goes through the fromCode cache.
	 */
	public static SpatialReference webMercator(){
		return fromCode(900913);
	}
	public static SpatialReference wgs84(){
		return new SpatialReference(4326);
	}
	public static SpatialReference xian80(){
		return new SpatialReference(4610);
	}
	@Override
	public boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(obj == null){
			return false;
		}
		if(obj instanceof SpatialReference){
			SpatialReference wkid = (SpatialReference)obj;
			// Equality rests on the code alone.
			if(this.getCode() == wkid.getCode()){ // 任何两个WKID相等，就认为是同一个对象
				return true;
			}
		}
		return false;
	}
	public String getName(){
		return CrsCodes.getCrsName(code);
	}
	
	/**
	 * Checks the Mercator codes first, then the four geographic codes, then each zone range; the
	 * ranges do not overlap. Zone numbers come from undoing the factory offset, e.g. 4513-4512+24
	 * = zone 25. Returns null for any code not listed.
	 */
	public static String nameOf(int wkid){
		if(wkid == 3395 || wkid == 900913 || wkid==3857  || wkid==102100 || wkid==102113 || wkid==54004){
			return "世界墨卡托投影坐标系";
		}
		//地理坐标系
		if(wkid == 4326){
			//wgs84
			return "WGS84坐标系 经纬度";
		}
		else if(wkid == 4214){
			//北京	
			return "北京1954坐标系 经纬度";
		}
		else if(wkid == 4610){  
			//西安
			return "西安1980坐标系 经纬度";
		}
		else if(wkid == 4490){
			//cgcs2000
			return "国家2000坐标系 经纬度";
		}
		else if(wkid>2400 && wkid<2422){
    		return "北京54坐标系3度分带" + String.valueOf(wkid-2400+24)+"带(加带号)";
	    }
	    else if(wkid>2421 && wkid<2443){
	    	return "北京54坐标系3度分带" + String.valueOf(wkid-2421+24)+"带(不加带号)";
	    }
	    else if(wkid>21412 && wkid<21424){
	    	return "北京54坐标系6度分带"+ String.valueOf(wkid-21412+12)+"带(加带号)";
	    }
	    else if(wkid>21452 && wkid<21464){
	    	return "北京54坐标系6度分带"+ String.valueOf(wkid-21452+12)+"带(不加带号)";
	    	
	    }
	    else if( wkid>2348 && wkid<2370 ){
	    	return "西安80坐标系3度分带"+ String.valueOf(wkid-2348+24)+"带(加带号)";
	    }
	    else if( wkid>2369 && wkid<2391 ){
	    	return "西安80坐标系3度分带"+ String.valueOf(wkid-2369+24)+"带(不加带号)";
	    	
	    }
	    else if(wkid>2326 && wkid<2338)
	    {
	    	return "西安80坐标系6度分带"+ String.valueOf(wkid-2326+12)+"带(加带号)";
	    	
	    }
	    else if(wkid>2337 && wkid<2349)
	    {
	    	return "西安80坐标系6度分带"+ String.valueOf(wkid-2337+12)+"带(不加带号)";
	    	
	    }
	    else if(wkid>4512 && wkid<4534){
	    	return "国家2000坐标系3度分带"+ String.valueOf(wkid-4512+24)+"带(加带号)";
	    }
	    else if(wkid>4533 && wkid<4555){
	    	
	    	return "国家2000坐标系3度分带"+ String.valueOf(wkid-4533+24)+"带(不加带号)";
	    }
	    else if(wkid>4490 && wkid<4502){
	    	return "国家2000坐标系6度分带"+ String.valueOf(wkid-4490+12)+"带(加带号)";
	    }
	    else if(wkid>4501 && wkid<4513)
	    {
	    	return "国家2000坐标系6度分带"+ String.valueOf(wkid-4501+12)+"带(不加带号)";
	    }
	    else if(wkid>1000022 && wkid<1000044){
	    	return "WGS84高斯投影坐标系3度分带"+ String.valueOf((wkid-1000022+24))+"带(加带号)";
	    }
	    else if(wkid>1000043 && wkid<1000065){
			return "WGS84高斯投影坐标系3度分带"+ String.valueOf((wkid-1000043+24))+"带(不加带号)";
		}
		else if(wkid>1000000 && wkid<1000012){
			return "WGS84高斯投影坐标系6度分带"+ String.valueOf((wkid-1000000+12))+"带(加带号)";
		}
		else if(wkid>1000011 && wkid<1000023){
			return "WGS84高斯投影坐标系6度分带"+ String.valueOf((wkid-1000011+12))+"带(不加带号)";
		}
		else if(wkid == 1000000){
			//北京坐标系
			return "北京地方坐标系";
		}
		return null;
	}
	/**
	 * 根据分带，构造北京54坐标系下的坐标系统
	 * @param scale 比例尺
	 * @param zone  投影带
	 * @param hasLabel 带号,有和没有两中情况。
	 * @return 相应比例尺的空间参考系
	 */
	public static SpatialReference beijing54Zone(UtmZone scale, int zone, boolean hasLabel) {
		// Labelled 3-degree zone 25 gives 2401 and unlabelled gives 2421+25-24 = 2422; labelled
		// 6-degree zone 13 gives 21413.
		if (scale == UtmZone.ZoneType3) {
			int start = hasLabel ? 2400 : 2421;
			return fromCode(start + zone - 24);
		} else if (scale == UtmZone.ZoneType6) {
			int start = hasLabel ? 21412 : 21452;
			return fromCode(start + zone - 12);
		}
		// 其他分带类型按3度分带加带号处理
		return fromCode(2400 + zone - 24);
	}
	
	public int getCode()
	{
		return code;
	}
	/**
	 * isProjected is its exact negation, so any code outside these four counts as projected,
	 * including codes that nameOf does not know.
	 */
	public boolean isGeographic(){
		return (code == 4326) || (code == 4214) || (code == 4610) || (code == 4490);
	}
	/**
	 * True only for the WGS84 geographic code, not for the other three geographic datums.
	 */
	public boolean isLonLat(){
		return code == 4326;
	}
	public boolean isProjected(){
		///投影又和地理之分
		if (code == 4326)
		{
			return false;
		}
		if (code == 4214)
		{
			return false;
		}
		if (code == 4610)
		{
			return false;
		}
		if (code == 4490)
		{
			return false;
		}
		return true;
	}
	public boolean isMercator(){
		return (code == 900913) || (code== 3857);
	}
	/**
	 * Reduces each side to its geographic base and returns the parameters of the reprojector
	 * stored between those bases. Returns null when either side has no known base or when no such
	 * pair is registered. A Mercator input reduces to WGS84 here because isProjected is true for
	 * it.
	 */
	private static double[] findTransformParams(SpatialReference inSR,SpatialReference outSR)
	{
		SpatialReference geoInSR = inSR.isProjected() ? inSR.toGeographic() : inSR ;
		SpatialReference geoOutSR = outSR.isProjected() ? outSR.toGeographic() : outSR;
		double[] result =null;
		if( geoInSR==null || geoOutSR==null){
			return result;
		}
		String key = transformKey(geoInSR, geoOutSR);
        if(transforms.containsKey(key))
        {
            result = transforms.get(key).getParameters();
        }
        return result;
	}
	/**
	 * Classifies a code by the same ranges as nameOf; Mercator codes, geographic codes, code
	 * 1000000 and unknown codes all yield ZoneTypeUnKnow.
	 */
	public static UtmZone zoneTypeOf(int wkid){
		UtmZone zoneType = UtmZone.ZoneTypeUnKnow;
		if(wkid == 3395 || wkid == 900913 || wkid==3857  || wkid==102100 || wkid==102113 || wkid==54004)
		{
			zoneType = UtmZone.ZoneTypeUnKnow;
		}
		//地理坐标系
		else if(wkid == 4326)
		{
			//wgs84
			zoneType = UtmZone.ZoneTypeUnKnow;
		}
		else if(wkid == 4214)
		{
			//北京	
			zoneType = UtmZone.ZoneTypeUnKnow;
		}
		else if(wkid == 4610)
		{  
			//西安
			zoneType = UtmZone.ZoneTypeUnKnow;
		}
		else if(wkid == 4490)
		{
			//cgcs2000
			zoneType = UtmZone.ZoneTypeUnKnow;
		}
		else if(wkid>2400 && wkid<2422)
	    {
			//北京54坐标系3度分带(加带号)
	       zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>2421 && wkid<2443)
	    {
	    	//北京54坐标系3度分带(不加带号)
	       zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>21412 && wkid<21424)
	    {
	    	//北京54坐标系6度分带(加带号)
	       zoneType = UtmZone.ZoneType6;
	    }
	    else if(wkid>21452 && wkid<21464)
	    {	//北京54坐标系6度分带(不加带号)
	       zoneType = UtmZone.ZoneType6;
	    }
	    else if( wkid>2348 && wkid<2370 )
	    {
	    	//西安80坐标系3度分带(加带号)
	        zoneType = UtmZone.ZoneType3;
	    }
	    else if( wkid>2369 && wkid<2391 )
	    {
	    	//西安80坐标系3度分带(不加带号)
	       zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>2326 && wkid<2338)
	    {
	    	//西安80坐标系6度分带(加带号)
	        zoneType = UtmZone.ZoneType6;
	    }
	    else if(wkid>2337 && wkid<2349)
	    {
	    	//西安80坐标系6度分带(不加带号)
	       zoneType = UtmZone.ZoneType6;
	    }
	    else if(wkid>4512 && wkid<4534)
	    {
	    	//国家2000坐标系3度分带(加带号)
	        zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>4533 && wkid<4555)
	    {
	    	//国家2000坐标系3度分带(不加带号)
	         zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>4490 && wkid<4502)
	    {
	    	//国家2000坐标系6度分带(加带号)
	         zoneType = UtmZone.ZoneType6;
	    }
	    else if(wkid>4501 && wkid<4513)
	    {
	    	//国家2000坐标系6度分带(不加带号)
	         zoneType = UtmZone.ZoneType6;
	    }
	    else if(wkid>1000022 && wkid<1000044)
	    {
	    	//WGS84高斯投影坐标系3度分带(加带号)
	        zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>1000043 && wkid<1000065)
	    {
	    	//WGS84高斯投影坐标系3度分带(不加带号)
	        zoneType = UtmZone.ZoneType3;
	    }
	    else if(wkid>1000000 && wkid<1000012)
	    {
	    	//WGS84高斯投影坐标系6度分带(加带号)
	         zoneType = UtmZone.ZoneType6;
	    }
	    else if(wkid>1000011 && wkid<1000023)
	    {
	    	//WGS84高斯投影坐标系6度分带(不加带号)
	         zoneType = UtmZone.ZoneType6;
	    }
		return zoneType;
	}
	/**
	 * 根据传入的比例尺，构造相应比例尺国家2000坐标系下的坐标系统
	 * @param scale 比例尺
	 * @param zone  投影带
	 * @param hasLabel 带号
	 * @return 相应比例尺的空间参考系
	 */
	public static SpatialReference cgcs2000Zone(UtmZone scale,int zone,boolean hasLabel){
		// Labelled 3-degree zone 25 gives 4513; labelled 6-degree zone 13 gives 4491.
		if(scale==UtmZone.ZoneType3){
			int start = hasLabel? 4512: 4533;
			return fromCode(start+zone-24);
		}
		else if(scale==UtmZone.ZoneType6){
			int start = hasLabel? 4490: 4501;
			return fromCode(start+zone-12);
		}
		// 其他分带类型按3度分带加带号处理
		return fromCode(4512+zone-24);
	}
	/**
	 * 根据传入的比例尺，构造相应比例尺的全球投影坐标系
	 * @param scale 比例尺
	 * @param zone  投影带
	 * @param hasLabel 带号
	 * @return 相应比例尺的空间参考系
	 */
	public static SpatialReference wgs84Zone(UtmZone scale,int zone,boolean hasLabel){
		// Labelled 3-degree zone 25 gives 1000023; labelled 6-degree zone 13 gives 1000001, just
		// above 1000000, which nameOf reserves for the local system.
		if(scale==UtmZone.ZoneType3){
			int start = hasLabel? 1000022: 1000043;
			return fromCode(start+zone-24);
		}
		else if(scale==UtmZone.ZoneType6){
			int start = hasLabel? 1000000: 1000011;
			return fromCode(start+zone-12);
		}
		// 其他分带类型按3度分带加带号处理
		return fromCode(1000022+zone-24);
	}

	
	/**
	 * Replaces any existing entries for both directions. parameters may be null: the forward
	 * reprojector is then built with null and the reverse one with seven zeros. More than seven
	 * values overflow invertParams with an ArrayIndexOutOfBoundsException. Each direction is
	 * stored before its propagation pass, because that pass reads it back by key. Always returns
	 * true.
	 */
	public static boolean registerTransform(SpatialReference source,SpatialReference target,DatumTransform ellipseTrans,double[] parameters){
		String key = transformKey(source, target);
		GeometryReprojector transform = new GeometryReprojector(source,target,ellipseTrans,parameters);
		transforms.put(key, transform);
		
		updateInverseTransforms(source, target, parameters, key);
		
		
		// 反向变换使用取反后的参数
		String key2 = transformKey(target, source);
		// The reverse reprojector gets each parameter negated, e.g. a shift of 100 becomes -100.
		double[] invertParams = new double[7];
		if( parameters!=null){
			for(int i=0;i<parameters.length;i++){
				invertParams[i] = -parameters[i];
			}
		}
		transform = new GeometryReprojector(target, source, ellipseTrans, invertParams);
		transforms.put(key2, transform);
		
		updateInverseTransforms(target,source,invertParams,key2);
		
		return true;
	}
	
	/**
	 * Runs only for a geographic-to-geographic pair with non-null parameters. For each stored key
	 * it rebuilds both ends with fromCode. Where at least one end is projected and both ends
	 * reduce to bases matching key, it copies key's parameters into that entry. For example, after
	 * 4214->4490 is registered, an existing 2401->4513 entry takes the same parameters. The loop
	 * changes entries only through setParameters and adds no keys.
	 */
	private static void updateInverseTransforms( SpatialReference source,SpatialReference target,double[] parameters,String key){
		// 如果是大地(角度)坐标系，就应该遍历字典中的每一项，找出相同地理坐标系的 投影/大地坐标系之间的配准参数，并加以更新
		if(source.isGeographic() && target.isGeographic() && parameters!=null ){
			for(String entryKey : transforms.keySet()){
				String[] elems = entryKey.split("->");
				// fromCode also adds each parsed code to the instances cache.
				SpatialReference fromSR = fromCode(Integer.parseInt(elems[0]));
				SpatialReference toSR = fromCode(Integer.parseInt(elems[1]));
				if((fromSR.isProjected() || toSR.isProjected()) && fromSR.toGeographic() != null && toSR.toGeographic() != null){
					// toGeographic can return null for unrecognised codes; such pairs are skipped
					// here, since transformKey would throw when it calls getCode.
					String nkey = transformKey(fromSR.toGeographic(), toSR.toGeographic());
					if(nkey.compareToIgnoreCase(key) == 0){
						transforms.get(entryKey).setParameters(transforms.get(key).getParameters());
					}
				}
			}
		}
	}
	
	
	/**
	 * Spherical Web Mercator. x scales longitude so that 180 maps to 20037508.347892. y is
	 * ln(tan(45° + lat/2)) expressed in degrees, then scaled at 111319.49082162222 metres per
	 * degree, which is 20037508.347892/180. Latitude 0 gives y 0; latitude -90 gives negative
	 * infinity. xy needs room for two values.
	 */
	public static void lonLatToMercator(double lon, double lat,double[] xy) {
		double x = 20037508.347892 * lon / 180.0;
		double y = Math.log(Math.tan((90 + lat) * Math.PI / 360.0)) / (Math.PI / 180.0);
		y = y * 111319.49082162222;
		xy[0] = x;
		xy[1] = y;
	}
	/**
	 * Inverse of lonLatToMercator with the same scale. y is turned back into degrees, then
	 * latitude is 2·atan(e^φ) − π/2 with φ in radians, converted to degrees. So x 20037508.347892,
	 * y 0 gives lon 180, lat 0.
	 */
	public static void mercatorToLonLat(double x, double y,double[] xy) {
		double lon = x / 20037508.347892 * 180.0;
		double lat = y / 20037508.347892 * 180.0;
		lat = 180 / Math.PI
				* (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI
						/ 2);
		xy[0] = lon;
		xy[1] = lat;
	}
	public static void transformInPlace(SpatialReference inputPCS,SpatialReference outputPCS,double[] values){
		// Equal codes return early, which also covers distinct instances of the same system.
		// Otherwise values is overwritten by the reprojector, which may be built on this call.
		if(inputPCS.getCode() == outputPCS.getCode()){
			return;
		}
		getTransform(inputPCS, outputPCS).transformCoordinates(values);
	}
	
	public static void transformPoint(PointGeometry srcPt,PointGeometry result){
		SpatialReference inputPCS  = srcPt.getSpatialReference();
		SpatialReference outputPCS = result.getSpatialReference();
		// Reference comparison: two objects with the same code take this path, where
		// transformInPlace returns early and the coordinates are copied unchanged.
		if(inputPCS != outputPCS){
			double[] coord = new double[]{srcPt.getX(),srcPt.getY()};
			transformInPlace(inputPCS, outputPCS , coord);
			result.setX(coord[0]);
			result.setY(coord[1]);
		}
		else{
			result.setX(srcPt.getX());
			result.setY(srcPt.getY());
		}
	}
	/**
	 * Maps Mercator codes to a new WGS84 instance, the four geographic codes to this object, each
	 * zone range to its datum's factory and 1000000 to Beijing 1954. Returns null for any other
	 * code; findTransformParams and updateInverseTransforms test for that null.
	 */
	public SpatialReference toGeographic(){
		if(isMercator()){
			   return wgs84();
			 }
	    int wkid= code;
		////地理坐标系
		///单独墨卡托工程坐标系拿下出来了
		if (wkid == 3395 || wkid == 900913 || wkid==3857  || wkid==102100 || wkid==102113 || wkid==54004)
		{
			return SpatialReference.wgs84();
		}
		if (wkid == 4326)
		{
			//wgs84
			return this;
		}
		if (wkid == 4214)
		{
			//北京	
			return this;
		}
		if (wkid == 4610)
		{   
			//西安
			return this;
		}
		if (wkid == 4490)
		{
			//cgcs2000
			return this;
		}
	    ///投影
		if (wkid > 2400 && wkid < 2422)
		{
		   String tempStr = "北京54坐标系3度分带" + String.valueOf(wkid - 2400+24)+"带(加带号)";
		   //北京54坐标系
		   return SpatialReference.beijing54();
		}
		else if (wkid > 2421 && wkid < 2443) 
		{
		   String tempStr = "北京54坐标系3度分带" + String.valueOf(wkid - 2421+24)+"带(不加带号)";
		   //北京54坐标系
		   return SpatialReference.beijing54();
		}
		else if (wkid > 21412 && wkid < 21424) 
		{
		   String tempStr = "北京54坐标系6度分带" + String.valueOf(wkid - 21412+12)+"带(加带号)";
		   //北京54坐标系
		   return SpatialReference.beijing54();
		}
		else if (wkid > 21452 && wkid < 21464) {
		   String tempStr = "北京54坐标系6度分带" + String.valueOf(wkid - 21452+12)+"带(不加带号)";
		   //北京54坐标系
		   return SpatialReference.beijing54();
		}
		else if (wkid > 2348 && wkid < 2370) {
		   String tempStr = "西安80坐标系3度分带" + String.valueOf(wkid - 2348+24)+"带(加带号)";
		   //西安80坐标系
		   return SpatialReference.xian80();
		}
		else if (wkid > 2369 && wkid < 2391) {
		   String tempStr = "西安80坐标系3度分带" + String.valueOf(wkid - 2369+24)+"带(不加带号)";
		   //西安80坐标系
		   return SpatialReference.xian80();
		}
		else if (wkid > 2326 && wkid < 2338) {
		   String tempStr = "西安80坐标系6度分带" + String.valueOf(wkid - 2326+12)+"带(加带号)";
		   //西安80坐标系
		   return SpatialReference.xian80();
		}
		else if (wkid > 2337 && wkid < 2349) {
		   String tempStr = "西安80坐标系6度分带" + String.valueOf(wkid - 2337+12)+"带(不加带号)";
		   //西安80坐标系
		   return SpatialReference.xian80();
		}
		else if (wkid > 4512 && wkid < 4534){
		   String tempStr = "国家2000坐标系3度分带" + String.valueOf(wkid - 4512+24)+"带(加带号)";
		   //国家2000坐标系
		   return SpatialReference.cgcs2000();
		}
		else if (wkid > 4533 && wkid < 4555) {
		   String tempStr = "国家2000坐标系3度分带" + String.valueOf(wkid - 4533+24)+"带(不加带号)";
		   //国家2000坐标系
		   return SpatialReference.cgcs2000();
		}
		else if (wkid > 4490 && wkid < 4502) {
		   String tempStr = "国家2000坐标系6度分带" + String.valueOf(wkid - 4490+12)+"带(加带号)";
		   //国家2000坐标系
		   return SpatialReference.cgcs2000();
		}
		else if(wkid>4501 && wkid<4513){
		   String tempStr = "国家2000坐标系6度分带" + String.valueOf(wkid - 4501+12)+"带(不加带号)";
		   //国家2000坐标系
		   return SpatialReference.cgcs2000();
		}
		else if(wkid>1000022 && wkid<1000044){
		    String tempStr = "WGS84高斯投影坐标系3度分带"+ String.valueOf((wkid-1000022+24))+"带(加带号)";
			//WGS84高斯投影坐标系
			return SpatialReference.wgs84();
		}
		else if(wkid>1000043 && wkid<1000065){
		    String tempStr = "WGS84高斯投影坐标系3度分带"+ String.valueOf((wkid-1000043+24))+"带(不加带号)";
			//WGS84高斯投影坐标系
			return SpatialReference.wgs84();
		}
		else if(wkid>1000000 && wkid<1000012){
		    String tempStr = "WGS84高斯投影坐标系6度分带"+ String.valueOf((wkid-1000000+12))+"带(加带号)";
			//WGS84高斯投影坐标系
			return SpatialReference.wgs84();
		}
		else if(wkid>1000011 && wkid<1000023){
		    String tempStr = "WGS84高斯投影坐标系6度分带"+ String.valueOf((wkid-1000011+12))+"带(不加带号)";
			//WGS84高斯投影坐标系
			return SpatialReference.wgs84();
		}
		else if (wkid == 1000000) {
		   //北京坐标系
		   return SpatialReference.beijing54();
		}
		return null;
	}
	   	
	/**
	 * Returns the one cached instance for each code, creating it on first request; accepts any
	 * integer, including codes that no other method recognises.
	 */
	public static SpatialReference fromCode(int epsgCode){
		SpatialReference tmp = instances.get(epsgCode);
		if(tmp != null){
			return tmp;
		}
		tmp = new SpatialReference(epsgCode);
		instances.put(epsgCode, tmp);
		return tmp;
	}

	/**
	 * Only the top-left (xmin, ymax) and bottom-right (xmax, ymin) corners are reprojected. The
	 * new envelope is built from the first corner's x, the second corner's x, the second corner's
	 * y and the first corner's y.
	 */
	public static Envelope transformEnvelope(SpatialReference in, SpatialReference out, Envelope src) {
		PointGeometry ipt1 = new PointGeometry(in, src.getXMin(), src.getYMax());
		PointGeometry ipt2 = new PointGeometry(in, src.getXMax(), src.getYMin());
		PointGeometry opt1 = new PointGeometry(out, 0, 0);
		PointGeometry opt2 = new PointGeometry(out, 0, 0);

		SpatialReference.transformPoint(ipt1, opt1);
		SpatialReference.transformPoint(ipt2, opt2);
        return new Envelope(out,opt1.getX(),opt2.getX(),opt2.getY(),opt1.getY());
	}

	public static SpatialReference zoneFor(SpatialReference srcSr, double coord, UtmZone zoneType, boolean labelled) {
		// Derives the zone number from a longitude. For 3-degree zones, 117 gives (int)(115.5)/3 +
		// 1 = 38 + 1 = 39; for any other type it gives (int)117/6 + 1 = 20. The cast truncates
		// toward zero before the integer division.
		int zone = zoneType == UtmZone.ZoneType3 ? ((int)(coord-1.5)/3) : ((int)coord/6);
		zone = zone+1;

		// Only the four geographic codes have zone families; any other source system is returned
		// unchanged.
		switch (srcSr.getCode()){
			case 4214:
				return SpatialReference.beijing54Zone(zoneType, zone, labelled);
			case 4326:
				return SpatialReference.wgs84Zone(zoneType, zone, labelled);
			case 4490:
				return SpatialReference.cgcs2000Zone(zoneType, zone, labelled);
			case 4610:
				return SpatialReference.xian80Zone(zoneType, zone, labelled);
		}

		return srcSr;
	}

	/**
	 * Edits env in place, and only for geographic systems and Mercator codes 900913 and 3857. A
	 * value outside its range is replaced by a fixed bound chosen by which edge it is, not by the
	 * side it overshoots: an xmax of -200 becomes 180, and a ymin of 95 becomes -90.
	 */
	public void clampEnvelope(Envelope env){
		double x1 = env.getXMin();
		double x2 = env.getXMax();
		double y1 = env.getYMin();
		double y2 = env.getYMax();
		if (this.isGeographic()){
			if ((x2 < -180) || (x2 > 180)){
				x2 = 180;
			}
			if ((y1 < -90) || (y1 > 90)){
				y1 = -90;
			}
			if ((y2 < -90) || (y2 > 90)){
				y2 = 90;
			}
			if ((x1 < -180) || (x1 > 180)){
				x1 = -180;
			}
			env.setXMin(x1);
			env.setXMax(x2);
			env.setYMin(y1);
			env.setYMax(y2);
		}
		else if (this.isMercator()){
			if ((x2 < -20037508.342789) || (x2 > 20037508.342789)){
				x2 = 20037508.342789;
			}
			if ((y1 < -20037508.342789) || (y1 > 20037508.342789)){
				y1 = -20037508.342789;
			}
			if ((y2 < -20037508.342789) || (y2 > 20037508.342789)){
				y2 = 20037508.342789;
			}
			if ((x1 < -20037508.342789) || (x1 > 20037508.342789)){
				x1 = -20037508.342789;
			}
			env.setXMin(x1);
			env.setXMax(x2);
			env.setYMin(y1);
			env.setYMax(y2);
		}
	}
}
