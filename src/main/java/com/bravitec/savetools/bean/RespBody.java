package com.bravitec.savetools.bean;

/**
 * JSON envelope of every answer of the app's server: a result code ("200" is success), its text and
 * the data; the same fields that HttpManager hands on as an HttpResponse.
 */
public class RespBody extends HttpResponse {
}
