package app.map.geometry;

import com.lorvetec.api.geometry.mzEnvelope;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzGeometrySet;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzMultiPoint;
import com.lorvetec.api.geometry.mzMultiPolygon;
import com.lorvetec.api.geometry.mzPath;
import com.lorvetec.api.geometry.mzPoint;
import com.lorvetec.api.geometry.mzPolygon;
import com.lorvetec.api.geometry.mzSpatialAnylize;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiPointGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PointGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Spatial analysis operations.
 */
public class SpatialOperations {

	/**
	 * Splits the first geometry by the second one; an area is reduced to its
	 * exterior ring first.
	 */
	public static List<SpatialGeometry> clipGeometries(SpatialGeometry geom1, SpatialGeometry geom2) {
		SpatialGeometry item1 = geom1;
		SpatialGeometry item2 = geom2;
		
		// The second item is reprojected in place into the first one's reference with no code
		// check, so the caller's geom2 is changed.
		SpatialReference.getTransform(item2.getSpatialReference(), item1.getSpatialReference()).reproject(
				item2);
		
		Object object1 = item1.getGeometry();
		Object object2 = item2.getGeometry();
		
		mzGeometrySet geomSet = null;
		if (object1 instanceof mzGeometry
				&& object2 instanceof mzGeometry) {
			mzGeometry geometry1 = (mzGeometry) object1;
			double tol = geometry1.getTolerance();
			// The splitter is reduced to a boundary line: a polygon becomes its exterior ring, and
			// a multipolygon uses only the exterior ring of its first polygon, so further polygons
			// and all holes are ignored.
			if(object2 instanceof mzPolygon){
				object2 = ((mzPolygon)object2).getExteriorRing();
			}else if(object2 instanceof mzMultiPolygon){
				object2 = ((mzMultiPolygon)object2).getPolygon(0).getExteriorRing();
			}
			geomSet = mzSpatialAnylize.cutGeometries(geometry1, 
					(mzGeometry) object2,tol);
			
		}

		// Null when either item holds no mzGeometry, or when the split gives no set.
		if (geomSet == null){
			return null;
		}
		List<SpatialGeometry> list = new ArrayList<SpatialGeometry>();
		for (int i = 0, l = geomSet.getCount(); i < l; i++) {
			list.add(GeometryUtils.wrap(geomSet.getGeometry(i)));
		}

		return list;
	}

	
  /**
	 * Creates and returns a list of geometries representing area shared by two
	 * areas.
	 * 
	 * @param geom1
	 *            First area to intersect.
	 * @param geom2
	 *            Second area that intersects first.
	 * @return List of geometries representing area shared by the two areas
	 *         passed to the method. The list may be empty.
	 */
	public static List<SpatialGeometry> intersection(SpatialGeometry geom1, SpatialGeometry geom2) {
		List<SpatialGeometry> list = new ArrayList<SpatialGeometry>();
		
		SpatialGeometry item1 = geom1;
		SpatialGeometry item2 = geom2;
		
		// transform geometries if needed
		SpatialReference sr1 = item1
				.getSpatialReference();
		SpatialReference sr2 = item2
				.getSpatialReference();
		// References are compared by code; only on a mismatch is item1 reprojected, in place, into
		// the second one's reference.
		if ((sr1).getCode() != (sr2)
				.getCode()) {
			SpatialReference.getTransform(sr1,sr2).reproject(
					item1);
		}
		
		Object object1 = item1.getGeometry();
		Object object2 = item2.getGeometry();
		
		mzGeometrySet geomSet = null;
		if (object1 instanceof mzGeometry
				&& object2 instanceof mzGeometry) {
			mzGeometry geometry1 = (mzGeometry) object1;
			double tol = geometry1.getTolerance();
			geomSet = mzSpatialAnylize.intersectGeometries(geometry1, 
					(mzGeometry) object2,tol);
			
		}

		if (geomSet == null){
			return list;
		}

		for (int i = 0, l = geomSet.getCount(); i < l; i++) {
			list.add(GeometryUtils.wrap(geomSet.getGeometry(i)));
		}

		return list;
	}

