package com.mibelor.hbnx.bean;

/*
 * 错误代码
 * Every code here is an eleven-character string sharing the JNNS prefix; callbacks put one of
 * them under the STATUS key.
 */
public class ErrorCode {

    /** 操作成功*/
    public static final String HBEC_SUCCESS = "JNNS0000000";

    /** 操作错误或失败,未知错误*/
    public static final String HBEC_UNDEFINE = "JNNS0000001";

    /** 操作超时*/
    public static final String HBEC_TIMEOUT = "JNNS0000002";

    /** 没有找到设备*/
    public static final String HBEC_CONNERR = "JNNS0000003";

    /** 参数错误*/
    public static final String HBEC_PARAMERR = "JNNS0000004";

    /** 此厂商不存在接口*/
    public static final String HBEC_NONINTERFACE = "JNNS0000005";

}
