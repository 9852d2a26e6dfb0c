/*
 * Lists the codes a configuration server can return, each paired with a Chinese message. SDKConfig
 * compares its numeric responseCode against these codes. For example, it treats NO_MODEL_ENABLE
 * (20110) as the disabled case.
 */
package com.tordenix.rum.core.config;

/**
 * @ClassName: RESPONSECODE
 */
public enum ResponseCode {

    /**
     * normal
     */
    NORMAL_DEFAULT(10000,"正常"),

    /**
     * app error param
     */
    READ_DATA_ERROR(20101,"请求读取异常"),
    PARSE_DATA_ERROR(20102,"协议解析异常"),
    SERVER_ERROR(20103,"服务器内部异常"),
    PARAM_ERROR(20104,"缺失参数"),
    APP_NOT_EXIT(20105,"app不存在"),
    USER_NOT_EXIT(20106,"app所属用户不存在"),
    USER_EXPIRE(20107,"app所属用户已过期"),
    USER_DISABLE(20108,"app所属用户已冻结"),
    USER_NOTENABLE(20109,"app所属用户未启用"),
    NO_MODEL_ENABLE(20110,"所有模块均未开启"),
    APP_TYPE_ERROR(20111,"应用类型不符"),
    LICENSE_EXIPER(20112," 授权过期"),
    APP_NOT_IN_WHITE_LIST(20113,"应用未在白名单中"),

    /**
     * device filter
     */
    DEVICE_FILTER(30000,"设备过滤不采集"),
    DAU_FILTER(30001,"日活过滤不采集"),
    MAU_FILTER(30002,"月活过滤不采集"),
    USER_AU_FILTER(30003,"自定义过滤不采集"),

    /**
     * param check error
     */
    PARAM_CHECK_ERROR(50000,"参数校验不通过不采集"),

    /**
     * This constant follows PARAM_CHECK_ERROR (50000) although its code 30004 continues the 3xxxx
     * filter range. Ordinal order therefore does not follow code order.
     */
    USER_ABNORMAL_OR_NOT_AVAILABLE_PACKAGE(30004,"账号异常或者无可用套餐")
    ;

    private int code;
    private String message;

    private ResponseCode(int code,String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so a code set here is seen by every later
     * getCode call in the process, including the one in SDKConfig.isEnable.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
