/*
 * Stand-in for the maker's shapefile import/export (part of libmapzone_api, with libuchardet for
 * DBF text): mzShapeIO on Debian's shapelib. Import makes (or appends to) a layer table in the
 * open project database; export writes .shp/.shx/.dbf/.cpg (UTF-8) from a layer table.
 */
#define _GNU_SOURCE
#include "mz.h"
#include <shapefil.h>
#include <iconv.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <pthread.h>
#include <unistd.h>

void *infos_new(void);
void infos_add_field(void *fs, const char *name, int type, int size, int prec);
int sdb_create_layer(sqlite3 *db, const char *table, void *fs, int gtype, int srid);
int crs_prj(int srid, char *buf, int n);

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char lastError[512], progress[128];

static void set_error(const char *fmt, const char *arg)
{
	pthread_mutex_lock(&mu);
	snprintf(lastError, sizeof lastError, fmt, arg ? arg : "");
	pthread_mutex_unlock(&mu);
}

static void set_progress(int i, int n)
{
	pthread_mutex_lock(&mu);
	snprintf(progress, sizeof progress, "%d/%d", i, n);
	pthread_mutex_unlock(&mu);
}

static int valid_utf8(const char *s)
{
	const unsigned char *p = (const unsigned char *)s;
	while (*p) {
		int n = *p < 0x80 ? 0 : (*p >> 5) == 6 ? 1 : (*p >> 4) == 14 ? 2 : (*p >> 3) == 30 ? 3 : -1;
		if (n < 0)
			return 0;
		p++;
		while (n--)
			if ((*p++ >> 6) != 2)
				return 0;
	}
	return 1;
}

/* DBF text to UTF-8: from the given code page, else UTF-8 as it is, else GBK */
static char *to_utf8(const char *s, const char *cp)
{
	if (!cp && valid_utf8(s))
		return strdup(s);
	iconv_t cd = iconv_open("UTF-8", cp ? cp : "GBK");
	if (cd == (iconv_t)-1)
		return strdup(s);
	size_t in = strlen(s), out = in * 3 + 1;
	char *r = calloc(1, out), *pi = (char *)s, *po = r;
	if (iconv(cd, &pi, &in, &po, &out) == (size_t)-1)
		strcpy(r, s);
	iconv_close(cd);
	return r;
}

static char *code_page(const char *shp, const char *enc)
{
	if (enc && *enc)
		return strdup(enc);
	char path[4096], buf[64] = { 0 };
	snprintf(path, sizeof path, "%.*s.cpg", (int)(strlen(shp) - 4), shp);
	FILE *f = fopen(path, "r");
	if (!f)
		return NULL;
	if (!fgets(buf, sizeof buf, f))
		buf[0] = 0;
	fclose(f);
	buf[strcspn(buf, "\r\n ")] = 0;
	return *buf && strcasecmp(buf, "UTF-8") && strcasecmp(buf, "UTF8") ? strdup(buf) : NULL;
}

static double signed_area(const double *x, const double *y, int n)
{
	double s = 0;
	for (int i = 0; i + 1 < n; i++)
		s += x[i] * y[i + 1] - x[i + 1] * y[i];
	return s / 2;
}

/* shape record to the model: outer rings run clockwise and start a polygon, holes follow it */
static Geom *from_shape(SHPObject *o)
{
	if (!o || o->nVertices == 0)
		return NULL;
	int t = o->nSHPType % 10;
	Geom *g;
	if (t == SHPT_POINT) {
		g = geom_new(G_POINT);
		geom_add_xy(g, o->padfX[0], o->padfY[0]);
	} else if (t == SHPT_MULTIPOINT) {
		g = geom_new(G_MPOINT);
		for (int i = 0; i < o->nVertices; i++)
			geom_add_xy(g, o->padfX[i], o->padfY[i]);
	} else if (t == SHPT_ARC || t == SHPT_POLYGON) {
		g = geom_new(t == SHPT_ARC ? G_MLINE : G_MPOLY);
		Geom *poly = NULL;
		for (int p = 0; p < o->nParts; p++) {
			int a = o->panPartStart[p], b = p + 1 < o->nParts ? o->panPartStart[p + 1] : o->nVertices;
			Geom *part = geom_new(t == SHPT_ARC ? G_PATH : G_RING);
			for (int i = a; i < b; i++)
				geom_add_xy(part, o->padfX[i], o->padfY[i]);
			if (t == SHPT_ARC) {
				geom_add_part(g, part);
			} else {
				if (!poly || signed_area(o->padfX + a, o->padfY + a, b - a) < 0) {
					poly = geom_new(G_POLY);
					geom_add_part(g, poly);
				}
				geom_add_part(poly, part);
			}
		}
	} else {
		return NULL;
	}
	return g;
}

