/*
 * Stand-in for the maker's SQLite build and spatial database (libmzsqlite3, libmzspatialdatabase,
 * reached through libmapzone_api): UniNativeDB / UniNativeDBCursor (the app's SQL on a plain SQLite
 * file) and com.lorvetec.api.spatialdatabase (data sources, datasets, fields, features, cursors,
 * queries). A project database stays a plain SQLite file: feature tables hold PK_UID, MZGUID, a
 * GEOMETRY column with OGC WKB and the attribute columns; FL_SYS_GEODATASET lists the layers and
 * FL_SYS_TABLEMETADATA their fields.
 */
#define _GNU_SOURCE
#include "mz.h"
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>

#define TAG_DS  0x6D7A4453
#define TAG_DSV 0x6D7A4456
#define TAG_CI  0x6D7A4349
#define TAG_FI  0x6D7A4649
#define TAG_FIS 0x6D7A4653
#define TAG_FT  0x6D7A4654
#define TAG_FC  0x6D7A4643
#define TAG_QD  0x6D7A5144

static void *tagged(jlong h, int tag)
{
	int *p = P(h);
	return p && *p == tag ? p : NULL;
}

/* ---------- UniNativeDB ---------- */

DbH *db_wrap(sqlite3 *db, int owned)
{
	DbH *h = calloc(1, sizeof(DbH));
	h->tag = TAG_DB;
	h->owned = owned;
	h->db = db;
	return h;
}

sqlite3 *db_of(jlong h)
{
	DbH *d = tagged(h, TAG_DB);
	return d ? d->db : NULL;
}

static sqlite3 *open_file(const char *path)
{
	sqlite3 *db = NULL;
	if (!path || sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
		sqlite3_close(db);
		return NULL;
	}
	sqlite3_exec(db, "SELECT count(*) FROM sqlite_master", NULL, NULL, NULL); /* the file exists from here on */
	return db;
}

typedef struct { int tag; sqlite3_stmt *st; } Cur;

#define UJ(m) JNICALL Java_com_draderio_mapzone_data_provider_UniNativeDB_native_1db_1##m
#define UC(m) JNICALL Java_com_draderio_mapzone_data_provider_UniNativeDBCursor_native_1cursor_1##m

JNIEXPORT jlong UJ(open)(JNIEnv *e, jobject o, jstring path)
{
	char *p = jstr(e, path);
	sqlite3 *db = open_file(p);
	free(p);
	return db ? H(db_wrap(db, 1)) : 0;
}

/* a handle borrowed from a data source is left open: the data source closes it */
JNIEXPORT void UJ(close)(JNIEnv *e, jobject o, jlong h)
{
	DbH *d = tagged(h, TAG_DB);
	if (d && d->owned) {
		sqlite3_close_v2(d->db);
		d->tag = 0;
		free(d);
	}
}

JNIEXPORT jstring UJ(errorMsg)(JNIEnv *e, jobject o, jlong h)
{
	sqlite3 *db = db_of(h);
	return db ? jnew(e, sqlite3_errmsg(db)) : jnew(e, "no database");
}

JNIEXPORT jint UJ(setBusyTimeout)(JNIEnv *e, jobject o, jlong h, jint ms)
{
	sqlite3 *db = db_of(h);
	return db ? sqlite3_busy_timeout(db, ms) : SQLITE_MISUSE;
}

JNIEXPORT jint UJ(execSQL)(JNIEnv *e, jobject o, jlong h, jstring sql)
{
	sqlite3 *db = db_of(h);
	if (!db || !sql)
		return SQLITE_MISUSE;
	char *s = jstr(e, sql);
	int rc = sqlite3_exec(db, s, NULL, NULL, NULL);
	free(s);
	return rc;
}

JNIEXPORT jlong UJ(rawQuery)(JNIEnv *e, jobject o, jlong h, jstring sql)
{
	sqlite3 *db = db_of(h);
	sqlite3_stmt *st = NULL;
	if (!db || !sql)
		return 0;
	char *s = jstr(e, sql);
	int rc = sqlite3_prepare_v2(db, s, -1, &st, NULL);
	free(s);
	if (rc != SQLITE_OK || !st) {
		sqlite3_finalize(st);
		return 0;
	}
	Cur *c = calloc(1, sizeof(Cur));
	c->tag = TAG_CUR;
	c->st = st;
	return H(c);
}

JNIEXPORT jlong UJ(backupInit)(JNIEnv *e, jobject o, jlong dst, jstring dn, jlong src, jstring sn)
{
	sqlite3 *d = db_of(dst), *s = db_of(src);
	if (!d || !s)
		return 0;
	char *a = jstr(e, dn), *b = jstr(e, sn);
	sqlite3_backup *bk = sqlite3_backup_init(d, a ? a : "main", s, b ? b : "main");
	free(a);
	free(b);
	return H(bk);
}

JNIEXPORT jint UJ(backupStep)(JNIEnv *e, jobject o, jlong h, jint pages)
{
	return h ? sqlite3_backup_step(P(h), pages) : SQLITE_MISUSE;
}

JNIEXPORT jint UJ(backupFinish)(JNIEnv *e, jobject o, jlong h)
{
	return h ? sqlite3_backup_finish(P(h)) : SQLITE_MISUSE;
}

JNIEXPORT void UC(close)(JNIEnv *e, jobject o, jlong h)
{
	Cur *c = tagged(h, TAG_CUR);
	if (c) {
		sqlite3_finalize(c->st);
		c->tag = 0;
		free(c);
	}
}

JNIEXPORT jint UC(moveToNext)(JNIEnv *e, jobject o, jlong h)
{
	Cur *c = tagged(h, TAG_CUR);
	return c ? sqlite3_step(c->st) : SQLITE_MISUSE;
}

JNIEXPORT jint UC(getColumnCount)(JNIEnv *e, jobject o, jlong h)
{
	Cur *c = tagged(h, TAG_CUR);
	return c ? sqlite3_column_count(c->st) : 0;
}

JNIEXPORT jstring UC(getColumnName)(JNIEnv *e, jobject o, jlong h, jint i)
{
	Cur *c = tagged(h, TAG_CUR);
	const char *n = c ? sqlite3_column_name(c->st, i) : NULL;
	return jnew(e, n);
}

