/*
 * Reads the first stored value of one attribute of one table from a task's attribute values,
 * giving an empty string when it cannot be reached.
 */
package eu.rallanor.attributes;

import eu.rallanor.attributes.data.Values;

public class AttributeAccessHelper {

	public String getValueAttrVal(Values pValues, String pColumnUICode, String pTable, String pAttribute){
		return getValueAttrVal(pValues.getValues().get(pColumnUICode), pColumnUICode, pTable, pAttribute);
	}

	public String getValueAttrVal(Values.RowValueMap srm, String pColumnUICode, String pTable, String pAttribute){
		String valueString = "";

		Values.ColumnGroupValueMap sgvm = null;
		try {
			// Stops at the first group, in the row map's key order, that holds pTable; if none
			// does, sgvm is left on the last group visited and the lookup below fails into the
			// catch.
			for(String key: srm.keySet()){
				sgvm = srm.get(key);
				if (sgvm.containsKey(pTable))
					break;
			}
			valueString = sgvm.get(pTable).get(pAttribute).get(0);
		} catch (Exception e) {
			// missing rows or values fall back to an empty string
		}


		return valueString;
	}



}
