/*
 * Stand-in for the maker's spatial relation and topology libraries (libmzspatialrelation,
 * libtopolib, libmzLayerCmps): clip, thinning, label points and the mzSpatialAnylize operations,
 * done with GEOS (Debian libgeos-dev).
 */
#include "mz.h"
#include <geos_c.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

static GEOSContextHandle_t gctx;
static pthread_mutex_t gmu = PTHREAD_MUTEX_INITIALIZER;

/* GEOS contexts are not shared between threads: every use holds the lock */
static GEOSContextHandle_t lock(void)
{
	pthread_mutex_lock(&gmu);
	if (!gctx)
		gctx = GEOS_init_r();
	return gctx;
}

static void unlock(void) { pthread_mutex_unlock(&gmu); }

static GEOSCoordSequence *seq(GEOSContextHandle_t c, const Geom *g, int close)
{
	int n = g->n, add = close && n > 0 && (g->xy[0] != g->xy[2 * n - 2] || g->xy[1] != g->xy[2 * n - 1]);
	GEOSCoordSequence *s = GEOSCoordSeq_create_r(c, n + add, 2);
	for (int i = 0; i < n + add; i++) {
		int k = i < n ? i : 0;
		GEOSCoordSeq_setXY_r(c, s, i, g->xy[2 * k], g->xy[2 * k + 1]);
	}
	return s;
}

static GEOSGeometry *to_geos(GEOSContextHandle_t c, const Geom *g)
{
	GEOSGeometry **parts;
	GEOSGeometry *r = NULL;
	int n = 0;
	switch (g->type) {
	case G_POINT:
		return g->n ? GEOSGeom_createPoint_r(c, seq(c, g, 0)) : GEOSGeom_createEmptyPoint_r(c);
	case G_PATH:
		return GEOSGeom_createLineString_r(c, seq(c, g, 0));
	case G_RING:
		return g->n >= 3 ? GEOSGeom_createLinearRing_r(c, seq(c, g, 1)) : GEOSGeom_createLineString_r(c, seq(c, g, 0));
	case G_ENV:
		return GEOSGeom_createRectangle_r(c, g->xy[0], g->xy[1], g->xy[2], g->xy[3]);
	case G_POLY: {
		if (!g->np || g->parts[0]->n < 3)
			return GEOSGeom_createEmptyPolygon_r(c);
		GEOSGeometry *shell = GEOSGeom_createLinearRing_r(c, seq(c, g->parts[0], 1));
		GEOSGeometry **holes = malloc(sizeof(void *) * g->np);
		for (int i = 1; i < g->np; i++)
			if (g->parts[i]->n >= 3)
				holes[n++] = GEOSGeom_createLinearRing_r(c, seq(c, g->parts[i], 1));
		r = GEOSGeom_createPolygon_r(c, shell, holes, n);
		free(holes);
		return r;
	}
	case G_MPOINT:
		parts = malloc(sizeof(void *) * (g->n + 1));
		for (int i = 0; i < g->n; i++) {
			GEOSCoordSequence *s = GEOSCoordSeq_create_r(c, 1, 2);
			GEOSCoordSeq_setXY_r(c, s, 0, g->xy[2 * i], g->xy[2 * i + 1]);
			parts[n++] = GEOSGeom_createPoint_r(c, s);
		}
		r = GEOSGeom_createCollection_r(c, GEOS_MULTIPOINT, parts, n);
		free(parts);
		return r;
	default:
		parts = malloc(sizeof(void *) * (g->np + 1));
		for (int i = 0; i < g->np; i++)
			parts[n++] = to_geos(c, g->parts[i]);
		r = GEOSGeom_createCollection_r(c, g->type == G_MLINE ? GEOS_MULTILINESTRING : g->type == G_MPOLY ? GEOS_MULTIPOLYGON : GEOS_GEOMETRYCOLLECTION, parts, n);
		free(parts);
		return r;
	}
}

static void add_seq(GEOSContextHandle_t c, Geom *g, const GEOSCoordSequence *s)
{
	unsigned int n = 0;
	double x, y;
	GEOSCoordSeq_getSize_r(c, s, &n);
	for (unsigned int i = 0; i < n; i++) {
		GEOSCoordSeq_getXY_r(c, s, i, &x, &y);
		geom_add_xy(g, x, y);
	}
}