/* every value comes back as text; SQL NULL as null */
JNIEXPORT jstring UC(getValue)(JNIEnv *e, jobject o, jlong h, jint i)
{
	Cur *c = tagged(h, TAG_CUR);
	if (!c || i < 0 || i >= sqlite3_column_count(c->st) || sqlite3_column_type(c->st, i) == SQLITE_NULL)
		return NULL;
	const char *t = (const char *)sqlite3_column_text(c->st, i);
	return jutf8(e, t, sqlite3_column_bytes(c->st, i));
}

/* ---------- spatial database model ---------- */

typedef struct { int tag; char *name, *alias; int type, size, prec, editable; } FieldInfo;
typedef struct { int tag; int n; FieldInfo **f; } FieldInfos;
typedef struct { int tag, type; char *server; } ConnInfo;
typedef struct { int tag; int id; Geom *geom; int n; char **names, **values; } Feature;
typedef struct { int tag; int all, spatial; char *where; double b[4]; int nf; char **fields; } QueryDef;
typedef struct DataSource DataSource;
typedef struct {
	int tag;
	DataSource *ds;
	char *name, *alias, *geomcol;
	int type, srid;
	Geom *bounds;
	FieldInfos *fields;
} Dataset;
struct DataSource { int tag; DbH *dbh; int n; Dataset **sets; };
typedef struct { int tag; int pos, n; int *ids; Geom **geoms; Dataset *set; } FCursor;

int replica_track(sqlite3 *db, const char *table);

static const char *SCHEMA =
	"CREATE TABLE IF NOT EXISTS FL_SYS_GEODATASET(OBJECTID INTEGER PRIMARY KEY AUTOINCREMENT, I_VERSION INTEGER,"
	" S_TABLE_NAME VARCHAR(50), S_GEOMETRY_COLUMN VARCHAR(50), L_TYPE VARCHAR(30), L_COORD_DIMENSION INTEGER,"
	" L_SRID INTEGER, L_INDEXTYPE INTEGER, L_XMin DOUBLE, L_YMin DOUBLE, L_XMax DOUBLE, L_YMax DOUBLE, EXTBLOB BLOB);"
	"CREATE TABLE IF NOT EXISTS FL_SYS_TABLEMETADATA(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, OBJECTID INTEGER, I_VERSION INTEGER,"
	" S_TABLEID VARCHAR(50), I_FIELDID INTEGER, S_FIELDNAME VARCHAR(50), S_FIELDALIASNAME VARCHAR(100), S_DATATYPE VARCHAR(20),"
	" S_ISAUTO VARCHAR(1), S_ISKEY VARCHAR(1), S_UNIQUEGROUP VARCHAR(50), I_MAXLEN INTEGER, I_DECIMALDIGITS INTEGER,"
	" S_CODETABLEPK VARCHAR(50), S_CODETABLEWHERE VARCHAR(200), S_CODERULE VARCHAR(50), S_CODERULEEXP VARCHAR(200),"
	" S_ALLOWNULL VARCHAR(1), S_READONLY VARCHAR(1), S_DEFAULTVALUE VARCHAR(100), S_CONTROLTYPE VARCHAR(20), I_CONTROLWIDTH INTEGER,"
	" S_RELATIONGROUP VARCHAR(50), I_RELATIONINDEX INTEGER, S_CANSHOW VARCHAR(1), S_UNIT VARCHAR(20), S_GROUP VARCHAR(50),"
	" S_ISESSENTIAL VARCHAR(1), S_ISCRUCIAL VARCHAR(1));"
	"CREATE TABLE IF NOT EXISTS FL_SYS_TABLE(I_VERSION INTEGER, S_TABLEID VARCHAR(50), S_TABLEALIASNAME VARCHAR(100),"
	" S_TREETABLEFIELD VARCHAR(200), S_CODETABLEFIELD VARCHAR(200), I_TABLETYPE INTEGER, S_TABLEGROUP VARCHAR(50));"
	"CREATE TABLE IF NOT EXISTS FL_SYS_DATAREG(OBJECTID INTEGER, I_VERSION INTEGER, I_GROUPNAME VARCHAR(50), S_TABLEID VARCHAR(50),"
	" S_TABLENAME VARCHAR(50), S_SERVICEID VARCHAR(50), S_CONNECTIONID VARCHAR(50), S_TABLEALIASNAME VARCHAR(100));"
	"CREATE TABLE IF NOT EXISTS FS_DELETE_RECORD(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, DELETE_RECORD_TABLENAME VARCHAR(50),"
	" DELETE_RECORD_MZGUID VARCHAR(50), DELETE_RECORD_VALUE TEXT);";

FieldInfos *infos_new(void)
{
	FieldInfos *fs = calloc(1, sizeof(FieldInfos));
	fs->tag = TAG_FIS;
	return fs;
}

static void infos_add(FieldInfos *fs, FieldInfo *f)
{
	fs->f = realloc(fs->f, sizeof(void *) * (fs->n + 1));
	fs->f[fs->n++] = f;
}

/* a field for a layer made here (shapefile import) */
void infos_add_field(FieldInfos *fs, const char *name, int type, int size, int prec)
{
	FieldInfo *f = calloc(1, sizeof(FieldInfo));
	f->tag = TAG_FI;
	f->name = strdup(name);
	f->type = type;
	f->size = size;
	f->prec = prec;
	f->editable = 1;
	infos_add(fs, f);
}

/* dataset type as Java reads it: 1 point, 2 multipoint, 3 line, 5 polygon */
static int layer_type(const char *t)
{
	if (!t) return 0;
	if (strcasestr(t, "POLYGON")) return 5;
	if (strcasestr(t, "LINE")) return 3;
	if (strcasestr(t, "MULTIPOINT")) return 2;
	if (strcasestr(t, "POINT")) return 1;
	return 0;
}

static char *dup(const char *s) { return s ? strdup(s) : NULL; }

