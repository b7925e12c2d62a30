package kd.imc.rim.common.invoice.query.convert.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Output of an air itinerary; the seat grade and flight of the first flight line also go to the
 * head, the grade with its cabin name.
 */
public class AirConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "eticket_no", "print_num", "passenger_name", "customer_id_no",
            "place_of_departure", "destination", "fuel_surcharge", "airport_construction_fee", "insurance_premium",
            "other_amount", "international_flag", "endorsement", "exclude_tax_amount" };

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        JSONArray items = result.getJSONArray("items");
        if (items != null && !items.isEmpty()) {
            JSONObject first = items.getJSONObject(0);
            String seatGrade = first.containsKey("entrySeatGrade") ? first.getString("entrySeatGrade")
                    : first.getString("seatGrade");
            result.put("seatGrade", seatGrade);
            result.put("seatGradeName", convertSeatName(seatGrade));
            result.put("flightNum", first.containsKey("entryFlightNum") ? first.getString("entryFlightNum")
                    : first.getString("flightNum"));
        }
    }

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }

    /**
     * The cabin of a seat grade: booking codes F, A, P are first class, C, D, I, J, R, Z business
     * class, any other economy class; a grade already given as a cabin name stays as it is, none
     * gives "".
     */
    public static String convertSeatName(String seatGrade) {
        String grade = StringUtils.trimToEmpty(seatGrade);
        if (grade.isEmpty() || grade.contains("舱")) {
            return grade;
        }
        char code = Character.toUpperCase(grade.charAt(0));
        if ("FAP".indexOf(code) >= 0) {
            return "头等舱";
        }
        if ("CDIJRZ".indexOf(code) >= 0) {
            return "公务舱";
        }
        return "经济舱";
    }
}