static int layer_kind(const char *ltype)
{
	if (!ltype) return 0;
	if (strcasestr(ltype, "POLYGON")) return SHPT_POLYGON;
	if (strcasestr(ltype, "LINE")) return SHPT_ARC;
	if (strcasestr(ltype, "MULTIPOINT")) return SHPT_MULTIPOINT;
	if (strcasestr(ltype, "POINT")) return SHPT_POINT;
	return 0;
}

/* shape type, geometry column and srid of a layer; 0 if the table is no layer */
static int layer_info(sqlite3 *db, const char *table, char *geomcol, int len, int *srid)
{
	sqlite3_stmt *st;
	int kind = 0;
	if (sqlite3_prepare_v2(db, "SELECT L_TYPE, S_GEOMETRY_COLUMN, L_SRID FROM FL_SYS_GEODATASET WHERE S_TABLE_NAME=?", -1, &st, NULL) != SQLITE_OK)
		return 0;
	sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
	if (sqlite3_step(st) == SQLITE_ROW) {
		kind = layer_kind((const char *)sqlite3_column_text(st, 0));
		snprintf(geomcol, len, "%s", sqlite3_column_text(st, 1) ? (const char *)sqlite3_column_text(st, 1) : "GEOMETRY");
		*srid = sqlite3_column_int(st, 2);
	}
	sqlite3_finalize(st);
	return kind;
}

#define SJ(m) JNICALL Java_com_lorvetec_api_spatialdatabase_mzShapeIO_mzShapeIO_1##m

