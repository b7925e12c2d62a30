/*
 * Creates recognition service instances: fixed accessors return the AWS, sale list and AI
 * implementations, and getRecognitionService instantiates a configured class name by reflection.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.recognitionnew.impl.AiRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.impl.SaleListRecognitionService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票识别工厂
 */
public class RecognitionFactory {
    public static RecognitionService getDefaultRecognitionService() {
        //目前使用AWS识别
        return new AwsRecognitionService();
    }

    public static RecognitionService getSaleListRecognitionService() {
        return new SaleListRecognitionService();
    }

    public static RecognitionService getAiRecognitionService() {
        return new AiRecognitionService();
    }

    public static RecognitionService getRecognitionService(String recognitionImplStr) {
        // An empty class name falls back to the AWS implementation, the same one the default
        // accessor returns.
        if (StringUtils.isEmpty(recognitionImplStr)) {
            return new AwsRecognitionService();
        }
        Class<?> recognitionClass = null;
        try {
            recognitionClass = Class.forName(recognitionImplStr);
            // The named class needs a no-argument constructor and must implement
            // RecognitionService. A missing class, a failed construction or a failed cast becomes
            // a MsgException with the FAIL code and a message pointing to the recognition method
            // configuration.
            return (RecognitionService) recognitionClass.newInstance();
        } catch (Exception e) {
            throw new MsgException(e, ErrorType.FAIL.getCode(), ResManager.loadKDString("识别方式配置有误，请前往“进项配置>收票管理配置>”检查识别查验方式配置。", "RecognitionFactory_0", "imc-rim-common", new Object[0]));
        }
    }
}