static Geom *from_geos(GEOSContextHandle_t c, const GEOSGeometry *gg, int srid)
{
	static const int types[] = { G_POINT, G_PATH, G_RING, G_POLY, G_MPOINT, G_MLINE, G_MPOLY, G_SET };
	int t = GEOSGeomTypeId_r(c, gg);
	if (t < 0 || t > 7)
		return NULL;
	Geom *g = geom_new(types[t]);
	g->srid = srid;
	if (t <= 2) {
		add_seq(c, g, GEOSGeom_getCoordSeq_r(c, gg));
	} else if (t == 3) {
		if (!GEOSisEmpty_r(c, gg)) {
			geom_add_part(g, from_geos(c, GEOSGetExteriorRing_r(c, gg), srid));
			for (int i = 0, n = GEOSGetNumInteriorRings_r(c, gg); i < n; i++)
				geom_add_part(g, from_geos(c, GEOSGetInteriorRingN_r(c, gg, i), srid));
		}
	} else {
		for (int i = 0, n = GEOSGetNumGeometries_r(c, gg); i < n; i++) {
			Geom *p = from_geos(c, GEOSGetGeometryN_r(c, gg, i), srid);
			if (t == 4) {
				if (p->n)
					geom_add_xy(g, p->xy[0], p->xy[1]);
				geom_free(p);
			} else {
				geom_add_part(g, p);
			}
		}
	}
	return g;
}

/* a mixed collection becomes the multi geometry of its highest dimension parts */
static Geom *collapse(Geom *g)
{
	if (g->type != G_SET)
		return g;
	int best = 0;
	for (int i = 0; i < g->np; i++) {
		int t = g->parts[i]->type, d = t == G_POLY || t == G_MPOLY ? 3 : t == G_PATH || t == G_RING || t == G_MLINE ? 2 : 1;
		if (d > best)
			best = d;
	}
	Geom *m = geom_new(best == 3 ? G_MPOLY : best == 2 ? G_MLINE : G_MPOINT);
	m->srid = g->srid;
	for (int i = 0; i < g->np; i++) {
		Geom *p = g->parts[i];
		if (p->type == G_MPOLY || p->type == G_MLINE || p->type == G_MPOINT) {
			if (p->type == m->type) {
				for (int j = 0; j < p->np; j++)
					geom_add_part(m, geom_clone(p->parts[j]));
				for (int j = 0; j < p->n; j++)
					geom_add_xy(m, p->xy[2 * j], p->xy[2 * j + 1]);
			}
		} else if (best == 3 && p->type == G_POLY) {
			geom_add_part(m, geom_clone(p));
		} else if (best == 2 && (p->type == G_PATH || p->type == G_RING)) {
			Geom *l = geom_clone(p);
			l->type = G_PATH;
			geom_add_part(m, l);
		} else if (best == 1 && p->type == G_POINT && p->n) {
			geom_add_xy(m, p->xy[0], p->xy[1]);
		}
	}
	geom_free(g);
	return m;
}

/* a result handed back as one geometry: NULL for an empty result */
static Geom *result(GEOSContextHandle_t c, GEOSGeometry *r, int srid)
{
	Geom *g = NULL;
	if (r && !GEOSisEmpty_r(c, r))
		g = collapse(from_geos(c, r, srid));
	if (r)
		GEOSGeom_destroy_r(c, r);
	return g;
}

/* a result handed back as a set of its parts */
static Geom *result_set(GEOSContextHandle_t c, GEOSGeometry *r, int srid)
{
	Geom *set = NULL;
	if (r && !GEOSisEmpty_r(c, r)) {
		set = geom_new(G_SET);
		set->srid = srid;
		for (int i = 0, n = GEOSGetNumGeometries_r(c, r); i < n; i++)
			geom_add_part(set, collapse(from_geos(c, GEOSGetGeometryN_r(c, r, i), srid)));
	}
	if (r)
		GEOSGeom_destroy_r(c, r);
	return set;
}

Geom *geom_from_wkt(const char *wkt)
{
	GEOSContextHandle_t c = lock();
	GEOSWKTReader *rd = GEOSWKTReader_create_r(c);
	GEOSGeometry *gg = GEOSWKTReader_read_r(c, rd, wkt);
	GEOSWKTReader_destroy_r(c, rd);
	Geom *g = result(c, gg, 0);
	unlock();
	return g;
}

#define GJ(cls, m) JNICALL Java_com_lorvetec_api_geometry_##cls##_##m