	/**
	 * Returns true if contour1 fully contain contour2.
	 * 
	 * @param geom1
	 *            first contour to analyze
	 * @param geom2
	 *            second contour to analyze
	 * @return true if contour1 fully contain contour2, false otherwise
	 */
	public static boolean contains(SpatialGeometry geom1, SpatialGeometry geom2) {
		// Copies are taken so the reprojection below leaves the caller's items untouched, unlike
		// intersection and union.
		SpatialGeometry item1 = geom1
				.copy();
		SpatialGeometry item2 = geom2
				.copy();

		// transform geometries if needed
		SpatialReference sr1 = item1
				.getSpatialReference();
		SpatialReference sr2 = item2
				.getSpatialReference();
		if ((sr1).getCode() != (sr2)
				.getCode()) {
			SpatialReference.getTransform(sr1,sr2)
					.reproject(item1);
		}

		Object object1 = item1.getGeometry();
		Object object2 = item2.getGeometry();

		boolean result = false;
		if (object1 instanceof mzGeometry
				&& object2 instanceof mzGeometry) {
			mzGeometry geometry1 = (mzGeometry) object1;
			double tol = geometry1.getTolerance();
			result = mzSpatialAnylize.containsGeometries(geometry1, 
					(mzGeometry) object2,tol);
		}

		return result;
	}

	/**
	 * Determines if two contours intersect.
	 * 
	 * @param geom1
	 *            First contour to intersect.
	 * @param geom2
	 *            Second contour to intersect.
	 * @return true if first contour intersects second contour, false otherwise.
	 */
	public static boolean intersects(SpatialGeometry geom1, SpatialGeometry geom2) {
		SpatialGeometry item1 = geom1
				.copy();
		SpatialGeometry item2 = geom2
				.copy();
		SpatialReference sr1 = item1
				.getSpatialReference();
		SpatialReference sr2 = item2
				.getSpatialReference();
		// Always reprojects the copy, even when both references share the same code.
		SpatialReference.getTransform(sr1,sr2)
				.reproject(item1);

		Object object1 = item1.getGeometry();
		Object object2 = item2.getGeometry();

		boolean result = false;
		if (object1 instanceof mzGeometry
				&& object2 instanceof mzGeometry) {
			mzGeometry geometry1 = (mzGeometry) object1;
			double tol = geometry1.getTolerance();
			result = mzSpatialAnylize.intersectsGeometries(geometry1, 
					(mzGeometry) object2,tol);
		}

		return result;
	}

	/**
	 * Unites two areas and returns the resulting single area.
	 * 
	 * @param geom1
	 *            First area in union operation.
	 * @param geom2
	 *            Second area in union operation.
	 * @return area resulting from union of two input areas.
	 */
	public static SpatialGeometry union(SpatialGeometry geom1, SpatialGeometry geom2) {
		SpatialGeometry item1 = geom1;
		SpatialGeometry item2 = geom2;
		SpatialReference sr1 = item1
				.getSpatialReference();
		SpatialReference sr2 = item2
				.getSpatialReference();
		// The caller's geom1 is reprojected in place into geom2's reference.
		SpatialReference.getTransform(sr1,sr2)
				.reproject(item1);

		Object object1 = item1.getGeometry();
		Object object2 = item2.getGeometry();

		// Stays null if either item holds no mzGeometry.
		SpatialGeometry result = null;
		if (object1 instanceof mzGeometry
				&& object2 instanceof mzGeometry) {
			mzGeometry geometry1 = (mzGeometry) object1;
			double tol = geometry1.getTolerance();
			
			result = GeometryUtils.wrap(mzSpatialAnylize.unionGeometries(geometry1, 
					(mzGeometry) object2,tol));
			
		}
		
		return result;
	}

