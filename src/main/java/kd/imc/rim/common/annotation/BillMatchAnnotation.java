/*
 * Declares a runtime-retained annotation for fields, carrying a required integer seq and a
 * required String alias that can be read through reflection.
 */
package kd.imc.rim.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 智能识别明细导入字段自定义注解
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BillMatchAnnotation {

    int seq();

    String alias();

}