static Dataset *dataset_new(DataSource *ds, const char *name, const char *geomcol, int type, int srid)
{
	Dataset *d = calloc(1, sizeof(Dataset));
	d->tag = TAG_DSV;
	d->ds = ds;
	d->name = dup(name);
	d->geomcol = dup(geomcol && *geomcol ? geomcol : "GEOMETRY");
	d->type = type;
	d->srid = srid;
	d->bounds = geom_new(G_ENV);
	d->bounds->srid = srid;
	ds->sets = realloc(ds->sets, sizeof(void *) * (ds->n + 1));
	ds->sets[ds->n++] = d;
	return d;
}

static void dataset_free(Dataset *d)
{
	free(d->name); free(d->alias); free(d->geomcol);
	geom_free(d->bounds);
	d->tag = 0;
	free(d);   /* its field infos stay: Java may still hold them */
}

static void calc_bounds(Dataset *d);
static void store_bounds(Dataset *d);

static int ds_load(DataSource *ds)
{
	sqlite3_stmt *st;
	if (sqlite3_prepare_v2(ds->dbh->db, "SELECT S_TABLE_NAME, S_GEOMETRY_COLUMN, L_TYPE, L_SRID, L_XMin, L_YMin, L_XMax, L_YMax,"
			" (SELECT S_TABLEALIASNAME FROM FL_SYS_TABLE WHERE S_TABLEID=S_TABLE_NAME)"
			" FROM FL_SYS_GEODATASET ORDER BY OBJECTID", -1, &st, NULL) != SQLITE_OK)
		return 0;
	while (sqlite3_step(st) == SQLITE_ROW) {
		Dataset *d = dataset_new(ds, (const char *)sqlite3_column_text(st, 0), (const char *)sqlite3_column_text(st, 1),
			layer_type((const char *)sqlite3_column_text(st, 2)), sqlite3_column_int(st, 3));
		for (int i = 0; i < 4; i++)
			d->bounds->xy[i] = sqlite3_column_double(st, 4 + i);
		d->alias = dup((const char *)sqlite3_column_text(st, 8));
	}
	sqlite3_finalize(st);
	for (int i = 0; i < ds->n; i++) {   /* an all-zero extent is not yet computed: rows that came in by SQL */
		double *b = ds->sets[i]->bounds->xy;
		if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0) {
			calc_bounds(ds->sets[i]);
			if (b[0] != 0 || b[1] != 0 || b[2] != 0 || b[3] != 0)   /* an empty layer's open writes nothing */
				store_bounds(ds->sets[i]);
		}
	}
	return 1;
}

static void ds_unload(DataSource *ds)
{
	for (int i = 0; i < ds->n; i++)
		dataset_free(ds->sets[i]);
	free(ds->sets);
	ds->sets = NULL;
	ds->n = 0;
}

/* ---------- mzDsConnInfo, mzProviderManager ---------- */

#define SJ(cls, m) JNICALL Java_com_lorvetec_api_spatialdatabase_##cls##_##cls##_1##m

JNIEXPORT jlong SJ(mzDsConnInfo, Create)(JNIEnv *e, jobject o)
{
	ConnInfo *c = calloc(1, sizeof(ConnInfo));
	c->tag = TAG_CI;
	return H(c);
}
JNIEXPORT void SJ(mzDsConnInfo, SetType)(JNIEnv *e, jobject o, jlong h, jint t)
{
	ConnInfo *c = tagged(h, TAG_CI);
	if (c) c->type = t;
}
JNIEXPORT void SJ(mzDsConnInfo, SetServer)(JNIEnv *e, jobject o, jlong h, jstring s)
{
	ConnInfo *c = tagged(h, TAG_CI);
	if (c) { free(c->server); c->server = jstr(e, s); }
}

static jlong ds_open(const char *path)
{
	sqlite3 *db = open_file(path);
	if (!db)
		return 0;
	DataSource *ds = calloc(1, sizeof(DataSource));
	ds->tag = TAG_DS;
	ds->dbh = db_wrap(db, 0);
	return H(ds);
}

/* provider 12: a SQLite file */
JNIEXPORT jlong SJ(mzProviderManager, CreateDataSource)(JNIEnv *e, jclass k, jint provider, jlong hc)
{
	ConnInfo *c = tagged(hc, TAG_CI);
	return provider == 12 && c ? ds_open(c->server) : 0;
}
JNIEXPORT jlong SJ(mzProviderManager, CreateSqliteDataSource)(JNIEnv *e, jclass k, jint provider, jstring path)
{
	char *p = jstr(e, path);
	jlong h = provider == 12 ? ds_open(p) : 0;
	free(p);
	return h;
}

/* ---------- mzDataSource ---------- */

JNIEXPORT void SJ(mzDataSource, Destory)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	if (!ds)
		return;
	ds_unload(ds);
	sqlite3_close_v2(ds->dbh->db);
	ds->dbh->db = NULL;   /* the wrapper stays (Java may hold its value) but refers to nothing */
	ds->tag = 0;
	free(ds);
}
JNIEXPORT jlong SJ(mzDataSource, GetDataSourceInnerPtr)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	return ds ? H(ds->dbh) : 0;
}
JNIEXPORT jint SJ(mzDataSource, Create)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	return ds && sqlite3_exec(ds->dbh->db, SCHEMA, NULL, NULL, NULL) == SQLITE_OK;
}
JNIEXPORT jint SJ(mzDataSource, Open)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	if (!ds)
		return 0;
	ds_unload(ds);
	return ds_load(ds);
}
JNIEXPORT void SJ(mzDataSource, ReloadDatasets)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	if (ds) { ds_unload(ds); ds_load(ds); }
}
JNIEXPORT void SJ(mzDataSource, RollbackTrans)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	if (ds && !sqlite3_get_autocommit(ds->dbh->db))
		sqlite3_exec(ds->dbh->db, "ROLLBACK", NULL, NULL, NULL);
}
JNIEXPORT jint SJ(mzDataSource, GetDatasetCount)(JNIEnv *e, jobject o, jlong h)
{
	DataSource *ds = tagged(h, TAG_DS);
	return ds ? ds->n : 0;
}
JNIEXPORT jlong SJ(mzDataSource, GetDatasetByIndex)(JNIEnv *e, jobject o, jlong h, jint i)
{
	DataSource *ds = tagged(h, TAG_DS);
	return ds && i >= 0 && i < ds->n ? H(ds->sets[i]) : 0;
}
/* a layer that came in as a table (a received package, DatabaseImporter) gets the change tracking that
 * CreateDatasetVector gives a new one */
