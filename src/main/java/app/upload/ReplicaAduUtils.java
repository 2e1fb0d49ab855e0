/*
 * Opens and closes replica connections and runs incremental adu generation over one of them. A
 * caller opens a connection with openConnection, passes it to generateIncrementalAdu, then
 * releases it with closeConnection, since generation never closes the connection. Generation
 * attaches the adu file, queries each table, then detaches, reporting problems through the first
 * slot of a caller-supplied array.
 */
package app.upload;

import com.lorvetec.api.replica.mzMCDBDataManager;
import com.lorvetec.api.replica.mzReplica;
import com.lorvetec.api.replica.mzReplicaConnection;
import com.lorvetec.api.replica.mzReplicaFactory;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MzLog;

import java.io.File;

public class ReplicaAduUtils {

    /**
     * The file size DataManager gives for the same path goes to connect; a failed connect returns
     * null, so callers must check.
     */
    public static mzReplicaConnection openConnection(String dbPath) {
        mzReplicaConnection conn = new mzReplicaConnection();
        if (!conn.connect(dbPath, DataManager.getInstance().getFileSize(dbPath))) {
            return null;
        }
        return conn;
    }

    /**
     * A null connection is ignored; otherwise closeConnection runs before close.
     */
    public static void closeConnection(mzReplicaConnection conn) {
        if (conn == null) {
            return;
        }
        conn.closeConnection();
        conn.close();
    }

    /**
     * errMsg needs at least one slot; every false return writes it, and a failed detach writes it
     * too despite returning true.
     */
    public static boolean generateIncrementalAdu(mzReplicaConnection replicaConn, String[] tableNames,
                                                 String aduPath, String[] errMsg) {
        // region [增量生成相关]
        // Generation is aborted unless the adu file is already present.
        if (!new File(aduPath).exists()) {
            errMsg[0] = "adu 文件已存在。";
            MzLog.logDebug("增量生成失败:adu 已存在。");
            return false;
        }
        boolean result = false;
        mzReplica replica = null;
        mzMCDBDataManager pMCDBManager = null;
        try {
            if (replicaConn == null) {
                errMsg[0] = "replicaConn 连接不存在。";
                MzLog.logDebug("replicaConn 连接不存在。");
                return result;
            }
            replica = mzReplicaFactory.createReplica();
            pMCDBManager = mzReplicaFactory.createMCDBDataManager();

            MzLog.logDebug("执行方法AttachTables");
            // The same "utmp_name" string must reach the per-table query and the detach.
            if (!pMCDBManager.attachTables(replicaConn, aduPath, "utmp_name")) {
                errMsg[0] = "pMCDBManager.AttachTables( ) 失败";
                MzLog.logDebug("增量生成失败 AttachTables");
                return result;
            }
            for (String tableName : tableNames) {
                // Each value is only logged, so it never changes the result; an empty tableNames
                // skips the loop.
                int clientInfo = (int) pMCDBManager.getOneTableClientInfo(replicaConn, tableName, "utmp_name", replica);
                MzLog.logDebug("GetOneTableCurrentClientUInfoSimplify = " + clientInfo);
            }
            MzLog.logDebug("执行方法DetachTables");
            if (!pMCDBManager.detachTables(replicaConn, "utmp_name")) {
                errMsg[0] = "pMCDBManager.DetachTables( ) 失败" + pMCDBManager.getLastError();
                MzLog.logDebug("pMCDBManager.DetachTables( ) 增量生成失败");
                // A failed detach is reported, but the generation still counts as done.
                return true;
            }
            MzLog.logDebug("增量生成成功");
            result = true;
        } catch (Exception ex) {
            errMsg[0] = "生成adu 发生异常：" + ex.getMessage();
        } finally {
            // Runs on every path once the manager exists, early returns included.
            if (pMCDBManager != null) {
                pMCDBManager.close();
            }
        }
        // endregion
        return result;
    }
}