	/**
	 * Simplifies a possibly self-intersecting contour; the simple parts of the
	 * contour are returned in separate list elements.
	 * 
	 * @param geom
	 *            Possibly self-intersecting contour.
	 * @return simplified geometry.
	 */
	public static List<SpatialGeometry> toSimpleParts(SpatialGeometry geom) {
		SpatialGeometry item = geom;
		// The cast throws ClassCastException if the item holds something other than an mzGeometry.
		// A null result gives an empty list.
		mzGeometry result = mzSpatialAnylize.simplifyGeometry((mzGeometry) item.getGeometry());

		ArrayList<SpatialGeometry> geometries = new ArrayList<SpatialGeometry>();
		addGeometryParts(geometries, result);

		return geometries;
	}

	/**
	 * Unites two or more areas and returns the resulting single area.
	 * 
	 * @param geoms
	 *            List of areas in union operation.
	 * @return area resulting from union of the input areas, or null if the
	 *         list is empty.
	 */
	public static SpatialGeometry unionAll(List<SpatialGeometry> geoms) {
		SpatialGeometry result = null;
		// An empty list returns null. Every item is reprojected in place into the first item's
		// reference, including the first one, which maps to itself.
		if(geoms.size() > 0){
			SpatialGeometry item0 = geoms.get(0);
			SpatialReference sr0 = item0.getSpatialReference();

			SpatialGeometry itemI;
			// transform geometries to the reference of the first one
			for (int i = 0, len = geoms.size(); i < len; i++) {
				itemI = geoms.get(i);
				SpatialReference sr1 = itemI.getSpatialReference();
				SpatialReference.getTransform(sr1,sr0)
						.reproject(itemI);
			}
			
			mzGeometrySet geomSet = new mzGeometrySet(true);
			mzGeometry Geom = null;
			Object okej = null;
			// Fallback tolerance, used only if no item holds an mzGeometry. Otherwise the
			// tolerance of the last geometry in the list wins.
			double tol = 0.000000008983153;
			for (int i = 0, len = geoms.size(); i < len; i++) {
				itemI = geoms.get(i);
				okej = itemI.getGeometry();
				if(okej instanceof mzGeometry){
					Geom = (mzGeometry) okej;
					tol = Geom.getTolerance();
					// Clones are added so the union cannot alter the caller's geometries.
					geomSet.add(Geom.clone());
				}
			}
			result = GeometryUtils.wrap(mzSpatialAnylize.polygonTopoUnion(geomSet,tol));
		}
		return result;
	}
	
	/**
	 * Combines the given contour areas with the given hole areas into a single
	 * area.
	 * 
	 * @param geomsContour
	 *            List of contour areas.
	 * @param geomHoles
	 *            List of hole areas.
	 * @return resulting area, or null if both lists are empty.
	 */
	public static SpatialGeometry unionAcross(List<SpatialGeometry> geomsContour, List<SpatialGeometry> geomHoles) {
		SpatialGeometry result = null;
		SpatialReference sr0;
		// The common reference comes from the first contour, or, with no contours, from the first
		// hole.
		if(geomsContour.size() > 0){
			SpatialGeometry item0 = geomsContour.get(0);
			sr0 = item0.getSpatialReference();
		}else if(geomHoles.size() > 0){
			SpatialGeometry item0 = geomHoles.get(0);
			sr0 = item0.getSpatialReference();
		}else{
			return result;
		}
		SpatialGeometry itemI;
		// transform geometries to the common reference
		for (int i = 0, len = geomsContour.size(); i < len; i++) {
			itemI = geomsContour.get(i);
			SpatialReference sr1 = itemI.getSpatialReference();
			SpatialReference.getTransform(sr1,sr0).reproject(itemI);
		}
		for (int i = 0, len = geomHoles.size(); i < len; i++) {
			itemI = geomHoles.get(i);
			SpatialReference sr1 = itemI.getSpatialReference();
			SpatialReference.getTransform(sr1,sr0).reproject(itemI);
		}
		
		mzGeometrySet geomSetContour = new mzGeometrySet(true);
		mzGeometrySet geomSetHoles = new mzGeometrySet(true);
		mzGeometry Geom = null;
		Object okej = null;
		// Fallback used if no contour holds an mzGeometry. Holes never set the tolerance; the last
		// contour's value is used.
		double tol = 0.000000008983153;
		for (int i = 0, len = geomsContour.size(); i < len; i++) {
			itemI = geomsContour.get(i);
			okej = itemI.getGeometry();
			if(okej instanceof mzGeometry){
				Geom = (mzGeometry) okej;
				tol = Geom.getTolerance();
				geomSetContour.add(Geom.clone());
			}
		}
		for (int i = 0, len = geomHoles.size(); i < len; i++) {
			itemI = geomHoles.get(i);
			okej = itemI.getGeometry();
			if(okej instanceof mzGeometry){
				geomSetHoles.add(((mzGeometry) okej).clone());
			}
		}
		result = GeometryUtils.wrap(mzSpatialAnylize.polygonTopoDifference(geomSetContour,geomSetHoles,tol));
		return result;
	}
	
