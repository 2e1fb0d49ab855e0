/*
 * Builds a SQLite project file from a fixed list of SQL statements and opens it through
 * DataManager. create writes test.zdb into a given folder, replacing any earlier file, and returns
 * its path; open loads the native libraries, resets MapSettings and sets up the
 * DataManager.getInstance() object for that file; openFixture does both in the app's files folder.
 * The data is small enough for tests to name exact results: three XB rows, three MM rows, three
 * dictionary items and rule 7.
 */
package com.draderio.layer.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvira.dradavo.util.TestSettings;
import com.lorvetec.api.NativeLibraries;
import com.draderio.mapzone.data.provider.SQLiteDataProvider;

import java.io.File;

/**
 * A small project database with the registry tables the app reads: a polygon layer XB, its child
 * table MM (related by XBH), the backup dictionary and one quality-check rule.
 */
public final class ProjectDbFixture {

    /**
     * Every call starts from an empty database: the file is deleted first, and
     * openOrCreateDatabase then creates it anew.
     */
    public static String create(File dir) {
        File db = new File(dir, "test.zdb");
        // delete just returns false when there is no file. Without it, the CREATE TABLE
        // statements, which lack IF NOT EXISTS, would fail on a second call for the same folder.
        db.delete();
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        // Tables are created before their rows. FL_SYS_DATAREG maps the ids T_XB, T_MM and T_DICT
        // to the tables XB, MM and FL_SYS_BACKUPDICTS, and FL_SYS_TABLERELATION joins T_XB to T_MM
        // on XBH. Only XB has field metadata, and its DL field takes codes from FL_SYS_BACKUPDICTS
        // where C_DOMAINNAME is 地类. AUTOINCREMENT gives the XB rows PK_UID 1, 2 and 3 in insert
        // order; the third has DL '', which breaks rule 7.
        String[] ddl = {
                "CREATE TABLE FL_SYS_DATAREG(OBJECTID INTEGER, I_VERSION INTEGER, I_GROUPNAME TEXT, S_TABLEID TEXT, S_TABLENAME TEXT, S_SERVICEID TEXT, S_CONNECTIONID TEXT, S_TABLEALIASNAME TEXT)",
                "CREATE TABLE FL_SYS_TABLE(I_VERSION INTEGER, S_TABLEID TEXT, S_TABLEALIASNAME TEXT, S_TREETABLEFIELD TEXT, S_CODETABLEFIELD TEXT, I_TABLETYPE TEXT, S_TABLEGROUP TEXT)",
                "CREATE TABLE FL_SYS_TABLEMETADATA(PK_UID INTEGER PRIMARY KEY, I_VERSION INTEGER, S_TABLEID TEXT, S_FIELDNAME TEXT, I_FIELDID INTEGER, S_FIELDALIASNAME TEXT, S_DATATYPE TEXT, S_ISAUTO TEXT, S_ISKEY TEXT, I_MAXLEN INTEGER, I_DECIMALDIGITS INTEGER, S_ALLOWNULL TEXT, S_READONLY TEXT, S_CANSHOW TEXT, S_CODETABLEPK TEXT, S_CODETABLEWHERE TEXT, S_RELATIONGROUP TEXT, I_RELATIONINDEX TEXT, S_CONTROLTYPE TEXT)",
                "CREATE TABLE FL_SYS_TABLERELATION(S_RELATIONID TEXT, S_RELATIONNAME TEXT, S_LEFTTABLEID TEXT, S_RIGHTTABLEID TEXT, S_RELATIONFIELDS TEXT, S_RELATIONTYPE TEXT)",
                "CREATE TABLE XB(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, MZGUID TEXT, XBH TEXT, DL TEXT, MJ DOUBLE)",
                "CREATE TABLE MM(PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, MZGUID TEXT, XBH TEXT, SZ TEXT)",
                "CREATE TABLE FL_SYS_BACKUPDICTS(I_ID INTEGER PRIMARY KEY AUTOINCREMENT, I_PARID BIGINT, C_CODE TEXT, C_DESCRIBE TEXT, I_JB INT, I_ISUSED SMALLINT, I_ISEDIT SMALLINT, I_BH INT, C_DOMAINNAME TEXT)",
                "CREATE TABLE FS_DATACHECK_ITEM(OBJECTID INTEGER, I_DATACHECTITEMID TEXT, C_DATACHECTITEMNAME TEXT, B_DATACHECKPARAMETER TEXT)",
                "INSERT INTO FL_SYS_DATAREG VALUES(1,1,'调查','T_XB','XB','','zdb','小班')",
                "INSERT INTO FL_SYS_DATAREG VALUES(2,1,'调查','T_MM','MM','','zdb','每木')",
                "INSERT INTO FL_SYS_DATAREG VALUES(3,1,'数据字典','T_DICT','FL_SYS_BACKUPDICTS','','zdb','数据字典')",
                "INSERT INTO FL_SYS_TABLE VALUES(1,'T_XB','小班','','','5','调查')",
                "INSERT INTO FL_SYS_TABLE VALUES(1,'T_MM','每木','','','0','调查')",
                "INSERT INTO FL_SYS_TABLE VALUES(1,'T_DICT','数据字典','I_ID,I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME','C_CODE,C_DESCRIBE','0','数据字典')",
                "INSERT INTO FL_SYS_TABLEMETADATA(S_TABLEID,S_FIELDNAME,I_FIELDID,S_FIELDALIASNAME,S_DATATYPE,I_MAXLEN,I_DECIMALDIGITS,S_CODETABLEPK,S_CODETABLEWHERE,S_RELATIONGROUP,I_RELATIONINDEX,S_CANSHOW,S_ISKEY,S_CONTROLTYPE) VALUES"
                        + "('T_XB','PK_UID',1,'编号','INT32',10,0,'','','','','是','是',''),"
                        + "('T_XB','XBH',2,'小班号','STRING',10,0,'','','','','是','否',''),"
                        + "('T_XB','DL',3,'地类','STRING',10,0,'FL_SYS_BACKUPDICTS','[C_DOMAINNAME]=''地类''','','','是','否',''),"
                        + "('T_XB','MJ',4,'面积','DOUBLE',12,2,'','','','','是','否','')",
                "INSERT INTO FL_SYS_TABLERELATION VALUES('R1','小班-每木','T_XB','T_MM','XBH=XBH','1')",
                "INSERT INTO XB(MZGUID,XBH,DL,MJ) VALUES('g1','001','011',2.5),('g2','002','031',1.0),('g3','003','',0.5)",
                "INSERT INTO MM(MZGUID,XBH,SZ) VALUES('m1','001','马尾松'),('m2','001','杉木'),('m3','002','杉木')",
                "INSERT INTO FL_SYS_BACKUPDICTS(I_PARID,C_CODE,C_DESCRIBE,I_JB,I_ISUSED,I_ISEDIT,I_BH,C_DOMAINNAME) VALUES"
                        + "(0,'011','乔木林地',1,1,1,1,'地类'),(0,'031','灌木林地',1,1,1,2,'地类'),(0,'1','马尾松',1,1,1,1,'树种')",
                "INSERT INTO FS_DATACHECK_ITEM VALUES(7,'LogicRelationCheckItem','地类不能为空',"
                        + "'{\"MetadataDataSource\":\"XB\",\"MetadataFields\":\"\",\"LogicCondition\":\"1=1\",\"LogicResult\":\"DL<>''''\"}')",
        };
        // execSQL takes a single statement per call, so each one is run on its own; a failing
        // statement throws out of create, leaving the earlier ones applied and this handle open.
        for (String sql : ddl) {
            d.execSQL(sql);
        }
        d.close();
        return db.getAbsolutePath();
    }

    /** Opens the project the way ProjectOpener does: meta provider first, then the registry. */
    public static String openFixture(Context context) {
        // Each call rebuilds the file at the same path, so a test sees the rows listed in create
        // even if an earlier test changed them.
        String path = create(context.getFilesDir());
        open(context, path);
        return path;
    }

    static void open(Context context, String path) {
        NativeLibraries.loadLibraries();
        // Binds the MapSettings singleton to this context, so an instance left over from an
        // earlier test in the JVM is not reused.
        TestSettings.fresh(context);
        DataManager dm = DataManager.getInstance();
        dm.setEngine(DataManager.Engine.DBEngineNative);
        dm.setMetaProvider(new SQLiteDataProvider(context, path, true));
        dm.open(context, path, 0);
    }
}
