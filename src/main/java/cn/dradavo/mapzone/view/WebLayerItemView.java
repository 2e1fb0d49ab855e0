/*
 * Renders one row of a tile-layer list: an icon, a name and a check box whose state backs the
 * Checkable interface. bind stores the row's position and layer, and later clicks read those
 * fields. Tapping the row asks the adapter to select that position, while the menu button opens a
 * one-entry popup leading to the layer property screen. bind therefore has to run before the row
 * or its menu is clicked.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;
import app.map.tile.OnlineTileLayer;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TileLayerAdapter;
import cn.dradavo.mapzone.activity.LayerPropertyActivity;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.FieldValueItem;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

public class WebLayerItemView extends LinearLayout implements Checkable {
    private String layerType;
    private ImageView iconView;
    private TextView nameView;
    private TextView textView;
    private CheckBox checkBox;
    private TileLayerAdapter adapter;
    private Selectable layer;
    private int position;

    /**
     * Uses the position recorded by the last bind call, so a reused row selects whatever layer it
     * currently shows.
     */
    private ViewClickListener itemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            adapter.selectLayer(position);
        }
    };

    /**
     * Delegates to the three-argument constructor with no attributes, which inflates the layout
     * before the adapter is stored; the adapter is only read later, on click.
     */
    public WebLayerItemView(Context context, TileLayerAdapter adapter) {
        this(context, null, 0);
        this.adapter = adapter;
    }

    public WebLayerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
        this.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS|FOCUS_AFTER_DESCENDANTS|FOCUS_BLOCK_DESCENDANTS);

        initViews(context);
    }



    /**
     * 图层属性
     */

    private void openLayerProperty(){
        Intent intent = new Intent(getContext(), LayerPropertyActivity.class);
        // The label fills both the first and last fields of the item, and the icon comes from
        // resolveIcon alone, so the map icon table used in bind is not consulted here.
        FieldValueItem fieldValueItem =
                new FieldValueItem(layer.getLabel(), layer.getKey(), resolveIcon(layer), layer.getLabel());
        // The item is attached under the key webTile, so the receiving activity has to read it
        // with that same key.
        intent.putExtra("webTile", fieldValueItem);
        getContext().startActivity(intent);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.item_listview_weblayer, this);
        iconView = (ImageView) findViewById(R.id.im_item_weblayer);
        nameView = (TextView) findViewById(R.id.tv_layer_name_weblayer);
        checkBox = (CheckBox) findViewById(R.id.cb_item_list_weblayer);
        setOnClickListener(itemClickListener);

        ImageButton listMenu = (ImageButton) findViewById(R.id.list_menu);
        listMenu.setOnClickListener(new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                showMenu(v);
            }
        });
    }
    private void showMenu(View v) {

        // The icon and text lists are parallel, so popup entry index 0 corresponds to the single
        // layer-property item.
        ArrayList<Integer> imagePaths = new ArrayList<>();
        imagePaths.add(R.drawable.ic_layer_property_pressed);
        ArrayList<String> funTexts = new ArrayList<>();
        funTexts.add("图层属性");
        new BasePopup(getContext(), v, imagePaths, funTexts, true, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // Only index 0 exists, so any other position is ignored.
                if(position == 0){
                    openLayerProperty();
                }
            }
        });
    }

    @Override
    public boolean isChecked() {
        // Checked state lives only in the check box, so setChecked and toggle also go through it.
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setImage(int path) {
        iconView.setImageResource(path);
    }

    public void setName(String n) {
        nameView.setText(n);
    }

    public void setText(String s) {
        textView.setText(s);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }

    public void bind(int position, Selectable layer) {
        this.position = position;
        this.layer = layer;
        setName(layer.getLabel());
        layerType = layer.getKey();

        // The icon table keyed by the layer key wins: a key present in the table uses its entry,
        // while an unknown key falls through to a type-based icon.
        Integer icon = MapSourceConfig.mapIcons.get(layerType);
        if (icon != null) {
            iconView.setImageResource(icon);
        } else {
            iconView.setImageResource(resolveIcon(layer));
        }
    }

    /**
     * Cached tile layers get one drawable and online tile layers another; any other Selectable
     * yields -1, which the caller passes on to setImageResource unchanged.
     */
    private int resolveIcon(Selectable layer) {
        if (layer instanceof CachedTileLayer) {
            return R.drawable.tilenet;
        } else if (layer instanceof OnlineTileLayer) {
            return R.drawable.tileloacal;
        }
        return -1;
    }

}