	private static void addGeometryParts(List<SpatialGeometry> geometries,
			mzGeometry masterGeometry) {
		if (geometries == null || masterGeometry == null) {
			return;
		}
		int type = masterGeometry.getGeometryType();

		// Type codes map 6 to polygon, 7 to multipolygon, 3 to path, 5 to multiline, 1 to point
		// and 2 to multipoint. Multi-part areas and lines are split into one entry per part, each
		// with its own srid. Other types add nothing.
		switch (type) {

		case 6:
			geometries.add(new PolygonGeometry(app.geo.projection.SpatialReference.fromCode(masterGeometry.getSrid()),
					(mzPolygon) masterGeometry));
			break;
		case 7:
			mzMultiPolygon multiPolygon = (mzMultiPolygon) masterGeometry;
			int polygonCount = multiPolygon.getPolygonCount();
			for (int i = 0; i < polygonCount; i++) {
				mzPolygon polygon = multiPolygon.getPolygon(i);
				geometries.add(new PolygonGeometry(app.geo.projection.SpatialReference.fromCode( polygon.getSrid()),
						polygon));
			}
			break;
		case 3:
			geometries.add(new PathGeometry(app.geo.projection.SpatialReference.fromCode(masterGeometry.getSrid()),
					(mzPath) masterGeometry));
			break;
		case 5:
			mzMultiLineString multiLine = (mzMultiLineString) masterGeometry;
			int pathCount = multiLine.getPathCount();
			for (int i = 0; i < pathCount; i++) {
				mzPath path = multiLine.getPath(i);
				geometries.add(new PathGeometry(app.geo.projection.SpatialReference.fromCode(path.getSrid()),
						path));
			}
			break;
		case 1:
			geometries.add(new PointGeometry(app.geo.projection.SpatialReference.fromCode(masterGeometry.getSrid()),
					(mzPoint) masterGeometry));
			break;
		case 2:
			geometries.add(new MultiPointGeometry(app.geo.projection.SpatialReference.fromCode(masterGeometry.getSrid()),
					(mzMultiPoint) masterGeometry));
			break;
		default:
			break;
		}
	}

	/**
	 * Determines if contour intersects with given envelope.
	 * 
	 * @param geom
	 *            Geometry to intersect envelope.
	 * @param env
	 *            Envelope to intersect geometry.
	 * @return true if the geometry intersects the envelope, false otherwise.
	 */
	public static boolean intersectsEnvelope(SpatialGeometry geom, Envelope env) {
		SpatialReference sr1 = geom
				.getSpatialReference();
		SpatialReference sr2 = env
				.getSpatialReference();
		// Only the copy is reprojected into the envelope's reference, so geom itself is unchanged.
		SpatialGeometry item = geom
				.copy();

		SpatialReference.getTransform(sr1,sr2)
				.reproject(item);

		Object object1 = item.getGeometry();

		// The envelope is tagged with its own reference code so both operands share one srid.
		mzGeometry envGeom = new mzEnvelope(env.getXMin(), env.getYMin(),
				env.getXMax(), env.getYMax());
		envGeom.setSrid((env.getSpatialReference()).getCode());

		boolean result = false;
		if (object1 instanceof mzGeometry) {
			mzGeometry geometry1 = (mzGeometry) object1;
			double tol = geometry1.getTolerance();
			result = mzSpatialAnylize.intersectsGeometries(geometry1, 
					envGeom,tol);
		}
		return result;
	}

