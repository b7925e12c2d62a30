/*
 * Runs a rule engine picked by fully qualified class name: the class is loaded, built through its
 * no-argument constructor, cast to BillMatchEngine and handed the rows and parameters.
 */
package kd.imc.rim.common.billmatch.engine;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.billmatch.model.InvoiceDTO;

public class EngineUtil {

    /**
     * <p>invokeImplementationMethod:反射实例化指定的规则引擎实现类，执行其execute。</p>
     *
     * @param interfaceName 实现类全名
     */
    public static List<InvoiceDTO> invokeImplementationMethod(String interfaceName,
                                                                 List<InvoiceDTO> listParam,
                                                                 Map<String, Object> mapParam) {

        Class<?> interfaceClass = null;
        try {
            interfaceClass = Class.forName(interfaceName);
            BillMatchEngine engine = (BillMatchEngine) interfaceClass.newInstance();

            return engine.execute(listParam, mapParam);
        } catch (Exception e) {
            // Any failure, including a class that is not a BillMatchEngine or an exception thrown
            // inside execute, reaches the caller wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

    }
}
