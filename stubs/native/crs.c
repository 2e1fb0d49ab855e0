/*
 * Stand-in for the maker's spatial reference library (libmzspatialreference): the coordinate
 * systems the app names (geographic WGS84 / Beijing54 / Xian80 / CGCS2000, Gauss-Kruger 3 and 6
 * degree zones with and without zone prefix, Web/World Mercator), 3- or 7-parameter datum shifts,
 * the "Ex" measures in the Gauss-Kruger zone of a geometry, mzCoordinateTransform,
 * mzSpatialReferenceFactory and mzCoordinate's datum parameters from point pairs.
 */
#include "mz.h"
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

typedef struct { double a, f; } Ell;
static const Ell WGS84 = { 6378137.0, 1 / 298.257223563 }, CGCS = { 6378137.0, 1 / 298.257222101 },
	BJ54 = { 6378245.0, 1 / 298.3 }, XA80 = { 6378140.0, 1 / 298.257 };

enum { K_PLANE, K_GEO, K_TM, K_SMERC, K_EMERC };
typedef struct { int kind; const Ell *ell; double cm, fe; } Crs;

/* zone ranges: first srid, last srid, ellipsoid, zone width, first zone, zone prefix in x */
static const struct { int lo, hi; const Ell *ell; int width, zone0, prefix; } zones[] = {
	{ 2401, 2421, &BJ54, 3, 25, 1 }, { 2422, 2442, &BJ54, 3, 25, 0 }, { 21413, 21423, &BJ54, 6, 13, 1 }, { 21453, 21463, &BJ54, 6, 13, 0 },
	{ 2349, 2369, &XA80, 3, 25, 1 }, { 2370, 2390, &XA80, 3, 25, 0 }, { 2327, 2337, &XA80, 6, 13, 1 }, { 2338, 2348, &XA80, 6, 13, 0 },
	{ 4513, 4533, &CGCS, 3, 25, 1 }, { 4534, 4554, &CGCS, 3, 25, 0 }, { 4491, 4501, &CGCS, 6, 13, 1 }, { 4502, 4512, &CGCS, 6, 13, 0 },
	{ 1000023, 1000043, &WGS84, 3, 25, 1 }, { 1000044, 1000064, &WGS84, 3, 25, 0 }, { 1000001, 1000011, &WGS84, 6, 13, 1 }, { 1000012, 1000022, &WGS84, 6, 13, 0 },
};

static Crs crs_get(int srid)
{
	Crs c = { K_PLANE, &WGS84, 0, 0 };
	switch (srid) {
	case 4326: c.kind = K_GEO; return c;
	case 4490: c.kind = K_GEO; c.ell = &CGCS; return c;
	case 4214: c.kind = K_GEO; c.ell = &BJ54; return c;
	case 4610: c.kind = K_GEO; c.ell = &XA80; return c;
	case 900913: case 3857: case 102100: case 102113: c.kind = K_SMERC; return c;
	case 3395: case 54004: c.kind = K_EMERC; return c;
	}
	for (size_t i = 0; i < sizeof zones / sizeof zones[0]; i++)
		if (srid >= zones[i].lo && srid <= zones[i].hi) {
			int zone = srid - zones[i].lo + zones[i].zone0;
			c.kind = K_TM;
			c.ell = zones[i].ell;
			c.cm = zones[i].width == 3 ? 3 * zone : 6 * zone - 3;
			c.fe = 500000 + (zones[i].prefix ? zone * 1e6 : 0);
		}
	return c;
}

int crs_is_geographic(int srid)
{
	int k = crs_get(srid).kind;
	return k == K_GEO;
}

#define RAD (M_PI / 180)

/* Gauss-Kruger (transverse Mercator, scale 1): lon/lat degrees <-> x east, y north */
static void tm_fwd(const Ell *el, double cm, double fe, double *x, double *y)
{
	double a = el->a, e2 = el->f * (2 - el->f), ep2 = e2 / (1 - e2), e4 = e2 * e2, e6 = e4 * e2;
	double phi = *y * RAD, s = sin(phi), co = cos(phi), t = tan(phi);
	double N = a / sqrt(1 - e2 * s * s), T = t * t, C = ep2 * co * co, A = (*x - cm) * RAD * co;
	double M = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * phi)
		+ (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * phi) - (35 * e6 / 3072) * sin(6 * phi));
	*x = fe + N * (A + (1 - T + C) * pow(A, 3) / 6 + (5 - 18 * T + T * T + 72 * C - 58 * ep2) * pow(A, 5) / 120);
	*y = M + N * t * (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * pow(A, 4) / 24 + (61 - 58 * T + T * T + 600 * C - 330 * ep2) * pow(A, 6) / 720);
}