	/**
	 * Merges given area with other areas forming single more complicated object
	 * made of one or more contours and/or one or more holes.
	 * 
	 * @param sourceArea
	 *            Original area to which new areas will be attached.
	 * @param otherAreas
	 *            List of new areas that will be attached to given area.
	 * @param removedIndices
	 *            List of indices of holes of original area that will be removed
	 *            from original area.
	 * @param resultGeometries
	 *            Receives the polygon and multipolygon areas after merging.
	 * @param resultIndices
	 *            Receives the indices of the second group returned by the merge.
	 * @param resultIndices2
	 *            Receives the index lists of the third group returned by the
	 *            merge, split at each -1.
	 */
	public static void buildPolygonTopology(SpatialGeometry sourceArea,
			List<SpatialGeometry> otherAreas,
			List<Integer> removedIndices,
			List<SpatialGeometry> resultGeometries,
			List<Integer> resultIndices, List<ArrayList> resultIndices2) {
		
		if(otherAreas.size() == 0){
			return;
		}
		if(!sourceArea.isValid()){
			return;
		}
		SpatialGeometry item1 = sourceArea;
		SpatialReference sr1 = item1.getSpatialReference();
		SpatialGeometry itemI;
		SpatialReference srI = null;
		if(otherAreas.size() > 0){
			itemI = otherAreas.get(0);
			srI = itemI.getSpatialReference();
		}else{
			srI = sr1;
		}
		// Only when the source and the first other area differ is anything reprojected: the source
		// goes to the first other area's reference, and every other area is brought to that same
		// reference. Note that the source item is changed in place.
		if(!sr1.equals(srI)){
			SpatialReference.getTransform(sr1,srI).reproject(item1);
			// transform geometries if needed
			for (int i = 0, len = otherAreas.size(); i < len; i++) {
				itemI = otherAreas.get(i);
				SpatialReference sri = itemI.getSpatialReference();
				SpatialReference.getTransform(sri,srI).reproject(itemI);
			}
		}
		// These null checks come after the lists and item1 have already been used above, so a null
		// otherAreas fails earlier with NullPointerException.
		if (item1 == null || otherAreas == null || removedIndices == null
				|| resultGeometries == null || resultIndices == null ||resultIndices2 == null)
			return;

		Object object1 = item1.getGeometry();

		mzGeometry firstGeom = null;
		if(object1 instanceof mzGeometry){
			firstGeom = (mzGeometry) object1;
		}
		mzGeometrySet otherGeometries = new mzGeometrySet(true);
		for (int i = 0, len = otherAreas.size(); i < len; i++) {
			itemI = otherAreas.get(i);
			
			Object objectI = null;
			objectI = itemI.getGeometry();
			
			
			if(objectI instanceof mzGeometry) {
				otherGeometries.add(((mzGeometry) objectI).clone());
			}
		}
		
		// otherAreas is known to be non-empty here, so firstRef is always set.
		SpatialReference firstRef = null;
		if(otherAreas.size() > 0){
			firstRef = otherAreas.get(0).getSpatialReference();
		}
		
		int len = removedIndices.size();
		int array[] = new int[len];
		for (int i = 0; i< len; i++ ) {
		    array[i] = removedIndices.get(i);
		}
		int[] returnedIntArray = mzSpatialAnylize.concatenatePolygon(firstGeom,otherGeometries,array);
		
		// A missing array or one shorter than two entries means no merge result; the output lists
		// are left untouched.
		if (returnedIntArray == null || returnedIntArray.length < 2){
			return;
		}
 
		// Reads otherGeometries after concatenatePolygon, so the merged results are whatever that
		// call left in the set. Only polygon (6) and multipolygon (7) parts are kept, each cloned
		// and tagged with the reference of the first other area.
		for (int i = 0, l = otherGeometries.getCount(); i < l; i++) {
			mzGeometry g = otherGeometries.getGeometry(i);
			if (g != null){
				
				Object clonedGeometry = g.clone();
				mzGeometry igeom = null;
				igeom = (mzGeometry)clonedGeometry;
				
				
				switch (g.getGeometryType()){
					case 7:
						resultGeometries.add(new MultiPolygonGeometry(firstRef,(mzMultiPolygon) igeom));
					break;
					case 6:
						resultGeometries.add(new PolygonGeometry(firstRef,(mzPolygon) igeom));
					break;
				}
			}
		}	
		// the returned array holds groups of indices separated by -2
		List<ArrayList> arrayresul = new ArrayList<ArrayList>();
		ArrayList<Integer> pomo = new ArrayList<Integer>();
		// The first element is used as the loop bound, so entries past index returnedIntArray[0]
		// are never read; the first group holds that count itself. A -2 closes a group, and the
		// trailing add keeps the last group even when no -2 follows it.
		len = returnedIntArray[0];
		for (int i = 0; i< len; i++ ) {
			if (returnedIntArray[i] != -2)
				pomo.add(returnedIntArray[i]);
			if (returnedIntArray[i] == -2){
				arrayresul.add(pomo);
				pomo = new ArrayList<Integer>();
			}
		}
		arrayresul.add(pomo);
		
		// Assumes at least three groups were found; with fewer -2 separators, get(1) or get(2)
		// throws IndexOutOfBoundsException.
		for(int i = 0 ; i < arrayresul.get(1).size(); i++)
			resultIndices.add((Integer) arrayresul.get(1).get(i));
		
		List<Integer> indicescom = (List<Integer>)arrayresul.get(2);
		pomo = new ArrayList<Integer>();
		// Entries of the third group are split at each -1; values after the final -1 are dropped,
		// since no add follows the loop.
		for(int i = 0 ; i < indicescom.size(); i++){
			if(indicescom.get(i).intValue() != -1)
				pomo.add(indicescom.get(i));
			if(indicescom.get(i).intValue() == -1){
				resultIndices2.add(pomo);
				pomo = new ArrayList<Integer>();
			}
		}
			
	}

