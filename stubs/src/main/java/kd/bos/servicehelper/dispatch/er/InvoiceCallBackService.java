/*
 * Stand-in for a business system's (app "er") callback service that the module's settings name
 * (callback_signfile, callback_unSignfile, callback_voucher = "factory,er,InvoiceCallBackService,<method>"):
 * it keeps which invoices its bills hold as signed, and the vouchers written back to it.
 */
package kd.bos.servicehelper.dispatch.er;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvoiceCallBackService {

    private static final Set<String> SIGNED = ConcurrentHashMap.newKeySet();
    private static final List<Map<String, Object>> VOUCHERS = new CopyOnWriteArrayList<>();

    /** {serialNo: [serial numbers]}: these invoices are signed for. */
    public Map<String, Object> signInvoice(Map<String, Object> param) {
        SIGNED.addAll(serials(param));
        return ok();
    }

    /** {serialNo: [serial numbers]}: these invoices are no longer signed for. */
    public Map<String, Object> unSignInvoice(Map<String, Object> param) {
        SIGNED.removeAll(serials(param));
        return ok();
    }

    /** A voucher written back to the bill. */
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        VOUCHERS.add(new HashMap<>(param));
        return ok();
    }

    public static boolean isSigned(String serialNo) {
        return SIGNED.contains(serialNo);
    }

    public static List<Map<String, Object>> vouchers() {
        return new ArrayList<>(VOUCHERS);
    }

    public static void clear() {
        SIGNED.clear();
        VOUCHERS.clear();
    }

    private static List<String> serials(Map<String, Object> param) {
        List<String> serials = new ArrayList<>();
        Object value = param.get("serialNo");
        if (value instanceof List) {
            ((List<?>) value).forEach(s -> serials.add(String.valueOf(s)));
        }
        return serials;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> result = new HashMap<>(2);
        result.put("errcode", "0000");
        return result;
    }
}
