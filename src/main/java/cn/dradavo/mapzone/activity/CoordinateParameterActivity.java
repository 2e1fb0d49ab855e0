/*
 * Lets the user add, edit and delete datum-shift parameter sets between the 54, 80, WGS84 and 2000
 * systems, stores them in MapSettings and registers them as SpatialReference transforms. Each
 * set's text is saved under its own field name, and each field name is joined into one
 * ':'-separated list under GPSCANSHUSETTINGNAME. A category key such as "54参数" holds the field
 * name of the set in use for that pair. onCreate_try loads the list through loadParameters into
 * five per-pair lists shown by five ListViews. saveParameter and deleteParameter write to
 * MapSettings and then rerun loadParameters and refreshLists, while bindDialogViews rebinds the
 * dialog widgets and the chosen pair for each dialog.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.GpsParam84Adapter;
import cn.dradavo.mapzone.adapter.GpsParamAdapter;
import cn.dradavo.mapzone.adapter.GpsParam54To80Adapter;
import cn.dradavo.mapzone.adapter.GpsParam54To2000Adapter;
import cn.dradavo.mapzone.adapter.GpsReverseAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectOpener;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.view.BasePopup;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ItemSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;

/**
 * 坐标转换参数设置
 */
public class CoordinateParameterActivity extends MzTitleBarActivity {
    //新添加的参数集合
    private ArrayList<GPSCoordinateParameterBean> gpsParameterList = new ArrayList<GPSCoordinateParameterBean>();
    /**
     * The dialog widgets below are assigned by bindDialogViews for each dialog that opens, so they
     * are null until the first dialog and afterwards refer to the latest one; the watcher,
     * updateHints, validateInput and saveParameter all read them.
     */
    private Spinner sourceSpinner; //源坐标系
    private EditText nameEdit; //名称
    private Spinner paramSpinner; //参数类型
    private ArrayList<String> conversionTypes; //参数类型集合
    private EditText dxEdit; //Dx
    private EditText dyEdit; //Dy
    private EditText dzEdit; //Dz
    private EditText daEdit; //Da//椭球体的长半轴
    private EditText dfEdit; //Df//椭球体的扁率
    /**
     * When true, saveParameter registers the saved set's transform even if its pair already has a
     * set in use; the flag is cleared after that one save.
     */
    private boolean convertOnSave = false;
    /**
     * When true, validateInput accepts a name already stored for the same pair; it is cleared only
     * in saveParameter's convertOnSave branch, so it can outlive a save that does not convert.
     */
    private boolean skipDuplicateCheck = false;
    public MapSettings preferences;
    /**
     * "请选择" is the unselected sentinel: validateInput refuses to save while either field still
     * holds it, a new dialog resets both to it, and the spinner listener sets them as a pair.
     */
    private String sourceCoordinate = "请选择"; //源坐标 或 54参数
    private String targetCoordinate = "请选择"; //目标坐标 或 80参数
    private String sourceSrid = ""; //源坐标系常量值: 54->4214, 80->4610, WGS84->4326, 2000->4490
    private String targetSrid = ""; //目标坐标系常量值: 54->4214, 80->4610, WGS84->4326, 2000->4490
    //ListView列表
    private ListView listView54ToWgs84;
    private ListView listView80ToWgs84;
    private ListView listView54To80;
    private ListView listView54To2000;
    private ListView listView80To2000;
    private LinearLayout layout54ToWgs84;
    private LinearLayout layout80ToWgs84;
    private LinearLayout layout54To80;
    private LinearLayout layout54To2000;
    private LinearLayout layout80To2000;
    //ListView列表对应的适配器
    private GpsReverseAdapter adapter54ToWgs84; //列表适配器：54到WGS84
    private GpsParam84Adapter adapter80ToWgs84; //列表适配器：80参数到WGS84
    private GpsParam54To80Adapter adapter54To80; //列表适配器：54到80参数
    private GpsParam54To2000Adapter adapter54To2000;
    private GpsParamAdapter adapter80To2000;
    //参数名称分隔符
    private static String nameSeparator = ":";
    /**
     * Null when nothing is stored; reread by each loadParameters call.
     */
    private String[] settingNames; //从设置中读取的参数名称数组
    private ArrayList<GPSCoordinateParameterBean> list54ToWgs84; //参数: 54参数到WGS84
    private ArrayList<GPSCoordinateParameterBean> list80ToWgs84;
    private ArrayList<GPSCoordinateParameterBean> list54To80;
    private ArrayList<GPSCoordinateParameterBean> list54To2000;
    private ArrayList<GPSCoordinateParameterBean> list80To2000;
    private String inputName; //输入的自定义命名名称
    private ArrayList<String> fiveParamTypes; //五参数类型列表
    /**
     * The values match the spinner positions in conversionTypes; deleteParameter's type argument
     * uses a different order.
     */
    private int selectedIndex = 0; //选中的坐标转换。0：未选择，1：54-80 2：54-wgs84 3：80-wgs84 4：54-2000 5：80-2000


