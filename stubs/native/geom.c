/*
 * Stand-in for the maker's geometry library (libmzgeometry, reached through libmapzone_api):
 * the geometry model, WKB read/write and the JNI natives of com.lorvetec.api.geometry
 * (mzGeometry, mzPoint, mzPath, mzRing, mzPolygon, mzMulti*, mzEnvelope, mzGeometrySet, mzConverter).
 */
#include "mz.h"
#include <stdlib.h>
#include <string.h>
#include <math.h>

int crs_is_geographic(int srid);

/* ---------- model ---------- */

Geom *geom_new(int type)
{
	Geom *g = calloc(1, sizeof(Geom));
	g->tag = TAG_GEOM;
	g->type = type;
	if (type == G_ENV) {
		geom_add_xy(g, 0, 0);
		geom_add_xy(g, 0, 0);
	}
	return g;
}

void geom_free(Geom *g)
{
	if (!g || g->tag != TAG_GEOM)
		return;
	for (int i = 0; i < g->np; i++)
		geom_free(g->parts[i]);
	free(g->parts);
	free(g->xy);
	g->tag = 0;
	free(g);
}

Geom *geom_clone(const Geom *g)
{
	Geom *c = calloc(1, sizeof(Geom));
	*c = *g;
	c->xy = NULL; c->parts = NULL; c->cap = c->n; c->pcap = c->np;
	if (g->n) {
		c->xy = malloc(sizeof(double) * 2 * g->n);
		memcpy(c->xy, g->xy, sizeof(double) * 2 * g->n);
	}
	if (g->np) {
		c->parts = malloc(sizeof(Geom *) * g->np);
		for (int i = 0; i < g->np; i++)
			c->parts[i] = geom_clone(g->parts[i]);
	}
	return c;
}

Geom *geom_of(jlong h)
{
	Geom *g = P(h);
	return (g && g->tag == TAG_GEOM) ? g : NULL;
}

void geom_add_xy(Geom *g, double x, double y)
{
	if (g->n == g->cap) {
		g->cap = g->cap ? g->cap * 2 : 8;
		g->xy = realloc(g->xy, sizeof(double) * 2 * g->cap);
	}
	g->xy[2 * g->n] = x;
	g->xy[2 * g->n + 1] = y;
	g->n++;
}

static void geom_insert_xy(Geom *g, int i, double x, double y)
{
	geom_add_xy(g, 0, 0);
	memmove(g->xy + 2 * i + 2, g->xy + 2 * i, sizeof(double) * 2 * (g->n - 1 - i));
	g->xy[2 * i] = x;
	g->xy[2 * i + 1] = y;
}

static void geom_remove_xy(Geom *g, int i)
{
	memmove(g->xy + 2 * i, g->xy + 2 * i + 2, sizeof(double) * 2 * (g->n - 1 - i));
	g->n--;
}

void geom_add_part(Geom *g, Geom *part)
{
	if (g->np == g->pcap) {
		g->pcap = g->pcap ? g->pcap * 2 : 4;
		g->parts = realloc(g->parts, sizeof(Geom *) * g->pcap);
	}
	part->srid = g->srid;
	g->parts[g->np++] = part;
}

void geom_bounds(const Geom *g, double b[4])
{
	for (int i = 0; i < g->n; i++) {
		double x = g->xy[2 * i], y = g->xy[2 * i + 1];
		if (x < b[0]) b[0] = x;
		if (y < b[1]) b[1] = y;
		if (x > b[2]) b[2] = x;
		if (y > b[3]) b[3] = y;
	}
	for (int i = 0; i < g->np; i++)
		geom_bounds(g->parts[i], b);
}

int geom_point_count(const Geom *g)
{
	int n = g->n;
	for (int i = 0; i < g->np; i++)
		n += geom_point_count(g->parts[i]);
	return n;
}