static int import_shape(const char *shp, sqlite3 *db, const char *table, const char *alias, int srid, const char *enc)
{
	if (!shp || access(shp, R_OK) != 0)
		return 1;
	SHPHandle sh = SHPOpen(shp, "rb");
	if (!sh)
		return 2;
	DBFHandle dbf = DBFOpen(shp, "rb");
	if (!dbf) {
		SHPClose(sh);
		return 3;
	}
	int n, type, nf = DBFGetFieldCount(dbf), rc = 0, skipped = 0;
	double mn[4], mx[4];
	SHPGetInfo(sh, &n, &type, mn, mx);
	int kind = type % 10, gtype = kind == SHPT_POINT ? 1 : kind == SHPT_MULTIPOINT ? 2 : kind == SHPT_ARC ? 5 : kind == SHPT_POLYGON ? 7 : 0;
	char geomcol[128] = "GEOMETRY", *cp = code_page(shp, enc);
	char names[256][12];
	int types[256];
	if (nf > 256)
		nf = 256;
	for (int i = 0; i < nf; i++) {
		int w, d;
		DBFFieldType ft = DBFGetFieldInfo(dbf, i, names[i], &w, &d);
		types[i] = ft == FTInteger || (ft == FTDouble && d == 0) ? 4 : ft == FTDouble ? 7 : ft == FTDate ? 8 : 10;
	}
	int lsrid = 0, existing = layer_info(db, table, geomcol, sizeof geomcol, &lsrid);
	sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
	if (!gtype) {
		rc = 2;
	} else if (existing && existing != kind) {
		rc = 9;
	} else if (!existing) {
		void *fs = infos_new();
		for (int i = 0; i < nf; i++) {
			int w, d;
			DBFGetFieldInfo(dbf, i, NULL, &w, &d);
			infos_add_field(fs, names[i], types[i], w, d);
		}
		if (!sdb_create_layer(db, table, fs, gtype, srid)) {
			set_error("%s", sqlite3_errmsg(db));
			rc = 5;
		}
		/* the new layer's registration gets the alias the user gave */
		for (int i = 0; !rc && alias && i < 2; i++) {
			char *sql = sqlite3_mprintf("UPDATE %s SET S_TABLEALIASNAME=%Q WHERE S_TABLEID=%Q",
				i ? "FL_SYS_DATAREG" : "FL_SYS_TABLE", alias, table);
			sqlite3_exec(db, sql, NULL, NULL, NULL);
			sqlite3_free(sql);
		}
	}
	/* rows: the columns the table has, matched by name */
	sqlite3_stmt *st = NULL;
	int use[256] = { 0 }, nuse = 0;
	if (!rc) {
		char *sql = sqlite3_mprintf("SELECT * FROM \"%w\" WHERE 0", table);
		if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
			for (int i = 0; i < nf; i++)
				for (int c = 0; c < sqlite3_column_count(st); c++)
					if (!strcasecmp(names[i], sqlite3_column_name(st, c)) && strcasecmp(names[i], "PK_UID")
							&& strcasecmp(names[i], "MZGUID") && strcasecmp(names[i], geomcol))
						use[i] = 1, nuse++;
			sqlite3_finalize(st);
		}
		sqlite3_free(sql);
		sqlite3_str *s = sqlite3_str_new(db);
		sqlite3_str_appendf(s, "INSERT INTO \"%w\"(\"%w\"", table, geomcol);
		for (int i = 0; i < nf; i++)
			if (use[i])
				sqlite3_str_appendf(s, ", \"%w\"", names[i]);
		sqlite3_str_appendall(s, ", MZGUID) VALUES(?");
		for (int i = 0; i < nuse; i++)
			sqlite3_str_appendall(s, ", ?");
		sqlite3_str_appendall(s, ", lower(hex(randomblob(16))))");
		sql = sqlite3_str_finish(s);
		if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
			set_error("%s", sqlite3_errmsg(db));
			rc = 5;
		}
		sqlite3_free(sql);
	}
	for (int r = 0; !rc && r < n; r++) {
		set_progress(r + 1, n);
		SHPObject *o = SHPReadObject(sh, r);
		Geom *g = from_shape(o);
		SHPDestroyObject(o);
		if (!g) {
			skipped++;
			continue;
		}
		int len, k = 2;
		unsigned char *b = geom_to_wkb(g, &len);
		geom_free(g);
		sqlite3_reset(st);
		sqlite3_bind_blob(st, 1, b, len, free);
		for (int i = 0; i < nf; i++) {
			if (!use[i])
				continue;
			if (DBFIsAttributeNULL(dbf, r, i)) {
				sqlite3_bind_null(st, k++);
			} else {
				const char *raw = DBFReadStringAttribute(dbf, r, i);
				while (*raw == ' ')
					raw++;
				char *v = to_utf8(raw, cp);
				size_t l = strlen(v);
				while (l && v[l - 1] == ' ')
					v[--l] = 0;
				sqlite3_bind_text(st, k++, v, -1, free);
			}
		}
		if (sqlite3_step(st) != SQLITE_DONE)
			skipped++;
	}
	sqlite3_finalize(st);
	if (!rc) {
		sqlite3_stmt *u;
		if (sqlite3_prepare_v2(db, "UPDATE FL_SYS_GEODATASET SET L_XMin=min(L_XMin, ?), L_YMin=min(L_YMin, ?), L_XMax=max(L_XMax, ?),"
				" L_YMax=max(L_YMax, ?) WHERE S_TABLE_NAME=?", -1, &u, NULL) == SQLITE_OK) {
			/* a new or empty layer (extent 0 0 0 0) takes the shapefile's extent */
			char *reset = sqlite3_mprintf("UPDATE FL_SYS_GEODATASET SET L_XMin=1e308, L_YMin=1e308, L_XMax=-1e308,"
				" L_YMax=-1e308 WHERE S_TABLE_NAME=%Q AND (L_XMin IS NULL OR L_XMin=0 AND L_YMin=0 AND L_XMax=0 AND L_YMax=0)", table);
			sqlite3_exec(db, reset, NULL, NULL, NULL);
			sqlite3_free(reset);
			sqlite3_bind_double(u, 1, mn[0]);
			sqlite3_bind_double(u, 2, mn[1]);
			sqlite3_bind_double(u, 3, mx[0]);
			sqlite3_bind_double(u, 4, mx[1]);
			sqlite3_bind_text(u, 5, table, -1, SQLITE_TRANSIENT);
			sqlite3_step(u);
			sqlite3_finalize(u);
		}
	}
	sqlite3_exec(db, rc ? "ROLLBACK" : "COMMIT", NULL, NULL, NULL);
	free(cp);
	DBFClose(dbf);
	SHPClose(sh);
	if (!rc && skipped) {
		char num[32];
		snprintf(num, sizeof num, "%d", skipped);
		set_error("导入完成，跳过的记录数:%s", num);
		return 12;
	}
	return rc;
}

