/*
 * Turns the texts of a LabelContent into display lines for one data row and measures them. build
 * fills three index-aligned lists: lines holds each text with every [field] replaced by the row's
 * value, bounds holds each line's measured pixel size, and sizes holds boxes that LabelText fills
 * during layout. This class appends to the lists on every build and never clears them. A second
 * build on the same builder therefore adds entries after the first ones, while elements keep
 * reading by their original index.
 */
package f.a.a.a.a.d.label;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;
import java.util.List;

public class LabelTextBuilder {
	private List<StringBuilder> lines = new ArrayList<StringBuilder>();
	private List<Bounds> bounds = new ArrayList<Bounds>();
	private List<Bounds> sizes = new ArrayList<Bounds>();
	private final LabelContent content;
	/**
	 * One Paint shared by all builders; each constructor resets it, and measureLines changes only
	 * its text size.
	 */
	private static Paint measurePaint = new Paint();
	StringBuilder buffer = new StringBuilder();

	public LabelTextBuilder(LabelContent content) {
		super();
		this.content = content;
		measurePaint.reset();
	}

	// replaces each [field] in the texts with the row's value of that field
	private void buildLines(DataRow row) {
		if (buffer == null)
			buffer = new StringBuilder();
		List<String> texts = content.getTexts();
		// Adds one empty line and two zero boxes per text, so lines, bounds and sizes keep the
		// content's indices.
		for (int i = 0; i < texts.size(); i++) {
			lines.add(new StringBuilder());
			bounds.add(new Bounds(0, 0, 0, 0));
			sizes.add(new Bounds(0, 0, 0, 0));
			buffer.delete(0, buffer.length());
			String text = texts.get(i);
			StringBuilder stringBuilder = lines.get(i);
			boolean pickup = false;
			// Characters outside brackets are copied as they are, characters inside are gathered
			// as a field name, and each ] swaps the gathered name for its value. For example, "No.
			// [ID]" with a formatted ID of 7 gives "No. 7". An unclosed [ drops the rest of the
			// text.
			for (int j = 0; j < text.length(); j++) {
				String current = text.substring(j, j + 1);
				if ("[".equals(current)) {
					pickup = true;
				} else if ("]".equals(current)) {
					pickup = false;
					String value = resolveValue(buffer.toString(), row);
					// A null value becomes "" so that append does not write the word null.
					if (TextUtils.isEmpty(value))
						value = "";
					stringBuilder.append(value);
					buffer.delete(0, buffer.length());
				} else if (pickup) {
					buffer.append(current);
				} else {
					stringBuilder.append(current);
				}
			}
		}
	}

	private void measureLines() {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).toString();
			Bounds bd = new Bounds(0, 0, 0, 0);
			measurePaint.setTextSize(content.getStyles().get(i).getSize());
			Rect result = new Rect(0, 0, 0, 0);
			// A line of zero or one character is measured as "A", so it gets the size of a capital
			// letter rather than its own.
			if (line.length() <= 1)
				line = "A";
			measurePaint.getTextBounds(line, 0, line.length(), result);
			bd.width = result.width();
			bd.height = result.height();
			bounds.get(i).setBounds(0, 0, result.width(), result.height());
		}
	}

	/**
	 * Needs the content collected first, since the list lengths come from its texts.
	 */
	public void build(DataRow row) {
		buildLines(row);
		measureLines();
	}

	public List<StringBuilder> getLines() {
		return lines;
	}

	// dictionary fields show the names of their comma separated codes
	private String resolveValue(String colName, DataRow row) {
		// A name that is not a field of the row's table is returned as is, so "[note]" with no
		// field named note shows "note".
		TableDefinition tbl = DataManager.getInstance().getLayerByName(row.getTableName());
		if (tbl.getField(colName) == null)
			return colName;
		String value = "";
		FieldDefinition fld = tbl.getField(colName);

		// Dictionary values are split on commas and each code is replaced by its node name;
		// unknown codes are skipped, and if none match, the raw value is kept. For example,
		// "01,02" with only 02 known gives the name of 02 alone.
		if (fld != null && fld.isDictionary()) {
			value = row.getString(colName);
			String[] items = value.split(",");
			DictTree dict = row.getLookupResult(fld);
			DictNode dn = null;
			String newValue = "";
			for (int i = 0; i < items.length; i++) {
				dn = dict.getNodeByCode(items[i]);
				if (dn != null) {
					if (i == items.length - 1)
						newValue += dn.name;
					else
						newValue += dn.name + ",";
				}
			}
			if (!TextUtils.isEmpty(newValue))
				value = newValue;
		} else {
			value = row.getFormattedValue(colName);
		}
		return value;
	}

	public List<Bounds> getSizes() {
		return sizes;
	}

	public List<Bounds> getBounds() {
		return bounds;
	}
}