static void tm_inv(const Ell *el, double cm, double fe, double *x, double *y)
{
	double a = el->a, e2 = el->f * (2 - el->f), ep2 = e2 / (1 - e2), e4 = e2 * e2, e6 = e4 * e2;
	double mu = *y / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256)), e1 = (1 - sqrt(1 - e2)) / (1 + sqrt(1 - e2));
	double p1 = mu + (3 * e1 / 2 - 27 * pow(e1, 3) / 32) * sin(2 * mu) + (21 * e1 * e1 / 16 - 55 * pow(e1, 4) / 32) * sin(4 * mu)
		+ (151 * pow(e1, 3) / 96) * sin(6 * mu) + (1097 * pow(e1, 4) / 512) * sin(8 * mu);
	double s = sin(p1), co = cos(p1), t = tan(p1), C = ep2 * co * co, T = t * t;
	double N = a / sqrt(1 - e2 * s * s), R = a * (1 - e2) / pow(1 - e2 * s * s, 1.5), D = (*x - fe) / N;
	double phi = p1 - (N * t / R) * (D * D / 2 - (5 + 3 * T + 10 * C - 4 * C * C - 9 * ep2) * pow(D, 4) / 24
		+ (61 + 90 * T + 298 * C + 45 * T * T - 252 * ep2 - 3 * C * C) * pow(D, 6) / 720);
	double lam = (D - (1 + 2 * T + C) * pow(D, 3) / 6 + (5 - 2 * C + 28 * T - 3 * C * C + 8 * ep2 + 24 * T * T) * pow(D, 5) / 120) / co;
	*x = cm + lam / RAD;
	*y = phi / RAD;
}

/* projected -> lon/lat on the system's ellipsoid; 0 for a plane without a known projection */
static int to_geo(const Crs *c, double *x, double *y)
{
	double e = sqrt(WGS84.f * (2 - WGS84.f)), phi;
	switch (c->kind) {
	case K_GEO: return 1;
	case K_TM: tm_inv(c->ell, c->cm, c->fe, x, y); return 1;
	case K_SMERC:
		*x = *x / WGS84.a / RAD;
		*y = (2 * atan(exp(*y / WGS84.a)) - M_PI / 2) / RAD;
		return 1;
	case K_EMERC:
		phi = 2 * atan(exp(-*y / WGS84.a)) * -1 + M_PI / 2;
		for (int i = 0; i < 10; i++)
			phi = M_PI / 2 - 2 * atan(exp(-*y / WGS84.a) * pow((1 - e * sin(phi)) / (1 + e * sin(phi)), e / 2));
		*x = *x / WGS84.a / RAD;
		*y = phi / RAD;
		return 1;
	}
	return 0;
}

static int from_geo(const Crs *c, double *x, double *y)
{
	double e = sqrt(WGS84.f * (2 - WGS84.f)), phi = *y * RAD;
	switch (c->kind) {
	case K_GEO: return 1;
	case K_TM: tm_fwd(c->ell, c->cm, c->fe, x, y); return 1;
	case K_SMERC:
	case K_EMERC:
		*x = WGS84.a * *x * RAD;
		*y = WGS84.a * log(tan(M_PI / 4 + phi / 2) * (c->kind == K_EMERC ? pow((1 - e * sin(phi)) / (1 + e * sin(phi)), e / 2) : 1));
		return 1;
	}
	return 0;
}

/* datum shift through earth-centred coordinates: dx dy dz (m), rx ry rz (arc seconds), scale (ppm) */
static void helmert(const Ell *from, const Ell *to, const double *p, int np, double *x, double *y)
{
	double e2 = from->f * (2 - from->f), lam = *x * RAD, phi = *y * RAD;
	double N = from->a / sqrt(1 - e2 * sin(phi) * sin(phi));
	double X = N * cos(phi) * cos(lam), Y = N * cos(phi) * sin(lam), Z = N * (1 - e2) * sin(phi);
	double sec = RAD / 3600, rx = np >= 7 ? p[3] * sec : 0, ry = np >= 7 ? p[4] * sec : 0, rz = np >= 7 ? p[5] * sec : 0;
	double k = 1 + (np >= 7 ? p[6] * 1e-6 : 0);
	double X2 = p[0] + k * (X - rz * Y + ry * Z), Y2 = p[1] + k * (rz * X + Y - rx * Z), Z2 = p[2] + k * (-ry * X + rx * Y + Z);
	double a = to->a, t2 = to->f * (2 - to->f), pr = hypot(X2, Y2);
	phi = atan2(Z2, pr * (1 - t2));
	for (int i = 0; i < 10; i++) {
		N = a / sqrt(1 - t2 * sin(phi) * sin(phi));
		phi = atan2(Z2 + t2 * N * sin(phi), pr);
	}
	*x = atan2(Y2, X2) / RAD;
	*y = phi / RAD;
}

