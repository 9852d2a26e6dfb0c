package com.tordenix.rum.android.sdk.garble.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * AOP忽略注解，用于标记哪些类和方法不需要应用AOP切面
 * 
 * 该注解可以标记在类或方法上
 * - 标记在类上：整个类中的所有方法都不会应用AOP切面
 * - 标记在方法上：仅该方法不会应用AOP切面，其他方法仍然会应用
 * 
 * <p>使用示例：</p>
 * <pre>
 * // 标记整个类
 * &#64;IgnoreAOP
 * public class LoggingHelper { }
 * 
 * // 或仅标记方法
 * &#64;IgnoreAOP
 * private void internalMethod() { }
 * </pre>
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreAOP {
}