JNIEXPORT jint SJ(mzDataSource, InitialDatasetVector)(JNIEnv *e, jobject o, jlong h, jlong hd)
{
	DataSource *ds = tagged(h, TAG_DS);
	Dataset *d = tagged(hd, TAG_DSV);
	return ds && d && replica_track(ds->dbh->db, d->name);
}

static const char *sql_type(int t)
{
	switch (t) {
	case 4: return "INTEGER";
	case 7: return "DOUBLE";
	case 9: return "BLOB";
	case 8: case 22: return "DATETIME";
	default: return "TEXT";
	}
}

static const char *meta_type(int t)
{
	switch (t) {
	case 4: return "INT32";
	case 7: return "DOUBLE";
	case 8: return "DATE";
	case 22: return "DATETIME";
	case 9: return "BLOB";
	default: return "STRING";
	}
}

/* geometry type at creation: 1 point, 2 multipoint, 3/5 line, 6/7 polygon */
static const char *geo_type_name(int t)
{
	switch (t) {
	case 1: return "POINT";
	case 2: return "MULTIPOINT";
	case 3: return "LINESTRING";
	case 5: return "MULTILINESTRING";
	case 6: return "POLYGON";
	case 7: return "MULTIPOLYGON";
	}
	return NULL;
}

static int reserved(const char *n)
{
	return !n || !*n || !strcasecmp(n, "PK_UID") || !strcasecmp(n, "MZGUID") || !strcasecmp(n, "GEOMETRY");
}

/* creates the feature table, registers it in FL_SYS_GEODATASET and its fields in FL_SYS_TABLEMETADATA;
 * gtype at creation: 1 point, 2 multipoint, 3/5 line, 6/7 polygon */
