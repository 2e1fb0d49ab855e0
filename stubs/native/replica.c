/*
 * Stand-in for the maker's replica library (libmzreplica): incremental packages. Each layer table
 * T keeps its changes in T_M(MZGUID, ModifyType 1 insert / 2 update / 3 delete, RecordState 0 new /
 * 1 taken into a package), filled by triggers made with the layer (a feature added and deleted
 * between two packages leaves no trace). Fetching a table into an
 * attached package writes T_A (inserted rows), T_U (updated rows) and T_D (deleted MZGUIDs) there
 * and marks the rows taken; the package's FL_SYS_GEODATASET gets the table's row.
 */
#include "mz.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define TAG_RC 0x6D7A5243
#define TAG_DM 0x6D7A444D
#define TAG_RP 0x6D7A5250

typedef struct { int tag; sqlite3 *db; int owned; } Conn;
typedef struct { int tag; char err[512]; } Manager;

/* change tracking for a layer table (called by CreateDatasetVector and InitialDatasetVector) */
int replica_track(sqlite3 *db, const char *t)
{
	char *sql = sqlite3_mprintf(
		"CREATE TABLE IF NOT EXISTS \"%w_M\"(MZGUID VARCHAR(50) PRIMARY KEY, ModifyType INTEGER, RecordState INTEGER);"
		"CREATE TRIGGER IF NOT EXISTS \"%w_MI\" AFTER INSERT ON \"%w\" BEGIN"
		" INSERT OR REPLACE INTO \"%w_M\" VALUES(new.MZGUID, 1, 0); END;"
		"CREATE TRIGGER IF NOT EXISTS \"%w_MU\" AFTER UPDATE ON \"%w\" BEGIN"
		" INSERT OR REPLACE INTO \"%w_M\" VALUES(new.MZGUID,"
		" COALESCE((SELECT 1 FROM \"%w_M\" WHERE MZGUID=new.MZGUID AND ModifyType=1 AND RecordState=0), 2), 0); END;"
		"CREATE TRIGGER IF NOT EXISTS \"%w_MD\" AFTER DELETE ON \"%w\" BEGIN"
		" INSERT OR REPLACE INTO \"%w_M\" SELECT old.MZGUID, 3, 0 WHERE NOT EXISTS"
		" (SELECT 1 FROM \"%w_M\" WHERE MZGUID=old.MZGUID AND ModifyType=1 AND RecordState=0);"
		" DELETE FROM \"%w_M\" WHERE MZGUID=old.MZGUID AND ModifyType=1 AND RecordState=0; END;",
		t, t, t, t, t, t, t, t, t, t, t, t, t);
	int rc = sqlite3_exec(db, sql, NULL, NULL, NULL);
	sqlite3_free(sql);
	return rc == SQLITE_OK;
}

static void *tagged(jlong h, int tag)
{
	int *p = P(h);
	return p && *p == tag ? p : NULL;
}

static int run(Manager *m, sqlite3 *db, const char *sql)
{
	char *msg = NULL;
	if (sqlite3_exec(db, sql, NULL, NULL, &msg) == SQLITE_OK)
		return 1;
	snprintf(m->err, sizeof m->err, "%s", msg ? msg : "sql error");
	sqlite3_free(msg);
	return 0;
}

/* runs fmt (with %w = the change table's base name) for every layer that has a _M table */
static int each_table(Manager *m, sqlite3 *db, const char *fmt)
{
	sqlite3_stmt *st;
	int ok = 1;
	if (sqlite3_prepare_v2(db, "SELECT S_TABLE_NAME FROM FL_SYS_GEODATASET WHERE S_TABLE_NAME || '_M' IN"
			" (SELECT name FROM sqlite_master WHERE type='table')", -1, &st, NULL) != SQLITE_OK)
		return run(m, db, "SELECT 1");
	while (ok && sqlite3_step(st) == SQLITE_ROW) {
		char *sql = sqlite3_mprintf(fmt, sqlite3_column_text(st, 0));
		ok = run(m, db, sql);
		sqlite3_free(sql);
	}
	sqlite3_finalize(st);
	return ok;
}

#define RC(m) JNICALL Java_com_lorvetec_api_replica_mzReplicaConnection_mzReplicaConnection_1##m
#define DM(m) JNICALL Java_com_lorvetec_api_replica_mzMCDBDataManager_IMZMCDBDataManager_1##m

JNIEXPORT jlong RC(Create)(JNIEnv *e, jobject o)
{
	Conn *c = calloc(1, sizeof(Conn));
	c->tag = TAG_RC;
	return H(c);
}