    /**
     * Allows a minus sign only at the start of Dx, Dy or Dz. Setting the text inside onTextChanged
     * re-enters this watcher with the new text, so "-1-2" becomes "-12" and then stops, because a
     * leading '-' at index 0 is kept.
     */
    private TextWatcher minusSignWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //获取当前焦点的文本
            EditText currentEditText = getFocusedEdit();
            // The field that gets rewritten is the focused one from getFocusedEdit, falling back
            // to Dx when none of the three has focus, and not necessarily the field that raised
            // the event.
            String molecularText = s.toString();
            // A lone "-" (length 1) passes untouched, so the user can start typing a negative
            // value.
            if (molecularText.contains("-") && molecularText.length() > 1) {
                setActionInfo("GNSS参数设置");
                //获取-的位置
                int index = molecularText.lastIndexOf("-");
                // A trailing '-' is dropped: "12-" becomes "12", and "--" becomes "-".
                if (index == molecularText.length() - 1) {
                    currentEditText.setText(molecularText.substring(0, molecularText.length() - 1));
                    currentEditText.setSelection(currentEditText.getText().toString().length());
                    Toast.makeText(CoordinateParameterActivity.this.context, "输入错误: 此位置不能输入 － 号", Toast.LENGTH_LONG).show();
                } else if (index != molecularText.length() - 1 && index != 0) {
                    // A '-' inside the number is cut out: "1-2" becomes "12". The caret is moved
                    // to the end because setText resets it.
                    currentEditText.setText(molecularText.substring(0, index).concat(molecularText.substring(index + 1, molecularText.length())));
                    currentEditText.setSelection(currentEditText.getText().toString().length());
                    Toast.makeText(CoordinateParameterActivity.this.context, "输入错误: 此位置不能输入 － 号", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 数据初始化
     */
    private void initData() {
        //初始化坐标转换列表数据
        conversionTypes = new ArrayList<>();
        // The list index is the spinner position and the selectedIndex value, so the order must
        // not change. Position 2 ("54参数") means 54 to WGS84 and position 3 ("80参数") means 80 to
        // WGS84, as the spinner listener sets them.
        conversionTypes.add("请选择");
        conversionTypes.add("54-80参数");
        conversionTypes.add("54参数");
        conversionTypes.add("80参数");
        conversionTypes.add("54-2000参数");
        conversionTypes.add("80-2000参数");

        // Fills the five per-pair lists, which must exist before initView builds the adapters from
        // them.
        loadParameters();
    }

    /**
     * 初始化View
     */
    private void initView() {
        MzLog.logDebug("");

        // The title-bar icon opens the popup whose only item opens the add dialog.
        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                showAddMenu(view);
            }
        });

        layout54ToWgs84 = findViewById(R.id.wusisettingll);
        listView54ToWgs84 = findViewById(R.id.lv_coordinate_transformation);
        layout80ToWgs84 = findViewById(R.id.balingsettingll);
        listView80ToWgs84 = findViewById(R.id.lv_balingcd_transformation);
        layout54To80 = findViewById(R.id.wusibalingsettingll);
        listView54To80 = findViewById(R.id.lv_wusibalingcd_transformation);
        layout54To2000 = findViewById(R.id.wusiliangqiansettingll);
        listView54To2000 = findViewById(R.id.lv_wusiliangqiancd_transformation);
        layout80To2000 = findViewById(R.id.balingliangqiansettingll);
        listView80To2000 = findViewById(R.id.lv_balingliangqiancd_transformation);

        //54_WGS84
        adapter54ToWgs84 = new GpsReverseAdapter(this, list54ToWgs84);
        // Each adapter is built on its list even when it is empty, but the list is attached and
        // its section shown only when there are items; refreshLists later shows or hides each
        // section again.
        adapter54ToWgs84.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (list54ToWgs84.size() > 0) {
            layout54ToWgs84.setVisibility(View.VISIBLE);
            listView54ToWgs84.setAdapter(adapter54ToWgs84);
        }

        //80到WGS84
        adapter80ToWgs84 = new GpsParam84Adapter(this, list80ToWgs84);
        adapter80ToWgs84.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (list80ToWgs84.size() > 0) {
            layout80ToWgs84.setVisibility(View.VISIBLE);
            listView80ToWgs84.setAdapter(adapter80ToWgs84);
        }

        //54-80参数
        adapter54To80 = new GpsParam54To80Adapter(this, list54To80);
        adapter54To80.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (list54To80.size() > 0) {
            layout54To80.setVisibility(View.VISIBLE);
            listView54To80.setAdapter(adapter54To80);
        }

        //54-2000参数
        adapter54To2000 = new GpsParam54To2000Adapter(this, list54To2000);
        adapter54To2000.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (list54To2000.size() > 0) {
            layout54To2000.setVisibility(View.VISIBLE);
            listView54To2000.setAdapter(adapter54To2000);
        }

        //80-2000参数
        adapter80To2000 = new GpsParamAdapter(this, list80To2000);
        adapter80To2000.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (list80To2000.size() > 0) {
            layout80To2000.setVisibility(View.VISIBLE);
            listView80To2000.setAdapter(adapter80To2000);
        }
    }

    //获取当前获得焦点的输入框，默认为Dx
    private EditText getFocusedEdit() {
        // Dx is returned when none of the three fields has focus.
        EditText returnEdit = this.dxEdit;
        if (this.dxEdit.isFocused()) {
            returnEdit = this.dxEdit;
        } else if (this.dyEdit.isFocused()) {
            returnEdit = this.dyEdit;
        } else if (this.dzEdit.isFocused()) {
            returnEdit = this.dzEdit;
        }
        return returnEdit;
    }

    /**
     * 读取GPS设置坐标转换名称
     * 读取GPSCANSHUSETTINGNAME中的字符串，然后用nameSeparator分割成字符串数组
     *
     * @return 名称数组，没有时返回null
     */
    public static String[] loadSettingNames() {

        MzLog.logDebug("");
        // Returns the stored names split on ':', or null when nothing is stored. String.split
        // drops trailing empty parts, so "a:" gives ["a"] and ":" gives an empty array, which also
        // returns null.
        MapSettings mySettings = MapSettings.getInstanceNoContext();

        String SettingNameStr = mySettings.getStringOrDefault("GPSCANSHUSETTINGNAME",
                "");
        if (!TextUtils.isEmpty(SettingNameStr)) {
            String[] names = SettingNameStr.split(nameSeparator);

            if (names.length > 0) {
                return names;
            }
        }

        return null;
    }