JNIEXPORT jint SJ(ShapeToZdb)(JNIEnv *e, jclass k, jstring jshp, jlong hdb, jstring jlayer, jstring jalias, jint srid, jint dim, jstring jenc)
{
	sqlite3 *db = db_of(hdb);
	set_error("%s", "");
	set_progress(0, 0);
	if (!db)
		return 6;
	if (!jlayer)
		return 4;
	char *shp = jstr(e, jshp), *layer = jstr(e, jlayer), *alias = jstr(e, jalias), *enc = jstr(e, jenc);
	int rc = import_shape(shp, db, layer, alias, srid, enc);
	free(shp);
	free(layer);
	free(alias);
	free(enc);
	return rc;
}

/* one model geometry to a shape record (parts flattened; rings rewound for the shapefile) */
static SHPObject *to_shape(Geom *g, int kind)
{
	int np = 0, nv = 0, *starts = NULL;
	double *x = NULL, *y = NULL;
	Geom *stack[64];
	int top = 0;
	stack[top++] = g;
	while (top) {
		Geom *c = stack[--top];
		for (int i = c->np - 1; i >= 0 && top < 64; i--)
			stack[top++] = c->parts[i];
		if (!c->n || c->type == G_ENV)
			continue;
		if (c->type == G_PATH || c->type == G_RING) {
			starts = realloc(starts, sizeof(int) * (np + 1));
			starts[np++] = nv;
		}
		int close = c->type == G_RING && (c->xy[0] != c->xy[2 * c->n - 2] || c->xy[1] != c->xy[2 * c->n - 1]);
		x = realloc(x, sizeof(double) * (nv + c->n + close));
		y = realloc(y, sizeof(double) * (nv + c->n + close));
		for (int i = 0; i < c->n + close; i++) {
			x[nv] = c->xy[2 * (i % c->n)];
			y[nv++] = c->xy[2 * (i % c->n) + 1];
		}
	}
	SHPObject *o = nv ? SHPCreateObject(kind, -1, np, starts, NULL, nv, x, y, NULL, NULL) : NULL;
	if (o && kind == SHPT_POLYGON)
		SHPRewindObject(NULL, o);
	free(starts);
	free(x);
	free(y);
	return o;
}