int sdb_create_layer(sqlite3 *db, const char *table, FieldInfos *fs, int gtype, int srid)
{
	const char *tname = geo_type_name(gtype);
	if (!tname)
		return 0;
	sqlite3_str *s = sqlite3_str_new(db);
	sqlite3_str_appendf(s, "CREATE TABLE \"%w\"(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,"
		" MZGUID VARCHAR(50) DEFAULT (lower(hex(randomblob(16)))), GEOMETRY BLOB", table);
	for (int i = 0; i < fs->n; i++)
		if (!reserved(fs->f[i]->name))
			sqlite3_str_appendf(s, ", \"%w\" %s", fs->f[i]->name, sql_type(fs->f[i]->type));
	sqlite3_str_appendall(s, ")");
	char *ddl = sqlite3_str_finish(s);
	int ok = sqlite3_exec(db, "SAVEPOINT mz_create", NULL, NULL, NULL) == SQLITE_OK
		&& sqlite3_exec(db, ddl, NULL, NULL, NULL) == SQLITE_OK;
	sqlite3_free(ddl);
	ok = ok && replica_track(db, table);
	sqlite3_stmt *st = NULL;
	if (ok && sqlite3_prepare_v2(db, "INSERT INTO FL_SYS_GEODATASET(I_VERSION, S_TABLE_NAME, S_GEOMETRY_COLUMN, L_TYPE,"
			" L_COORD_DIMENSION, L_SRID, L_INDEXTYPE, L_XMin, L_YMin, L_XMax, L_YMax) VALUES(1, ?, 'GEOMETRY', ?, 2, ?, 0, 0, 0, 0, 0)",
			-1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
		sqlite3_bind_text(st, 2, tname, -1, SQLITE_STATIC);
		sqlite3_bind_int(st, 3, srid);
		ok = sqlite3_step(st) == SQLITE_DONE;
	}
	sqlite3_finalize(st);
	st = NULL;
	/* the registration that DataManager reads the project's tables from (I_TABLETYPE 3 point, 4 line, 5 polygon);
	 * the alias is the table name until SetAlias gives one */
	if (ok && sqlite3_prepare_v2(db, "INSERT INTO FL_SYS_DATAREG(OBJECTID, I_VERSION, S_TABLEID, S_TABLENAME, S_CONNECTIONID,"
			" S_TABLEALIASNAME) VALUES((SELECT IFNULL(MAX(OBJECTID), 0) + 1 FROM FL_SYS_DATAREG), 1, ?1, ?1, '', ?1)",
			-1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
		ok = sqlite3_step(st) == SQLITE_DONE;
	}
	sqlite3_finalize(st);
	st = NULL;
	if (ok && sqlite3_prepare_v2(db, "INSERT INTO FL_SYS_TABLE(I_VERSION, S_TABLEID, S_TABLEALIASNAME, S_TREETABLEFIELD,"
			" S_CODETABLEFIELD, I_TABLETYPE) VALUES(1, ?1, ?1, '', '', ?2)", -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
		sqlite3_bind_int(st, 2, gtype <= 2 ? 3 : gtype <= 5 ? 4 : 5);
		ok = sqlite3_step(st) == SQLITE_DONE;
	}
	sqlite3_finalize(st);
	st = NULL;
	if (ok && sqlite3_prepare_v2(db, "INSERT INTO FL_SYS_TABLEMETADATA(I_VERSION, S_TABLEID, I_FIELDID, S_FIELDNAME, S_FIELDALIASNAME,"
			" S_DATATYPE, S_ISAUTO, S_ISKEY, I_MAXLEN, I_DECIMALDIGITS, S_ALLOWNULL, S_READONLY, S_CANSHOW)"
			" VALUES(1, ?, ?, ?, ?, ?, '0', '0', ?, ?, '1', ?, '1')", -1, &st, NULL) == SQLITE_OK) {
		for (int i = 0; i < fs->n && ok; i++) {
			FieldInfo *f = fs->f[i];
			if (reserved(f->name))
				continue;
			sqlite3_reset(st);
			sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
			sqlite3_bind_int(st, 2, i + 1);
			sqlite3_bind_text(st, 3, f->name, -1, SQLITE_TRANSIENT);
			sqlite3_bind_text(st, 4, f->alias ? f->alias : f->name, -1, SQLITE_TRANSIENT);
			sqlite3_bind_text(st, 5, meta_type(f->type), -1, SQLITE_STATIC);
			sqlite3_bind_int(st, 6, f->size);
			sqlite3_bind_int(st, 7, f->prec);
			sqlite3_bind_text(st, 8, f->editable ? "0" : "1", -1, SQLITE_STATIC);
			ok = sqlite3_step(st) == SQLITE_DONE;
		}
		/* the system field MZGUID (each row's own id, given on insert), which the app reads from the registration */
		sqlite3_reset(st);
		sqlite3_bind_text(st, 1, table, -1, SQLITE_TRANSIENT);
		sqlite3_bind_int(st, 2, fs->n + 1);
		sqlite3_bind_text(st, 3, "MZGUID", -1, SQLITE_STATIC);
		sqlite3_bind_text(st, 4, "MZGUID", -1, SQLITE_STATIC);
		sqlite3_bind_text(st, 5, "STRING", -1, SQLITE_STATIC);
		sqlite3_bind_int(st, 6, 50);
		sqlite3_bind_int(st, 7, 0);
		sqlite3_bind_text(st, 8, "1", -1, SQLITE_STATIC);
		ok = ok && sqlite3_step(st) == SQLITE_DONE;
	}
	sqlite3_finalize(st);
	sqlite3_exec(db, ok ? "RELEASE mz_create" : "ROLLBACK TO mz_create; RELEASE mz_create", NULL, NULL, NULL);
	return ok;
}

JNIEXPORT jlong SJ(mzDataSource, CreateDatasetVector)(JNIEnv *e, jobject o, jlong h, jlong hf, jstring jtable,
		jint type, jint srid, jint dim, jint mode)
{
	DataSource *ds = tagged(h, TAG_DS);
	FieldInfos *fs = tagged(hf, TAG_FIS);
	if (!ds || !fs || !jtable)
		return 0;
	char *table = jstr(e, jtable);
	Dataset *d = NULL;
	if (sdb_create_layer(ds->dbh->db, table, fs, type, srid)) {
		d = dataset_new(ds, table, "GEOMETRY", layer_type(geo_type_name(type)), srid);
		d->fields = fs;
	}
	free(table);
	return H(d);
}

/* ---------- mzFieldInfo(s) ---------- */

#define FI(h) FieldInfo *f = tagged(h, TAG_FI); if (!f) return
JNIEXPORT jlong SJ(mzFieldInfo, Create)(JNIEnv *e, jobject o)
{
	FieldInfo *f = calloc(1, sizeof(FieldInfo));
	f->tag = TAG_FI;
	f->type = 10;
	f->editable = 1;
	return H(f);
}
JNIEXPORT void SJ(mzFieldInfo, SetFieldName)(JNIEnv *e, jobject o, jlong h, jstring s) { FI(h); free(f->name); f->name = jstr(e, s); }
JNIEXPORT void SJ(mzFieldInfo, SetFieldAliasName)(JNIEnv *e, jobject o, jlong h, jstring s) { FI(h); free(f->alias); f->alias = jstr(e, s); }
JNIEXPORT void SJ(mzFieldInfo, SetFieldType)(JNIEnv *e, jobject o, jlong h, jint v) { FI(h); f->type = v; }
JNIEXPORT void SJ(mzFieldInfo, SetFieldSize)(JNIEnv *e, jobject o, jlong h, jint v) { FI(h); f->size = v; }
JNIEXPORT void SJ(mzFieldInfo, SetPrecision)(JNIEnv *e, jobject o, jlong h, jint v) { FI(h); f->prec = v; }
JNIEXPORT void SJ(mzFieldInfo, SetIsEditable)(JNIEnv *e, jobject o, jlong h, jint v) { FI(h); f->editable = v; }


JNIEXPORT jlong SJ(mzFieldInfos, Create)(JNIEnv *e, jobject o) { return H(infos_new()); }
JNIEXPORT jint SJ(mzFieldInfos, AddFieldInfo)(JNIEnv *e, jobject o, jlong h, jlong hf)
{
	FieldInfos *fs = tagged(h, TAG_FIS);
	FieldInfo *f = tagged(hf, TAG_FI);
	if (!fs || !f)
		return 0;
	FieldInfo *c = malloc(sizeof(FieldInfo));
	*c = *f;
	c->name = dup(f->name);
	c->alias = dup(f->alias);
	infos_add(fs, c);
	return 1;
}

/* ---------- mzFeature ---------- */

#define FT(h, fail) Feature *f = tagged(h, TAG_FT); if (!f) return fail
static Feature *feature_new(int id, Geom *g)
{
	Feature *f = calloc(1, sizeof(Feature));
	f->tag = TAG_FT;
	f->id = id;
	f->geom = g;
	return f;
}
JNIEXPORT jlong SJ(mzFeature, Create)(JNIEnv *e, jobject o) { return H(feature_new(0, NULL)); }
JNIEXPORT jint SJ(mzFeature, GetID)(JNIEnv *e, jobject o, jlong h) { FT(h, 0); return f->id; }
JNIEXPORT void SJ(mzFeature, SetID)(JNIEnv *e, jobject o, jlong h, jint id) { FT(h, ); f->id = id; }
JNIEXPORT jlong SJ(mzFeature, GetGeometry)(JNIEnv *e, jobject o, jlong h) { FT(h, 0); return H(f->geom); }
JNIEXPORT void SJ(mzFeature, SetGeometry)(JNIEnv *e, jobject o, jlong h, jlong hg)
{
	FT(h, );
	Geom *g = geom_of(hg);
	geom_free(f->geom);
	f->geom = g ? geom_clone(g) : NULL;
}
JNIEXPORT jint SJ(mzFeature, SetValueString)(JNIEnv *e, jobject o, jlong h, jstring name, jstring value)
{
	FT(h, 0);
	if (!name)
		return 0;
	char *n = jstr(e, name);
	for (int i = 0; i < f->n; i++)
		if (!strcasecmp(f->names[i], n)) {
			free(n);
			free(f->values[i]);
			f->values[i] = jstr(e, value);
			return 1;
		}
	f->names = realloc(f->names, sizeof(char *) * (f->n + 1));
	f->values = realloc(f->values, sizeof(char *) * (f->n + 1));
	f->names[f->n] = n;
	f->values[f->n++] = jstr(e, value);
	return 1;
}

/* ---------- mzQueryDef ---------- */

#define QD(h) QueryDef *q = tagged(h, TAG_QD); if (!q) return
JNIEXPORT jlong Java_com_lorvetec_api_spatialdatabase_mzQueryDef_mzQueryDef_1Create(JNIEnv *e, jobject o)
{
	QueryDef *q = calloc(1, sizeof(QueryDef));
	q->tag = TAG_QD;
	return H(q);
}
JNIEXPORT void SJ(mzQueryDef, SetAllFields)(JNIEnv *e, jobject o, jlong h, jint v) { QD(h); q->all = v; }
JNIEXPORT void SJ(mzQueryDef, SetSpatialFilter)(JNIEnv *e, jobject o, jlong h, jint v) { QD(h); q->spatial = v; }
JNIEXPORT void SJ(mzQueryDef, SetWhereClause)(JNIEnv *e, jobject o, jlong h, jstring s) { QD(h); free(q->where); q->where = jstr(e, s); }
JNIEXPORT void SJ(mzQueryDef, SetBounds)(JNIEnv *e, jobject o, jlong h, jlong he)
{
	QD(h);
	Geom *env = geom_of(he);
	if (env && env->type == G_ENV)
		memcpy(q->b, env->xy, sizeof q->b);
}
JNIEXPORT void SJ(mzQueryDef, AddField)(JNIEnv *e, jobject o, jlong h, jstring s)
{
	QD(h);
	q->fields = realloc(q->fields, sizeof(char *) * (q->nf + 1));
	q->fields[q->nf++] = jstr(e, s);
}

/* ---------- mzDatasetVector ---------- */

/* the layer's extent as its FL_SYS_GEODATASET row holds it: an import grows the row, not the open layer */
static void read_bounds(Dataset *d)
{
	sqlite3_stmt *st;
	if (sqlite3_prepare_v2(d->ds->dbh->db, "SELECT L_XMin, L_YMin, L_XMax, L_YMax FROM FL_SYS_GEODATASET WHERE S_TABLE_NAME=?", -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_text(st, 1, d->name, -1, SQLITE_TRANSIENT);
		if (sqlite3_step(st) == SQLITE_ROW)
			for (int i = 0; i < 4; i++)
				d->bounds->xy[i] = sqlite3_column_double(st, i);
		sqlite3_finalize(st);
	}
}

#define DV(h, fail) Dataset *d = tagged(h, TAG_DSV); if (!d) return fail
JNIEXPORT jstring SJ(mzDatasetVector, GetAlias)(JNIEnv *e, jobject o, jlong h) { DV(h, NULL); return jnew(e, d->alias ? d->alias : d->name); }
JNIEXPORT void SJ(mzDatasetVector, SetAlias)(JNIEnv *e, jobject o, jlong h, jstring s)
{
	DV(h, );
	free(d->alias);
	d->alias = jstr(e, s);
	if (!d->alias)
		return;
	/* the alias is kept in the layer's registration */
	static const char *const sql[] = { "UPDATE FL_SYS_TABLE SET S_TABLEALIASNAME=? WHERE S_TABLEID=?",
		"UPDATE FL_SYS_DATAREG SET S_TABLEALIASNAME=? WHERE S_TABLEID=?" };
	for (int i = 0; i < 2; i++) {
		sqlite3_stmt *st;
		if (sqlite3_prepare_v2(d->ds->dbh->db, sql[i], -1, &st, NULL) != SQLITE_OK)
			continue;
		sqlite3_bind_text(st, 1, d->alias, -1, SQLITE_TRANSIENT);
		sqlite3_bind_text(st, 2, d->name, -1, SQLITE_TRANSIENT);
		sqlite3_step(st);
		sqlite3_finalize(st);
	}
}
JNIEXPORT jstring SJ(mzDatasetVector, GetName)(JNIEnv *e, jobject o, jlong h) { DV(h, NULL); return jnew(e, d->name); }
JNIEXPORT jstring SJ(mzDatasetVector, GetGeometryFieldName)(JNIEnv *e, jobject o, jlong h) { DV(h, NULL); return jnew(e, d->geomcol); }
JNIEXPORT jint SJ(mzDatasetVector, GetSrid)(JNIEnv *e, jobject o, jlong h) { DV(h, 0); return d->srid; }
JNIEXPORT jint SJ(mzDatasetVector, GetType)(JNIEnv *e, jobject o, jlong h) { DV(h, 0); return d->type; }
JNIEXPORT jint SJ(mzDatasetVector, IsOpen)(JNIEnv *e, jobject o, jlong h) { DV(h, 0); return 1; }
JNIEXPORT jint SJ(mzDatasetVector, Open)(JNIEnv *e, jobject o, jlong h) { DV(h, 0); return 1; }
JNIEXPORT jlong SJ(mzDatasetVector, GetBounds)(JNIEnv *e, jobject o, jlong h) { DV(h, 0); read_bounds(d); return H(d->bounds); }

/* the field list of an opened layer comes from the table itself */
JNIEXPORT jlong SJ(mzDatasetVector, GetFieldInfos)(JNIEnv *e, jobject o, jlong h)
{
	DV(h, 0);
	if (!d->fields) {
		sqlite3_stmt *st;
		d->fields = infos_new();
		char *sql = sqlite3_mprintf("PRAGMA table_info(\"%w\")", d->name);
		if (sqlite3_prepare_v2(d->ds->dbh->db, sql, -1, &st, NULL) == SQLITE_OK) {
			while (sqlite3_step(st) == SQLITE_ROW) {
				const char *n = (const char *)sqlite3_column_text(st, 1), *t = (const char *)sqlite3_column_text(st, 2);
				FieldInfo *f = calloc(1, sizeof(FieldInfo));
				f->tag = TAG_FI;
				f->name = dup(n);
				f->editable = 1;
				f->type = !t ? 10 : strcasestr(t, "INT") ? 4 : (strcasestr(t, "DOUB") || strcasestr(t, "REAL") || strcasestr(t, "FLOA")) ? 7
					: strcasestr(t, "BLOB") ? 9 : strcasestr(t, "DATE") ? 22 : 10;
				infos_add(d->fields, f);
			}
			sqlite3_finalize(st);
		}
		sqlite3_free(sql);
	}
	return H(d->fields);
}

static Geom *read_geom(Dataset *d, sqlite3_stmt *st, int col)
{
	Geom *g = NULL;
	if (sqlite3_column_type(st, col) == SQLITE_BLOB)
		g = geom_from_blob(sqlite3_column_blob(st, col), sqlite3_column_bytes(st, col));
	if (g) {
		g->srid = d->srid;
		for (int i = 0; i < g->np; i++)
			g->parts[i]->srid = d->srid;
	}
	return g;
}

/* stores the layer's extent in its FL_SYS_GEODATASET row, where ds_load and read_bounds read it */
static void store_bounds(Dataset *d)
{
	sqlite3_stmt *st;
	if (sqlite3_prepare_v2(d->ds->dbh->db, "UPDATE FL_SYS_GEODATASET SET L_XMin=?, L_YMin=?, L_XMax=?, L_YMax=? WHERE S_TABLE_NAME=?", -1, &st, NULL) == SQLITE_OK) {
		for (int i = 0; i < 4; i++)
			sqlite3_bind_double(st, i + 1, d->bounds->xy[i]);
		sqlite3_bind_text(st, 5, d->name, -1, SQLITE_TRANSIENT);
		sqlite3_step(st);
		sqlite3_finalize(st);
	}
}

/* the layer's extent from its rows, 0 0 0 0 when it has none */
static void calc_bounds(Dataset *d)
{
	sqlite3 *db = d->ds->dbh->db;
	sqlite3_stmt *st;
	double b[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY };
	char *sql = sqlite3_mprintf("SELECT \"%w\" FROM \"%w\"", d->geomcol, d->name);
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
		while (sqlite3_step(st) == SQLITE_ROW) {
			Geom *g = read_geom(d, st, 0);
			if (g)
				geom_bounds(g, b);
			geom_free(g);
		}
		sqlite3_finalize(st);
	}
	sqlite3_free(sql);
	if (b[0] > b[2])
		b[0] = b[1] = b[2] = b[3] = 0;
	memcpy(d->bounds->xy, b, sizeof b);
}

JNIEXPORT void SJ(mzDatasetVector, ReCalcBounds)(JNIEnv *e, jobject o, jlong h)
{
	DV(h, );
	calc_bounds(d);
	store_bounds(d);
}

static int bounds_meet(const double *a, const double *b)
{
	return !(a[2] < b[0] || a[0] > b[2] || a[3] < b[1] || a[1] > b[3]);
}

/* the cursor holds every matching feature (id and geometry) and starts on the first */
JNIEXPORT jlong SJ(mzDatasetVector, DisplayQuery)(JNIEnv *e, jobject o, jlong h, jlong hq, jdouble tol)
{
	DV(h, 0);
	QueryDef *q = tagged(hq, TAG_QD);
	if (!q)
		return 0;
	if (tol < 0) /* callers pass -1 for no tolerance */
		tol = 0;
	sqlite3_stmt *st;
	char *sql = q->where && *q->where
		? sqlite3_mprintf("SELECT PK_UID, \"%w\" FROM \"%w\" WHERE %s", d->geomcol, d->name, q->where)
		: sqlite3_mprintf("SELECT PK_UID, \"%w\" FROM \"%w\"", d->geomcol, d->name);
	int rc = sqlite3_prepare_v2(d->ds->dbh->db, sql, -1, &st, NULL);
	sqlite3_free(sql);
	if (rc != SQLITE_OK)
		return 0;
	FCursor *c = calloc(1, sizeof(FCursor));
	c->tag = TAG_FC;
	c->set = d;
	int cap = 0;
	while (sqlite3_step(st) == SQLITE_ROW) {
		Geom *g = read_geom(d, st, 1);
		if (q->spatial && g) {
			double b[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY };
			geom_bounds(g, b);
			double qb[4] = { q->b[0] - tol, q->b[1] - tol, q->b[2] + tol, q->b[3] + tol };
			if (!bounds_meet(b, qb)) {
				geom_free(g);
				continue;
			}
		}
		if (c->n == cap) {
			cap = cap ? cap * 2 : 16;
			c->ids = realloc(c->ids, sizeof(int) * cap);
			c->geoms = realloc(c->geoms, sizeof(Geom *) * cap);
		}
		c->ids[c->n] = sqlite3_column_int(st, 0);
		c->geoms[c->n++] = g;
	}
	sqlite3_finalize(st);
	return H(c);
}

JNIEXPORT jlong SJ(mzDatasetVector, GetFeature)(JNIEnv *e, jobject o, jlong h, jint fid)
{
	DV(h, 0);
	sqlite3_stmt *st;
	Feature *f = NULL;
	char *sql = sqlite3_mprintf("SELECT \"%w\" FROM \"%w\" WHERE PK_UID=?", d->geomcol, d->name);
	if (sqlite3_prepare_v2(d->ds->dbh->db, sql, -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_int(st, 1, fid);
		if (sqlite3_step(st) == SQLITE_ROW)
			f = feature_new(fid, read_geom(d, st, 0));
		sqlite3_finalize(st);
	}
	sqlite3_free(sql);
	return H(f);
}

/* the feature's values that name a column of the table, as "col"=? pieces */
static int write_feature(Dataset *d, Feature *f, int update)
{
	sqlite3 *db = d->ds->dbh->db;
	sqlite3_stmt *st;
	int ncols = 0, *use = calloc(f->n + 1, sizeof(int));
	char *sql = sqlite3_mprintf("SELECT * FROM \"%w\" WHERE 0", d->name);
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
		for (int i = 0; i < f->n; i++)
			for (int c = 0; c < sqlite3_column_count(st); c++)
				if (!strcasecmp(f->names[i], sqlite3_column_name(st, c)) && strcasecmp(f->names[i], "PK_UID")
						&& strcasecmp(f->names[i], d->geomcol))
					use[i] = 1;
		sqlite3_finalize(st);
	}
	sqlite3_free(sql);
	sqlite3_str *s = sqlite3_str_new(db);
	if (update) {
		sqlite3_str_appendf(s, "UPDATE \"%w\" SET ", d->name);
		if (f->geom)
			sqlite3_str_appendf(s, "\"%w\"=?, ", d->geomcol);
		for (int i = 0; i < f->n; i++)
			if (use[i])
				sqlite3_str_appendf(s, "\"%w\"=?, ", f->names[i]);
		sqlite3_str_appendall(s, "PK_UID=PK_UID WHERE PK_UID=?");
	} else {
		sqlite3_str_appendf(s, "INSERT INTO \"%w\"(PK_UID, \"%w\"", d->name, d->geomcol);
		for (int i = 0; i < f->n; i++)
			if (use[i])
				sqlite3_str_appendf(s, ", \"%w\"", f->names[i]), ncols++;
		sqlite3_str_appendall(s, ") VALUES(?, ?");
		for (int i = 0; i < ncols; i++)
			sqlite3_str_appendall(s, ", ?");
		sqlite3_str_appendall(s, ")");
	}
	sql = sqlite3_str_finish(s);
	int ok = 0, k = 1;
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) == SQLITE_OK) {
		if (!update) {
			if (f->id > 0)
				sqlite3_bind_int(st, k, f->id);
			k++;
		}
		if (f->geom || !update) {
			int n = 0;
			unsigned char *b = f->geom ? geom_to_wkb(f->geom, &n) : NULL;
			if (b)
				sqlite3_bind_blob(st, k, b, n, free);
			k++;
		}
		for (int i = 0; i < f->n; i++)
			if (use[i]) {
				if (f->values[i])
					sqlite3_bind_text(st, k, f->values[i], -1, SQLITE_TRANSIENT);
				k++;
			}
		if (update)
			sqlite3_bind_int(st, k, f->id);
		ok = sqlite3_step(st) == SQLITE_DONE && sqlite3_changes(db) > 0;
		sqlite3_finalize(st);
	}
	sqlite3_free(sql);
	free(use);
	if (ok && f->geom) {   /* the layer extent grows with the feature */
		read_bounds(d);
		double *b = d->bounds->xy, g[4] = { INFINITY, INFINITY, -INFINITY, -INFINITY };
		geom_bounds(f->geom, g);
		if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0)
			memcpy(b, g, sizeof g);
		else
			geom_bounds(f->geom, b);
		store_bounds(d);
	}
	return ok;
}