/* connOpt is the open project database (UniNativeDB handle); without it the file is opened */
JNIEXPORT jint RC(ConnectEx)(JNIEnv *e, jobject o, jlong h, jstring path, jlong opt)
{
	Conn *c = tagged(h, TAG_RC);
	if (!c)
		return 0;
	c->db = db_of(opt);
	c->owned = 0;
	if (!c->db) {
		char *p = jstr(e, path);
		if (p && sqlite3_open_v2(p, &c->db, SQLITE_OPEN_READWRITE, NULL) != SQLITE_OK) {
			sqlite3_close(c->db);
			c->db = NULL;
		}
		c->owned = c->db != NULL;
		free(p);
	}
	return c->db != NULL;
}

JNIEXPORT jint RC(Close)(JNIEnv *e, jobject o, jlong h)
{
	Conn *c = tagged(h, TAG_RC);
	if (!c)
		return 0;
	if (c->owned)
		sqlite3_close_v2(c->db);
	c->db = NULL;
	return 1;
}

JNIEXPORT void RC(Delete)(JNIEnv *e, jobject o, jlong h)
{
	Conn *c = tagged(h, TAG_RC);
	if (!c)
		return;
	if (c->owned && c->db)
		sqlite3_close_v2(c->db);
	c->tag = 0;
	free(c);
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_replica_mzReplicaFactory_mzReplicaFactory_1CreateReplica(JNIEnv *e, jclass k)
{
	int *r = calloc(1, sizeof(int));
	*r = TAG_RP;
	return H(r);
}

JNIEXPORT jlong JNICALL Java_com_lorvetec_api_replica_mzReplicaFactory_mzReplicaFactory_1CreateMCDBDataManager(JNIEnv *e, jclass k)
{
	Manager *m = calloc(1, sizeof(Manager));
	m->tag = TAG_DM;
	return H(m);
}

#define MC(fail) Manager *m = tagged(h, TAG_DM); Conn *c = tagged(hc, TAG_RC); if (!m || !c || !c->db) return fail

JNIEXPORT void DM(Destory)(JNIEnv *e, jobject o, jlong h)
{
	Manager *m = tagged(h, TAG_DM);
	if (m) { m->tag = 0; free(m); }
}
JNIEXPORT jstring DM(GetLastError)(JNIEnv *e, jobject o, jlong h)
{
	Manager *m = tagged(h, TAG_DM);
	return m ? jnew(e, m->err) : NULL;
}
JNIEXPORT jint DM(BeginTransaction)(JNIEnv *e, jobject o, jlong h, jlong hc) { MC(0); return run(m, c->db, "BEGIN"); }
JNIEXPORT jint DM(CommitTransaction)(JNIEnv *e, jobject o, jlong h, jlong hc) { MC(0); return run(m, c->db, "COMMIT"); }
JNIEXPORT jint DM(RollbackTransaction)(JNIEnv *e, jobject o, jlong h, jlong hc) { MC(0); return run(m, c->db, "ROLLBACK"); }

JNIEXPORT jint DM(AttachTables)(JNIEnv *e, jobject o, jlong h, jlong hc, jstring path, jstring alias)
{
	MC(0);
	char *p = jstr(e, path), *a = jstr(e, alias);
	char *sql = sqlite3_mprintf("ATTACH DATABASE %Q AS \"%w\"", p, a);
	int ok = run(m, c->db, sql);
	sqlite3_free(sql);
	free(p);
	free(a);
	return ok;
}

JNIEXPORT jint DM(DetachTables)(JNIEnv *e, jobject o, jlong h, jlong hc, jstring alias)
{
	MC(0);
	char *a = jstr(e, alias);
	char *sql = sqlite3_mprintf("DETACH DATABASE \"%w\"", a);
	int ok = run(m, c->db, sql);
	sqlite3_free(sql);
	free(a);
	return ok;
}

/* appends CREATE TABLE alias.dst with the columns and declared types of table src (so blobs stay blobs) */
static int append_table_def(sqlite3_str *s, sqlite3 *db, const char *alias, const char *src, const char *dst, const char *opt)
{
	sqlite3_stmt *st;
	char *q = sqlite3_mprintf("PRAGMA table_info(\"%w\")", src);
	int n = 0;
	sqlite3_str_appendf(s, "CREATE TABLE %s\"%w\".\"%w\"(", opt, alias, dst);
	if (sqlite3_prepare_v2(db, q, -1, &st, NULL) == SQLITE_OK) {
		while (sqlite3_step(st) == SQLITE_ROW)
			sqlite3_str_appendf(s, "%s\"%w\" %s", n++ ? ", " : "", sqlite3_column_text(st, 1),
				sqlite3_column_text(st, 2) ? (const char *)sqlite3_column_text(st, 2) : "");
		sqlite3_finalize(st);
	}
	sqlite3_free(q);
	sqlite3_str_appendall(s, ");");
	return n;
}

/* copies the table's new changes (if any) into the attached package and marks them taken */
JNIEXPORT jshort DM(GetOneTableCurrentClientUInfoSimplify)(JNIEnv *e, jobject o, jlong h, jlong hc, jstring table, jstring alias, jlong rep)
{
	MC(0);
	char *t = jstr(e, table), *a = jstr(e, alias);
	int ok = t && a, pending = 0;
	if (ok) {
		/* a table without new changes gets no change tables in the package */
		sqlite3_stmt *st;
		char *q = sqlite3_mprintf("SELECT count(*) FROM main.\"%w_M\" WHERE RecordState=0", t);
		ok = sqlite3_prepare_v2(c->db, q, -1, &st, NULL) == SQLITE_OK && sqlite3_step(st) == SQLITE_ROW;
		pending = ok ? sqlite3_column_int(st, 0) : 0;
		if (!ok)
			snprintf(m->err, sizeof m->err, "%s", sqlite3_errmsg(c->db));
		sqlite3_finalize(st);
		sqlite3_free(q);
	}
	if (ok && pending) {
		sqlite3_str *s = sqlite3_str_new(c->db);
		sqlite3_str_appendf(s, "DROP TABLE IF EXISTS \"%w\".\"%w_A\"; DROP TABLE IF EXISTS \"%w\".\"%w_U\";"
			" DROP TABLE IF EXISTS \"%w\".\"%w_D\";", a, t, a, t, a, t);
		for (int k = 1; k <= 2; k++) {
			char dst[300];
			snprintf(dst, sizeof dst, "%s_%c", t, k == 1 ? 'A' : 'U');
			ok = ok && append_table_def(s, c->db, a, t, dst, "");
			sqlite3_str_appendf(s, "INSERT INTO \"%w\".\"%w\" SELECT * FROM main.\"%w\" WHERE MZGUID IN"
				" (SELECT MZGUID FROM main.\"%w_M\" WHERE ModifyType=%d AND RecordState=0);", a, dst, t, t, k);
		}
		sqlite3_str_appendf(s, "CREATE TABLE \"%w\".\"%w_D\"(MZGUID VARCHAR(50));"
			"INSERT INTO \"%w\".\"%w_D\" SELECT MZGUID FROM main.\"%w_M\" WHERE ModifyType=3 AND RecordState=0;"
			"UPDATE main.\"%w_M\" SET RecordState=1 WHERE RecordState=0;", a, t, a, t, t, t);
		/* the package lists its layers as the project does */
		append_table_def(s, c->db, a, "FL_SYS_GEODATASET", "FL_SYS_GEODATASET", "IF NOT EXISTS ");
		sqlite3_str_appendf(s, "DELETE FROM \"%w\".FL_SYS_GEODATASET WHERE S_TABLE_NAME=%Q;"
			"INSERT INTO \"%w\".FL_SYS_GEODATASET SELECT * FROM FL_SYS_GEODATASET WHERE S_TABLE_NAME=%Q;", a, t, a, t);
		char *sql = sqlite3_str_finish(s);
		ok = ok && run(m, c->db, sql);
		sqlite3_free(sql);
	}
	free(t);
	free(a);
	return ok;
}

JNIEXPORT jint DM(UpDateAllTableMtableStateToEditSimplify)(JNIEnv *e, jobject o, jlong h, jlong hc)
{
	MC(0);
	return each_table(m, c->db, "UPDATE \"%w_M\" SET RecordState=0");
}

JNIEXPORT jint DM(UpDateOneTableMtableStateToEditSimplify)(JNIEnv *e, jobject o, jlong h, jlong hc, jstring table)
{
	MC(0);
	char *t = jstr(e, table);
	char *sql = sqlite3_mprintf("UPDATE \"%w_M\" SET RecordState=0", t);
	int ok = t && run(m, c->db, sql);
	sqlite3_free(sql);
	free(t);
	return ok;
}

/* drops the change marks in the given state (1: taken into a package) */
JNIEXPORT jint DM(DeleteAllTableMtableStateSimplify)(JNIEnv *e, jobject o, jlong h, jlong hc, jint state)
{
	MC(0);
	char fmt[64];
	snprintf(fmt, sizeof fmt, "DELETE FROM \"%%w_M\" WHERE RecordState=%d", state);
	return each_table(m, c->db, fmt);
}

/* server-side copy into a client replica is not part of this stand-in */
JNIEXPORT jint DM(UpDateDBToMCClientDBSimplify)(JNIEnv *e, jobject o, jlong h, jlong hc, jlong rep)
{
	MC(0);
	snprintf(m->err, sizeof m->err, "not supported");
	return 0;
}