JNIEXPORT jint GJ(mzGeometry, mzGeometry_1IsSimple)(JNIEnv *e, jclass k, jlong h)
{
	Geom *g = geom_of(h);
	if (!g)
		return 0;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *gg = to_geos(c, g);
	int ok = GEOSisValid_r(c, gg) == 1;
	GEOSGeom_destroy_r(c, gg);
	unlock();
	return ok;
}

JNIEXPORT jlong GJ(mzGeoClip, mzGeoClip_1GeoClip)(JNIEnv *e, jclass k, jlong h, jlong he)
{
	Geom *g = geom_of(h), *env = geom_of(he);
	if (!g || !env)
		return 0;
	double b[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY };
	geom_bounds(env, b);
	GEOSContextHandle_t c = lock();
	GEOSGeometry *gg = to_geos(c, g);
	Geom *r = result(c, GEOSClipByRect_r(c, gg, b[0], b[1], b[2], b[3]), g->srid);
	GEOSGeom_destroy_r(c, gg);
	unlock();
	return H(r);
}

/* drops vertices nearer than dist to the last kept one; a ring left with fewer than four stays whole */
static void thin(Geom *g, double dist)
{
	if ((g->type == G_PATH || g->type == G_RING) && g->n > 2) {
		double *xy = malloc(sizeof(double) * 2 * g->n);
		int k = 1;
		xy[0] = g->xy[0];
		xy[1] = g->xy[1];
		for (int i = 1; i < g->n - 1; i++)
			if (hypot(g->xy[2 * i] - xy[2 * k - 2], g->xy[2 * i + 1] - xy[2 * k - 1]) >= dist) {
				xy[2 * k] = g->xy[2 * i];
				xy[2 * k + 1] = g->xy[2 * i + 1];
				k++;
			}
		xy[2 * k] = g->xy[2 * g->n - 2];
		xy[2 * k + 1] = g->xy[2 * g->n - 1];
		k++;
		if (g->type == G_PATH || k >= 4) {
			memcpy(g->xy, xy, sizeof(double) * 2 * k);
			g->n = k;
		}
		free(xy);
	}
	for (int i = 0; i < g->np; i++)
		thin(g->parts[i], dist);
}

JNIEXPORT void GJ(mzGeoExtract, mzGeoExtract_1GeoExtract)(JNIEnv *e, jclass k, jlong h, jdouble dist, jdouble ang)
{
	Geom *g = geom_of(h);
	if (g && dist > 0)
		thin(g, dist);
}

/* label point: inside an area, halfway along a line, the point itself */
JNIEXPORT jlong GJ(mzLabelPosition, mzLabelPosition_1Create)(JNIEnv *e, jobject o) { return H(geom_new(G_POINT)); }
JNIEXPORT void GJ(mzLabelPosition, mzLabelPosition_1SetScanMethod)(JNIEnv *e, jobject o, jlong h, jshort m, jdouble x, jdouble y) { }
JNIEXPORT jlong GJ(mzLabelPosition, mzLabelPosition_1GetLabelPoint)(JNIEnv *e, jobject o, jlong h, jlong hg)
{
	Geom *g = geom_of(hg);
	if (!g || geom_point_count(g) == 0)
		return 0;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *gg = to_geos(c, g), *p;
	int t = g->type;
	if (t == G_PATH || t == G_MLINE || t == G_RING)
		p = GEOSInterpolateNormalized_r(c, t == G_MLINE ? GEOSGetGeometryN_r(c, gg, 0) : gg, 0.5);
	else
		p = GEOSPointOnSurface_r(c, gg);
	Geom *r = result(c, p, g->srid);
	GEOSGeom_destroy_r(c, gg);
	unlock();
	return H(r);
}

/* ---------- mzSpatialAnylize ---------- */

#define SA(m) JNICALL Java_com_lorvetec_api_geometry_mzSpatialAnylize_mzSpatialAnylize_1##m

typedef GEOSGeometry *(*binop)(GEOSContextHandle_t, const GEOSGeometry *, const GEOSGeometry *);

static Geom *binary(jlong h1, jlong h2, binop op, int asSet)
{
	Geom *a = geom_of(h1), *b = geom_of(h2);
	if (!a || !b)
		return NULL;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *ga = to_geos(c, a), *gb = to_geos(c, b);
	GEOSGeometry *r = op(c, ga, gb);
	Geom *g = asSet ? result_set(c, r, a->srid) : result(c, r, a->srid);
	GEOSGeom_destroy_r(c, ga);
	GEOSGeom_destroy_r(c, gb);
	unlock();
	return g;
}