    /**
     * 读取GPS设置参数
     *
     * @return 已保存的默认参数
     */
    public static ArrayList<GPSCoordinateParameterBean> loadDefaultParameters() {
        // Uses a two-step lookup for each category: the category key gives the field name of the
        // set in use, and that field name gives the saved text parsed into a bean. Categories
        // without a saved text are skipped, so the result holds zero to five beans, in the order
        // 54, 80, 54-80, 54-2000, 80-2000.
        MzLog.logDebug("");
        ArrayList<GPSCoordinateParameterBean> params = new ArrayList<GPSCoordinateParameterBean>();
        GPSCoordinateParameterBean mPara54 = null;
        GPSCoordinateParameterBean mPara80 = null;
        GPSCoordinateParameterBean mPara54_80 = null;
        GPSCoordinateParameterBean mPara54_2000 = null;
        GPSCoordinateParameterBean mPara80_2000 = null;

        MapSettings mySettings = MapSettings.getInstanceNoContext();
        String name = mySettings.getStoredString("54参数");
        String value = mySettings.getStringOrDefault(name, "");
        if (!TextUtils.isEmpty(value)) {
            mPara54 = new GPSCoordinateParameterBean(value);
            params.add(mPara54);
        }

        name = mySettings.getStoredString("80参数");
        value = mySettings.getStringOrDefault(name, "");
        if (!TextUtils.isEmpty(value)) {
            mPara80 = new GPSCoordinateParameterBean(value);
            params.add(mPara80);
        }

        name = mySettings.getStoredString("54-80参数");
        value = mySettings.getStringOrDefault(name, "");
        if (!TextUtils.isEmpty(value)) {
            mPara54_80 = new GPSCoordinateParameterBean(value);
            params.add(mPara54_80);
        }

        name = mySettings.getStoredString("54-2000参数");
        value = mySettings.getStringOrDefault(name, "");
        if (!TextUtils.isEmpty(value)) {
            mPara54_2000 = new GPSCoordinateParameterBean(value);
            params.add(mPara54_2000);
        }

        name = mySettings.getStoredString("80-2000参数");
        value = mySettings.getStringOrDefault(name, "");
        if (!TextUtils.isEmpty(value)) {
            mPara80_2000 = new GPSCoordinateParameterBean(value);
            params.add(mPara80_2000);
        }

        return params;
    }


    /**
     * 绑定减号输入监听
     */
    private void bindTextWatchers() {
        // One shared watcher instance serves all three shift fields, and it is added again to the
        // new views each time a dialog is bound.
        dxEdit.addTextChangedListener(minusSignWatcher);
        dyEdit.addTextChangedListener(minusSignWatcher);
        dzEdit.addTextChangedListener(minusSignWatcher);
    }

    /**
     * 刷新坐标转换列表
     */
    private void refreshLists() {

        //54_WGS84
        if (list54ToWgs84.size() > 0) {
            // loadParameters creates new list objects, so this must run after it: setItems
            // (setBeans for the 54-80 adapter) hands each adapter the new list, and setAdapter
            // makes the ListView rebind. An empty list hides its whole section.
            layout54ToWgs84.setVisibility(View.VISIBLE);
            adapter54ToWgs84.setItems(list54ToWgs84);
            listView54ToWgs84.setAdapter(adapter54ToWgs84);
        } else {
            layout54ToWgs84.setVisibility(View.GONE);
        }

        //80到WGS84
        if (list80ToWgs84.size() > 0) {
            layout80ToWgs84.setVisibility(View.VISIBLE);
            adapter80ToWgs84.setItems(list80ToWgs84);
            listView80ToWgs84.setAdapter(adapter80ToWgs84);
        } else {
            layout80ToWgs84.setVisibility(View.GONE);
        }

        //54-80参数
        if (list54To80.size() > 0) {
            layout54To80.setVisibility(View.VISIBLE);
            adapter54To80.setBeans(list54To80);
            listView54To80.setAdapter(adapter54To80);
        } else {
            layout54To80.setVisibility(View.GONE);
        }

        //54-2000参数
        if (list54To2000.size() > 0) {
            layout54To2000.setVisibility(View.VISIBLE);
            adapter54To2000.setItems(list54To2000);
            listView54To2000.setAdapter(adapter54To2000);
        } else {
            layout54To2000.setVisibility(View.GONE);
        }

        //80-2000参数
        if (list80To2000.size() > 0) {
            layout80To2000.setVisibility(View.VISIBLE);
            adapter80To2000.setItems(list80To2000);
            listView80To2000.setAdapter(adapter80To2000);
        } else {
            layout80To2000.setVisibility(View.GONE);
        }
    }