void geom_each_xy(Geom *g, void (*fn)(double *xy, void *ctx), void *ctx)
{
	for (int i = 0; i < g->n; i++)
		fn(g->xy + 2 * i, ctx);
	for (int i = 0; i < g->np; i++)
		geom_each_xy(g->parts[i], fn, ctx);
}

static int ring_closed(const Geom *g)
{
	return g->n > 1 && g->xy[0] == g->xy[2 * g->n - 2] && g->xy[1] == g->xy[2 * g->n - 1];
}

double geom_planar_length(const Geom *g)
{
	double s = 0;
	if (g->type == G_PATH || g->type == G_RING) {
		for (int i = 1; i < g->n; i++)
			s += hypot(g->xy[2 * i] - g->xy[2 * i - 2], g->xy[2 * i + 1] - g->xy[2 * i - 1]);
		if (g->type == G_RING && g->n > 2 && !ring_closed(g))
			s += hypot(g->xy[0] - g->xy[2 * g->n - 2], g->xy[1] - g->xy[2 * g->n - 1]);
	} else if (g->type == G_ENV) {
		s = 2 * (fabs(g->xy[2] - g->xy[0]) + fabs(g->xy[3] - g->xy[1]));
	}
	for (int i = 0; i < g->np; i++)
		s += geom_planar_length(g->parts[i]);
	return s;
}

static double ring_area(const Geom *r)
{
	double s = 0;
	for (int i = 0; i < r->n; i++) {
		int j = (i + 1) % r->n;
		s += r->xy[2 * i] * r->xy[2 * j + 1] - r->xy[2 * j] * r->xy[2 * i + 1];
	}
	return fabs(s) / 2;
}

double geom_planar_area(const Geom *g)
{
	switch (g->type) {
	case G_RING:
		return ring_area(g);
	case G_ENV:
		return fabs((g->xy[2] - g->xy[0]) * (g->xy[3] - g->xy[1]));
	case G_POLY: {
		double a = 0;
		for (int i = 0; i < g->np; i++)
			a += i == 0 ? ring_area(g->parts[i]) : -ring_area(g->parts[i]);
		return a;
	}
	case G_MPOLY: {
		double a = 0;
		for (int i = 0; i < g->np; i++)
			a += geom_planar_area(g->parts[i]);
		return a;
	}
	}
	return 0;
}

/* ---------- WKB ---------- */

typedef struct { unsigned char *b; int n, cap; } Buf;

static void put(Buf *w, const void *p, int n)
{
	if (w->n + n > w->cap) {
		w->cap = (w->n + n) * 2 + 64;
		w->b = realloc(w->b, w->cap);
	}
	memcpy(w->b + w->n, p, n);
	w->n += n;
}

static void put_u32(Buf *w, uint32_t v) { put(w, &v, 4); }

static void put_head(Buf *w, uint32_t type)
{
	unsigned char order = 1; /* little endian (the machines this runs on) */
	put(w, &order, 1);
	put_u32(w, type);
}

static void put_ring(Buf *w, const Geom *r)
{
	int close = !ring_closed(r) && r->n > 0;
	put_u32(w, r->n + close);
	put(w, r->xy, sizeof(double) * 2 * r->n);
	if (close)
		put(w, r->xy, sizeof(double) * 2);
}