/* returns the new feature id, -1 on failure */
JNIEXPORT jint SJ(mzDatasetVector, AddFeature)(JNIEnv *e, jobject o, jlong h, jlong hf)
{
	DV(h, -1);
	Feature *f = tagged(hf, TAG_FT);
	if (!f || !write_feature(d, f, 0))
		return -1;
	return (jint)sqlite3_last_insert_rowid(d->ds->dbh->db);
}

JNIEXPORT jint SJ(mzDatasetVector, UpdateFeature)(JNIEnv *e, jobject o, jlong h, jlong hf)
{
	DV(h, 0);
	Feature *f = tagged(hf, TAG_FT);
	return f && write_feature(d, f, 1);
}

JNIEXPORT jint SJ(mzDatasetVector, DeleteFeature)(JNIEnv *e, jobject o, jlong h, jint fid)
{
	DV(h, 0);
	sqlite3_stmt *st;
	int ok = 0;
	char *sql = sqlite3_mprintf("DELETE FROM \"%w\" WHERE PK_UID=?", d->name);
	if (sqlite3_prepare_v2(d->ds->dbh->db, sql, -1, &st, NULL) == SQLITE_OK) {
		sqlite3_bind_int(st, 1, fid);
		ok = sqlite3_step(st) == SQLITE_DONE && sqlite3_changes(d->ds->dbh->db) > 0;
		sqlite3_finalize(st);
	}
	sqlite3_free(sql);
	return ok;
}