static int relate(jlong h1, jlong h2, char (*op)(GEOSContextHandle_t, const GEOSGeometry *, const GEOSGeometry *))
{
	Geom *a = geom_of(h1), *b = geom_of(h2);
	if (!a || !b)
		return 0;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *ga = to_geos(c, a), *gb = to_geos(c, b);
	int r = op(c, ga, gb) == 1;
	GEOSGeom_destroy_r(c, ga);
	GEOSGeom_destroy_r(c, gb);
	unlock();
	return r;
}

JNIEXPORT jlong SA(Intersect)(JNIEnv *e, jclass k, jlong a, jlong b, jdouble tol) { return H(binary(a, b, GEOSIntersection_r, 1)); }
JNIEXPORT jlong SA(Union)(JNIEnv *e, jclass k, jlong a, jlong b, jdouble tol) { return H(binary(a, b, GEOSUnion_r, 0)); }
JNIEXPORT jint SA(IsContains)(JNIEnv *e, jclass k, jlong a, jlong b, jdouble tol) { return relate(a, b, GEOSContains_r); }
/* the interiors meet: polygons that only share an edge or a corner don't intersect (the callers take what
 * intersects a feature as overlapping it: a reshape clears it, an attribute fill reads it) */
static char interiors_meet(GEOSContextHandle_t c, const GEOSGeometry *a, const GEOSGeometry *b)
{
	return GEOSRelatePattern_r(c, a, b, "T********");
}

JNIEXPORT jint SA(IsIntersect)(JNIEnv *e, jclass k, jlong a, jlong b, jdouble tol) { return relate(a, b, interiors_meet); }

JNIEXPORT jlong SA(Simplify)(JNIEnv *e, jclass k, jlong h)
{
	Geom *g = geom_of(h);
	if (!g)
		return 0;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *gg = to_geos(c, g);
	Geom *r = result(c, GEOSMakeValid_r(c, gg), g->srid);
	GEOSGeom_destroy_r(c, gg);
	unlock();
	return H(r);
}

static GEOSGeometry *union_of_set(GEOSContextHandle_t c, Geom *set)
{
	GEOSGeometry *coll = to_geos(c, set);
	GEOSGeometry *u = GEOSUnaryUnion_r(c, coll);
	GEOSGeom_destroy_r(c, coll);
	return u;
}

JNIEXPORT jlong SA(PolygonTopoUnion)(JNIEnv *e, jclass k, jlong hs, jdouble tol)
{
	Geom *s = geom_of(hs);
	if (!s || !s->np)
		return 0;
	GEOSContextHandle_t c = lock();
	Geom *r = result(c, union_of_set(c, s), s->parts[0]->srid);
	unlock();
	return H(r);
}

JNIEXPORT jlong SA(PolygonTopoDifference)(JNIEnv *e, jclass k, jlong ha, jlong hb, jdouble tol)
{
	Geom *a = geom_of(ha), *b = geom_of(hb);
	if (!a || !b || !a->np)
		return 0;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *ua = union_of_set(c, a), *ub = union_of_set(c, b);
	Geom *r = result(c, GEOSDifference_r(c, ua, ub), a->parts[0]->srid);
	GEOSGeom_destroy_r(c, ua);
	GEOSGeom_destroy_r(c, ub);
	unlock();
	return H(r);
}