static void put_geom(Buf *w, const Geom *g)
{
	switch (g->type) {
	case G_POINT:
		put_head(w, 1);
		put(w, g->xy, sizeof(double) * 2);
		break;
	case G_PATH:
	case G_RING:
		put_head(w, 2);
		if (g->type == G_RING) {
			put_ring(w, g);
		} else {
			put_u32(w, g->n);
			put(w, g->xy, sizeof(double) * 2 * g->n);
		}
		break;
	case G_POLY:
		put_head(w, 3);
		put_u32(w, g->np);
		for (int i = 0; i < g->np; i++)
			put_ring(w, g->parts[i]);
		break;
	case G_ENV: {
		double b[10] = { g->xy[0], g->xy[1], g->xy[2], g->xy[1], g->xy[2], g->xy[3], g->xy[0], g->xy[3], g->xy[0], g->xy[1] };
		put_head(w, 3);
		put_u32(w, 1);
		put_u32(w, 5);
		put(w, b, sizeof b);
		break;
	}
	case G_MPOINT:
		put_head(w, 4);
		put_u32(w, g->n);
		for (int i = 0; i < g->n; i++) {
			put_head(w, 1);
			put(w, g->xy + 2 * i, sizeof(double) * 2);
		}
		break;
	default: /* multi line, multi polygon, set */
		put_head(w, g->type == G_MLINE ? 5 : g->type == G_MPOLY ? 6 : 7);
		put_u32(w, g->np);
		for (int i = 0; i < g->np; i++)
			put_geom(w, g->parts[i]);
	}
}

unsigned char *geom_to_wkb(const Geom *g, int *len)
{
	Buf w = { 0 };
	put_geom(&w, g);
	*len = w.n;
	return w.b;
}

typedef struct { const unsigned char *b; int n, pos, swap, bad; } Rd;

static void get(Rd *r, void *out, int n, int swap)
{
	if (r->pos + n > r->n) {
		r->bad = 1;
		memset(out, 0, n);
		return;
	}
	memcpy(out, r->b + r->pos, n);
	r->pos += n;
	if (swap) {
		unsigned char *p = out;
		for (int i = 0; i < n / 2; i++) {
			unsigned char t = p[i]; p[i] = p[n - 1 - i]; p[n - 1 - i] = t;
		}
	}
}

static uint32_t get_u32(Rd *r) { uint32_t v; get(r, &v, 4, r->swap); return v; }
static double get_d(Rd *r) { double v; get(r, &v, 8, r->swap); return v; }

static void get_points(Rd *r, Geom *g, uint32_t count, int dims)
{
	for (uint32_t i = 0; i < count && !r->bad; i++) {
		double x = get_d(r), y = get_d(r);
		for (int d = 2; d < dims; d++)
			get_d(r);
		geom_add_xy(g, x, y);
	}
}

static Geom *get_geom(Rd *r)
{
	unsigned char order;
	get(r, &order, 1, 0);
	r->swap = (order == 0);
	uint32_t t = get_u32(r);
	int dims = 2;
	if (t & 0x80000000) dims++;
	if (t & 0x40000000) dims++;
	if (t & 0x20000000) get_u32(r);   /* EWKB srid */
	t &= 0x0FFFFFFF;
	if (t >= 3000) { dims = 4; t -= 3000; }
	else if (t >= 2000) { dims = 3; t -= 2000; }
	else if (t >= 1000) { dims = 3; t -= 1000; }
	if (r->bad || t < 1 || t > 7)
		return NULL;
	static const int types[] = { 0, G_POINT, G_PATH, G_POLY, G_MPOINT, G_MLINE, G_MPOLY, G_SET };
	Geom *g = geom_new(types[t]);
	if (t == 1) {
		get_points(r, g, 1, dims);
	} else if (t == 2) {
		get_points(r, g, get_u32(r), dims);
	} else if (t == 3) {
		uint32_t nr = get_u32(r);
		for (uint32_t i = 0; i < nr && !r->bad; i++) {
			Geom *ring = geom_new(G_RING);
			get_points(r, ring, get_u32(r), dims);
			geom_add_part(g, ring);
		}
	} else {
		uint32_t np = get_u32(r);
		for (uint32_t i = 0; i < np && !r->bad; i++) {
			int swap = r->swap;
			Geom *p = get_geom(r);
			r->swap = swap;
			if (!p)
				break;
			if (t == 4) {
				if (p->n)
					geom_add_xy(g, p->xy[0], p->xy[1]);
				geom_free(p);
			} else {
				geom_add_part(g, p);
			}
		}
	}
	if (r->bad) {
		geom_free(g);
		return NULL;
	}
	return g;
}