/* ---------- mzFeatureCursor ---------- */

#define FC(h, fail) FCursor *c = tagged(h, TAG_FC); if (!c) return fail
static int at_row(FCursor *c) { return c->pos >= 0 && c->pos < c->n; }

JNIEXPORT jlong SJ(mzFeatureCursor, GetFeature)(JNIEnv *e, jobject o, jlong h)
{
	FC(h, 0);
	if (!at_row(c))
		return 0;
	Geom *g = c->geoms[c->pos];
	return H(feature_new(c->ids[c->pos], g ? geom_clone(g) : NULL));
}
JNIEXPORT jlong SJ(mzFeatureCursor, GetGeometry)(JNIEnv *e, jobject o, jlong h)
{
	FC(h, 0);
	Geom *g = at_row(c) ? c->geoms[c->pos] : NULL;
	return g ? H(geom_clone(g)) : 0;
}
JNIEXPORT jint SJ(mzFeatureCursor, GetID)(JNIEnv *e, jobject o, jlong h) { FC(h, -1); return at_row(c) ? c->ids[c->pos] : -1; }
JNIEXPORT jint SJ(mzFeatureCursor, IsEOF)(JNIEnv *e, jobject o, jlong h) { FC(h, 1); return !at_row(c); }
/* origin 0: to row offset; origin 1: offset rows past the next one (Move(0, 1) steps to the next row) */
JNIEXPORT jint SJ(mzFeatureCursor, Move)(JNIEnv *e, jobject o, jlong h, jint offset, jint origin)
{
	FC(h, 0);
	c->pos = origin == 0 ? offset : c->pos + offset + 1;
	if (c->pos > c->n)
		c->pos = c->n;
	return at_row(c);
}
JNIEXPORT void SJ(mzFeatureCursor, Close)(JNIEnv *e, jobject o, jlong h)
{
	FC(h, );
	for (int i = 0; i < c->n; i++)
		geom_free(c->geoms[i]);
	c->n = c->pos = 0;
}
JNIEXPORT void SJ(mzFeatureCursor, Destroy)(JNIEnv *e, jobject o, jlong h)
{
	FC(h, );
	for (int i = 0; i < c->n; i++)
		geom_free(c->geoms[i]);
	free(c->ids);
	free(c->geoms);
	c->tag = 0;
	free(c);
}
