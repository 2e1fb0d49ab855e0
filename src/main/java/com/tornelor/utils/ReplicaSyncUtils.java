/*
 * Static helpers that drive a replica database through mzMCDBDataManager for incremental sync. A
 * caller opens a connection with openConnection, passes it to commitChanges, clearTableStates or
 * attachAndFetchTables, and ends with closeConnection. Each of those three operations creates its
 * own data manager and closes it in a finally block. The two state-changing ones run inside a
 * transaction that is rolled back on failure. When an operation completes, it copies the manager's
 * last error into the shared static lastError and appends it to an error log file if it is not
 * empty.
 */
package com.tornelor.utils;

import android.text.TextUtils;

import com.lorvetec.api.foundation.mzRunLog;
import com.lorvetec.api.replica.mzMCDBDataManager;
import com.lorvetec.api.replica.mzReplica;
import com.lorvetec.api.replica.mzReplicaConnection;
import com.lorvetec.api.replica.mzReplicaFactory;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.tornelor.TransferCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReplicaSyncUtils {
    /**
     * Holds the error text from the most recently completed operation; because it is static, every
     * caller and thread shares and overwrites it.
     */
    public static String lastError = "";


    public static mzReplicaConnection openConnection(String connIdentify, mzReplicaConnection connection) {
        mzReplicaConnection conn = new mzReplicaConnection();
        // The connection is opened with the file size that DataManager reports for the same
        // identifier.
        long size = DataManager.getInstance().getFileSize(connIdentify);
        // A failed connect yields null; the operations below return false for a null connection
        // and closeConnection ignores it.
        if (!conn.connect(connIdentify, size)) {
            return null;
        }
        return conn;
    }

    public static boolean commitChanges(mzReplicaConnection connection, String[] tableNames) {

        if (connection == null) {
            return false;
        }

        mzMCDBDataManager dm = null;
        boolean transaction = false;
        try {
            dm = mzReplicaFactory.createMCDBDataManager();
            MzLog.logDebug("执行方法BeginTransaction");
            // beginTransaction may return false; the work then proceeds without a transaction and
            // both commit and rollback are skipped.
            transaction = dm.beginTransaction(connection);
            MzLog.logDebug("执行方法UpDateAllTableMtableStateToEditSimplify");
            if (!dm.updateAllTablesToEdit(connection)) {
                if (transaction)
                    dm.rollbackTransaction(connection);
                return false;
            }
            if (transaction) {
                MzLog.logDebug("执行方法CommitTransaction");
                dm.commitTransaction(connection);
            }

            // A non-empty error after a successful commit is only logged, and the method still
            // returns true.
            lastError = dm.getLastError();
            if (!TextUtils.isEmpty(lastError)) {
                writeErrorLog();
            }
        } catch (Exception ex) {
            if (transaction) {
                dm.rollbackTransaction(connection);
            }
            mzRunLog.debug(ex.toString());
            return false;
        } finally {
            if (dm != null) {
                dm.close();
            }
        }
        return true;
    }

    /**
     * 清理全部表的增量状态
     */
    public static boolean clearTableStates(mzReplicaConnection connection, String[] tableNames) {
        mzMCDBDataManager dm = null;
        boolean transaction = false;
        if (connection == null) {
            if (dm != null) {
                dm.close();
            }
            return false;
        }
        try {

            dm = mzReplicaFactory.createMCDBDataManager();
            MzLog.logDebug("执行方法BeginTransaction");
            transaction = dm.beginTransaction(connection);

            if (tableNames != null && tableNames.length > 0) {
                MzLog.logDebug("执行方法DeleteAllTableMtableStateSimplify");
                if (!dm.deleteAllTableMtableState(connection, 1)) {
                    if (transaction) {
                        MzLog.logDebug("执行方法RollbackTransaction");
                        dm.rollbackTransaction(connection);
                    }
                    return false;
                }
            } else {
                MzLog.logDebug("执行方法DeleteAllTableMtableStateSimplify");
                if (!dm.deleteAllTableMtableState(connection, 1)) {
                    if (transaction) {
                        MzLog.logDebug("执行方法RollbackTransaction");
                        dm.rollbackTransaction(connection);
                    }
                    return false;
                }
            }

            if (transaction) {
                MzLog.logDebug("执行方法CommitTransaction");
                dm.commitTransaction(connection);
            }
            lastError = dm.getLastError();
            if (!TextUtils.isEmpty(lastError)) {
                writeErrorLog();
            }
        } catch (Exception ex) {
            if (transaction) {
                dm.rollbackTransaction(connection);
            }
            mzRunLog.debug(ex.toString());
            return false;
        } finally {
            if (dm != null) {
                dm.close();
            }
        }
        return true;
    }

    public static void closeConnection(mzReplicaConnection connection) {
        if (connection == null) {
            return;
        }
        connection.closeConnection();
        connection.close();

    }

    public static boolean attachAndFetchTables(mzReplicaConnection connection, String[] tableNames, String adu_100_name, TransferCallback callback) {
        //先判断文件是否存在,如果不存在,则返回false
        File file = new File(adu_100_name);
        // The file is checked before the connection, so a missing file is reported through the
        // callback, whereas a null connection returns false silently.
        if (!file.exists()) {
            if (callback != null) {
                callback.onProgress(0, DataConstants.ERR_INCREMENT_INFO + ":adu文件创建失败", null);
                callback.onError(DataConstants.ERR_INCREMENT_INFO + ":adu文件创建失败", null);
            }
            return false;
        }

        if (connection == null) {
            return false;
        }
        mzMCDBDataManager dm = null;
        boolean attached = false;
        try {

            mzReplica replica = mzReplicaFactory.createReplica();
            dm = mzReplicaFactory.createMCDBDataManager();

            MzLog.logDebug("执行方法AttachTables");
            // The file is attached under the alias utmp_name, which the per-table calls and the
            // detach must use as well.
            if (!dm.attachTables(connection, adu_100_name, "utmp_name")) {
                if (callback != null) {
                    // On each failure the callback first gets a progress message at 0 and then the
                    // same text as an error.
                    callback.onProgress(0, DataConstants.ERR_INCREMENT_INFO + ":" + dm.getLastError() + " 可能是数据库被占用，请重启程序后再上传", null);
                    callback.onError(DataConstants.ERR_INCREMENT_INFO + ":" + dm.getLastError() + " 可能是数据库被占用，请重启程序后再上传", null);
                }
                return false;
            }

            // attached marks the span in which an exception still has to detach the alias.
            attached = true;
            for (String tablename : tableNames) {
                MzLog.logDebug("执行方法GetOneTableCurrentClientUInfoSimplify");
                dm.getOneTableClientInfo(connection, tablename, "utmp_name", replica);
            }

            // Cleared before detaching so that an exception thrown by detachTables itself does not
            // cause a second detach in the catch block.
            attached = false;
            if (!dm.detachTables(connection, "utmp_name")) {
                if (callback != null) {
                    callback.onProgress(0, DataConstants.ERR_INCREMENT_INFO + ":" + dm.getLastError() + " 可能是数据库被占用，请重启程序后再上传", null);
                    callback.onError(DataConstants.ERR_INCREMENT_INFO + ":" + dm.getLastError() + " 可能是数据库被占用，请重启程序后再上传", null);
                }
                return false;
            }
            lastError = dm.getLastError();
            if (!TextUtils.isEmpty(lastError)) {
                writeErrorLog();
            }
        } catch (Exception ex) {
            mzRunLog.debug(ex.toString());
            if (attached) {
                // This detach has its own try so that its failure cannot replace the original
                // exception reported to the callback.
                try {
                    dm.detachTables(connection, "utmp_name");
                } catch (Exception e) {
                    mzRunLog.debug(e.toString());
                }
            }
            if (callback != null) {
                callback.onError(DataConstants.ERR_INCREMENT_INFO + ":" + ex.toString(), null);
            }
            return false;
        } finally {
            if (dm != null) {
                dm.close();
            }

        }
        return true;

    }

    private static void writeErrorLog() {
        try {
            // The path is a plain concatenation, so the log directory string must end with a
            // separator for the file to land inside it.
            File file = new File(MapSettings.getInstanceNoContext().getLogDir() + "IncrementErrorLog.log");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so each error adds one CRLF-terminated line after earlier
            // entries; I/O failures are only printed.
            FileOutputStream os = new FileOutputStream(file, true);
            os.write(lastError.getBytes());
            os.write("\r\n".getBytes());
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