JNIEXPORT jint SJ(ZdbToShape)(JNIEnv *e, jclass k, jlong hdb, jstring jtable, jstring jdir, jstring jname, jstring jfilter, jint overwrite)
{
	sqlite3 *db = db_of(hdb);
	set_error("%s", "");
	set_progress(0, 0);
	if (!db)
		return 6;
	char *table = jstr(e, jtable), *dir = jstr(e, jdir), *name = jstr(e, jname), *filter = jstr(e, jfilter);
	char geomcol[128] = "GEOMETRY", path[4096];
	int srid = 0, kind = table ? layer_info(db, table, geomcol, sizeof geomcol, &srid) : 0, rc = 0, total = 0;
	sqlite3_stmt *st = NULL;
	SHPHandle sh = NULL;
	DBFHandle dbf = NULL;
	snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", name ? name : (table ? table : "layer"));
	if (!kind) {
		set_error("图层不存在:%s", table);
		rc = 4;
		goto done;
	}
	char *sql = sqlite3_mprintf("SELECT count(*) FROM \"%w\" %s", table, filter ? filter : "");
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK && sqlite3_step(st) == SQLITE_ROW)
		total = sqlite3_column_int(st, 0);
	sqlite3_finalize(st);
	sqlite3_free(sql);
	sql = sqlite3_mprintf("SELECT * FROM \"%w\" %s", table, filter ? filter : "");
	int prc = sqlite3_prepare_v2(db, sql, -1, &st, NULL);
	sqlite3_free(sql);
	if (prc != SQLITE_OK) {
		set_error("%s", sqlite3_errmsg(db));
		rc = 5;
		goto done;
	}
	sh = SHPCreate(path, kind);
	dbf = DBFCreateEx(path, "UTF-8");
	if (!sh || !dbf) {
		set_error("无法创建文件:%s", path);
		rc = 1;
		goto done;
	}
	int ncol = sqlite3_column_count(st), gcol = -1, field[512], ftype[512];
	for (int c = 0; c < ncol && c < 512; c++) {
		const char *n = sqlite3_column_name(st, c), *t = sqlite3_column_decltype(st, c);
		field[c] = -1;
		if (!strcasecmp(n, geomcol)) {
			gcol = c;
			continue;
		}
		if (t && strcasestr(t, "BLOB"))
			continue;
		ftype[c] = !t ? FTString : strcasestr(t, "INT") ? FTInteger
			: (strcasestr(t, "DOUB") || strcasestr(t, "REAL") || strcasestr(t, "FLOA")) ? FTDouble : FTString;
		field[c] = DBFAddField(dbf, n, ftype[c], ftype[c] == FTInteger ? 10 : ftype[c] == FTDouble ? 19 : 254, ftype[c] == FTDouble ? 8 : 0);
	}
	int r = 0;
	while (sqlite3_step(st) == SQLITE_ROW) {
		set_progress(r + 1, total);
		Geom *g = gcol >= 0 && sqlite3_column_type(st, gcol) == SQLITE_BLOB
			? geom_from_blob(sqlite3_column_blob(st, gcol), sqlite3_column_bytes(st, gcol)) : NULL;
		SHPObject *o = g ? to_shape(g, kind) : NULL;
		if (!o)
			o = SHPCreateSimpleObject(SHPT_NULL, 0, NULL, NULL, NULL);
		SHPWriteObject(sh, -1, o);
		SHPDestroyObject(o);
		geom_free(g);
		for (int c = 0; c < ncol && c < 512; c++) {
			if (field[c] < 0)
				continue;
			if (sqlite3_column_type(st, c) == SQLITE_NULL)
				DBFWriteNULLAttribute(dbf, r, field[c]);
			else if (ftype[c] == FTInteger)
				DBFWriteIntegerAttribute(dbf, r, field[c], sqlite3_column_int(st, c));
			else if (ftype[c] == FTDouble)
				DBFWriteDoubleAttribute(dbf, r, field[c], sqlite3_column_double(st, c));
			else
				DBFWriteStringAttribute(dbf, r, field[c], (const char *)sqlite3_column_text(st, c));
		}
		r++;
	}
	size_t base = strlen(path);
	char prj[2048];
	snprintf(path + base, sizeof path - base, ".cpg");
	FILE *f = fopen(path, "w");
	if (f) {
		fputs("UTF-8", f);
		fclose(f);
	}
	snprintf(path + base, sizeof path - base, ".prj");
	if (crs_prj(srid, prj, sizeof prj) && (f = fopen(path, "w"))) {
		fputs(prj, f);
		fclose(f);
	}
done:
	sqlite3_finalize(st);
	if (sh) SHPClose(sh);
	if (dbf) DBFClose(dbf);
	free(table); free(dir); free(name); free(filter);
	return rc;
}

JNIEXPORT jstring SJ(GetLastError)(JNIEnv *e, jclass k)
{
	pthread_mutex_lock(&mu);
	jstring s = jnew(e, lastError);
	pthread_mutex_unlock(&mu);
	return s;
}

JNIEXPORT jstring SJ(GetProgressInfo)(JNIEnv *e, jclass k)
{
	pthread_mutex_lock(&mu);
	jstring s = jnew(e, progress);
	pthread_mutex_unlock(&mu);
	return s;
}
