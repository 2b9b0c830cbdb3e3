package com.mibelor.BASE64;

import java.io.IOException;

/**
 * 流IO异常类
 */
public class CEStreamExhausted extends IOException {

}
