/*
 * Sets up the flow-form environment on an Android device. init creates a form folder and an
 * attachment subfolder on external storage, fills the in-memory dictionary cache with sample code
 * lists, and registers a FormHost under one form key. It then passes the attachment path to
 * PendingResultHolder. Dictionaries are built by splitting comma-separated lists into code nodes.
 * The host mostly forwards to FormHostDefaults and CellViewUtils, and it shares the public
 * formData record with whoever assigns it. buildSampleRecord separately produces test JSON.
 */
package com.lorvetec.common.form;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.cache.DictMemoryCache;
import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.binding.FormHostDefaults;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.JsonRecord;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.query.callback.FormDataCallback;
import com.lorvetec.common.query.callback.FormView;
import com.lorvetec.common.formview.view.CellView;
import com.lorvetec.common.formview.view.CellViewUtils;
import com.lorvetec.common.formview.view.MzFormView;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.listener.ResultCallback;

import java.io.File;
import java.util.List;

import main.com.mapzone_utils_camera.core.PendingResultHolder;

public class FormInitializer {
    /**
     * Absolute path of the external storage root; it is set only in initDirectories.
     */
    private String rootPath;
    private String formDir;
    /**
     * Attachment folder inside formDir; it stays null until init has run.
     */
    private String attachDir;
    /**
     * The record shared with the registered host: getViewState writes into this object and returns
     * it, so it must refer to a record before the form asks for view state.
     */
    public JsonRecord formData ;
    private void initDirectories(Activity activity) {
        // Each path is built from the previous one with File.separator, so the attachment folder
        // ends up nested inside the form folder under the storage root.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        formDir = rootPath + File.separator + "流式表单";
        ensureDirectory(formDir);
        attachDir = formDir + File.separator + "附件";
        ensureDirectory(attachDir);
    }

    private void loadDictionaries() {
        // Each call builds one code list and caches it. Lists without hyphens get sequential keys,
        // so the ten-item county list below gets keys 1 through 10.
        createDictionary("contacts", "15478,彭万里,高大山,谢大海,马宏宇,林莽,黄强辉,章汉夫,范长江,林君雄,谭平山,朱希亮,李四光,甘铁生,张伍绍祖,马继祖,程孝先,宗敬先,年广嗣,汤绍箕,吕显祖,何光宗,孙念祖,马建国,节振国,冯兴国,郝爱民,于学忠,马连良,胡宝善,李宗仁,洪学智,余克勤,吴克俭,杨惟义,李文信,王德茂,李书诚,杨勇,高尚德,刁富贵,汤念祖,吕奉先,何光宗,冷德友,安怡孙,贾德善,蔡德霖,关仁,郑义,贾怡,孙天民,赵大华,赵进喜,赵德荣,赵德茂,钱汉祥,钱运高,钱生禄,孙寿康,孙应吉,孙顺达,李秉贵,李厚福,李开富,王子久,刘永生,刘宝瑞,关玉和,王仁兴,李际泰,罗元发,刘造时,刘乃超,刘长胜,张成基,张国柱,张志远,张广才,吕德榜,吕文达,吴家栋,吴国梁,吴立功李大江,张石山,王海");
        createDictionary("sheng", "河北省,山西省,辽宁省,吉林省,黑龙江省,江苏省,浙江省,安徽省,福建省,江西省,山东省,河南省,湖北省,湖南省,广东省,海南省,四川省,贵州省,云南省,陕西省,甘肃省,青海省,台湾省");
        createDictionary("shi", "郑州市,开封市,洛阳市,平顶山市,安阳市,鹤壁市,新乡市,焦作市,濮阳市,许昌市,漯河市,三门峡市,商丘市,周口市,驻马店市,南阳市,信阳市,济源市");
        createDictionary("xian", "浉河区,平桥区,息县,淮滨县,潢川县,光山县,固始县,商城县,罗山县,新县");
        createDictionary("xiang", "定城街道,春申街道,老城街道,弋阳街道,河南潢川经济开发区,傅店镇,卜塔集镇,伞陂镇,隆古乡,白店乡,魏岗乡,谈店乡,双柳树镇,仁和镇,江家集镇,传流店乡,桃林铺镇,黄寺岗镇,张集乡,黄湖农场,踅孜镇,来龙乡,上油岗乡");
        createDictionary("cun", "黄寺岗村,史寨村,马大塘村,白露河村,肖坎村,长堰村,油坊村,官渡村,白术村,新建村,高店村,邓寨村,桥梁村");
        // Items written as code-name keep their own code, so "1-..." becomes key 1 with the name
        // as its value.
        createDictionary("state", "1-审核,2-未审核");
        createDictionary("dept", "1-人事部,2-财务部,3-商务部,4-市场部,5-研发部");
        createDictionary("state", "1-审核,2-未审核");
        createDictionary("user", "1-用户甲,2-用户乙,3-用户丙,4-用户丁,5-用户戊,6-用户己");
    }

    /**
     * 初始化入口
     */
    public void init(Activity activity) {
        // 1. 创建目录
        initDirectories(activity);

        // 2. 加载数据字典
        loadDictionaries();

        // 3. 注册FormHost
        registerFormFactory();

        // This must run after initDirectories, because attachDir is null until then.
        PendingResultHolder.getInstance().setPath(attachDir);

    }