/* splits a path where the cutter crosses it */
static void cut_path(GEOSContextHandle_t c, const Geom *p, const GEOSGeometry *cutter, Geom *out)
{
	Geom *cur = geom_new(G_PATH);
	for (int i = 0; i + 1 < p->n; i++) {
		double x0 = p->xy[2 * i], y0 = p->xy[2 * i + 1], x1 = p->xy[2 * i + 2], y1 = p->xy[2 * i + 3];
		geom_add_xy(cur, x0, y0);
		GEOSCoordSequence *s = GEOSCoordSeq_create_r(c, 2, 2);
		GEOSCoordSeq_setXY_r(c, s, 0, x0, y0);
		GEOSCoordSeq_setXY_r(c, s, 1, x1, y1);
		GEOSGeometry *seg = GEOSGeom_createLineString_r(c, s);
		GEOSGeometry *x = GEOSIntersection_r(c, seg, cutter);
		double ts[64];
		int nt = 0;
		for (int j = 0, n = x ? GEOSGetNumGeometries_r(c, x) : 0; j < n && nt < 64; j++) {
			const GEOSGeometry *pt = GEOSGetGeometryN_r(c, x, j);
			double px, py, len = hypot(x1 - x0, y1 - y0);
			if (GEOSGeomTypeId_r(c, pt) != GEOS_POINT || len == 0)
				continue;
			GEOSGeomGetX_r(c, pt, &px);
			GEOSGeomGetY_r(c, pt, &py);
			double t = ((px - x0) * (x1 - x0) + (py - y0) * (y1 - y0)) / (len * len);
			if (t > 0 && (t < 1 || i + 2 < p->n))
				ts[nt++] = t;
		}
		for (int a = 1; a < nt; a++)
			for (int b = a; b > 0 && ts[b] < ts[b - 1]; b--) {
				double t = ts[b]; ts[b] = ts[b - 1]; ts[b - 1] = t;
			}
		for (int j = 0; j < nt; j++) {
			if (ts[j] >= 1)
				continue;
			double px = x0 + ts[j] * (x1 - x0), py = y0 + ts[j] * (y1 - y0);
			geom_add_xy(cur, px, py);
			geom_add_part(out, cur);
			cur = geom_new(G_PATH);
			geom_add_xy(cur, px, py);
		}
		if (x)
			GEOSGeom_destroy_r(c, x);
		GEOSGeom_destroy_r(c, seg);
	}
	if (p->n)
		geom_add_xy(cur, p->xy[2 * p->n - 2], p->xy[2 * p->n - 1]);
	if (cur->n >= 2)
		geom_add_part(out, cur);
	else
		geom_free(cur);
}

/* cut: an area is split into the faces its boundary and the cutter make inside it; a line is
 * split where the cutter crosses it. Fewer than two pieces means no cut. */
JNIEXPORT jlong SA(Cut)(JNIEnv *e, jclass k, jlong h1, jlong h2, jdouble tol)
{
	Geom *g = geom_of(h1), *cut = geom_of(h2);
	if (!g || !cut)
		return 0;
	GEOSContextHandle_t c = lock();
	GEOSGeometry *gg = to_geos(c, g), *gc = to_geos(c, cut);
	Geom *set = geom_new(G_SET);
	set->srid = g->srid;
	if (g->type == G_POLY || g->type == G_MPOLY || g->type == G_ENV) {
		GEOSGeometry *bd = GEOSBoundary_r(c, gg);
		GEOSGeometry *noded = GEOSUnion_r(c, bd, gc);
		const GEOSGeometry *in[1] = { noded };
		GEOSGeometry *faces = GEOSPolygonize_r(c, in, 1);
		for (int i = 0, n = faces ? GEOSGetNumGeometries_r(c, faces) : 0; i < n; i++) {
			const GEOSGeometry *f = GEOSGetGeometryN_r(c, faces, i);
			GEOSGeometry *pt = GEOSPointOnSurface_r(c, f);
			if (GEOSContains_r(c, gg, pt) == 1)
				geom_add_part(set, from_geos(c, f, g->srid));
			GEOSGeom_destroy_r(c, pt);
		}
		if (faces)
			GEOSGeom_destroy_r(c, faces);
		GEOSGeom_destroy_r(c, noded);
		GEOSGeom_destroy_r(c, bd);
	} else if (g->type == G_PATH || g->type == G_RING) {
		cut_path(c, g, gc, set);
	} else if (g->type == G_MLINE) {
		for (int i = 0; i < g->np; i++)
			cut_path(c, g->parts[i], gc, set);
	}
	GEOSGeom_destroy_r(c, gg);
	GEOSGeom_destroy_r(c, gc);
	unlock();
	if (set->np < 2) {
		geom_free(set);
		return 0;
	}
	return H(set);
}

/* the faces of polygonize(boundary of a, line) that lie inside a (outside a when out is set) */
static GEOSGeometry *faces_of(GEOSContextHandle_t c, const GEOSGeometry *a, const GEOSGeometry *line, int out)
{
	GEOSGeometry *bd = GEOSBoundary_r(c, a), *noded = GEOSUnion_r(c, bd, line);
	const GEOSGeometry *in[1] = { noded };
	GEOSGeometry *faces = GEOSPolygonize_r(c, in, 1), **kept = malloc(sizeof(void *) * (faces ? GEOSGetNumGeometries_r(c, faces) + 1 : 1));
	int n = 0;
	for (int i = 0, nf = faces ? GEOSGetNumGeometries_r(c, faces) : 0; i < nf; i++) {
		const GEOSGeometry *f = GEOSGetGeometryN_r(c, faces, i);
		GEOSGeometry *pt = GEOSPointOnSurface_r(c, f);
		if (GEOSContains_r(c, a, pt) == !out)
			kept[n++] = GEOSGeom_clone_r(c, f);
		GEOSGeom_destroy_r(c, pt);
	}
	GEOSGeometry *r = GEOSGeom_createCollection_r(c, GEOS_GEOMETRYCOLLECTION, kept, n);
	free(kept);
	if (faces) GEOSGeom_destroy_r(c, faces);
	GEOSGeom_destroy_r(c, noded);
	GEOSGeom_destroy_r(c, bd);
	return r;
}

