/*
 * Stand-in for the image system's inform end and the invoice cloud's expense ends: the routes of
 * StubServer that the module's expense side calls. The image system takes an inform signed with a
 * registered client (sign = md5 hex of clientId + secret + timestamp); the cloud keeps each bill's
 * status and invoices as sent, and forgets a bill it is told to delete.
 */
package outside.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

public final class ExpenseRoutes {

    public static final String IMAGE_INFORM_PATH = "/imgsys/outside/match/fpzs/inform";
    public static final String STATUS_UPDATE_PATH = "/m4/bill/fpzs/expense/status/update";
    public static final String BILL_DELETE_PATH = "/m4/fpzs/expense/invoice/del";

    private static final Map<String, String> IMAGE_CLIENTS = new ConcurrentHashMap<>();
    private static final List<JSONObject> INFORMS = new CopyOnWriteArrayList<>();
    private static final Map<String, JSONObject> CLOUD_BILLS = new ConcurrentHashMap<>();
    private static final List<String> DELETED_BILLS = new CopyOnWriteArrayList<>();

    private ExpenseRoutes() {
    }

    public static void register() {
        StubServer.route(IMAGE_INFORM_PATH, ExpenseRoutes::inform);
        StubServer.route(STATUS_UPDATE_PATH, ExpenseRoutes::statusUpdate);
        StubServer.route(BILL_DELETE_PATH, ExpenseRoutes::billDelete);
    }

    /** Lets a client id with its secret sign informs to the image system. */
    public static void registerImageClient(String clientId, String clientSecret) {
        IMAGE_CLIENTS.put(clientId, clientSecret);
    }

    /** The informs the image system accepted, oldest first. */
    public static List<JSONObject> informs() {
        return new ArrayList<>(INFORMS);
    }

    /** The last status update the cloud took for a bill (bxd_key), or null. */
    public static JSONObject cloudBill(String billId) {
        return CLOUD_BILLS.get(billId);
    }

    /** The bills the cloud was told to delete, oldest first. */
    public static List<String> deletedBills() {
        return new ArrayList<>(DELETED_BILLS);
    }

    public static void clear() {
        INFORMS.clear();
        CLOUD_BILLS.clear();
        DELETED_BILLS.clear();
    }

    /** {fexpenseId, fscanBillNo, fclientId, timestamp, sign, ...}: kept when signed by a registered client. */
    private static Object inform(StubRequest request) {
        JSONObject body = request.json();
        String secret = IMAGE_CLIENTS.get(String.valueOf(body.getString("fclientId")));
        if (secret == null || !md5Hex(body.getString("fclientId") + secret + body.getString("timestamp"))
                .equals(body.getString("sign"))) {
            return StubServer.answer("1001", "invalid sign", null);
        }
        if (body.getString("fscanBillNo") == null || body.getString("fexpenseId") == null) {
            return StubServer.answer("1002", "fexpenseId and fscanBillNo are required", null);
        }
        INFORMS.add(body);
        return StubServer.answer("0000", "success", null);
    }

    /** {bxd_key, billNumber, invoiceStatus, invoiceData [{serialNo}], ...} under a valid access_token. */
    private static Object statusUpdate(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        JSONObject body = request.json();
        if (body.getString("bxd_key") == null) {
            return StubServer.answer("0002", "bxd_key is required", null);
        }
        CLOUD_BILLS.put(body.getString("bxd_key"), body);
        return StubServer.answer("0000", "success", null);
    }

    /** {bxd_key, ...} under a valid access_token: the cloud forgets the bill. */
    private static Object billDelete(StubRequest request) {
        if (!CloudRoutes.validToken(request)) {
            return StubServer.answer("0401", "invalid access_token", null);
        }
        String billId = request.json().getString("bxd_key");
        if (billId == null) {
            return StubServer.answer("0002", "bxd_key is required", null);
        }
        CLOUD_BILLS.remove(billId);
        DELETED_BILLS.add(billId);
        return StubServer.answer("0000", "success", null);
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