    /**
     * Leaves an existing directory as it is; mkdirs also creates any missing parent folders.
     */
    private void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 以表单标识注册FormHost
     */
    private void registerFormFactory() {
        // Registers the host under the key new_form_zmn. Most callbacks forward to
        // FormHostDefaults or CellViewUtils and pass this host along, while the rest do nothing or
        // return fixed null or false values.
        FormRegistry.getInstance().registerHost("new_form_zmn", new FormHost() {
            @Override public boolean isSupported(String formId) { return FormHostDefaults.isSupported(this, formId); }
            @Override public void onViewCreated(View host) { FormHostDefaults.onViewCreated(this, host); }
            @Override public void onRecordChanged(FormView view, RecordModel m) { }
            @Override public void onFieldChanged(FormView view, String n, String o) { }
            @Override public FormHandler getFormSettings() { return null; }
            @Override public boolean isReadOnly() { return FormHostDefaults.isReadOnly(this); }
            @Override public int getVersion() {
                return FormHostDefaults.getVersion(this);
            }
            // Stores value n under key s in formData and returns that same object, so every call
            // adds to one shared record instead of creating a new one.
            @Override public RecordModel getViewState(String s, String n) { formData.setValue(s,n);
                return formData; }
            @Override public String getCodeName(String code) { return null; }
            @Override public List<Option> getFieldsFor(String fieldId) { return null; }
            @Override public FormDataCallback getFormService(String fn, String id) { return null; }
            @Override public boolean isValid(RecordModel record) { return false; }

            // Lets CellViewUtils apply the model's value to the focused cell view, and returns
            // whatever boolean it reports.
            @Override public boolean onCellFocus(CellView cellView, FormCell cell, RecordModel model) {
                return CellViewUtils.applyCellValue(this, cellView, cell, model);
            }
            @Override
            public boolean onFieldChanging(FormView cellView, String fieldCode, String fieldName) {
                return false;
            }
            @Override
            public int getCellHeight(Context ctx, FormCell cell) {
                // The height comes straight from CellViewUtils.getCellState, which is given this
                // host, the context and the cell.
                return CellViewUtils.getCellState(this, ctx, cell);
            }
            @Override
            public View createCellView(Context ctx, ViewGroup parent, FormCell cell) {
                return null;
            }

            // All three file callbacks pass this host plus their arguments unchanged to the
            // matching FormHostDefaults method.
            @Override
            public void onFileAdded(Context context, AdjunctFileInfo file, RecordStore callback) {
                FormHostDefaults.onFileAdded(this, context, file,callback);
            }

            @Override
            public void onFileChanged(RecordStore module, AdjunctFileInfo file) {
                FormHostDefaults.onFileChanged(this, module, file);
            }

            @Override
            public void onFilesAdded(Context callback, RecordStore model, List<AdjunctFileInfo> fzList2) {
                FormHostDefaults.onFilesAdded(this, callback, model,fzList2);
            }

            @Override
            public boolean handleCellClick(MzFormView mzFormView, Option option) {
                return false;
            }

            @Override
            public void confirmFilesAdded(Context context, RecordStore recordModel, List<AdjunctFileInfo> pendingDeletes, ResultCallback<Boolean> callback) {
                // Confirmation is also delegated; the callback passed in is handed on to
                // FormHostDefaults.
                FormHostDefaults.confirmFilesAdded(this, context, recordModel, pendingDeletes,callback);
            }

            @Override
            public void bindCellView(View cellView, FormCell cell, RecordModel modelObject) {

            }
        });
    }






    /**
     * Builds a CodeTree named typeName from a comma-separated list and caches it. The counter i
     * advances only for plain items, so in a mixed list like "a,1-b,c" the keys are 1, 1 and 2.
     */
    private CodeTree createDictionary(String typeName, String itemsStr) {
        CodeTree tree = new CodeTree(typeName);
        String[] items = itemsStr.split(",");
        CodeNode node = null;
        int i = 0;
        for (String item : items) {
            // Trimming removes spaces around the commas, so a key or value never carries stray
            // whitespace.
            item = item.trim();
            String key, value;
            // "编码-名称" 形式的项拆出编码，否则按出现顺序编号
            if (item.contains("-")) {
                // Only the first two hyphen-separated parts are used, as key and value.
                String[] kv = item.trim().split("-");
                key = kv[0].trim();
                value = kv[1].trim();
            } else {
                i++;
                key = String.valueOf(i);
                value = item;
            }
            node = new CodeNode(key, value);
            tree.addNode(node);
        }
        // The tree goes into the DictMemoryCache singleton after every node has been added;
        // loadDictionaries ignores the returned tree.
        DictMemoryCache.getInstance().putEntry(tree);
        return tree;
    }
    /**
     * Builds a fixed test record and returns it as JSON text.
     */
    public String buildSampleRecord() {
        //创建示例记录并填充测试数据
        JsonRecord record = new JsonRecord();
        record.setValue("date", "20200315");
        record.setValue("startTime", "2020/03/14");
        record.setValue("endTime", "2020/03/16");
        record.setValue("dcr", "刘德华");
        // Numbers become strings through concatenation: 29 becomes "29" and 67.5 becomes "67.5".
        record.setValue("old", 29+"");        //数值
        record.setValue("weight", 67.5+"");   //浮点值
        record.setValue("status", "1");
        // Empty strings keep these keys in the JSON with blank values instead of leaving them out.
        record.setValue("bumen", "");
        record.setValue("person", "");
        // The coordinates are kept as strings, so every digit survives instead of being rounded to
        // the nearest double.
        record.setValue("gps_x", "116.4031192394382498");
        record.setValue("gps_y", "39.91714934359340534");
        record.setValue("beizhu", "");
        return record.getJson().toString();
    }
}