typedef struct { int from, to, np; double p[7]; } Xform;

static int xform_point(const Xform *t, double *x, double *y)
{
	if (t->from == t->to)
		return 1;
	Crs a = crs_get(t->from), b = crs_get(t->to);
	if (!to_geo(&a, x, y))
		return 0;
	if (t->np)
		helmert(a.ell, b.ell, t->p, t->np, x, y);
	return from_geo(&b, x, y);
}

typedef struct { const Xform *t; int ok; } XCtx;

static void xform_cb(double *xy, void *ctx)
{
	XCtx *c = ctx;
	if (!xform_point(c->t, xy, xy + 1))
		c->ok = 0;
}

/* length (area != 0: area) in metres: geographic and Mercator geometries are measured in the
 * Gauss-Kruger zone (width 3 or 6 degrees, else 3) around their centre */
typedef struct { const Crs *c; const Ell *ell; double cm; } MCtx;

static void measure_cb(double *xy, void *ctx)
{
	MCtx *m = ctx;
	to_geo(m->c, xy, xy + 1);
	if (m->ell)
		tm_fwd(m->ell, m->cm, 500000, xy, xy + 1);
}

double geom_measure(const Geom *g, int zoneWidth, int area)
{
	Crs c = crs_get(g->srid);
	if (c.kind == K_GEO || c.kind == K_SMERC || c.kind == K_EMERC) {
		Geom *p = geom_clone(g);
		MCtx m = { &c, NULL, 0 };
		geom_each_xy(p, measure_cb, &m);            /* to lon/lat */
		double b[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY };
		geom_bounds(p, b);
		double lon = (b[0] + b[2]) / 2;
		int w = zoneWidth == 6 ? 6 : 3;
		m.cm = w == 6 ? 6 * (floor(lon / 6) + 1) - 3 : 3 * floor((lon + 1.5) / 3);
		m.ell = c.ell;
		Crs geo = { K_GEO, c.ell, 0, 0 };
		m.c = &geo;
		geom_each_xy(p, measure_cb, &m);            /* to the zone */
		double r = area ? geom_planar_area(p) : geom_planar_length(p);
		geom_free(p);
		return r;
	}
	return area ? geom_planar_area(g) : geom_planar_length(g);
}

/* ESRI WKT for a .prj file; 0 when the system has no known definition */
int crs_prj(int srid, char *buf, int n)
{
	Crs c = crs_get(srid);
	const char *gcs, *datum, *sph;
	if (c.ell == &CGCS) { gcs = "GCS_China_Geodetic_Coordinate_System_2000"; datum = "D_China_2000"; sph = "CGCS2000"; }
	else if (c.ell == &BJ54) { gcs = "GCS_Beijing_1954"; datum = "D_Beijing_1954"; sph = "Krasovsky_1940"; }
	else if (c.ell == &XA80) { gcs = "GCS_Xian_1980"; datum = "D_Xian_1980"; sph = "Xian_1980"; }
	else { gcs = "GCS_WGS_1984"; datum = "D_WGS_1984"; sph = "WGS_1984"; }
	char geo[512];
	snprintf(geo, sizeof geo, "GEOGCS[\"%s\",DATUM[\"%s\",SPHEROID[\"%s\",%.1f,%.9f]],PRIMEM[\"Greenwich\",0.0],"
		"UNIT[\"Degree\",0.0174532925199433]]", gcs, datum, sph, c.ell->a, 1 / c.ell->f);
	switch (c.kind) {
	case K_GEO:
		return snprintf(buf, n, "%s", geo) < n;
	case K_TM:
		return snprintf(buf, n, "PROJCS[\"%s_GK_CM_%.0fE\",%s,PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",%.1f],"
			"PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",%.1f],PARAMETER[\"Scale_Factor\",1.0],"
			"PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]", gcs + 4, c.cm, geo, c.fe, c.cm) < n;
	case K_SMERC:
		return snprintf(buf, n, "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\",%s,PROJECTION[\"Mercator_Auxiliary_Sphere\"],"
			"PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",0.0],"
			"PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],UNIT[\"Meter\",1.0]]", geo) < n;
	case K_EMERC:
		return snprintf(buf, n, "PROJCS[\"WGS_1984_World_Mercator\",%s,PROJECTION[\"Mercator\"],PARAMETER[\"False_Easting\",0.0],"
			"PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",0.0],PARAMETER[\"Standard_Parallel_1\",0.0],"
			"UNIT[\"Meter\",1.0]]", geo) < n;
	}
	return 0;
}