/* plain or extended WKB, or a GeoPackage blob ("GP" header before the WKB) */
Geom *geom_from_blob(const unsigned char *b, int len)
{
	Rd r = { b, len, 0, 0, 0 };
	int srid = 0;
	if (len > 8 && b[0] == 'G' && b[1] == 'P') {
		static const int envlen[] = { 0, 32, 48, 48, 64, 0, 0, 0 };
		int le = b[3] & 1;
		uint32_t s;
		memcpy(&s, b + 4, 4);
		if (!le)
			s = __builtin_bswap32(s);
		srid = (int)s;
		r.pos = 8 + envlen[(b[3] >> 1) & 7];
	}
	Geom *g = get_geom(&r);
	if (g)
		g->srid = srid;
	return g;
}

/* ---------- JNI helpers ---------- */

char *jstr(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *d = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return d;
}

/* Java strings are made from UTF-8 bytes through String(byte[], "UTF-8"), which takes any text */
jstring jutf8(JNIEnv *e, const char *s, int n)
{
	static jclass cls;
	static jmethodID ctor;
	static jstring charset;
	if (!s)
		return NULL;
	if (!charset) {
		jclass c = (*e)->FindClass(e, "java/lang/String");
		ctor = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
		cls = (*e)->NewGlobalRef(e, c);
		charset = (*e)->NewGlobalRef(e, (*e)->NewStringUTF(e, "UTF-8"));
	}
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
	jstring r = (*e)->NewObject(e, cls, ctor, a, charset);
	(*e)->DeleteLocalRef(e, a);
	return r;
}

jstring jnew(JNIEnv *env, const char *s)
{
	return s ? jutf8(env, s, strlen(s)) : NULL;
}

static jdoubleArray points_array(JNIEnv *env, const Geom *g)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, 2 * g->n);
	(*env)->SetDoubleArrayRegion(env, a, 0, 2 * g->n, g->xy);
	return a;
}

#define GJ(cls, m) JNICALL Java_com_lorvetec_api_geometry_##cls##_##m
#define GET(g, h, fail) Geom *g = geom_of(h); if (!g) return fail

/* ---------- mzGeometry ---------- */

JNIEXPORT void GJ(mzGeometry, mzGeometry_1Destory)(JNIEnv *e, jclass c, jlong h) { geom_free(geom_of(h)); }
JNIEXPORT void GJ(mzGeometry, mzGeometry_1SetSRID)(JNIEnv *e, jclass c, jlong h, jint srid)
{
	GET(g, h, );
	g->srid = srid;
	for (int i = 0; i < g->np; i++)
		g->parts[i]->srid = srid;
}
JNIEXPORT jint GJ(mzGeometry, mzGeometry_1GetSRID)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->srid; }
JNIEXPORT jint GJ(mzGeometry, mzGeometry_1GetGeometryType)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->type; }
JNIEXPORT jdouble GJ(mzGeometry, mzGeometry_1GetTolerance)(JNIEnv *e, jclass c, jlong h)
{
	GET(g, h, 0);
	return crs_is_geographic(g->srid) ? 8.983153e-9 : 0.001;
}
JNIEXPORT jlong GJ(mzGeometry, mzGeometry_1Clone)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return H(geom_clone(g)); }
JNIEXPORT void GJ(mzGeometry, mzGeometry_1ReCalBound)(JNIEnv *e, jclass c, jlong h) { /* bounds are computed on demand */ }
JNIEXPORT jint GJ(mzGeometry, mzGeometry_1IsEmpty)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 1); return geom_point_count(g) == 0; }
JNIEXPORT void GJ(mzGeometry, mzGeometry_1GetEnvelope)(JNIEnv *e, jclass c, jlong h, jlong he)
{
	GET(g, h, );
	GET(env, he, );
	double b[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY };
	geom_bounds(g, b);
	if (b[0] > b[2])
		b[0] = b[1] = b[2] = b[3] = 0;
	memcpy(env->xy, b, sizeof b);
	env->srid = g->srid;
}