/* reshape of the first polygon of the set by a line, with the others (its neighbours) kept in
 * topology: the areas that the line closes against the first polygon's boundary join it, then the
 * line cuts it and the largest piece stays; the neighbours give up what the reshaped polygon now
 * covers. The set is replaced by the results that are left, and the array holds their ids:
 * {length, -2, ids..., -2, -1}; null when the line closes nothing with the first polygon. */
JNIEXPORT jintArray SA(ConcatenatePolygon)(JNIEnv *e, jclass k, jlong h, jlong hs, jintArray sel)
{
	Geom *line = geom_of(h), *set = geom_of(hs);
	if (!line || !set || set->type != G_SET || !set->np)
		return NULL;
	int n = set->np, srid = set->parts[0]->srid, nsel = sel ? (*e)->GetArrayLength(e, sel) : 0;
	jint *ids = calloc(n + 1, sizeof(jint));
	if (nsel)
		(*e)->GetIntArrayRegion(e, sel, 0, nsel < n ? nsel : n, ids);
	GEOSContextHandle_t c = lock();
	GEOSGeometry *gl = to_geos(c, line), *base = to_geos(c, set->parts[0]);
	GEOSGeometry *outside = faces_of(c, base, gl, 1), *parts[2] = { GEOSGeom_clone_r(c, base), outside };
	GEOSGeometry *both = GEOSGeom_createCollection_r(c, GEOS_GEOMETRYCOLLECTION, parts, 2);
	GEOSGeometry *grown = GEOSUnaryUnion_r(c, both), *pieces = grown ? faces_of(c, grown, gl, 0) : NULL, *best = NULL;
	double area, top = 0;
	for (int i = 0, np = pieces ? GEOSGetNumGeometries_r(c, pieces) : 0; i < np; i++) {
		const GEOSGeometry *f = GEOSGetGeometryN_r(c, pieces, i);
		if (GEOSArea_r(c, f, &area) && area > top) {
			top = area;
			best = (GEOSGeometry *)f;
		}
	}
	char same = best ? GEOSEqualsExact_r(c, best, base, 0) : 1;
	Geom **out = NULL;
	int m = 0;
	if (best && same != 1) {
		out = malloc(sizeof(Geom *) * n);
		out[m] = from_geos(c, best, srid);
		ids[m++] = ids[0];
		for (int i = 1; i < n; i++) {
			GEOSGeometry *gi = to_geos(c, set->parts[i]), *rest = GEOSDifference_r(c, gi, best);
			if (rest && !GEOSisEmpty_r(c, rest) && GEOSArea_r(c, rest, &area) && area > 0) {
				out[m] = collapse(from_geos(c, rest, srid));
				ids[m++] = ids[i];
			}
			if (rest) GEOSGeom_destroy_r(c, rest);
			GEOSGeom_destroy_r(c, gi);
		}
	}
	if (pieces) GEOSGeom_destroy_r(c, pieces);
	if (grown) GEOSGeom_destroy_r(c, grown);
	GEOSGeom_destroy_r(c, both);
	GEOSGeom_destroy_r(c, base);
	GEOSGeom_destroy_r(c, gl);
	unlock();
	if (!out) {
		free(ids);
		return NULL;
	}
	for (int i = 0; i < n; i++)
		geom_free(set->parts[i]);
	set->np = 0;
	for (int i = 0; i < m; i++) {
		out[i]->srid = srid;
		geom_add_part(set, out[i]);
	}
	free(out);
	int len = m + 4;
	jint *r = malloc(sizeof(jint) * len);
	r[0] = len;
	r[1] = -2;
	memcpy(r + 2, ids, sizeof(jint) * m);
	r[m + 2] = -2;
	r[m + 3] = -1;
	jintArray a = (*e)->NewIntArray(e, len);
	(*e)->SetIntArrayRegion(e, a, 0, len, r);
	free(r);
	free(ids);
	return a;
}