    /**
     * 读取已保存的参数并按源与目标坐标系分类到各列表
     */
    public void loadParameters() {
        //初始化分类集合
        list54ToWgs84 = new ArrayList<GPSCoordinateParameterBean>();
        // Fresh lists on each call drop the previous contents; the adapters keep the old lists
        // until refreshLists passes the new ones.
        list80ToWgs84 = new ArrayList<GPSCoordinateParameterBean>();
        list54To80 = new ArrayList<GPSCoordinateParameterBean>();
        list54To2000 = new ArrayList<GPSCoordinateParameterBean>();
        list80To2000 = new ArrayList<GPSCoordinateParameterBean>();

        //读取参数名称
        settingNames = loadSettingNames();

        //判断分类字段内容是否为空
        if (settingNames != null && settingNames.length > 0) {
            // Names that no longer have a value are skipped, which is how sets blanked by
            // deleteParameter vanish while their names stay in GPSCANSHUSETTINGNAME.
            for (int i = 0; i < settingNames.length; i++) {

                //获取 键名
                String keyName = settingNames[i];
                //获取 键值
                String keyValue = MapSettings.getInstanceNoContext().getStringOrDefault(keyName, "");

                if (!TextUtils.isEmpty(keyValue)) {
                    //将name值以“，”号分割，转化为字符串数组
                    String fieldName = keyName.split(",")[0];
                    //将分割后的字段内容以“到”字分割
                    String[] splitName = fieldName.split("到");
                    String sourceName = splitName[0];
                    String targetName = splitName[1];

                    //判断字符串内容
                    if (sourceName.equals("80参数") && targetName.equals("WGS84")) {
                        //添加到集合
                        GPSCoordinateParameterBean para = new GPSCoordinateParameterBean(keyValue);
                        if (!list80ToWgs84.contains(para)) {
                            list80ToWgs84.add(para);
                        }
                    } else if (sourceName.equals("54参数") && targetName.equals("80参数")) {
                        //添加到集合
                        GPSCoordinateParameterBean para = new GPSCoordinateParameterBean(keyValue);
                        if (!list54To80.contains(para)) {
                            list54To80.add(para);
                        }
                    } else if (sourceName.equals("54参数") && targetName.equals("2000参数")) {
                        //添加到集合
                        GPSCoordinateParameterBean para = new GPSCoordinateParameterBean(keyValue);
                        if (!list54To2000.contains(para)) {
                            list54To2000.add(para);
                        }
                    } else if (sourceName.equals("80参数") && targetName.equals("2000参数")) {
                        //添加到集合
                        GPSCoordinateParameterBean para = new GPSCoordinateParameterBean(keyValue);
                        if (!list80To2000.contains(para)) {
                            list80To2000.add(para);
                        }
                    } else if (sourceName.equals("54参数") && targetName.equals("WGS84")) {
                        //添加到集合
                        GPSCoordinateParameterBean para = new GPSCoordinateParameterBean(keyValue);
                        if (!list54ToWgs84.contains(para)) {
                            list54ToWgs84.add(para);
                        }
                    }

                }
            }
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        // The layout must be set before initView looks up views. Preferences are set next because
        // saveParameter, deleteParameter and validateInput use them, and initData runs before
        // initView so the lists exist for the adapters.
        setContentView(R.layout.activity_coordinate_parameter);
        setActionInfo("GNSS参数设置界面初始化");
        setTitle("GNSS参数设置");

        preferences = MapSettings.getInstanceNoContext();
        initData();
        initView();

    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        // Clears the map object held by the application instance when this screen is destroyed.
        MapzoneApplication.getInstance().getGeoMap().clear();
    }

    /**
     * 根据选中的坐标转换设置源与目标坐标系的SRID
     *
     * @param changeFlag
     */
    private void setSridsByIndex(int changeFlag) {
        // Indices 0 and any unknown value hit no case and leave the previous SRIDs in place; index
        // 3, for example, gives 4610 to 4326.
        switch (changeFlag) {
            case 1: //54-80
                sourceSrid = "4214";
                targetSrid = "4610";
                break;
            case 2: //54-wgs84
                sourceSrid = "4214";
                targetSrid = "4326";
                break;
            case 3: //80-wgs84
                sourceSrid = "4610";
                targetSrid = "4326";
                break;
            case 4: //54-2000
                sourceSrid = "4214";
                targetSrid = "4490";
                break;
            case 5: //80-2000
                sourceSrid = "4610";
                targetSrid = "4490";
                break;
        }
    }

    /**
     * 根据combox数据改变Da与Df的提示
     *
     * @param sourceCoord 源坐标系
     * @param targetCoord 目标坐标系
     */
    private void updateHints(String sourceCoord, String targetCoord) {

        // A name not found in the table below leaves its values at 0.0.
        double sourceDa = 0.0;
        double sourceDf = 0.0;
        double targetDa = 0.0;
        double targetDf = 0.0;

        //源椭球体长半轴,扁率
        ArrayList<double[]> coordinateAttributes = new ArrayList<double[]>();
        // Rows line up by index with aimAttributesStrings, so row i holds the semi-major axis and
        // flattening for the name at position i.
        coordinateAttributes.add(new double[]{6378137.0, 0.0033528106643315515});//WGS-84
        coordinateAttributes.add(new double[]{6378245.0, 0.003352329869259135});//Krasovsky_1940(54)
        coordinateAttributes.add(new double[]{6378140.0, 0.0033528131778969143});//Xian_1980(80参数)
        coordinateAttributes.add(new double[]{6378137.0, 0.0033528106643315515});//CGCS2000(2000参数)

        //aim椭球体
        ArrayList<String> aimAttributesStrings = new ArrayList<String>();
        aimAttributesStrings.add("WGS84");
        aimAttributesStrings.add("54参数");
        aimAttributesStrings.add("80参数");
        aimAttributesStrings.add("2000参数");

        //根据源坐标系获取对应参数
        for (int i = 0; i < coordinateAttributes.size(); i++) {
            double[] edtValue = coordinateAttributes.get(i);
            String cord = aimAttributesStrings.get(i);
            if (cord.equals(sourceCoord)) {
                sourceDa = edtValue[0];
                sourceDf = edtValue[1];
            }
            if (cord.equals(targetCoord)) {
                targetDa = edtValue[0];
                targetDf = edtValue[1];
            }
        }

        //源与目标椭球的长半轴差与扁率差
        double da = sourceDa - targetDa;
        double df = sourceDf - targetDf;

        // The default hint is target minus source, so 54 to WGS84 shows -108 and 80 to WGS84 shows
        // -3. The cases below override it.
        daEdit.setHint(FileUtils.formatNumber(-da, 15, false));
        dfEdit.setHint(FileUtils.formatNumber(-df, 15, false));
        // With 2000 as target the sign flips to source minus target: 54 to 2000 shows 108 and 80
        // to 2000 shows 3.
        if (targetCoord.equals("2000参数")) {
            daEdit.setHint(FileUtils.formatNumber(da, 15, false));
            dfEdit.setHint(FileUtils.formatNumber(df, 15, false));
        }

        // 54 to 80 also uses source minus target, showing 105 for Da.
        if (sourceCoord.equals("54参数") && targetCoord.equals("80参数")) {
            daEdit.setHint(FileUtils.formatNumber(da, 15, false));
            dfEdit.setHint(FileUtils.formatNumber(df, 15, false));
        }
        // For the two WGS84 targets, the Df hint is replaced by a fixed value instead of the
        // computed difference.
        if (sourceCoord.equals("54参数") && targetCoord.equals("WGS84")) {
            dfEdit.setHint(FileUtils.formatNumber(0.0000005, 15, false));
        }
        if (sourceCoord.equals("80参数") && targetCoord.equals("WGS84")) {
            dfEdit.setHint(FileUtils.formatNumber(0.0, 15, false));
        }

    }

    /**
     * 保存
     * 弹窗中的那个保存按钮
     *
     * @return 是否保存成功
     */
    private boolean saveParameter(GPSCoordinateParameterBean bean) {
        // Returns false, which keeps the dialog open, when validateInput rejects the input.
        // Otherwise it updates or creates the bean, records its field name, saves its text,
        // registers transforms where needed and reloads the lists.
        setActionInfo("GNSS参数设置保存");
        MzLog.logDebug("");
        //获取名称
        inputName = nameEdit.getText().toString();

        // Validation parses the same Dx, Dy and Dz text first, so the parsing below cannot fail on
        // non-numeric text.
        if (!validateInput(sourceCoordinate, targetCoordinate, inputName)) {
            return false;
        }

        // The parameter spinner holds only "五参数", so this is always that value.
        String parameters = paramSpinner.getSelectedItem().toString();
        // Only Dx, Dy and Dz are read here; the Da and Df fields only carry the hints set by
        // updateHints.
        String dx = dxEdit.getText().toString();
        String dy = dyEdit.getText().toString();
        String dz = dzEdit.getText().toString();

        double dxNum = 0.0;
        double dyNum = 0.0;
        double dzNum = 0.0;

        // Empty fields count as 0; non-numeric text such as "." never gets here, since
        // validateInput parses the same text first and rejects it.
        if (!TextUtils.isEmpty(dx)) {
            dxNum = Double.parseDouble(dx);
        }
        if (!TextUtils.isEmpty(dy)) {
            dyNum = Double.parseDouble(dy);
        }
        if (!TextUtils.isEmpty(dz)) {
            dzNum = Double.parseDouble(dz);
        }

        //判断是否有数据
        GPSCoordinateParameterBean addBean = bean;
        // With no bean this is an add, and the new bean is appended to gpsParameterList. An edit
        // updates the passed bean in place.
        if (bean == null) {
            addBean = new GPSCoordinateParameterBean();
            gpsParameterList.add(addBean);
        }

        // The SRIDs come from selectedIndex, which only the spinner listener sets; the edit branch
        // of bindDialogViews sets the spinner position, not selectedIndex.
        setSridsByIndex(selectedIndex);

        //获取全部数据
        addBean.setData(sourceSrid, targetSrid, sourceCoordinate, targetCoordinate,
                parameters, new double[]{dxNum, dyNum, dzNum}, inputName);

        //获取已保存的参数名称
        String mNames = preferences.getStringOrDefault("GPSCANSHUSETTINGNAME", ""); //组装字段内容
        //判断内容
        if (TextUtils.isEmpty(mNames)) {
            //写入GPS设置坐标转换名称存储字段GPSCANSHUSETTINGNAME中
            preferences.saveString("GPSCANSHUSETTINGNAME", addBean.getFieldName());
        } else {
            //判断是否已经存在对应的字段
            String name = preferences.getStoredString(addBean.getFieldName());
            // The name is appended only when nothing is stored under it yet and it is not already
            // in the list. With list "A", saving "B" gives "A:B", while saving "A" again leaves
            // "A".
            if (TextUtils.isEmpty(name)) {
                boolean isGet = false;
                String[] settings = mNames.split(nameSeparator);
                for (int i = 0; i < settings.length; i++) {
                    if (settings[i].equals(addBean.getFieldName())) {
                        isGet = true;
                        break;
                    }
                }
                if (!isGet) {
                    //写入GPS设置坐标转换名称存储字段GPSCANSHUSETTINGNAME中
                    preferences.saveString("GPSCANSHUSETTINGNAME", mNames + nameSeparator + addBean.getFieldName());
                }
            }
        }

        //保存参数内容
        preferences.saveString(addBean.getFieldName(), addBean.toString());

        // 坐标计算转换
        if (convertOnSave) {//是否转换坐标
            // The three pairs into 80 or 2000 are registered forward with the shift as entered.
            // The WGS84 pairs are registered from WGS84 back to 54 or 80 with the shift negated,
            // so 80 to WGS84 with Dx 10 registers 4326 to 4610 with -10.
            int sSrid = Integer.parseInt(addBean.getSourceSrid());
            int tSrid = Integer.parseInt(addBean.getTargetSrid());
            double[] shift = {dxNum, dyNum, dzNum};
            if ((sSrid == 4214 && tSrid == 4610) || (sSrid == 4214 && tSrid == 4490) || (sSrid == 4610 && tSrid == 4490)) {

                SpatialReference source = SpatialReference.fromCode(sSrid);
                SpatialReference target = SpatialReference.fromCode(tSrid);
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);
            } else {
                //反向转换，偏移量取负
                SpatialReference source = SpatialReference.fromCode(tSrid);
                SpatialReference target = SpatialReference.fromCode(sSrid);
                shift[0] = -dxNum;
                shift[1] = -dyNum;
                shift[2] = -dzNum;
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);
            }

            // Both flags are reset so the next save does not convert or skip the name check unless
            // they are set again.
            setConvertOnSave(false);
            setSkipDuplicateCheck(false);
        }