/* ---------- mzPoint ---------- */

JNIEXPORT jlong GJ(mzPoint, mzPoint_1Create)(JNIEnv *e, jclass c)
{
	Geom *g = geom_new(G_POINT);
	geom_add_xy(g, 0, 0);
	return H(g);
}
JNIEXPORT jlong GJ(mzPoint, mzPoint_1CreateI)(JNIEnv *e, jclass c, jdouble x, jdouble y)
{
	Geom *g = geom_new(G_POINT);
	geom_add_xy(g, x, y);
	return H(g);
}
JNIEXPORT jdouble GJ(mzPoint, mzPoint_1GetX)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->n ? g->xy[0] : 0; }
JNIEXPORT jdouble GJ(mzPoint, mzPoint_1GetY)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->n ? g->xy[1] : 0; }
JNIEXPORT void GJ(mzPoint, mzPoint_1SetX)(JNIEnv *e, jclass c, jlong h, jdouble x) { GET(g, h, ); if (!g->n) geom_add_xy(g, 0, 0); g->xy[0] = x; }
JNIEXPORT void GJ(mzPoint, mzPoint_1SetY)(JNIEnv *e, jclass c, jlong h, jdouble y) { GET(g, h, ); if (!g->n) geom_add_xy(g, 0, 0); g->xy[1] = y; }

/* ---------- mzPath / mzRing ---------- */

JNIEXPORT jlong GJ(mzPath, mzPath_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_PATH)); }
JNIEXPORT jint GJ(mzPath, mzPath_1AddPoint_1ByXY)(JNIEnv *e, jclass c, jlong h, jdouble x, jdouble y)
{
	GET(g, h, 0);
	geom_add_xy(g, x, y);
	return 1;
}
JNIEXPORT jint GJ(mzPath, mzPath_1GetPoint)(JNIEnv *e, jclass c, jlong h, jint i, jlong hp)
{
	GET(g, h, 0);
	GET(p, hp, 0);
	if (i < 0 || i >= g->n || !p->n)
		return 0;
	p->xy[0] = g->xy[2 * i];
	p->xy[1] = g->xy[2 * i + 1];
	p->srid = g->srid;
	return 1;
}
JNIEXPORT jint GJ(mzPath, mzPath_1GetPointCount)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->n; }
JNIEXPORT jdoubleArray GJ(mzPath, mzPath_1GetPoints)(JNIEnv *e, jclass c, jlong h) { GET(g, h, NULL); return points_array(e, g); }
JNIEXPORT jint GJ(mzPath, mzPath_1IsClosed)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->n > 2 && ring_closed(g); }
JNIEXPORT jint GJ(mzPath, mzPath_1RemovePoint)(JNIEnv *e, jclass c, jlong h, jint i)
{
	GET(g, h, 0);
	if (i < 0 || i >= g->n)
		return 0;
	geom_remove_xy(g, i);
	return 1;
}
JNIEXPORT jint GJ(mzPath, mzPath_1UpdatePoint)(JNIEnv *e, jclass c, jlong h, jint i, jlong hp)
{
	GET(g, h, 0);
	GET(p, hp, 0);
	if (i < 0 || i >= g->n || !p->n)
		return 0;
	g->xy[2 * i] = p->xy[0];
	g->xy[2 * i + 1] = p->xy[1];
	return 1;
}
JNIEXPORT jboolean GJ(mzPath, mzPath_1ReplaceAllPoints)(JNIEnv *e, jobject o, jlong h, jint n, jdoubleArray pts)
{
	GET(g, h, JNI_FALSE);
	if (!pts || n < 0 || 2 * n > (*e)->GetArrayLength(e, pts))
		return JNI_FALSE;
	double *a = (*e)->GetDoubleArrayElements(e, pts, NULL);
	g->n = 0;
	for (int i = 0; i < n; i++)
		geom_add_xy(g, a[2 * i], a[2 * i + 1]);
	(*e)->ReleaseDoubleArrayElements(e, pts, a, JNI_ABORT);
	return JNI_TRUE;
}
JNIEXPORT jdouble GJ(mzPath, mzPath_1GetLength)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return geom_planar_length(g); }
JNIEXPORT jdouble GJ(mzPath, mzPath_1GetLengthEx)(JNIEnv *e, jclass c, jlong h, jint w) { GET(g, h, 0); return geom_measure(g, w, 0); }