/* ---------- mzCoordinateTransform ---------- */

#define CT(m) JNICALL Java_com_lorvetec_api_spatialreference_mzCoordinateTransform_mzCoordinateTransform_1##m
#define TAG_XF 0x6D7A5854
typedef struct { int tag; Xform t; } XfH;

static XfH *xf_of(jlong h)
{
	XfH *x = P(h);
	return x && x->tag == TAG_XF ? x : NULL;
}

JNIEXPORT jlong CT(Create)(JNIEnv *e, jobject o)
{
	XfH *x = calloc(1, sizeof(XfH));
	x->tag = TAG_XF;
	return H(x);
}

JNIEXPORT jint CT(Set)(JNIEnv *e, jobject o, jlong h, jint from, jint to, jdoubleArray params)
{
	XfH *x = xf_of(h);
	if (!x)
		return 0;
	x->t.from = from;
	x->t.to = to;
	x->t.np = 0;
	int n = params ? (*e)->GetArrayLength(e, params) : 0;
	if (n >= 3) {
		int np = n >= 7 ? 7 : 3, zero = 1;
		(*e)->GetDoubleArrayRegion(e, params, 0, np, x->t.p);
		for (int i = 0; i < np; i++)
			zero &= x->t.p[i] == 0;
		x->t.np = zero ? 0 : np;
	}
	return 1;
}

JNIEXPORT jint CT(TransformGeometry)(JNIEnv *e, jobject o, jlong h, jlong hg)
{
	XfH *x = xf_of(h);
	Geom *g = geom_of(hg);
	if (!x || !g)
		return 0;
	Geom *copy = geom_clone(g);
	XCtx c = { &x->t, 1 };
	geom_each_xy(copy, xform_cb, &c);
	if (c.ok) {   /* only a full success changes the geometry */
		geom_each_xy(g, xform_cb, &c);
		g->srid = x->t.to;
		for (int i = 0; i < g->np; i++)
			g->parts[i]->srid = x->t.to;
	}
	geom_free(copy);
	return c.ok;
}

JNIEXPORT jint CT(TransformXY)(JNIEnv *e, jobject o, jlong h, jdoubleArray xy)
{
	XfH *x = xf_of(h);
	if (!x || !xy)
		return 0;
	int n = (*e)->GetArrayLength(e, xy), ok = 1;
	double *a = (*e)->GetDoubleArrayElements(e, xy, NULL);
	for (int i = 0; i + 1 < n && ok; i += 2)
		ok = xform_point(&x->t, a + i, a + i + 1);
	(*e)->ReleaseDoubleArrayElements(e, xy, a, ok ? 0 : JNI_ABORT);
	return ok;
}

/* ---------- mzSpatialReferenceFactory: PROJ.4 text -> srid ---------- */

static int p4num(const char *s, const char *key, double *v)
{
	const char *p = strstr(s, key);
	return p && sscanf(p + strlen(key), "%lf", v) == 1;
}

