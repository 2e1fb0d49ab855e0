/*
 * Describes one attribute column of a layer table: its names, type, length, precision, dictionary
 * link and relation group. It is built either from a metadata row via fromRow or directly from a
 * name, alias and storage type. The logical fieldType picks the display format and drives the
 * numeric and textual tests, while dbType drives the stored type name and its label. formatValue
 * trims numbers to decimalDigits through one shared DecimalFormat, getCodeFilter and formatTitle
 * shape dictionary lookups and labels, and updateInDb writes edited properties back to the
 * metadata table. saveValue and getValue keep a per-field value in context storage keyed by the
 * display name.
 */
package com.draderio.layer.config;

import android.text.TextUtils;

import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.DataRowTypes.DbFieldType;
import com.draderio.layer.config.DataRowTypes.FieldType;
import com.draderio.rules.model.TableMetadata;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.mapzone.data.provider.DataProvider;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class FieldDefinition
{
	public String tableName = "";
	public String fieldName = "";
	/**
	 * Used by updateInDb to match the metadata row; when it is empty, tableName is matched
	 * instead.
	 */
	public String tableId = "";
	public boolean visible = true;

	/**
	 * 显示名称
	 */
	public String aliasName = "";
	
	/**
	 * 字段类型
	 */
	public FieldType fieldType;
	/**
	 * Zero unless set from I_MAXLEN or by a caller; updateInDb writes it back to I_MAXLEN.
	 */
	public int maxLength;
	/**
	 * Fraction digits kept by formatValue; it defaults to zero, so a numeric value such as "3.5"
	 * is rounded to "4" unless a count is set.
	 */
	public int decimalDigits;
	/**
	 * 数据输入方式
	 */
	public String controlType = "";
	public boolean editable = false;		
	public String extraText = "";
	public boolean calculated = false;
	
	/**
	 * 树形目录主键字段
	 */
	public String codeTablePk = "";
	/**
	 * 树形目录过滤字段
	 */
	public String codeTableWhere = "";
	/**
	 * Makes isDictionary true even when codeTablePk is empty; isNumeric does not look at it.
	 */
	public boolean dictionaryFlag = false;

	public DbFieldType dbType = DbFieldType.DB_FIELDTYPE_STRING;	

	public String note = "";
	
	/**
	 * Position inside relationGroup; TableDefinition.expandFields pulls in group members whose
	 * index does not exceed this one.
	 */
	public int relationIndex;
	
	String relationGroup = "";
	
	private ValueFormatType textFormat  = ValueFormatType.UIValueFormatNull;
	private ValueInputType inputFormat = ValueInputType.UIValueInputNull; 
	/**
	 * Shared by every instance, and formatDouble changes its fraction-digit settings on each call,
	 * so those settings carry over from one call to the next.
	 */
	private static DecimalFormat formatter = new DecimalFormat( ); 
    static
    {
    	// Grouping is off so 12345.6 prints without separators, and HALF_UP rounds 2.5 at zero
    	// digits to 3.
    	formatter.setGroupingUsed( false ); 
    	formatter.setRoundingMode(RoundingMode.HALF_UP);   //采取四舍五入方式 
    }
    private int displayMode = 1;    //编码字典显示模式: 1及其他-编码-名称；2-名称-编码；3-编码；4-名称

	public void setRelationIndex(int idx)
	{
		this.relationIndex = idx;
	}
	
	/**
	 * Stored under toString(), the alias or else the field name, so two definitions with the same
	 * display name share and overwrite one value; getValue returns "" when nothing is stored.
	 */
	public void saveValue(String value)
	{
		DataManager.getInstance().getContextHelper().putString(this.toString(), value);
	}

	public void setRelationGroup(String value)
	{
		this.relationGroup = value;
	}
	
	public ValueFormat getUniFormat()
	{
		// Dictionary fields are checked first, so a dictionary field of type double still gets a
		// dictionary format; the tree-category type, or a display name containing 树种组成, selects
		// the tree-category format.
		if(isDictionary())
		{
			if(this.fieldType == FieldType.FIELD_TYPE_TREE_CATEGORY || this.toString().contains("树种组成"))
			{
				return ValueFormat.UniValueFormatTreeCategorg;
			}
			else
			{
				return ValueFormat.UniValueFormatLevelDictionary;
			}
		}
		else
		{
			// Any fieldType not listed, such as FIELD_TYPE_BLOB, keeps the plain text format;
			// fieldType must be set, because switching on null throws NullPointerException.
			ValueFormat format = ValueFormat.UniValueFormatText;
			switch (this.fieldType)
			{
				case FIELD_TYPE_DATE:
					format = ValueFormat.UniValueFormatDate;
					break;
				case FIELD_TYPE_DATE_AND_TIME:
					format = ValueFormat.UniValueFormatDateAndTime;
					break;
				case FIELD_TYPE_DOUBLE:
					format = ValueFormat.UniValueFormatDouble;
					break;
				case FIELD_TYPE_GPSX:
					format = ValueFormat.UniValueFormatGPSX;
					break;
				case FIELD_TYPE_GPSY:
					format = ValueFormat.UniValueFormatGPSY;
					break;
				case FIELD_TYPE_GPSZ:
					format = ValueFormat.UniValueFormatGPSZ;
					break;
				case FIELD_TYPE_GPS_DATE:
					format = ValueFormat.UniValueFormatGPSTime;
					break;
				case FIELD_TYPE_INTEGER:
					format = ValueFormat.UniValueFormatInt;
					break;
				case FIELD_TYPE_STRING:
					format = ValueFormat.UniValueFormatText;
					break;
				case FIELD_TYPE_TIME:
					format = ValueFormat.UniValueFormatTime;
					break;
				case FIELD_TYPE_DICLAYOUT:
					format = ValueFormat.UniValueFormatLayoutDictionary;
					break;
				case FIELD_TYPE_TREE_CATEGORY:
					format = ValueFormat.UniValueFormatTreeCategorg;
					break;
					case FIELD_TYPE_GPSX80:
						format = ValueFormat.UniValueFormatGPSX80;
						break;
					case FIELD_TYPE_GPSY80:
						format = ValueFormat.UniValueFormatGPSY80;
						break;
				default:
					break;
			}
			return format;
		}
	}

	public String getValue()
	{
		return DataManager.getInstance().getContextHelper().getString(this.toString(), "");
	}
	/**
	 * 字典表输出模式
	 *  1及其他-编码-名称；
	 *  2-名称-编码；
	 *  3-编码；
	 *  4-名称
	 */
	public int getDisplayMode()
	{
		return displayMode;
	}

	public String getRelationGroup()
	{
		return this.relationGroup;
	}

	public boolean isDictionary()
	{
		return !TextUtils.isEmpty(codeTablePk) || dictionaryFlag;
	}

	/**
	 * Leaves fieldType null; it must be set before getUniFormat, isNumeric or isTextual, which all
	 * switch on it.
	 */
	public FieldDefinition()
	{ }
	
	public boolean isNumeric()
	{
		// A field linked to a code table is never numeric, even with an integer or GPS type.
		if(!TextUtils.isEmpty(codeTablePk)) return false;
		
		switch (fieldType)
		{
			case FIELD_TYPE_DOUBLE:
				return true;
			case FIELD_TYPE_INTEGER:
				return true;
			case FIELD_TYPE_GPSX:
				return true;
			case FIELD_TYPE_GPSY:
				return true;
			case FIELD_TYPE_GPSZ:
				return true;
			case FIELD_TYPE_GPSX80:
				return true;
			case FIELD_TYPE_GPSY80:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Reads the storage type, unlike isNumeric, so it is false for integer and GPS fields.
	 */
	public boolean isDecimal()
	{
		return dbType == DbFieldType.DB_FIELDTYPE_DOUBLE;
	}
	
	/**
	 * Numeric, GPS and BLOB types give false, so a BLOB field is neither numeric nor textual.
	 */
	public boolean isTextual()
	{
		switch (fieldType)
		{
		case FIELD_TYPE_STRING:
			return true;
		case FIELD_TYPE_DATE:
			return true;
		case FIELD_TYPE_DATE_AND_TIME:
			return true;
		case FIELD_TYPE_TIME:
			return true;
		case FIELD_TYPE_GPS_DATE:
			return true;
		case FIELD_TYPE_DICLAYOUT:
			return true;
		case FIELD_TYPE_TREE_CATEGORY:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString()
	{
		// The alias is preferred; this text is also the key for saveValue and getValue and the
		// text searched in getUniFormat.
		return TextUtils.isEmpty(aliasName) ? fieldName : aliasName;
	}
	
	/**
	 * Field name and control type are lower-cased. Empty numeric columns leave the defaults of 0,
	 * while non-numeric text makes Integer.valueOf or parseInt throw NumberFormatException.
	 */
	public static FieldDefinition fromRow(DataRow row)
	{
		FieldDefinition fieldDefinition = new FieldDefinition();
		fieldDefinition.tableId = row.getString("s_tableid").toString();
		fieldDefinition.fieldName = row.getString("s_fieldname").toString().toLowerCase();
		fieldDefinition.codeTablePk = row.getString("s_codetablepk").toString();
		fieldDefinition.codeTableWhere = row.getString("s_codetablewhere").toString();
		fieldDefinition.aliasName = row.getString("s_fieldaliasname").toString();
		fieldDefinition.relationGroup = row.getString("s_relationgroup").toString();
		fieldDefinition.controlType = row.getString("s_controltype").toString().toLowerCase();
		String relationIndex = row.getString("i_relationindex").toString();
		if (!TextUtils.isEmpty(relationIndex))
		{
			fieldDefinition.relationIndex = Integer.valueOf(relationIndex);
		}
		String decimalDigits =  row.getString("I_DECIMALDIGITS");
		if(!TextUtils.isEmpty(decimalDigits))
		{
			fieldDefinition.decimalDigits = Integer.parseInt(decimalDigits);
		}
		String maxlen =  row.getString("I_MAXLEN");
		if(!TextUtils.isEmpty(maxlen))
		{
			fieldDefinition.maxLength = Integer.parseInt(maxlen);
		}

		// The type text is upper-cased first, so "varchar" and "VarChar" both map to string;
		// fieldType and dbType are always set together.
		String s_datatype = row.getString("s_datatype").toString().toUpperCase();
		switch (s_datatype)
		{
			case "STRING":
			case "TEXT":
			case "VARCHAR":
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_STRING;
				fieldDefinition.dbType = DataRowTypes.DbFieldType.DB_FIELDTYPE_STRING;
				break;
			case "INT32":
			case "INT":
			case "INTEGER":
			case "INT16":
			case "INT64":
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_INTEGER;
				fieldDefinition.dbType = DbFieldType.DB_FIELDTYPE_INTEGER;
				break;
			case "DOUBLE":
			case "FLOAT":
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_DOUBLE;
				fieldDefinition.dbType = DbFieldType.DB_FIELDTYPE_DOUBLE;
				break;
			case "DATE":
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_DATE;
				fieldDefinition.dbType = DbFieldType.DB_FIELDTYPE_DATE;
				break;
			case "TIME":
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_TIME;
				fieldDefinition.dbType = DbFieldType.DB_FIELDTYPE_TIME;
				break;
			case "DATETIME":
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_DATE_AND_TIME;
				fieldDefinition.dbType = DbFieldType.DB_FIELDTYPE_DATETIME;
				break;
			default:
				//其他或非法的字符均被设置为字符型，以避免软件异常
				fieldDefinition.fieldType = FieldType.FIELD_TYPE_STRING;
				fieldDefinition.dbType = DbFieldType.DB_FIELDTYPE_STRING;
				break;
		}
		
		//读取是否被显示
		String canShow = row.getString("s_canshow").toString();
		// Only the exact text 否, after trimming, hides the field; any other non-empty value leaves
		// it visible.
		if(!TextUtils.isEmpty(canShow))
		{
			if(canShow.trim().equals("否"))
			{
				fieldDefinition.visible = false;
			}
		}
		
		//读取是否是关键字
		String iskey = row.getString("s_iskey").toString();
		if(!TextUtils.isEmpty(iskey))
		{
			if(iskey.trim().equals("否"))
			{
			}
		}
		
		return fieldDefinition;
	}
		
	/**
	 * Gives the text written to S_DATATYPE. Every name here except BLOB is one that fromRow maps
	 * back to the same dbType, so an integer field round-trips as INT32; fromRow reads BLOB as a
	 * string.
	 */
	public String dbTypeName()
	{
		String typeName = "";
		switch (dbType)
		{
		case DB_FIELDTYPE_STRING:
			typeName = "STRING";
			break;
		case DB_FIELDTYPE_INTEGER:
			typeName = "INT32";
			break;
		case DB_FIELDTYPE_BLOB:
			typeName = "BLOB";
			break;
		case DB_FIELDTYPE_DATE:
			typeName = "DATE";
			break;
		case DB_FIELDTYPE_TIME:
			typeName = "TIME";
			break;
		case DB_FIELDTYPE_DATETIME:
			typeName = "DATETIME";
			break;
		case DB_FIELDTYPE_DOUBLE:
			typeName = "DOUBLE";
		default:
			break;
		}
		return typeName;
	}
	
	public String dbTypeLabel()
	{
		return describeDbType(dbType);
	}
	
	/**
	 * fName must be non-null and is lower-cased like names read by fromRow; unlisted types default
	 * to string.
	 */
	public FieldDefinition(String fName, String fDesc, DbFieldType type) 
	{
		this.fieldName = fName.toLowerCase();
		this.aliasName = fDesc;		
		dbType = type;
        switch (type) 
        {
		case DB_FIELDTYPE_DATE:
			this.fieldType = FieldType.FIELD_TYPE_DATE;
			break;
		case DB_FIELDTYPE_DATETIME:
			this.fieldType = FieldType.FIELD_TYPE_DATE_AND_TIME;
			break;
		case DB_FIELDTYPE_TIME:
			this.fieldType = FieldType.FIELD_TYPE_TIME;
			break;
		case DB_FIELDTYPE_DOUBLE:
			this.fieldType = FieldType.FIELD_TYPE_DOUBLE;
			break;
		case DB_FIELDTYPE_INTEGER:
			this.fieldType = FieldType.FIELD_TYPE_INTEGER;
			break;
		case DB_FIELDTYPE_STRING:
			this.fieldType = FieldType.FIELD_TYPE_STRING;
			break;
		case DB_FIELDTYPE_BLOB:
			this.fieldType = FieldType.FIELD_TYPE_BLOB;
			break;
		default:
			this.fieldType = FieldType.FIELD_TYPE_STRING;
			break;
		}
	}
    
	/**
	 * Only numeric, non-dictionary fields change, and only when they have more fraction digits
	 * than decimalDigits. With 2 digits, "3.14159" becomes "3.14", "3.1" stays as it is, and "5."
	 * loses its dot to become "5". Text that fails to parse as a double returns "".
	 */
	public String formatValue(String v)
	{
		if(TextUtils.isEmpty(v)) return "";
		try
		{
			// isNumeric 函数暂时支持gps字段
			if (this.isNumeric())
			{
				// 去掉末尾的"."符号
				if (v.endsWith(".")) v = v.substring(0, v.length() - 1);
				// 设定小数位数
				int index = v.indexOf('.');
				if (index != -1)
				{
					if ((v.length() - index - 1) > decimalDigits) 
					{
						v = this.formatDouble(Double.parseDouble(v), decimalDigits);
					}
				}
			}
		}
		catch (Exception e)
		{
			return "";
		}
		return v;
	}
    
	/**
	 * A count of -1 keeps whatever fraction digits the shared formatter last had. Any other count
	 * sets both the minimum and the maximum, so 2 turns 3 into "3.00".
	 */
	public String formatDouble(double d,int decimalDigits) 
	{
		if ( -1 != decimalDigits ) 
		{ 
			formatter.setMinimumFractionDigits(decimalDigits); 
			formatter.setMaximumFractionDigits(decimalDigits); 
		}
		return formatter.format(d);
	}
	
	public String getCodeFilter()
	{

		String result = "";
		// Non-dictionary fields and empty where clauses both yield "".
		if(!isDictionary()) return result;

		String condition = this.codeTableWhere.trim();
		if(!TextUtils.isEmpty(condition))
		{
			// Splits on the upper-cased text "AND"; a first part without "=" adds nothing, and the
			// result comes out in upper case. For "PK='A01' AND I_JB<3" the
			// result is "A01 级别<3".
			String[] conditionArray = condition.toUpperCase().split("AND");
			if(conditionArray.length > 0 && conditionArray[0].contains("=")) result = conditionArray[0].trim().split("=", -1)[1].replace("'","");
			if(conditionArray.length > 1) result += " " + conditionArray[1].trim().replace("I_JB","级别");
		}
		
		return result;
	}
	
	/**
	 * 修改数据库中字段的类型、长度、精度、别名等
	 */
	public boolean updateInDb( DataProvider provider )
	{
		// Returns false only when there is no provider; otherwise it returns true once the
		// statement has been handed to the provider.
		if(provider == null) return false;

		// Doubled single quotes are collapsed first, and the result is kept in codeTableWhere.
		// That column is the only value enclosed in double quotes, so its double quotes are
		// doubled instead of its single quotes.
		this.codeTableWhere = this.codeTableWhere.replace("''","'");
		String updateSql = "UPDATE " + TableMetadata.TABLE_NAME + " SET " +
                "S_FIELDALIASNAME='" + escapeLiteral(this.aliasName, '\'') + "'," +
                "I_MAXLEN="+ maxLength +"," +
                "I_DECIMALDIGITS="+ this.decimalDigits +"," +
                "S_CODETABLEPK='"+ escapeLiteral(this.codeTablePk, '\'') +"'," +
				"S_CODETABLEWHERE=\"" + escapeLiteral(this.codeTableWhere, '"') + "\"," +
                "S_DATATYPE='" + escapeLiteral(this.dbTypeName(), '\'') + "'";
        // Group and index are written only when a group is set, so an empty group here leaves the
        // stored values untouched.
        if(!TextUtils.isEmpty( getRelationGroup() ))
        {
        	updateSql += ",S_RELATIONGROUP='" + escapeLiteral(getRelationGroup(), '\'') + "'";
        	updateSql += ",I_RELATIONINDEX=" + this.relationIndex;
        }
		// Matched case-insensitively on tableId, or on tableName when tableId is empty.
		updateSql += " WHERE upper(S_TABLEID)='" + escapeLiteral((TextUtils.isEmpty(this.tableId) ? this.tableName : this.tableId).toUpperCase(), '\'') + "'" +
                " AND upper(S_FIELDNAME)='" + escapeLiteral(this.fieldName.toUpperCase(), '\'') + "'";
		provider.dropTable(updateSql);
		return true;
	}

	/**
	 * Doubles every quote character: with a single quote, it's becomes it''s; null stays null.
	 */
	private static String escapeLiteral(String value, char quote)
	{
		if (value == null) return null;
		String q = String.valueOf(quote);
		return value.replace(q, q + q);
	}
	
	/**
	 * Any type not listed, string included, gets the text label 文本型.
	 */
	public static String describeDbType(DbFieldType dbType)
	{
		String result = "文本型";
		switch (dbType)
		{
		case DB_FIELDTYPE_INTEGER:
			result = "整型";
			break;
		case DB_FIELDTYPE_DOUBLE:
			result = "双精度型";
			break;
		case DB_FIELDTYPE_DATE:
			result = "日期型";
			break;
		case DB_FIELDTYPE_TIME:
			result = "时间型";
			break;
		case DB_FIELDTYPE_DATETIME:
			result = "日期时间";
			break;
		case DB_FIELDTYPE_BLOB:
			result = "二进制";
			break;
		}
		return result;
	}
	
    /**
     * Uses this field's displayMode, which nothing in this class changes from 1.
     */
    public String formatTitle(DictNode node)
    {
    	return joinByMode(displayMode, node.code, node.name);
    }

	public static String formatTitle(int mode, DictNode node)
	{
		return joinByMode(mode, node.code, node.name);
	}

	/**
	 * For code 01 and name Pine, mode 1 gives 01-Pine, mode 2 Pine-01, mode 3 01 and mode 4 Pine;
	 * any other mode falls back to mode 1.
	 */
	public static String joinByMode(int mode, String code, String name)
	{
		switch (mode)
		{
			case 1:  return code + "-" + name;
			case 2:  return name + "-" + code;
			case 3:  return code;
			case 4:  return name;
			default: return code + "-" + name;
		}
	}

}
