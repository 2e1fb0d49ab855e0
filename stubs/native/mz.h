/*
 * Stand-in for the maker's native GIS kernel (libmapzone_api and the libraries it links):
 * shared declarations of the small replacement written on SQLite and GEOS.
 * Handles passed to Java are plain pointers to these structs; every struct starts with a tag,
 * so a handle of the wrong kind (or 0) is refused instead of being used.
 */
#ifndef MZ_H
#define MZ_H

#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>

#define TAG_GEOM 0x6D7A4730
#define TAG_DB   0x6D7A4431
#define TAG_CUR  0x6D7A4332

/* geometry type codes as the Java wrappers read them */
enum { G_POINT = 1, G_MPOINT = 2, G_PATH = 3, G_RING = 4, G_MLINE = 5, G_POLY = 6, G_MPOLY = 7, G_ENV = 8, G_SET = 99 };

typedef struct Geom {
	int tag, type, srid;
	int n, cap;            /* points: x,y pairs in xy (envelope: xmin,ymin,xmax,ymax) */
	double *xy;
	int np, pcap;          /* parts: polygon rings, multi parts, set members (owned) */
	struct Geom **parts;
} Geom;

/* UniNativeDB handle; a borrowed one belongs to a data source and is never closed through it */
typedef struct DbH {
	int tag, owned;
	sqlite3 *db;
} DbH;

#define H(p) ((jlong)(intptr_t)(p))
#define P(h) ((void *)(intptr_t)(h))

/* geometry model (geom.c) */
Geom *geom_new(int type);
void geom_free(Geom *g);
Geom *geom_clone(const Geom *g);
Geom *geom_of(jlong h);                    /* tag-checked, NULL if not a geometry */
void geom_add_xy(Geom *g, double x, double y);
void geom_add_part(Geom *g, Geom *part);   /* takes ownership */
void geom_bounds(const Geom *g, double b[4]); /* b stays as given when g has no points */
int geom_point_count(const Geom *g);
double geom_planar_length(const Geom *g);
double geom_planar_area(const Geom *g);
void geom_each_xy(Geom *g, void (*fn)(double *xy, void *ctx), void *ctx);
unsigned char *geom_to_wkb(const Geom *g, int *len);
Geom *geom_from_blob(const unsigned char *b, int len);

/* GEOS bridge (ops.c) */
Geom *geom_from_wkt(const char *wkt);

/* coordinate systems (crs.c) */
double geom_measure(const Geom *g, int zoneWidth, int area);

/* database (sdb.c) */
sqlite3 *db_of(jlong h);
DbH *db_wrap(sqlite3 *db, int owned);

/* jni helpers (geom.c) */
char *jstr(JNIEnv *env, jstring s);        /* malloc'ed UTF-8 copy or NULL */
jstring jnew(JNIEnv *env, const char *s);     /* NULL stays null */
jstring jutf8(JNIEnv *env, const char *s, int n);

#endif