/* a ring keeps itself closed: once it has three points the first is repeated at the end */
JNIEXPORT jlong GJ(mzRing, mzRing_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_RING)); }
JNIEXPORT jint GJ(mzRing, mzRing_1AddPoint_1ByXY)(JNIEnv *e, jclass c, jlong h, jdouble x, jdouble y)
{
	GET(g, h, 0);
	if (g->n > 3 && ring_closed(g)) {
		geom_insert_xy(g, g->n - 1, x, y);
	} else {
		geom_add_xy(g, x, y);
		if (g->n == 3 && !ring_closed(g))
			geom_add_xy(g, g->xy[0], g->xy[1]);
	}
	return 1;
}
JNIEXPORT jint GJ(mzRing, mzRing_1RemovePoint)(JNIEnv *e, jclass c, jlong h, jint i)
{
	GET(g, h, 0);
	if (i < 0 || i >= g->n)
		return 0;
	int closed = ring_closed(g) && g->n > 3;
	if (closed && i == g->n - 1)
		i = 0;
	geom_remove_xy(g, i);
	if (closed) {
		if (i == 0) {
			g->xy[2 * g->n - 2] = g->xy[0];
			g->xy[2 * g->n - 1] = g->xy[1];
		}
		if (g->n < 4)
			g->n--;   /* fewer than three distinct points: no longer a closed ring */
	}
	return 1;
}
JNIEXPORT jint GJ(mzRing, mzRing_1UpdatePoint)(JNIEnv *e, jclass c, jlong h, jint i, jlong hp)
{
	GET(g, h, 0);
	GET(p, hp, 0);
	if (i < 0 || i >= g->n || !p->n)
		return 0;
	int closed = ring_closed(g) && g->n > 3;
	g->xy[2 * i] = p->xy[0];
	g->xy[2 * i + 1] = p->xy[1];
	if (closed && (i == 0 || i == g->n - 1)) {
		int j = i == 0 ? g->n - 1 : 0;
		g->xy[2 * j] = p->xy[0];
		g->xy[2 * j + 1] = p->xy[1];
	}
	return 1;
}

/* ---------- parts containers ---------- */

static jint add_copy(jlong h, jlong hp, int want)
{
	GET(g, h, 0);
	GET(p, hp, 0);
	if (want && p->type != want && !(want == G_RING && p->type == G_PATH))
		return 0;
	Geom *c = geom_clone(p);
	if (want == G_RING)
		c->type = G_RING;
	geom_add_part(g, c);
	return 1;
}

static jlong part_at(jlong h, jint i)
{
	GET(g, h, 0);
	return (i >= 0 && i < g->np) ? H(g->parts[i]) : 0;
}

static double part_measure(jlong h, jint i, int zone, int area)
{
	GET(g, h, 0);
	return geom_measure(g, zone, area);
}

