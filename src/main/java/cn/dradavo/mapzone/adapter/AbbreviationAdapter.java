/*
 * Lets the user edit a short abbreviation for each feature layer in a list. The constructor copies
 * each layer's current abbreviation from its table info into a parallel list with the same indexes
 * as the layers. getView shows the layer label beside an editor and writes each edit back into
 * that list by position. Callers read the edited values through getAbbreviations, and the layer
 * list is held, not copied.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public class AbbreviationAdapter extends BaseAdapter {

    private Context context;
    private List<FeatureLayer> layers;
    /**
     * Same order and length as layers: index i holds the editable abbreviation for layers.get(i).
     */
    private List<String> abbreviations;

    public AbbreviationAdapter(Context context, List<FeatureLayer> layers) {
        super();
        this.context = context;
        this.layers = layers;
        this.abbreviations = new ArrayList<>();
        for (FeatureLayer featureLayer : layers) {
            // The value is read once, here; later edits change only this list, not the layer's
            // table info.
            abbreviations.add(featureLayer.getDataset().getTableInfo().getLayerAbbr());
        }
    }

    public List<FeatureLayer> getLayers() {
        return layers;
    }

    @Override
    public int getCount() {
        return layers.size();
    }

    @Override
    public Object getItem(int position) {
        return layers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so an id points at the same layer only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layer_abbreviation_dialog_item, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.tv_layer_name_layer_activity);
            viewHolder.abbreviationEdit = convertView.findViewById(R.id.layer_item_abbreviation);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The editor is tagged with the row position on every bind, because a recycled view may
        // now show a different row; the watcher reads this tag rather than a captured position.
        viewHolder.abbreviationEdit.setTag(position);

        viewHolder.abbreviationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int clickPosition = (int) viewHolder.abbreviationEdit.getTag();
                // Writes into the slot for whatever position the editor is tagged with at that
                // moment, so typing in the row bound to position 2 updates abbreviations index 2.
                abbreviations.set(clickPosition, viewHolder.abbreviationEdit.getText().toString());
            }
        });
        bindView(viewHolder, position);
        return convertView;
    }

    public List<String> getAbbreviations() {
        return abbreviations;
    }

    private void bindView(ViewHolder viewHolder, int position) {
        viewHolder.nameView.setText(layers.get(position).getLabel());
        // The text comes from the abbreviation list, not from the layer, so an edit survives the
        // row scrolling away and back.
        viewHolder.abbreviationEdit.setText(abbreviations.get(position));
    }

    static class ViewHolder {
        public TextView nameView;
        public EditText abbreviationEdit;
    }
}