JNIEXPORT jint JNICALL Java_com_lorvetec_api_spatialreference_mzSpatialReferenceFactory_mzSpatialReferenceFactory_1GetSridByProj4String(JNIEnv *e, jobject o, jstring js)
{
	char *s = jstr(e, js);
	if (!s)
		return 0;
	const Ell *ell = &WGS84;
	double a = 0, rf = 0, lon0 = 0, x0 = 0, k = 1, lat0 = 0;
	if (strstr(s, "krass"))
		ell = &BJ54;
	else if (strstr(s, "IAU76") || strstr(s, "IAG75") || (p4num(s, "+a=", &a) && a == 6378140))
		ell = &XA80;
	else if (strstr(s, "GRS80") || strstr(s, "CGCS2000") || (p4num(s, "+rf=", &rf) && fabs(rf - 298.257222101) < 1e-6))
		ell = &CGCS;
	int srid = 0;
	if (strstr(s, "+proj=longlat") || strstr(s, "+proj=latlong")) {
		srid = ell == &BJ54 ? 4214 : ell == &XA80 ? 4610 : ell == &CGCS ? 4490 : 4326;
	} else if (strstr(s, "+proj=merc")) {
		double b = 0;
		srid = (p4num(s, "+b=", &b) && b == 6378137) ? 3857 : 3395;
	} else if (strstr(s, "+proj=tmerc") && p4num(s, "+lon_0=", &lon0) && p4num(s, "+x_0=", &x0)
			&& (!p4num(s, "+k=", &k) || k == 1) && (!p4num(s, "+lat_0=", &lat0) || lat0 == 0)) {
		for (size_t i = 0; i < sizeof zones / sizeof zones[0] && !srid; i++) {
			if (zones[i].ell != ell)
				continue;
			int zone = zones[i].width == 3 ? (int)lround(lon0 / 3) : (int)lround((lon0 + 3) / 6);
			double cm = zones[i].width == 3 ? 3 * zone : 6 * zone - 3;
			double fe = 500000 + (zones[i].prefix ? zone * 1e6 : 0);
			int id = zones[i].lo + zone - zones[i].zone0;
			if (fabs(cm - lon0) < 1e-9 && fabs(fe - x0) < 1e-3 && id >= zones[i].lo && id <= zones[i].hi)
				srid = id;
		}
	}
	free(s);
	return srid;
}

/* ---------- mzCoordinate: the shift (dx dy dz) of a five-parameter datum set from point pairs ---------- */

static void ecef(const Ell *el, double lon, double lat, double *xyz)
{
	double e2 = el->f * (2 - el->f), phi = lat * RAD, lam = lon * RAD;
	double N = el->a / sqrt(1 - e2 * sin(phi) * sin(phi));
	xyz[0] = N * cos(phi) * cos(lam);
	xyz[1] = N * cos(phi) * sin(lam);
	xyz[2] = N * (1 - e2) * sin(phi);
}

/* src and dst hold x, y, h of each pair, Gauss-Kruger with zone prefix in the given zone (width 3 or 6) on the
 * source and target ellipsoids (a, inverse flattening); the shift is the mean difference of the earth-centred points */
JNIEXPORT jdoubleArray JNICALL Java_com_lorvetec_api_coordinate_mzCoordinate_P5CALC_1CalculateByXY(JNIEnv *e, jclass k,
		jdoubleArray jsrc, jdoubleArray jdst, jint n, jdouble a1, jdouble rf1, jdouble a2, jdouble rf2, jint width, jint zone)
{
	if (!jsrc || !jdst || n < 1 || rf1 <= 0 || rf2 <= 0 || (*e)->GetArrayLength(e, jsrc) < 3 * n
			|| (*e)->GetArrayLength(e, jdst) < 3 * n)
		return NULL;
	Ell from = { a1, 1 / rf1 }, to = { a2, 1 / rf2 };
	double cm = width == 6 ? 6 * zone - 3 : 3 * zone, fe = zone * 1e6 + 500000, d[3] = { 0 };
	double *src = (*e)->GetDoubleArrayElements(e, jsrc, NULL), *dst = (*e)->GetDoubleArrayElements(e, jdst, NULL);
	for (int i = 0; i < n; i++) {
		double x1 = src[3 * i], y1 = src[3 * i + 1], x2 = dst[3 * i], y2 = dst[3 * i + 1], p1[3], p2[3];
		tm_inv(&from, cm, fe, &x1, &y1);
		tm_inv(&to, cm, fe, &x2, &y2);
		ecef(&from, x1, y1, p1);
		ecef(&to, x2, y2, p2);
		for (int j = 0; j < 3; j++)
			d[j] += (p2[j] - p1[j]) / n;
	}
	(*e)->ReleaseDoubleArrayElements(e, jsrc, src, JNI_ABORT);
	(*e)->ReleaseDoubleArrayElements(e, jdst, dst, JNI_ABORT);
	jdoubleArray r = (*e)->NewDoubleArray(e, 3);
	(*e)->SetDoubleArrayRegion(e, r, 0, 3, d);
	return r;
}
