/*
 * Looks up a connected business system's access record by code and uses its settings to encrypt or
 * decrypt exchanged data. getBusinessSystemByCode rejects unknown or disabled systems, and for
 * encryption type "0" it also requires a 16-character key in aes_pwds. getDecryptData takes the
 * returned record and picks AES with that key for type "0", or plain Base64 for any other type.
 */
package kd.imc.rim.common.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AesUtil;

public class BusinessSystemService {

    /**
     * 通过业务系统编码获取对应信息
     */
    public static DynamicObject getBusinessSystemByCode(String businessSystemCode) {
        // An empty code yields null rather than an exception, so callers must handle null.
        if (StringUtils.isEmpty(businessSystemCode)) {
            return null;
        }
        QFilter filter = new QFilter("code", "=", businessSystemCode);
        // Only the listed fields are loaded; getDecryptData relies on encryption_type and aes_pwds
        // being among them.
        DynamicObject businessSystem = BusinessDataServiceHelper.loadSingle("invsm_app_access_config", "code,name,encryption_type,aes_pwds,is_valid,callback_url,callback_url_two,callback_url_thr", filter.toArray());
        if (null == businessSystem) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("业务系统编码“%s”无效。", "BusinessSystemService_0", "imc-rim-common", new Object[0]), businessSystemCode));
        }
        // Any is_valid value other than "1", including null, counts as disabled.
        if (!"1".equals(businessSystem.getString("is_valid"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("对接业务系统编码[%s]无效", "BusinessSystemService_1", "imc-rim-common", new Object[0]), businessSystem.getString("code")));
        }
        if ("0".equals(businessSystem.getString("encryption_type"))) {
            String aesKeys = businessSystem.getString("aes_pwds");
            // The key is checked only for AES type "0"; other types never read aes_pwds.
            if (StringUtils.isEmpty(aesKeys) || aesKeys.length() != 16) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("加密秘钥未设置或设置不正确[16位长度]", "BusinessSystemService_2", "imc-rim-common", new Object[0]));
            }
        }
        return businessSystem;
    }

    /**
     * 获取加密/解密数据
     *
     * @param businessSystem 业务系统配置项
     * @param opt            0加密 1解密
     * @param data           要加解密的数据
     * @return String 新的数据
     */
    public static String getDecryptData(DynamicObject businessSystem, int opt, String data) throws Exception {
        // A null record or empty data returns an empty string in both directions.
        if (null == businessSystem || StringUtils.isEmpty(data)) {
            return "";
        }
        if (opt == 0) {
            if ("0".equals(businessSystem.getString("encryption_type"))) {
                return AesUtil.encrypt(data, businessSystem.getString("aes_pwds"));
            }
            return AesUtil.base64Encode(data);
        }
        if ("0".equals(businessSystem.getString("encryption_type"))) {
            return AesUtil.decrypt(data, businessSystem.getString("aes_pwds"));
        }
        return AesUtil.base64DecodeToString(data);
    }

}
