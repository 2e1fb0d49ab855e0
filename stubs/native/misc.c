/*
 * Stand-in for the maker's foundation, coordinate and authority libraries (libmzfoundation,
 * libmzcoordinate, libmzsuperauthority): the kernel version, the run log, and the natives that
 * hold the maker's secrets or licences. Those always refuse: no module is licensed, nothing is
 * decrypted. The coordinate library's password (the app's own, fixed) is taken and ignored: the
 * datum parameters are computed from the point pairs the app passes (P5CALC_CalculateByXY, crs.c).
 * The licence library's init writes the device's licence request file, as the Java side expects.
 */
#include "mz.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

/* ---------- mzEnviroment ---------- */

static char *backupPath, *srConfigPath;

JNIEXPORT jstring JNICALL Java_com_lorvetec_api_foundation_mzEnviroment_mzEnviroment_1GetVersion(JNIEnv *e, jobject o)
{
	return jnew(e, "sqlite " SQLITE_VERSION);
}
JNIEXPORT void JNICALL Java_com_lorvetec_api_foundation_mzEnviroment_mzEnviroment_1SetDataBackupPath(JNIEnv *e, jobject o, jstring s)
{
	free(backupPath);
	backupPath = jstr(e, s);
}
JNIEXPORT void JNICALL Java_com_lorvetec_api_foundation_mzEnviroment_mzEnviroment_1SetSpatialReferenceConfigFilePath(JNIEnv *e, jobject o, jstring s)
{
	free(srConfigPath);
	srConfigPath = jstr(e, s);
}

/* ---------- mzRunLog: lines go to the file given to Init, else to stderr ---------- */

static FILE *logFile;
static pthread_mutex_t logMu = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_com_lorvetec_api_foundation_mzRunLog_mzRunLog_1Init(JNIEnv *e, jclass k, jstring path)
{
	char *p = jstr(e, path);
	pthread_mutex_lock(&logMu);
	if (logFile)
		fclose(logFile);
	logFile = p ? fopen(p, "a") : NULL;
	pthread_mutex_unlock(&logMu);
	free(p);
}
JNIEXPORT void JNICALL Java_com_lorvetec_api_foundation_mzRunLog_mzRunLog_1RunlogDebug(JNIEnv *e, jclass k, jstring text)
{
	char *t = jstr(e, text);
	pthread_mutex_lock(&logMu);
	fprintf(logFile ? logFile : stderr, "[mz] %s\n", t ? t : "");
	fflush(logFile ? logFile : stderr);
	pthread_mutex_unlock(&logMu);
	free(t);
}

/* ---------- refusals ---------- */

/* the maker's decryption of parameter QR codes: nothing is decoded */
JNIEXPORT jbyteArray JNICALL Java_com_lorvetec_api_foundation_mzEncryptUtil_mzEncryptUtil_1decrypt(JNIEnv *e, jclass k, jbyteArray b, jint s, jint n)
{
	return NULL;
}

/* the coordinate library's password: it unlocks nothing here (the calculation is in crs.c) */
JNIEXPORT void JNICALL Java_com_lorvetec_api_coordinate_mzCoordinate_CoorPassword(JNIEnv *e, jclass k, jlong a, jlong b) { }

/* module licences: none is installed or read, and every check fails. Init only writes the device's
 * licence request file, UUID_<device id>.uid in the data folder, holding the device id: it grants nothing. */
#define AUTH(m) JNICALL Java_com_lorvetec_api_superauthority_mzDradavoAuth_mzDradavoAuth_1##m
static char *authDeviceId;
JNIEXPORT void AUTH(SetDeviceId)(JNIEnv *e, jclass k, jstring s)
{
	free(authDeviceId);
	authDeviceId = jstr(e, s);
}
JNIEXPORT void AUTH(Init)(JNIEnv *e, jclass k, jstring s)
{
	char *dir = jstr(e, s), path[4096];
	FILE *f;
	if (dir && authDeviceId && snprintf(path, sizeof path, "%s/UUID_%s.uid", dir, authDeviceId) < (int)sizeof path
			&& (f = fopen(path, "w"))) {
		fputs(authDeviceId, f);
		fclose(f);
	}
	free(dir);
}
JNIEXPORT jint AUTH(GetModuleCount)(JNIEnv *e, jclass k) { return 0; }
JNIEXPORT jobjectArray AUTH(GetModuleByIndex)(JNIEnv *e, jclass k, jint i) { return NULL; }
JNIEXPORT jint AUTH(CheckModuleValid)(JNIEnv *e, jclass k, jstring code, jint sub, jstring date) { return -1; }