JNIEXPORT jlong GJ(mzPolygon, mzPolygon_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_POLY)); }
JNIEXPORT jint GJ(mzPolygon, mzPolygon_1AddRing)(JNIEnv *e, jclass c, jlong h, jlong r) { return add_copy(h, r, G_RING); }
JNIEXPORT jlong GJ(mzPolygon, mzPolygon_1GetExteriorRing)(JNIEnv *e, jclass c, jlong h) { return part_at(h, 0); }
JNIEXPORT jlong GJ(mzPolygon, mzPolygon_1GetInnerRing)(JNIEnv *e, jclass c, jlong h, jint i) { return part_at(h, i + 1); }
JNIEXPORT jint GJ(mzPolygon, mzPolygon_1GetRingCount)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->np; }
JNIEXPORT jdouble GJ(mzPolygon, mzPolygon_1GetArea)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return geom_planar_area(g); }
JNIEXPORT jdouble GJ(mzPolygon, mzPolygon_1GetAreaEx)(JNIEnv *e, jclass c, jlong h, jint w) { return part_measure(h, 0, w, 1); }
JNIEXPORT jdouble GJ(mzPolygon, mzPolygon_1GetLength)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return geom_planar_length(g); }
JNIEXPORT jdouble GJ(mzPolygon, mzPolygon_1GetLengthEx)(JNIEnv *e, jclass c, jlong h, jint w) { return part_measure(h, 0, w, 0); }

JNIEXPORT jlong GJ(mzMultiPolygon, mzMultiPolygon_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_MPOLY)); }
JNIEXPORT jint GJ(mzMultiPolygon, mzMultiPolygon_1AddPolygon)(JNIEnv *e, jclass c, jlong h, jlong p) { return add_copy(h, p, G_POLY); }
JNIEXPORT jlong GJ(mzMultiPolygon, mzMultiPolygon_1GetPolygon)(JNIEnv *e, jclass c, jlong h, jint i) { return part_at(h, i); }
JNIEXPORT jint GJ(mzMultiPolygon, mzMultiPolygon_1GetPolygonCount)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->np; }
JNIEXPORT jdouble GJ(mzMultiPolygon, mzMultiPolygon_1GetArea)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return geom_planar_area(g); }
JNIEXPORT jdouble GJ(mzMultiPolygon, mzMultiPolygon_1GetAreaEx)(JNIEnv *e, jclass c, jlong h, jint w) { return part_measure(h, 0, w, 1); }
JNIEXPORT jdouble GJ(mzMultiPolygon, mzMultiPolygon_1GetLength)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return geom_planar_length(g); }
JNIEXPORT jdouble GJ(mzMultiPolygon, mzMultiPolygon_1GetLengthEx)(JNIEnv *e, jclass c, jlong h, jint w) { return part_measure(h, 0, w, 0); }

JNIEXPORT jlong GJ(mzMultiLineString, mzMultiLineString_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_MLINE)); }
JNIEXPORT jint GJ(mzMultiLineString, mzMultiLineString_1AddPath)(JNIEnv *e, jclass c, jlong h, jlong p) { return add_copy(h, p, G_PATH); }
JNIEXPORT jlong GJ(mzMultiLineString, mzMultiLineString_1GetPath)(JNIEnv *e, jclass c, jlong h, jint i) { return part_at(h, i); }
JNIEXPORT jint GJ(mzMultiLineString, mzMultiLineString_1GetPathCount)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->np; }
JNIEXPORT jdouble GJ(mzMultiLineString, mzMultiLineString_1GetLength)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return geom_planar_length(g); }
JNIEXPORT jdouble GJ(mzMultiLineString, mzMultiLineString_1GetLengthEx)(JNIEnv *e, jclass c, jlong h, jint w) { return part_measure(h, 0, w, 0); }

JNIEXPORT jlong GJ(mzMultiPoint, mzMultiPoint_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_MPOINT)); }
JNIEXPORT void GJ(mzMultiPoint, mzMultiPoint_1GetPoint)(JNIEnv *e, jclass c, jlong h, jint i, jlong hp)
{
	GET(g, h, );
	GET(p, hp, );
	if (i < 0 || i >= g->n || !p->n)
		return;
	p->xy[0] = g->xy[2 * i];
	p->xy[1] = g->xy[2 * i + 1];
	p->srid = g->srid;
}
JNIEXPORT jint GJ(mzMultiPoint, mzMultiPoint_1GetPointCount)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->n; }
/* removes the points start..end, both included */
JNIEXPORT jint GJ(mzMultiPoint, mzMultiPoint_1RemovePoints)(JNIEnv *e, jclass c, jlong h, jint s, jint t)
{
	GET(g, h, 0);
	if (s < 0 || t < s || t >= g->n)
		return 0;
	for (int i = t; i >= s; i--)
		geom_remove_xy(g, i);
	return 1;
}

