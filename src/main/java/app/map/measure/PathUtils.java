package app.map.measure;

import android.graphics.Path;
import android.graphics.Rect;

public class PathUtils {
    public static Path buildPath(float[] points, boolean close) {
        Path p = new Path();
        // Points are read as x,y pairs; an odd trailing value is ignored, and an empty array
        // yields an empty path.
        for(int i=0; i<points.length/2; i++){
            float x = points[i*2];
            float y = points[i*2+1];
            if(i==0){
                p.moveTo(x, y);
            }
            else {
                p.lineTo(x, y);
            }
        }
        if(close){
            p.close();
        }
        return p;
    }

    // The second path leaves out segments between two consecutive points that are both near the rect's edge, with
    // their middle near it too (the clip's border): a side that crosses the view from edge to edge stays.
    public static Path[] buildSplitPaths(float[] points, boolean close, Rect rect, float r) {
        Path p1 = new Path();
        Path p2 = new Path();
        boolean lastAtEdge = false;
        for(int i=0; i<points.length/2; i++){
            float x = points[i*2];
            float y = points[i*2+1];
            boolean atEdge = isNearEdge(x, y, rect, r);
            if(i==0){
                p1.moveTo(x, y);
                p2.moveTo(x, y);
            }
            else{
                // Only the second path lifts the pen here, so it stays the same length in points
                // as the first but draws fewer segments.
                if(lastAtEdge && atEdge && isNearEdge((x+points[i*2-2])/2, (y+points[i*2-1])/2, rect, r)){
                    p2.moveTo(x, y);
                }
                else {
                    p2.lineTo(x, y);
                }
                p1.lineTo(x, y);
            }
            // Tracked per point, so the first point's edge state decides whether the second
            // segment is skipped.
            lastAtEdge = atEdge;
        }
        if(close){
            p1.close();
            if(points.length>=2){
                p2.lineTo(points[0], points[1]);
            }
        }
        return new Path[]{p1, p2};
    }

    private static boolean isNearEdge(float x, float y, Rect rect, float r) {
        // The rect is shrunk by r on every side; a point on or outside that inner rect counts as
        // near the edge.
        float l = rect.left+r;
        float t = rect.top+r;
        float right = rect.right-r;
        float bottom = rect.bottom-r;
        return x<=l||y<=t||x>=right||y>=bottom;
    }
}
