package kd.imc.rim.common.invoice.query.convert.impl;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Output of a VAT ordinary invoice (paper, electronic, roll), with its goods lines and the mark of
 * an invoice issued on the seller's behalf by the tax office.
 */
public class OrdinaryConvertService extends GeneralConvertService {

    private static final String[] FIELDS = { "check_code", "machine_no", "buyer_address", "buyer_account",
            "saler_address", "saler_account" };

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        setProxyMark(result);
    }

    @Override
    protected String[] getTypeFields() {
        return FIELDS;
    }
}