	/**
	 * Returns the given contour itself when it is already simple, otherwise its
	 * simple parts.
	 * 
	 * @param geom
	 *            Possibly self-intersecting contour.
	 * @return list of simple contours.
	 */
	public static List<SpatialGeometry> explodeGeometry(SpatialGeometry geom) {
		List<SpatialGeometry> geometries = new ArrayList<SpatialGeometry>();
		mzGeometry geometry = (mzGeometry) geom.getGeometry();
		// A simple contour is returned as the same item, not a copy. Otherwise its simplified
		// parts are added as separate entries, or nothing if simplification gives null.
		if (geometry.isSimple()) {
			geometries.add(geom);
			return geometries;
		}
		addGeometryParts(geometries, mzSpatialAnylize.simplifyGeometry(geometry));
		return geometries;
	}


	/**
	 * 第一个图形减去第二个图形后剩下的部分，放在列表中；全被减去时列表为空。
	 * unionAcross gets the first as the one contour and the second as the one hole.
	 */
	public static List<SpatialGeometry> subtractGeometries(SpatialGeometry geom1, SpatialGeometry geom2) {
		List<SpatialGeometry> list = new ArrayList<SpatialGeometry>();
		SpatialGeometry rest = unionAcross(Collections.singletonList(geom1), Collections.singletonList(geom2));
		if (rest != null) {
			list.add(rest);
		}
		return list;
	}
}