/* ---------- mzEnvelope: xy = left, bottom, right, top ---------- */

JNIEXPORT jlong GJ(mzEnvelope, mzEnvelope_1Create)(JNIEnv *e, jclass c) { return H(geom_new(G_ENV)); }
JNIEXPORT jlong GJ(mzEnvelope, mzEnvelope_1CreateI)(JNIEnv *e, jclass c, jdouble x0, jdouble y0, jdouble x1, jdouble y1)
{
	Geom *g = geom_new(G_ENV);
	g->xy[0] = x0; g->xy[1] = y0; g->xy[2] = x1; g->xy[3] = y1;
	return H(g);
}
#define ENVF(Name, i) \
	JNIEXPORT jdouble GJ(mzEnvelope, mzEnvelope_1Get##Name)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->type == G_ENV ? g->xy[i] : 0; } \
	JNIEXPORT void GJ(mzEnvelope, mzEnvelope_1Set##Name)(JNIEnv *e, jclass c, jlong h, jdouble v) { GET(g, h, ); if (g->type == G_ENV) g->xy[i] = v; }
ENVF(Left, 0)
ENVF(Bottom, 1)
ENVF(Right, 2)
ENVF(Top, 3)

/* ---------- mzGeometrySet: members are copies the set owns ---------- */

JNIEXPORT jlong GJ(mzGeometrySet, mzGeometrySet_1Create)(JNIEnv *e, jclass c, jint owns) { return H(geom_new(G_SET)); }
JNIEXPORT jint GJ(mzGeometrySet, mzGeometrySet_1AddGeometry)(JNIEnv *e, jclass c, jlong h, jlong p)
{
	GET(g, h, 0);
	GET(m, p, 0);
	int srid = m->srid;
	Geom *copy = geom_clone(m);
	geom_add_part(g, copy);
	copy->srid = srid;
	return 1;
}
JNIEXPORT jlong GJ(mzGeometrySet, mzGeometrySet_1GetGeometry)(JNIEnv *e, jclass c, jlong h, jint i) { return part_at(h, i); }
JNIEXPORT jint GJ(mzGeometrySet, mzGeometrySet_1GetGeometryCount)(JNIEnv *e, jclass c, jlong h) { GET(g, h, 0); return g->np; }

/* ---------- mzConverter ---------- */

JNIEXPORT jlong GJ(mzConverter, mzConverter_1Blob2mzGeom)(JNIEnv *e, jclass c, jbyteArray a, jint n)
{
	if (!a || n <= 0 || n > (*e)->GetArrayLength(e, a))
		return 0;
	jbyte *b = (*e)->GetByteArrayElements(e, a, NULL);
	Geom *g = geom_from_blob((unsigned char *)b, n);
	(*e)->ReleaseByteArrayElements(e, a, b, JNI_ABORT);
	return H(g);
}
JNIEXPORT jbyteArray GJ(mzConverter, mzConverter_1mzGeom2Blob)(JNIEnv *e, jclass c, jlong h, jint tol)
{
	GET(g, h, NULL);
	int n;
	unsigned char *b = geom_to_wkb(g, &n);
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)b);
	free(b);
	return a;
}
JNIEXPORT jlong GJ(mzConverter, mzConverter_1WKT2mzGeom)(JNIEnv *e, jclass c, jstring s)
{
	char *w = jstr(e, s);
	Geom *g = w ? geom_from_wkt(w) : NULL;
	free(w);
	return H(g);
}
