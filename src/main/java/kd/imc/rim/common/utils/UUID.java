/*
 * Produces identifiers, batch numbers, sequential codes and random strings. The random parts come
 * from the SecureRandom that RandomSingleton returns. getBatchNumber makes callers of one org take
 * turns through a distributed lock. getNumber keeps the last issued code in CacheHelper, so the
 * next call continues from it. getRandomNum switches between random digits and concatenated long
 * ids depending on the random_by_id config, and getBatchNoByTaxNo builds on it.
 */
package kd.imc.rim.common.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class UUID {

    /**
     * Total length that getBatchNoByTaxNo pads its result to.
     */
    private static final int AISNO_BATCH_LENGTH = 32;

    /**
     * Digits counted per generated long id when getRandomNum decides how many ids to join.
     */
    private static final int ID_LENGTH = 19;

    /**
     * UUID生成
     */
    public static synchronized String next() {
        return randomUUID();
    }

    /**
     * UUID生成
     */
    @SdkDeprecated
    public static synchronized String randomUUID(){
        // Removing the four hyphens of the 36-character standard form leaves 32 hex characters.
        String uuid = java.util.UUID.randomUUID().toString();
        uuid= uuid.replace("-", "");
        return uuid.toLowerCase();
    }

    /**
     * UUID生成,最后一位为0
     */
    public static synchronized String randomUUIDZero(){
        String uuid = java.util.UUID.randomUUID().toString();
        // The result is 33 characters: the 32 hex digits plus a trailing 0.
        uuid= uuid.replace("-", "")+"0";
        return uuid;
    }

    /**
     * 批次号生成
     * 加锁后按yyyyMMddHHmmssSSS格式生成
     */
    public static String getBatchNumber() {
        // The lock is keyed by org id, so only callers of the same org wait for each other.
        String lockKey = "batchNumberlock" + RequestContext.get().getOrgId();
        DLock lock = DLock.create(lockKey);
        try (lock) {
            // Waits up to 150 seconds; the try-with-resources closes the lock on every path,
            // including the throw below.
            boolean flag = lock.tryLock(150000L);
            if (flag) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                long now = System.currentTimeMillis();
                String batchNumber = sdf.format(new Date(now));
                // 持锁等待进入下一毫秒，保证下一个持锁者得到不同的批次号
                while (System.currentTimeMillis() <= now) {
                    Thread.onSpinWait();
                }
                return batchNumber;
            } else {
                throw new KDBizException(ResManager.loadKDString("无法获取编号","UUID_0","imc-rim-common",new Object[0]));
            }

        }
    }
    public static String getBatchNo(){
        return  getBatchNo("rim");
    }

    /**
     * 生成批次号
     * @return 前缀-长id创建日期-长id
     */
    public static String getBatchNo(String prefix){
        if(StringUtils.isEmpty(prefix)){
            prefix = "rim";
        }
        String batchNo = randomUUID();
        try {
            // The date part is read back from the generated id through ID.getCreateTime, so it is
            // the id's creation day.
            long longId = ID.genLongId();
            Date createTime = ID.getCreateTime(longId);
            StringBuilder sbr = new StringBuilder();
            batchNo = sbr.append(prefix).append('-').append(DateUtils.format(createTime, "yyyyMMdd")).append('-').append(longId).toString();
        } catch (Exception expt){
            // 失败时沿用UUID作为批次号
        }
        return batchNo;
    }

    /**
     * 批次号生成
     * 税号 + 随机数，共32位
     */
    public static String getBatchNoByTaxNo(String taxNo) {
        if(StringUtils.isEmpty(taxNo)){
            taxNo = "";
        }
        // Example: an 18-character tax number leaves 14 random digits; one of 32 or more
        // characters leaves a length below 1, which getRandom rejects with
        // IllegalArgumentException.
        int length = AISNO_BATCH_LENGTH - taxNo.length();
        String batchNo = taxNo + getRandomNum(length);
        // Tops up when getRandomNum returned fewer digits than asked, which the long-id path can
        // do if its ids have fewer than 19 digits.
        if (batchNo.length() < 32) {
            batchNo += getRandomNum(32 - batchNo.length());
        }
        return batchNo;
    }

    /**
     * 批次号生成
     * 航信：
     *  税号 + 8位随机数 + 17位时间戳
     */
    public static String getBatchNoForAisino(String taxNo) {
        // The length depends on taxNo, since 8 random digits and a 17-character timestamp are
        // appended to it.
        String randomNum = getRandom(8);
        return taxNo + randomNum + DateUtils.format(new Date(),"yyyyMMddHHmmssSSS");
    }

    /**
     * 根据批次号长度生成临时批次号
     */
    public static String getRandomNum(int length){
        String config = RimConfigUtils.getConfig("random_by_id");
        // Any config value other than 1, including none, falls back to plain random digits.
        if (!StringUtils.equals(config,"1")) {
            return getRandom(length);
        }
        StringBuilder result = new StringBuilder();
        // Rounds length / 19 up: length 32 gives 32 % 19 = 13, so 1 + 1 = 2 ids, about 38 digits,
        // of which the last 32 are kept below.
        int n = length % ID_LENGTH == 0 ? length / ID_LENGTH : length / ID_LENGTH + 1;
        for(int i = 0; i < n; ++i) {
            result.append(ID.genLongId());
        }
        String randomNum = result.toString();
        if (randomNum.length() > length) {
            randomNum = randomNum.substring(randomNum.length() - length);
        }
        return randomNum;
    }

    /*
     * 获取基础资料编号
     **/
    public static String getNumber(String numberPre, String cacheKey, String entityId) {
        return getNumber(numberPre, cacheKey, entityId, "number");
    }

    public static String getReqid(){
        StringBuilder builder = new StringBuilder();
        // Joins the trace id and six characters from 0-9 and a-z; a leading zero is allowed.
        builder.append(RequestContext.get().getTraceId()).append('-').append(getRandomString(6, false, false));
        return builder.toString();
    }

    public static String getNumber(String numberPre, String cacheKey, String entityId, String numberKey) {
        String cacheNumber = CacheHelper.get(cacheKey);
        // The cache holds the full code, so the prefix is stripped to get the counter; replace
        // removes every occurrence of the prefix, not only the leading one.
        if (StringUtils.isNotBlank(cacheNumber) && cacheNumber.contains(numberPre)) {
            cacheNumber = cacheNumber.replace(numberPre, "");
        }
        if (StringUtils.isBlank(cacheNumber)) {
            // On a cache miss, takes the largest purely numeric suffix among stored numbers with
            // this prefix, or 0 when there are none, so the first number ends in 0001.
            DynamicObject[] dyObjArr = BusinessDataServiceHelper.load(entityId, numberKey,
                    new QFilter[] { new QFilter(numberKey, "like", numberPre + "%") });
            Integer numberMax = Integer.valueOf(0);
            Optional<Integer> optional = Arrays.stream(dyObjArr)
                    .map(v -> v.getString(numberKey).replace(numberPre, ""))
                    .filter(v -> Pattern.matches("^[0-9]+$", v)).map(v -> Integer.parseInt(v))
                    .max((v, u) -> v.compareTo(u));
            if (optional.isPresent())
                numberMax = optional.get();
            cacheNumber = numberMax.toString();
        }
        // Increments a numeric counter, while a non-numeric value restarts at 0001. Example:
        // prefix FP with stored FP0007 and FP0012 gives 12, then 13, then FP0013. A counter beyond
        // the int range makes parseInt throw.
        if (cacheNumber != null && Pattern.matches("^[0-9]+$", cacheNumber)) {
            Integer numberMax = Integer.valueOf(Integer.parseInt(cacheNumber) + 1);
            cacheNumber = numberMax.toString();
        } else {
            cacheNumber = "0001";
        }
        // Pads to at least four digits; a longer counter such as 12345 is kept whole.
        while (cacheNumber.length() < 4)
            cacheNumber = "0" + cacheNumber;
        cacheNumber = numberPre + cacheNumber;
        // Caching the full code lets the next call with this cacheKey continue without reloading
        // entities.
        CacheHelper.put(cacheKey, cacheNumber);
        return cacheNumber;
    }






    /**
     * Alphabet for getRandomString: indexes 0-9 hold the digits and 10-35 the letters a-z, so
     * limiting the range to 10 gives digits only.
     */
    private static final char[] symbols = new char[36];
    static {
        for (int idx = 0; idx < 10; ++idx)
            symbols[idx] = (char) ('0' + idx);
        for (int idx = 10; idx < 36; ++idx)
            symbols[idx] = (char) ('a' + idx - 10);
    }

    /**
     * 获取随机字符串
     * @param length  生成长度
     * @param onlyNum 是否只生成数字
     * @param noStartWithZero 生成字符串可否以0开头
     */
    public static String getRandomString(int length, boolean onlyNum, boolean noStartWithZero) {
        if(length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        SecureRandom random = RandomSingleton.getInstance();
        char[] buf = new char[length];
        int l = symbols.length;
        if (onlyNum) {
            l = 10;
        }
        int index = random.nextInt(l);
        // 首位不能为0
        if(noStartWithZero){
            // Draws the first index from 1 to l-1, skipping symbols[0], which is '0'; the
            // remaining positions use the full range.
            index = random.nextInt(l - 1) + 1;
        }
        buf[0] =  symbols[index];
        for (int idx = 1; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(l)];
        return new String(buf);
    }

    /**
     * 生成随机数
     */
    public static String getRandom(int length) {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        SecureRandom random = RandomSingleton.getInstance();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each position is a digit 0-9, so the result has exactly length characters and may
            // start with 0.
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * 生成一个小于边界的随机值
     */
    public static int getOneRandom(int bound) {
        if (bound < 1)
            throw new IllegalArgumentException("bound < 1: " + bound);
        SecureRandom random = RandomSingleton.getInstance();
        // Returns a value from 0 to bound - 1.
        return random.nextInt(bound);
    }
}