        //分类设置
        String name = addBean.getFieldName().split(",")[0];

        // Each category key holds the field name of the set in use for its pair, and looking that
        // name up gives its saved text. An empty text means no set is in use or it was blanked,
        // and only then is this set's transform registered and the set marked as the one in use.
        String para54 = preferences.getStoredString("54参数");
        String para80 = preferences.getStoredString("80参数");
        String para5_4_80 = preferences.getStoredString("54-80参数");
        String para5_4_2000 = preferences.getStoredString("54-2000参数");
        String para8_0_2000 = preferences.getStoredString("80-2000参数");
        // Same "source到target" split as in loadParameters; the field name must contain "到".
        String[] settings = name.split("到");
        String sCoor = settings[0];
        String tCoor = settings[1];

        // The 80 to WGS84 transform is registered from 4326 to 4610 with the negated shift,
        // matching the reverse case of the convertOnSave branch.
        if (sCoor.equals("80参数") && tCoor.equals("WGS84")) {
            String _80Name = preferences.getStoredString(para80);
            if (TextUtils.isEmpty(_80Name)) {
                SpatialReference source = SpatialReference.fromCode(Integer.parseInt(targetSrid));
                SpatialReference target = SpatialReference.fromCode(Integer.parseInt(sourceSrid));
                double[] shift = {-dxNum, -dyNum, -dzNum};
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);

                //保存到设置
                preferences.saveString("80参数", addBean.getFieldName());
            }
        } else if (sCoor.equals("54参数") && tCoor.equals("80参数")) {
            // 54 to 80 is registered forward, from 4214 to 4610, with the shift as entered.
            String _5_4_80Name = preferences.getStoredString(para5_4_80);
            if (TextUtils.isEmpty(_5_4_80Name)) {
                SpatialReference source = SpatialReference.fromCode(Integer.parseInt(sourceSrid));
                SpatialReference target = SpatialReference.fromCode(Integer.parseInt(targetSrid));
                double[] shift = {dxNum, dyNum, dzNum};
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);

                //保存到设置
                preferences.saveString("54-80参数", addBean.getFieldName());
            }

        } else if (sCoor.equals("54参数") && tCoor.equals("2000参数")) {
            // 54 to 2000 is registered forward, from 4214 to 4490.
            String _5_4_2000Name = preferences.getStoredString(para5_4_2000);
            if (TextUtils.isEmpty(_5_4_2000Name)) {
                SpatialReference source = SpatialReference.fromCode(Integer.parseInt(sourceSrid));
                SpatialReference target = SpatialReference.fromCode(Integer.parseInt(targetSrid));
                double[] shift = {dxNum, dyNum, dzNum};
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);

                //保存到设置
                preferences.saveString("54-2000参数", addBean.getFieldName());
            }

        } else if (sCoor.equals("80参数") && tCoor.equals("2000参数")) {
            // 80 to 2000 is registered forward, from 4610 to 4490.
            String _8_0_2000Name = preferences.getStoredString(para8_0_2000);
            if (TextUtils.isEmpty(_8_0_2000Name)) {
                SpatialReference source = SpatialReference.fromCode(Integer.parseInt(sourceSrid));
                SpatialReference target = SpatialReference.fromCode(Integer.parseInt(targetSrid));
                double[] shift = {dxNum, dyNum, dzNum};
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);

                //保存到设置
                preferences.saveString("80-2000参数", addBean.getFieldName());
            }

        }

        // 54 - wgs84
        else if (sCoor.equals("54参数") && tCoor.equals("WGS84")) {
            // 54 to WGS84 is registered from 4326 to 4214 with the negated shift.
            String _5_4Name = preferences.getStoredString(para54);
            if (TextUtils.isEmpty(_5_4Name)) {
                SpatialReference source = SpatialReference.fromCode(Integer.parseInt(targetSrid));
                SpatialReference target = SpatialReference.fromCode(Integer.parseInt(sourceSrid));
                double[] shift = {-dxNum, -dyNum, -dzNum};
                SpatialReference.registerTransform(source, target,
                        DatumTransform.EllipsoidTrans3, shift);

                //保存到设置
                preferences.saveString("54参数", addBean.getFieldName());
            }
        }

        //用新数据更新列表
        loadParameters(); //解析后，放到集合list里了
        // Runs after loadParameters, because that call replaced the list objects the adapters must
        // now receive.
        refreshLists();

        return true;
    }

    /**
     * 点击标题栏的更多按钮
     *
     * @param v
     */
    private void showAddMenu(View v) {
        //坐标列表框添加数据
        ArrayList<Integer> locationIcons = new ArrayList<Integer>();
        // The popup has a single "添加" entry, so position 0 is the only item.
        locationIcons.add(R.drawable.ic_add_menu);
        ArrayList<String> locationTexts = new ArrayList<String>();
        locationTexts.add("添加");

        new BasePopup(this, v, locationIcons, locationTexts, false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    setActionInfo("GNSS参数设置添加GNSS界面");
                    // A null bean makes the dialog an add rather than an edit.
                    showInputDialog(null);
                }
            }
        });
    }

    /**
     * 显示输入对话框
     * 标题栏的“+”号
     */
    public void showInputDialog(final GPSCoordinateParameterBean bean) {

        //获取对话框视图
        View dialogView = LayoutInflater.from(this).inflate(R.layout.gps_parameters_input, null);
        //绑定对话框控件
        bindDialogViews(dialogView, bean);

        //自定义dialog，含标题title
        AlertDialog dialog = DialogUtils.getInstance().showViewDialogWithTitleCallback(CoordinateParameterActivity.this,
                dialogView, MapSourceConfig.appName, new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View view, Dialog dialog) {
                        // The dialog closes only when the save succeeds, so rejected input stays
                        // in place for correction; the same bean decides add or edit.
                        if (saveParameter(bean)) {
                            dialog.dismiss();
                        }
                    }
                });
        UiHelper.setDialogHeight(dialog, 480);

        dialog.show();
    }

    /**
     * 删除参数的方法
     * 清空该参数的保存内容，并用零偏移重新执行其源与目标坐标系的转换，再执行正在使用的参数，然后刷新列表
     *
     * @param type
     * @param position
     */
    public void deleteParameter(int type, int position) {
        MzLog.logDebug("");

        // Type 1 is 54 to WGS84, 2 is 80 to WGS84, 3 is 54 to 80, 4 is 54 to 2000 and 5 is 80 to
        // 2000. Type must be 1 to 5 and position valid for that list, or bean stays null or get()
        // throws.
        GPSCoordinateParameterBean bean = null;
        // Blanking the value rather than removing the name keeps GPSCANSHUSETTINGNAME intact;
        // loadParameters then skips the empty value.
        if (type == 1) {
            //获取选中的数据Bean
            bean = list54ToWgs84.get(position);
            //将保存的字段集合内容赋空
            preferences.saveString(bean.getFieldName(), "");
        }
        if (type == 2) {
            //获取选中的数据Bean
            bean = list80ToWgs84.get(position);
            //将保存的字段集合内容赋空
            preferences.saveString(bean.getFieldName(), "");
        }
        if (type == 3) {
            //获取选中的数据Bean
            bean = list54To80.get(position);
            //将保存的字段集合内容赋空
            preferences.saveString(bean.getFieldName(), "");
        }
        if (type == 4) {
            //获取选中的数据Bean
            bean = list54To2000.get(position);
            //将保存的字段集合内容赋空
            preferences.saveString(bean.getFieldName(), "");
        }
        if (type == 5) {
            //获取选中的数据Bean
            bean = list80To2000.get(position);
            //将保存的字段集合内容赋空
            preferences.saveString(bean.getFieldName(), "");
        }

        // The SRIDs are read from the bean as saved, so they must be numeric strings.
        int sSrid = Integer.parseInt(bean.getSourceSrid());
        int tSrid = Integer.parseInt(bean.getTargetSrid());

        if (!TextUtils.isEmpty("" + sSrid) && !TextUtils.isEmpty("" + tSrid)) {
            // A zero shift replaces the transform for this SRID pair; the sets in use, which the
            // lists never let be deleted, are then applied again.
            double[] shift = {0, 0, 0};
            //根据选择的坐标转换参数执行算法
            SpatialReference source = SpatialReference.fromCode(sSrid);
            SpatialReference target = SpatialReference.fromCode(tSrid);
            SpatialReference.registerTransform(source, target,
                    DatumTransform.EllipsoidTrans3, shift);
            // Applying the sets in use after the zero shift means a pair that still has one ends
            // up with that set's transform.
            ProjectOpener.applyCoordinateTransforms(loadDefaultParameters());
        }


        // Rebuilds the lists without the blanked set and updates the sections, hiding one that
        // became empty.
        loadParameters();
        refreshLists();

    }

    /**
     * 验证输入
     *
     * @return 输入是否有效
     */
    private boolean validateInput(String sCoor, String tCoor, String name) {

        MzLog.logDebug("");
        // Rejects saving while no pair is chosen in the spinner.
        if (sCoor.equals("请选择") || tCoor.equals("请选择")) {
            Toast.makeText(CoordinateParameterActivity.this, "请选择坐标系！", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The name is required because it forms part of the stored key.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(CoordinateParameterActivity.this, "请输入名称", Toast.LENGTH_SHORT).show();
            return false;
        }

        String dx = dxEdit.getText().toString();
        String dy = dyEdit.getText().toString();
        String dz = dzEdit.getText().toString();

        // An empty field counts as 0.0, so a set with all three fields empty reaches the
        // zero-shift rejection below.
        if (TextUtils.isEmpty(dx)) {
            dx = "0.0";
        }
        if (TextUtils.isEmpty(dy)) {
            dy = "0.0";
        }
        if (TextUtils.isEmpty(dz)) {
            dz = "0.0";
        }

        // A parameter with all three shifts at zero is rejected, so a zero shift can only come
        // from deleteParameter; a shift that is no number (a lone "-" or ".") is rejected too.
        double dxNum, dyNum, dzNum;
        try {
            dxNum = Double.parseDouble(dx);
            dyNum = Double.parseDouble(dy);
            dzNum = Double.parseDouble(dz);
        } catch (NumberFormatException e) {
            Toast.makeText(CoordinateParameterActivity.this, "请输入转换所需的值", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (dxNum == 0.0 && dyNum == 0.0 && dzNum == 0.0) {
            Toast.makeText(CoordinateParameterActivity.this, "请输入转换所需的值", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (skipDuplicateCheck == false) {
            // The key is built as "source到target,name", so pair 54 to 80 with name "a" checks
            // "54参数到80参数,a"; any non-empty stored value counts as taken.
            String keyName = sCoor + "到" + tCoor + "," + name;
            String keyValue = preferences.getStringOrDefault(keyName, "");
            if (!TextUtils.isEmpty(keyValue)) {
                Toast.makeText(CoordinateParameterActivity.this, "使用此源坐标系与目标坐标系的该名称的转换已存在！", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * 设置保存时是否跳过同名转换的重复性检查
     *
     * @param skipDuplicateCheck
     */
    public void setSkipDuplicateCheck(boolean skipDuplicateCheck) {
        this.skipDuplicateCheck = skipDuplicateCheck;
    }

    /**
     * 绑定添加坐标输入框数据
     * 传了参数打开的就不为空
     *
     * @param dialogView
     */
    private void bindDialogViews(View dialogView, GPSCoordinateParameterBean bean) {
        MzLog.logDebug("");

        //绑定控件
        sourceSpinner = dialogView.findViewById(R.id.sp_source_coordinate);
        // The fields now point at this dialog's views, replacing those of any earlier dialog.
        nameEdit = dialogView.findViewById(R.id.et_name_coordinate);
        paramSpinner = dialogView.findViewById(R.id.sp_conversion_parameter);
        dxEdit = dialogView.findViewById(R.id.et_dx);
        dyEdit = dialogView.findViewById(R.id.et_dy);
        dzEdit = dialogView.findViewById(R.id.et_dz);
        daEdit = dialogView.findViewById(R.id.et_da);
        dfEdit = dialogView.findViewById(R.id.et_df);

        //绑定减号输入监听
        bindTextWatchers();

        //源坐标类型列表实例化
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this.context, R.layout.adapter_mytopactionbar_spinner, conversionTypes);
        // The source spinner lists whole conversion pairs from conversionTypes, not single
        // systems.
        typeAdapter.setDropDownViewResource(R.layout.adapter_mytopactionbar_spinner);
        sourceSpinner.setAdapter(typeAdapter);

        //参数类型实例化
        fiveParamTypes = new ArrayList<>();
        // A single entry, so the parameter type is fixed to five parameters.
        fiveParamTypes.add("五参数");
        ArrayAdapter<String> paramAdapter = new ArrayAdapter<>(this.context, R.layout.adapter_mytopactionbar_spinner, fiveParamTypes);
        paramAdapter.setDropDownViewResource(R.layout.adapter_mytopactionbar_spinner);
        paramSpinner.setAdapter(paramAdapter);

        // Edit mode: the pair and name come from the bean and are then locked, so the save keeps
        // the same pair and name.
        if (bean != null) {
            //源坐标
            sourceCoordinate = bean.getSourceCoordinateName();
            //目标坐标
            targetCoordinate = bean.getTargetCoordinateName();

            // Positions follow conversionTypes; a pair outside these five leaves the spinner at
            // its current position.
            if (sourceCoordinate.equals("54参数") && targetCoordinate.equals("80参数")) {
                sourceSpinner.setSelection(1);
            } else if (sourceCoordinate.equals("54参数") && targetCoordinate.equals("WGS84")) {
                sourceSpinner.setSelection(2);
            } else if (sourceCoordinate.equals("80参数") && targetCoordinate.equals("WGS84")) {
                sourceSpinner.setSelection(3);
            } else if (sourceCoordinate.equals("54参数") && targetCoordinate.equals("2000参数")) {
                sourceSpinner.setSelection(4);
            } else if (sourceCoordinate.equals("80参数") && targetCoordinate.equals("2000参数")) {
                sourceSpinner.setSelection(5);
            }
            nameEdit.setText(bean.getGpsSettingName());
            sourceSpinner.setEnabled(false);
            nameEdit.setFocusable(false);
            paramSpinner.setSelection(0);//选择五参数
            // Shifts are shown through double-to-string concatenation, so 10 appears as "10.0".
            dxEdit.setText(bean.getDx() + "");
            dyEdit.setText(bean.getDy() + "");
            dzEdit.setText(bean.getDz() + "");
        } else {
            // A new dialog starts unselected, so a type chosen in an earlier dialog is not reused.
            sourceCoordinate = "请选择";
            // Clearing selectedIndex makes setSridsByIndex leave the SRIDs unchanged until a pair
            // is chosen.
            targetCoordinate = "请选择";
            selectedIndex = 0;
            sourceSpinner.setEnabled(true); //源坐标可以修改
        }

        //设置选择键事件
        sourceSpinner.setOnItemSelectedListener(new ItemSelectedListener() {

            @Override
            public void onItemSelectedTry(AdapterView<?> parent, View view, int position, long id) {
                setActionInfo("GNSS参数设置参数类型");
                // Each position sets the pair and selectedIndex together. Position 0 leaves the
                // previous values, though updateHints still runs with them.
                if (position == 1) {// 54
                    sourceCoordinate = "54参数";
                    targetCoordinate = "80参数";
                    selectedIndex = 1;
                } else if (position == 2) {
                    sourceCoordinate = "54参数";
                    targetCoordinate = "WGS84"; //标准
                    selectedIndex = 2;
                } else if (position == 3) {
                    sourceCoordinate = "80参数";
                    targetCoordinate = "WGS84"; //标准
                    selectedIndex = 3;
                } else if (position == 4) {// 5.4-2000
                    sourceCoordinate = "54参数";
                    targetCoordinate = "2000参数";
                    selectedIndex = 4;
                } else if (position == 5) {// 8.0-2000
                    sourceCoordinate = "80参数";
                    targetCoordinate = "2000参数";
                    selectedIndex = 5;
                }
                // Refreshes the Da and Df hints for the chosen pair.
                updateHints(sourceCoordinate, targetCoordinate);
            }

            @Override
            public void onNothingSelectedTry(AdapterView<?> parent) {
            }
        });

    }

    /**
     * 设置是否在保存时执行坐标转换
     *
     * @param convert
     */
    public void setConvertOnSave(boolean convert) {
        // saveParameter reads this flag once and clears it in the same branch.
        this.convertOnSave = convert;
    }


}
